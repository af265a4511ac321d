/*
 * Stand-in for the JMessage IM SDK's result callback: not the SDK. Status 0 is success.
 */
package cn.jpush.im.api;

public abstract class BasicCallback {
    public abstract void gotResult(int status, String desc);
}
