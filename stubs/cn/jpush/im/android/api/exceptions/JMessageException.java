/*
 * Stand-in for the JMessage IM SDK's checked exception: not the SDK.
 */
package cn.jpush.im.android.api.exceptions;

public class JMessageException extends Exception {
    public JMessageException(String message) {
        super(message);
    }
}
