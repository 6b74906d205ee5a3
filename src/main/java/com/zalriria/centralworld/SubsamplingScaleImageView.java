/*
 * Draws one bitmap translated to (xPos, yPos) and scaled by scale. setImageAsset loads it,
 * initialiseImage fits and centres it once the view has a size, and touch handling then changes
 * those three values. Every change redraws and reports the scale and corner to the listener.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an asset image, fitted to the view once both the image and the view's size are known,
 * then panned by dragging and zoomed by pinching up to the maximum scale. The listener hears of
 * the scale and the screen position of the image's top-left corner.
 */
public class SubsamplingScaleImageView extends View {
	private Bitmap bitmap;
	private boolean initialised;
	private float scale;
	/**
	 * The fit scale from initialiseImage, and the lower bound for pinching.
	 */
	private float minScale;
	private float maxScale = 2;
	private float xPos, yPos;
	private float lastTouchX, lastTouchY;
	private SubsamplingScaleImageViewInterface interf;
	private ScaleGestureDetector scaleDetector;

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
				// The image point under the focus stays under it.
				xPos = detector.getFocusX() - (detector.getFocusX() - xPos) * newScale / scale;
				yPos = detector.getFocusY() - (detector.getFocusY() - yPos) * newScale / scale;
				scale = newScale;
				invalidate();
				if (interf != null) {
					interf.imageViewDidZoom(scale, xPos, yPos);
				}
				return true;
			}
		});
	}

	/**
	 * Loads the image; the listener hears imageViewDidInit once it is fitted to the view.
	 */
	public void setImageAsset(String assetName) throws IOException {
		InputStream inputStream = getContext().getAssets().open(assetName);
		bitmap = BitmapFactory.decodeStream(inputStream);
		inputStream.close();
		// Cleared so a new image is fitted again rather than kept at the old scale and position.
		initialised = false;
		post(initialiser);
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public void setInterf(SubsamplingScaleImageViewInterface interf) {
		this.interf = interf;
	}

	/**
	 * Runs initialiseImage after the layout pass, so that views the listener shows from
	 * imageViewDidInit are measured and laid out.
	 */
	private final Runnable initialiser = new Runnable() {
		@Override
		public void run() {
			initialiseImage();
		}
	};

	private void initialiseImage() {
		// Runs once per image, and only when both the bitmap and a non-zero size exist; whichever
		// arrives last, setImageAsset or onSizeChanged, posts the call that succeeds.
		if (initialised || bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		initialised = true;
		// A view of 1000 × 800 and a bitmap of 2000 × 1000 give min(0.5, 0.8) = 0.5, so xPos 0 and
		// yPos (800 - 500) / 2 = 150.
		minScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		scale = minScale;
		xPos = (getWidth() - bitmap.getWidth() * scale) / 2;
		yPos = (getHeight() - bitmap.getHeight() * scale) / 2;
		invalidate();
		if (interf != null) {
			interf.imageViewDidInit(scale, xPos, yPos);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(initialiser);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!initialised) {
			// Returning false before the fit lets the touch go elsewhere.
			return false;
		}
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Down, multi-finger and pinch events only record the position, so lifting one finger
		// after a pinch does not make the image jump.
		if (action == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		} else if (action == MotionEvent.ACTION_MOVE) {
			xPos += event.getX() - lastTouchX;
			yPos += event.getY() - lastTouchY;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			invalidate();
			if (interf != null) {
				interf.imageViewDidMove(scale, xPos, yPos);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (initialised) {
			canvas.save();
			// Translate then scale, so a bitmap point p lands at xPos + p × scale on screen.
			canvas.translate(xPos, yPos);
			canvas.scale(scale, scale);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
		}
	}
}
