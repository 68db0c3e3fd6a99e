/*
 * Editable post draft that can be compared field by field with another draft, copied from one, and
 * sent through Android Parcels. isEqual checks ids, text fields, the anonymous flag and the order
 * of tags and hashtags, and logs each mismatch. hashtagsChanged and usertagsChanged each compare
 * one list against an earlier version. Media is kept only in memory: neither the Parcel
 * constructor nor writeToParcel handles it, and setEqual leaves it alone.
 */
package com.teltaria.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Draft implements Parcelable {

	/**
	 * Values for the anonymous field; isAnonymous compares the int against ANONYMOUS after
	 * unboxing it.
	 */
	public static final Integer PUBLIC = 0;
	public static final Integer ANONYMOUS = 1;
	private final String LOG_TAG = "DRAFT";
	/**
	 * Boxed Integer, so isEqual compares ids with equals; the int from readInt is autoboxed.
	 */
	private Integer id = 0;
	private int anonymous = 0; // ANONYMOUS, PUBLIC,
	private String title = "";
	private String location = "";
	private String content = "";
	private String date = "";
	private String thumb_img = "";
	private String full_img = "";
	private ArrayList<String> hashtags = new ArrayList<String>();
	private ArrayList<String> tags = new ArrayList<String>();
	private List<Post.Media> media; 
	
	public Draft() {
		media = new ArrayList<Post.Media>();
	}

	/**
	 * Reads in the same order as writeToParcel. hashtags and tags come back as Serializable and
	 * are cast to ArrayList<String>, which is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	public Draft(Parcel in) {
		id = in.readInt();
		anonymous = in.readInt();
		title = in.readString();
		location = in.readString();
		content = in.readString();
		date = in.readString();
		thumb_img = in.readString();
		full_img = in.readString();
		hashtags = (ArrayList<String>) in.readSerializable();
		tags = (ArrayList<String>) in.readSerializable();
	}
	
	public List<Post.Media> getMedia() {
		return media;
	}
	public Integer getId() {
		return id;
	}
	public int getAnonymous() {
		return anonymous;
	}
	public boolean isAnonymous() {
		return anonymous == ANONYMOUS;
	}
	public void setAnonymous(int flag) {
		anonymous = flag;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String newTitle) {
		title = newTitle;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String newLocation) {
		location = newLocation;
	}
	public String getTimestamp() {
		return date;
	}
	public String getThumbUrl() {
		return thumb_img;
	}
	public String getFullUrl() {
		return full_img;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String newContent) {
		content = newContent;
	}
	public ArrayList<String> getHashtags() {
		return hashtags;
	}
	public void setHashtags(ArrayList<String> newHashtags) {
		hashtags = newHashtags;
	}
	public ArrayList<String> getTags() {
		return tags;
	}
	public void setTags(ArrayList<String> newTags) {
		tags = newTags;
	}
	/**
	 * Does not stop at the first difference, so each mismatched field is logged. Tags and hashtags
	 * get a size check, then a positional check over the shorter length. For example, [a,b]
	 * against [a,c,d] logs a size mismatch and then a mismatch at index 1. date, both image URLs
	 * and media are not compared.
	 */
	public boolean isEqual(Draft d) {
		boolean flag = true;
		if(!id.equals(d.getId())) {
			Log.d(LOG_TAG, "isEqual(): id mismatch");
			flag = false;
		}
		if(!title.equals(d.getTitle())) {
			Log.d(LOG_TAG, "isEqual(): title mismatch");
			flag = false;
		}
		if(!location.equals(d.getLocation())) {
			Log.d(LOG_TAG, "isEqual(): location mismatch");
			flag = false;
		}
        if(!content.equals(d.getContent())) {
			Log.d(LOG_TAG, "isEqual(): content mismatch");
        	flag = false;
        }
        if(anonymous != d.getAnonymous()) {
			Log.d(LOG_TAG, "isEqual(): anonymous mismatch");
        	flag = false;
        }
        if(getTags().size() != d.getTags().size()) {
			Log.d(LOG_TAG, "isEqual(): tags mismatch");
        	flag = false;
        }
        for(int i = 0; i < getTags().size() && i < d.getTags().size(); i++) {
        	if(!getTags().get(i).equals(d.getTags().get(i))) {
        		Log.d(LOG_TAG, "isEqual(): tags mismatch");
        		flag = false;
        	}
        }
        if(getHashtags().size() != d.getHashtags().size()) {
        	Log.d(LOG_TAG, "isEqual(): hashtags mismatch");
        	flag = false;
        }
        for(int i = 0; i < getHashtags().size() && i < d.getHashtags().size(); i++) {
        	if(!getHashtags().get(i).equals(d.getHashtags().get(i))) {
        		Log.d(LOG_TAG, "isEqual(): hashtags mismatch");
        		flag = false;
        	}
        }
		return flag;
	}
	/**
	 * @param originalTags previous list of hashtags to compare against
	 */
	public boolean hashtagsChanged(List<String> originalTags) {
		// Returns true on a size difference or at the first differing position. It returns false
		// only when both lists hold equal strings in the same order, so [x,y] against [y,x] counts
		// as changed.
		boolean changed = true;
		if(originalTags.size() != hashtags.size()) {
			return changed;
		}
		for(int i = 0; i < originalTags.size(); i++) {
			String firstTag = originalTags.get(i);
			String secondTag = hashtags.get(i);
			if(!firstTag.equals(secondTag)) {
				return changed;
			}
		}
		return false;
	}
	/**
	 * Same positional comparison as hashtagsChanged, applied to the user tags.
	 */
	public boolean usertagsChanged(List<String> originalTags) {
		boolean changed = true;
		if(originalTags.size() != tags.size()) {
			return changed;
		}
		for(int i = 0; i < originalTags.size(); i++) {
			String firstTag = originalTags.get(i);
			String secondTag = tags.get(i);
			if(!firstTag.equals(secondTag)) {
				return changed;
			}
		}
		return false;
	}
	/**
	 * The hashtag and tag lists are shared with d, not copied, so later edits to them through
	 * either draft show in both.
	 */
	public void setEqual(Draft d) {
		// do not overwrite media because of this operation
		id = d.getId();
		title = d.getTitle();
		location = d.getLocation();
		anonymous = d.getAnonymous();
		date = d.getTimestamp();
		content = d.getContent();
		thumb_img = d.getThumbUrl();
		full_img = d.getFullUrl();
		hashtags = d.getHashtags();
		tags = d.getTags();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
        out.writeInt(anonymous);
        out.writeString(title);
        out.writeString(location);
        out.writeString(content);
        out.writeString(date);
        out.writeString(thumb_img);
        out.writeString(full_img);
        // The lists go in as Serializable objects, which matches the casts in the Parcel
        // constructor.
        out.writeSerializable(hashtags);
        out.writeSerializable(tags);
	}
	public static final Parcelable.Creator<Draft> CREATOR = new Parcelable.Creator<Draft>() {
        public Draft createFromParcel(Parcel in) {
            return new Draft(in); 
        }
        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };
    @Override
    public String toString() {
		// Multi-line dump for logging; the lists print through ArrayList.toString.
		String result = "\n------ Draft ------";
		result += "\nid:" + getId();
		result += "\nanonymous:" + getAnonymous();
		result += "\ntitle:" + getTitle();
		result += "\nlocation:" + getLocation();
		result += "\ncontent:" + getContent();
		result += "\ndate:" + getTimestamp();
		result += "\nthumb:" + getThumbUrl();
		result += "\nfull:" + getFullUrl();
		result += "\nhashtags:" + getHashtags();
		result += "\ntags:" + getTags();
		result += "\n--------------";
        return result;
    }
}
