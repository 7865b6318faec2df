/*
 * Carries one user's profile and resume data in public fields, filled in two stages: parseSimple
 * builds a new account from a summary object, and parseDetail adds the detail sections to an
 * existing one, overwriting the current-area fields. Message counts are written by SyncManager,
 * and the head bitmap is owned by the account, which recycles it on replacement.
 */
package com.norrofen.job.business.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.norrofen.job.util.Util;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	public String account;
	public String username;
	public String pwd;
	public long userId;
	public long resumeId;
	
	public boolean isDetailLoaded;
	public boolean isHeadLoaded;
	
	private Bitmap head;
	/**
	 * Recycles the bitmap held before, so other references to it must not be drawn afterwards; an
	 * exception from recycle is ignored and the new bitmap is still stored. Null clears the head.
	 */
	public void setHead(Bitmap head) {
		try {
			if ( this.head != null ) {
				this.head.recycle();
				this.head = null;
			}
		} catch ( Exception e ) {
		}
		
		this.head = head;
	}
	public Bitmap getHead() {
		return head;
	}
	public int totalMsgCount;
	public int unreadMsgCount;
	
	public String name;
	public String nowArea;
	public String nowAreaName;
	public int workLen;
	public int degree;
	public int secret;
	public String sex;
	public String birthday;
	public String marriage;
	public int politics;
	public int nation;
	public String height;
	public int weight;
	public String area;
	public String areaName;
	public String school;
	public String professional;
	public String introduction;
	public String entrust;
	public int completity;
	public String intenArea;
	public String intenAreaName;
	public String intenPosition;
	public String intenPositionName;
	
	// based on jobIntension
	public int jobType;
	public String showJobType;
	public String intentArea;
	public String showIntentArea;
	public String expectationIndustry;
	public String showExpectationIndustry;
	public int expectationSalary;
	public String showExpectationSalary;
	public int openResume;
	public String showOpenResume;
	public int presenceTime;
	public String showPresenceTime;
	
	// contact
	public String mobile;
	public String email;
	public String qq;
	public String msn;
	public String im;
	public String homePage;
	public String address;
	public String post;	
	
	// work
	public String workInfo;
	
	// education
	public String eduInfo;
	public String addMessage;
	public String language;
	
	// other
	public String skill;
	public String interest;
	public String training;
	public String project;
	
	public int verifyMail;
	public int verifyMobile;
	
	/**
	 * Missing plain keys become "" or 0, but intenAreaName, intenPosition and intenPositionName
	 * are read with getString, so any of them missing throws JSONException and no account is
	 * returned.
	 */
	public static Account parseSimple( JSONObject json ) throws JSONException {
		Account account = new Account();
		account.name = json.optString("name");
		account.nowArea = json.optString("nowArea");
		account.nowAreaName = json.optString("nowAreaName");
		account.workLen = json.optInt("workLenght");
		account.degree = json.optInt("degree");
		account.secret = json.optInt("secret");
		account.entrust = json.optString("entrust");
		account.completity = json.optInt("completity");
		// Multi-valued fields keep only their first pipe field, so "12|34" becomes "12".
		account.intenArea = getSingle( json.optString("intenArea") );
		account.intenAreaName = getSingle( json.getString("intenAreaName") );
		account.intenPosition = getSingle( json.getString("intenPosition") );
		account.intenPositionName = getSingle( json.getString("intenPositionName") );
		
		return account;
	}
	
	/**
	 * Returns null, empty or pipe-free strings unchanged; otherwise the text before the first "|",
	 * so "|b" gives an empty string.
	 */
	private static String getSingle( String str ) {
		if ( !TextUtils.isEmpty(str) && str.contains("|") ) {
			return str.split("\\|")[0];
		} else {
			return str;
		}
	}
	
	/**
	 * baseInfo and contact are required: a missing one throws JSONException, and when only contact
	 * is missing the baseInfo fields are already written. The other four sections each sit in
	 * their own try, so a missing or bad section leaves its fields as they were and parsing goes
	 * on.
	 */
	public static void parseDetail( Account account, JSONObject json ) throws JSONException {
		JSONObject data = json.getJSONObject("baseInfo");
		account.sex = data.optString("sex");
		account.birthday = data.optString("birthday");		
		account.marriage = data.optString("marriage");
		account.politics = data.optInt("politics");
		account.nation =  data.optInt("nation");
		account.height = data.optString("height");
		account.weight = data.optInt("weight");
		account.area = data.optString("area");
		account.areaName = data.optString("showArea");
		// Replaces the nowArea values parseSimple set, with the name taken from "showNowArea".
		account.nowArea = data.optString("nowArea");
		account.nowAreaName = data.optString("showNowArea");
		
		account.workLen = data.optInt("workLenght");
		account.degree = data.optInt("degree");
		account.school = data.optString("school");
		account.professional = data.optString("profession");
		account.introduction = data.optString("introduction");
		if ( !TextUtils.isEmpty( account.introduction ) ) {
			// Free-text fields arrive URL-encoded; decoding turns %XX escapes back into characters
			// and "+" into spaces, using the platform default charset.
			account.introduction = URLDecoder.decode(account.introduction);
		}
		
		data = json.getJSONObject("contact");
		account.mobile = data.optString("mobile");
		account.email = data.optString("email");
		account.qq = data.optString("qq");
		account.msn = data.optString("msn");
		account.im = data.optString("im");
		account.homePage = data.optString("homePage");
		account.address = data.optString("address");
		account.post = data.optString("post");
		
		account.verifyMobile = data.optInt("verifyMobile");
		account.verifyMail = data.optInt("verifyMail");
		
		try {
			data = json.getJSONObject("jobIntension");
			String str = data.optString("jobType");
			if (!TextUtils.isEmpty(str)) {
				// Only the first pipe field counts, parsed as an int with 0 on failure: "3|7" sets
				// jobType 3. showJobType is read only when jobType is non-empty.
				String[] strArr = str.split("\\|");
				if (strArr != null && strArr.length > 0) {
					account.jobType = Util.Integer.tryParse(strArr[0], 0);
					account.showJobType = data.optString("showJobType");
				}
			}
			account.intentArea = data.optString("intentArea");
			account.showIntentArea = data.optString("showIntentArea");
			str = data.optString("expectationIndustry");
			if (!TextUtils.isEmpty(str)) {
				String[] strArr = str.split("\\|");
				if (strArr != null && strArr.length > 0) {
					// Kept as a string, unlike jobType, and likewise only the first field.
					account.expectationIndustry = strArr[0];
					account.showExpectationIndustry = data.optString("showExpectationIndustry");
				}
			}
			account.expectationSalary = data.optInt("expectationSalary");
			account.showExpectationSalary = data.optString("showExpectationSalary");
			account.openResume = data.optInt("openResume");
			account.showOpenResume = data.optString("showOpenResume");
			account.presenceTime = data.optInt("presenceTime");
			account.showPresenceTime = data.optString("showPresenceTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			data = json.getJSONObject("work");
			// getString here, so a missing "info" throws before assignment and workInfo keeps its
			// earlier value.
			account.workInfo = data.getString("info");
			if ( !TextUtils.isEmpty( account.workInfo ) ) {
				account.workInfo = URLDecoder.decode(account.workInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			data = json.getJSONObject("education");
			// optString here, so missing keys in this section give "" instead of ending it.
			account.eduInfo = data.optString("info");
			account.addMessage = data.optString("addMessage");
			account.language = data.optString("language");
			if ( !TextUtils.isEmpty( account.eduInfo ) ) {
				account.eduInfo = URLDecoder.decode(account.eduInfo);
			}
			if ( !TextUtils.isEmpty( account.addMessage ) ) {
				account.addMessage = URLDecoder.decode(account.addMessage);
			}
			if ( !TextUtils.isEmpty( account.language ) ){
				account.language = URLDecoder.decode(account.language);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			data = json.getJSONObject("otherInfo");
			account.skill = data.optString("skill");
			account.interest = data.optString("interest");
			account.training = data.optString("training");
			account.project = data.optString("project");
			
			if ( !TextUtils.isEmpty( account.skill ) ){
				account.skill = URLDecoder.decode(account.skill);
			}
			if ( !TextUtils.isEmpty( account.interest ) ) {
				account.interest = URLDecoder.decode(account.interest);
			}
			if ( !TextUtils.isEmpty( account.training ) ){
				account.training = URLDecoder.decode(account.training);
			}
			if ( !TextUtils.isEmpty( account.project ) ) {
				account.project = URLDecoder.decode(account.project);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
