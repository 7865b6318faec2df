/*
 * Holds one company's details; parseDetail builds it from a server object with opt getters, so
 * missing keys give "" or 0 instead of throwing. The data object must not be null.
 */
package com.norrofen.job.business.model;

import org.json.JSONObject;

public class Company {

	public String companyName;
	public int totalNum;
	public int applyNum;
	public String introduction;
	public String scale;
	public String area;
	public String companyType;
	
	public static Company parseDetail( JSONObject data ) {
		Company company = new Company();
		company.companyName = data.optString("companyName");
		company.totalNum = data.optInt("totalNum");
		company.applyNum = data.optInt("applyNum");
		company.introduction = data.optString("introduction");
		company.scale = data.optString("scale");
		company.area = data.optString("area");
		company.companyType = data.optString("companyType");
		
		return company;
	}
}
