// Stand-in for the Android PDF library's PDFRenderer (the library is not served): draws one page
// into an android.graphics.Canvas, with the rendering done by Apache PDFBox. The canvas and the
// android.graphics.RectF boxes are reached by reflection (see PDFFile for why).
package com.sun.pdfview;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.rendering.ImageType;

public class PDFRenderer {

    private final PDFPage mPage;
    private final Object mCanvas;
    private final Object mImageBox;
    private final Object mPageBox;
    private final int mBackgroundColor;

    /**
     * Draws the area pageBox of the page, in PDF units, into the area imageBox of the canvas, in
     * pixels, over the background colour.
     */
    public PDFRenderer(PDFPage page, Object canvas, Object imageBox, Object pageBox, int backgroundColor) {
        mPage = page;
        mCanvas = canvas;
        mImageBox = imageBox;
        mPageBox = pageBox;
        mBackgroundColor = backgroundColor;
    }

    /**
     * Renders at once; a page that cannot be rendered leaves only the background.
     */
    public void go(boolean wait) {
        try {
            ClassLoader loader = mCanvas.getClass().getClassLoader();
            Class<?> bitmapClass = Class.forName("android.graphics.Bitmap", true, loader);
            Class<?> configClass = Class.forName("android.graphics.Bitmap$Config", true, loader);
            Class<?> paintClass = Class.forName("android.graphics.Paint", true, loader);
            mCanvas.getClass().getMethod("drawColor", int.class).invoke(mCanvas, mBackgroundColor);

            float left = rectValue(mImageBox, "left");
            float top = rectValue(mImageBox, "top");
            float scale = (rectValue(mImageBox, "right") - left) / (rectValue(mPageBox, "right") - rectValue(mPageBox, "left"));
            BufferedImage image = new org.apache.pdfbox.rendering.PDFRenderer(mPage.mDocument)
                    .renderImage(mPage.mPageIndex, scale, ImageType.RGB);

            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            Object bitmap = bitmapClass.getMethod("createBitmap", int[].class, int.class, int.class, configClass)
                    .invoke(null, pixels, width, height, configClass.getField("ARGB_8888").get(null));
            mCanvas.getClass().getMethod("drawBitmap", bitmapClass, float.class, float.class, paintClass)
                    .invoke(mCanvas, bitmap, left, top, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static float rectValue(Object rect, String name) throws ReflectiveOperationException {
        return rect.getClass().getField(name).getFloat(rect);
    }
}
