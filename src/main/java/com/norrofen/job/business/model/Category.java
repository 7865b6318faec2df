/*
 * Node of the category tree built by SyncManager; order starts at ORDER_LAST until a key supplies
 * one.
 */
package com.norrofen.job.business.model;

import com.norrofen.job.util.GlobalConstant;

import java.util.List;

/**
 * 职位类型类
 */
public class Category {

	public int id;
	public String categoryID;
	public String name;
	public int order = GlobalConstant.ORDER_LAST;
	/** 子分类 */
	public List<Category> children;
}
