/*
 * Stand-in for the JMessage IM SDK's error reporter: not the SDK. There is no server to report to,
 * so it writes the errors to the Android log.
 */
package cn.jpush.im.android.common;

import android.util.Log;

public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public static void resetError() {
    }

    public static void report(int code, String error, Object detail) {
        Log.w("ErrorReporter", code + " " + error);
    }

    public void onConversationDeleted(String targetId, String appKey) {
        Log.d("ErrorReporter", "conversation deleted: " + targetId + "/" + appKey);
    }
}
