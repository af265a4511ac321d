/*
 * Wraps the SDK's shared database session in static helpers for query, insert, update, delete, raw
 * SQL and transactions. Each helper except runInTransactionAsync first passes a label to
 * Validator.isReady. For table operations the label is a fixed prefix plus the table name. The
 * helper then gets the session through
 * DatabaseManager.getInstance(ContextHolder.context).getSession() and delegates to it. A failed
 * readiness check or a JMessageException becomes a neutral value (null, false, 0L, or an
 * AsyncResult holding one) instead of an error. runInTransactionAsync runs runInTransaction on
 * DbSession.dbExecutor and hands its outcome on through DbSession.resultExecutor.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.ContextHolder;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.db.core.DatabaseManager;
import cn.jpush.im.android.db.core.DbSession;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.Validator;

import java.util.concurrent.Callable;

/**
 * Holds only static members; the helpers share no mutable state beyond the label table below.
 */
public final class DbOperations {

    /**
     * Sixteen labels that the helpers use as readiness-check labels, log tags or log fragments,
     * chosen by index. The array is assigned once, at the end of the static initializer, and only
     * read afterwards.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Slots are filled in index order. The first finished string reaches the default branch
        // (state -1) and goes to slot 0. Each later case stores at the current index, then
        // advances state and index by one. Case 14 stores slot 15 and publishes the array.
        String[] decoded = new String[16];
        String encoded = "";
        int state = -1;
        int index = 0;
        decodeLoop: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int needsDecode;
            if (length <= 1) {
                pos = 0;
                needsDecode = 1;
            } else {
                pos = 0;
                needsDecode = 0;
            }
            while (true) {
                if (needsDecode != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char c = chars[pos];
                        int key;
                        // The key is chosen by the running position modulo 5, so position 7 uses
                        // the key for 7 % 5 = 2. Applying XOR with the same key twice gives back
                        // the original character.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 82;
                                break;
                            case 2:
                                key = 26;
                                break;
                            case 3:
                                key = 74;
                                break;
                            default:
                                key = 34;
                                break;
                        }
                        chars[pos] = (char) (c ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    needsDecode = 0;
                    continue;
                }
                if (length <= pos) {
                    // intern() makes equal label strings share one instance.
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            break;
                        case 1:
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            break;
                        case 2:
                            decoded[index] = value;
                            encoded = "";
                            index = 4;
                            state = 3;
                            break;
                        case 3:
                            decoded[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            break;
                        case 4:
                            decoded[index] = value;
                            encoded = "";
                            index = 6;
                            state = 5;
                            break;
                        case 5:
                            decoded[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            break;
                        case 6:
                            decoded[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            break;
                        case 7:
                            decoded[index] = value;
                            encoded = "";
                            state = 8;
                            index = 9;
                            break;
                        case 8:
                            decoded[index] = value;
                            encoded = "";
                            state = 9;
                            index = 10;
                            break;
                        case 9:
                            decoded[index] = value;
                            encoded = "";
                            state = 10;
                            index = 11;
                            break;
                        case 10:
                            decoded[index] = value;
                            encoded = "";
                            state = 11;
                            index = 12;
                            break;
                        case 11:
                            decoded[index] = value;
                            encoded = "";
                            state = 12;
                            index = 13;
                            break;
                        case 12:
                            decoded[index] = value;
                            encoded = "";
                            state = 13;
                            index = 14;
                            break;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            state = 14;
                            break;
                        case 14:
                            decoded[index] = value;
                            strings = decoded;
                            break decodeLoop;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            index = 1;
                            state = 0;
                            break;
                    }
                    break;
                }
                needsDecode = 1;
            }
        }
    }

    /**
     * Returns the session's cursor for the given table, columns, filter and grouping. It returns
     * null when the readiness check fails or the session throws JMessageException, so callers must
     * null-check the result before using it.
     */
    protected static Cursor query(
            String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having
    ) {
        // The label joins a fixed prefix with the table name, so readiness is reported per table.
        if (!Validator.isReady(new StringBuilder(strings[3]).append(table).toString())) return null;
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().query(table, columns, selection, selectionArgs, groupBy, having);
        } catch (JMessageException ignored) {
            return null;
        }
    }

    /**
     * Runs the callback inside one session transaction: begin, execute, mark successful, then end
     * in finally. It returns the callback's value, or null when the readiness check fails or a
     * JMessageException is thrown.
     */
    public static <T> T runInTransaction(Transaction<T> transaction) {
        if (!Validator.isReady(strings[12])) return null;
        DbSession dbSession = null;
        T ret = null;
        try {
            try {
                dbSession = DatabaseManager.getInstance(ContextHolder.context).getSession();
                Logger.debug(strings[9], new StringBuilder(strings[8]).append(Thread.currentThread().getName()).append(strings[14]).append(dbSession.getSessionInfo()).toString());
                dbSession.beginTransaction();
                Logger.debug(strings[9], new StringBuilder(strings[13]).append(Thread.currentThread().getName()).append(strings[14]).append(dbSession.getSessionInfo()).toString());
                // ret is set only once the callback returns. If the callback throws
                // JMessageException, ret stays null and setTransactionSuccessful is skipped.
                ret = transaction.execInTransaction(dbSession);
                Logger.debug(strings[9], new StringBuilder(strings[7]).append(Thread.currentThread().getName()).append(strings[14]).append(dbSession.getSessionInfo()).toString());
                dbSession.setTransactionSuccessful();
            } catch (JMessageException jme) {
                Logger.debug(strings[9], new StringBuilder(strings[10]).append(jme.getMessage()).toString());
            }
        } finally {
            // dbSession is still null if getSession threw, and then there is nothing to end.
            // Otherwise endTransaction runs whether or not the success mark was reached.
            if (dbSession != null) {
                Logger.debug(strings[9], new StringBuilder(strings[11]).append(Thread.currentThread().getName()).append(strings[14]).append(dbSession.getSessionInfo()).toString());
                dbSession.endTransaction();
            }
        }
        // A null result can mean not ready, a caught failure, or a callback that itself returned
        // null. Callers cannot tell these cases apart.
        return ret;
    }

    /**
     * Work to run on the session while a transaction is open. Throwing JMessageException makes
     * runInTransaction skip the success mark and return null.
     */
    public interface Transaction<T> {
        T execInTransaction(DbSession dbSession) throws JMessageException;
    }

    /**
     * Asynchronous insert that returns the session's AsyncResult directly. The fallback of an
     * AsyncResult holding 0L covers both "not ready" and a session error, matching insertRow's 0L.
     */
    protected static AsyncResult<Long> insert(final String table, final ContentValues contentValues) {
        if (Validator.isReady(new StringBuilder(strings[2]).append(table).toString())) {
            try {
                // An already-finished AsyncResult holding null is passed as the first argument of
                // insertAsync. The same pattern is used by updateAsync, deleteAsync and
                // queryAsync.
                return DatabaseManager.getInstance(ContextHolder.context).getSession().insertAsync(AsyncResult.forResult((Object) null), table, contentValues);
            } catch (JMessageException jme) {
                // keep return empty
            }
        }
        return AsyncResult.forResult(0L);
    }

    /**
     * Synchronous update that returns the session's boolean. It returns false when the readiness
     * check fails or the session throws JMessageException.
     */
    public static boolean update(final String table, final ContentValues contentValues, final String where, final String[] args) {
        if (!Validator.isReady(new StringBuilder(strings[4]).append(table).toString())) return false;
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().update(table, contentValues, where, args);
        } catch (JMessageException ignored) {
            return false;
        }
    }

    /**
     * Asynchronous update that uses its own label prefix, strings[1]. Both failure paths yield an
     * AsyncResult holding false rather than a failed task.
     */
    protected static AsyncResult<Boolean> updateAsync(final String table, final ContentValues contentValues, final String where, final String[] args) {
        if (Validator.isReady(new StringBuilder(strings[1]).append(table).toString())) {
            try {
                return DatabaseManager.getInstance(ContextHolder.context).getSession().updateAsync(AsyncResult.forResult((Object) null), table, contentValues, where, args);
            } catch (JMessageException jme) {
                // keep return empty
            }
        }
        return AsyncResult.forResult(false);
    }

    /**
     * Uses the same label prefix, strings[6], as the synchronous delete, so both delete forms
     * report under one label per table. It returns an AsyncResult holding false when not ready or
     * on JMessageException.
     */
    protected static AsyncResult<Boolean> deleteAsync(final String table, final String where, final String[] args) {
        if (Validator.isReady(new StringBuilder(strings[6]).append(table).toString())) {
            try {
                return DatabaseManager.getInstance(ContextHolder.context).getSession().deleteAsync(AsyncResult.forResult((Object) null), table, where, args);
            } catch (JMessageException jme) {
                // keep return empty
            }
        }
        return AsyncResult.forResult(false);
    }

    /**
     * Synchronous delete that returns the session's boolean, or false when not ready or on
     * JMessageException.
     */
    protected static boolean delete(String table, String where, String[] args) {
        if (!Validator.isReady(new StringBuilder(strings[6]).append(table).toString())) return false;
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().delete(table, where, args);
        } catch (JMessageException ignored) {
            return false;
        }
    }

    /**
     * Raw SQL has no single table, so the check uses the fixed label strings[0], shared with
     * rawQuery. Both failure paths give an AsyncResult holding null, so callers must null-check
     * the cursor it delivers.
     */
    protected static AsyncResult<Cursor> queryAsync(final String sql, final String[] args) {
        if (!Validator.isReady(strings[0])) {
            return AsyncResult.forResult(null);
        }
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().rawQueryAsync(AsyncResult.forResult((Object) null), sql, args);
        } catch (JMessageException jme) {
            // keep return empty
            return AsyncResult.forResult(null);
        }
    }

    /**
     * Runs a statement and reports nothing. A failed readiness check and a JMessageException both
     * end silently, so callers cannot learn whether the SQL ran.
     */
    protected static void execSql(String sql) {
        if (!Validator.isReady(strings[5])) return;
        try {
            DatabaseManager.getInstance(ContextHolder.context).getSession().execSQL(sql);
        } catch (JMessageException ignored) {
        }
    }

    /**
     * Synchronous insert that returns the session's long result. It returns 0L when not ready or
     * on JMessageException.
     */
    protected static long insertRow(String table, ContentValues contentValues) {
        if (!Validator.isReady(new StringBuilder(strings[15]).append(table).toString())) return 0L;
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().insert(table, contentValues);
        } catch (JMessageException ignored) {
            return 0L;
        }
    }

    /**
     * Synchronous counterpart of queryAsync with the same label. It returns null when not ready or
     * on JMessageException.
     */
    protected static Cursor rawQuery(String sql, String[] args) {
        if (!Validator.isReady(strings[0])) return null;
        try {
            return DatabaseManager.getInstance(ContextHolder.context).getSession().rawQuery(sql, args);
        } catch (JMessageException ignored) {
            return null;
        }
    }

    /**
     * Schedules runInTransaction on DbSession.dbExecutor so the caller's thread does not wait for
     * the transaction. It then attaches a continuation on DbSession.resultExecutor and returns the
     * AsyncResult that continueWithTask produces.
     */
    public static <T> AsyncResult<T> runInTransactionAsync(final Transaction<T> transaction) {
        return AsyncResult.call(new Callable<T>() {
            // Two labels for the verbose log line in call(): slot 0 is the tag and slot 1 the
            // message prefix.
            private static final String[] strings;

            // Decodes the XOR-obfuscated string table.
            static {
                // The first finished string (state -1) goes to slot 0 and sets state to 0. The
                // next one goes to slot 1 and publishes the array.
                String[] decoded = new String[2];
                String encoded = "";
                int state = -1;
                int index = 0;
                decodeLoop: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length = chars.length;
                    int pos;
                    int needsDecode;
                    if (length <= 1) {
                        pos = 0;
                        needsDecode = 1;
                    } else {
                        pos = 0;
                        needsDecode = 0;
                    }
                    while (true) {
                        if (needsDecode != 0) {
                            int keyIndex = pos;
                            while (true) {
                                char c = chars[pos];
                                int key;
                                switch (keyIndex % 5) {
                                    case 0:
                                        key = 73;
                                        break;
                                    case 1:
                                        key = 46;
                                        break;
                                    case 2:
                                        key = 63;
                                        break;
                                    case 3:
                                        key = 82;
                                        break;
                                    default:
                                        key = 36;
                                        break;
                                }
                                chars[pos] = (char) (c ^ key);
                                keyIndex++;
                                if (length != 0) {
                                    break;
                                }
                                pos = length;
                            }
                            pos = keyIndex;
                            needsDecode = 0;
                            continue;
                        }
                        if (length <= pos) {
                            String value = new String(chars).intern();
                            if (state != 0) {
                                decoded[index] = value;
                                encoded = "";
                                index = 1;
                                state = 0;
                                break;
                            }
                            decoded[index] = value;
                            strings = decoded;
                            break decodeLoop;
                        }
                        needsDecode = 1;
                    }
                }
            }

            @Override
            public final T call() {
                Logger.verbose(strings[0], new StringBuilder(strings[1]).append(Thread.currentThread().getName()).toString());
                return DbOperations.runInTransaction(transaction);
            }
        }, DbSession.dbExecutor).continueWithTask(new Continuation() {
            @Override
            public final Object then(AsyncResult asyncResult) {
                return asyncResult;
            }
        }, DbSession.resultExecutor);
    }

}
