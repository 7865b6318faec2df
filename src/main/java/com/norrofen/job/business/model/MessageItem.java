/*
 * Models a server message whose entries can name tags such as {{jobName}}; each message carries
 * ReplaceItems that pair a tag with its content, an id and a COMPANY or JOB type. parse turns a
 * messageList array into items, calling parseReplace for each.
 */
package com.norrofen.job.business.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageItem {
	private String content;
	private String title;
	public long id;
	public boolean isRead;
	public String showTime;
	public long time;
	/**
	 * parse replaces this default list with the result of parseReplace.
	 */
	public ArrayList<ReplaceItem> replaces = new ArrayList<ReplaceItem>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns null when messageList is absent or when any element is not an object, dropping every
	 * message already parsed; an empty array gives an empty list. The title is never set here.
	 */
	public static List<MessageItem> parse( JSONObject data ) {
		JSONArray messageList = data.optJSONArray("messageList");
		if ( messageList == null ) {
			return null;
		}
		List<MessageItem> result = new ArrayList<MessageItem>();
		try {
			for ( int i=0; i<messageList.length(); i++ ) {
				MessageItem msgItem = new MessageItem();
				JSONObject jsonMessage = messageList.getJSONObject(i);
				
				JSONArray replaceArray = jsonMessage.optJSONArray("replace"); 
				ArrayList<ReplaceItem> replaces = parseReplace( replaceArray );
				msgItem.replaces = replaces;
				
				msgItem.id = jsonMessage.optLong("messageID");
				// Only exactly "Y" counts as read; a missing key gives "" and false.
				msgItem.isRead = jsonMessage.optString("isRead").equals("Y");
				msgItem.content = jsonMessage.optString("messageContent");
				msgItem.showTime = jsonMessage.optString("time");
				
				result.add(msgItem);
			}
		} catch ( Exception e ) {
			return null;
		}
		
		return result;
	}
	
	/**
	 * Each element holds an "id" plus one tag key. Elements that are not objects are skipped. A
	 * message without placeholders has no array, which gives an empty list.
	 */
	private static ArrayList<ReplaceItem> parseReplace( JSONArray data ) {
		ArrayList<ReplaceItem> result = new ArrayList<ReplaceItem>();
		for ( int i=0; data != null && i<data.length(); i++ ) {
			JSONObject jsonObject = data.optJSONObject(i);
			if ( jsonObject == null ) continue;
			
			ReplaceItem replace = new ReplaceItem();
			replace.id = jsonObject.optInt("id");
			
			// Removing "id" changes the caller's JSON object and leaves the tag key as the one
			// read next; if more keys remain, only the first the iterator yields is used.
			jsonObject.remove("id");
			Iterator<String> it = jsonObject.keys();
			// An element holding only "id" adds an item with null name and type.
			if ( it.hasNext() ) {
				String name = it.next();
				String content = jsonObject.optString( name );
				replace.setName(name);
				replace.content = content;
			}
			
			result.add( replace );
		}
		
		return result;
	}
	

	public static class ReplaceItem {
		public enum ReplaceType {
			COMPANY, JOB
		}

		/**
		 * setName compares incoming keys with these exact strings, braces included.
		 */
		public final static String userNameTag = "{{userName}}";
		public final static String companyTag = "{{companyName}}";
		public final static String jobTag = "{{jobName}}";

		private String name;
		private ReplaceType type;
		public long id;
		public String content;

		/**
		 * userNameTag and companyTag both map to COMPANY. Any other name leaves the type null.
		 */
		public void setName(String name) {
			this.name = name;
			if (name.equals(companyTag) || name.equals(userNameTag)) {
				type = ReplaceType.COMPANY;
			} else if (name.equals(jobTag)) {
				type = ReplaceType.JOB;
			}
		}

		public String getName() {
			return name;
		}

		public ReplaceType getType() {
			return type;
		}
	}
}
