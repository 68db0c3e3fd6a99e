/*
 * Read-only user summary with a score and a rank. toString returns only the username, so printing
 * the object shows just that name.
 */
package com.teltaria.models;

public class MiniUser {

	private String username = "";
	private String fullname = "";
	private int score = 0;
	private int rank = 0;
	private String user_img = "";

	public String getUsername() {
		return username;
	}
	public String getFullname() {
		return fullname;
	}
	public int getScore() {
		return score;
	}
	public int getRank() {
		return rank;
	}
	public String getImgUrl() {
		return user_img;
	}

	@Override
	public String toString() {
		return username;
	}
}
