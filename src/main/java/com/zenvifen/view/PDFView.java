/*
 * Displays one PDF page at a time as a bitmap inside a scrolling view, loading the document from
 * an app asset, a local file or an HTTPS URL on a background task. setPDFURLString starts
 * PDFFileLoaderTask, and once the file has arrived and the view has a width (at once, or later in
 * onSizeChanged), every navigation call funnels into changePageDisplay. That method sets the
 * display mode, zoom and scroll offsets, and starts a PDFFileRenderTask when the page or the zoom
 * changes. The task loads and caches the page's size info on first use, renders a bitmap off the
 * main thread and hands it to onPDFPageInfoRenderComplete, which shows it only if it is still the
 * current page. Progress, page changes and the end of reading are reported through Callbacks,
 * which must be set before a file is opened.
 */
package com.zenvifen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;
import com.zenvifen.model.PDFPageInfo;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMPDFFile;
import com.zenvifen.model.VSMSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

import net.sf.andpdf.nio.ByteBuffer;
import net.sf.andpdf.pdfviewer.gui.FullScrollView;

/**
 * The current page index, display mode, zoom and offsets are shared between the main thread and at
 * most one live render task; before a new render task is stored in mCurrentPDFFileRenderTask, the
 * previous one is cancelled.
 */
public class PDFView extends FullScrollView
{
    /**
     * The three FitWidth values are the top, middle and bottom scroll stops of a width-fitted
     * page, and goForward and goBackward step through them. PageTop and PageBottom are only
     * requests passed to changePageDisplay and are never stored in mDisplayMode.
     */
    private static final int sDisplayModeFitPage = 0;
    private static final int sDisplayModeFitWidthTop = 1;
    private static final int sDisplayModeFitWidthMiddle = 2;
    private static final int sDisplayModeFitWidthBottom = 3;
    private static final int sDisplayModeFitHeight = 4;
    private static final int sDisplayModeCustomOriginAndZoom = 5;
    private static final int sDisplayModePageTop = 6;
    private static final int sDisplayModePageBottom = 7;

    /**
     * Factor applied to every fitted zoom, so a fitted page is drawn 8% larger than the view in
     * the fitted direction; e.g. a 612-unit-wide page in a 1080-pixel view gets zoom 1080/612*1.08
     * ≈ 1.906, which makes the bitmap 1166 pixels wide.
     */
    private static final float sPDFZoom = 1.08f;

    /**
     * Only goBackward reads the view mode: in performance mode, stepping back from the first page
     * does not call onFinished.
     */
    public static final int eViewModeNavigation = 0;
    public static final int eViewModeAnnotation = 1;
    public static final int eViewModePerformance = 2;

    /**
     * Called from the navigation methods, onSizeChanged and the tasks' onPostExecute and
     * onProgressUpdate, which AsyncTask runs on the main thread; onUpdateProgress and
     * onDismissProgress bracket each load and render.
     */
    public interface Callbacks
    {
        void onContentDidLoad();
        void onDisplayedPageChanged();
        void onUpdateProgress(String statusString);
        void onDismissProgress();
        void onFinished();
    }

    private Context mContext;

    private Callbacks mCallbacks;

    /**
     * When false, a page change drops a custom zoom back to mPreCustomZoomDisplayMode.
     */
    private boolean mZoomLevelLocked;
    /**
     * Starts at 0, which is fit page.
     */
    private int mDisplayMode;
    private int mPreCustomZoomDisplayMode;
    private int mViewMode;

    private Handler mMainHandler;

    private VSMPDFFile mPDFFile;
    /**
     * Stays -1 until the first page is shown, so the first changePageDisplay counts as a page
     * change and onSizeChanged falls back to mInitialPageIndex.
     */
    private int mCurrentPageIndex = -1;
    private PDFPageInfo mCurrentPageInfo;
    private int mInitialPageIndex = 0;
    /**
     * Page info is cached by 0-based index, while render tasks carry 1-based page numbers, hence
     * the -1 in onPDFPageInfoLoadComplete.
     */
    private SparseArray<PDFPageInfo> mPageInfoMap = new SparseArray<>();

    /**
     * Scroll offsets in bitmap pixels, set by updateZoomAndOffsets and kept so that onLayout can
     * re-apply them.
     */
    private float mCurrentOriginOffsetX;
    private float mCurrentOriginOffsetY;
    /**
     * Starts at 0, so the first fit-mode updateZoomAndOffsets reports a zoom change and triggers a
     * render.
     */
    private float mCurrentZoomLevel;

    private String mURLString;
    private ImageView mImageView;
    private PDFFileRenderTask mCurrentPDFFileRenderTask;
    private PDFViewExecutor mExecutor;

    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;

        // Used by the render task to post newly loaded page info back to the main thread.
        mMainHandler = new Handler(mContext.getMainLooper());

        PDFImage.sShowImages = true;

        setSmoothScrollingEnabled(true);

        mExecutor = new PDFViewExecutor();

        setBackgroundColor(Color.LTGRAY);
        setHorizontalScrollBarEnabled(true);
        setHorizontalFadingEdgeEnabled(true);
        setVerticalScrollBarEnabled(true);
        setVerticalFadingEdgeEnabled(true);

        // The hierarchy is scroll view, then a vertical LinearLayout, then a single ImageView that
        // holds the bitmap of the current page.
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(linearLayout);

        mImageView = new ImageView(context);
        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mImageView.setLayoutParams(imageViewLayoutParams);
        mImageView.setPadding(5, 5, 5, 5);
        linearLayout.addView(mImageView);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        //Wait until the view has a usable width and the PDF file has been loaded
        if(w <= 0 || mPDFFile == null)
        {
            return;
        }

        // This fires on every resize after a file has loaded, not only the first. For a page
        // already shown, the following call passes the same index, so it only refits the zoom and
        // offsets, and re-renders only if the new size changes the zoom.
        mCallbacks.onContentDidLoad();

        //Go through changePageDisplay in order to render/display the initial page, or the current
        //one when a shown page is resized
        changePageDisplay(mCurrentPageIndex >= 0 ? mCurrentPageIndex : mInitialPageIndex, sDisplayModePageTop, false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Layout runs first and the cached offsets are applied after it, so a relayout, such as
        // one following a new bitmap of a different size, leaves the page at the position computed
        // by updateZoomAndOffsets.
        super.onLayout(changed, l, t, r, b);

        //Re-apply the previously cached scroll offsets
        scrollTo((int)mCurrentOriginOffsetX, (int)mCurrentOriginOffsetY);
    }

    public void setCallbacks(Callbacks callbacks)
    {
        mCallbacks = callbacks;
    }

    //Open a PDF file. Download it first if URL-based
    public void setPDFURLString(String urlString, int initialPageIndex)
    {
        // Kept so that the loader's onPostExecute can choose its error message by URL scheme.
        mURLString = urlString;
        mInitialPageIndex = initialPageIndex;

        // The task runs on its own thread. When this method is called on the main thread, the
        // task's onPostExecute cannot run before the progress message below, so onDismissProgress
        // always comes after onUpdateProgress.
        new PDFFileLoaderTask().launchOnExecutor(mExecutor, mURLString);

        if(mURLString.startsWith("file://"))
        {
            mCallbacks.onUpdateProgress("Loading PDF file...");
        }
        else
        {
            mCallbacks.onUpdateProgress("Downloading PDF file...");
        }
    }

    //Cancel any PDFFileRenderTask objects
    public void cancelActivity()
    {
        // cancel(true) may interrupt the render thread, and AsyncTask skips onPostExecute for a
        // cancelled task, so its bitmap is never shown.
        if(mCurrentPDFFileRenderTask != null)
        {
            mCurrentPDFFileRenderTask.cancel(true);
            mCurrentPDFFileRenderTask = null;
        }
    }

    public int getCurrentPageIndex()
    {
        return mCurrentPageIndex;
    }

    public int getTotalPageCount()
    {
        // Requires a loaded file; mPDFFile is null until the loader task succeeds.
        return mPDFFile.getNumPages();
    }

    public void gotoFirstPage()
    {
        changePageDisplay(0, sDisplayModePageTop, false);
    }

    public void gotoLastPage()
    {
        // PageBottom moves a fit-width top or middle stop to the bottom stop and leaves other
        // modes unchanged.
        changePageDisplay(mPDFFile.getNumPages() - 1, sDisplayModePageBottom, false);
    }

    public void gotoNextPage()
    {
        // Does nothing on the last page.
        if(mCurrentPageIndex < mPDFFile.getNumPages() - 1) {
            changePageDisplay(mCurrentPageIndex + 1, sDisplayModePageTop, false);
        }
    }

    public void gotoPreviousPage()
    {
        // On the first page this calls onFinished regardless of view mode, unlike goBackward.
        if(mCurrentPageIndex > 0) {
            changePageDisplay(mCurrentPageIndex - 1, sDisplayModePageTop, false);
        }
        else
        {
            mCallbacks.onFinished();
        }
    }

    //Scroll down one step within the page, or advance to the next page once the file is loaded
    public void goForward()
    {
        // In fit-width mode each call moves one stop (top, middle, bottom) and then goes to the
        // next page's top; in any other mode it goes straight to the next page. E.g. a 1080x720
        // view with a 612x792 page: zoom 1.906 and Y offsets 0, 394.7 and 789.5, each reached with
        // an animated scroll.
        if(mDisplayMode == sDisplayModeFitWidthTop) {
            changePageDisplay(mCurrentPageIndex, sDisplayModeFitWidthMiddle, true);
        }
        else if(mDisplayMode == sDisplayModeFitWidthMiddle) {
            changePageDisplay(mCurrentPageIndex, sDisplayModeFitWidthBottom, true);
        }
        else if(mPDFFile != null && mCurrentPageIndex < mPDFFile.getNumPages() - 1){
            changePageDisplay(mCurrentPageIndex + 1, sDisplayModePageTop, false);
        }
    }

    //Scroll up one step within the page, or go back to the previous page
    public void goBackward()
    {
        if(mDisplayMode == sDisplayModeFitWidthBottom) {
            changePageDisplay(mCurrentPageIndex, sDisplayModeFitWidthMiddle, true);
        }
        else if(mDisplayMode == sDisplayModeFitWidthMiddle) {
            changePageDisplay(mCurrentPageIndex, sDisplayModeFitWidthTop, true);
        }
        else if(mCurrentPageIndex > 0){
            // Entering the previous page with PageBottom lands fit-width reading on that page's
            // bottom stop.
            changePageDisplay(mCurrentPageIndex - 1, sDisplayModePageBottom, false);
        }
        else if(mViewMode != eViewModePerformance)
        {
            mCallbacks.onFinished();
        }
    }

    public void setCurrentPageIndex(int pageIndex)
    {
        // Asking for the page already shown does nothing, so the current scroll stop is kept.
        if(pageIndex != mCurrentPageIndex)
        {
            changePageDisplay(pageIndex, sDisplayModePageTop, false);
        }
    }

    public void setZoomToFitPage()
    {
        // Remembers the fit mode so that a later custom zoom can fall back to it on a page change;
        // the same holds for the other two setZoom methods.
        mPreCustomZoomDisplayMode = sDisplayModeFitPage;
        changePageDisplay(mCurrentPageIndex, sDisplayModeFitPage, false);
    }

    public void setZoomToFitWidth()
    {
        mPreCustomZoomDisplayMode = sDisplayModeFitWidthTop;
        changePageDisplay(mCurrentPageIndex, sDisplayModeFitWidthTop, false);
    }

    public void setZoomToFitHeight()
    {
        mPreCustomZoomDisplayMode = sDisplayModeFitHeight;
        changePageDisplay(mCurrentPageIndex, sDisplayModeFitHeight, false);
    }

    public void gotoInitialPage()
    {
        changePageDisplay(mInitialPageIndex, sDisplayModePageTop, false);
    }

    /**
     * Applies a page or display-mode request. "pageChanged" is true only when a file is loaded
     * and a different page is asked for; then any running render is cancelled, the index moves and
     * a custom zoom falls back to the previous fit mode unless the zoom is locked.
     */
    private void changePageDisplay(int pageIndex, int displayMode, boolean animated)
    {
        // Stays false when no file is loaded, so calls made before loading only update
        // mDisplayMode.
        boolean pageChanged = false;
        if(mPDFFile != null)
        {
            pageChanged = true;
            if(pageIndex == mCurrentPageIndex)
            {
                pageChanged = false;
            }
            if(pageChanged)
            {
                // The old render is cancelled before the index moves; any result that still
                // arrives is also filtered by the page check in onPDFPageInfoRenderComplete.
                if(mCurrentPDFFileRenderTask != null)
                {
                    mCurrentPDFFileRenderTask.cancel(true);
                    mCurrentPDFFileRenderTask = null;
                }

                mCurrentPageIndex = pageIndex;
                // This is null for a page that has never been loaded; the branch at the end then
                // renders it with no page info.
                mCurrentPageInfo = mPageInfoMap.get(mCurrentPageIndex);
                if(!mZoomLevelLocked && mDisplayMode == sDisplayModeCustomOriginAndZoom)
                {
                    displayMode = mPreCustomZoomDisplayMode;
                }

                // Reported as soon as the index changes, before the new bitmap exists.
                mCallbacks.onDisplayedPageChanged();
            }
        }
        //Special handling for top + bottom scroll
        if(displayMode == sDisplayModePageTop)
        {
            // PageTop resets only the middle and bottom fit-width stops to the top stop; fit page,
            // fit height and custom modes are kept as they are.
            if(mDisplayMode == sDisplayModeFitWidthMiddle || mDisplayMode == sDisplayModeFitWidthBottom)
            {
                mDisplayMode = sDisplayModeFitWidthTop;
            }
        }
        else if(displayMode == sDisplayModePageBottom)
        {
            if(mDisplayMode == sDisplayModeFitWidthTop || mDisplayMode == sDisplayModeFitWidthMiddle)
            {
                mDisplayMode = sDisplayModeFitWidthBottom;
            }
        }
        else //Standard handling of all other display modes
        {
            // Any other value, including a custom or fitted mode, replaces mDisplayMode outright.
            mDisplayMode = displayMode;
        }

        if(mPDFFile != null) {
            if (mCurrentPageInfo != null)
            {
                // When the page and the zoom are both unchanged, only the scroll position moves;
                // e.g. a fit-width step from top to middle keeps zoom 1.906 and scrolls from 0 to
                // 394.7. Otherwise a new bitmap is needed at the new zoom.
                boolean zoomLevelChanged = updateZoomAndOffsets();
                if(!pageChanged && !zoomLevelChanged)
                {
                    updateScrollPosition(animated);
                }
                else
                {
                    if(mCurrentPDFFileRenderTask != null)
                    {
                        mCurrentPDFFileRenderTask.cancel(true);
                        mCurrentPDFFileRenderTask = null;
                    }
                    mCurrentPDFFileRenderTask = new PDFFileRenderTask();
                    // The task takes 1-based page numbers, hence the +1.
                    mCurrentPDFFileRenderTask.launchOnExecutor(mExecutor, mCurrentPageIndex + 1, mCurrentPageInfo, mCurrentZoomLevel);

                    mCallbacks.onUpdateProgress("Rendering page...");
                }
            }
            else
            {
                if(mCurrentPDFFileRenderTask != null)
                {
                    mCurrentPDFFileRenderTask.cancel(true);
                    mCurrentPDFFileRenderTask = null;
                }
                mCurrentPDFFileRenderTask = new PDFFileRenderTask();
                // Null page info tells the task to load the page first. The zoom passed here may
                // belong to the previous page, but getZoomScale recomputes it from the new page's
                // size in every mode except custom.
                mCurrentPDFFileRenderTask.launchOnExecutor(mExecutor, mCurrentPageIndex + 1, null, mCurrentZoomLevel);

                mCallbacks.onUpdateProgress("Loading page...");
            }
        }
    }

    /**
     * Runs on the render thread and reads mDisplayMode and the view size as they are at that
     * moment. It uses the same fit formulas as updateZoomAndOffsets without computing offsets, and
     * returns desiredZoomLevel in custom mode.
     */
    private float getZoomScale(float pageWidth, float pageHeight, float desiredZoomLevel)
    {
        float scale = 1.0f;
        float xDiff, yDiff;
        xDiff = (this.getWidth() / pageWidth) * sPDFZoom;
        yDiff = (this.getHeight() / pageHeight) * sPDFZoom;

        if(mDisplayMode == sDisplayModeFitPage) {
            if (xDiff < yDiff) {
                scale = xDiff;
            } else {
                scale = yDiff;
            }
        }
        else if(mDisplayMode == sDisplayModeFitWidthTop ||
                mDisplayMode == sDisplayModeFitWidthMiddle ||
                mDisplayMode == sDisplayModeFitWidthBottom)
        {
            scale = xDiff;
        }
        else if(mDisplayMode == sDisplayModeFitHeight)
        {
            scale = yDiff;
        }
        else
        {
            scale = desiredZoomLevel;
        }
        return scale;
    }

    /**
     * Requires mCurrentPageInfo to be set. In a custom mode no branch matches, so the zoom and
     * offsets stay as they are and the method returns false. E.g. fit page with a 1000x1600 view
     * and a 612x792 page: xDiff 1.765 is less than yDiff 2.182, so the zoom is 1.765, the bitmap
     * is 1080x1398, offsetX is 40 and offsetY is -101.2; offsets go negative when the page is
     * smaller than the view.
     */
    private boolean updateZoomAndOffsets()
    {
        boolean zoomLevelChanged = false;

        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();

        float xDiff, yDiff;
        xDiff = (viewWidth / mCurrentPageInfo.getPageWidth()) * sPDFZoom;
        yDiff = (viewHeight / mCurrentPageInfo.getPageHeight()) * sPDFZoom;

        float newZoom = mCurrentZoomLevel;

        if(mDisplayMode == sDisplayModeFitPage)
        {
            // The smaller ratio is chosen so that the whole page fits in both directions, apart
            // from the 1.08 factor.
            if(xDiff < yDiff)
            {
                newZoom = xDiff;

                mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * xDiff) - viewWidth) / 2.0f;
                mCurrentOriginOffsetY = ((mCurrentPageInfo.getPageHeight() * xDiff) - viewHeight) / 2.0f;
            }
            else
            {
                newZoom = yDiff;

                mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * yDiff) - viewWidth) / 2.0f;
                mCurrentOriginOffsetY = ((mCurrentPageInfo.getPageHeight() * yDiff) - viewHeight) / 2.0f;
            }
        }
        else if(mDisplayMode == sDisplayModeFitWidthTop)
        {
            newZoom = xDiff;

            mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * xDiff) - viewWidth) / 2.0f;
            // The top stop keeps the page centred horizontally with its top edge at the top of the
            // view.
            mCurrentOriginOffsetY = 0.0f;
        }
        else if(mDisplayMode == sDisplayModeFitWidthMiddle)
        {
            newZoom = xDiff;

            mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * xDiff) - viewWidth) / 2.0f;
            // The middle stop centres the page in both directions.
            mCurrentOriginOffsetY = ((mCurrentPageInfo.getPageHeight() * xDiff) - viewHeight) / 2.0f ;
        }
        else if(mDisplayMode == sDisplayModeFitWidthBottom)
        {
            newZoom = xDiff;

            mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * xDiff) - viewWidth) / 2.0f;
            // The bottom stop aligns the page's bottom edge with the view's bottom; e.g.
            // 792*1.906-720 ≈ 789.5.
            mCurrentOriginOffsetY = (mCurrentPageInfo.getPageHeight() * xDiff) - viewHeight;
        }
        else if(mDisplayMode == sDisplayModeFitHeight)
        {
            newZoom = yDiff;

            mCurrentOriginOffsetX = ((mCurrentPageInfo.getPageWidth() * yDiff) - viewWidth) / 2.0f;
            mCurrentOriginOffsetY = ((mCurrentPageInfo.getPageHeight() * yDiff) - viewHeight) / 2.0f;
        }

        // This is an exact float comparison, so a resize that changes the view width by even one
        // pixel counts as a change and leads to a re-render.
        if (newZoom != mCurrentZoomLevel)
        {
            zoomLevelChanged = true;
        }
        mCurrentZoomLevel = newZoom;

        return zoomLevelChanged;
    }

    private void updateScrollPosition(boolean animated)
    {
        if(animated)
        {
            // The stored duration is scaled by 1000, so a stored 0.5 gives 500.
            smoothScrollTo((int) mCurrentOriginOffsetX,
                           (int) mCurrentOriginOffsetY,
                           (int) (1000.0*UserData.sharedInstance(mContext).getPDFVerticalScrollDuration()));
        }
        else
        {
            scrollTo((int) mCurrentOriginOffsetX, (int) mCurrentOriginOffsetY);
        }
    }

    private void onPDFPageInfoLoadComplete(int pageNumber, PDFPageInfo pdfPageInfo)
    {
        // pageNumber is 1-based, while the map is 0-based.
        mPageInfoMap.put(pageNumber-1, pdfPageInfo);
    }

    private void onPDFPageInfoRenderComplete(int pageNumber, Bitmap bitmap)
    {
        //Now that the requested page has been rendered, continue with our displayMode logic
        if(pageNumber - 1 == mCurrentPageIndex)
        {
            // Page info is re-read here because, on a first-time load, the task stored it in the
            // map only through a posted runnable.
            mCurrentPageInfo = mPageInfoMap.get(mCurrentPageIndex);
            mImageView.setImageBitmap(bitmap);

            // The zoom and offsets are refitted to the current view and mode before scrolling; the
            // return value is ignored, so this never starts another render.
            updateZoomAndOffsets();
            updateScrollPosition(false);
        }
    }

    //Runs each task on its own new thread
    private class PDFViewExecutor implements Executor
    {
        @Override
        public void execute(Runnable r)
        {
            // Each task gets a fresh thread, so loading and rendering are not serialized, and a
            // cancelled render may still be running while its replacement starts.
            new Thread(r).start();
        }
    }

    private class PDFFileLoaderTask extends AsyncTask<String, Void, VSMPDFFile>
    {
        public void launchOnExecutor(Executor executor, final String URLString)
        {
            // executeOnExecutor exists only from HONEYCOMB on; on older versions execute is called
            // from a thread the executor starts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                executeOnExecutor(executor, URLString);
            }
            else
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PDFFileLoaderTask.this.execute(URLString);
                    }
                });
            }
        }

        @Override
        protected VSMPDFFile doInBackground(String... URLStrings)
        {
            HttpsURLConnection httpsURLConnection = null;
            InputStream inputStream = null;
            ByteBuffer byteBuffer = null;
            try
            {
                String URLString = URLStrings[0];
                if(URLString.startsWith("file://"))
                {
                    if(URLString.startsWith("file:///android_asset/"))
                    {
                        String assetPath = URLString.substring(22);
                        inputStream = mContext.getAssets().open(assetPath);
                    }
                    else
                    {
                        String filePath = URLString.substring(7);
                        File lFile = new File(filePath);
                        RandomAccessFile lStream = new RandomAccessFile(lFile, "r");
                        try
                        {
                            FileChannel lFileChannel = lStream.getChannel();
                            // The whole file is mapped read-only; per the Java documentation, a
                            // mapping stays valid after its channel is closed.
                            MappedByteBuffer lClonedBuffer = lFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, lFileChannel.size());
                            byteBuffer = ByteBuffer.NEW(lClonedBuffer);
                        }
                        finally
                        {
                            lStream.close();
                        }
                    }
                }
                else
                {
                    URL url = new URL(URLString);

                    // A URL whose connection is not an HttpsURLConnection fails this cast; the
                    // exception is caught below and the load yields null.
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setSSLSocketFactory(new VSMSSLSocketFactory(httpsURLConnection.getSSLSocketFactory()));
                    inputStream = httpsURLConnection.getInputStream();
                }

                if(inputStream != null)
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int len;

                    // Reads in 1 KB chunks and keeps the whole asset or download in memory.
                    while ((len = inputStream.read(buffer)) > 0)
                    {
                        outputStream.write(buffer, 0, len);
                    }

                    byteBuffer = ByteBuffer.wrap(outputStream.toByteArray());
                }

                // Null only when nothing was opened or mapped.
                return byteBuffer != null ? new VSMPDFFile(byteBuffer) : null;
            }
            catch (Exception e)
            {
                // Any failure is printed and ends in a null result, which onPostExecute turns into
                // an error dialog.
                e.printStackTrace();
            }
            finally
            {
                // Runs on both success and failure; errors while closing are ignored.
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if(httpsURLConnection != null)
                {
                    httpsURLConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(VSMPDFFile pdfFile)
        {
            // Set on the main thread, so navigation calls made after this point see the file.
            mPDFFile = pdfFile;

            mCallbacks.onDismissProgress();

            //mPDFFile is null if the file failed to load
            if(mPDFFile != null)
            {
                //Display the page only once the view has a usable width;
                //otherwise onSizeChanged takes care of it.
                if (getWidth() > 0)
                {
                    mCallbacks.onContentDidLoad();

                    PDFImage.sShowImages = true;

                    //Load the initial page
                    gotoInitialPage();
                }
            }
            else
            {
                // The message is chosen by URL scheme. Both dialogs are non-cancelable, so only OK
                // dismisses them and calls onFinished.
                if(mURLString.startsWith("file://"))
                {
                    new AlertDialog.Builder(mContext)
                            .setMessage("Unable to display PDF content.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    mCallbacks.onFinished();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                else
                {
                    new AlertDialog.Builder(mContext)
                            .setMessage("Unable to download PDF File.  Check your internet connection and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    mCallbacks.onFinished();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Bundles a render request. The zoom is a snapshot taken at launch, and page info is null when
     * the page must be loaded first.
     */
    private class PDFFileRenderTaskInfo
    {
        private int mPageNumber;
        private PDFPageInfo mPDFPageInfo;
        private float mCurrentZoomLevel;

        public PDFFileRenderTaskInfo(int pageNumber, PDFPageInfo pdfPageInfo, float currentZoomLevel)
        {
            mPageNumber = pageNumber;
            mPDFPageInfo = pdfPageInfo;
            mCurrentZoomLevel = currentZoomLevel;
        }

        public int getPageNumber()
        {
            return mPageNumber;
        }

        public PDFPageInfo getPDFPageInfo()
        {
            return mPDFPageInfo;
        }

        public float getCurrentZoomLevel()
        {
            return mCurrentZoomLevel;
        }
    }

    private class PDFFileRenderTask extends AsyncTask<PDFFileRenderTaskInfo, String, Bitmap>
    {
        /**
         * Set in doInBackground and read again in onPostExecute to identify the page that was
         * rendered.
         */
        PDFFileRenderTaskInfo mPDFFileRenderTaskInfo;

        public void launchOnExecutor(Executor executor, final int pageNumber, final PDFPageInfo pdfPageInfo, final float currentZoomLevel)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                executeOnExecutor(executor, new PDFFileRenderTaskInfo(pageNumber, pdfPageInfo, currentZoomLevel));
            }
            else
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PDFFileRenderTask.this.execute(new PDFFileRenderTaskInfo(pageNumber, pdfPageInfo, currentZoomLevel));
                    }
                });
            }
        }

        @Override
        protected Bitmap doInBackground(PDFFileRenderTaskInfo... renderTaskInfos)
        {
            mPDFFileRenderTaskInfo = renderTaskInfos[0];

            PDFPageInfo pdfPageInfo = mPDFFileRenderTaskInfo.getPDFPageInfo();

            //If the PDFPage/PDFPageInfo has not been loaded yet, load the requested page
            //and notify our implementer that work has been completed on the main thread.
            if(pdfPageInfo == null)
            {
                // The page is loaded once and cached through the posted runnable, which is posted
                // before this task's result is delivered; later renders of the page receive the
                // cached info.
                PDFPage pdfPage = mPDFFile.getPage(mPDFFileRenderTaskInfo.getPageNumber(), true);
                // The media box's right and bottom values are used as the page's width and height.
                RectF pageSizeRect = mPDFFile.getMediaBox(mPDFFileRenderTaskInfo.getPageNumber());
                final PDFPageInfo thePDFPageInfo = new PDFPageInfo(pdfPage, pageSizeRect.right, pageSizeRect.bottom);

                pdfPageInfo = thePDFPageInfo;
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onPDFPageInfoLoadComplete(mPDFFileRenderTaskInfo.getPageNumber(), thePDFPageInfo);
                    }
                });
            }

            // Checked after the possibly slow page load, so a cancelled request skips rendering.
            if(isCancelled())
            {
                return null;
            }

            //Once the requested page has been loaded, render its bitmap properly
            this.publishProgress("Rendering page...");

            RectF pageBox = new RectF(0.0f, 0.0f, pdfPageInfo.getPageWidth(), pdfPageInfo.getPageHeight());

            // The scale is computed here instead of using the snapshot, so fit modes match the
            // current view size and mode.
            float adjustedZoom = getZoomScale(pdfPageInfo.getPageWidth(), pdfPageInfo.getPageHeight(), mPDFFileRenderTaskInfo.getCurrentZoomLevel());
            int viewPortWidth = (int) (pdfPageInfo.getPageWidth() * adjustedZoom);
            int viewPortHeight = (int) (pdfPageInfo.getPageHeight() * adjustedZoom);

            RectF viewPortBox = new RectF(0.0f, 0.0f, viewPortWidth, viewPortHeight);

            // RGB_565 uses 2 bytes per pixel and has no alpha, so a 1166x1509 page takes about 3.5
            // MB.
            Bitmap bitmap = Bitmap.createBitmap(viewPortWidth, viewPortHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            // The page box in page units is mapped onto the zoomed bitmap with a white background.
            PDFRenderer pdfRenderer = new PDFRenderer(pdfPageInfo.getPDFPage(), canvas, viewPortBox, pageBox, Color.WHITE);
            pdfRenderer.go(true);

            // Checked again after the render, so a bitmap for a cancelled request is not returned.
            if(isCancelled())
            {
                return null;
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            mCallbacks.onUpdateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Progress is dismissed even when the page is no longer current and the bitmap is then
            // discarded.
            mCallbacks.onDismissProgress();
            onPDFPageInfoRenderComplete(mPDFFileRenderTaskInfo.getPageNumber(), bitmap);
        }
    }
}
