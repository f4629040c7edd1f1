// Stand-in for the Android PDF library's PDFFile (the library is not served): only the members the
// app calls, with the parsing done by Apache PDFBox. Robolectric never loads com.sun.* classes into
// its sandbox, so these stand-ins keep Android types out of their signatures and reach them
// through the class loader of the objects handed in.
package com.sun.pdfview;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFFile {

    private final PDDocument mDocument;

    /**
     * Parses the whole file; a buffer that holds no PDF throws IOException.
     */
    public PDFFile(Supplier<java.nio.ByteBuffer> buffer) throws IOException {
        java.nio.ByteBuffer byteBuffer = buffer.get();
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        mDocument = Loader.loadPDF(bytes);
    }

    public int getNumPages() {
        return mDocument.getNumberOfPages();
    }

    /**
     * Page numbers start at 1.
     */
    public PDFPage getPage(int pageNumber, boolean wait) {
        return new PDFPage(mDocument, pageNumber - 1);
    }

    /**
     * The document catalog dictionary.
     */
    public PDFObject getRoot() {
        return new PDFObject(mDocument.getDocumentCatalog().getCOSObject());
    }

    /**
     * Turns a rectangle array [x1 y1 x2 y2] into an android.graphics.RectF with left and top at the
     * smaller coordinates; null when there is no such array.
     */
    @SuppressWarnings("unchecked")
    protected <T> T parseRect(PDFObject rect) throws IOException {
        if (rect == null)
            return null;

        PDFObject[] values = rect.getArray();
        if (values == null || values.length != 4)
            return null;

        float x1 = values[0].getFloatValue(), y1 = values[1].getFloatValue();
        float x2 = values[2].getFloatValue(), y2 = values[3].getFloatValue();
        try {
            Class<?> rectClass = Class.forName("android.graphics.RectF", true, getClass().getClassLoader());
            return (T) rectClass.getConstructor(float.class, float.class, float.class, float.class)
                    .newInstance(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        } catch (ReflectiveOperationException exception) {
            throw new IOException(exception);
        }
    }
}
