// Stands in for pdfium-android's PdfDocument (an Android native library only): an open PDF,
// holding the page sizes PdfiumCore read from it.
package com.shockwave.pdfium;

public class PdfDocument
{
	final int[][] pageSizes;

	PdfDocument(int[][] pageSizes)
	{
		this.pageSizes = pageSizes;
	}
}
