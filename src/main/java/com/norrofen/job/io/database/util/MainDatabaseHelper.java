/*
 * Manages the app's single SQLite file. When SQLiteOpenHelper finds the file new, onCreate creates
 * and then seeds each table of TABLES in array order. createDataBase forces that first open and
 * turns any failure into an IOException. onUpgrade has no body, so a version bump would run no
 * migration.
 */
package com.norrofen.job.io.database.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrofen.job.io.database.structure.BaseColumns;
import com.norrofen.job.io.database.structure.CategoryTable;
import com.norrofen.job.io.database.structure.MessageTable;
import com.norrofen.job.io.database.structure.RegionTable;
import com.norrofen.job.util.GlobalConstant;

import java.io.IOException;

public class MainDatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "main.db";
	public static final int DB_VERSION = 1;

	private Context context;

	private static final BaseColumns[] TABLES = new BaseColumns[] { new CategoryTable(), new RegionTable(),
			new MessageTable() };

	public MainDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Opens the database, creating its tables when it is new. Without USE_EXIST_DB an existing
	 * database is dropped first.
	 */
	public void createDataBase() throws IOException {
		if (!GlobalConstant.USE_EXIST_DB) {
			context.deleteDatabase(DB_NAME);
		}
		try {
			// Opening for writing is what makes SQLiteOpenHelper call onCreate on a new file; the
			// returned database is not kept here.
			getWritableDatabase();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table gets its schema before its initial rows, and the category, region and message
		// tables are handled in that order.
		for (BaseColumns table : TABLES) {
			table.createTable(db);
			table.initTable(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
