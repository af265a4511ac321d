/*
 * Stand-in for the JMessage IM SDK's database manager: not the SDK. One SQLite database in the
 * app's files, opened on first use.
 */
package cn.jpush.im.android.db.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.exceptions.JMessageException;

public class DatabaseManager {
    private static DatabaseManager instance;
    private final Context context;
    private DbSession session;

    private DatabaseManager(Context context) {
        this.context = context;
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public synchronized DbSession getSession() throws JMessageException {
        if (session == null) {
            if (context == null) {
                throw new JMessageException("no context to open the IM database");
            }
            session = new DbSession(SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("im.db"), null));
        }
        return session;
    }
}
