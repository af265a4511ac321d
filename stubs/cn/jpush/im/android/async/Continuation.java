/*
 * Stand-in for the JMessage IM SDK's task continuation: not the SDK. The step run when an
 * AsyncResult completes.
 */
package cn.jpush.im.android.async;

public interface Continuation<T, R> {
    R then(AsyncResult<T> result) throws Exception;
}
