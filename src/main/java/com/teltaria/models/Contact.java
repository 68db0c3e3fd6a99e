package com.teltaria.models;

/**
 * A phone contact to invite. Gson stores and sends it as {"name":..,"phone":..}.
 */
public class Contact {
	public String name;
	public String phone;

	public Contact(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}
}
