/*
 * Full-screen camera screen that shows a live CameraViewer preview, lets the user switch between
 * the back and front cameras, toggle the flash and take a picture, then saves it and returns its
 * path as the activity result. onResume builds a back-camera preview and enables an orientation
 * listener that keeps mOrientation as one of the EXIF orientation constants. onPause stops and
 * removes that preview. Each tap is routed by CameraDecisionListener. A capture flows through
 * mPicture into saveAndReturnImage, which rotates, scales and compresses the image, writes it,
 * stamps mOrientation into its EXIF data and finishes with RESULT_OK.
 */
package com.teltaria.spotlight;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.teltaria.views.CameraViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends Activity {
	private static final String LOG_TAG = "CAMERA_ACTIVITY";
	private static ImageView captureButton;
	private static ImageView reverseButton;
	private static ImageView flashButton;
	private static LinearLayout buttonContainer;
	private RelativeLayout cameraContainer;
	private CameraViewer mPreview;
	private boolean backCamShowing;
	/**
	 * Holds one of the four ORIENTATION_ constants; the orientation listener writes it and
	 * saveAndReturnImage reads it to choose the rotation and the EXIF tag.
	 */
	private int mOrientation;
	private OrientationEventListener orientationListener;
	private boolean flashOn;
	private boolean takingPicture;	//one shot at a time: the camera throws if asked again before the picture callback
	private float rotate = 0;	//lets us know how much to rotate the UI icons when rotating device
	private float flashRotate = 0;
	private static boolean DEBUG = false;
	/**
	 * Set by the picture callback and then used by saveAndReturnImage for the write, the EXIF
	 * update and the returned path.
	 */
	private File pictureFile;
	CameraDecisionListener camListener;
	
	public static final int POST_PICTURE = 0;
	public static final int PROFILE_PICTURE = 1;
	
	public static final int IMAGE_PREVIEW = 0;
	public static final int IMAGE_TAKEN = 1;
	
	//values match the EXIF orientation tags
	public static final int ORIENTATION_NORMAL = 1;
	public static final int ORIENTATION_ROTATE_270 = 8;
	public static final int ORIENTATION_ROTATE_180 = 3;
	public static final int ORIENTATION_ROTATE_90 = 6;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpotlightApp.setActivity(this);
		
		//deal with camera button by setting full screen/fullscreen back
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //ye olde method
	        // Before Jelly Bean the window flag hides the status bar; from Jelly Bean on, the
	        // decor view's SYSTEM_UI_FLAG_FULLSCREEN does this, and the action bar is hidden as
	        // well.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
		     View decorView = getWindow().getDecorView();
		     int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		      
		     decorView.setSystemUiVisibility(uiOptions);
		     
			 //hide actonbar
			 ActionBar actionBar = getActionBar();
		     actionBar.hide();
		}
		
		boolean hasCamera = checkCameraHardware(this);
		
		// When the device reports no camera, no layout is inflated and none of the view fields or
		// the click listener are set.
		if(hasCamera) {
			setContentView(R.layout.activity_camera);
			cameraContainer = (RelativeLayout)findViewById(R.id.camera_preview);
			buttonContainer = (LinearLayout)findViewById(R.id.camera_button_container);
			//will make a click listener that tells whether button is clicked
			//based on ID
			reverseButton = (ImageView)findViewById(R.id.camera_top_button);
			captureButton = (ImageView)findViewById(R.id.camera_middle_button);
			flashButton = (ImageView)findViewById(R.id.camera_bottom_button);
			// One listener instance serves all three buttons and tells them apart by view id.
			camListener = new CameraDecisionListener();
			reverseButton.setOnClickListener(camListener);
			captureButton.setOnClickListener(camListener);
			flashButton.setOnClickListener(camListener);
			
			flashOn = false;
			// Starts with the values the orientation listener assigns for readings from 225 to 314
			// degrees, until the first sensor reading arrives.
			mOrientation = ORIENTATION_ROTATE_90;
			rotate = 0;
			flashRotate = 0;
		
		}
		

		
	}
	
	private class CameraDecisionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.camera_top_button) {
				//reverse camera
				reverseCamera();		
			}
			else if(v.getId() == R.id.camera_middle_button) {
				//take picture
					if (mPreview.getCam() != null && !takingPicture) {
						// The flag is set before the request and is reset only when a preview is
						// rebuilt in reverseCamera or onResume, so further taps are ignored once a
						// capture has started.
						takingPicture = true;
						// Shutter and raw callbacks are null, so only the JPEG callback mPicture
						// receives data, as compressed JPEG bytes.
						mPreview.getCam().takePicture(null, null, mPicture);
					}

			}
			else if(v.getId() == R.id.camera_bottom_button) {
				//turn flash on if needed
				toggleFlash();				
			}
		}
		
	}
	
	private void reverseCamera() {
		// facing is read before backCamShowing flips: with the back camera showing, the new
		// preview opens the front one, and the other way round.
		int facing = backCamShowing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		//remove old cam preview
		backCamShowing = !backCamShowing;
		// The old preview is stopped and detached from the container before a CameraViewer for the
		// other side is created.
		mPreview.stop();
		cameraContainer.removeView(mPreview);
		mPreview = null;

		//add new cam preview
		mPreview = new CameraViewer(this, facing, CameraViewer.LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 makes the preview the first child drawn, so the buttons added by the layout stay
		// on top of it.
		cameraContainer.addView(mPreview, 0, previewLayoutParams);
		takingPicture = false;

	}

	/**
	 * Does nothing, not even a toast, when the device reports no flash, when no camera is showing
	 * (switched to a side the phone has no camera on) or when the camera showing has no flash (no
	 * "on" mode, as on most front cameras). flashOn flips only after the new parameters are
	 * applied to the camera.
	 */
	private void toggleFlash() {
		PackageManager manager = getPackageManager();
		if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mPreview.getCam() != null) {
			Camera cam = mPreview.getCam();
			Camera.Parameters params = cam.getParameters();
			if (params.getSupportedFlashModes() == null || !params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON)) {
				return;
			}
			
			// Any rotation animation left on the flash icon is cleared before its image changes.
			flashButton.clearAnimation();
			
			if(flashOn) {
				flashButton.setImageResource(R.drawable.flash_selected);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				Toast.makeText(this, "Flash off", Toast.LENGTH_SHORT).show();
			}
			else {
				flashButton.setImageResource(R.drawable.flash);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				Toast.makeText(this, "Flash on", Toast.LENGTH_SHORT).show();
			}
			// getParameters returns a separate Parameters object, so the new flash mode reaches
			// the camera only through setParameters.
			cam.setParameters(params);
			flashOn = !flashOn;

		}
		
	}
	
	
    /**
     * When getImageFile cannot create the Pictures/Spotlight folder it returns null, and the
     * callback returns without saving and without finishing the screen.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            pictureFile = getImageFile();
            if (pictureFile == null) {
               return;
            }
            saveAndReturnImage(pictureFile, data);
        }
    };
    
    /**
     * Decodes the full JPEG, rotates and scales it, re-encodes it with the app's compression
     * settings and writes the bytes to pictureFile, replacing the camera's original encoding.
     */
    private void saveAndReturnImage(File f, byte[] data) {
    	Bitmap fullBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    	
    	//rotate the picture according to the angle of the phone;
    	//rotateAmount is handed back to the caller along with the image path
    	int rotateAngle = 0;
    	int rotateAmount = 0;
    	// ORIENTATION_NORMAL turns the bitmap 90 degrees and reports 0 for the back camera or 180
    	// for the front. The other three orientations each turn it 270 degrees and report 90, then
    	// 180 (back) or 0 (front), then 270.
    	if(mOrientation == ORIENTATION_NORMAL) {
    		rotateAngle = 90;
    		rotateAmount = (backCamShowing ? 0 : 180);
	    } else if(mOrientation == ORIENTATION_ROTATE_90) {
    		rotateAngle = 270;
    		rotateAmount = 90;
	    } else if (mOrientation == ORIENTATION_ROTATE_180) {
	    	rotateAngle = 270;
	    	 rotateAmount = backCamShowing ? 180 : 0;
	    } else if (mOrientation == ORIENTATION_ROTATE_270) {
	    	rotateAngle = 270;
	    	 rotateAmount = 270;
	    }
        Matrix m = new Matrix();
        // createBitmap applies the matrix and moves the result back to the origin, so a 90 or 270
        // degree turn swaps the sides: a 1600x1200 image becomes 1200x1600.
        m.postRotate(rotateAngle);	    	
    	fullBitmap = Bitmap.createBitmap(fullBitmap, 0, 0,
    			fullBitmap.getWidth(), fullBitmap.getHeight(), m, true);
    	
    	//scale down to the preview scale due to memory constraints
    	float scale = mPreview.getScale();

    	// The int casts truncate: with a scale of 0.5, a 1200x1600 bitmap becomes 600x800, and a
    	// width of 1201 still gives 600.
    	int scaleW = (int)(fullBitmap.getWidth() * scale);
    	int scaleH =  (int)(fullBitmap.getHeight() * scale);
    	Bitmap scaledBm = Bitmap.createScaledBitmap(fullBitmap, scaleW, scaleH, true);
    	// createScaledBitmap may hand back the source itself when the size is unchanged. Recycling
    	// it then would break the compress call, so only a distinct source is recycled.
    	if(scaledBm != fullBitmap)
    		fullBitmap.recycle();
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	scaledBm.compress(SpotlightApp.COMPRESS_FORMAT, SpotlightApp.COMPRESS_QUALITY, stream);
    	byte[] b = stream.toByteArray();
           // A write failure is printed and the screen finishes without a result.
           try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
               fos.write(b);
           } catch (IOException e) {
               e.printStackTrace();
               finish();
               return;
           }
           
        //write the device orientation into the exif data
        try {
        	// ExifInterface opens the file just written and saves the tag back into it. The tag
        	// stores mOrientation's number (1, 3, 6 or 8). A failure here is only logged, and the
        	// result is still returned.
        	ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
        	exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(mOrientation));
        	exif.saveAttributes();
        } catch (IOException e){
        	Log.i(LOG_TAG, "exif error: " + e.getMessage());
        }

        // With setResult, the intent serves only as a carrier: the croppedImagePath and rotate
        // extras go back to the activity that started this one.
        Intent i = new Intent(this, WritePostActivity.class);
        i.putExtra("croppedImagePath", pictureFile.getAbsolutePath());
        i.putExtra("rotate", rotateAmount);
        setResult(RESULT_OK, i);
        finish();
	}
	
	
    /**
     * Builds an IMG_ name stamped to the second under the public Pictures/Spotlight directory,
     * creating the directory when it is missing. Returns null when it neither exists nor can be
     * made. Two captures within one second map to the same name.
     */
    private File getImageFile(){
        File mediaFile = null;

        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Spotlight");

        if (storageDir.exists() || storageDir.mkdirs()) {
        	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            mediaFile= new File(storageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }

        return mediaFile;

    }
    

	@Override
	protected void onResume() {
		super.onResume();	
		// Every resume starts on the back camera with a new preview at index 0 of the container.
		// onPause removes it, so the two calls must stay paired.
		mPreview = new CameraViewer(this, Camera.CameraInfo.CAMERA_FACING_BACK, CameraViewer.LayoutMode.FitToParent);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cameraContainer.addView(mPreview, 0, previewLayoutParams);
		backCamShowing = true;
		takingPicture = false;

		//to save the orientation
		if(orientationListener == null) {
			orientationListener = new OrientationEventListener(this
					, SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// Readings fall into four 90-degree sectors centred on 0, 270, 180 and 90. A
				// reading of 300 sets ORIENTATION_ROTATE_90. ORIENTATION_UNKNOWN (-1) passes the <
				// 45 test and counts as ORIENTATION_NORMAL. Each branch writes only when the value
				// changes.
				if(orientation >= 315 || orientation < 45) {
			        if (mOrientation != ORIENTATION_NORMAL) {
			        	mOrientation = ORIENTATION_NORMAL;
			        	rotate = -90;
			        	flashRotate = 90;
	
			        }
				} else if(orientation < 315 && orientation >= 225) {
					 if (mOrientation != ORIENTATION_ROTATE_90) {
				        	mOrientation = ORIENTATION_ROTATE_90;
				        	rotate = 0;
				        	flashRotate = 0;
	
				        }
				} else if(orientation < 225 && orientation >= 135) {
					if (mOrientation != ORIENTATION_ROTATE_180) {
				        	mOrientation = ORIENTATION_ROTATE_180;
				        	rotate = -180;
				        	flashRotate = 180;
				        }
				} else {
					// Remaining readings, 45 to 134 degrees.
					if (mOrientation != ORIENTATION_ROTATE_270) {
				        	mOrientation = ORIENTATION_ROTATE_270;
				        	rotate = -270;
				        	flashRotate = 270;
				        }
				}

	
			}};
		}
		
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview is stopped, detached and dropped here, and onResume builds a new one.
		mPreview.stop();
		cameraContainer.removeView(mPreview);
		mPreview = null;
		orientationListener.disable();
	}
	
	private boolean checkCameraHardware(Context context) {
	    // this device has a camera
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		    return true;
		else 
			return false;
	}

	//used when we need to fill all the space between the preview/top and the buttons/bottom of screen w/o blankness
	public void updateButtonContainer() {
		// Sizes the button strip. The space below the preview is used when it is at least a
		// quarter of SpotlightApp.width and the preview height is positive; otherwise the strip
		// gets that minimum. For example, 1920 - 1440 = 480 passes a cutoff of 1080/4 = 270.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		int sHeight = point.y;
		int pHeight = mPreview.getLayoutSize().height; 
		int aHeight = sHeight - pHeight;
		int sCutoff = (int)(SpotlightApp.width/4.0f);
		RelativeLayout.LayoutParams bContainerLP = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
		//use the space below the preview if it is at least the minimum button height
		if(aHeight >= sCutoff && pHeight > 0)
			bContainerLP.height = aHeight;
		else
			bContainerLP.height = sCutoff;
		buttonContainer.setLayoutParams(bContainerLP);
		
		
	}
	
    /**
     * Animates the reverse and flash icons over 500 ms from their last angles (rotate,
     * flashRotate) to the angles for the given orientation and stores the end angles as the next
     * starting point. Does nothing when the orientation equals mOrientation.
     */
    private void rotateIcons(int orientation) {
    	if(mOrientation != orientation) {
    		
    	reverseButton.clearAnimation();
    	flashButton.clearAnimation();
    	float camDegrees = 0;
    	float flashDegrees = 0;
        // A value outside the four constants leaves both targets at 0.
        switch(orientation){
	        case ORIENTATION_NORMAL:
	            camDegrees = -90;
	            flashDegrees = 90;
	            break;
	        case ORIENTATION_ROTATE_90:
	        	camDegrees = 0;
	    		flashDegrees = 0;
	            break;
	        case ORIENTATION_ROTATE_270:
	            camDegrees = -180;
	            flashDegrees = 180;	            
	            break;
	        case ORIENTATION_ROTATE_180:
	            camDegrees = 90;
	            flashDegrees = -90;	
	            break;

        }
        
        // Pivots of 0.5 relative to self turn each icon about its centre, and setFillAfter keeps
        // the final angle after the animation ends.
        RotateAnimation rotateCam = new RotateAnimation(rotate
        		, camDegrees, Animation.RELATIVE_TO_SELF
        		, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        RotateAnimation rotateFlash = new RotateAnimation(flashRotate
        		, flashDegrees, Animation.RELATIVE_TO_SELF
        		, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateCam.setDuration(500);
        rotateCam.setFillAfter(true);
        reverseButton.setAnimation(rotateCam);
        rotateFlash.setDuration(500);
        rotateFlash.setFillAfter(true);
        flashButton.setAnimation(rotateFlash);
        rotate = camDegrees;
        flashRotate = flashDegrees;
    	//store the rotate or flashRotate to decide the initial/final vals
    	}
    	//else leave be
    }
    
    

	
}
