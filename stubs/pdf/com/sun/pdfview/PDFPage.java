// Stand-in for the Android PDF library's PDFPage (the library is not served): one page of a
// document parsed by Apache PDFBox.
package com.sun.pdfview;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFPage {

    final PDDocument mDocument;
    final int mPageIndex;

    PDFPage(PDDocument document, int pageIndex) {
        mDocument = document;
        mPageIndex = pageIndex;
    }
}
