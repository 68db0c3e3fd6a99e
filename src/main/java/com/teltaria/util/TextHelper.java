/*
 * Turns post text into HTML with clickable links for hashtags and user tags, and pulls those tags
 * out into a TagsTuple. It also makes plain web URLs clickable and builds resized image URLs.
 * searchAndInsertTags scans the text into plain segments and tags, then passes both lists to
 * insertTags, which HTML-escapes the segments and wraps each tag in a colored link.
 */
package com.teltaria.util;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;

import com.teltaria.models.TagsTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextHelper {
	
	private static final String LOG_TAG = "TextHelper";
	
	private static class Pair {
		public int start;
		public int end;
		
		public Pair(int s, int e) {
			start = s;
			end = e;
		}
	}

	/**
	 * A tag starts at '#' or '@' at the start of the text or after a space or newline, and runs to
	 * the next space, newline or end, marker included. A marker anywhere else stays plain text.
	 * For "hi #cat x" the segments are (0,3) and (7,9) and the tags are ["#cat"], giving "hi " +
	 * link + " x".
	 */
	public static String searchAndInsertTags(String content) {
		if (!content.contains("#") && !content.contains("@")) {
			return TextUtils.htmlEncode(content);
		}
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<Pair> indexPairs = new ArrayList<Pair>();
		int start = 0;
		int i = 0;
		int len = content.length();
		while(i <= len - 1) {
			if(content.charAt(i) != '#' && content.charAt(i) != '@') {
				
				i++;
			} 
			else {
				if ( i == 0 || content.charAt(i-1) == ' ' || content.charAt(i-1) == '\n') {
					StringBuilder b = new StringBuilder();
					indexPairs.add(new Pair(start, i));
					int curr = i;
					while (content.charAt(curr) != ' ' && content.charAt(curr) != '\n') {
						char currentChar = content.charAt(curr);
						b.append(currentChar);
						curr++;
						if(curr == len) {
							break;
						}
					}
					tags.add(b.toString());
					if (curr == len) {
						// When the tag reaches the end of the text, resetting i to start makes the
						// closing segment (start, start), which is empty, so nothing is appended
						// after the last tag.
						i = start;
						break;
					}
					i = curr;
					start = curr;
					continue;
				} else {
					i++;
					continue;
				}
			}
		}
		// There is always one more segment than tags; this last one covers the text after the
		// final tag.
		indexPairs.add(new Pair(start, i));
		return insertTags(indexPairs, tags, content);
	}
	
	/**
	 * Appends each segment escaped, then the next unused tag, so tags interleave with segments in
	 * order; the last segment finds the list empty and gets no link. Hashtags link to the search
	 * scheme and user tags to the profile scheme, both carrying the escaped tag with its marker.
	 */
	private static String insertTags(ArrayList<Pair> indexPairs, ArrayList<String> tags, String content) {
		StringBuilder builder = new StringBuilder();
		
		for (int j = 0; j < indexPairs.size(); j++) {
			Pair p = indexPairs.get(j);
			int pStart = p.start;
			int pEnd = p.end;
			builder.append(TextUtils.htmlEncode(content.substring(pStart, pEnd)));
			if (tags.size() > 0) {
				String currTag = tags.get(0);
				char tagType = currTag.charAt(0);
				StringBuilder linkBuilder = new StringBuilder();
				if (tagType == '#') {
					linkBuilder.append("<font color=#89c0e0><a href='SearchActivity://hashtag/");
				} else if (tagType == '@') {
					linkBuilder.append("<font color=#89c0e0><a href='PublicProfileActivity://");
				}
				String encodedTag = TextUtils.htmlEncode(currTag);
				linkBuilder.append(encodedTag).append("'>");
				linkBuilder.append(encodedTag).append("</a></font>");
				builder.append(linkBuilder.toString());
				tags.remove(0);
			}
		}
		return builder.toString();
	}
	
	public static TagsTuple extractTags(String content) {
		ArrayList<String> allTags = new ArrayList<String>();
		int len = content.length();
		int i = 0;
		while(i <= len - 1) {
			if(content.charAt(i) != '#' && content.charAt(i) != '@') {					
				i++;
			} 
			else {
				if ( i == 0 || content.charAt(i-1) == ' ' || content.charAt(i-1) == '\n') {
					StringBuilder b = new StringBuilder();
					int curr = i;
					while (content.charAt(curr) != ' ' && content.charAt(curr) != '\n') {
						b.append(content.charAt(curr));
						curr++;
						if(curr == len) {
							break;
						}
					}
					allTags.add(b.toString());
					i = curr;
				} else {
					i++;
					continue;
				}
			}
		}
		List<String> hashtags = new ArrayList<String>();
		List<String> usertags = new ArrayList<String>();
		for(String tag : allTags) {
			if(tag.contains("@")) {
				usertags.add(tag.replace("@", "").trim());
			} else {
				hashtags.add(tag.replace("#", "").trim());
			}
		}
		return new TagsTuple(hashtags, usertags);
	}
	
	public static CharSequence makeRawLinksClickable(String content) {
		// Newlines become <br /> before HTML parsing, which would otherwise collapse them. Matched
		// web URLs are then linked under the webactivity scheme prefix.
		SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(content.replace("\n", "<br />")));
		final Pattern urlPattern = Patterns.WEB_URL;
		Linkify.addLinks(ssb, urlPattern, "webactivity://");
		return ssb;
	}
	
	/**
	 * Inserts a square size after "upload", e.g. ".../upload/v1/a.jpg" with 200 gives
	 * ".../upload/w_200,h_200/v1/a.jpg". Only the first "upload" is split on; the rest is kept.
	 */
	public static String getResizeUrl(String url, int size) {
		String resizedImgUrl = url;
		if (url.contains("upload")) {
			String[] splitUrl = url.split("upload", 2);
			String picSize = "w_"+size+",h_"+size;
			resizedImgUrl = splitUrl[0] + "upload/" + picSize + splitUrl[1];
		}
		return resizedImgUrl;
	}
	
}
