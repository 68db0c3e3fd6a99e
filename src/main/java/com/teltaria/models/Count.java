/*
 * Holds one integer count, zero by default, exposed only through a getter.
 */
package com.teltaria.models;

public class Count {

	private int count = 0;

	public int getCount() {
		return count;
	}
}
