/*
 * Read-only holder for authentication data: each field starts as an empty string, zero or false
 * and has only a getter, so nothing in this class changes a value after construction.
 */
package com.teltaria.models;

public class AuthUser {

	private String type = "";
	private boolean new_user = false;
	private int vuid = 0;
	private String email = "";
	private String token = "";
	private String refresh = "";
	private String expires_at = "";
	private String username = "";

	public String getType() {
		return type;
	}
	public boolean isNewUser() {
		return new_user;
	}
	public int getVuid() {
		return vuid;
	}
	public String getEmail() {
		return email;
	}
	public String getToken() {
		return token;
	}
	/**
	 * Returns the refresh field; the getter name differs from the field name.
	 */
	public String getRefresherToken() {
		return refresh;
	}
	public String getExpirationDate() {
		return expires_at;
	}
	public String getUsername() {
		return username;
	}
}
