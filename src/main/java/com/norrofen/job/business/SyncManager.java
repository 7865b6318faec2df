/*
 * Downloads the region and job category lists from the server, turns their pipe-delimited keys
 * into trees, and writes each node to the local database, replacing any row with the same ID. Each
 * request sends the version stored under "pref", which the response then replaces, and a failed
 * sync removes it so the next request sends 0. It also fetches message counts into the logged-in
 * account and broadcasts the change. The public sync methods return at once and run the work on
 * AsyncTask threads; both download methods lock the singleton, so a region download and a category
 * download never overlap.
 */
package com.norrofen.job.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.util.Loger;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	private static final String TAG = "SyncManager";
	
	/**
	 * Expects data shaped as province key to object, then city key to array of region key strings,
	 * and returns that three-level tree, or null when the response has no data.
	 */
	private List<Region> readRegion() {		
		
		SharedPreferences pref = CustomApplication.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The stored version is 0 on a first sync or after a failed one, since the failure path
		// removes the key.
		int version = pref.getInt("region_version", 0);
		
		JSONObject body = new JSONObject();
		try {
			body.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestResult ret = NetHelper.post(GlobalConstant.REGION_URL, body);
		
		JSONObject data = ret.data;
		if ( data == null ) {
			return null;
		}
		
		List<Region> regionList = new ArrayList<Region>();

		int newVersion = data.optInt("version");
		// The new version is stored as soon as a response arrives, before any entry below is
		// parsed; downloadRegion drops it again when the sync fails. A missing "version" key is
		// stored as 0.
		pref.edit().putInt("region_version", newVersion).commit();
		
		// The "version" entry is walked as a province key too; having no "|", its strings[1]
		// throws and the catch logs and skips it.
		Iterator<String> it = data.keys();
		while (it != null && it.hasNext()) {
			String proviceKey = it.next();
			if (!TextUtils.isEmpty(proviceKey)) {
				Region provice = null;
				try {
					provice = new Region();
					// Key format is "id|name", an optional third field of 1 to mark a favourite,
					// and an optional fourth field for the order. For example, "id|name|1|5" gives
					// order 5. An unparsable order becomes ORDER_LAST, and non-favourites keep the
					// model's default.
					String[] strings = proviceKey.split("\\|");
					provice.regionID = strings[0];					
					provice.name = new String( strings[1].getBytes(), "UTF-8" );
					
					if ( strings.length >= 3 ) {
						provice.isFavoriate = Util.Integer.tryParse( strings[2], 0 ) == 1;
						if ( provice.isFavoriate && strings.length >= 4 ) {
							provice.order = Util.Integer.tryParse( strings[3], GlobalConstant.ORDER_LAST );
						}
					}					
				} catch (Exception e) {	
					// A malformed province key drops the whole province together with its cities.
					Loger.i( TAG, "wrong province format:" + proviceKey );
					continue;
				}
				// Set before the city loop, so a province whose value is not an object still gets
				// an empty list.
				provice.children = new ArrayList<Region>();
				regionList.add(provice);
				
				JSONObject proviceData = data.optJSONObject(proviceKey);
				Iterator<String> it2 = proviceData != null ? proviceData.keys() : null;
				while (it2 != null && it2.hasNext()) {
					String cityKey = it2.next();
					Region city = null;
					if (!TextUtils.isEmpty(cityKey)) {
						try {
							city = new Region();
							String[] strings = cityKey.split("\\|");
							city.regionID = strings[0];
							city.name = new String( strings[1].getBytes(), "UTF-8" );
							
							if ( strings.length >= 3 ) {
								city.isFavoriate = Util.Integer.tryParse( strings[2], 0 ) == 1;
								if ( city.isFavoriate && strings.length >= 4 ) {
									city.order = Util.Integer.tryParse( strings[3], GlobalConstant.ORDER_LAST );
								}
							}
						} catch (Exception e) {
							// A malformed city key is skipped without logging, and its regions
							// with it.
							continue;
						}
						provice.children.add(city);

						JSONArray cityData = proviceData.optJSONArray(cityKey);
						if (cityData != null) {
							// Only cities whose value is an array get a children list here.
							city.children = new ArrayList<Region>();
							for (int i = 0; i < cityData.length(); i++) {
								String key = cityData.optString(i);
								if (!TextUtils.isEmpty(key)) {
									try {
										Region region = new Region();
										String[] strings = key.split("\\|");
										region.regionID = strings[0];
										region.name = new String( strings[1].getBytes(), "UTF-8" );
										
										if ( strings.length >= 3 ) {
											region.isFavoriate = Util.Integer.tryParse( strings[2], 0 ) == 1;
											if ( region.isFavoriate && strings.length >= 4 ) {
												region.order = Util.Integer.tryParse( strings[3], GlobalConstant.ORDER_LAST );
											}
										}
										// Reached only after every field parsed, so a bad region
										// key adds nothing.
										city.children.add(region);
									} catch (Exception e) {
										Loger.i( TAG, "wrong data format:" + key );
										continue;
									}
								}
							}
						}
					}
				}
			}
		}

		return regionList;
	}	
	
	/**
	 * Expects data mapping each parent key to an array of child key strings; returns the two-level
	 * list, or null when the response has no data. As with regions, the "version" entry fails at
	 * strings[1] and is skipped.
	 */
	private List<Category> readCategories() {
		SharedPreferences pref = CustomApplication.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		int version = pref.getInt("category_version", 0);
		
		JSONObject body = new JSONObject();
		try {
			body.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestResult ret = NetHelper.post(GlobalConstant.CATEGORY_URL, body);
		
		JSONObject data = ret.data;
		if ( data == null ) {
			return null;
		}
		
		List<Category> catgegoryList = new ArrayList<Category>();
		
		int newVersion = data.optInt("version");
		// Dropped again in downloadCategories when the sync fails, so the next one asks for all.
		pref.edit().putInt("category_version", newVersion).commit();
		
		Iterator<String> it = data.keys(); 	
		while ( it != null && it.hasNext() ) {
			String key = it.next();
			if ( ! TextUtils.isEmpty(key) ) {
				Category parent = null;
				try {
					parent = new Category();
					// Key format is "id|name" with an optional third field for the order, which
					// defaults to ORDER_LAST when unparsable.
					String[] strings = key.split("\\|");
					parent.categoryID = strings[0];
					parent.name = new String( strings[1].getBytes(), "UTF-8" );
					if ( strings.length >= 3 ) {
						parent.order =  Util.Integer.tryParse( strings[2], GlobalConstant.ORDER_LAST );
					}
					
					// Added only once its ID and name parse; a bad parent key skips its children
					// too.
					catgegoryList.add( parent );
				} catch (Exception e) {
					continue;
				}
				
				// Every parent that parsed gets a list, empty when its value is not an array.
				parent.children = new ArrayList<Category>();
				JSONArray children = data.optJSONArray(key);
				for ( int i=0; children != null && i<children.length(); i++ ) {
					String childStr = children.optString(i);
					
					if ( TextUtils.isEmpty(childStr) ) continue;
					try {
						String[] childInfo = childStr.split("\\|");
						Category child = new Category();
						child.categoryID = childInfo[0];
						child.name = new String( childInfo[1].getBytes(), "UTF-8" );
						if ( childInfo.length >= 3 ) {
							child.order =  Util.Integer.tryParse( childInfo[2], GlobalConstant.ORDER_LAST );
						}
						
						parent.children.add( child );
					} catch (Exception e) {
						// A bad child is printed and the loop goes on with the next one.
						e.printStackTrace();
					}
				}
			}
			
		}
		
		return catgegoryList;
	}
	
	/**
	 * Walks the tree depth first, deleting and saving each node before its children, so province P
	 * with city C writes P, then C, then C's regions. A null list ends the recursion.
	 */
	private void saveRegion( RegionDB db, List<Region> region ) {
		if ( region == null ) return;
		for ( Region item : region ) {
			db.deleteRegion( item.regionID );
			db.saveRegion( item );			
			saveRegion( db, item.children );
		}
	}
	
	/**
	 * Same depth-first delete-then-save walk as saveRegion; child categories built by
	 * readCategories have a null list, which stops the recursion at the second level.
	 */
	private void saveCategory( CategoryDB db, List<Category> catgegoryList ) {
		if ( catgegoryList == null ) return;
		for ( Category item : catgegoryList ) {
			db.deleteCategory( item.categoryID );
			db.saveCategory( item );			
			saveCategory( db, item.children );
		}
	}
	
	/**
	 * A null result saves nothing and keeps the stored version; an exception while reading,
	 * parsing or saving removes the version so the next sync sends 0.
	 */
	private synchronized void downloadRegion() {
		try {
			List<Region> result = readRegion();
			
			if ( result != null ) {
				RegionDB db = new RegionDB();
				saveRegion( db, result );				
			}
		} catch (Exception e) {
			CustomApplication.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
					.remove("region_version").commit();
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts downloadRegion on a background thread and returns at once; the lock here covers only
	 * starting the task.
	 */
	public synchronized void syncRegion() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				downloadRegion();
				return null;
			}
		}.execute();
	}
	
	/**
	 * Unlike downloadRegion it passes a null result on, and saveCategory returns at once for null.
	 */
	private synchronized void downloadCategories() {
		try {			
			List<Category> result = readCategories();
			
			CategoryDB db = new CategoryDB();
			saveCategory( db, result );
		} catch (Exception e) {
			CustomApplication.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
					.remove("category_version").commit();
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches counts on a background thread, then on the UI thread stores them in the logged-in
	 * account. Nothing changes and nothing is broadcast when the result reports an error, the data
	 * is null or nobody is logged in.
	 */
	public void syncMsgStauts( final Context context ) {
		new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected RequestResult doInBackground(Void... params) {
				RequestResult result = new RequestResult();
				try {
					result = NetHelper.get( GlobalConstant.MESSAGE_STATUS_URL , new JSONObject() );
				} catch (Exception e ) {
					// An exception becomes RESULT_INTERNAL_ERROR here instead of escaping the worker
					// thread.
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if ( !result.hasError(context) ){
					Account account = AccountManager.getInstance().getLoggedAccount();
					if ( result.data != null && account != null ) {
						// Missing keys give 0 from optInt.
						int total = result.data.optInt("totalNum");
						int unread = result.data.optInt("noReadNum");
						account.totalMsgCount = total;
						account.unreadMsgCount = unread;
						
						// The intent carries no extras; receivers read the counts from the
						// account.
						Intent intent = new Intent("com.norrofen.job.MSG_STATUS_CHANGED");
						CustomApplication.getContext().sendBroadcast(intent);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Starts downloadCategories on a background thread and returns at once.
	 */
	public void syncCategories() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				downloadCategories();
				return null;
			}
		}.execute();
	}
	
	private SyncManager() {
	}
	
	/**
	 * The holder class below creates the instance on the first call.
	 */
	public static SyncManager getInstance() {
		return SingletonContainer.instance;
	}
	
	private static class SingletonContainer {
		private static SyncManager instance = new SyncManager();
	}
}
