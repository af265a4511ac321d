/*
 * Stand-in for the JMessage IM SDK's error reporter: not the SDK. It keeps the last reported error
 * and logs it.
 */
package cn.jpush.im.android.common;

import android.util.Log;

public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private static int lastCode;
    private static String lastError;

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public static synchronized void resetError() {
        lastCode = 0;
        lastError = null;
    }

    public static synchronized void report(int code, String error, Object detail) {
        lastCode = code;
        lastError = error;
        Log.w("ErrorReporter", code + " " + error);
    }

    public void onConversationDeleted(String targetId, String appKey) {
        Log.d("ErrorReporter", "conversation deleted: " + targetId + "/" + appKey);
    }
}
