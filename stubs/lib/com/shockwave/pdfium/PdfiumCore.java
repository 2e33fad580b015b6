// Stands in for pdfium-android's PdfiumCore (an Android native library only): page count and page
// sizes in points are read from the file with iText; renderPageBitmap draws nothing.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore
{
	public PdfiumCore(Context context)
	{
	}

	public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException
	{
		// The stream is left open: closing it would close the caller's descriptor.
		PdfReader reader = new PdfReader(new FileInputStream(fd.getFileDescriptor()));
		int[][] sizes = new int[reader.getNumberOfPages()][];
		for (int i = 0; i < sizes.length; i++)
		{
			Rectangle box = reader.getCropBox(i + 1);
			int rotation = reader.getPageRotation(i + 1);
			int width = (int)box.getWidth();
			int height = (int)box.getHeight();
			sizes[i] = rotation % 180 == 0 ? new int[]{width, height} : new int[]{height, width};
		}
		reader.close();
		return new PdfDocument(sizes);
	}

	public int getPageCount(PdfDocument doc)
	{
		return doc.pageSizes.length;
	}

	public long openPage(PdfDocument doc, int pageIndex)
	{
		// Returns the index itself, where pdfium-android returns a native page pointer.
		return pageIndex;
	}

	public int getPageWidthPoint(PdfDocument doc, int pageIndex)
	{
		return doc.pageSizes[pageIndex][0];
	}

	public int getPageHeightPoint(PdfDocument doc, int pageIndex)
	{
		return doc.pageSizes[pageIndex][1];
	}

	public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot)
	{
	}

	public void closeDocument(PdfDocument doc)
	{
	}
}
