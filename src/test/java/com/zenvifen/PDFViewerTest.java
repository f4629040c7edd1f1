/*
 * Robolectric tests of the PDF viewer activity in a landscape layout, where an item's detail sits
 * beside the items list. Each test restarts the app, opens a catalog item's detail through
 * MediaTest helpers, chooses View on a PDF row and builds the viewer from the intent the list
 * started. The static helpers send touch events to the gesture view and then idle the main looper
 * until the loading view is hidden and a page bitmap exists. Assertions made after view, tap,
 * swipe or waitForPage therefore always see a rendered page.
 */
package com.zenvifen;

import static com.zenvifen.MediaTest.choose;
import static com.zenvifen.MediaTest.clickOptionsMenu;
import static com.zenvifen.MediaTest.mediaList;
import static com.zenvifen.MediaTest.openDetail;
import static com.zenvifen.MediaTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvifen.activity.AuthorizeItemsActivity;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.activity.PDFMediaItemViewerActivity;
import com.zenvifen.fragment.AuthorizeItemsFragment;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.view.PDFView;
import com.zenvifen.vsheetmusic.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The PDF viewer, opened with View from an item's detail beside the items list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PDFViewerTest {

    /**
     * Runs before each test, so every test begins right after TestApp.restart and not from the
     * state a previous test left.
     */
    @Before
    public void restart() throws Exception {
        TestApp.restart();
    }

    @Test
    public void remotePdfRendersItsPagesTurnsThemAndShowsControls() throws Exception {
        MainActivity activity = openDetail("1010", false);
        // With a message given, view checks "Downloading PDF file..." while the loading view is
        // visible, then waits for the first page.
        PDFMediaItemViewerActivity viewer = view(mediaList(activity), 1, System.getProperty("vsm.websiteURL") + "filesfrugotopo/joplin_entertainer.pdf", "Downloading PDF file...");
        PDFView pdfView = pdfView(viewer);
        assertEquals(4, pdfView.getTotalPageCount());
        // The loading view is hidden by now, but its text keeps the last step it showed, the
        // rendering one.
        assertEquals("Rendering page...", loadingMessage(viewer));
        assertEquals(0, pdfView.getCurrentPageIndex());

        // landscape fits the page's width: the 612 x 792 page is drawn by PDFBox onto the page bitmap
        float zoom = pdfView.getWidth() / 612f * 1.08f;
        // Worked example: a view 1000 px wide gives zoom = 1000 / 612 * 1.08 ≈ 1.765, so a bitmap
        // of roughly 1080 x 1397 px.
        Bitmap page = pageBitmap(pdfView);
        assertEquals((int) (612 * zoom), page.getWidth());
        assertEquals((int) (792 * zoom), page.getHeight());
        // The shadow bitmap's description records what was drawn, and it must end with a fill of
        // color -1 (opaque white as an int) on a bitmap of exactly these dimensions.
        assertTrue(shadowOf(page).getDescription().endsWith("draw color -1\nBitmap (" + page.getWidth() + " x " + page.getHeight() + ")"));

        // a tap scrolls down the page while it fits the width
        tap(viewer, 0);
        // In fit-width mode a single tap moves within the page, so the page index stays 0.
        assertEquals(0, pdfView.getCurrentPageIndex());
        pdfView.computeScroll(); // what each drawn frame does; Robolectric draws none
        // The scroll only moves once computeScroll runs, so scrollY is checked after the manual
        // call.
        assertTrue(pdfView.getScrollY() > 0);

        // fit vertically renders the page to the view's height; then taps and swipes turn pages
        clickOptionsMenu(viewer, "Fit vertically");
        // Changing the fit re-renders the page, so the test waits before reading the new bitmap.
        waitForPage(viewer);
        assertEquals((int) (792 * (pdfView.getHeight() / 792f * 1.08f)), pageBitmap(pdfView).getHeight());
        tap(viewer, 0);
        // When the whole page height fits, a tap turns to the next page instead of scrolling.
        assertEquals(1, pdfView.getCurrentPageIndex());
        // Moving from x 600 to x 100 is a leftward swipe and advances a page; the reverse swipe
        // goes back one.
        swipe(viewer, 600, 100);
        assertEquals(2, pdfView.getCurrentPageIndex());
        swipe(viewer, 100, 600);
        assertEquals(1, pdfView.getCurrentPageIndex());
        clickOptionsMenu(viewer, "Fit horizontally");
        waitForPage(viewer);
        // Back in fit-width mode the bitmap width matches the zoom computed at the start.
        assertEquals((int) (612 * zoom), pageBitmap(pdfView).getWidth());

        // a double tap shows the controls; the seek bar jumps to a page
        tap(viewer, 100);
        View controls = viewer.findViewById(R.id.pdfMediaItemViewer_ControlsView);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The title counts pages from 1, so index 1 reads "Page 2 of 4".
        assertEquals("The Entertainer, Page 2 of 4", ((TextView) viewer.findViewById(R.id.pdfMediaItemViewer_ControlsTitleTextView)).getText().toString());
        SeekBar seekBar = viewer.findViewById(R.id.pdfMediaItemViewer_ControlsSeekBar);
        // The seek bar's range is 0 to page count minus one, and its progress is the current page
        // index.
        assertEquals(3, seekBar.getMax());
        assertEquals(1, seekBar.getProgress());
        // An up event at the bar's right edge sets its progress to the maximum, 3, which asks for
        // the last page.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth(), 0, 0));
        // The page change is not applied inside the touch dispatch, so the test idles until the
        // index reaches 3.
        TestApp.idleUntil("the page change", () -> pdfView.getCurrentPageIndex() == 3);
        waitForPage(viewer);
        assertEquals("The Entertainer, Page 4 of 4", ((TextView) viewer.findViewById(R.id.pdfMediaItemViewer_ControlsTitleTextView)).getText().toString());
        // This item's viewer has no "Add item to cart" entry, unlike the priced preview in the
        // next test.
        assertNull(MediaTest.optionsMenuItem(viewer, "Add item to cart"));
        // a resized view stays on the page
        pdfView.layout(pdfView.getLeft(), pdfView.getTop(), pdfView.getRight(), pdfView.getBottom() - 100);
        // Shrinking the view by 100 px triggers a re-layout that must keep the last page shown.
        assertEquals(3, pdfView.getCurrentPageIndex());

        // Back hides the controls first, then closes the viewer
        viewer.onBackPressed();
        // The first Back only hides the controls and leaves the activity running.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void pricedItemOffersOnlyThePreviewUntilItIsOwned() throws Exception {
        MainActivity activity = openDetail("1002", false);
        ListView list = mediaList(activity);
        // The priced item lists two media rows before it is owned.
        assertEquals(2, list.getAdapter().getCount());
        String base = System.getProperty("vsm.websiteURL") + "filesfrugotopo/";
        PDFMediaItemViewerActivity viewer = view(list, 1, base + "previews/preview.pdf", "Downloading PDF file...");
        // Row 1 opens the one-page preview file, not the full score.
        assertEquals(1, pdfView(viewer).getTotalPageCount());
        clickOptionsMenu(viewer, "Add item to cart");
        // The cart option starts an activity whose URLString extra points at the store's cart
        // script for id 1002.
        assertTrue(shadowOf(viewer).getNextStartedActivity().getStringExtra("URLString").contains("cgi-bin/cart/addandroid.php?id=1002"));

        // once the order is authorized (the billing answer a test may give) the full PDF is listed
        AuthorizeItemsActivity authorize = Robolectric.buildActivity(AuthorizeItemsActivity.class).setup().get();
        ((AuthorizeItemsFragment) authorize.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onAuthorizeItemsFinished(0, new String[] {"1002"});
        // The list is read again after authorization, and row 1 now holds the owned score.
        ListView owned = mediaList(activity);
        assertEquals("Air on the G String", row(owned, 1).get(0));
        viewer = view(owned, 1, base + "classical/bach_minuet_g_duet.pdf", "Downloading PDF file...");
        // The owned PDF has three pages, and the viewer no longer offers the cart entry.
        assertEquals(3, pdfView(viewer).getTotalPageCount());
        assertNull(MediaTest.optionsMenuItem(viewer, "Add item to cart"));
    }

    @Test
    public void pdfThatCannotBeFetchedOrReadShowsTheAlertAndCloses() throws Exception {
        MainActivity activity = openDetail("1010", false);
        ListView list = mediaList(activity);
        // The item's first PDF entry is changed in place, so the next View uses the altered URL.
        PDFMediaItem pdf = MediaTest.catalogItem(activity, "1010").getPDFMediaItemsArray().get(0);
        String url = pdf.getURLString();

        pdf.setURLString(url.replace("joplin_entertainer", "missing"));
        // A null message makes view return without waiting for a page, since this viewer closes
        // with an alert instead.
        MediaTest.closeWithAlert(view(list, 1, pdf.getURLString(), null), "Unable to download PDF File.  Check your internet connection and try again.");

        // the store answers a web page instead of a PDF: the download succeeds, the viewer cannot read it
        pdf.setURLString(url.replace("filesfrugotopo/joplin_entertainer.pdf", "item/1010.html"));
        // Download stores the HTML answer as a local file, so the second failure comes from
        // reading it and not from fetching it.
        choose(list, 1, "Download");
        // Downloading is asynchronous, and row 1's second text reads "Downloaded" once it
        // completes.
        TestApp.idleUntil("the download", () -> row(list, 1).get(1).equals("Downloaded"));
        // A downloaded item opens from its local file, named by the item's unique ID with a .pdf
        // suffix.
        MediaTest.closeWithAlert(view(list, 1, "/files/media/" + pdf.getUniqueID() + ".pdf", null), "Unable to display PDF content.");
    }

    @Test
    public void tapsWhileThePdfDownloadsLeaveItToOpenOnItsFirstPage() throws Exception {
        MainActivity activity = openDetail("1010", false);
        // Background tasks are held here, so the PDF stays undownloaded while the taps arrive.
        List<Runnable> held = MediaTest.holdTasks();
        PDFMediaItemViewerActivity viewer = view(mediaList(activity), 1, System.getProperty("vsm.websiteURL") + "filesfrugotopo/joplin_entertainer.pdf", null);
        View gestures = viewer.findViewById(R.id.pdfMediaItemViewer_GestureView);
        for (int i = 0; i < 3; i++) {
            long time = SystemClock.uptimeMillis();
            gestures.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
            gestures.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 300, 200, 0));
            // Idling 400 ms after each tap lets it be confirmed as a single tap before the next
            // one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        MediaTest.release(held);
        waitForPage(viewer);
        // Taps made before the file loaded must not turn pages once it is shown.
        assertEquals(0, pdfView(viewer).getCurrentPageIndex());
    }

    // --- helpers, also used by MediaTest

    /**
     * Taps View on the media row and starts the viewer on the URL; with a message, checks it while
     * the file is on its way and waits for the first page.
     */
    static PDFMediaItemViewerActivity view(ListView list, int position, String url, String message) {
        choose(list, position, "View");
        // The activity is stopped after start, so the loading state can be checked before
        // postCreate, resume and visible run.
        ActivityController<PDFMediaItemViewerActivity> viewer = Robolectric.buildActivity(PDFMediaItemViewerActivity.class, MediaTest.next(list, url)).create().start();
        // The failure tests need this early return, because their viewer closes with an alert and
        // never shows a page.
        if (message == null)
            return viewer.postCreate(null).resume().visible().get();
        assertEquals(message, loadingMessage(viewer.get()));
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.pdfMediaItemViewer_LoadingView).getVisibility());
        waitForPage(viewer.postCreate(null).resume().visible().get());
        return viewer.get();
    }

    static PDFView pdfView(Activity viewer) {
        return viewer.findViewById(R.id.pdfMediaItemViewer_PDFView);
    }

    static String loadingMessage(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.pdfMediaItemViewer_LoadingMessageView)).getText().toString();
    }

    /** Waits until the page is rendered and the loading message hidden. */
    static void waitForPage(Activity viewer) {
        View loading = viewer.findViewById(R.id.pdfMediaItemViewer_LoadingView);
        // Both conditions are needed: the loading view can be hidden before a bitmap is set, and a
        // bitmap from an earlier render can still be present while loading shows.
        TestApp.idleUntil("the page", () -> loading.getVisibility() == View.INVISIBLE && pageBitmap(pdfView(viewer)) != null);
        // The PDF view itself must also be visible once the page is ready.
        assertEquals(View.VISIBLE, pdfView(viewer).getVisibility());
    }

    /** The bitmap of the page's image view, or null before the first page. */
    static Bitmap pageBitmap(PDFView pdfView) {
        // The page image is the first child of the PDF view's first child group; before any render
        // it has no drawable.
        BitmapDrawable page = (BitmapDrawable) ((ImageView) ((ViewGroup) pdfView.getChildAt(0)).getChildAt(0)).getDrawable();
        return page == null ? null : page.getBitmap();
    }

    /** A tap, or with a second tap after the given milliseconds a double tap, on the gesture view. */
    static void tap(Activity viewer, int secondTapAfter) {
        View gestures = viewer.findViewById(R.id.pdfMediaItemViewer_GestureView);
        long time = SystemClock.uptimeMillis();
        // secondTapAfter 0 gives one tap at time; 100 gives a double tap whose second down comes
        // 100 ms after the first.
        for (long down : secondTapAfter > 0 ? new long[] {time, time + secondTapAfter} : new long[] {time}) {
            gestures.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
            // Each up follows its down by 50 ms at the same point, so it counts as a tap and not a
            // drag.
            gestures.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 300, 200, 0));
        }
        // a single tap is confirmed once the double-tap timeout has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitForPage(viewer);
    }

    /**
     * Sends a horizontal drag in four equal steps at y 200; from 600 to 100 the events land at
     * 475, 350, 225 and an up at 100.
     */
    static void swipe(Activity viewer, float fromX, float toX) {
        View gestures = viewer.findViewById(R.id.pdfMediaItemViewer_GestureView);
        long time = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int step = 1; step <= 4; step++)
            gestures.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * step / 4, 200, 0));
        // Idling lets any fling or page turn the swipe started finish before waiting for the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitForPage(viewer);
    }
}
