package com.teltaria.spotlight;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;

import co.vuid.spotlight.R;

import com.android.volley.toolbox.ImageLoader;
import com.aviary.android.feather.FeatherActivity;
import com.facebook.widget.FacebookDialog;
import com.teltaria.adapters.PhotoPickerAdapter;
import com.teltaria.models.Draft;
import com.teltaria.models.TagsTuple;
import com.teltaria.networking.NetworkConfig;
import com.teltaria.networking.NewPostManager;
import com.teltaria.util.Constants;
import com.teltaria.util.TextHelper;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes a new post, or edits the Draft passed as "DRAFT". NewPostManager sends it and answers
 * through canPostHandler, postToFacebook and leaveActivity.
 */
public class WritePostActivity extends BaseActivity {

	// request codes of PhotoPickerAdapter, and the photo editor's
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PICTURE = 2;
	private static final int EDIT_PICTURE = 3;

	private NewPostManager manager;
	private EditText title;
	private EditText content;
	private EditText location;
	private Switch anonymous;
	private ImageView preview;
	private GridView picker;
	private boolean hasImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_post);

		// BaseActivity gives this screen no custom action bar view
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		ab.setTitle("Write Post");

		title = (EditText)findViewById(R.id.write_post_title);
		content = (EditText)findViewById(R.id.write_post_content);
		location = (EditText)findViewById(R.id.write_post_location);
		anonymous = (Switch)findViewById(R.id.write_post_anonymous);
		preview = (ImageView)findViewById(R.id.write_post_preview);
		picker = (GridView)findViewById(R.id.write_post_picker);
		picker.setAdapter(new PhotoPickerAdapter(this));

		manager = new NewPostManager(this, SpotlightApp.AuthToken);

		// PostListAdapter may pass a Post here; only a Draft is edited
		Parcelable extra = getIntent().getParcelableExtra("DRAFT");
		if (extra instanceof Draft) {
			Draft d = (Draft)extra;
			manager.markDraft(d);
			title.setText(d.getTitle());
			content.setText(d.getContent());
			location.setText(d.getLocation());
			anonymous.setChecked(d.isAnonymous());
			if (!TextUtils.isEmpty(d.getThumbUrl())) {
				ImageCacheManager.getInstance().getImageLoader().get(d.getThumbUrl(), ImageLoader.getImageListener(preview, 0, 0));
			}
		}

		if (userIsAuthorized()) {
			manager.canPost();
		}
	}

	// answer of NewPostManager.canPost(): drafts stay allowed when the quota is used up
	public void canPostHandler(boolean isAllowed) {
		if (!isAllowed) {
			findViewById(R.id.write_post_quota).setVisibility(View.VISIBLE);
			findViewById(R.id.write_post_publish).setEnabled(false);
		}
	}

	public void togglePicker(View v) {
		SpotlightApp.hideKeyboard();
		picker.setVisibility(picker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void publish(View v) {
		fillPost();
		manager.uploadPost();
	}

	public void saveDraft(View v) {
		fillPost();
		manager.uploadDraft(hasImage);
	}

	// new lists each time: the draft's lists are shared with the original that edits are compared to
	private void fillPost() {
		String text = content.getText().toString();
		TagsTuple tags = TextHelper.extractTags(text);

		manager.newPost.setTitle(title.getText().toString());
		manager.newPost.setContent(text);
		manager.newPost.setLocation(location.getText().toString());
		manager.newPost.setAnonymous(anonymous.isChecked() ? Draft.ANONYMOUS : Draft.PUBLIC);
		manager.newPost.setHashtags(new ArrayList<String>(tags.hashtags));
		manager.newPost.setTags(new ArrayList<String>(tags.usertags));
	}

	// called once the post is created; the screen closes right after, so nothing waits here
	public void postToFacebook(int postId) {
		mp.track(Constants.MP_CREATED_POST, null);

		if (FacebookDialog.canPresentShareDialog(this)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(NetworkConfig.WEB_ROOT + "/post/" + postId)
					.setName(manager.newPost.getTitle())
					.setDescription(manager.newPost.getContent())
					.build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PICTURE) {
			// the photo goes through the crop screen, whose result comes back as SELECT_PICTURE
			Intent cropIntent = new Intent(this, CropActivity.class);
			cropIntent.putExtra("path", data.getStringExtra("croppedImagePath"));
			cropIntent.putExtra("rotation", data.getIntExtra("rotate", 0));
			cropIntent.putExtra("aspect_ratio", Constants.SQUARE_IMAGE);
			startActivityForResult(cropIntent, SELECT_PICTURE);
		} else if (requestCode == SELECT_PICTURE) {
			// the photo editor hands the cropped picture back in place
			Uri picture = Uri.fromFile(new File(data.getStringExtra("croppedImagePath")));
			startActivityForResult(new Intent(this, FeatherActivity.class).setData(picture).putExtra("output", picture), EDIT_PICTURE);
		} else if (requestCode == EDIT_PICTURE) {
			String path = data.getData().getPath();
			manager.setImagePath(path);
			hasImage = true;
			preview.setImageBitmap(CropActivity.decodeScaledBitmapFromSdCard(path, preview.getWidth(), preview.getHeight()));
			picker.setVisibility(View.GONE);
		}
	}
}
