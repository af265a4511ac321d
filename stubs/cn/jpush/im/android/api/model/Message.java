/*
 * Stand-in for the JMessage IM SDK's message: not the SDK. Only what the SDK's own message class
 * (conversation.ChatMessage) builds on.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;

public abstract class Message {
    public abstract MessageContent getContent();
}
