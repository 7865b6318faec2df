package com.norrofen.job.io.database.structure;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseColumns {
	
	/**
	 * ID
	 */
	public static final String COLUMN_ID = "_id";
	
	/**
	 * 创建表
	 * @param db
	 */
	public abstract void createTable(SQLiteDatabase db);
	
	/**
	 * 删除表
	 * @param db
	 */
	public abstract void deleteTable(SQLiteDatabase db);
	
	/**
	 * 初始化表
	 * @param db
	 */
	public abstract void initTable(SQLiteDatabase db);

}
