/*
 * Stand-in for the JMessage IM SDK's message content: not the SDK.
 */
package cn.jpush.im.android.api.content;

public abstract class MessageContent {
}
