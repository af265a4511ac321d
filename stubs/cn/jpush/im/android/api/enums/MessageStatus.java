/*
 * Stand-in for the JMessage IM SDK's message status: not the SDK.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_success, receive_fail, receive_success
}
