/*
 * Stand-in for the JMessage IM SDK's conversation: not the SDK. Abstract like the SDK's; the
 * stand-in's in-memory conversations are JMessageClient.LocalConversation.
 */
package cn.jpush.im.android.api.model;

import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.MessageContent;

public abstract class Conversation {
    /** The single conversation with that user, created (and kept) if there is none. */
    public static Conversation createSingleConversation(String userName, String appKey) {
        return JMessageClient.createSingleConversationInMemory(userName, appKey);
    }

    public abstract String getTargetId();

    public abstract String getTargetAppKey();

    public abstract Message createSendMessage(MessageContent content);

    public abstract List<Message> getAllMessage();
}
