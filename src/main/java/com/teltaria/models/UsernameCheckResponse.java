/*
 * Holds a username-availability answer plus suggestions; only the availability flag has a getter.
 */
package com.teltaria.models;

import java.util.ArrayList;

public class UsernameCheckResponse {
	
	private String username;
	private boolean available;
	private ArrayList<String> suggestions;
	
	public UsernameCheckResponse() {
		this.username = "";
		// A response left at its defaults reports the name as unavailable.
		this.available = false;
		this.suggestions = new ArrayList<String>();
	}
	
	public boolean isAvailable() {
		return this.available;
	}
}
