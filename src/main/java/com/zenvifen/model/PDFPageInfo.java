/*
 * Bundles a com.sun.pdfview PDFPage with a float width and height, all set in the constructor and
 * only read afterwards, since the class has no setters.
 */
package com.zenvifen.model;

import com.sun.pdfview.PDFPage;

//--------------------------------------------------------------------------------

public class PDFPageInfo
{
    public PDFPageInfo(PDFPage _pdfPage, float _pageWidth, float _pageHeight)
    {
        mPDFPage = _pdfPage;
        mPageWidth = _pageWidth;
        mPageHeight = _pageHeight;
    }

    public PDFPage getPDFPage()
    {
        return mPDFPage;
    }

    public float getPageWidth()
    {
        return mPageWidth;
    }

    public float getPageHeight()
    {
        return mPageHeight;
    }

    private PDFPage mPDFPage;
    private float mPageWidth;
    private float mPageHeight;
}

//--------------------------------------------------------------------------------
