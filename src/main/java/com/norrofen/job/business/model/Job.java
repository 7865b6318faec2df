/*
 * Models a job posting filled by four static parsers, each for a different server payload and each
 * setting only its own subset of fields, so fields it skips stay null or 0. isExpired checks
 * endDay against today's date.
 */
package com.norrofen.job.business.model;

import com.norrofen.job.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job {

	public long jobID;
	public String name;
	public long companyID;
	public String companyName;
	public String publishTime;
	public String degree;
	public String applyTime;
	
	public String description;
	public String endDay;
	public String beginDay;
	public String location;
	public String workLength;
	public String salary;
	public int employCount;
	public String employType;
	public long lastUpdateTime;

	public String linkMan;
	public String mobile;
	public String phone;
	public String email;
	public String address;
	public String sex;

	/**
	 * Overwritten by each isExpired call.
	 */
	private boolean isExpired = false;

	/**
	 * Formats today as a yyyyMMdd number and compares it with endDay read the same way, so a job
	 * is still current on its end day and expired from the next. A missing or non-numeric endDay
	 * parses as 0, which makes the job expired.
	 */
	public boolean isExpired() {
		Date nowDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String dateStr = formatter.format(nowDate);
		int today = Util.Integer.tryParse(dateStr, 0);
		int endDate = Util.Integer.tryParse(endDay, 0);

		isExpired = today > endDate;

		return isExpired;
	}
	
	public static Job parse( JSONObject data ) {
		// Null input gives null, as in the other single-object parsers.
		if ( data == null ) return null;
		Job job = new Job();
		
		job.jobID = data.optLong("jobID");
		job.name = data.optString("jobName");
		job.companyID = data.optLong("companyID");
		job.companyName = data.optString("companyName");
		job.publishTime = data.optString("publishTime");
		
		return job;
	}
	
	public static Job parseRequest( JSONObject data ) {
		if ( data == null ) return null;
		Job job = new Job();
		
		job.jobID = data.optLong("jobID");
		job.name = data.optString("jobName");
		job.companyID = data.optLong("companyID");
		job.companyName = data.optString("companyName");
		// Takes applyTime where parse takes publishTime.
		job.applyTime = data.optString("applyTime");
		
		return job;
	}

	public static Job parseDetail(JSONObject data) {
		if ( data == null ) return null;
		Job job = new Job();
		job.jobID = data.optLong("jobID");
		job.name = data.optString("jobName");
		job.companyID = data.optLong("companyID");
		// The detail payload spells this key with a capital C, unlike the list parsers.
		job.companyName = data.optString("CompanyName");
		job.description = data.optString("jobInfo");
		job.publishTime = data.optString("publishTime");
		job.location = data.optString("area");
		job.employType = data.optString("employType");
		job.workLength = data.optString("workLength");
		job.employCount = data.optInt("employCount");
		job.degree = data.optString("degree");
		job.salary = data.optString("salary");

		job.linkMan = data.optString("linkMan");
		job.sex = data.optString("sex");
		job.mobile = data.optString("mobile");
		job.phone = data.optString("phone");
		job.email = data.optString("email");
		job.address = data.optString("address");
		job.beginDay = data.optString("beginDay");
		job.endDay = data.optString("endDay");
		job.lastUpdateTime = data.optLong("lastUpdateTime"); // 最后一次更新时间

		return job;
	}
	
	/**
	 * Stops at the first element that is not an object and returns the jobs read so far; a null
	 * array also ends up in the catch and gives an empty list.
	 */
	public static ArrayList<Job> parseOtherJobs( JSONArray data ) {
		ArrayList<Job> result = new ArrayList<Job>();
		try {
			for (int i=0; i<data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				Job job = new Job();
				job.jobID = item.optLong("jobID");
				job.name = item.optString("jobName");
				job.location = item.optString("jobArea");
				job.employCount = item.optInt("employCount");
				job.degree = item.optString("degree");
				job.workLength = item.optString("workLength");
				job.endDay = item.optString("endDay");
				
				result.add( job );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
