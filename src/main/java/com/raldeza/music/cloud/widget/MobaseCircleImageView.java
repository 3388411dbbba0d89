/*
 * Draws the view's drawable as a filled circle. onDraw turns the drawable into a bitmap, wraps it
 * in a clamped BitmapShader and paints a single circle with that shader. The shader is rebuilt
 * only when the bitmap object changes. The scale-and-centre matrix is recomputed on every draw
 * from the current size and padding.
 */
package com.raldeza.music.cloud.widget;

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
 * An ImageView that draws its picture cut to a circle, scaled to fill the circle and centred.
 */
public class MobaseCircleImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	/**
	 * The bitmap the paint's shader was built from, compared by identity so an unchanged bitmap
	 * keeps its shader.
	 */
	private Bitmap shaderBitmap;

	public MobaseCircleImageView(Context context) {
		super(context);
	}

	public MobaseCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable that is not a BitmapDrawable is rendered into a new bitmap at its intrinsic
		// size, or at the view's size when it has none; a colour drawable, for example, gets the
		// view's width and height.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		// Before layout the view size is 0, so there is nothing to draw yet and onDraw returns
		// early.
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable == null ? null : toBitmap(drawable);
		if (bitmap == null) {
			return;
		}
		if (bitmap != shaderBitmap) {
			shaderBitmap = bitmap;
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(w, h);
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// The bitmap's shorter side becomes the diameter, so the circle is fully covered; e.g. a
		// 200x100 bitmap in an 80px circle gets scale 0.8 and becomes 160x80.
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		matrix.setScale(scale, scale);
		// Moves the scaled bitmap so its centre sits on the circle's centre; the extra length on
		// the longer side falls outside the circle and is cut off.
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		paint.getShader().setLocalMatrix(matrix);
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}
}
