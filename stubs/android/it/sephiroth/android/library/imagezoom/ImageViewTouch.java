// Stand-in for it.sephiroth.android.library.imagezoom.ImageViewTouch of the imagezoom library: the
// served version lacks setMyListner / onUpDownListner, which the app calls, so this small zoom and
// pan view is written from the app's calls.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view zoomed by pinch or double tap (up to MAX_SCALE) and panned by dragging while zoomed.
 * Single taps and long presses are passed on.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/**
	 * Told about a single tap that is not part of a double tap.
	 */
	public interface OnImageViewTouchSingleTapListener {
		void onSingleTapConfirmed();
	}

	/**
	 * Told while the user moves a zoomed image (or pinches), so a scrolling parent can be kept
	 * from taking the gesture.
	 */
	public interface onUpDownListner {
		void onMoveUpDown();
	}

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnImageViewTouchSingleTapListener mSingleTapListener;
	private onUpDownListner mUpDownListener;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				postScale(target / scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) {
					mSingleTapListener.onSingleTapConfirmed();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoomed in: back to the whole image; otherwise zoom in around the tap.
				float target = getScale() > 1f ? 1f : DOUBLE_TAP_SCALE;
				postScale(target / getScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) {
					postTranslate(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
	}

	public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setMyListner(onUpDownListner listener) {
		mUpDownListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Told from the first event of the gesture on, before a parent's touch slop is passed.
		if (mUpDownListener != null && (getScale() > 1f || event.getPointerCount() > 1)) {
			mUpDownListener.onMoveUpDown();
		}
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
