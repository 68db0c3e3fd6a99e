/*
 * Dialog whose content is built in onCreate from the named asset: the file's full text goes into a
 * padded TextView inside a ScrollView, under the title set at construction.
 */
package com.teltaria.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltaria.spotlight.SettingsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows a title and the text of one asset file, scrollable. The file is read on the first show.
 * Dismissing lets SettingsActivity open a dialog again.
 */
public class SettingsDialog extends Dialog {
	private static final String LOG_TAG = "SettingsDialog";
	private String assetFile;

	public SettingsDialog(Activity activity, String title, String assetFile) {
		super(activity);
		this.assetFile = assetFile;
		setTitle(title);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on any dismissal of this dialog, so the flag is reset however the dialog
				// was closed.
				SettingsActivity.loadingDialog = false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(getContext());
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		try (InputStream in = getContext().getAssets().open(assetFile)) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token; an empty file has no token, hence the hasNext check that falls
			// back to an empty text.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			text.setText(scanner.hasNext() ? scanner.next() : "");
		} catch (IOException e) {
			// If opening or reading fails, the dialog still shows, with an empty text view.
			Log.e(LOG_TAG, "cannot read " + assetFile, e);
		}
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(text);
		setContentView(scroll);
	}
}
