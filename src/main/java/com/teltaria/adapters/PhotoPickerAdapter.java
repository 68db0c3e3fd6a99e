/*
 * Fills a grid whose first tile opens the camera and whose other tiles show thumbnails of the
 * device's images, newest first. The constructor starts a background MediaStore scan that fills
 * three parallel arrays, and only after that does the grid count the images and refresh. Each
 * image tile first looks in the shared image cache, keyed by its index, and otherwise starts a
 * task that loads the micro thumbnail, rotates it by the stored orientation and caches the result.
 * A tap on an image starts CropActivity with request code 1, and a tap on the camera tile starts
 * CameraActivity with request code 2. The context must be an Activity, since it is cast for the
 * inflater and for starting activities.
 */
package com.teltaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.vuid.spotlight.R;

import com.teltaria.spotlight.CameraActivity;
import com.teltaria.spotlight.CropActivity;
import com.teltaria.util.Constants;
import com.teltaria.views.SquareImageView;
import com.teltaria.volleyhelper.ImageCacheManager;

public class PhotoPickerAdapter extends BaseAdapter {
	private final String LOG_TAG = "PHOTO_PICKER_ADAPTER";
	private Context mContext;
	/**
	 * Number of scanned images; it stays 0 until the scan finishes and never includes the camera
	 * tile.
	 */
	private int count = 0;
    private int[] imageIds;
    private String[] imagePath;
    private int[] orientations;
    private LayoutInflater inflater;
    
    public PhotoPickerAdapter(Context context) {
        mContext = context;
    	inflater = ((Activity)mContext).getLayoutInflater();
        // The image list loads in the background; until then only the camera tile is counted.
        new ImageFileGetter().execute();
    }
 
    @Override
    public int getCount() {
        return count + 1;
    }
 
    @Override
    public Object getItem(int position) {
        // No model object exists; the item is just its position.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The camera tile at position 0 always gets a freshly inflated view
        ViewHolder holder;
        if(convertView != null && position != 0) {
	        holder = (ViewHolder) convertView.getTag();
        } else {
        	convertView = inflater.inflate(R.layout.gv_photo_item, null);
        	holder = new ViewHolder();
        	// Records the position the view was created for; later reuse does not update it.
        	holder.id = position;
        	holder.container = (RelativeLayout)convertView.findViewById(R.id.gallery_photo_container);
        	holder.iv = (SquareImageView) convertView.findViewById(R.id.gallery_photo);
        	convertView.setTag(holder);
        }
        
        // Grid position p shows image index p - 1, so position 3 shows index 2, the third-newest
        // image.
        if(position > 0) {
	        holder.iv.setImageDrawable(null);
	        // The index tag lets a late ImageGetter tell whether this view still belongs to its
	        // image.
	        holder.iv.setTag(position - 1);
	        
	        // Cache keys are the index as a decimal string, e.g. "2".
	        Bitmap b = ImageCacheManager.getInstance().getBitmap(Integer.toString(position - 1));
	        if(b != null) {
	        	holder.iv.setImageBitmap(b);
	        } else { 
	        	new ImageGetter(holder.iv, position - 1).execute();
	        }
	        
	        // The listener is set again on every bind so that it captures the current position
	        // rather than the one from the view's earlier use.
	        holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v != null) {
						Intent cropIntent = new Intent(mContext, CropActivity.class);
						cropIntent.putExtra("path", imagePath[position-1]);
						cropIntent.putExtra("rotation", orientations[position-1]);
						cropIntent.putExtra("aspect_ratio", Constants.SQUARE_IMAGE);
						((Activity)mContext).startActivityForResult(cropIntent, 1);
					}
				}
	        });
        } else {
        	holder.iv.setImageResource(R.drawable.camera_large);
        	holder.container.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					Intent pictureIntent = new Intent(mContext, CameraActivity.class);
					// Extra "type" is 0 and the request code is 2, which sets camera results apart
					// from crop results.
					pictureIntent.putExtra("type", 0);
					((Activity)mContext).startActivityForResult(pictureIntent, 2);
				}
	    	});
        }
        return convertView;
    }
    
    private class ViewHolder {
    	int id;
    	RelativeLayout container;
    	SquareImageView iv;
    }
    
    private class ImageFileGetter extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			final String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
	        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
	    
	        Cursor imageCursor = mContext.getContentResolver()
	        		.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy); //id, orientation and path of all images, newest first
	        
	        final int idColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media._ID); //get the column index position of Media.Id
	        final int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        final int orientationColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
	        
	        // The three arrays run in parallel: index i holds the id, path and orientation of the
	        // i-th newest image. The grid counts them only once they are filled (onPostExecute).
	        int count = imageCursor.getCount();
	        imagePath = new String[count];
	        imageIds = new int[count];
	        orientations = new int[count];
	        // moveToPosition visits rows in the query's newest-first order, so index i lines up
	        // with grid position i + 1.
	        for (int i = 0; i < count; i++) {
	            imageCursor.moveToPosition(i);
	            int id = imageCursor.getInt(idColumnIndex); //get Media._ID  of current item
	            String data = imageCursor.getString(dataColumnIndex);
	            int orientation = imageCursor.getInt(orientationColumnIndex);
	            
	            imageIds[i] = id;
	            imagePath[i] = data;
	            orientations[i] = orientation;
	        }
	        imageCursor.close();
	        return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after all three arrays are filled, so getView never indexes
			// past them.
			count = imageIds.length;
			notifyDataSetChanged();
		}
    }
    
    private class ImageGetter extends AsyncTask<Void, Void, Bitmap> {
    	private ImageView iv;
    	private int pos;
    	
    	public ImageGetter(ImageView iv, int pos) {
    		this.iv = iv;
    		this.pos = pos;
    	}
    	
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Loads the micro thumbnail by the image's media id.
			return MediaStore.Images.Thumbnails
        		.getThumbnail(mContext.getContentResolver(), imageIds[pos], MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// Check to make sure the proper ImageView is returning the proper image. A picture
			// with no thumbnail leaves its tile blank.
			if(result != null && pos == (Integer)iv.getTag()) {
				int degrees = orientations[pos];
				boolean rotateImage = true;
	    		if(degrees == 0) rotateImage = false;
	    		if(rotateImage){
	    			Matrix matrix = new Matrix();
	    			matrix.postRotate(degrees);
	    			// Draws the thumbnail through the rotation matrix with filtering; rotating a
	    			// w×h thumbnail by 90 degrees gives an h×w bitmap.
	    			Bitmap rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
	    			iv.setImageBitmap(rotatedBitmap);
	    			// The rotated copy is cached, so later binds of this index need neither the
	    			// task nor the rotation.
	    			ImageCacheManager.getInstance().putBitmap(Integer.toString(pos), rotatedBitmap);
	    		} else {
	    			iv.setImageBitmap(result);
	    			ImageCacheManager.getInstance().putBitmap(Integer.toString(pos), result);
	    		}
			}
		}
    }
    
    @Override
    public boolean isEmpty() {
    	// getCount always adds the camera tile, so this stays false as long as count is not
    	// negative.
    	return getCount() == 0;
    }

}
