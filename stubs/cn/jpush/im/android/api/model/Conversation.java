/*
 * Stand-in for the JMessage IM SDK's conversation: not the SDK. Abstract like the SDK's; the SDK's
 * own conversation classes (conversation.AbstractConversation) and the stand-in's in-memory
 * conversations (JMessageClient.LocalConversation) build on it.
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
