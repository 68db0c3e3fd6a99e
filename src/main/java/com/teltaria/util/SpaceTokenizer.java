package com.teltaria.util;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokens are words between spaces or line breaks. Only a word starting with "@" is completed: its
 * token is the name after the "@", which is what UserListAdapter's filter matches, and the "@"
 * stays in the text. Any other word gives an empty token, so nothing is suggested for it.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0 && !Character.isWhitespace(text.charAt(i - 1)))
			i--;
		return (i < cursor && text.charAt(i) == '@') ? i + 1 : cursor;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && !Character.isWhitespace(text.charAt(i)))
			i++;
		return i;
	}

	/**
	 * The picked name comes as "@name" and replaces only the token after the "@", so its "@" is
	 * dropped here. Example: "@jo" completed with "@john" reads "@john ".
	 */
	@Override
	public CharSequence terminateToken(CharSequence text) {
		String name = text.toString();
		if (name.startsWith("@"))
			name = name.substring(1);
		return name + " ";
	}
}
