/*
 * Lazily creates one process-wide access point to the main SQLite database and hands out readable
 * or writable handles from a single helper. The data-access classes each fetch this singleton in
 * their constructors. closeDBs releases the helper so that the next getInstance builds it again.
 */
package com.norrofen.job.io.database.access;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.io.database.util.MainDatabaseHelper;

import java.io.IOException;

public class DB {

	private static MainDatabaseHelper mainHelper;

	private Context context;
	private static DB instance;

	/**
	 * The bundled database is prepared once, here; an IOException is only printed, so later
	 * queries may run against an incomplete database.
	 */
	private DB() {
		this.context = CustomApplication.getContext();
		mainHelper = new MainDatabaseHelper(this.context);
		try {
			mainHelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two helpers.
	 */
	public synchronized static DB getInstance() {
		if (instance == null) {
			instance = new DB();
		}

		return instance;
	}

	public SQLiteDatabase getMainDB(boolean writable) {
		SQLiteDatabase db;
		if (writable) {
			db = mainHelper.getWritableDatabase();
		} else {
			db = mainHelper.getReadableDatabase();
		}

		return db;
	}

	/**
	 * Clearing instance lets the next getInstance call create a fresh helper after the close.
	 */
	public static void closeDBs() {
		if (instance != null) {
			mainHelper.close();
			instance = null;
		}
	}
}
