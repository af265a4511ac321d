package com.example.fanglala.Utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog the app shows while it waits for the network or compresses pictures.
 */
public class ProgressModule {
    private static ProgressDialog dialog;

    public static void showProgress(Context context, String message, boolean cancelable) {
        // Any dialog shown before is dismissed first, so at most one is on screen.
        dismissProgress();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void dismissProgress() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when no longer showing, so the old context is not held.
            dialog = null;
        }
    }
}
