package com.example.fanglala.Utils.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.fanglala.Entity.MessageEntity;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the search history and the push messages. Message queries only see rows for the
 * user id read once at construction.
 */
public class DBManager {
	private DBHelper dbHelper;
	private SQLiteDatabase database;
	private String userId;

	public DBManager(Context context) {
		dbHelper = new DBHelper(context);
		database = dbHelper.getWritableDatabase();
		System.out.println("DBM on create");
		 // Read only once. An instance created before the id is stored keeps "-1" for as long as
		 // it lives.
		 userId = SharedPreferencesUtils.getParam(context, "device_const_data_userid", "").toString();
	        if (userId.equals("")){
	        	userId="-1";
	        }
	}

	/**
	 * 保存搜索记录
	 * 
	 * @param record
	 */
	public void saveSearchRecord(String record) {
		database = dbHelper.getWritableDatabase();
		// 删除重名的记录
		if (isSearchRecordExists(record))
			database.execSQL("delete from search_records where record=?",
					new Object[] { record });
		// Id is left out so SQLite assigns the next rowid. Deleting an equal record first moves a
		// repeated search to the newest position, which getSearchRecords relies on.
		database.execSQL("insert into search_records(record) values(?)",
				new Object[] { record });
	}

	/**
	 * 返回搜索记录（逆时间降序）
	 */
	public List<String> getSearchRecords() {
		List<String> list = new ArrayList<String>();

		Cursor cursor = database.rawQuery(
				"SELECT record FROM search_records ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("record")));
		}
		return list;
	}

	/**
	 * 判断是否存在同名搜索记录
	 * 
	 * @param record
	 */
	public boolean isSearchRecordExists(String record) {
		Cursor cursor = database
				.rawQuery("SELECT record FROM search_records WHERE record=? ORDER BY id ASC",
						new String[] { record });
		boolean exists = (cursor.getCount() > 0);
		return exists;
	}

	/**
	 * 清空搜索记录
	 */
	public void clearSearchRecords() {
		database = dbHelper.getWritableDatabase();
		database.execSQL("delete from search_records");
	}

	/**
	 * 保存推送
	 */
	public void savePushMessage(int msgId, int userId, String content,
			String time, String type, int unread) {
		// msgId is the primary key, so the old row must be removed before the insert. A repeated
		// push replaces it, including its unread flag.
		database = dbHelper.getWritableDatabase();
		// 删除重名的记录
		if (isPushMessageExists(msgId))
			database.execSQL("delete from push_message where msgId=" + msgId);
		Object[] bindArgs = new Object[] { msgId, userId, content, time, type,
				unread };
		database.execSQL("INSERT INTO push_message(msgId,userId,content,time,type,unread)  VALUES(?,?,?,?,?,?)",bindArgs);
	}

	public boolean isPushMessageExists(int msgId) {
		Cursor cursor = database.rawQuery(
				"SELECT msgId FROM push_message WHERE msgId=" + msgId
						+ " ORDER BY msgId ASC", null);
		boolean exists = (cursor.getCount() > 0);
		return exists;
	}

	/**
	 * 未读消息个数
	 */
	public int getUnreadCount() {
		// unread=0 marks an unread message; markMessageRead sets it to 1. userId is bound as text,
		// and the column's integer affinity makes the comparison numeric.
		Cursor cursor = database.rawQuery(
				"SELECT msgId FROM push_message WHERE unread=0 AND userid= ? ORDER BY msgId ASC",
				new String[] { userId });
		int exists = cursor.getCount();
		return exists;
	}

	/**
	 * 返回消息类型
	 */
	public ArrayList<String> getPushMessageTypes() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = database.rawQuery(
				"SELECT DISTINCT type FROM push_message WHERE userid= ? ORDER BY type ASC",
				new String[] { userId });
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("type")));
		}
		return list;
	}

	/**
	 * 获取最新的消息
	 */
	public MessageEntity getLatestMessage(String type) {
		MessageEntity message = new MessageEntity();
		// Latest means the highest msgId, not the latest time. If nothing matches, the empty
		// entity is returned.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM push_message WHERE type=? AND userid= ? ORDER BY msgId DESC",
				new String[] { type, userId });
		if (cursor.moveToNext()) {
			message.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
			message.setMsgTime(cursor.getString(cursor.getColumnIndex("time")));
			message.setMsgContent(cursor.getString(cursor.getColumnIndex("content")));
		}

		return message;
	}

	/**
	 * 根据类型，获取未读消息个数
	 * @param type
	 */
	public int getUnreadCountByType(String type) {
		Cursor cursor = database.rawQuery(
				"SELECT msgId FROM push_message WHERE unread=0 AND userid= ? AND type=?",
				new String[] { userId, type });
		int exists = cursor.getCount();
		return exists;
	}

	/**
	 * 根据消息类型返回消息列表（按时间降序）
	 */
	public ArrayList<MessageEntity> getMessagesByType(String type) {

		ArrayList<MessageEntity> messageslist = new ArrayList<MessageEntity>();
		// time is stored as text, so this order is lexical.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM push_message WHERE type=?  AND userid= ? ORDER BY time DESC",
				new String[] { type, userId });
		while (cursor.moveToNext()) {
			MessageEntity message = new MessageEntity();
			message.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
			message.setMsgTime(cursor.getString(cursor.getColumnIndex("time")));
			message.setMsgContent(cursor.getString(cursor.getColumnIndex("content")));
			messageslist.add(message);
		}
		return messageslist;
	}

	/**
	 * 判断是否存在未读,true表示未读，false表示已读
	 * 
	 * @param msgId
	 */
	public boolean isMessageUnread(String msgId) {
		Cursor cursor = database.rawQuery(
				"SELECT unread FROM push_message WHERE msgId=? AND userid= ?  ORDER BY type DESC",
				new String[] { msgId, userId });
		String istUnread = null;
		while (cursor.moveToNext()) {
			istUnread = cursor.getString(cursor.getColumnIndex("unread"));
			System.out.println("unread:" + istUnread);
		}

		boolean unRead = (istUnread.equals("0"));
		unRead = !unRead;
		return unRead;
	}

	/**
	 * 标记消息为已读
	 * 
	 * @param msdId
	 */
	public void markMessageRead(String msdId) {
		// Not restricted to the current user. The query after it only logs the stored value.
		final String update_sql = "update push_message set unread=1 where msgId=?";
		database.execSQL(update_sql, new Object[] { msdId });

		Cursor cursor = database.rawQuery(
				"SELECT unread FROM push_message WHERE msgId=? AND userid= ?  ORDER BY type DESC",
				new String[] { msdId, userId });
		while (cursor.moveToNext()) {
			String isUnread = cursor.getString(cursor.getColumnIndex("unread"));
			System.out.println("unread:" + isUnread);
		}

	}

	/**
	 * 关闭数据库
	 */
	public void closeDatabase() {
		database.close();
	}

}
