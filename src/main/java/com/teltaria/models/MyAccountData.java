/*
 * Pairs one User with a list of Posts; both final references are created at construction.
 */
package com.teltaria.models;

import java.util.ArrayList;
import java.util.List;

public class MyAccountData {

	private final List<Post> posts = new ArrayList<Post>();
	private final User user = new User();

	public List<Post> getPosts() {
		return posts;
	}
	public User getUser() {
		return user;
	}
}
