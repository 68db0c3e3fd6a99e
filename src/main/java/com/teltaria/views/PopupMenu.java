/*
 * Builds a vertical popup menu from items added one at a time, then shows it centred below an
 * anchor view. Each added item gets its own click handler that reports the item's id to the
 * registered listener and closes the popup. Those handlers call the listener without a null check,
 * so setOnItemClickListener must be called before any item is tapped.
 */
package com.teltaria.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import co.vuid.spotlight.R;

public class PopupMenu {
	private PopupWindow popupWindow;
	private LinearLayout rootView;
	private LayoutInflater lInf;
	
	private OnPopupItemClickListener onPopupItemClickListener;
	private int size; //the number of PopupItems in this popup
	
	public PopupMenu(Context c){
		popupWindow = new PopupWindow(c);
		lInf  = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (LinearLayout) lInf.inflate(R.layout.popup, null);
		popupWindow.setFocusable(true);
		size = 0;
	}
	
	public void addItem(final PopupItem item){
		// The first item is inflated as a bare TextView; every later item is a row layout whose
		// text view is looked up as the row's second child, so that layout must keep the text at
		// child index 1.
		if(size == 0){
			TextView tv = (TextView) lInf.inflate(R.layout.first_popup_item,null);
			tv.setText(item.getText());
			rootView.addView(tv);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item's own id is passed here, not its position in the menu.
					onPopupItemClickListener.onItemClick(item.getItemId());
					popupWindow.dismiss();
				}
			});
		}
		else{
			LinearLayout ll = (LinearLayout) lInf.inflate(R.layout.popup_item, null);
			TextView tv = (TextView) ll.getChildAt(1);
			tv.setText(item.getText());
			rootView.addView(ll);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPopupItemClickListener.onItemClick(item.getItemId());
					popupWindow.dismiss();
				}
			});
		}
		size++;
	}
	
	public void show(View v){
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(rootView);
		int [] location = new int[2];
		v.getLocationOnScreen(location);
		rootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centres the popup horizontally on the anchor: an anchor at x 100 that is 200 wide, with
		// a popup measured 120 wide, gives 100 + 100 - 60 = 140; y puts the popup's top at the
		// anchor's bottom edge.
		int xPos = (location[0]+v.getWidth()/2)-rootView.getMeasuredWidth()/2;
		int yPos = location[1] + v.getHeight();
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	public void dismiss(){
		popupWindow.dismiss();
	}
	
	public void setOnItemClickListener(OnPopupItemClickListener onPopupItemClickListener){
		this.onPopupItemClickListener = onPopupItemClickListener;
	}
}
