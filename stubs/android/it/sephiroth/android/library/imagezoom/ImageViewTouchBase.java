// Stand-in for it.sephiroth.android.library.imagezoom.ImageViewTouchBase of the imagezoom library:
// the served version lacks members the app calls, so this small zoomable ImageView is written from
// the app's calls.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView showing its drawable through a base matrix (how the image sits in the view, from the
 * display type) and a user matrix (zoom and pan on top of it).
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * How the image sits in the view when not zoomed: NONE at its own size, FIT_TO_SCREEN scaled to
	 * fit the view; both centred.
	 */
	public enum DisplayType {
		/**
		 * This stub has only two display types, unlike the imagezoom library, whose DisplayType
		 * also has FIT_IF_BIGGER.
		 */
		NONE, FIT_TO_SCREEN
	}

	protected final Matrix mBaseMatrix = new Matrix();
	protected final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private DisplayType mDisplayType = DisplayType.NONE;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		if (type != mDisplayType) {
			mDisplayType = type;
			resetMatrix();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			resetMatrix();
		}
	}

	/**
	 * The zoom the user added, 1 when not zoomed.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms by the factor around the given view point.
	 */
	protected void postScale(float factor, float focusX, float focusY) {
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Moves the zoomed image by the given distance.
	 */
	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * Drops the user's zoom and pan and places the image by the display type. Nothing is placed
	 * before the view has a size.
	 */
	private void resetMatrix() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// A drawable without a size (a colour) is stretched over the view by ImageView itself.
		if (!hasSize(drawable) || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		float scale = 1f;
		if (mDisplayType == DisplayType.FIT_TO_SCREEN) {
			scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
		}
		mBaseMatrix.setScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
		mSuppMatrix.reset();
		applyMatrix();
	}

	/**
	 * Keeps the image covering the view where it is larger than the view, and centred where it is
	 * smaller, then shows it.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (!hasSize(drawable)) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		mDisplayMatrix.mapRect(rect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mSuppMatrix.postTranslate(correction(rect.left, rect.right, viewWidth),
				correction(rect.top, rect.bottom, viewHeight));
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	private static boolean hasSize(Drawable drawable) {
		return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
	}

	private static float correction(float start, float end, int viewSize) {
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
