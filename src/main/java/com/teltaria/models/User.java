package com.teltaria.models;

import java.util.ArrayList;
import java.util.List;

public class User {
	
	/**
	 * DISABLED and PRIVATE are both 0: the privacy checks treat 0 as off and every other value as
	 * on.
	 */
	private static final int DISABLED = 0;
	
	private static final int PRIVATE = 0;
	
	private String username;
	private String fullname;
	private int vuid;
	private String location;
	private String email;
	private String user_img;
	private int id;
	private String website;
	private String bio;
	private ArrayList<Integer> badges;
	
	/**
	 * The privacy settings for the user
	 */
	private PrivacyData privacy;
	
	/**
	 * rank and score are not set in the constructor and start at Java's default 0.
	 */
	private int rank;
	
	private int score;
	
	private List<ContestData> contestsData;
	
	/**
	 * One means the currently logged in user follows this user, else zero
	 */
	private int is_following;
	
	/**
	 * Total number of users this user follows
	 */
	private int num_following;
	
	/**
	 * Total number of user this user is followed by
	 */
	private int num_followers;
	
	/**
	 * Flag (0 or 1) indicating whether this user should be highlighted
	 */
	private int highlight;
	
	public User() {
		this.username = "";
		this.fullname = "";
		this.vuid = 0;
		this.location = "";
		this.email = "";
		this.user_img = "";
		this.id = 0;
		this.website = "";
		this.bio = "";
		this.badges = new ArrayList<Integer>();
		// Created here so the privacy getters below never dereference null on a fresh user.
		this.privacy = new PrivacyData();
		this.contestsData = new ArrayList<ContestData>();
		this.is_following = 0;
		this.num_following = 0;
		this.num_followers = 0;
		this.highlight = 0;
	}
	
	/**
	 * Whether this user should be highlighted
	 * @return
	 */
	public boolean shouldHightlight() {
		// Only exactly 1 counts; the privacy flags below instead treat any nonzero value as true.
		return this.highlight == 1 ? true : false;
	}
	
	/**
	 * Manually set the following property of the user instance
	 * @param flag True if logged in user follows this one, else false
	 */
	public void setFollowing(boolean flag) {
		if(flag) {
			this.is_following = 1;
		} else {
			this.is_following = 0;
		}
	}
	
	/**
	 * Find out if the current logged in user is following this user
	 * @return
	 */
	public boolean isFollowing() {
		// Only 1 counts as following; setFollowing writes only 0 or 1.
		return this.is_following == 1 ? true : false;
	}
	
	/**
	 * Set the number of users this user follows
	 * @param num
	 */
	public void setNumFollowing(int num) {
		this.num_following = num;
	}
	
	/**
	 * Set the number of users this user is followed by
	 * @param num
	 */
	public void setNumFollowers(int num) {
		this.num_followers = num;
	}
	
	/**
	 * Get the number of users this user is followed by
	 * @return
	 */
	public int getNumFollowers() {
		return this.num_followers;
	}
	
	/**
	 * Get the number of users this user follows
	 * @return
	 */
	public int getNumFollowing() {
		return this.num_following;
	}
	
	/**
	 * Gets id of the user
	 * @return user id
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * Gets the username of the user
	 * @return username
	 */
	public String getUsername() {
		return this.username;	
	}
	
	/**
	 * Gets the full name of the user as stored in the server
	 * @return fullname
	 */
	public String getFullname() {
		return this.fullname;
	}
	
	/** 
	 * Gets the vuid of the user
	 * @return vuid
	 */
	public int getVuid() {
		return this.vuid;
	}
	
	/**
	 * Gets the location of the user
	 * @return location
	 */
	public String getLocation() {
		return this.location;
	}
	
	/**
	 * Gets the email of the user
	 * @return email
	 */
	public String getEmail() {
		return this.email;
	}
	
	
	/**
	 * Gets the image of the user
	 * @return user_img
	 */
	public String getImgUrl() {
		return this.user_img;
	}
	
	/**
	 * Gets the rank of the user
	 * @return rank
	 */
	public int getRank() {
		return this.rank;
	}
	
	/**
	 * Gets the score of the user
	 * @return score
	 */
	public int getScore() {
		return this.score;
	}
	
	/**
	 * Gets the user's personal website
	 * @return
	 */
	public String getWebsite() {
		return this.website;
	}
	
	/**
	 * Gets the user's bio description
	 * @return
	 */
	public String getBio() {
		return this.bio;
	}
	
	public List<ContestData> getContestsData() {
		return this.contestsData;
	}
	
	/**
	 * Get the list of all badges this user has
	 * @return
	 */
	public ArrayList<Integer> getBadges() {
		// Returns the live list, not a copy.
		return this.badges;
	}
	
	/**
	 * Gets the privacy settings of this user
	 * @return
	 */
	public PrivacyData getPrivacyData() {
		return this.privacy;
	}
	
	/**
	 * Is this user's vuid public
	 * @return
	 */
	public boolean isVuidPublic() {
		// Any nonzero p_vuid reads as public, e.g. 2 is public too.
		return this.privacy.p_vuid == PRIVATE ? false: true;
	}

	/**
	 * Is this user's email public
	 * @return
	 */
	public boolean isEmailPublic() {
		return this.privacy.p_email == PRIVATE ? false: true;
	}
	
	/**
	 * Is this user's taggable setting set to private or public
	 * @return
	 */
	public boolean isTaggable() {
		return this.privacy.p_taggable == PRIVATE ? false: true;
	}
	
	public boolean isFacebookSynced() {
		return this.privacy.p_facebook == DISABLED ? false : true;
	}
	
	public boolean isTwitterSynced() {
		return this.privacy.p_twitter == DISABLED ? false : true;
	}
	
	/**
	 * Changes the location of the user
	 * @param newLocation the new location to be set
	 */
	public void setLocation(String newLocation) {
		this.location = newLocation;
	}
	
	/**
	 * Updates the website url field
	 * @param newWebsite
	 */
	public void setWebsite(String newWebsite) {
		this.website = newWebsite;
	}
	
	/**
	 * Updates the bio field
	 * @param newBio
	 */
	public void setBio(String newBio) {
		this.bio = newBio;
	}
	
	/**
	 * Changes the vuid privacy settings of this user
	 * @param flag 1 for PUBLIC, 0 for PRIVATE
	 */
	public void setVuidPrivacy(int flag) {
		// Stored unchecked; isVuidPublic later reads any nonzero flag as public.
		this.privacy.p_vuid = flag;
	}
	
	/**
	 * Changes the email privacy settings of this user
	 * @param flag PUBLIC or PRIVATE
	 */
	public void setEmailPrivacy(int flag) {
		this.privacy.p_email = flag;
	}
	
	/**
	 * Changes the taggable privacy settings of this user
	 * @param flag PUBLIC or PRIVATE
	 */
	public void setTaggablePrivacy(int flag) {
		this.privacy.p_taggable = flag;
	}
	
	/**
	 * 0 means not synced, matching DISABLED; any other value reads as synced.
	 */
	public void setFacebookPrivacy(int flag) {
		this.privacy.p_facebook = flag;
	}
	
	public void setTwitterPrivacy(int flag) {
		this.privacy.p_twitter = flag;
	}
	
	/**
	 * Inner, not static, so an instance needs an enclosing User; its constructor also builds a
	 * Contest.
	 */
	public class ContestData {
		/**
		 * Current Rank of this user in the contest
		 */
		public int rank; 
		
		/**
		 * Current Score of this user in the contest
		 */
		public int score;
		
		/**
		 * Information about the contest
		 */
		public Contest contest;
		
		public ContestData() {
			this.rank = 0;
			this.score = 0;
			this.contest = new Contest();
		}
	}
	
	public static class PrivacyData {
		
		/**
		 * Flag to set vuid privacy setting to public or private
		 */
		private int p_vuid;
		
		/**
		 * Flag to set user email to public or private
		 */
		private int p_email;
		
		/**
		 * Flag to let the user accept or decline tags
		 */
		private int p_taggable;
		
		/**
		 * Flag indicating whether Facebook is synced
		 */
		private int p_facebook;
		
		/**
		 * Flag indicating whether Twitter is synced
		 */
		private int p_twitter;
		
		/**
		 * All flags start at 0, so a fresh user reads as private, untaggable and unsynced.
		 */
		public PrivacyData() {
			this.p_vuid = 0;
			this.p_email = 0;
			this.p_taggable = 0;
			this.p_facebook = 0;
			this.p_twitter = 0;
		}
	}
}
