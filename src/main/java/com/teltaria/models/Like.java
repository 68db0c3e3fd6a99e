/*
 * Mutable record of one like: the liker's username, full name and image URL, plus when the like
 * was made.
 */
package com.teltaria.models;

public class Like {

	private String username = "";
	private String fullname = "";
	private String date = "";
	private String user_img = "";
	
	public String getUsername() {
		return username;
	}
	public String getFullname() {
		return fullname;
	}
	public String getDate() {
		return date;
	}
	public String getImgUrl() {
		return user_img;
	}

	public void setUsername(String uname) {
		username = uname;
	}
	public void setFullName(String name) {
		fullname = name;
	}
	/**
	 * Stores the long as its decimal string, so 1500 becomes "1500", and getDate returns that
	 * string.
	 */
	public void setDate(long currentTime) {
		date = Long.toString(currentTime);
	}
	public void setImg(String url) {
		user_img = url;
	}
}
