/*
 * Stores MessageItem records in the "message" table. createTable and deleteTable create and drop
 * it. PROJECTION_MSG fixes the column order that the INDEX_ constants read by. putMsg turns an
 * item into ContentValues, and composite rebuilds one from a cursor row. The read flag is kept as
 * an integer: 1 for read, 0 otherwise.
 */
package com.norrofen.job.io.database.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.business.model.MessageItem;

/**
 * 消息表
 */
public class MessageTable extends BaseColumns {
	
	public static final String TABLE_NAME = "message";

	/**
	 * 标题
	 */
	public static final String COLUMN_TITLE = "title";
	
	/**
	 * 时间
	 */
	public static final String COLUMN_TIME = "time";
	
	/**
	 * 消息内容
	 */
	public static final String COLUMN_CONTENT = "content";
	
	/**
	 * 是否已读
	 */
	public static final String COLUMN_READ = "is_read";
		
	/**
	 * Here _id is a plain NOT NULL integer, not a primary key, so the caller's values must supply
	 * it, as putMsg does. Time is a 64-bit column and is read back with getLong.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE [" 
			+ TABLE_NAME + "] ("
			+ "[" + COLUMN_ID + "] INTEGER NOT NULL,"
			+ "[" + COLUMN_TITLE + "] NVARCHAR(200) NOT NULL,"
			+ "[" + COLUMN_TIME + "] BIGINT NOT NULL,"
			+ "[" + COLUMN_CONTENT + "] TEXT NULL,"
			+ "[" + COLUMN_READ + "] INTEGER NOT NULL"
			+ ");";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void deleteTable(SQLiteDatabase db) {
		String sql = "drop table if exists " + TABLE_NAME;
		db.execSQL(sql);
	}

	@Override
	public void initTable(SQLiteDatabase db) {

	}
	
	public static final String[] PROJECTION_MSG = new String[] {
		COLUMN_ID, COLUMN_TITLE, COLUMN_TIME, COLUMN_CONTENT, COLUMN_READ
	};
	
	/**
	 * Returns null for a null message instead of empty values. Unlike the category and region
	 * writers, this one includes _id.
	 */
	public static ContentValues putMsg(MessageItem msg) {
		if (msg == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ID, msg.id);
		cv.put(COLUMN_TITLE, msg.getTitle());
		cv.put(COLUMN_TIME, msg.time);
		cv.put(COLUMN_CONTENT, msg.getContent());
		cv.put(COLUMN_READ, msg.isRead ? 1 : 0);
		return cv;
	}
	
	public static final int INDEX_ID = 0;
	public static final int INDEX_TITLE = 1;
	public static final int INDEX_TIME = 2;
	public static final int INDEX_CONTENT = 3;
	public static final int INDEX_READ = 4;
	
	/**
	 * Columns are read by position, so the cursor must come from a query using PROJECTION_MSG. Any
	 * stored read value other than 1 yields an unread message.
	 */
	public static MessageItem composite(Cursor cursor) {
		MessageItem msg = new MessageItem();
		msg.id = cursor.getInt(INDEX_ID);
		msg.setTitle(cursor.getString(INDEX_TITLE));
		msg.time = cursor.getLong(INDEX_TIME);
		msg.isRead = cursor.getInt(INDEX_READ) == 1;
		msg.setContent(cursor.getString(INDEX_CONTENT));
		return msg;
	}
}
