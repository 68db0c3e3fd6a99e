package com.teltaria.views;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.spotlight.CameraActivity;

import java.io.IOException;

/**
 * Portrait preview of the camera facing the given way. Once the surface exists it sizes itself from
 * the parent's width (FitToParent: all of the preview stays inside the parent; NoBlank: the parent
 * is filled and the rest is cut off) and lets CameraActivity lay out its buttons below. getCam() is
 * null when no such camera could be opened.
 */
public class CameraViewer extends SurfaceView implements SurfaceHolder.Callback {
	public enum LayoutMode { FitToParent, NoBlank }

	private static final String LOG_TAG = "CameraViewer";
	private Activity activity;
	private LayoutMode layoutMode;
	private Camera cam;
	private float scale = 1;

	public CameraViewer(Activity activity, int facing, LayoutMode layoutMode) {
		super(activity);
		this.activity = activity;
		this.layoutMode = layoutMode;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras() && cam == null; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				try {
					cam = Camera.open(i);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "cannot open camera " + i, e);
				}
			}
		}
		// The front camera's image is mirrored, so it turns the other way.
		if (cam != null)
			cam.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - info.orientation) % 360 : info.orientation);
		getHolder().addCallback(this);
	}

	public Camera getCam() {
		return cam;
	}

	/**
	 * Laid-out preview width over the picture's short side, e.g. 1224 / 2448 = 0.5.
	 */
	public float getScale() {
		return scale;
	}

	public ViewGroup.LayoutParams getLayoutSize() {
		return getLayoutParams();
	}

	public void stop() {
		if (cam != null) {
			cam.stopPreview();
			cam.release();
			cam = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Camera sizes are landscape, so upright the preview is preview.height wide and preview.width
	 * tall. Changing the layout size calls this again with the new surface size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (cam == null)
			return;
		cam.stopPreview();
		Camera.Parameters params = cam.getParameters();
		Camera.Size picture = params.getPictureSize();
		Camera.Size preview = previewSizeFor(params, picture);
		params.setPreviewSize(preview.width, preview.height);
		cam.setParameters(params);

		View parent = (View) getParent();
		float ratio = (float) preview.width / preview.height;
		int width = parent.getWidth();
		int height = Math.round(width * ratio);
		if (layoutMode == LayoutMode.FitToParent ? height > parent.getHeight() : height < parent.getHeight()) {
			height = parent.getHeight();
			width = Math.round(height / ratio);
		}
		scale = (float) width / picture.height;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp.width != width || lp.height != height) {
			lp.width = width;
			lp.height = height;
			setLayoutParams(lp);
		}
		try {
			cam.setPreviewDisplay(holder);
			cam.startPreview();
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot start the preview", e);
		}
		((CameraActivity) activity).updateButtonContainer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// The largest preview size with the picture's shape, so the saved photo shows what was seen.
	private Camera.Size previewSizeFor(Camera.Parameters params, Camera.Size picture) {
		Camera.Size best = null;
		float ratio = (float) picture.width / picture.height;
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (Math.abs((float) s.width / s.height - ratio) < 0.01f && (best == null || s.width > best.width))
				best = s;
		}
		return best != null ? best : params.getPreviewSize();
	}
}
