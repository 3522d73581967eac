package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gardafen.members.sdk.utils.CanvasSurface;

/**
 * The still picture behind the side menu: the content layout draws a frame of itself onto this
 * view's canvas, which keeps it, scaled down, until the next frame.
 */
public final class MenuBackgroundView extends View implements CanvasSurface
{
	private static final float SCALE_DOWN = 4f;

	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private final Rect dest = new Rect();
	private TextureReadyListener readyListener;
	private boolean finished;

	public MenuBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setSize(w, h);
	}

	@Override
	public void setSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int scaledWidth = Math.max(1, Math.round(width / SCALE_DOWN));
		int scaledHeight = Math.max(1, Math.round(height / SCALE_DOWN));
		bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		if (readyListener != null) {
			readyListener.onReady();
		}
	}

	/**
	 * The canvas the next frame is drawn on. Each call starts a fresh, unscaled canvas over the
	 * kept bitmap and asks for this view to be redrawn with it.
	 */
	@Override
	public Canvas getCanvas() {
		if (bitmap == null || finished) {
			return null;
		}
		bitmapCanvas = new Canvas(bitmap);
		postInvalidate();
		return bitmapCanvas;
	}

	/**
	 * The bitmap is already smaller than the view, so frames need no further scaling.
	 */
	@Override
	public float getScaleDown() {
		return 1f;
	}

	@Override
	public void setOnTextureViewReadyListener(TextureReadyListener listener) {
		readyListener = listener;
		if (bitmap != null && listener != null) {
			listener.onReady();
		}
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		finished = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		dest.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(bitmap, null, dest, null);
	}
}
