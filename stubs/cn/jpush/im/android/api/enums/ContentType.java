/*
 * Stand-in for the JMessage IM SDK's content type of a message: not the SDK.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, prompt, custom, eventNotification, unknown
}
