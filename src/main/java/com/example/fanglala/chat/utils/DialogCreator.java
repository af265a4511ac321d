package com.example.fanglala.chat.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/** Dialogs of the chat part: a loading dialog with a message. */
public class DialogCreator {
    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setPadding(40, 40, 40, 40);
        text.setText(msg);
        dialog.setContentView(text);
        dialog.setCancelable(false);
        return dialog;
    }
}
