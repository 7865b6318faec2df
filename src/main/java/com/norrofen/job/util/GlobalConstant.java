/*
 * Holds the app's shared constants and a little mutable global state: request codes, result keys,
 * paging and timeout values, and every server endpoint. All HTTP endpoints are built once at class
 * load by appending a path to BASE_URL, and the region and category addresses by appending to
 * SYNC_URL. Because of that, a system property set after the class loads changes nothing. The
 * public non-final fields dm and apiCode are shared by reference, and NetHelper reads them each
 * time it sends a request.
 */
package com.norrofen.job.util;

import android.util.DisplayMetrics;

public class GlobalConstant {

	/* Global */

	public static final int REQUEST_LOGIN = 1000001;
	/**
	 * Used with REQUEST_LOGIN above as request codes for startActivityForResult; a returning
	 * result is matched against them in onActivityResult.
	 */
	public static final int REQUEST_REGISTER = 1000002;

	/**
	 * These are Intent extra keys, so sender and receiver must use the same string.
	 */
	public static final String TAG_REGISTER_RESULT = "register_result";
	public static final String TAG_ID = "id";
	public static final String TAG_LOGIN_RESULT = "login_result";

	public static final int SEARCH_RESULT_PER_PAGE = 10;

	public static final String SERVICE_PHONE = "4000000000";

	public static final String TEMP_APK_NAME = "update.apk";

	public static final String CLIENT = "android";

	// a setting (system property) can point the two hosts elsewhere
	private static final String SYNC_URL = System.getProperty("job.sync_url", "http://sync.service.example/project/data/");

	/* Growing application related */
	public static final boolean USE_EXIST_DB = true;
	public static final boolean DEBUG = false;
	/**
	 * A shared DisplayMetrics whose widthPixels and heightPixels NetHelper.get sends as the
	 * density parameter, so each request reflects whatever was last written into it.
	 */
	public static DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Every NetHelper request sends this as apiCode, and because the field is mutable, each
	 * request sends whatever value it holds at that moment.
	 */
	public static String apiCode = "";

	public static boolean isAutoLogged = false;

	/* HTTP link */
	public static final int DEFAULT_TIMEOUT = 30 * 1000;
	/**
	 * DEFAULT_TIMEOUT above is 30 * 1000 = 30000 ms, the connection timeout that NetHelper's post
	 * and get set on each client.
	 */
	public static final int RESULT_TIMEOUT = -1;

	/**
	 * Read once from the job.base_url system property when the class loads, and every URL below is
	 * concatenated from it; for example, SEARCH_URL is BASE_URL plus "search/job.json". It must
	 * stay declared above those constants, because Java rejects a forward reference in a static
	 * initializer.
	 */
	public static final String BASE_URL = System.getProperty("job.base_url", "http://api.service.example/open/");
	public static final String FETCH_HEAD_URL = BASE_URL
			+ "personal/setting/getPhoto.json";
	public static final String FETCH_BASIC_INFO_URL = BASE_URL
			+ "resume/show/simpleResume.json";
	public static final String FETCH_FULL_INFO_URL = BASE_URL
			+ "resume/show/allResume.json";
	public static final String UPLOAD_HEAD = BASE_URL
			+ "personal/setting/photo.json";
	public static final String LOGOUT_URL = BASE_URL
			+ "personal/account/logout.json";
	public static final String LOGIN_URL = BASE_URL
			+ "personal/account/login.json";
	public static final String MESSAGELIST_URL = BASE_URL
			+ "personal/message/list.json";
	public static final String APPLY_JOB_URL = BASE_URL
			+ "personal/job/apply.json";
	public static final String CHANGE_STATUS_URL = BASE_URL
			+ "personal/setting/statuses/job.json";
	public static final String DELEGATE_URL = BASE_URL
			+ "personal/setting/statuses/entrust.json";
	public static final String REFRESH_URL = BASE_URL
			+ "personal/setting/statuses/refresh.json";
	public static final String REQUEST_LIST_URL = BASE_URL
			+ "personal/job/record.json";
	public static final String FEEDBACK_URL = BASE_URL
			+ "system/about/feedback.json";
	public static final String SEARCH_URL = BASE_URL + "search/job.json";
	public static final String MESSAGE_STATUS_URL = BASE_URL
			+ "personal/message/status.json";
	public static final String MARK_READ_URL = BASE_URL
			+ "personal/message/read.json";
	public static final String REGISTER_URL = BASE_URL
			+ "personal/account/register.json";
	// UPDATE
	public static final String UPDATE_BASE_INFO=BASE_URL+"resume/update/baseInfo.json";
	public static final String UPDATE_SELF_INTRO=BASE_URL+"resume/update/introduction.json";
	public static final String UPDATE_JOB_INTENSION=BASE_URL+"resume/update/jobIntension.json";
	public static final String UPDATE_EDU=BASE_URL+"resume/update/education.json";
	public static final String UPDATE_WORK=BASE_URL+"resume/update/experience.json";
	public static final String UPDATE_AWARD=BASE_URL+"resume/update/addMessage.json";
	
	

	public static final String REGISTER_FILL_INFO_URL = BASE_URL
			+ "personal/setting/registerInfo.json";
	public static final String REGISTER_BASIC_INFO_URL = BASE_URL
			+ "personal/setting/registerInfo.php";

	public static final String OTHER_JOB_URL = BASE_URL + "site/job/list.json";
	public static final String ABOUT_US_URL = BASE_URL
			+ "system/about/about-bc.json";
	public static final String CHECK_UPDATE_URL = BASE_URL
			+ "system/about/updates.json";
	public static final String COMPANY_DETAIL_URL = BASE_URL
			+ "site/company/info.json";
	public static final String JOB_DETAIL_URL = BASE_URL + "site/job/info.json";

	/**
	 * Region and category data are fetched from SYNC_URL, not from BASE_URL.
	 */
	public static final String REGION_URL = SYNC_URL + "region.html";

	public static final String CATEGORY_URL = SYNC_URL + "categories.html";

	public static final int ORDER_LAST = 1000;

}
