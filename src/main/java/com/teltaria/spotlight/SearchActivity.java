/*
 * Drives a search screen with four result lists: keyword posts, people, hashtags, and the posts
 * under one chosen hashtag. Each list has its own adapter and its own slot in the offsets,
 * finished and fetchingMore lists, which are indexed by the tab constants. performSearch loads the
 * first page for the current tab, and the list's scroll listener then asks for later pages using
 * the stored query and offset. The response callbacks append results and call updateStates, which
 * advances the offset and marks a list finished. Picking a hashtag swaps the tabs for that
 * hashtag's posts, and back returns to the hashtag list.
 */
package com.teltaria.spotlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltaria.adapters.HashtagListAdapter;
import com.teltaria.adapters.PostListAdapter;
import com.teltaria.adapters.UserListAdapter;
import com.teltaria.models.Hashtag;
import com.teltaria.models.MiniUser;
import com.teltaria.models.Post;
import com.teltaria.networking.MiscManager;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.PostManager;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.Constants;
import com.teltaria.util.DownloadCompleteReceiver;
import com.teltaria.views.Share;
import com.teltaria.volleyhelper.NetworkErrorListener;
import com.teltaria.volleyhelper.RequestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {
	
	private static final String LOG_TAG = SearchActivity.class.getSimpleName();
	
	/**
	 * Request path prefixes; the keyword query, or a chosen hashtag's name and id, is appended to
	 * form a path, e.g. "/search/" + "red_car".
	 */
	private static final String KEYWORD_BASE_PATH = "/search/";
	private static final String HASHTAG_LIST_BASE_PATH = "/search/hashtag/";
	private static final String PEOPLE_BASE_PATH = "/search/users/";
	
	/**
	 * Tab ids double as indices into offsets, finished and fetchingMore, so they must stay 0 to 3
	 * to match those lists' four slots.
	 */
	private static final int KEYWORD = 0;
	private static final int PEOPLE = 1;
	private static final int HASHTAG_LIST = 2;
	private static final int HASHTAG_POSTS = 3;
	
	private RelativeLayout defaultBackground, hashtagHeaderContainer;
	private LinearLayout tabsContainer;
	private ImageView keywordIcon, peopleIcon, hashtagIcon;
	private TextView hashtagHeaderName, hashtagHeaderFreq;
	/**
	 * showKeyboard and hideKeyboard need onCreate to have run first.
	 */
	private EditText searchInput;
	/**
	 * One list view is shared by all four lists: the adapter set on it decides what is shown,
	 * while currentTab decides which request the scroll listener sends.
	 */
	ListView lv;
	
	private PostListAdapter pAdapter, hpAdapter;
	private UserListAdapter userAdapter;
	private HashtagListAdapter hAdapter;
	
	/**
	 * The last submitted query per tab, already with underscores, is reused by paging requests and
	 * restored into the input on a tab switch; hashtagPostPath holds the full path for the chosen
	 * hashtag's posts.
	 */
	private String baseServerPath, hashtagPostPath, keywordQuery, peopleQuery, hashtagQuery;

	private List<Integer> offsets;
	private List<Boolean> finished;
	private List<Boolean> fetchingMore;
	int currentTab;
	
	/**
	 * True while one hashtag's posts replace the tabs and input; onBackPressed checks it after the
	 * base activity's overlays.
	 */
	private boolean hashtagPostsShowing;
	private NetworkErrorListener errorListener;
	
	private DownloadCompleteReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		abTitle.setText("S e a r c h");
		
		includeTopTen();
		setNavigationDrawer();

		/** initializing views */
    	tabsContainer = (LinearLayout) findViewById(R.id.search_category_bar);
    	keywordIcon = (ImageView) findViewById(R.id.keyword_icon);
    	peopleIcon = (ImageView) findViewById(R.id.people_icon);
    	hashtagIcon = (ImageView) findViewById(R.id.hashtag_icon);
    	defaultBackground = (RelativeLayout) findViewById(R.id.default_background);
		searchInput = (EditText) findViewById(R.id.search_input);
		lv = (ListView) findViewById(R.id.search_listview);
		
		hashtagHeaderContainer = (RelativeLayout) findViewById(R.id.hashtag_post_list_header);
		hashtagHeaderName = (TextView) findViewById(R.id.hashtag_post_list_name);
		hashtagHeaderFreq = (TextView) findViewById(R.id.hashtag_post_list_frequency);
		
		errorListener = new NetworkErrorListener(this);
		
		// Arrays.asList gives fixed-size lists, so set works but add or remove would throw; each
		// starts with one slot per tab.
		offsets = Arrays.asList(0, 0, 0, 0);
		finished = Arrays.asList(false, false, false, false);
		fetchingMore = Arrays.asList(false, false, false, false);
		
		pAdapter = new PostListAdapter(this, R.layout.lv_post_item, getResources().getString(R.string.search_title), new ArrayList<Post>());
		userAdapter = new UserListAdapter(this, R.layout.lv_user_item);
		hAdapter = new HashtagListAdapter(this, R.layout.lv_hashtag_item);
		hpAdapter = new PostListAdapter(this, R.layout.lv_post_item, getResources().getString(R.string.search_title), new ArrayList<Post>());
		currentTab = KEYWORD;
		
		// A launch with a data string goes straight to a hashtag search; otherwise the keyword tab
		// starts with the keyboard shown.
		if (getIntent().getDataString() != null) {
			String data = getIntent().getDataString().replace("SearchActivity://", "");
			loadLinkedSearch(data);
		} else {
			showKeyboard(this);
			hashtagPostsShowing = false;
			baseServerPath = KEYWORD_BASE_PATH;
		}
		
		// Listeners are attached only after the views and the paging lists exist, since the scroll
		// listener reads both.
		initListeners();
		
		receiver = new DownloadCompleteReceiver(this);
	}
	

	private void loadLinkedSearch(String data) {
		// Takes the second slash-separated segment, so after the prefix is removed "x/cats" gives
		// "cats"; data with no slash throws ArrayIndexOutOfBoundsException.
		hashtagQuery = data.split("/")[1];
		Toast.makeText(this, "search tag: " + hashtagQuery, Toast.LENGTH_SHORT).show();
		// switchTab runs before performSearch so that currentTab and baseServerPath are the
		// hashtag ones; setTabSelected also puts hashtagQuery into the input, which performSearch
		// then reads back.
		switchTab(HASHTAG_LIST, currentTab);
		hashtagPostsShowing = false;
		performSearch();
	}
	
	
	public void tabOnClick(View v) {
		switch (v.getId()) {
		case R.id.keyword_tab:
			switchTab(KEYWORD, currentTab);
			break;
		case R.id.people_tab:
			switchTab(PEOPLE, currentTab);
			break;
		case R.id.hashtag_tab:
			switchTab(HASHTAG_LIST, currentTab);
			break;
		}
	}

	
	/**
	 * Choosing the tab already shown does nothing, so its input text and adapter stay as they are.
	 */
	public void switchTab(int newTab, int oldTab) {
    	if (newTab != oldTab) {
    		setTabUnselected(oldTab);
    		setTabSelected(newTab);
    	}
    }

    
    /**
     * Any value other than KEYWORD or PEOPLE resets the hashtag icon, HASHTAG_POSTS included.
     */
    public void setTabUnselected(int oldTab) {
    	if (oldTab == KEYWORD) {
    		keywordIcon.setImageResource(R.drawable.keyword);
    	} else if(oldTab == PEOPLE) {
    		peopleIcon.setImageResource(R.drawable.person);
    	} else {
    		hashtagIcon.setImageResource(R.drawable.hashtag);
    	}
    }
    
    
    /**
     * Restores the tab's last query into the input and attaches its adapter, so switching back
     * shows the earlier results without a new request; any value other than KEYWORD or PEOPLE
     * picks the hashtag list.
     */
    public void setTabSelected(int newTab) {  	
    	if (newTab == KEYWORD) {
    		keywordIcon.setImageResource(R.drawable.keyword_s);
    		searchInput.setHint(R.string.keyword_hint);
        	searchInput.setText(keywordQuery);
        	baseServerPath = KEYWORD_BASE_PATH;
        	lv.setAdapter(pAdapter);
    	} else if(newTab == PEOPLE) {
    		peopleIcon.setImageResource(R.drawable.person_s);
    		searchInput.setHint(R.string.people_hint);
        	searchInput.setText(peopleQuery);
        	baseServerPath = PEOPLE_BASE_PATH;
        	lv.setAdapter(userAdapter);
    	} else {
    		hashtagIcon.setImageResource(R.drawable.hashtag_s);
    		searchInput.setHint(R.string.hashtag_hint);
        	searchInput.setText(hashtagQuery);
        	baseServerPath = HASHTAG_LIST_BASE_PATH;
        	lv.setAdapter(hAdapter);        	
    	} 	
    	currentTab = newTab;
    }
    

	/**
	 * The input gets focus first, because the soft keyboard is only shown for a focused view.
	 */
	public void showKeyboard(Context c) {
		if (!searchInput.hasFocus()) {
			searchInput.requestFocus();
		}
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	public void hideKeyboard(Context c) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}
	
	
	private void initListeners() {
		 searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // A search action on an empty input is left unhandled, and returning false lets
	            // the editor apply its default behaviour.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH && (!searchInput.getText().toString().equals(""))) {
	            	performSearch();
	                handled = true;
	            }
	            return handled;
	        }  
		 });
		 
		 
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Nothing is sent while a page for this list is in flight or once the list is
	            // finished, so fast scrolling asks only once per page.
	            if (!fetchingMore.get(currentTab) && !finished.get(currentTab)) {
	            	// if fewer than 12 items remain from the first visible one, fetch more data
		            if ((totalItemCount > 0 && (totalItemCount - firstVisibleItem) < 12)) {	
		            	
		            	switch (currentTab) {
		            	case KEYWORD:
		            		// Paging uses the stored query and offset rather than the input text,
		            		// so unsubmitted edits don't change the next page; the adapter passed
		            		// last tags the request so it can be cancelled.
		            		PostManager.getPosts(baseServerPath + keywordQuery, offsets.get(KEYWORD), -1,
		            				createGetPostsCallback(KEYWORD), createErrorListener(KEYWORD), pAdapter);
		            		break;
		            	case PEOPLE:
		            		ProfileManager.getUsers(peopleQuery, offsets.get(PEOPLE), createGetUsersCallback(),
		            				createErrorListener(PEOPLE), userAdapter);
		            		break;
		            	case HASHTAG_LIST:
		            		MiscManager.getHashtags(hashtagQuery, offsets.get(currentTab), createGetHashtagsCallback(),
		            				createErrorListener(HASHTAG_LIST), hAdapter);
		            		break;
		            	case HASHTAG_POSTS:
		            		PostManager.getPosts(hashtagPostPath, offsets.get(HASHTAG_POSTS), -1, createGetPostsCallback(HASHTAG_POSTS),
		            				createErrorListener(HASHTAG_POSTS), hpAdapter);
		            		break;
		            	}
		            	
		                // Cleared in updateStates when a page arrives, by the error listener when it
		                // fails, and when a new search or onStop cancels it.
		                fetchingMore.set(currentTab, true);
		            }
	            }
	        }
		});
	}
	
	
	/**
	 * Spaces become underscores, so "red car" is sent as "red_car". The adapter is cleared and the
	 * offset reset to 0, so the first page counts from zero. A list's requests are tagged with its
	 * adapter, so the pages still coming for the previous query are cancelled.
	 */
	private void performSearch() { // fetches the first page of results for the current tab
		String query = searchInput.getText().toString().replace(" ", "_");
		if (currentTab == KEYWORD) {
    		// The cancel happens before the new request is added, so only earlier pages for this
    		// list are dropped.
    		RequestManager.getRequestQueue().cancelAll(pAdapter);
    		PostManager.getPosts(baseServerPath + query, 0, -1, 
    				createGetPostsCallback(KEYWORD), errorListener, pAdapter);
    		keywordQuery = query;
    		pAdapter.clearPosts();
    		lv.setAdapter(pAdapter);
    	} else if (currentTab == PEOPLE) {
    		RequestManager.getRequestQueue().cancelAll(userAdapter);
    		ProfileManager.getUsers(query, 0, createGetUsersCallback(), errorListener, userAdapter);
    		peopleQuery = query;
    		userAdapter.clearUsers();
    		lv.setAdapter(userAdapter);
    	} else if (currentTab == HASHTAG_LIST) {
    		RequestManager.getRequestQueue().cancelAll(hAdapter);
    		MiscManager.getHashtags(query, 0, createGetHashtagsCallback(),
    				errorListener, hAdapter);
    		hashtagQuery = query;
    		hAdapter.clearHashtags();
    		lv.setAdapter(hAdapter);
    	}
		
		// The callback runs after these resets, so a first page of 20 posts leaves the offset at
		// 20; the first page itself is not marked in flight.
		offsets.set(currentTab, 0);
		finished.set(currentTab, false);
		fetchingMore.set(currentTab, false);
		defaultBackground.setVisibility(View.GONE);
		searchInput.clearFocus();
		hideKeyboard(this);
	}

	
	/**
	 * Swaps the tabs and input for a header and the chosen hashtag's posts. It resets that list's
	 * paging state and drops any earlier hashtag's pending pages before the first request;
	 * onBackPressed undoes the view changes.
	 */
	public void showHashtagSearchList(Integer hashtagId, String hashtag, int frequency) {	
		tabsContainer.setVisibility(View.GONE);
		searchInput.setVisibility(View.GONE);
		hashtagPostsShowing = true;
		currentTab = HASHTAG_POSTS;
		offsets.set(currentTab, 0);
		finished.set(currentTab, false);
		fetchingMore.set(currentTab, false);
		RequestManager.getRequestQueue().cancelAll(hpAdapter);
		hpAdapter.clearPosts();
		
		// Only a frequency of exactly 1 is singular, so 0 reads "0 posts".
		String s = frequency == 1 ? " post" : " posts";
		hashtagHeaderContainer.setVisibility(View.VISIBLE);
		hashtagHeaderName.setText("#" + hashtag);
		hashtagHeaderFreq.setText(Integer.toString(frequency) + s);
		// E.g. hashtag "cats" with id 7 gives "/search/hashtag/cats/7".
		hashtagPostPath = HASHTAG_LIST_BASE_PATH + hashtag + "/" + hashtagId;
		PostManager.getPosts(hashtagPostPath, offsets.get(currentTab), -1, 
    			createGetPostsCallback(currentTab), errorListener, hpAdapter);
		
		lv.setAdapter(hpAdapter);
	}
	
	
	/**
	 * Report is always offered, while Delete and Untag appear only when the post allows them.
	 * Because the item order varies, the choice is matched by its label rather than by position.
	 */
	public void showMoreDialog(final Post post) {
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("Report");
		if (post.canDelete()) {
			items.add("Delete");
		}
		if (Constants.isUserTagged(post)) {
			items.add("Untag");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String item = items.get(which).toString();
		    	if (item.equals("Report")) {
		    		PostManager.reportPost(post.getId(), errorListener, SearchActivity.this);
			        post.markReported();
			        Toast.makeText(SearchActivity.this, "Reported", Toast.LENGTH_SHORT).show();
		    	} else if (item.equals("Delete")) {
		    		PostManager.deletePostActivity(PostManager.POST, post.getId(), errorListener, SearchActivity.this);
		    		// Only the two post lists remove the post locally; on other tabs the server
		    		// request still goes out.
		    		switch (currentTab) {
		    		case KEYWORD:
		    			pAdapter.deletePost(post.getId());
		    			break;
		    		case HASHTAG_POSTS:
		    			hpAdapter.deletePost(post.getId());
		    			break;
		    		}
		    		Toast.makeText(SearchActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
		    	} else if (item.equals("Untag")) {
		    		PostManager.deletePostActivity(PostManager.TAG, post.getId(), errorListener, SearchActivity.this);
		    		Toast.makeText(SearchActivity.this, "Untagged", Toast.LENGTH_SHORT).show();
		    	}
		        dialog.dismiss();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	
	public void recordShare(String shareType) {
		// The shared post is updated in the current post list by Share.id before the share is
		// sent; other tabs only send.
		switch (currentTab) {
		case KEYWORD:
			pAdapter.updateShares(Share.id);
			break;
		case HASHTAG_POSTS:
			hpAdapter.updateShares(Share.id);
			break;
		}
		PostManager.recordShare(Share.id, shareType, errorListener, this);
	}

	
	/**
	 * Adds the page size to the offset, so the next request starts after the last item received,
	 * and a page shorter than the list's block size marks it finished. E.g. with a block size of
	 * 20, pages of 20, 20 and 7 give offsets 20, 40 and 47 and end paging; an empty page also ends
	 * it.
	 */
	private void updateStates(int size, int tab) {
		int prevOffset = offsets.get(tab);
		offsets.set(tab, prevOffset + size);
		fetchingMore.set(tab, false);
		int normalSize = 0;
		switch (tab) {
		case KEYWORD:
			normalSize = NetworkConfig.POST_LIST_BLOCK_SIZE;
			break;
		case PEOPLE:
			normalSize = NetworkConfig.USER_BLOCK_SIZE;
			break;
		case HASHTAG_LIST:
			normalSize = NetworkConfig.HASHTAG_BLOCK_SIZE;
			break;
		case HASHTAG_POSTS:
			normalSize = NetworkConfig.POST_LIST_BLOCK_SIZE;
    		break;
		}
		
		if (size < normalSize) {
        	finished.set(tab, true);
        }
	}

	
	@Override
	public void onBackPressed() {
		// Overlays from the base activity close first, then the hashtag post view, then the
		// drawer, and only then the activity itself.
		if (notifsShowing || showingCommentsLikes || showingImage) {
			super.onBackPressed();
		} else if (hashtagPostsShowing) {
			// Returns to the hashtag list without a request, since hAdapter still holds its
			// earlier results.
			currentTab = HASHTAG_LIST;
			tabsContainer.setVisibility(View.VISIBLE);
    		searchInput.setVisibility(View.VISIBLE);
    		hashtagHeaderContainer.setVisibility(View.GONE);
    		lv.setAdapter(hAdapter);
    		hashtagPostsShowing = false;
		} else if (navShowing) {
			toggleNav(null);
		} else {
			super.onBackPressed();
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// EMAIL_SHARE and GMAIL_SHARE both record "email". Only TWITTER_SHARE checks the result
    	// code, while the others record whatever the result.
    	if (requestCode == Share.EMAIL_SHARE) {
    		recordShare("email");
    	} else if (requestCode == Share.SMS_SHARE) {
    		recordShare("sms");
    	} else if (requestCode == Share.GMAIL_SHARE) {
    		recordShare("email");
		} else if (requestCode == Share.TWITTER_SHARE) {
			if (resultCode == Activity.RESULT_OK) { // tweet sent
				recordShare("twitter");
			}
		}
    }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// screen is resumed, with each register paired with one unregister.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels queued Volley requests tagged with this activity or one of its lists. Cancelled
		// requests deliver no callback, so no handler updates the list after stop, and no page is
		// left marked in flight.
		RequestManager.getRequestQueue().cancelAll(this);
		for (Object list : Arrays.asList(pAdapter, userAdapter, hAdapter, hpAdapter)) {
			RequestManager.getRequestQueue().cancelAll(list);
		}
		Collections.fill(fetchingMore, false);
	}
	
	
	/**
	 * The tab parameter is captured when the callback is created and shadows the field, so a page
	 * lands in the list that asked for it even if the user has switched tabs since. A null
	 * response ends paging for that list.
	 */
	private Response.Listener<com.teltaria.models.Response<List<Post>>> createGetPostsCallback(final int currentTab) {
		return new Response.Listener<com.teltaria.models.Response<List<Post>>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<List<Post>> response) {
				if (response != null) {
					List<Post> posts = response.getData();
					for (Post post: posts) { // for regex linking in caption/content
					     post.addTagsToContent();
					}
					
					switch (currentTab) {
		    		case KEYWORD:
		    			pAdapter.addAll(posts);
		    			break;
		    		case HASHTAG_POSTS:
		    			hpAdapter.addAll(posts);
		    			break;
		    		}
					
					updateStates(posts.size(), currentTab);
				} else {
					finished.set(currentTab, true);
				}	
			}
		};
	}
	
	
	/**
	 * Used only for paging requests: clears the tab's in-flight flag, so the next scroll asks
	 * again, then reports the error as usual.
	 */
	private Response.ErrorListener createErrorListener(final int tab) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fetchingMore.set(tab, false);
				errorListener.onErrorResponse(error);
			}
		};
	}
	
	
	/**
	 * Pages always go to userAdapter and the PEOPLE slot; a null response ends that list's paging.
	 */
	private Response.Listener<com.teltaria.models.Response<List<MiniUser>>> createGetUsersCallback() {
		return new Response.Listener<com.teltaria.models.Response<List<MiniUser>>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<List<MiniUser>> response) {
				if (response == null) {
	    			finished.set(PEOPLE, true);
	    		} else {
	    			List<MiniUser> users = response.getData();
	    			userAdapter.addAll(users);
	    			updateStates(users.size(), PEOPLE);
	    		}
			}
		};
	}
	
	
	/**
	 * Pages always go to hAdapter and the HASHTAG_LIST slot; a null response ends that list's
	 * paging.
	 */
	private Response.Listener<com.teltaria.models.Response<List<Hashtag>>> createGetHashtagsCallback() {
		return new Response.Listener<com.teltaria.models.Response<List<Hashtag>>>() {
			@Override
			public void onResponse(com.teltaria.models.Response<List<Hashtag>> response) {
				if (response == null) {
	    			finished.set(HASHTAG_LIST, true);
	    		} else {
	    			List<Hashtag> hashtags = response.getData();
	    			hAdapter.addAll(hashtags);
	    			updateStates(hashtags.size(), HASHTAG_LIST);
	    		}
			}
		};
	}
	
}
