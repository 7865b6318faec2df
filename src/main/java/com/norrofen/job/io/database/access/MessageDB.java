/*
 * Stores messages in the local message table and tracks their read state. Writes go through the
 * writable handle and reads through the readable one, both from the DB singleton. Read methods
 * print and swallow any exception, returning null, 0 or an empty list, so a failure looks the same
 * as no data.
 */
package com.norrofen.job.io.database.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.business.model.MessageItem;
import com.norrofen.job.io.database.structure.MessageTable;

import java.util.ArrayList;
import java.util.List;

public class MessageDB {

	private DB database;

	public MessageDB() {
		this.database = DB.getInstance();
	}

	public long saveMessage(MessageItem msg) {
		ContentValues values = MessageTable.putMsg(msg);
		SQLiteDatabase db = this.database.getMainDB(true);

		return db.insert("message", null, values);
	}

	/**
	 * Builds a SQL IN list straight from the numeric ids. For ids {3, 7}: ",3,7" becomes "3,7",
	 * giving "_id in (3,7)". A null or empty array returns before touching the database.
	 */
	public void markAsRead(long[] ids) {
		if (ids == null || ids.length < 1)
			return;

		StringBuilder sb = new StringBuilder();
		for (long id : ids) {
			sb.append(",");
			sb.append(id);
		}

		// After the guard at least one id was appended, so this branch always strips the leading
		// comma.
		if (sb.length() > 0) {
			sb.deleteCharAt(0);
		}

		String where = "_id in (" + sb.toString() + ")";

		SQLiteDatabase db = this.database.getMainDB(true);

		ContentValues values = new ContentValues();
		values.put("is_read", 1);

		db.update("message", values, where, null);
	}

	public MessageItem getMessage(long id) {
		MessageItem msg = null;
		// The id is a long, so joining it straight into the clause keeps the SQL well-formed.
		String where = "_id=" + id;

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("message",
					MessageTable.PROJECTION_MSG, where, null, null, null, null);
			if (cursor.moveToNext()) {
				msg = MessageTable.composite(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return msg;
	}

	/**
	 * Returns the largest row id. It falls back to 0 if the query fails or no row comes back.
	 */
	public long getLatestMessageID() {
		String sql = "select max(_id) as ID from message";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return 0;
	}

	/**
	 * Counts unread rows by loading them with the full projection. The finally block still closes
	 * the cursor after the return inside try.
	 */
	public int getUnreadCount() {
		String where = "is_read=0";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("message",
					MessageTable.PROJECTION_MSG, where, null, null, null, null);
			return cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return 0;
	}

	/**
	 * No order clause is given, so the list comes back in whatever order SQLite returns the rows.
	 */
	public List<MessageItem> getMessages() {
		List<MessageItem> result = new ArrayList<MessageItem>();
		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("message",
					MessageTable.PROJECTION_MSG, null, null, null, null, null);

			while (cursor.moveToNext()) {
				MessageItem msg = MessageTable.composite(cursor);
				result.add(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
}
