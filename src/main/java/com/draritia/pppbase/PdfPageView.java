package com.draritia.pppbase;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One page of a PDF inside a ZoomableLinearLayout. The view is always viewWidth by viewHeight
 * pixels, whatever drawable it shows; pageWidth and pageHeight are the page's size in PDF units.
 */
public class PdfPageView extends AppCompatImageView {
	/**
	 * viewWidth and viewHeight are pixels; while either is 0 the view measures like a plain image
	 * view.
	 */
	int viewWidth, viewHeight, pageIndex;
	int pageWidth, pageHeight;

	public PdfPageView(Context context) {
		super(context);
	}

	// A fresh view for the same page, so a replaced page keeps its size and place.
	public PdfPageView(PdfPageView other) {
		super(other.getContext());
		viewWidth = other.viewWidth;
		viewHeight = other.viewHeight;
		pageIndex = other.pageIndex;
		pageWidth = other.pageWidth;
		pageHeight = other.pageHeight;
		setMinimumWidth(other.getMinimumWidth());
		setMinimumHeight(other.getMinimumHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A fixed size once both are set, so loading or swapping the bitmap never changes the
		// layout.
		if (viewWidth > 0 && viewHeight > 0) setMeasuredDimension(viewWidth, viewHeight);
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
