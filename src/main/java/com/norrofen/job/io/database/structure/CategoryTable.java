/*
 * Maps Category objects to and from the "category" SQLite table. CREATE_TABLE defines the columns.
 * PROJECTION_CATEGORY lists them in the order the INDEX_ constants assume. composite reads a
 * cursor row back into a Category, and putCategory builds the values to write. Only createTable
 * does any work; deleteTable and initTable are empty overrides.
 */
package com.norrofen.job.io.database.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.business.model.Category;

/**
 * 类目表
 */
public class CategoryTable extends BaseColumns {
	
	public static final String TABLE_NAME = "category";
	
	/**
	 * 类目ID
	 */
	public static final String COLUMN_CATEGORY_ID = "category_id";
	
	/**
	 * 名字
	 */
	public static final String COLUMN_NAME = "name";

	/**
	 * 排序
	 */
	public static final String COLUMN_ORDER = "orderby";
	
	public static final String CREATE_TABLE = "CREATE TABLE [" 
			+ TABLE_NAME + "] ("
			+ "[" + COLUMN_ID + "] INTEGER PRIMARY KEY NOT NULL,"
			+ "[" + COLUMN_CATEGORY_ID + "] NVARCHAR(10) NOT NULL,"
			+ "[" + COLUMN_NAME + "] NVARCHAR(100) NOT NULL,"
			+ "[" + COLUMN_ORDER + "] INTEGER NOT NULL"
			+ ");";
	
	/**
	 * Queries should use this projection because composite reads by position: INDEX_ID 0 through
	 * INDEX_ORDER 3 follow this array's order.
	 */
	public static final String[] PROJECTION_CATEGORY = new String[] {
		COLUMN_ID, COLUMN_CATEGORY_ID, COLUMN_NAME, COLUMN_ORDER
	};
	
	public static final int INDEX_ID = 0;
	public static final int INDEX_CATEGORY_ID = 1;
	public static final int INDEX_NAME = 2;
	public static final int INDEX_ORDER = 3;
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void deleteTable(SQLiteDatabase db) {

	}

	@Override
	public void initTable(SQLiteDatabase db) {

	}
	
	public static Category composite(Cursor cursor) {
		Category c = new Category();
		c.id = cursor.getInt(INDEX_ID);
		c.categoryID = cursor.getString(INDEX_CATEGORY_ID);
		c.name = cursor.getString(INDEX_NAME);
		c.order = cursor.getInt(INDEX_ORDER);
		return c;
	}
	
	/**
	 * The _id column is left out, so on insert SQLite assigns it as the INTEGER PRIMARY KEY row
	 * id.
	 */
	public static ContentValues putCategory(Category c) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CATEGORY_ID, c.categoryID);
		cv.put(COLUMN_NAME, c.name);
		cv.put(COLUMN_ORDER, c.order);
		return cv;
	}

}
