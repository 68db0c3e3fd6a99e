/*
 * Shows one photo, loaded by URL through the shared image cache into a zoomable PhotoView, and
 * turns it to follow how the device is held. An OrientationEventListener sorts the sensor angle
 * into four quarter turns. It rotates the photo only when the quarter changes, and mOrientation
 * records the last rotation applied. The listener is enabled in onCreate, disabled in onPause and
 * enabled again in onResume.
 */
package com.teltaria.fragments;

import android.app.Fragment;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.vuid.spotlight.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.volleyhelper.ImageCacheManager;

import uk.co.senab.photoview.PhotoView;

public class ImageFragment extends Fragment {

    private final String LOG_TAG = ImageFragment.class.getSimpleName();
    PhotoView photo;
    private String photoUrl;

    // orientationManagement
    OrientationEventListener orientationListener;
    /**
     * Holds an ExifInterface rotation constant naming the last rotation applied; it starts as
     * normal, which is 0 degrees.
     */
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;

    /**
     * Used when the framework recreates the fragment; the URL then comes back from the saved
     * arguments.
     */
    public ImageFragment() {
    }

    /**
     * The URL is kept in the arguments, so a fragment the system recreates shows the same photo.
     */
    public ImageFragment(String photoUrl) {
        super();
        Bundle args = new Bundle();
        args.putString("PHOTO_URL", photoUrl);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments that the one-argument constructor stored.
        photoUrl = getArguments().getString("PHOTO_URL");
        // setup orientation listener
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(SpotlightApp.getContext(),
                    SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // Angles from 45 up to 315 select a quarter turn. Every other value returns
                    // the photo to 0 degrees: 315 to 359, 0 to 44, and the -1 reported when the
                    // angle is unknown. For example, 300 gives 90, 180 gives 180, 100 gives 270
                    // and 20 gives 0.
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation < 315 && orientation >= 225) {
                            // Comparing with mOrientation skips the rotation call for each sensor
                            // event within the same quarter.
                            if (mOrientation != ExifInterface.ORIENTATION_ROTATE_90) {
                                mOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                                photo.setRotationTo(90);
                            }
                        } else if (orientation < 225 && orientation >= 135) {
                            if (mOrientation != ExifInterface.ORIENTATION_ROTATE_180) {
                                mOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                                photo.setRotationTo(180);
                            }
                        } else {
                            if (mOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
                                mOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                                photo.setRotationTo(270);
                            }
                        }
                    } else {
                        if (mOrientation != ExifInterface.ORIENTATION_NORMAL) {
                            mOrientation = ExifInterface.ORIENTATION_NORMAL;
                            photo.setRotationTo(0);
                        }
                    }
                }
            };
        }
        // Enabled only where the sensors can report orientation.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);
        photo = (PhotoView) v.findViewById(R.id.fragment_imageview);

        // load image with image cache
        ImageCacheManager.getInstance().getImageLoader().get(photoUrl, new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast is skipped once the fragment is detached, since the error can arrive
                // after it has left its activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "An error occured while trying to load photo", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A reply without a bitmap leaves the view unchanged.
                if (response.getBitmap() != null) {
                    photo.setImageBitmap(response.getBitmap());
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sensor callbacks start again after a pause.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the orientation listener's sensor callbacks while the fragment is paused.
        orientationListener.disable();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
