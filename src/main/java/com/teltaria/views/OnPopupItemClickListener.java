/*
 * Callback that a popup menu uses to report which item was tapped.
 */
package com.teltaria.views;

public interface OnPopupItemClickListener {
	public void onItemClick(int position);
}
