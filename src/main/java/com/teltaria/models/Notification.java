/*
 * Notification record whose fields are package-private and mostly exposed through getters. status
 * uses the NEW, UNREAD, READ and ARCHIVE constants, valued 0 to 3, and markRead is the only method
 * that changes it.
 */
package com.teltaria.models;

import java.util.ArrayList;

public class Notification {

	int srcuid = 0;
	String srcusername = "";
	int dstuid = 0;
	int cmid = 0;
	ArrayList<String> type = new ArrayList<String>();
	int status = 0;
	String date = "";
	String srcimg = "";
	/**
	 * The only field without an initializer, so getTimestamp returns null until the field is set.
	 */
	String timestamp;
	String id = "";
	String action = "";

	final static public String USER = "user";
	final static public String POST = "post";
	final static public int NEW = 0;
	final static public int UNREAD = 1;
	final static public int READ = 2;
	final static public int ARCHIVE = 3;
	
	public String getAction() {
		return action;
	}
	public String getId() {
		return id;
	}
	public int getSrcUserId() {
		return srcuid;
	}
	public String getSrcUserUsername() {
		return srcusername;
	}
	public int getDstUserId() {
		return dstuid;
	}
	public int getContentId() {
		return cmid;
	}
	public ArrayList<String> getType() {
		return type;
	}
	public String getSrcImg() {
		return srcimg;
	}
	public boolean isUnread() {
		// NEW and UNREAD (status 0 or 1) both count as unread; READ and ARCHIVE do not.
		return status <= UNREAD;
	}
	public void markRead() {
		status = READ;
	}
	public String getDate() {
		return date;
	}
	public String getTimestamp() {
		return timestamp;
	}
}
