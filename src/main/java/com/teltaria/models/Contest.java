/*
 * Carries one contest and its leaderboard entries, and implements Parcelable so the contest can
 * travel in an Android Parcel. writeToParcel and readFromParcel must handle fields in the same
 * order. The leaders are written as a typed list and rebuilt with LeaderboardItem.CREATOR. The
 * deprecated prize field is never written, so a copy rebuilt from a Parcel has prize 0.
 */
package com.teltaria.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Contest implements Parcelable {

	private int id = 0;
	private String label = "";
	private int ends = 0; // how long to end?
	private String type = "";
	private String length = "";
	@Deprecated private int prize = 0;
	private String title = "";
	private String prize_text = "";
	private ArrayList<LeaderboardItem> leaders = new ArrayList<LeaderboardItem>();
	private String left_header = "";
	private String right_header = "";
	private String img = "";
	
	/**
	 * Sets the four display strings to empty, which their initializers already do.
	 */
	public Contest() {
		this.prize_text = "";
		this.left_header = "";
		this.right_header = "";
		this.img = "";
	}
	
	/**
	 * Field initializers run first and are then overwritten by values read in writeToParcel's
	 * order.
	 */
	public Contest(Parcel in) {
		readFromParcel(in);
	}
	
	public String getImg() {
		return img;
	}
	public String getLeftHeader() {
		return left_header;
	}
	public String getRightHeader() {
		return right_header;
	}
	public String getPrizeText() {
		return prize_text;
	}
	public int getId() {
		return id;
	}
	public String getLabel() {
		return label;
	}
	public int getEnds() {
		return ends;
	}
	public String getType() {
		return type;
	}
	public String getLength() {
		return length;
	}
	@Deprecated public int getPrize() {
		return prize;
	}
	public String getTitle() {
		return title;
	}
	public ArrayList<LeaderboardItem> getLeaders() {
		return leaders;
	}
	@Override
	public String toString() {
		// Shows prize_text, not the deprecated prize number.
		return "ends: "+ends+"\n"+"type: "+type+"\n"+"length: "+length+"\n"+"prize: "+prize_text;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(label);
		dest.writeInt(ends);
		dest.writeString(type);
		dest.writeString(length);
		// prize is skipped here, and readFromParcel skips it too, so the positions of later fields
		// line up.
		dest.writeString(prize_text);
		dest.writeString(title);
		dest.writeTypedList(leaders);
		dest.writeString(left_header);
		dest.writeString(right_header);
		dest.writeString(img);
	}
	@SuppressWarnings("unchecked")
	public void readFromParcel(Parcel in) {
		id = in.readInt();
		label = in.readString();
		ends = in.readInt();
		type = in.readString();
		length = in.readString();
		prize_text = in.readString();
		title = in.readString();
		// A new list is made because readTypedList fills the list it is given.
		leaders = new ArrayList<LeaderboardItem>();
		in.readTypedList(leaders, LeaderboardItem.CREATOR);
		left_header = in.readString();
		right_header = in.readString();
		img = in.readString();
	}
    public static final Parcelable.Creator<Contest> CREATOR = new Parcelable.Creator<Contest>() {
        public Contest createFromParcel(Parcel in) {
            return new Contest(in);
        }

        public Contest[] newArray(int size) {
            return new Contest[size];
        }
    };
}
