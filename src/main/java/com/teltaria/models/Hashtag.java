/*
 * Read-only hashtag with an id and a frequency; toString yields only the tag text. getFrequency
 * boxes the int into an Integer.
 */
package com.teltaria.models;

public class Hashtag {

	private int id = 0;
	private String hashtag = "";
	private int frequency = 0;

	public int getId() {
		return id;
	}
	public String getHashtag() {
		return hashtag;
	}
	public Integer getFrequency() {
		return frequency;
	}

	@Override
	public String toString() {
		return hashtag;
	}
}
