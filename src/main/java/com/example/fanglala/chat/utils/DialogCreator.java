package com.example.fanglala.chat.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.example.fanglala.R;

/**
 * Dialogs of the chat part: the loading dialog shown while a request runs.
 */
public class DialogCreator {
    /** A dialog that shows the text and cannot be cancelled by a touch outside. */
    public static Dialog createLoadingDialog(Context context, String text) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or it throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.loading_text)).setText(text);
        // The back key can still cancel the dialog; only touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
