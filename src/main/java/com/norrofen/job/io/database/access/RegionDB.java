/*
 * Accesses the region table, whose six-character codes encode a hierarchy. Codes ending in "0000"
 * are top level, and children share the first two characters. Lookups work by row id, by code, by
 * favorite flag, by parent or by name keyword. Errors are printed and swallowed, giving null or an
 * empty list.
 */
package com.norrofen.job.io.database.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrofen.job.business.model.Region;
import com.norrofen.job.io.database.structure.RegionTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RegionDB {

	private DB database;
	private static final String DEL_SQL = "region_id=?";

	public RegionDB() {
		this.database = DB.getInstance();
	}

	public long saveRegion(Region region) {
		ContentValues values = RegionTable.putRegion(region);
		SQLiteDatabase db = this.database.getMainDB(true);

		return db.insert("region", null, values);
	}

	public void deleteRegion(String regionID) {
		SQLiteDatabase db = this.database.getMainDB(true);

		db.delete("region", DEL_SQL, new String[] { regionID });
	}

	/**
	 * Looks up by the numeric row id rather than by the region code. The overload below uses the
	 * code.
	 */
	public Region getRegion(long id) {
		Region region = null;
		String where = "_id=" + id;

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("region",
					RegionTable.PROJECTION_REGION, where, null, null, null,
					null);
			if (cursor.moveToNext()) {
				region = RegionTable.composite(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return region;
	}

	public Region getRegion(String regionID) {
		Region region = null;
		String where = "region_id=?";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("region",
					RegionTable.PROJECTION_REGION, where,
					new String[] { regionID }, null, null, null);
			if (cursor.moveToNext()) {
				region = RegionTable.composite(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return region;
	}

	/**
	 * Favorites are the rows with favorite = 1, sorted by the orderby column.
	 */
	public List<Region> getFavoriteRegions() {
		List<Region> result = new ArrayList<Region>();
		String where = "favorite=1";

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("region",
					RegionTable.PROJECTION_REGION, where, null, null, null,
					"orderby");

			while (cursor.moveToNext()) {
				Region region = RegionTable.composite(cursor);
				result.add(region);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * With an empty id, '_' matches one character, so "__0000" picks out every top-level code.
	 * Otherwise the pattern is the id's first two characters plus "__00", excluding the parent:
	 * "320000" gives "32__00", which matches "320100" but not "320000". A non-empty id shorter
	 * than two characters makes substring throw.
	 */
	public List<Region> getRegionsByParentID(String regionID) {

		List<Region> result = new ArrayList<Region>();
		String where = "";
		String[] args = null;
		if (TextUtils.isEmpty(regionID)) {
			where = "region_id like '__0000'";
		} else {
			where = "region_id like ? and region_id not like '%0000'";
			args = new String[] { regionID.substring(0, 2) + "__00" };
		}

		SQLiteDatabase db = this.database.getMainDB(false);
		Cursor cursor = null;
		try {
			cursor = db.query("region",
					RegionTable.PROJECTION_REGION, where, args, null, null,
					null);

			while (cursor.moveToNext()) {
				Region region = RegionTable.composite(cursor);
				result.add(region);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Finds regions whose name contains keyword, excluding top-level codes ending in "0000".
	 * keyword must not be null, because getBytes is called on it before the inner try. Only
	 * encoding errors are caught by the outer try.
	 */
	public List<Region> getRegions(String keyword) {
		List<Region> result = new ArrayList<Region>();
		try {
			String where = "name like ? and region_id not like '%0000'";
			String[] args = new String[] { "%"
					+ new String(keyword.getBytes(), "UTF-8") + "%" };

			SQLiteDatabase db = this.database.getMainDB(false);
			Cursor cursor = null;
			try {
				cursor = db.query("region",
						RegionTable.PROJECTION_REGION, where, args, null, null,
						null);

				while (cursor.moveToNext()) {
					Region region = RegionTable.composite(cursor);
					result.add(region);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return result;
	}
}
