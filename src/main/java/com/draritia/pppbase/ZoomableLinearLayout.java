package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A vertical LinearLayout of PdfPageViews drawn through a matrix that maps layout coordinates to
 * the screen. Dragging pans, pinching zooms and a double tap zooms in or back out; the content is
 * kept within the view's bounds.
 */
public class ZoomableLinearLayout extends LinearLayout {
	public interface OnMatrixChangedListener {
		// Pages firstVisibleIndex to lastVisibleIndex are on screen (0 and -1 when none is).
		void onMatrixChanged(Matrix matrix, int firstVisibleIndex, int lastVisibleIndex);
	}

	public interface OnSingleTapListener {
		// The point is in the page's PDF units, origin at its bottom left.
		void onSingleTap(PointF point, int pageIndex);
		// A tap that hit no page.
		void onEmptyEvent();
	}

	/**
	 * Zoom stays between the laid-out size (1) and 4 times that.
	 */
	private static final float MIN_SCALE = 1f, MAX_SCALE = 4f, DOUBLE_TAP_SCALE = 2f;

	// The page to bring to the top once the pages are laid out; -1 when none.
	int targetPage = -1;
	private final Matrix matrix = new Matrix();
	/**
	 * This must equal the matrix's scale, because zoomTo and matrixChanged rely on it.
	 */
	private float scaleFactor = 1f;
	/**
	 * This is the child count at the last report; -1 forces a report on the next layout.
	 */
	private int laidOutCount = -1;
	private OnMatrixChangedListener matrixListener;
	private OnSingleTapListener tapListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// onScale gives the change since the last event, so it is multiplied into the
				// running scale.
				zoomTo(scaleFactor * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// Double tap is handled below; a double tap and drag is not a zoom here.
		scaleDetector.setQuickScaleEnabled(false);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the old position minus the new one, hence the
				// negation.
				matrix.postTranslate(-distanceX, -distanceY);
				matrixChanged();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1 returns to 1; at 1 the view zooms to 2 around the tap.
				zoomTo(scaleFactor > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	public float[] getMatrixValues() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	// Values from getMatrixValues and getScaleFactor; applied once laid out when not yet.
	public void restoreMatrix(float[] values, float scale) {
		matrix.setValues(values);
		scaleFactor = scale;
		matrixChanged();
	}

	// Puts a new view in place of the page at index, with the same layout.
	public void replacePageView(AppCompatImageView view, int index) {
		View old = getChildAt(index);
		removeViewAt(index);
		// The old view's layout params keep the page's size, so the pages after it do not shift.
		addView(view, index, old.getLayoutParams());
	}

	public void refresh() {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (targetPage >= 0 && targetPage < getChildCount()) {
			float[] values = getMatrixValues();
			// For example, a page top of 2000 at scale 2 gives a translation of -4000.
			// matrixChanged clamps it afterwards.
			values[Matrix.MTRANS_Y] = -getChildAt(targetPage).getTop() * scaleFactor;
			matrix.setValues(values);
			targetPage = -1;
			// Resetting laidOutCount forces the report below, which clamps and publishes the new
			// position.
			laidOutCount = -1;
		}
		// Pages changing their drawables lay out again; only new sizes or pages are reported.
		if (changed || getChildCount() != laidOutCount) {
			laidOutCount = getChildCount();
			matrixChanged();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	// Every touch is a gesture on the whole layout; the pages themselves take none.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every touch is intercepted, so the page views never receive touch events.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so pinching and panning can run together.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		// The requested scale is clamped before the ratio is taken, so scaleFactor never leaves 1
		// to 4.
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		// Scaling is relative and keeps the focus point under the finger. For example, going from
		// 2 to 3 posts a factor of 1.5.
		matrix.postScale(scale / scaleFactor, scale / scaleFactor, focusX, focusY);
		scaleFactor = scale;
		matrixChanged();
	}

	// Keeps the content in bounds, redraws and reports the visible pages.
	private void matrixChanged() {
		int width = getWidth(), height = getHeight();
		// With no size yet there is nothing to clamp against; the first layout reports again.
		if (width == 0 || height == 0) return;
		float contentWidth = width, contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth = Math.max(contentWidth, getChildAt(i).getRight());
			contentHeight = Math.max(contentHeight, getChildAt(i).getBottom());
		}
		float[] values = getMatrixValues();
		float scaledWidth = contentWidth * scaleFactor, scaledHeight = contentHeight * scaleFactor;
		float x = values[Matrix.MTRANS_X], y = values[Matrix.MTRANS_Y];
		// Content narrower than the view is centred; wider content cannot leave a gap at either
		// side. For example, a width of 1000 at scale 2 gives scaledWidth 2000, so the x
		// translation stays between -1000 and 0.
		values[Matrix.MTRANS_X] = scaledWidth <= width ? (width - scaledWidth) / 2 : Math.max(width - scaledWidth, Math.min(0, x));
		// Content shorter than the view is pinned to the top.
		values[Matrix.MTRANS_Y] = scaledHeight <= height ? 0 : Math.max(height - scaledHeight, Math.min(0, y));
		matrix.setValues(values);
		invalidate();

		if (matrixListener == null) return;
		int first = -1, last = -1;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float top = child.getTop() * scaleFactor + values[Matrix.MTRANS_Y];
			float bottom = child.getBottom() * scaleFactor + values[Matrix.MTRANS_Y];
			// A page that is only partly on screen still counts as visible.
			if (bottom > 0 && top < height) {
				if (first < 0) first = i;
				last = i;
			}
		}
		// When no page is visible, the listener gets first 0 and last -1.
		if (first < 0) first = 0;
		matrixListener.onMatrixChanged(matrix, first, last);
	}

	// Maps a screen point back through the matrix to the page under it.
	private void tap(float x, float y) {
		if (tapListener == null) return;
		Matrix inverse = new Matrix();
		// The inverse maps screen coordinates back to layout coordinates.
		matrix.invert(inverse);
		float[] point = {x, y};
		inverse.mapPoints(point);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof PdfPageView && point[0] >= child.getLeft() && point[0] < child.getRight()
					&& point[1] >= child.getTop() && point[1] < child.getBottom()) {
				PdfPageView page = (PdfPageView) child;
				// For example, a 500 px wide child showing a 612-unit page, tapped 250 px from its
				// left, gives 306.
				float pageX = (point[0] - child.getLeft()) * page.pageWidth / child.getWidth();
				// The y axis is flipped for a bottom-left origin. For example, an 800 px high
				// child showing a 792-unit page, tapped 200 px from its top, gives 792 - 198 =
				// 594.
				float pageY = page.pageHeight - (point[1] - child.getTop()) * page.pageHeight / child.getHeight();
				tapListener.onSingleTap(new PointF(pageX, pageY), page.pageIndex);
				return;
			}
		}
		tapListener.onEmptyEvent();
	}
}
