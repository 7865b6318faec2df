/*
 * Reads and writes the category table through the shared DB singleton. Single lookups match the
 * exact category code. Lists use a LIKE on the code: top-level categories have codes ending in
 * "000", and the second level is found by code prefix. Query errors are printed and swallowed, so
 * readers return null or an empty list rather than throwing.
 */
package com.norrofen.job.io.database.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrofen.job.business.model.Category;
import com.norrofen.job.io.database.structure.CategoryTable;

import java.util.ArrayList;
import java.util.List;

public class CategoryDB {

	private DB database;
	private static final String DEL_SQL = "category_id=?";

	public CategoryDB() {
		this.database = DB.getInstance();
	}

	public long saveCategory(Category category) {
		ContentValues values = CategoryTable.putCategory(category);
		SQLiteDatabase db = this.database.getMainDB(true);

		// Returns the new row id, or -1 if the insert fails.
		return db.insert("category", null, values);
	}

	public void deleteCategory(String categoryID) {
		SQLiteDatabase db = this.database.getMainDB(true);

		db.delete("category", DEL_SQL,
				new String[] { categoryID });
	}

	public Category getCategory(String categoryID) {
		Category category = null;
		String where = "category_id=?";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("category",
					CategoryTable.PROJECTION_CATEGORY, where,
					new String[] { categoryID }, null, null, null);
			// Only the first matching row is used if the code occurs more than once.
			if (cursor.moveToNext()) {
				category = CategoryTable.composite(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return category;
	}

	/**
	 * Matches every code that starts with filter, ordered by the orderby column. For example "12"
	 * matches "12000" and "12005", so the level-1 parent itself is included too. A null filter
	 * becomes the literal "null%".
	 */
	public List<Category> getCategoryLevel2(String filter) {
		List<Category> result = new ArrayList<Category>();
		String where = "category_id like ?";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db
					.query("category",
							CategoryTable.PROJECTION_CATEGORY, where,
							new String[] { filter + "%" },
							null, null, "orderby");

			while (cursor.moveToNext()) {
				Category category = CategoryTable.composite(cursor);
				result.add(category);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	public List<Category> getCategoryLevel1() {
		List<Category> result = new ArrayList<Category>();
		// The literal pattern matches codes ending in "000", which this table uses for top-level
		// categories.
		String where = "category_id like '%000'";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db
					.query("category",
							CategoryTable.PROJECTION_CATEGORY, where, null,
							null, null, "orderby");

			while (cursor.moveToNext()) {
				Category category = CategoryTable.composite(cursor);
				result.add(category);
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
