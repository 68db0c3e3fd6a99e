package com.teltaria.views;

/**
 * One row of a PopupMenu: the id reported on a tap and the text shown.
 */
public class PopupItem {
	private int itemId;
	private String text;

	public PopupItem(int itemId, String text) {
		this.itemId = itemId;
		this.text = text;
	}

	public int getItemId() {
		return itemId;
	}

	public String getText() {
		return text;
	}
}
