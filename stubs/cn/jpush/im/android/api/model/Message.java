/*
 * Stand-in for the JMessage IM SDK's message: not the SDK. Abstract like the SDK's; the SDK's own
 * message class (conversation.ChatMessage) and the stand-in's in-memory messages
 * (JMessageClient.LocalMessage) build on it.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.api.BasicCallback;

public abstract class Message {
    private BasicCallback onSendComplete;

    public abstract MessageContent getContent();

    public void setOnSendCompleteCallback(BasicCallback callback) {
        this.onSendComplete = callback;
    }
}
