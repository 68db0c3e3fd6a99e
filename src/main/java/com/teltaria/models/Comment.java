/*
 * Mutable holder for one comment: text, author name, author image URL and a date string. It also
 * keeps a CharSequence version of the text, which can carry styling and is stored apart from
 * content.
 */
package com.teltaria.models;

public class Comment {

	private int id = 0;
	private String content = "";
	private String username = "";
	private String user_img = "";
	private String date = "";
	private CharSequence taggedContent = "";

	public int getId() {
		return id;
	}
	public String getContent() {
		return content;
	}
	public String getUsername() {
		return username;
	}
	public String getImgUrl() {
		return user_img;
	}
	public String getDate() {
		return date;
	}
	public CharSequence getTaggedContent() {
		return taggedContent;
	}

	public void setId(int cid) {
		id = cid;
	}
	public void setContent(String text) {
		content = text;
	}
	public void setUsername(String uName) {
		username = uName;
	}
	public void setImg(String url) {
		user_img = url;
	}
	public void setDate(String timestamp) {
		date = timestamp;
	}
	/**
	 * Does not touch content, so each of the two must be set on its own to keep them in step.
	 */
	public void setTaggedContent(CharSequence s) {
		taggedContent = s;
	}
}
