/*
 * Stand-in for the JMessage IM SDK's client (sign-in service): not the SDK. It accepts a login with
 * a non-empty id and secret, keeps the current user, and calls back on the main thread.
 */
package cn.jpush.im.android.api;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    private static final String APP_KEY = "fanglala";
    private static UserInfo myInfo;

    public static void login(final String userName, final String password, final BasicCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
                    callback.gotResult(871301, "user name or password is empty");
                } else {
                    myInfo = new UserInfo(userName, APP_KEY) { };
                    callback.gotResult(0, "Success");
                }
            }
        });
    }

    public static UserInfo getMyInfo() {
        return myInfo;
    }

    public static void logout() {
        myInfo = null;
    }
}
