/*
 * Stand-in for the JMessage IM SDK's conversation: not the SDK. Only the supertype of the SDK's own
 * conversation classes (conversation.AbstractConversation).
 */
package cn.jpush.im.android.api.model;

public abstract class Conversation {
}
