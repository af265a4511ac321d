/*
 * Stand-in for JCore, the IM SDK's core service: not the SDK. It keeps no statistics, so resuming
 * records nothing. The app key is the one the sign-in stand-in gives its users.
 */
package cn.jiguang.api;

import android.app.Activity;

public class JCoreInterface {
    public static String getAppKey() {
        return "fanglala";
    }

    public static void onResume(Activity activity) {
    }
}
