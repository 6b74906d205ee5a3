/*
 * ImageView whose matrix is rebuilt from zoom and pan by updateImageMatrix whenever the zoom,
 * bitmap or size changes or the user drags. Pinches set the zoom through setZoom, single-finger
 * drags move the pan while zoomed, and the parent may intercept touches only at zoom 1.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms by pinching and pans while zoomed. A zoom of 1 is the image
 * fitted to the view.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4;

	private float zoom = 1;
	private float panX, panY;
	private float lastTouchX, lastTouchY;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The image matrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(zoom * detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setZoom(float zoom) {
		// Clamped to 1 to 4, so a pinch can never shrink the image below its fitted size.
		this.zoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		updateImageMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		updateImageMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateImageMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		} else if (action == MotionEvent.ACTION_MOVE && zoom > 1) {
			panX += event.getX() - lastTouchX;
			panY += event.getY() - lastTouchY;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			updateImageMatrix();
		}
		// Unzoomed, the pager takes horizontal drags to change pages.
		getParent().requestDisallowInterceptTouchEvent(zoom > 1);
		return true;
	}

	/**
	 * Fits the image to the view, zooms it about the view's centre and pans it, keeping the view
	 * covered where the zoomed image is larger than the view.
	 */
	private void updateImageMatrix() {
		Drawable drawable = getDrawable();
		// With no image or no size yet nothing is set; onSizeChanged and setImageBitmap run this
		// again later.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
			return;
		}
		float fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		float imageWidth = drawable.getIntrinsicWidth() * fitScale * zoom;
		float imageHeight = drawable.getIntrinsicHeight() * fitScale * zoom;
		float maxPanX = Math.max(0, (imageWidth - getWidth()) / 2);
		float maxPanY = Math.max(0, (imageHeight - getHeight()) / 2);
		// Pan is clamped and stored, so at zoom 1 it returns to 0. A view of 1000 × 800 and an
		// image of 500 × 500 give fitScale 1.6; at zoom 2 the image is 1600 × 1600 and pans up to
		// ±300 across and ±400 down.
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
		Matrix matrix = new Matrix();
		matrix.setScale(fitScale * zoom, fitScale * zoom);
		// Centres the scaled image and shifts it by the pan: at panX 300 the left edge sits at
		// -300 + 300 = 0.
		matrix.postTranslate((getWidth() - imageWidth) / 2 + panX, (getHeight() - imageHeight) / 2 + panY);
		setImageMatrix(matrix);
	}
}
