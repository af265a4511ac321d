/*
 * Stand-in for the JMessage IM SDK's message: not the SDK. Abstract like the SDK's; the stand-in's
 * in-memory messages are JMessageClient.LocalMessage.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.api.BasicCallback;

public abstract class Message {
    public abstract MessageContent getContent();

    public abstract void setOnSendCompleteCallback(BasicCallback callback);
}
