package com.teltaria.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.android.volley.Response;
import com.teltaria.adapters.UserListAdapter;
import com.teltaria.fragments.CommentsLikesFragment;
import com.teltaria.models.MiniUser;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.ProfileManager;
import com.teltaria.util.SpaceTokenizer;
import com.teltaria.volleyhelper.NetworkErrorListener;

import java.util.List;

/**
 * While an "@" tag is typed, fetches the users matching the name after the "@" and hands them to
 * the adapter, whose filter then offers them. SpaceTokenizer decides what the tag is. Requests are
 * tagged with the fragment, which cancels them in onStop.
 */
public class TagTextWatcher implements TextWatcher {
	private UserListAdapter adapter;
	private CommentsLikesFragment fragment;
	private NetworkErrorListener errorListener;
	private SpaceTokenizer tokenizer = new SpaceTokenizer();

	public TagTextWatcher(UserListAdapter adapter, Activity activity, CommentsLikesFragment fragment) {
		this.adapter = adapter;
		this.fragment = fragment;
		errorListener = new NetworkErrorListener(activity);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int end = start + count;
		int tokenStart = tokenizer.findTokenStart(s, end);
		if (tokenStart < end) {
			String query = NetworkConfig.replaceChars(s.subSequence(tokenStart, end).toString());
			if (query.length() > 0 && NetworkConfig.isValidServerPath(query))
				ProfileManager.getUsers(query, -1, usersListener, errorListener, fragment);
		}
	}

	private Response.Listener<com.teltaria.models.Response<List<MiniUser>>> usersListener =
			new Response.Listener<com.teltaria.models.Response<List<MiniUser>>>() {
		@Override
		public void onResponse(com.teltaria.models.Response<List<MiniUser>> response) {
			if (response != null && response.getData() != null)
				adapter.addUserSuggestions(response.getData());
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
