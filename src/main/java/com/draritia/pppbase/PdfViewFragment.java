/*
 * Shows a protocol PDF in a tab as a vertical column of page image views inside a
 * ZoomableLinearLayout, rendering the pages with Pdfium on one background thread. onViewCreated
 * opens the file with Pdfium, and with iText to read each page's rotation and crop box.
 * setupPageViews then sizes one PdfPageView per page and picks fullDpi and poorDpi to fit the
 * memory budget, and renderInitialPages runs on the executor. Each matrix change cancels pending
 * renders and, after 100 ms, schedules UnfocusedRenderTask for off-screen pages and RenderTask for
 * visible ones. Tasks hand their drawables to the UI thread and wait for it, while PageState
 * records which bitmaps each page holds. Taps are matched against the protocol set's link
 * rectangles to open another protocol, a group or a URI.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PdfViewFragment extends Fragment implements TabContent, ZoomableLinearLayout.OnMatrixChangedListener, ZoomableLinearLayout.OnSingleTapListener
{
	/**
	 * Child view i of this layout is the PdfPageView for page i, so page indexes and child indexes
	 * are used interchangeably throughout.
	 */
	private ZoomableLinearLayout zoomView;
	public ProtocolEntry protocol;
	private PdfiumCore pdfiumCore;
	private PdfDocument pdfDocument;
	private ParcelFileDescriptor fileDescriptor;
	/**
	 * One PageState per Pdfium page, indexed the same way as zoomView's children.
	 */
	private PageState[] pages;
	/**
	 * DPI for whole-page renders that sit under a focused strip, and for the first three pages at
	 * start-up. It starts at screenDensity and is only ever halved.
	 */
	private int fullDpi;
	/**
	 * DPI for off-screen pages. It starts at screenDensity and is halved or set to 0, and 0 means
	 * off-screen pages are shown blank.
	 */
	private int poorDpi;
	/**
	 * A whole-page bitmap handed over by UnfocusedRenderTask when a page drops its fullBitmap. The
	 * next unfocused render in renderPageBitmap reuses it instead of allocating a new one.
	 */
	private Bitmap spareBitmap = null;
	public ProtocolSet protocolSet;
	/**
	 * A single thread, so Pdfium calls and task-side PageState changes happen one at a time. It is
	 * shut down when memory is too low or in onDestroyView, and tasks check isShutdown before
	 * touching the UI.
	 */
	ScheduledExecutorService renderExecutor;
	// Pending renders, kept so they can be cancelled when the view changes before they run. The
	// render thread cancels them too (renderUnfocusedPages), so the list is a concurrent one.
	CopyOnWriteArrayList<ScheduledFuture<?>> pendingRenders;

	private final int baseSize = 100;
	
	static
	{
		// Runs once when the class loads and puts BouncyCastleProvider first in the JCA provider
		// order, ahead of the platform's providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Passed on to fragments opened from a tapped link so they are pushed onto the same tab.
	 */
	private String tabTag;
	
	/**
	 * Turns a link rectangle string into crop-box-relative page coordinates that follow the page's
	 * /Rotate. The tokenizer drops braces and commas, so the string must yield x, y, width and
	 * height in that order. For example, with rotation 90, a crop box of left 0, bottom 0, right
	 * 612, and link 100,200,50,20: origin becomes (200, 512), width 20, height -50. The sign fix
	 * gives origin y 462 and height 50, so the result is RectF(200, 462, 219, 511).
	 */
	private RectF parseLinkRect(String rectString, PageState pageState)
	{
		// Parse coordinates for link.
		StringTokenizer tokenizer = new StringTokenizer(rectString, "{},");
		Rectangle cropBox = pageState.cropBox;
		// nextToken throws NoSuchElementException if fewer than four numbers are present, and
		// parseFloat throws NumberFormatException on a non-numeric token.
		float x = Float.parseFloat(tokenizer.nextToken());
		float y = Float.parseFloat(tokenizer.nextToken());
		float width = Float.parseFloat(tokenizer.nextToken());
		float height = Float.parseFloat(tokenizer.nextToken());
		float originX;
		float originY;
		// Rotation is /Rotate % 360, so a negative value such as -90 stays negative and falls
		// through to the default branch.
		switch (pageState.rotation)
		{
			case 0:
				originX = x - cropBox.getLeft();
				originY = y - cropBox.getBottom();
				break;
			case 90:
			{
				originX = y - cropBox.getBottom();
				originY = cropBox.getRight() - x;
				float rotatedHeight = -width;
				// noinspection SuspiciousNameCombination
				width = height;
				height = rotatedHeight;
				break;
			}
			case 180:
				originX = cropBox.getRight() - x;
				originY = cropBox.getTop() - y;
				width = -width;
				height = -height;
				break;
			case 270:
			{
				originX = cropBox.getTop() - y;
				originY = x - cropBox.getLeft();
				float rotatedWidth = -height;
				// noinspection SuspiciousNameCombination
				height = width;
				width = rotatedWidth;
				break;
			}
			default:
				Util.showError("Invalid rotation for page " + pageState.pageNumber + ": " + pageState.rotation);
				originX = x - cropBox.getLeft();
				originY = y - cropBox.getBottom();
				break;
		}

		// If width/height are negative, origin should be at the correct location relative to the positive rectangle.
		if (width < 0) {
			originX += width;
			width = -width;
		}
		if (height < 0) {
			originY += height;
			height = -height;
		}

		// Right and bottom are inclusive edges, one less than origin plus size. onSingleTap's
		// contains check therefore works on these bounds.
		return new RectF(originX, originY, originX + width - 1, originY + height - 1);
	}

	private void drawDebugGrid(Bitmap bitmap, int pageNumber, boolean focused)
	{
		int gridColor;
		// Colours vary by page so neighbouring pages differ. For unfocused renders, even pages get
		// red 255 with blue 0 and odd pages get red 0 with blue 255, because 255 times an odd or
		// even count mod 510 is 255 or 0. Focused renders add green 192 and further red and blue
		// terms.
		if (focused)
		{
			gridColor = Color.argb(255, ((pageNumber + 1) * 255) % 510 + (pageNumber * 192) % 384, 192, (pageNumber * 255) % 510 + ((pageNumber + 1) * 192) % 384);
		}
		else
		{
			gridColor = Color.argb(255, ((pageNumber + 1) * 255) % 510, 0, (pageNumber * 255) % 510);
		}
		// Draws five vertical and five horizontal lines, 5 pixels wide, at the edges and at each
		// quarter of the bitmap.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Canvas canvas = new Canvas(bitmap);
		Paint linkPaint = new Paint();
		linkPaint.setColor(gridColor);
		linkPaint.setStrokeWidth(5);
		canvas.drawLine(0, 0, 0, height, linkPaint);
		canvas.drawLine(width / 4, 0, width / 4, height, linkPaint);
		canvas.drawLine(width / 2, 0, width / 2, height, linkPaint);
		canvas.drawLine(width * 3 / 4, 0, width * 3 / 4, height, linkPaint);
		canvas.drawLine(width, 0, width, height, linkPaint);
		canvas.drawLine(0, 0, width, 0, linkPaint);
		canvas.drawLine(0, height / 4, width, height / 4, linkPaint);
		canvas.drawLine(0, height / 2, width, height / 2, linkPaint);
		canvas.drawLine(0, height * 3 / 4, width, height * 3 / 4, linkPaint);
		canvas.drawLine(0, height, width, height, linkPaint);
	}
	
	// Matrix must be set to convert x, y to canvas coordinates.
	private void drawLinkHighlights(Bitmap bitmap, int pageNumber, Matrix matrix)
	{
		// The protocol's version entry holds links as a list per page, each a map with a "rect"
		// string. Each rectangle is converted by parseLinkRect, flipped from PDF bottom-up y to
		// top-down y, mapped through the matrix, and filled over the bitmap.
		VersionEntry fv = protocolSet.contents.versions.get(protocol.fileName);

		// With no link list for this file, nothing is drawn.
		if (fv.links == null) return;
		float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);

		// Draw a highlight for every link in the PDF.
		for (HashMap<String, Object> link : fv.links.get(pageNumber))
		{
			RectF interactRect = parseLinkRect((String)link.get("rect"), pages[pageNumber]);
			float tempX = interactRect.left;
			float tempY = interactRect.top;
			float width = interactRect.width();
			float height = interactRect.height();
			float[] dst = new float[4];
			// Subtracting from the page height turns PDF y, which grows upward, into view y, which
			// grows downward, before the matrix is applied.
			float[] src = new float[]{tempX, pageHeight - tempY, tempX + width - 1, pageHeight - (tempY + height - 1)};
			matrix.mapPoints(dst, src);
			interactRect = new RectF(dst[0], dst[1], dst[2], dst[3]);

			// Draw a highlight over the link's location.
			Canvas c = new Canvas(bitmap);
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			// An alpha of 64 out of 255 leaves the page readable under the yellow fill.
			p.setColor(Color.argb(64, 255, 255, 0));
			c.drawRect(interactRect, p);
		}
	}

	/**
	 * Closes the Pdfium document and its file descriptor. pdfDocument is cleared first, and the
	 * descriptor field is cleared only once close succeeds.
	 */
	private void closeDocument()
	{
		if (pdfDocument != null) pdfiumCore.closeDocument(pdfDocument);
		pdfDocument = null;
		try
		{
			// Any exception here is logged rather than thrown, so reopenDocument and onDestroyView
			// carry on after a failed close.
			fileDescriptor.close();
			fileDescriptor = null;
		}
		catch (Exception e)
		{
			Util.logException(e);
		}
	}

	/**
	 * Adds one PdfPageView per page, sized to screen width at the page's aspect ratio, then
	 * budgets memory to choose fullDpi and poorDpi. All sizes assume ARGB_8888, which uses 4 bytes
	 * per pixel.
	 */
	private void setupPageViews()
	{
		int pageCount = pdfiumCore.getPageCount(pdfDocument);
		// Get views, match up to page dimensions, add views to ZoomableLinearLayout.
		Util.log("MemoryClass is " + Util.getActivityManager().getMemoryClass());
		Util.log("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());
		// Collecting first lets freed garbage count as available before measuring.
		Runtime.getRuntime().gc();
		// The heap the process can still obtain: what the heap may grow to, plus what is free in
		// it now.
		long availableIdeallyAtStart = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		Util.log("Available memory is " + availableIdeallyAtStart);
		fullDpi = poorDpi = DataManager.getInstance().screenDensity;
		int width = Util.getScreenWidth();
		int largestPageSize = 0;
		int totalSize = 0;
		for (int x = 0; x < pageCount; x++)
		{
			// The page is opened in Pdfium before its point dimensions are read.
			pdfiumCore.openPage(pdfDocument, x);

			float ratio = (float)pdfiumCore.getPageHeightPoint(pdfDocument, x) / (float)pdfiumCore.getPageWidthPoint(pdfDocument, x);
			// For example, a 612 by 792 point page on a 1080-pixel-wide screen gives a view height
			// of (int)(1080 * 1.294) = 1397.
			int height = (int)(width * ratio);
			// Store the biggest page size so that we can hold two bitmaps plus the spare bitmap.
			largestPageSize = Math.max(largestPageSize, width * height * 4);
			// Bytes needed to hold every page at screen width. The poorDpi loop below shrinks
			// this.
			totalSize += width * height * 4;
			PdfPageView p = new PdfPageView(Util.getContext());
			p.setMinimumWidth(width);
			p.setMinimumHeight(height);
			// viewWidth and viewHeight are read back in onMatrixChanged to size the zoomed page.
			p.viewWidth = width;
			p.viewHeight = height;
			p.pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, x);
			p.pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, x);
			p.pageIndex = x;
			zoomView.addView(p);
		}
		// Calculate the size of the screen.
		int screenMemSize = Util.getScreenWidth() * Util.getScreenHeight() * 4;
		// One screen's worth is held back for the display itself.
		long availableMemoryForProtocol = availableIdeallyAtStart - screenMemSize;

		// Three screens plus two of the largest pages.
		int memoryNeeded = screenMemSize * 3;
		memoryNeeded = largestPageSize * 2 + memoryNeeded;
		// Not even the three screens that memoryNeeded keeps at its least fit: give up.
		if (screenMemSize * 3 > availableMemoryForProtocol)
		{
			Util.showError(Util.getString(R.string.memoryLimitedFatal, protocolSet.display, protocol.name, availableMemoryForProtocol / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
			// Shutting the executor down makes onViewCreated skip rendering and makes later matrix
			// changes return early.
			renderExecutor.shutdown();
			return;
		}
		// Halve dpi of both until everything fits.
		while (memoryNeeded > availableMemoryForProtocol)
		{
			fullDpi /= 2;
			poorDpi /= 2;
			// Halving DPI halves both bitmap dimensions, so the page size drops by four. For
			// example, on a 1080x1920 screen with 1080x1397 pages, the need is 2 * 6,035,040 + 3 *
			// 8,294,400 = 36,953,280 bytes. If 30,000,000 bytes are available, one pass brings it
			// to 27,900,720 and fullDpi is halved once. The loop ends because the guard above
			// keeps three screens within the budget.
			largestPageSize /= 4;
			memoryNeeded = largestPageSize * 2 + screenMemSize * 3;
		}
		// Notify the user that their available memory is compromised.
		if (fullDpi != DataManager.getInstance().screenDensity)
			Util.showAlert(R.string.memoryLimitedSubject, Util.getString(R.string.memoryLimited, protocolSet.display, protocol.name, availableMemoryForProtocol / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);
		// This is never negative, since the loop above stops once memoryNeeded fits.
		long memoryRemaining = availableMemoryForProtocol - memoryNeeded;
		// For example, 40 pages of 6,035,040 bytes (241,401,600) against 60,000,000 remaining
		// takes two passes (60,350,400, then 15,087,600), so poorDpi is quartered. Integer halving
		// can drive poorDpi to 0, which onViewCreated treats as too little memory to render.
		while (totalSize > memoryRemaining)
		{
			// Halve DPI of unfocused views.
			poorDpi /= 2;
			// Size decreases by the square of DPI.
			totalSize /= 4;
		}
	}

	/**
	 * Used after poorDpi has been set to 0 following an OutOfMemoryError, so the submitted tasks
	 * target 0 and blank the pages.
	 */
	private void renderUnfocusedPages(boolean refresh)
	{
		// Blank out every unfocused page that isn't at poorDpi.
		if (renderExecutor.isShutdown())
		{
			Util.log("ExecutorService has been shut down.");
			return;
		}
		// A null matrix makes onMatrixChanged cancel and clear the pending renders, then return
		// before queuing anything.
		onMatrixChanged(null, 0, 0);
		for (int x = 0; x < zoomView.getChildCount(); x++)
		{
			PageState pageState = pages[x];
			if (pageState.renderedDpi != poorDpi)
			{
				// The target is 0 here, not poorDpi, so pages are blanked rather than rendered.
				UnfocusedRenderTask p = new UnfocusedRenderTask(x, 0);
				// Submitted straight away and not added to pendingRenders, so a later matrix
				// change does not cancel them.
				renderExecutor.submit(p);
			}
		}
		// Optionally invalidate the entire view.
		if (refresh)
		{
			zoomView.refresh();
		}
	}

	/**
	 * Renders the whole page into a bitmap sized by dpi. No matrix means no focused strip.
	 */
	private Bitmap renderPage(int pageNumber, int dpi)
	{
		return renderPageSafely(pageNumber, dpi, null);
	}

	/**
	 * Opens the page before rendering. OutOfMemoryError and other exceptions are logged and
	 * rethrown, so each caller decides how to recover.
	 */
	private Bitmap renderPageSafely(int pageNumber, int dpi, Matrix matrix)
	{
		pdfiumCore.openPage(pdfDocument, pageNumber);

		Bitmap result;

		try
		{
			result = renderPageBitmap(pageNumber, dpi, matrix);
		}
		catch(OutOfMemoryError oome)
		{
			Util.log("Ran out of memory rendering page " + pageNumber);
			throw oome;
		}
		catch (Exception e)
		{
			Util.log(e.toString());
			Util.log(e.getMessage());
			Util.log("Failed to render page " + pageNumber + " due to unexpected exception.");
			throw e;
		}

		return result;
	}

	/**
	 * Runs on the render thread, submitted from onViewCreated. It renders every page whole in
	 * order and posts each bitmap to its view on the UI thread.
	 */
	private void renderInitialPages()
	{
		Util.log("Rendering initial pages.");
		// Measured only for the memory alert shown if a render runs out of memory.
		long memoryAvailable = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		int count = pdfiumCore.getPageCount(pdfDocument);
		for (int x = 0; x < count; x++)
		{
			if (renderExecutor.isShutdown())
			{
				return;
			}
			final PageState pageState = pages[x];
			int dpi = fullDpi;
			// Only the first three pages get a full render.
			if (x > 2) dpi = poorDpi;
			final PdfPageView pageView = (PdfPageView)zoomView.getChildAt(x);
			try
			{
				final Bitmap bitmap = renderPage(x, dpi);
				Util.log("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", (float)bitmap.getAllocationByteCount() / 1024 / 1024) + "MB");
				Util.getMainActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The fragment may be detached by the time this runs, and getResources
						// needs it attached.
						if (isAdded()) pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
					}
				});
				pageState.renderedDpi = dpi;
				// When fullDpi equals poorDpi, the bitmap is stored as poorBitmap because that
				// check comes first. RenderTask relies on this when it looks for a full-quality
				// bottom layer.
				if (dpi == poorDpi) pageState.poorBitmap = bitmap;
				else if (dpi == fullDpi) pageState.fullBitmap = bitmap;
				else Util.showError("Unexpected DPI in renderInitialPages: " + dpi);
			}
			catch (OutOfMemoryError oome)
			{
				// Remove the initial render for this page.
				Util.getMainActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isAdded()) pageView.setImageResource(android.R.color.transparent);
					}
				});
				// -1 matches no DPI, so renderUnfocusedPages below blanks this page as well.
				pageState.renderedDpi = -1;

				if (pageState.poorBitmap != null)
				{
					pageState.poorBitmap.recycle();
					pageState.poorBitmap = null;
				}
				// With poorDpi at 0, no off-screen page is rendered again; they are shown blank.
				poorDpi = 0;
				// Run a render task on all unfocused pages so that we blank out all pages.
				renderUnfocusedPages(false);

				Util.showAlert(R.string.memoryLimitedSubject, Util.getString(R.string.memoryLimited, protocolSet.display, protocol.name, memoryAvailable / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);

				return; // Return here to prevent the "all rendered" message.
			}
		}
		Util.log("Done rendering initial pages.");
	}

	/**
	 * Works in two modes. With a null matrix it makes a whole-page bitmap at the given dpi,
	 * reusing spareBitmap when possible. With a matrix it makes a bitmap covering only the
	 * on-screen strip of the page at zoomView's width and draws the zoomed page into it. It
	 * returns null when the page is entirely off-screen.
	 */
	private Bitmap renderPageBitmap(int pageNumber, int dpi, Matrix matrix)
	{
		final View pageView = zoomView.getChildAt(pageNumber);
		Bitmap spareToUse = null;
		int ow = Util.getScreenWidth();
		float pageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber);
		float pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);
		float ratio = pageHeight / pageWidth;
		int oh = (int)(ow * ratio);
		// For example, a screen width of 1080 and screenDensity of 320 give 3.375, so a 160 dpi
		// render is 540 pixels wide.
		float screenToDpi = (float)ow / DataManager.getInstance().screenDensity;
		Matrix m = new Matrix();
		// Maps page units to view pixels. Because oh = ow * pageHeight / pageWidth, both
		// scales match up to rounding.
		m.postScale((float)ow / pageWidth, (float)oh / pageHeight);
		if (matrix != null)
		{
			// Concat this matrix to the real scene pos.
			m.postTranslate(0, pageView.getTop());
			m.postConcat(matrix);
			// Focused bitmap spans the visible part of the page at view width.
			float[] tempPoints = new float[]{0, pageView.getTop(), 0, pageView.getBottom()};
			matrix.mapPoints(tempPoints);
			// The page's screen top and bottom are clamped to the view. For example, a page mapped
			// from -300 to 1500 in an 1800-pixel-high view gives a strip from 0 to 1500, so the
			// bitmap is 1500 pixels high.
			int top = Math.max(0, (int)tempPoints[1]);
			int bottom = Math.min(zoomView.getHeight(), (int)tempPoints[3]);
			if (top >= bottom)
			{
				Util.log("Page " + pageNumber + " is already off-screen. Cancelling rendering: " + top + ", " + bottom);
				return null;
			}
			spareToUse = Bitmap.createBitmap(zoomView.getWidth(), bottom - top, Bitmap.Config.ARGB_8888);
			Util.log("Page " + pageNumber + " created a focused bitmap of size " + spareToUse.getWidth() + ", " + spareToUse.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", (float)spareToUse.getAllocationByteCount() / 1024 / 1024) + "MB)");
			// Shifts the page so that the strip's top row lands at bitmap row 0.
			m.postTranslate(0, -top);
			spareToUse.eraseColor(Color.WHITE);
		}

		// Account for dpi in the real bitmap size.
		if (dpi != getResources().getDisplayMetrics().densityDpi)
		{
			// For example, 3.375 * 160 gives ow 540, and a 612 by 792 page gives oh (int)(540 *
			// 1.294) = 698. In focused mode these values are replaced below by the mapped page
			// corners.
			ow = (int)(screenToDpi * dpi);
			oh = (int)(ow * ratio);
		}
		// Only a matrix render has a bitmap by this point, so this flags focused renders for the
		// debug grid colour.
		boolean focused = spareToUse != null;
		// Reuse the spare bitmap for unfocused renders when possible.
		if (spareToUse == null && spareBitmap != null)
		{
			spareBitmap.eraseColor(Color.WHITE);
			// An exact size match is taken as is. Otherwise reconfigure resizes the bitmap in
			// place, which throws IllegalArgumentException when the new size needs more bytes than
			// the existing allocation holds. In that case the spare is kept and a new bitmap is
			// allocated below.
			if (spareBitmap.getWidth() == ow && spareBitmap.getHeight() == oh)
			{
				spareToUse = spareBitmap;
				spareBitmap = null;
				Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", utilizing spare bitmap.");
			}
			else
			{
				try
				{
					spareBitmap.reconfigure(ow, oh, Bitmap.Config.ARGB_8888);
					spareToUse = spareBitmap;
					spareBitmap = null;
					Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
				}
				catch(IllegalArgumentException e)
				{
					Util.log("Unable to reconfigure spare.");
				}
			}
		}
		if (spareToUse == null)
		{
			spareToUse = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
			Util.log("Page " + pageNumber + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", (float)spareToUse.getAllocationByteCount() / 1024 / 1024) + "MB");
		}

		float[] src = {0, 0, pageWidth, pageHeight};
		float[] dst = {0, 0, ow, oh};
		// In focused mode the page's corners through m give where, and how large, Pdfium draws the
		// page inside the strip. The x and y can be negative when the page starts above or left of
		// the screen.
		if (matrix != null)
		{
			m.mapPoints(dst, src);
		}
		int canvasX = (int)dst[0];
		int canvasY = (int)dst[1];
		ow = (int)(dst[2] - dst[0]);
		oh = (int)(dst[3] - dst[1]);

		// Pdfium scales the page into the rectangle at canvasX, canvasY of size ow by oh. The last
		// argument also draws annotations.
		pdfiumCore.renderPageBitmap(pdfDocument, spareToUse, pageNumber, canvasX, canvasY, ow, oh, true);
		// The document is reopened from the file after every render, so the page opened in
		// renderPageSafely is closed with the old document.
		reopenDocument();

		// m maps page points to pixels, which is the mapping drawLinkHighlights expects.
		if (Util.highlightLinks()) drawLinkHighlights(spareToUse, pageNumber, m);

		if (DataManager.getInstance().showDebugGrid) drawDebugGrid(spareToUse, pageNumber, focused);

		return spareToUse;
	}

	private void reopenDocument()
	{
		closeDocument();
		try
		{
			// If opening fails, the error is logged and pdfDocument stays null until the next
			// reopen.
			fileDescriptor = ParcelFileDescriptor.open(Util.getFile(protocolSet.getDataPath() + protocol.fileName, protocolSet.storageLocation), ParcelFileDescriptor.MODE_READ_ONLY);
			pdfDocument = pdfiumCore.newDocument(fileDescriptor);
		}
		catch (Exception e)
		{
			Util.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.pdf_view, container, false);
	}

	@Override
	public void onDestroyView()
	{
		// The view state goes into the arguments so that onViewCreated, which checks arguments
		// before savedInstanceState, restores the same zoom when the view is recreated.
		Bundle arguments = getArguments();
		arguments.putFloatArray("matrix", zoomView.getMatrixValues());
		arguments.putFloat("scaleFactor", zoomView.getScaleFactor());

		// shutdownNow interrupts a task that is waiting on the UI thread. Pending futures are then
		// cancelled, and the wait below keeps tasks from using Pdfium after the document is
		// closed.
		renderExecutor.shutdownNow();
		for (ScheduledFuture<?> f : pendingRenders)
		{
			f.cancel(false);
		}
		pendingRenders.clear();
		// Wait for threads to die.
		try
		{
			if (!renderExecutor.awaitTermination(5, TimeUnit.SECONDS)) Util.log("Failed to shut down executor service.");
		}
		catch(InterruptedException ie)
		{
			renderExecutor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}

		// The document is closed and references are dropped only after the executor has stopped,
		// or after the 5-second wait has run out.
		closeDocument();
		Util.log("Removing all views.");
		zoomView.removeAllViews();
		pages = null;
		spareBitmap = null;
		pdfiumCore = null;

		Runtime.getRuntime().gc();

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		Util.logCall();
		super.onSaveInstanceState(bundle);
		// These keys are read in onViewCreated when the arguments carry neither "matrix" nor
		// "page".
		bundle.putFloatArray("matrix", zoomView.getMatrixValues());
		bundle.putFloat("scaleFactor", zoomView.getScaleFactor());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Created anew for each view because onDestroyView shuts the previous one down.
		renderExecutor = Executors.newSingleThreadScheduledExecutor();
		pendingRenders = new CopyOnWriteArrayList<>();

		// Init zoom view.
		zoomView = view.findViewById(R.id.pdfViewZoomView);
		zoomView.setOnMatrixChangedListener(this);
		zoomView.setOnSingleTapListener(this);
		
		// Open pdf from file.
		Bundle args = getArguments();
		if (args == null)
		{
			Util.showError("PDFViewFragment created without arguments.");
			return;
		}
		// Bundle.getInt returns 0 when the key is absent, so a missing id is looked up as protocol
		// 0.
		Integer uid = args.getInt("protocol");

		Util.log("Found extras with protocol " + uid);
		protocolSet = Util.getCurrentProtocolSet();
		// Without a current protocol set, the Settings tab is selected and nothing is opened.
		if (protocolSet == null)
		{
			((TabsFragmentActivity)getActivity()).selectTab("Settings");
			return;
		}
		if (protocolSet.contents.protocols.get(uid) == null)
		{
			Util.reportIssue("Passed protocol UID "+ uid + " to new PDFViewFragment but there is no such protocol.");
			return;
		}
		protocol = protocolSet.contents.protocols.get(uid);

		File file = Util.getFile(protocolSet.getDataPath() + protocol.fileName, protocolSet.storageLocation);
		PdfReader itextReader = null;
		try
		{
			// Pdfium does the rendering, while iText below is used only to read each page's
			// /Rotate value and its boxes.
			pdfiumCore = new PdfiumCore(Util.getContext());

			fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

			pdfDocument = pdfiumCore.newDocument(fileDescriptor);

			// Open the PDF using itext.
			itextReader = new PdfReader(file.getAbsolutePath());
			pages = new PageState[pdfiumCore.getPageCount(pdfDocument)];
			for (int x = 0; x < pdfiumCore.getPageCount(pdfDocument); x++)
			{
				PageState pageState = new PageState();
				pageState.pageNumber = x;
				// iText numbers pages from 1, while Pdfium and pages[] number from 0.
				PdfNumber pdfNumber = itextReader.getPageN(x + 1).getAsNumber(PdfName.ROTATE);
				if (pdfNumber != null)
				{
					pageState.rotation = pdfNumber.intValue() % 360;
				}
				pageState.mediaBox = itextReader.getBoxSize(x + 1, "media");
				pageState.cropBox = itextReader.getBoxSize(x + 1, "crop");
				if (pageState.cropBox == null)
				{
					Util.log("CropBox is null, using MediaBox.");
					pageState.cropBox = pageState.mediaBox;
				}
				pages[x] = pageState;
			}
			
			// Done with iText.
			itextReader.close();
		}
		catch (Exception e)
		{
			Util.logException(e);
			// On failure the method returns before setupPageViews, so no views are added and
			// nothing renders.
			if (itextReader != null) itextReader.close();
			return;
		}

		setupPageViews();
		
		// Prevent renderer from firing if we don't have enough memory to do anything.
		if (poorDpi == 0 || renderExecutor.isShutdown()) return;
		
		// Render initial pages on the render thread.
		renderExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				renderInitialPages();
			}
		});
		
		// Restore the matrix if one was stored.
		if (args.containsKey("matrix"))
		{
			// Restore priority: a stored matrix from a destroyed view first, then a requested page
			// from a link, then saved instance state.
			zoomView.restoreMatrix(args.getFloatArray("matrix"), args.getFloat("scaleFactor"));
		}
		// Otherwise, go to a specific page.
		else if(args.containsKey("page"))
		{
			// Link targets give 1-based page numbers, and targetPage is 0-based.
			zoomView.targetPage = args.getInt("page") - 1;
		}
		else if (savedInstanceState != null)
		{
			zoomView.restoreMatrix(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
		}
	}

	@Override
	public void onMatrixChanged(Matrix matrix, int firstVisibleIndex, final int lastVisibleIndex)
	{
		// Called by zoomView with an inclusive range of visible pages. Pending renders are
		// cancelled and replaced, and the new ones run after a 100 ms delay so that a gesture
		// still in progress cancels them before any work starts. renderUnfocusedPages passes a
		// null matrix to cancel without queuing.
		if (renderExecutor.isShutdown())
		{
			Util.log("ExecutorService has been shut down.");
			return;
		}
		// Cancel all pending tasks; they are re-queued below.
		for (ScheduledFuture<?> future : pendingRenders)
		{
			future.cancel(false);
		}
		pendingRenders.clear();
		// Copied so that tasks keep the matrix they were planned for. RenderTask later compares it
		// with the live one.
		if (matrix == null) return;
		// Get a local worker matrix in case the zoomView's matrix changes.
		matrix = new Matrix(matrix);

		for (int x = 0; x < zoomView.getChildCount(); x++)
		{
			if (x < firstVisibleIndex || x > lastVisibleIndex)
			{
				PageState pageState = pages[x];
				// Off-screen pages already at poorDpi are skipped. A focused page has renderedDpi
				// -1, which never equals poorDpi since poorDpi is never below 0, so it is
				// scheduled to drop back.
				if (pageState.renderedDpi != poorDpi)
				{
					UnfocusedRenderTask p = new UnfocusedRenderTask(x, poorDpi);
					pendingRenders.add(renderExecutor.schedule(p, 100, TimeUnit.MILLISECONDS));
				}
			}
		}
		// Render pages that are in view per the matrix.
		for (int x = firstVisibleIndex; x <= lastVisibleIndex; x++)
		{
			PdfPageView pageView = (PdfPageView)zoomView.getChildAt(x);

			// Size of the page under the matrix, placed at the origin.
			float[] dst = new float[4];
			// Gives the zoomed page size placed at the origin. For example, a scale of 2 turns
			// 1080 by 1397 into 0, 0, 2160, 2794.
			float[] src = { 0, 0, pageView.viewWidth, pageView.viewHeight };
			matrix.mapPoints(dst, src);
			dst[2] -= dst[0];
			dst[0] = 0;
			dst[3] -= dst[1];
			dst[1] = 0;

			// The page's layout position mapped through the matrix gives where it sits on screen.
			float[] viewBounds = new float[]{0, pageView.getTop(), pageView.getRight(), pageView.getBottom()};
			float[] pageBounds = new float[4];
			matrix.mapPoints(pageBounds, viewBounds);

			// Clip to the top and bottom of the screen so that only the visible part draws.
			float[] visibleBounds = new float[]{0, Math.max(0, pageBounds[1]), zoomView.getWidth(), Math.min(zoomView.getHeight(), pageBounds[3])};
			// How much of the zoomed page lies beyond each side of the screen. For example, a page
			// spanning -300 to 2494 in an 1800-pixel-high view has insets of 300 at the top and
			// 694 at the bottom.
			float[] clipInsets = new float[]{visibleBounds[0] - pageBounds[0], visibleBounds[1] - pageBounds[1], pageBounds[2] - visibleBounds[2], pageBounds[3] - visibleBounds[3]};

			// dst goes in as the task's pageBounds, so the task receives the zoomed page size, not
			// its screen position.
			RenderTask renderTask = new RenderTask(x, matrix, visibleBounds, dst, clipInsets);
			pendingRenders.add(renderExecutor.schedule(renderTask, 100, TimeUnit.MILLISECONDS));
		}
	}

	@Override
	public void onEmptyEvent()
	{
	}

	@Override
	public void onSingleTap(PointF canvasTapLocation, int pageNumber)
	{
		// The tap is compared with parseLinkRect output, so it must be given in the same
		// crop-box-relative page coordinates. Only the first matching link is acted on.
		ArrayList<ArrayList<HashMap<String, Object>>> links = protocolSet.contents.versions.get(protocol.fileName).links;
		if (links == null) return;
		// Navigate to where this link points.
		for (HashMap<String, Object> link : links.get(pageNumber))
		{
			RectF interactRect = parseLinkRect((String) link.get("rect"), pages[pageNumber]);
			if (interactRect.contains(canvasTapLocation.x, canvasTapLocation.y))
			{
				// This point is on the interact rect. Perform the action if the link has a UID.
				if (link.get("targetUID") != null)
				{
					// A targetUID that is not a protocol id is treated as a group and opens a
					// ChapterFragment in the same tab.
					Integer newTarget = (Integer) link.get("targetUID");
					// If this is to a group, show a group.
					if (protocolSet.contents.protocols.get(newTarget) == null)
					{
						Bundle groupArgs = new Bundle();
						groupArgs.putInt("group", newTarget);
						ChapterFragment groupFragment = (ChapterFragment) Fragment.instantiate(getActivity().getApplicationContext(), ChapterFragment.class.getName(), groupArgs);
						groupFragment.setTabTag(tabTag);
						((TabsFragmentActivity)getActivity()).pushTabFragment(groupFragment, tabTag);
					}
					else
					{
						Bundle args = new Bundle();
						args.putInt("protocol", newTarget);
						if (link.get("targetUIDPage") != null)
						{
							// Passed on as 1-based; the new fragment's onViewCreated subtracts 1.
							args.putInt("page", (Integer) link.get("targetUIDPage"));
						}
						PdfViewFragment pdfViewFragment = (PdfViewFragment)Fragment.instantiate(getActivity().getApplicationContext(), PdfViewFragment.class.getName(), args);
						pdfViewFragment.setTabTag(tabTag);
						((TabsFragmentActivity)getActivity()).pushTabFragment(pdfViewFragment, tabTag);
					}
				}
				else if (link.get("targetURI") != null)
				{
					Util.openUrl((String)link.get("targetURI"));
				}
				else
				{
					Util.showError("Invalid link: " + link.toString());
				}
				break;
			}
		}
	}
	
	/**
	 * Sets an off-screen page to a reduced render, or to a blank drawable when the target is 0. It
	 * reuses a cached poorBitmap where it can, then waits while the UI thread swaps in a new page
	 * view and releases the page's larger bitmaps.
	 */
	private class UnfocusedRenderTask implements Runnable
	{
		/**
		 * The DPI to show: poorDpi when scheduled by onMatrixChanged, or 0 when submitted by
		 * renderUnfocusedPages.
		 */
		int targetDpi;
		int pageIndex;
		UnfocusedRenderTask(int pageNumber, int targetDpi)
		{
			this.targetDpi = targetDpi;
			pageIndex = pageNumber;
		}
		@Override
		public void run()
		{
			final PdfPageView pageView = (PdfPageView)zoomView.getChildAt(pageIndex);
			final PageState pageState = pages[pageIndex];
			Util.log("Running unfocused page " + pageIndex + ", renderedDpi = " + pageState.renderedDpi);
			// The page already shows this DPI, so there is nothing to change.
			if (pageState.renderedDpi == targetDpi) return;
			
			Drawable drawableToSet;
			if (targetDpi == 0)
			{
				drawableToSet = new ColorDrawable(Color.TRANSPARENT);
			}
			else
			{
				Bitmap reducedRender;

				if (targetDpi == poorDpi && pageState.poorBitmap != null)
				{
					Util.log("Page " + pageIndex + ": Using poorBitmap");
					reducedRender = pageState.poorBitmap;
				}
				else
				{
					// renderPage has no matrix, so it does not take the null off-screen path. The
					// null check is a last guard.
					reducedRender = renderPage(pageIndex, targetDpi);
					if (reducedRender == null)
					{
						Util.showError("Received null bitmap from rendering unfocused. Please report this.");
						return;
					}
					if (targetDpi == poorDpi)
					{
						pageState.poorBitmap = reducedRender;
					}
					else
					{
						// A render at a DPI other than poorDpi is shown but not cached.
						Util.log("Unexpected request for " + targetDpi + " DPI when poorDpi is " + poorDpi);
					}
				}
				drawableToSet = new BitmapDrawable(getResources(), reducedRender);
			}
			if (renderExecutor.isShutdown())
			{
				Util.log("ExecutorService has been shut down.");
				return;
			}
			
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					Util.log("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);
					// A new view built from the old one is swapped in through replacePageView,
					// rather than changing the existing view's drawable.
					AppCompatImageView newView = new PdfPageView(pageView);
					newView.setImageDrawable(drawableToSet);
					// Notify the ZoomableLinearLayout that we changed the page view.
					zoomView.replacePageView(newView, pageIndex);
					// The focused strip is no longer shown, so it is recycled here on the UI
					// thread after the swap.
					if (pageState.focusedBitmap != null)
					{
						Util.log("calling recycle on focusedBitmap of size " + String.format(Locale.getDefault(), "%.2f", (float)pageState.focusedBitmap.getAllocationByteCount() / 1024 / 1024) + "MB");
						pageState.focusedBitmap.recycle();
						pageState.focusedBitmap = null;
					}
					// The whole-page render becomes the spare for renderPageBitmap's next
					// unfocused render, and any older spare is recycled.
					if (pageState.fullBitmap != null)
					{
						// Recycle the spare.
						if (spareBitmap != null) spareBitmap.recycle();
						// Move the full bitmap to spare.
						Util.log("Recycling page " + pageIndex + " full bitmap to spare");
						spareBitmap = pageState.fullBitmap;
						pageState.fullBitmap = null;
					}
					if (drawableToSet instanceof ColorDrawable)
					{
						// The page is blanked out, so the poor bitmap is no longer needed.
						if (pageState.poorBitmap != null)
						{
							pageState.poorBitmap.recycle();
							pageState.poorBitmap = null;
						}
						
						Runtime.getRuntime().gc();
					}

					// Inside the anonymous class, this is the runnable, which is the same monitor
					// the render thread waits on below.
					synchronized (this)
					{
						pageState.rendering = false;
						notify();
					}
				}
			}; 
			// The render thread blocks until the UI thread clears rendering. The while loop guards
			// against spurious wakeups. An interrupt from shutdownNow ends the wait, and
			// renderedDpi is still updated.
			try
			{
				// Wait for the UI thread to apply the drawable.
				synchronized (runnable)
				{
					pageState.rendering = true;
					Util.getMainActivity().runOnUiThread(runnable);
					while (pageState.rendering) runnable.wait();
				}
			}
			catch (InterruptedException e)
			{
				// Move along.
			}

			// Set after the UI work, so onMatrixChanged skips this page until the target changes.
			pageState.renderedDpi = targetDpi;
		}
	}
	
	/**
	 * Shows a visible page as two layers: a full-page render underneath and a sharp render of just
	 * the on-screen strip, drawn at screenDensity, on top.
	 */
	private class RenderTask implements Runnable
	{
		/**
		 * Index of the page in both pages[] and zoomView's children.
		 */
		int pageIndex;
		/**
		 * A copy of the zoom matrix taken when the task was planned, compared with the live matrix
		 * before the result is shown.
		 */
		Matrix matrix;
		float[] visibleBounds;
		/**
		 * The zoomed page size at the origin, as computed in onMatrixChanged.
		 */
		float[] pageBounds;
		/**
		 * Left, top, right and bottom amounts by which the strip layer is inset from the full
		 * page.
		 */
		float[] insets;

		RenderTask(int pageNumber, Matrix matrix, float[] visibleBounds, float[] pageBounds, float[] insets)
		{
			this.matrix = matrix;
			pageIndex = pageNumber;
			this.visibleBounds = visibleBounds;
			this.pageBounds = pageBounds;
			this.insets = insets;
		}
		@Override
		public void run()
		{
			Util.log("Page " + pageIndex + " running...");
			final PageState pageState = pages[pageIndex];
			final PdfPageView pageView = (PdfPageView)zoomView.getChildAt(pageIndex);

			final BitmapDrawable[] drawables = new BitmapDrawable[2];

			// Bottom layer shown behind the focused render: the poor bitmap when it is at full DPI, else the full bitmap.
			int dpi = DataManager.getInstance().screenDensity;
			Bitmap bottomRender = null;
			// When the two DPIs are equal, renderInitialPages stored the full-quality render as
			// poorBitmap, so it serves as the bottom layer.
			if (fullDpi == poorDpi) bottomRender = pageState.poorBitmap;
			if (bottomRender == null)
			{
				bottomRender = pageState.fullBitmap;
				if (bottomRender == null)
				{
					try
					{
						// Rendered once and cached in the slot that matches the DPIs, so later
						// matrix changes reuse it.
						bottomRender = renderPage(pageIndex, fullDpi);
					}
					catch(OutOfMemoryError oome)
					{
						Util.log("Ran out of memory during rendering. Ceasing off-screen rendering.");
						// Set poorDpi = 0 and tell all unfocused pages to render.
						if (poorDpi != 0)
						{
							// Setting poorDpi to 0 and blanking the off-screen pages happens once;
							// later failures find poorDpi already 0.
							poorDpi = 0;
							renderUnfocusedPages(true);
						}
						bottomRender = null;
					}
					
					// Without a bottom layer the page keeps whatever it showed before.
					if (bottomRender == null) return;
					
					if (fullDpi == poorDpi) pageState.poorBitmap = bottomRender;
					else pageState.fullBitmap = bottomRender;
				}
			}
			drawables[0] = new BitmapDrawable(getResources(), bottomRender);

			// Create the second drawable for the focused render.
			Bitmap spareToUse;
			try
			{
				// Returns null when the page has scrolled fully off-screen, in which case the task
				// ends.
				spareToUse = renderPageSafely(pageIndex, dpi, matrix);
			}
			catch (OutOfMemoryError oome)
			{
				Util.log("Ran out of memory during rendering. Ceasing off-screen rendering.");
				// Set poorDpi = 0 and tell all unfocused pages to render.
				if (poorDpi != 0)
				{
					poorDpi = 0;
					renderUnfocusedPages(true);
				}
				return;
			}

			if (spareToUse == null) return;
			drawables[1] = new BitmapDrawable(getResources(), spareToUse);
			// The strip bitmap is not recycled on this early return.
			if (renderExecutor.isShutdown())
			{
				Util.log("ExecutorService has been shut down.");
				return;
			}

			// Draw all drawables (and their insets) to a single layer drawable.
			final LayerDrawable layers = new LayerDrawable(drawables);

			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					// The bottom layer spans the whole zoomed page, while the strip layer is inset
					// so that it covers only the visible part.
					drawables[0].setBounds((int)pageBounds[0], (int)pageBounds[1], (int)pageBounds[2], (int)pageBounds[3]);
					layers.setLayerInset(1, (int)insets[0], (int)insets[1], (int)insets[2], (int)insets[3]);

					// Only apply the render if the view's matrix hasn't changed since it was started.
					float[] matrixValues = new float[9];
					matrix.getValues(matrixValues);
					// A gesture may have moved the view since this task was scheduled. Then the
					// strip would land in the wrong place, so it is dropped and recycled, while
					// the bottom layer stays cached in PageState.
					if (Arrays.equals(matrixValues, zoomView.getMatrixValues()))
					{
						Util.log("Setting drawable for page " + pageIndex + ".");
						pageView.setImageDrawable(layers);
						zoomView.invalidate();
						// Recycle any previous focused bitmap.
						if (pageState.focusedBitmap != null)
						{
							Util.log("calling recycle on focusedBitmap of size " + String.format(Locale.getDefault(), "%.2f", (float)pageState.focusedBitmap.getAllocationByteCount() / 1024 / 1024) + "MB");
							pageState.focusedBitmap.recycle();
							pageState.focusedBitmap = null;
						}
						// Kept so it can be recycled when the next strip replaces it or the page
						// drops back to an unfocused render.
						pageState.focusedBitmap = drawables[1].getBitmap();
					}
					else
					{
						Util.log("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
						drawables[1].getBitmap().recycle();
					}

					synchronized (this)
					{
						pageState.rendering = false;
						notify();
					}
				}
			};

			try
			{
				// Wait for the UI thread to apply the drawable.
				synchronized (runnable)
				{
					pageState.rendering = true;
					Util.getMainActivity().runOnUiThread(runnable);
					while (pageState.rendering) runnable.wait();
				}
			}
			catch (InterruptedException e)
			{
				// Move along.
			}

			// -1 matches no poorDpi value, so onMatrixChanged schedules an unfocused render once
			// this page leaves the screen.
			pageState.renderedDpi = -1;
		}
	}

	@Override
	public boolean hasSelection()
	{
		// Returns false when onViewCreated could not find a protocol set or protocol to show.
		if (protocolSet == null || protocol == null)
		{
			Toast.makeText(Util.getContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public void setTabTag(String tabTag)
	{
		this.tabTag = tabTag;
	}

	/**
	 * Per-page render state, shared between the render thread and UI-thread runnables. It records
	 * cached bitmaps, the page's geometry from iText, and which DPI the page's view currently
	 * shows.
	 */
	private class PageState
	{
		/**
		 * The whole-page render at poorDpi, or at fullDpi when both are equal.
		 */
		Bitmap poorBitmap = null;
		Bitmap fullBitmap = null;
		// The focused (last drawn) bitmap, kept so it can be recycled when replaced.
		Bitmap focusedBitmap = null;
		/**
		 * /Rotate % 360, or 0 when the page has none; parseLinkRect handles 0, 90, 180 and 270.
		 */
		int rotation = 0;
		Rectangle mediaBox;
		/**
		 * In PDF units; when a page has no crop box, its media box is used instead.
		 */
		Rectangle cropBox;
		/**
		 * DPI of the unfocused or initial render on screen: 0 for blank or not yet rendered, and
		 * -1 after a focused render or a failed render.
		 */
		int renderedDpi = 0;
		int pageNumber = -1;
		/**
		 * True while the render thread waits for the UI-thread runnable to apply a drawable.
		 */
		boolean rendering;
	}

}
