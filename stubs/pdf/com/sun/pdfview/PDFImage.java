// Stand-in for the Android PDF library's PDFImage (the library is not served): only the switch the
// viewer sets. Apache PDFBox, which renders the pages here, always draws a page's images.
package com.sun.pdfview;

public class PDFImage {

    public static boolean sShowImages = true;
}
