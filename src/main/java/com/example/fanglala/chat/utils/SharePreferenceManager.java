/*
 * Writes the cached IM password and avatar path to the private "JChat_configs" preferences file.
 * The file is reached through App's stored context, so these methods work only after App.onCreate
 * has run. Each write goes through apply, which saves in the background.
 */
package com.example.fanglala.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fanglala.Utils.App;

/**
 * The chat part's own settings: the cached IM password and avatar path.
 */
public class SharePreferenceManager {
    private static final String FILE_NAME = "JChat_configs";
    private static final String CACHED_PSW = "cached_psw";
    private static final String CACHED_AVATAR_PATH = "cached_avatar_path";

    /**
     * The file is looked up on every call rather than held in a field.
     */
    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setCachedPsw(String psw) {
        preferences().edit().putString(CACHED_PSW, psw).apply();
    }

    public static void setCachedAvatarPath(String path) {
        preferences().edit().putString(CACHED_AVATAR_PATH, path).apply();
    }
}
