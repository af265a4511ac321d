/*
 * Stand-in for the JMessage IM SDK's database session: not the SDK. It runs statements on one
 * SQLite database; the asynchronous forms run on the database thread once the given result is done.
 */
package cn.jpush.im.android.db.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.async.AsyncResult;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DbSession {
    public static final Executor dbExecutor = Executors.newSingleThreadExecutor();
    public static final Executor resultExecutor = Executors.newCachedThreadPool();

    private final SQLiteDatabase db;

    DbSession(SQLiteDatabase db) {
        this.db = db;
    }

    public String getSessionInfo() {
        return db.getPath();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public boolean update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args) > 0;
    }

    public boolean delete(String table, String where, String[] args) {
        return db.delete(table, where, args) > 0;
    }

    public AsyncResult<Long> insertAsync(AsyncResult<?> after, final String table, final ContentValues values) {
        return after(after, () -> insert(table, values));
    }

    public AsyncResult<Boolean> updateAsync(AsyncResult<?> after, final String table, final ContentValues values, final String where, final String[] args) {
        return after(after, () -> update(table, values, where, args));
    }

    public AsyncResult<Boolean> deleteAsync(AsyncResult<?> after, final String table, final String where, final String[] args) {
        return after(after, () -> delete(table, where, args));
    }

    public AsyncResult<Cursor> rawQueryAsync(AsyncResult<?> after, final String sql, final String[] args) {
        return after(after, () -> rawQuery(sql, args));
    }

    private static <T> AsyncResult<T> after(AsyncResult<?> previous, final Callable<T> work) {
        return previous.continueWithTask(done -> AsyncResult.call(work, dbExecutor));
    }
}
