/*
 * Paints the view's bitmap as a filled circle. onDraw scales the bitmap so it covers the whole
 * view, centres it, and fills the largest centred circle with it through a clamped BitmapShader. A
 * drawable that is not a BitmapDrawable, or that has no bitmap, is left to ImageView's own
 * drawing.
 */
package com.teltaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its bitmap centre-cropped into the largest circle that fits the view. Drawables that are
 * not bitmaps are drawn as a plain ImageView would.
 */
public class CircleImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		Bitmap bm = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		if (bm == null) {
			super.onDraw(canvas);
			return;
		}
		int w = getWidth();
		int h = getHeight();
		// The larger ratio makes the bitmap cover both sides, and the circle cuts off the
		// overflow. For example, a 200x100 bitmap in a 100x100 view gets max(0.5, 1) = 1, and the
		// translate below shifts it by (100 - 200) / 2 = -50 horizontally.
		float scale = Math.max((float) w / bm.getWidth(), (float) h / bm.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bm.getWidth() * scale) / 2, (h - bm.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// The radius is half the shorter side, so in a wide view the circle touches the top and
		// bottom and leaves the sides unpainted.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
	}
}
