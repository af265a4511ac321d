/*
 * Reads and writes user rows in a local SQLite table through DbOperations, and after each
 * successful write updates the matching single conversation and notifies UserChangeNotifier. Small
 * read helpers take a cursor, read the first row or every row, and close the cursor before
 * returning or rethrowing. They return 0, an empty string, null or an empty list when no row is
 * found. The write paths build ContentValues with toContentValues and, on success, pass the same
 * values to syncUserCaches, so the conversation and listeners see what was written. Many entry
 * points first call Validator.isReady and return false, 0 or null without touching the database
 * when it fails.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ContextHolder;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.db.core.DbSession;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.StringUtils;
import cn.jpush.im.android.message.UserChangeNotifier;
import cn.jpush.im.android.message.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members. The string table below supplies the table name, column names and log
 * texts used by every method.
 */
public final class UserDao {
    /**
     * Filled once by the static initializer. Index 2 is the table name for the query, update and
     * insert calls, and index 1 is the user id column. Indexes 7 and 8 are the user name and app
     * key columns, which together identify a row in the save paths. Index 11 is the log tag.
     */
    private static final String[] strings;

    /**
     * Reads one integer column from the first row only. A null cursor, an empty cursor or a failed
     * first move yields 0. The catch closes the cursor before rethrowing, so a failed getInt does
     * not leave it open.
     */
    private static int readInt(Cursor cursor, String column) {
        int value = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return value;
            }
            cursor.close();
            return value;
        }
        try {
            if (cursor.moveToNext()) {
                value = cursor.getInt(cursor.getColumnIndex(column));
            }
            cursor.close();
            return value;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Appends the suffix at index 17 to the where column and queries a single column of the user
     * table. For example, getBlacklist(42) selects on the user id column with argument "42" and
     * reads the column at index 0.
     */
    private static int queryInt(String whereColumn, String[] selectionArgs, String column) {
        return readInt(DbOperations.query(strings[2], new String[]{column}, whereColumn + strings[17], selectionArgs, null, null), column);
    }

    /**
     * Returns the stored blacklist value, or 0 when the user has no row. A stored 0 and a missing
     * row cannot be told apart.
     */
    static int getBlacklist(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[0]);
    }

    /**
     * Same lookup as getBlacklist, reading the no-disturb column. Returns 0 when the row is
     * absent.
     */
    static int getNoDisturb(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[18]);
    }

    /**
     * Reads the friend column, which toContentValues writes as 1 or 0, so a friend gives 1 and a
     * missing row gives 0.
     */
    static int getFriendFlag(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[5]);
    }

    /**
     * Text counterpart of readInt. The empty-string default applies only when no row is read;
     * otherwise whatever getString returns for the first row is passed back.
     */
    private static String readString(Cursor cursor, String column) {
        String value = "";
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return value;
            }
            cursor.close();
            return value;
        }
        try {
            if (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndex(column));
            }
            cursor.close();
            return value;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    private static String queryString(String whereColumn, String[] selectionArgs, String column) {
        return readString(DbOperations.query(strings[2], new String[]{column}, whereColumn + strings[17], selectionArgs, null, null), column);
    }

    /**
     * Returns the note name column for the user, or an empty string when there is no row.
     * syncUserCaches uses it to tell whether a note name is already stored.
     */
    static String getNotename(long userId) {
        return queryString(strings[1], new String[]{String.valueOf(userId)}, strings[19]);
    }

    /**
     * Same lookup as getNotename, reading the note text column.
     */
    static String getNoteText(long userId) {
        return queryString(strings[1], new String[]{String.valueOf(userId)}, strings[15]);
    }

    /**
     * Reads the user id column from the first row. Returns 0 for a null or empty cursor and closes
     * the cursor on each path.
     */
    private static long readUserId(Cursor cursor) {
        long userId = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return userId;
            }
            cursor.close();
            return userId;
        }
        try {
            if (cursor.moveToNext()) {
                userId = cursor.getLong(cursor.getColumnIndex(strings[1]));
            }
            cursor.close();
            return userId;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Unlike findUserId, this queries the caller's database handle directly and matches on user
     * name alone. When the same name exists under several app keys, the first row the query
     * returns wins.
     */
    static long queryUserId(SQLiteDatabase db, String userName) {
        long userId = 0;
        // A failed readiness check returns the same 0 as a missing row, so callers cannot tell the
        // two cases apart.
        if (!Validator.isReady(strings[16])) {
            return userId;
        }
        Cursor cursor = db.query(strings[2], new String[]{strings[1]}, StringUtils.buildSelection(new String[]{strings[7]}), new String[]{userName}, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return userId;
            }
            cursor.close();
            return userId;
        }
        try {
            if (cursor.moveToNext()) {
                userId = cursor.getLong(cursor.getColumnIndex(strings[1]));
            }
            cursor.close();
            return userId;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Matches on both user name and app key, with the arguments in the same order as the columns.
     * Returns 0 when the readiness check fails or no row matches.
     */
    static long findUserId(String userName, String appKey) {
        return !Validator.isReady(strings[20]) ? 0 : readUserId(DbOperations.query(strings[2], new String[]{strings[1]}, StringUtils.buildSelection(new String[]{strings[7], strings[8]}), new String[]{userName, appKey}, null, null));
    }

    /**
     * Fills a two-element array with user name then app key. On a null or empty cursor the array
     * itself is returned with both elements still null.
     */
    private static String[] readUserNameAndKey(Cursor cursor) {
        String[] result = new String[2];
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return result;
            }
            cursor.close();
            return result;
        }
        try {
            if (cursor.moveToNext()) {
                result[0] = cursor.getString(cursor.getColumnIndex(strings[7]));
                result[1] = cursor.getString(cursor.getColumnIndex(strings[8]));
            }
            cursor.close();
            return result;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Returns null when the readiness check fails, but an array of two nulls when no row matches,
     * so callers must check for both.
     */
    static String[] queryUserNameAndKey(long userId) {
        return !Validator.isReady(strings[21]) ? null : readUserNameAndKey(DbOperations.query(strings[2], new String[]{strings[7], strings[8]}, StringUtils.buildSelection(new String[]{strings[1]}), new String[]{String.valueOf(userId)}, null, null));
    }

    /**
     * Always writes thirteen profile columns. The flags add the blacklist column, the no-disturb
     * column, and the friend flag together with note name and note text. For example,
     * toContentValues(user, false, true, false) carries the profile values plus no-disturb only,
     * so an update built from it leaves the stored blacklist and friend data untouched.
     */
    private static ContentValues toContentValues(UserEntity userEntity, boolean withBlacklist, boolean withNoDisturb, boolean withFriend) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(strings[1], Long.valueOf(userEntity.getUserID()));
        contentValues.put(strings[7], userEntity.getUserName());
        contentValues.put(strings[22], userEntity.getNickname());
        contentValues.put(strings[34], userEntity.getSignature());
        contentValues.put(strings[32], userEntity.getGenderString());
        contentValues.put(strings[38], userEntity.getExtra());
        contentValues.put(strings[29], userEntity.getRegion());
        contentValues.put(strings[31], userEntity.getAvatar());
        contentValues.put(strings[8], userEntity.getAppKey());
        contentValues.put(strings[35], Integer.valueOf(userEntity.getStar()));
        contentValues.put(strings[28], userEntity.getAddress());
        contentValues.put(strings[36], Integer.valueOf(userEntity.getmTime()));
        contentValues.put(strings[33], userEntity.getBirthday());
        if (withBlacklist) {
            contentValues.put(strings[0], Integer.valueOf(userEntity.getBlacklist()));
        }
        if (withNoDisturb) {
            contentValues.put(strings[18], Integer.valueOf(userEntity.getNoDisturb()));
        }
        if (withFriend) {
            // Friend state is stored as 1 or 0. readUser counts only 1 as a friend.
            contentValues.put(strings[5], Integer.valueOf(userEntity.isFriend() ? 1 : 0));
            contentValues.put(strings[19], userEntity.getNotename());
            contentValues.put(strings[15], userEntity.getNoteText());
        }
        return contentValues;
    }

    /**
     * Updates the row whose user id matches. On success, whatever UserInfoCache holds for that id
     * goes to syncUserCaches, which does nothing for null, so users missing from that cache get no
     * conversation update or notification.
     */
    static AsyncResult<Boolean> updateById(final ContentValues contentValues, final long userId) {
        if (!Validator.isReady(strings[6])) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        }
        return DbOperations.updateAsync(strings[2], contentValues, StringUtils.buildSelection(new String[]{strings[1]}), new String[]{String.valueOf(userId)}).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(AsyncResult<Boolean> asyncResult) {
                boolean booleanValue = asyncResult.getResult().booleanValue();
                if (booleanValue) {
                    UserDao.syncUserCaches(UserInfoCache.getInstance().get(userId), contentValues);
                }
                return Boolean.valueOf(booleanValue);
            }
        });
    }

    /**
     * Applies one set of values to all listed ids in a single UPDATE with an IN clause and no
     * selection arguments. A null or empty collection, or a failed readiness check, yields false
     * without a database call.
     */
    static AsyncResult<Boolean> updateByIds(final Collection<Long> userIds, final ContentValues contentValues) {
        if (Validator.isReady(strings[6]) && userIds != null && !userIds.isEmpty()) {
            return DbOperations.updateAsync(strings[2], contentValues, StringUtils.buildInClause(strings[1], userIds), null).continueWith(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(AsyncResult<Boolean> asyncResult) {
                    if (asyncResult.getResult().booleanValue()) {
                        // Syncing runs only after the whole update reports success. Each id looks
                        // up its own entity in UserInfoCache, and all of them receive the same
                        // ContentValues.
                        for (Long userId : userIds) {
                            UserDao.syncUserCaches(UserInfoCache.getInstance().get(userId), contentValues);
                        }
                    }
                    return asyncResult.getResult();
                }
            });
        }
        return AsyncResult.forResult(Boolean.valueOf(false));
    }

    /**
     * Chooses between update and insert by counting rows with the same user name and app key. A
     * positive count leads to updateById with every optional column; otherwise insertUser runs,
     * and its row id becomes true when above 0. A null entity is logged and yields false at once.
     */
    public static AsyncResult<Boolean> saveOrUpdate(final UserEntity userEntity) {
        if (userEntity == null) {
            Logger.error(strings[11], strings[10]);
            return AsyncResult.forResult(Boolean.valueOf(false));
        }
        // Sets the entity's gender from its gender string before any values are built.
        applyGender(userEntity);
        String userName = userEntity.getUserName();
        String appKey = userEntity.getAppKey();
        // When the readiness check fails, the chain still continues with false, which leads to the
        // insert branch rather than ending the save.
        AsyncResult forResult = !Validator.isReady(strings[9]) ? AsyncResult.forResult(Boolean.valueOf(false)) : DbOperations.queryAsync(strings[12] + StringUtils.buildSelection(new String[]{strings[7], strings[8]}), new String[]{userName, appKey}).continueWith(new Continuation<Cursor, Boolean>() {
            @Override
            public Boolean then(AsyncResult<Cursor> asyncResult) {
                return Boolean.valueOf(UserDao.hasPositiveCount(asyncResult.getResult()));
            }
        });
        return forResult.continueWithTask(new Continuation<Boolean, AsyncResult<Boolean>>() {
            @Override
            public AsyncResult<Boolean> then(AsyncResult<Boolean> asyncResult) {
                // The update branch matches by user id while the existence check matched by name
                // and app key, so the entity's user id must agree with the stored row for the
                // update to hit it.
                return asyncResult.getResult().booleanValue() ? UserDao.updateById(UserDao.toContentValues(userEntity, true, true, true), userEntity.getUserID()) : UserDao.insertUser(userEntity).continueWith(new Continuation<Long, Boolean>() {
                    @Override
                    public Boolean then(AsyncResult<Long> asyncResult) {
                        return Boolean.valueOf(((Long) asyncResult.getResult()).longValue() > 0);
                    }
                });
            }
        });
    }

    /**
     * Reads the count column. The loop keeps the value from the last row, and the finally block
     * closes the cursor even if reading throws. A null or empty cursor leaves the count at 0 and
     * returns false.
     */
    private static boolean hasPositiveCount(Cursor cursor) {
        int count = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return count > 0;
        }
        try {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex(strings[13]));
            }
        } finally {
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Synchronous counterpart of saveOrUpdate, called for each user by SaveUsersTransaction. An
     * existing row is updated with only the optional columns the flags select, and syncing happens
     * only when syncCaches is set. A new row is inserted with every column and synced whatever
     * syncCaches says.
     */
    static boolean saveUserSync(UserEntity userEntity, boolean syncCaches, boolean withBlacklist, boolean withNoDisturb, boolean withFriend) {
        if (userEntity == null) {
            Logger.error(strings[11], strings[14]);
            return false;
        }
        applyGender(userEntity);
        String userName = userEntity.getUserName();
        String appKey = userEntity.getAppKey();
        // A failed readiness check here makes the user look new, so the method falls through to
        // the insert.
        boolean hasPositiveCount = !Validator.isReady(strings[9]) ? false : hasPositiveCount(DbOperations.rawQuery(strings[12] + StringUtils.buildSelection(new String[]{strings[7], strings[8]}), new String[]{userName, appKey}));
        boolean updateUser = false;
        if (hasPositiveCount) {
            if (!Validator.isReady(strings[6])) {
                return false;
            }
            if (userEntity == null) {
                return false;
            }
            ContentValues contentValues = toContentValues(userEntity, withBlacklist, withNoDisturb, withFriend);
            // Unlike updateById, this update matches on user name and app key, the same keys the
            // existence check used.
            updateUser = DbOperations.update(strings[2], contentValues, StringUtils.buildSelection(new String[]{strings[7], strings[8]}), new String[]{userEntity.getUserName(), userEntity.getAppKey()});
            if (!updateUser || !syncCaches) {
                return updateUser;
            }
            syncUserCaches(userEntity, contentValues);
            return updateUser;
        }
        // Inserts ignore the flags and write every optional column, so a new row starts complete.
        ContentValues toContentValues = toContentValues(userEntity, true, true, true);
        long insertRow = DbOperations.insertRow(strings[2], toContentValues);
        if (insertRow > 0) {
            syncUserCaches(userEntity, toContentValues);
        }
        if (insertRow > 0) {
            updateUser = true;
        }
        return updateUser;
    }

    /**
     * Asynchronous update matched by user name and app key, with flag-selected columns. A failed
     * readiness check or a null entity yields false without a database call. Caches are synced
     * only when the update succeeds and syncCaches is true.
     */
    protected static AsyncResult<Boolean> updateUser(final UserEntity userEntity, final boolean syncCaches, boolean withBlacklist, boolean withNoDisturb, boolean withFriend) {
        if (!Validator.isReady(strings[6]) || userEntity == null) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        }
        final ContentValues contentValues = toContentValues(userEntity, withBlacklist, withNoDisturb, withFriend);
        return DbOperations.updateAsync(strings[2], contentValues, StringUtils.buildSelection(new String[]{strings[7], strings[8]}), new String[]{userEntity.getUserName(), userEntity.getAppKey()}).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(AsyncResult<Boolean> asyncResult) {
                boolean booleanValue = asyncResult.getResult().booleanValue();
                if (booleanValue && syncCaches) {
                    UserDao.syncUserCaches(userEntity, contentValues);
                }
                return Boolean.valueOf(booleanValue);
            }
        });
    }

    /**
     * Inserts every column and syncs caches when the returned row id is above 0. The same result
     * is passed on, so callers still see the row id. There is no readiness or null check here, so
     * callers must pass a non-null entity.
     */
    protected static AsyncResult<Long> insertUser(final UserEntity userEntity) {
        final ContentValues contentValues = toContentValues(userEntity, true, true, true);
        return DbOperations.insert(strings[2], contentValues).continueWithTask(new Continuation<Long, AsyncResult<Long>>() {
            @Override
            public AsyncResult<Long> then(AsyncResult<Long> asyncResult) {
                if (((Long) asyncResult.getResult()).longValue() > 0) {
                    UserDao.syncUserCaches(userEntity, contentValues);
                }
                return asyncResult;
            }
        });
    }

    /**
     * Pushes a saved user's values into the single conversation with that user: its title, the
     * avatar path as extra, and target info from the same ContentValues. Then it raises a change
     * notification. A null entity does nothing.
     */
    private static void syncUserCaches(UserEntity userEntity, ContentValues contentValues) {
        if (userEntity != null) {
            String userName = userEntity.getUserName();
            String appKey = userEntity.getAppKey();
            long userID = userEntity.getUserID();
            String nickname = contentValues.getAsString(strings[22]);
            String title = contentValues.getAsString(strings[19]);
            boolean isEmpty = TextUtils.isEmpty(title);
            // The conversation title prefers the note name and falls back to the nickname
            boolean updateTitle = true;
            // With no note name in the values, a non-empty nickname becomes the title only if the
            // stored row also has no note name, so an existing note name keeps priority. For
            // example, values with nickname "nickA" and no note name, saved over a row whose note
            // name is "noteB", leave the title unchanged.
            if (isEmpty) {
                if (!TextUtils.isEmpty(nickname)) {
                    if (TextUtils.isEmpty(queryString(strings[1], new String[]{String.valueOf(userID)}, strings[19]))) {
                        Logger.debug(strings[11], strings[24]);
                        title = nickname;
                    } else {
                        title = null;
                        updateTitle = false;
                    }
                } else if (title != null && !TextUtils.isEmpty(title = queryString(strings[1], new String[]{String.valueOf(userID)}, strings[22]))) {
                    Logger.debug(strings[11], strings[26]);
                } else {
                    title = null;
                    updateTitle = false;
                }
            } else {
                Logger.debug(strings[11], strings[23]);
            }
            if (updateTitle) {
                Logger.debug(strings[11], strings[27] + title);
                ConversationManager.getInstance().updateTitle(ConversationType.single, userName, appKey, title);
            }
            // The avatar path is copied into the conversation's extra only when the entity holds
            // an avatar file.
            if (userEntity.getAvatarFile() != null) {
                Logger.debug(strings[11], strings[25] + userEntity.getAvatarFile());
                ConversationManager.getInstance().updateExtra(ConversationType.single, userName, appKey, userEntity.getAvatarFile().getAbsolutePath());
            }
            // Target info receives the complete ContentValues, so what it sees depends on the
            // flags used to build them.
            ConversationManager.getInstance().updateTargetInfo(userName, appKey, contentValues);
            // ContextHolder.reset runs only when the values include the no-disturb column. That
            // happens for every insert and for updates built with withNoDisturb.
            if (contentValues.containsKey(strings[18])) {
                ContextHolder.reset();
            }
            // Notification comes last, after the conversation title, extra and target info calls
            // have been issued.
            UserChangeNotifier.notifyChanged(userName, appKey, userID);
        }
    }

    /**
     * Walks every row but keeps only the last UserEntity; returns null for a null or empty cursor.
     * Because readUser may write an app key back, a read here can also update the table.
     */
    private static UserEntity readLastUser(Cursor cursor) {
        UserEntity userEntity = null;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return null;
            }
            cursor.close();
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                userEntity = readUser(cursor);
            }
            cursor.close();
            return userEntity;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Loads one user by id with all columns. The selection is built before the readiness check,
     * which returns null without querying when it fails.
     */
    protected static UserEntity loadUser(long userId) {
        String buildSelection = StringUtils.buildSelection(new String[]{strings[1]});
        String[] selectionArgs = new String[]{String.valueOf(userId)};
        if (!Validator.isReady(strings[9])) {
            return null;
        }
        return readLastUser(DbOperations.query(strings[2], null, buildSelection, selectionArgs, null, null));
    }

    /**
     * Collects one UserEntity per row in cursor order. The result is an empty list, not null, when
     * the cursor is null or empty.
     */
    private static List<UserInfo> readUserList(Cursor cursor) {
        List<UserInfo> arrayList = new ArrayList<>();
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor == null) {
                return arrayList;
            }
            cursor.close();
            return arrayList;
        }
        try {
            while (cursor.moveToNext()) {
                arrayList.add(readUser(cursor));
            }
            cursor.close();
            return arrayList;
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Returns null when the readiness check fails, but an empty list when the table has no rows.
     * The selection is the string at index 3, with no arguments.
     */
    static List<UserInfo> loadAllUsers() {
        if (!Validator.isReady(strings[4])) {
            return null;
        }
        return readUserList(DbOperations.query(strings[2], null, strings[3], null, null, null));
    }

    /**
     * Puts each row's entity into the map under its user id, replacing any value already there.
     * Ids with no stored row keep whatever the caller put in.
     */
    private static void readUsersInto(Cursor cursor, Map<Long, UserEntity> usersById) {
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            usersById.values();
            return;
        }
        try {
            while (cursor.moveToNext()) {
                UserEntity readUser = readUser(cursor);
                usersById.put(Long.valueOf(readUser.getUserID()), readUser);
            }
            cursor.close();
            usersById.values();
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
    }

    /**
     * Fills the caller's map for its current key set. The IN clause over the keys is appended to
     * the query prefix at index 40 and run as a raw query. When buildInClause returns an empty
     * string, that is logged and no query runs.
     */
    static void fillUsers(Map<Long, UserEntity> usersById) {
        if (Validator.isReady(strings[42])) {
            Set<Long> keySet = usersById.keySet();
            String buildInClause = StringUtils.buildInClause(strings[1], keySet);
            if (TextUtils.isEmpty(buildInClause)) {
                Logger.debug(strings[11], strings[41]);
                buildInClause = null;
            } else {
                buildInClause = strings[40] + buildInClause;
            }
            if (buildInClause == null) {
                Logger.info(strings[11], strings[39]);
            } else {
                readUsersInto(DbOperations.rawQuery(buildInClause, (String[]) null), usersById);
            }
        }
    }

    /**
     * Maps one cursor row to a UserEntity, reading the columns toContentValues writes, and sets
     * the gender from the stored string. Returns null only for a null cursor.
     */
    private static UserEntity readUser(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        UserEntity userEntity = new UserEntity();
        userEntity.setUserID(cursor.getLong(cursor.getColumnIndex(strings[1])));
        userEntity.setUserName(cursor.getString(cursor.getColumnIndex(strings[7])));
        userEntity.setNickname(cursor.getString(cursor.getColumnIndex(strings[22])));
        userEntity.setNotename(cursor.getString(cursor.getColumnIndex(strings[19])));
        userEntity.setNoteText(cursor.getString(cursor.getColumnIndex(strings[15])));
        userEntity.setSignature(cursor.getString(cursor.getColumnIndex(strings[34])));
        userEntity.setExtra(cursor.getString(cursor.getColumnIndex(strings[38])));
        userEntity.setRegion(cursor.getString(cursor.getColumnIndex(strings[29])));
        userEntity.setAddress(cursor.getString(cursor.getColumnIndex(strings[28])));
        userEntity.setStar(cursor.getInt(cursor.getColumnIndex(strings[35])));
        userEntity.setBlacklist(cursor.getInt(cursor.getColumnIndex(strings[0])));
        userEntity.setNoDisturb(cursor.getInt(cursor.getColumnIndex(strings[18])));
        String genderString = cursor.getString(cursor.getColumnIndex(strings[32]));
        // Only a stored 1 counts as a friend, matching the 1 or 0 written by toContentValues.
        boolean friend = cursor.getInt(cursor.getColumnIndex(strings[5])) == 1;
        userEntity.setFriend(friend);
        userEntity.setBirthday(cursor.getString(cursor.getColumnIndex(strings[33])));
        userEntity.setGenderString(genderString);
        applyGender(userEntity);
        userEntity.setAvatar(cursor.getString(cursor.getColumnIndex(strings[31])));
        userEntity.setMTime(cursor.getInt(cursor.getColumnIndex(strings[36])));
        String appKey = cursor.getString(cursor.getColumnIndex(strings[8]));
        String userName;
        if (TextUtils.isEmpty(appKey)) {
            // Rows without an app key get the current one, also written back to the table
            userEntity.setAppKey(JCoreInterface.getAppKey());
            userName = userEntity.getUserName();
            // The write-back matches on user name alone, so every row with that name gets the
            // current app key, and the entity is returned straight away. A null user name is only
            // logged, and the table is not changed.
            if (Validator.isReady(strings[37])) {
                if (userName != null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(strings[8], JCoreInterface.getAppKey());
                    DbOperations.update(strings[2], contentValues, StringUtils.buildSelection(new String[]{strings[7]}), new String[]{userName});
                    return userEntity;
                } else {
                    Logger.warn(strings[11], strings[30]);
                }
            }
            AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            userEntity.setAppKey(appKey);
        }
        return userEntity;
    }

    /**
     * Compares the gender string against each branch in turn. A string matching none of them
     * leaves the entity's gender as it was.
     */
    private static void applyGender(UserEntity userEntity) {
        String genderString = userEntity.getGenderString();
        if (genderString.equals("")) {
            userEntity.setGender(UserInfo.Gender.unknown);
        } else if (genderString.equals("")) {
            userEntity.setGender(UserInfo.Gender.male);
        } else if (genderString.equals("")) {
            userEntity.setGender(UserInfo.Gender.female);
        }
    }

    // XOR-decodes the string table
    static {
        String[] decoded = new String[43];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            int position = 0;
            do {
                int key;
                // The key repeats every five characters and is chosen by the character's position
                // modulo 5.
                switch (position % 5) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 18;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interning makes entries with equal content share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Transaction body that saves a list of users one at a time with saveUserSync, passing the
     * same four flags for each. Its own string table supplies the log tag and the start and end
     * messages.
     */
    static final class SaveUsersTransaction implements DbOperations.Transaction {
        private static final String[] strings;
        /**
         * Raw list that execInTransaction casts to List<UserEntity>. An element of another type
         * throws ClassCastException when the loop reaches it.
         */
        final List users;
        final boolean syncCaches;
        final boolean withBlacklist;
        final boolean withNoDisturb;
        final boolean withFriend;

        SaveUsersTransaction(List users, boolean syncCaches, boolean withBlacklist, boolean withNoDisturb, boolean withFriend) {
            this.users = users;
            this.syncCaches = syncCaches;
            this.withBlacklist = withBlacklist;
            this.withNoDisturb = withNoDisturb;
            this.withFriend = withFriend;
        }

        @Override
        public final Object execInTransaction(DbSession dbSession) {
            Logger.debug(strings[2], strings[0]);
            for (UserEntity user : (List<UserEntity>) this.users) {
                UserDao.saveUserSync(user, this.syncCaches, this.withBlacklist, this.withNoDisturb, this.withFriend);
            }
            Logger.debug(strings[2], strings[1]);
            return null;
        }

        // XOR-decodes the string table
        static {
            String[] decoded = new String[3];
            for (int index = 0; index < decoded.length; index++) {
                char[] chars = "".toCharArray();
                int position = 0;
                do {
                    int key;
                    // Same five-position key cycle as the outer table, with different keys,
                    // filling three entries.
                    switch (position % 5) {
                        case 0:
                            key = 87;
                            break;
                        case 1:
                            key = 55;
                            break;
                        case 2:
                            key = 122;
                            break;
                        case 3:
                            key = 50;
                            break;
                        default:
                            key = 99;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ key);
                    position++;
                } while (position < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }
}
