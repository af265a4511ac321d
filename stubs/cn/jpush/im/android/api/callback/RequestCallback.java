/*
 * Stand-in for the JMessage IM SDK's request callback with a result value: not the SDK. Status 0
 * is success.
 */
package cn.jpush.im.android.api.callback;

public abstract class RequestCallback<T> {
    public abstract void gotResult(int status, String desc, T result);
}
