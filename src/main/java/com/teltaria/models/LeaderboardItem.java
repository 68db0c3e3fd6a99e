/*
 * One leaderboard entry with public mutable fields. It is Parcelable so that Contest can carry a
 * list of these entries through a Parcel. readFromParcel must read in writeToParcel's order, which
 * starts with the image URL and ends with uid, not in field declaration order.
 */
package com.teltaria.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LeaderboardItem implements Parcelable {

	public int uid = 0;
	public String name = "";
	public int score = 0;
	public String user_img = "";  	// image url
	public int postid = 0; 			// id of the linked post
	public int is_following = 0;   // following status (1 = follow)
	
	/**
	 * The empty constructor keeps the field defaults.
	 */
	public LeaderboardItem() {
		
	}
	public LeaderboardItem(Parcel in) {
		readFromParcel(in);
	}
	/**
	 * Only the value 1 counts as following; any other status, including 0, gives false.
	 */
	public boolean isFollowing() {
		return is_following == 1;
	}
	public void setFollowing(int status) {
		is_following = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user_img);	   // image url
		dest.writeString(name); 	   // name of profile
		dest.writeInt(score);		   // score of post
		dest.writeInt(postid); 		// id to link post
		dest.writeInt(is_following);   // following status (1 = follow)
		// uid is written last, and readFromParcel reads it last, so the two stay aligned.
		dest.writeInt(uid);
	}
	private void readFromParcel(Parcel in) {
		user_img = in.readString();
		name = in.readString();
		score = in.readInt();
		postid = in.readInt();
		is_following = in.readInt();
		uid = in.readInt();
	}
	public static final Parcelable.Creator<LeaderboardItem> CREATOR = new Parcelable.Creator<LeaderboardItem>() {
		@Override
		public LeaderboardItem createFromParcel(Parcel in) {
			return new LeaderboardItem(in);
	    }
		@Override
	    public LeaderboardItem[] newArray(int size) {
	        return new LeaderboardItem[size];
	    }
	};
}
