package com.teltaria.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltaria.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable, but only id through tags cross a Parcel; the rest of the state stays on the sending
 * side.
 */
public class Post implements Parcelable {

	private static final String LOG_TAG = "BACKSTAGE_POST";
	
	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
		@Override
		public Post createFromParcel(Parcel in) {
			return new Post(in);
		}
	
		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};
	
	/**
	 * setUserLike compares against LIKE only, so any other value acts as UNLIKE.
	 */
	public static final int LIKE = 1;
	public static final int UNLIKE = 0;
	
	public static final int DELETE = 0;
	public static final int UNTAG = 1;
	public static final int REPORT = 2;
	
	//metadata
	private Integer id;
	private String title;
	private String username;
	private String location;
	private String date;
	private String thumb_img;
	private String full_img;
	private String content;
	private ArrayList<String> hashtags;
	private ArrayList<String> tags;
	private int spotlighted;
	private PostActivity activity;
	private int can_delete;
	private boolean is_tagged;
	
	/**
	 * The array of image/video objects associated with this post
	 */
	private List<Media> media;
	
	/**
	 * Indicates whether or not the currently logged in user is
	 * following the owner of this post (0 or 1)
	 */
	private int is_following;
	
	/**
	 * The profile picture url of the owner of this post
	 */
	private String user_img;
	
	/**
	 * The user account id
	 */
	private int uid;
	
	/**
	 * Flag (0 or 1) indicating whether this post should be highlighted
	 */
	private int highlight;
	
	/**
	 * Every field starts empty rather than null, so getters on a fresh post return "" or empty
	 * lists.
	 */
	public Post() {
		this.id = 0;
		this.title = "";
		this.username = "";
		this.location = "";
		this.date = "";
		this.thumb_img = "";
		this.full_img = "";
		this.content = "";
		this.hashtags = new ArrayList<String>();
		this.tags = new ArrayList<String>();
		this.spotlighted = 0;
		this.activity = new PostActivity();
		this.can_delete = 0;
		this.is_tagged = false;
		this.media = new ArrayList<Media>();
		this.is_following = 0;
		this.user_img = "";
		this.uid = 0;
		this.highlight = 0;
	}
	
	public boolean shouldHighlight() {
		// Only exactly 1 highlights; unlike isSpotlight, other nonzero values read as false.
		return this.highlight == 1 ? true : false;
	}
	
	/**
	 * Mark that the owner of this post is being
	 * followed/unfollowed
	 * 
	 * @param flag
	 */
	public void setFollowing(boolean flag) {
		if(flag) {
			this.is_following = 1;
		} else {
			this.is_following = 0;
		}
	}
	
	/**
	 * Find out whether the logged in user is currently
	 * following the owner of this post
	 * 
	 * @return true if currently following, else false
	 */
	public boolean isFollowing() {
		return this.is_following == 1 ? true : false;
	}
	
	/**
	 * Returns the profile picture url for the owner of this post
	 * @return
	 */
	public String getUserImg() {
		return this.user_img;
	}
	
	/**
	 * Returns the id for the user that owns this post
	 * @return
	 */
	public int getUid() {
		return this.uid;
	}
	
	/**
	 * Gets the array of media objects associated with
	 * this post
	 * @return
	 */
	public List<Media> getMedia() {
		 return this.media;
	}
	
	/**
	 * Get the unique id associated with this post
	 * @return
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Get the post title
	 * @return
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Set the post title
	 * @param newTitle
	 */
	public void setTitle(String newTitle) {
		this.title =newTitle; 
	}
	
	/**
	 * Get the username of the user who posted
	 * @return
	 */
	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Get the location where the content was taken/created
	 * @return
	 */
	public String getLocation() {
		return this.location;
	}
	
	/**
	 * Set the location property of the post
	 * @param newLocation
	 */
	public void setLocation(String newLocation) {
		this.location = newLocation;
	}
	
	/**
	 * Get the date of the post
	 * @return
	 */
	public String getDate() {
		return this.date;
	}
	
	/**
	 * Get the url to the thumbnail picture
	 * @return
	 */
	@Deprecated
	public String getThumbUrl() {
		return this.thumb_img;
	}
	
	/**
	 * Get the url to the full picture
	 * @return
	 */
	public String getFullUrl() {
		return this.full_img;
	}
	
	/**
	 * Get the content associated with this post
	 * @return
	 */
	public String getContent() {
		return this.content;
	}
	
	/**
	 * Null until addTagsToContent runs; then holds content as it was before tag links were added.
	 */
	private String untaggedContent;
	public String getUntaggedContent() {
		return this.untaggedContent;
	}
	
	private CharSequence taggedContent;
	
	/**
	 * Built once on first call and cached; later changes to content or tags do not rebuild it.
	 */
	public CharSequence getTaggedContent() {
		if (taggedContent == null) addTagsToContent();
		return taggedContent;
	}
	
	/**
	 * Set the content of a post
	 * @param newContent
	 */
	public void setContent(String newContent) {
		this.content = newContent; 
	}
	
	
	/**
	 * if tags and post content exist, add the tags into the string
	 */
	public void addTagsToContent() {
		untaggedContent = content;
		ArrayList<String> hTags = new ArrayList<String>();
		ArrayList<String> uTags = new ArrayList<String>();
		
		if (content != null) {
			//only if the tag exists in textview, then we don't need to repeat it
			for (String h: hashtags) {
				// contains is a plain substring test: text "#catfood" counts as already having
				// hashtag "cat", so "cat" is not appended.
				if (!this.content.contains("#" + h)) {
					hTags.add(h);
				} 
			}
			
			for (String u: tags) {
				if (!this.content.contains("@" + u)) {
					uTags.add(u);                                             
				} 
			}     
			
			// Runs after both contains checks, so those checks see the text before any markup is
			// inserted.
			content = TextHelper.searchAndInsertTags(content);
			
		} else {
			// With no text, every hashtag and user tag goes to the appended lines.
			content = "";
			if (hashtags.size() > 0) {
				hTags = new ArrayList<String>(hashtags);
			}
			if (tags.size() > 0) {
				uTags = new ArrayList<String>(tags);
			}
		}
		
		// Hashtags go on one new line, joined by single spaces with none trailing: [a, b] gives
		// "\n" + link(#a) + " " + link(#b). The size check keeps the last-item step from reading
		// index -1.
		if (hTags.size() > 0 ) {                        
			content += "\n";
			
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < (hTags.size() - 1); i++) {
				String h = hTags.get(i);
				//create the tappable string
				sb.append("<font color=#88C2E2><a href='SearchActivity://hashtag/");
				// The name is HTML-escaped in both the link target and the visible text so it
				// cannot break the markup.
				sb.append(TextUtils.htmlEncode(h));
				sb.append("'>");
				sb.append(TextUtils.htmlEncode("#"+h));
				sb.append("</a></font>");	
				
				sb.append(" ");
			}
			
			//append the last link without extra text
			String h = hTags.get(hTags.size()-1);
			//create the tappable string
			sb.append("<font color=#88C2E2><a href='SearchActivity://hashtag/");
			sb.append(TextUtils.htmlEncode(h));
			sb.append("'>");
			sb.append(TextUtils.htmlEncode("#"+h));
			sb.append("</a></font>");
			
			content += sb.toString();
		}
		
		// User tags get their own line after the hashtag line, in the same format.
		if (uTags.size() > 0) {				
			content += "\n";
			
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < (uTags.size() - 1); i++) {
				String u = uTags.get(i);
				//create the tappable string
				sb.append("<font color=#88C2E2><a href='PublicProfileActivity://");
				sb.append(TextUtils.htmlEncode(u));
				sb.append("'>");
				// The "@" is added only to the visible text; the link target above keeps the name
				// as stored.
				if (!u.contains("@")) u = "@"+u;
				sb.append(TextUtils.htmlEncode(u));
				sb.append("</a></font>");
				
				sb.append(" ");
			}
			
			//append the last link without extra text
			String u = uTags.get(uTags.size() - 1);
			//create the tappable string
			sb.append("<font color=#88C2E2><a href='PublicProfileActivity://");
			sb.append(TextUtils.htmlEncode(u));
			sb.append("'>");
			if (!u.contains("@")) u = "@"+u;
			sb.append(TextUtils.htmlEncode(u));
			sb.append("</a></font>");
			
			content += sb.toString();
		}  
		
		// Runs on the fully assembled text, tag lines included.
		taggedContent = TextHelper.makeRawLinksClickable(content);
		 
	}
	
	/**
	 * Get the associated hashttags for the post
	 * @return an array list of hashtags
	 */
	public ArrayList<String> getHashtags() {
		return this.hashtags;
	}
	
	/**
	 * Set the array of hashtags
	 * @param newHashtags
	 */
	public void setHashtags(ArrayList<String> newHashtags) {
		this.hashtags = newHashtags;
	}
	
	/**
	 * Get the tags associated with the post
	 * @return an array list of usernames
	 */
	public ArrayList<String> getTags() {
		return this.tags;
	}
	
	/**
	 * Whenever the user untags a user from their post,
	 * the tag should be removed from their post 
	 * @param userToRemove
	 */
	public void updateUserTags(String userToRemove) {
		//remove the untagged user from the tag list
		for(int i = 0; i < this.tags.size(); i++) {
			// equals is case-sensitive and only the first match is removed. taggedContent, if
			// already built, still shows the old tag.
			if(this.tags.get(i).equals(userToRemove)) {
				this.tags.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Flag to indicate that a post can be deleted
	 * @return true if it can be deleted, false otherwise
	 */
	public boolean canDelete() {
		return this.can_delete == 1 ? true : false;
	}
	
	/**
	 * Indicates that the logged in user is tagged in this post
	 * @return
	 */
	public boolean isTagged() {
		return this.is_tagged;
	}
	
	/**
	 * Get a subset of user likes for this image
	 * @return an ArrayList of Like objects
	 */
	public ArrayList<Like> getLikeSample() {
		// Returns the live list; changes made by the caller alter this post.
		return this.activity.likes.sample;
	}
	
	/**
	 * Get a subset of user comments for this image
	 * @return an ArrayList of Comment objects
	 */
	public ArrayList<Comment> getCommentSample() {
		return this.activity.comments.sample;
	}
	
	/**
	 * Get the number of likes for this image
	 * @return
	 */
	public int getNumLikes() {
		return this.activity.likes.num_likes;
	}
	
	/**
	 * Get the number of comments for this image
	 * @return
	 */
	public int getNumComments() {
		return this.activity.comments.num_comments;
	}
	
	/**
	 * Get the number of shares for this image
	 * @return
	 */
	public int getNumShares() {
		return this.activity.num_shares;
	}
	
	/**
	 * Find out whether or not this image is
	 * under the spotlight
	 * @return
	 */
	public boolean isSpotlight() {
		return this.spotlighted == 0 ? false :  true;
	}
	
	/**
	 * Find out is the current user liked this images
	 * @return true if user liked, false otherwise
	 */
	public boolean isLiked() {
		return this.activity.likes.liked == 0 ? false : true;
	}
	
	/**
	 * Set the status of a like
	 * @param flag 1 for LIKE, 0 for UNLIKE
	 */
	public void setUserLike(int flag) {
		// The count moves on every call, even if the like state is already the one asked for, so
		// call only on a real change.
		if(flag == LIKE) {
			incrementLikes();
			activity.likes.liked = 1;
		} else {
			decrementLikes();
			activity.likes.liked = 0;
		}
	}
	
	/**
	 * Increase the number of likes by 1 
	 */
	public void incrementLikes() {
		this.activity.likes.num_likes = ++this.activity.likes.num_likes;
	}
	
	/**
	 * Decrease the number of likes by 1
	 */
	public void decrementLikes() {
		// Not clamped: decrementing from 0 gives -1.
		this.activity.likes.num_likes = --this.activity.likes.num_likes;
	}
	
	/**
	 * Increase the number of comments by 1
	 */
	public void incrementComments() {
		this.activity.comments.num_comments = ++this.activity.comments.num_comments;
	}
	
	/**
	 * Decrease the number of comments by 1
	 */
	public void decrementComments() {
		this.activity.comments.num_comments = --this.activity.comments.num_comments;
	}
	
	/**
	 * Find out if the user has reported this image.
	 * @return
	 */
	public boolean isReported() {
		return this.activity.reported == 0 ? false : true;
	}
	
	/**
	 * Internally, mark this post as reported
	 */
	public void markReported() {
		this.activity.reported = 1;
	}
	
	/**
	 * Increase the number of shares for this image
	 * by 1
	 */
	public void incrementShares() {
		this.activity.num_shares = ++this.activity.num_shares;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the read order in Post(Parcel) field for field.
		out.writeInt(this.id);
		out.writeString(this.title);
		out.writeString(this.username);
		out.writeString(this.location);
		out.writeString(this.date);
		out.writeString(this.thumb_img);
		out.writeString(this.full_img);
		out.writeString(this.content);
		// Lists go through Java serialization and are cast back to ArrayList on read.
		out.writeSerializable(this.hashtags);
		out.writeSerializable(this.tags);
	}
	
	/**
	 * Fields not written (activity, media, user data, flags) are left null or 0 in the copy, not
	 * the constructor defaults.
	 */
	public Post(Parcel in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.username = in.readString();
		this.location = in.readString();
		this.date = in.readString();
		this.thumb_img = in.readString();
		this.full_img = in.readString();
		this.content = in.readString();
		this.hashtags = (ArrayList<String>) in.readSerializable();
		this.tags = (ArrayList<String>) in.readSerializable();
	}
	
	/**
	 * Post reads and writes these private fields directly, which nesting allows.
	 */
	public static class PostActivity {
		
		//related to likes
		private likeData likes;
		
		//related to comments
		private commentData comments;
		
		//related to shares
		private int num_shares;
		
		//has the user reported an image
		private int reported;
		
		public PostActivity() {
			this.likes = new likeData();
			this.comments = new commentData();
			this.num_shares = 0;
			this.reported = 0;
		}
		
		public static class likeData {
			private int liked;
			private int num_likes;
			private ArrayList<Like> sample;
			
			public likeData() {
				this.liked = 0;
				this.num_likes = 0;
				this.sample = new ArrayList<Like>();
			}
		}
		
		public static class commentData {
			private int num_comments;
			private ArrayList<Comment> sample;
			
			public commentData() {
				this.num_comments = 0;
				this.sample = new ArrayList<Comment>();
			}
		}
		
	}
	
	/**
	 * Inner, not static, so an instance needs an enclosing Post.
	 */
	public class Media {
		private String type;
		private String url;
		private AspectRatio aspect_ratio;
		
		public Media() {
			this.type = "";
			this.url = "";
			this.aspect_ratio = new AspectRatio();
		}
		
		public String getType() {
			return this.type;
		}
		
		public String getUrl() {
			return this.url;
		}
		
		public AspectRatio getAspectRatio() {
			return this.aspect_ratio;
		}
	}
	
	public class AspectRatio {
		private int x;
		private int y;
		
		/**
		 * Both default to 0, so check y before dividing x by y.
		 */
		public AspectRatio() {
			this.x = 0;
			this.y = 0;
		}
		
		public int getX() {
			return this.x;
		}
		
		public int getY() {
			return this.y;
		}
	}
}
