/*
 * Stand-in for JCore, the IM SDK's core service: not the SDK. It keeps no statistics, so resuming
 * records nothing.
 */
package cn.jiguang.api;

import android.app.Activity;

public class JCoreInterface {
    public static void onResume(Activity activity) {
    }
}
