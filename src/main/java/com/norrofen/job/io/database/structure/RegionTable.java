/*
 * Persists Region records in the "region" table with the same pattern as the other table classes.
 * It has a CREATE_TABLE definition, a drop in deleteTable, a projection whose order the INDEX_
 * constants mirror, and a pair of converters between Region objects and table rows. The favorite
 * flag is stored as 1 or 0.
 */
package com.norrofen.job.io.database.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.business.model.Region;

/**
 * 地区表
 */
public class RegionTable extends BaseColumns {
	
	public static final String TABLE_NAME = "region";
	
	/**
	 * 地区ID
	 */
	public static final String COLUMN_REGION_ID = "region_id";
	
	/**
	 * 名字
	 */
	public static final String COLUMN_NAME = "name";

	/**
	 * 排序
	 */
	public static final String COLUMN_ORDER = "orderby";
	
	/**
	 * 0 表示不是 1 表示是
	 */
	public static final String COLUMN_FAVORITE = "favorite";
	
	
	/**
	 * Favorite is declared before orderby here. Both PROJECTION_REGION and the INDEX_ values keep
	 * that order, so favorite sits at position 3 and order at 4.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE [" 
			+ TABLE_NAME + "] ("
			+ "[" + COLUMN_ID + "] INTEGER PRIMARY KEY NOT NULL,"
			+ "[" + COLUMN_REGION_ID + "] NVARCHAR(10) NOT NULL,"
			+ "[" + COLUMN_NAME + "] NVARCHAR(100) NOT NULL,"
			+ "[" + COLUMN_FAVORITE + "] INTEGER NOT NULL,"
			+ "[" + COLUMN_ORDER + "] INTEGER NOT NULL"
			+ ");";
	
	public static final String[] PROJECTION_REGION = new String[] {
		COLUMN_ID, COLUMN_REGION_ID, COLUMN_NAME, COLUMN_FAVORITE, COLUMN_ORDER
	};
	
	public static final int INDEX_ID = 0;
	public static final int INDEX_REGION_ID = 1;
	public static final int INDEX_NAME = 2;
	public static final int INDEX_FAVORITE = 3;
	public static final int INDEX_ORDER = 4;
	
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
	
	/**
	 * Null input gives null. _id is omitted so the database assigns it, and isFavoriate true is
	 * written as 1, false as 0.
	 */
	public static ContentValues putRegion(Region region) {
		if (region == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_REGION_ID, region.regionID);
		cv.put(COLUMN_NAME, region.name);
		cv.put(COLUMN_FAVORITE, region.isFavoriate ? 1 : 0);
		cv.put(COLUMN_ORDER, region.order);
		return cv;
	}
	
	/**
	 * Expects a cursor over PROJECTION_REGION. A stored favorite of 1 gives true; any other number
	 * gives false.
	 */
	public static Region composite(Cursor cursor) {
		Region r = new Region();
		r.id = cursor.getInt(INDEX_ID);
		r.regionID = cursor.getString(INDEX_REGION_ID);
		r.name = cursor.getString(INDEX_NAME);
		r.isFavoriate = cursor.getInt(INDEX_FAVORITE) == 1;
		r.order = cursor.getInt(INDEX_ORDER);
		return r;
	}

}
