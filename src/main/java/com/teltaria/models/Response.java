package com.teltaria.models;

/**
 * Generic wrapper class for the server responses.
 *
 * @param <T> the generic type of the data.
 */
public class Response<T> {
	
	private T data;
	
	/**
	 * data is null until set, so getData can return null.
	 */
	public Response() {
		this.data = null;
	}
	
	public T getData() {
		return this.data;
	}
}
