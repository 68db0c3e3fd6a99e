package com.teltaria.models;

public class PostUploadResponse {

	/**
	 * The newly created post id
	 */
	private int id;
	
	private int remaining;
	
	/**
	 * Both fields start at 0; a post id of 0 is what an unfilled response reports.
	 */
	public PostUploadResponse() {
		this.id = 0;
		this.remaining = 0;
	}
	
	/**
	 * Get the unique post id
	 * @return the int post id
	 */
	public int getPostId() {
		return this.id;
	}
	
	/**
	 * Get the remaining count returned by the server
	 * @return int number remaining
	 */
	public int getNumRemaining() {
		return this.remaining;
	}
}
