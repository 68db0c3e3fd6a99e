/*
 * Lets the user crop an image file named in the launching intent, then saves the crop as a
 * timestamped file and returns its path to the caller. onCreate reads the path, rotation and
 * picture type from the intent. It locks the crop frame to 3:2 or 1:1 and loads a bitmap
 * downsampled to about the screen width. executeCrop compresses and writes the crop on a worker
 * thread, then goes back to the UI thread to set the result, dismiss the progress dialog and
 * finish. The static decode helpers decode the file twice to choose a power-of-two sample size
 * before allocating pixels.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import co.vuid.spotlight.R;

import com.edmodo.cropper.CropImageView;
import com.teltaria.util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CropActivity extends Activity {
	private static final String LOG_TAG = "CROP_ACTIVITY";

	private CropImageView cropView;
	private ImageView iv;
	private File fileLocation;
	private String imgPath;
	private int rotationInDegrees;
	private int pictureType;

	/********************************************************\
	|----------------------------------------------------------|
	 								ACTIVITY LIFECYCLE METHODS
	|----------------------------------------------------------|
	\********************************************************/	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SpotlightApp.setActivity(this);
		setContentView(R.layout.activity_crop);
		setActionBar();

		cropView = (CropImageView) findViewById(R.id.crop_view);

		// Must run before the frame and decode steps below, since they read pictureType, imgPath
		// and rotationInDegrees, which this call fills.
		getIntentData();

		// RECTANGULAR_IMAGE gets a 3:2 frame. Every other value gets a square.
		if (pictureType == Constants.RECTANGULAR_IMAGE) {
			cropView.setAspectRatio(3, 2);
		} else {
			cropView.setAspectRatio(1, 1);
		}
		cropView.setFixedAspectRatio(true);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display screen = wm.getDefaultDisplay();
		Point size = new Point();
		screen.getSize(size);

		int width = size.x;
		int height;

		// The target height for decoding: width for a square image, else two thirds of width. For
		// example, a width of 1080 gives a height of 720. This branch tests SQUARE_IMAGE while the
		// frame test tests RECTANGULAR_IMAGE, so any other type gets a square frame but a 3:2
		// decode target.
		if (pictureType == Constants.SQUARE_IMAGE) {
			height = width;
		} else {
			height = (int) Math.round((width * 2.0 / 3.0));	
		}


		File imgFile = new File(imgPath);
		if (imgFile.exists()) {
			// SET CROP IMAGE VIEW IMAGE
			Bitmap bm = decodeScaledBitmapFromSdCard(imgFile.getAbsolutePath(), width, height);
			cropView.setImageBitmap(bm);
			cropView.rotateImage(rotationInDegrees);
		}
	}

	/** Set options for action bar, i.e. background, layout, etc. **/
	private void setActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false);    // removes the 'icon' from the action bar
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View abView = getLayoutInflater().inflate(R.layout.ab_crop, null);
		ab.setCustomView(abView);
	}

	/** Get the image path, rotation and picture type of the image to be cropped **/
	private void getIntentData() {
		Intent i = getIntent();
		// getExtras() is null when the intent has no extras, so the caller must always send some;
		// a missing "path" falls back to an empty string.
		imgPath = i.getExtras().getString("path", "");
		rotationInDegrees = i.getIntExtra("rotation", 0);
		// Rotation defaults to 0 and picture type to SQUARE_IMAGE when the caller omits them.
		pictureType = i.getIntExtra("aspect_ratio", Constants.SQUARE_IMAGE);
	}

	public void onActionBackPressed(View v) {
		// Uses the standard back behaviour, so the caller gets RESULT_CANCELED because no result
		// was set.
		super.onBackPressed();
	}

	/** Perform the image cropping. **/
	public void executeCrop(View v) {
		
		// The indeterminate dialog stays up until one of the worker's UI-thread runnables
		// dismisses it.
		final ProgressDialog pd = ProgressDialog.show(this, "Please wait...", "Cropping Image...", true);
		pd.show();
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				Bitmap bm = cropView.getCroppedImage();

				FileOutputStream fos = null;

				try {
					// fileLocation is set on the worker thread before the success runnable is
					// posted, which then reads it to build the result.
					fileLocation = getImageFile();
					fos = new FileOutputStream(fileLocation);
					bm.compress(SpotlightApp.COMPRESS_FORMAT, SpotlightApp.COMPRESS_QUALITY, fos);

					// setResult, dismiss and finish touch the activity and its dialog, so they are
					// posted to the UI thread rather than called from the worker.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent();
							i.putExtra("croppedImagePath", fileLocation.getAbsolutePath());
							setResult(Activity.RESULT_OK, i);
							pd.dismiss();
							finish();
						}
					});
				} catch (FileNotFoundException e) {
					// Reached when the Pictures/Spotlight folder can't be created or the file
					// can't be opened; the caller gets RESULT_CANCELED with no path.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent returnIntent = new Intent();
							setResult(Activity.RESULT_CANCELED, returnIntent);
							pd.dismiss();
							finish();
						}
					});				
					e.printStackTrace();
				} finally {
					// fos is still null if the failure came before the stream was opened;
					// otherwise the stream is closed whether or not compress succeeded.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		thread.start();
	}

	/********************************************************\
	|----------------------------------------------------------|
									HELPER METHODS FOR IMAGES
	|----------------------------------------------------------|
	\********************************************************/	
	private File getImageFile() throws FileNotFoundException {
		File imageFile = null;         
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Spotlight");

		if (! storageDir.exists()){
			if (! storageDir.mkdirs()){
				throw new FileNotFoundException(storageDir.getPath());
			}
		}
		// Names are accurate only to the second, so two crops saved in the same second map to the
		// same file and the later one overwrites it; Locale.US keeps the digits ASCII.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		imageFile = new File(storageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

		return imageFile;
	}	

	public static Bitmap decodeScaledBitmapFromSdCard(String filePath, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The second pass returns the downsampled bitmap, or null if the file can't be decoded.
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 4000x3000 image and a 1080x720 request, halves are 2000 and 1500; at size 1 both exceed the
	 * request, so it doubles to 2; then 1000 is not above 1080, so it returns 2, which decodes to
	 * 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// An image already within both bounds gets 1, meaning no downsampling.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Loads the image off the UI thread at an 800x800 target, then applies the bitmap, the
	 * rotation and the fixed frame from the activity's fields. The weak reference lets the view be
	 * collected while the task runs.
	 */
	class RetrieveImage extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<CropImageView> cropViewReference;
		private String imgPath;

		RetrieveImage(String imgPath, CropImageView cropView) {
			this.imgPath = imgPath;
			cropViewReference = new WeakReference<CropImageView>(cropView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap b = null;

			File imgFile = new File(imgPath);
			if (imgFile.exists()) {
				b = decodeScaledBitmapFromSdCard(imgFile.getAbsolutePath(), 800, 800);
			}			
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null result, from a missing or undecodable file, leaves the view as it was.
			if (cropViewReference != null && result != null) {
				CropImageView cropView = cropViewReference.get();
				if (cropView == null) {
					return;
				}
				cropView.setImageBitmap(result);
				cropView.rotateImage(rotationInDegrees);
				if (pictureType == Constants.RECTANGULAR_IMAGE) {
					cropView.setAspectRatio(3, 2);
				} else {
					cropView.setAspectRatio(1, 1);
				}
				cropView.setFixedAspectRatio(true);
			}
		}
	}
}
