package com.teltaria.volleyhelper;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader on the app's queue, with a memory cache that also takes bitmaps under any key
 * (the photo picker keeps its thumbnails here).
 */
public class ImageCacheManager implements ImageLoader.ImageCache {

	private static ImageCacheManager instance;

	private final LruCache<String, Bitmap> cache;
	private final ImageLoader imageLoader;

	private ImageCacheManager() {
		// An eighth of the heap, counted in bytes.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		imageLoader = new ImageLoader(RequestManager.getRequestQueue(), this);
	}

	public static void init() {
		instance = new ImageCacheManager();
	}

	public static ImageCacheManager getInstance() {
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public ImageLoader.ImageContainer getImage(String url, ImageLoader.ImageListener listener) {
		return imageLoader.get(url, listener);
	}

	@Override
	public Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
