/*
 * Opens the app's local SQLite database and creates two tables, one for search records and one for
 * push messages keyed by message id.
 */
package com.example.fanglala.Utils.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "mlsbc_data.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists search_records (Id integer primary key, record text)");
		db.execSQL("create table if not exists push_message (msgId integer primary key, userId integer,content text,time text,type text,unread integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep no data: both tables are dropped and rebuilt empty by onCreate.
		db.execSQL("DROP TABLE IF EXISTS search_records");
		db.execSQL("DROP TABLE IF EXISTS push_message");
		onCreate(db);
	}
}
