/*
 * Keeps IM users in a "users" table of the jchat.db SQLite database. getUser looks up a row by
 * username and appKey and returns the first match, or null. save inserts a new row without looking
 * for an existing one, so saving the same pair twice leaves two rows. Each call opens its own
 * Helper and closes it, along with any cursor, when the call ends.
 */
package com.example.fanglala.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.fanglala.Utils.App;

/**
 * An IM user who has logged in on this device, kept in the chat database.
 */
public class UserEntry {
    private static final String TABLE = "users";

    public final String username;
    public final String appKey;

    public UserEntry(String username, String appKey) {
        this.username = username;
        this.appKey = appKey;
    }

    public static UserEntry getUser(String username, String appKey) {
        // Both values are bound as ? arguments, so quotes in a name do not change the query.
        try (Helper helper = new Helper(); Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"username", "appKey"},
                "username = ? AND appKey = ?", new String[]{username, appKey}, null, null, null)) {
            // Columns are read by index in projection order: 0 is username, 1 is appKey.
            return cursor.moveToFirst() ? new UserEntry(cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("appKey", appKey);
        try (Helper helper = new Helper()) {
            helper.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper() {
            // Database version 1; onUpgrade is empty, so raising the version would leave the
            // existing table as it is.
            super(App.getContext(), "jchat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is only a row key; lookups go by username and appKey.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, appKey TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
