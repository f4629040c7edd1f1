/*
 * Tests an item's media rows in the detail pane: context-menu choices, queued downloads, where the
 * files land, bundled content, the MP3 player activity and concurrent loading of an item's media
 * info. Background AsyncTasks are captured by holdTasks and later run by release, which lets a
 * test see the Queued state before any download runs. The player field is set by a create listener
 * registered before each test, so it always names the last MediaPlayer the app created. The static
 * helpers open a detail, read row texts, pick context or options menu entries and start the player
 * from the intent the detail activity sent; PDFViewerTest uses them too.
 */
package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bratevik.model.SBNotificationCenter;
import com.zenvifen.activity.MP3MediaItemPlayerActivity;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.activity.PDFMediaItemViewerActivity;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.vsheetmusic.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Downloads, included content and the MP3 player, from an item's detail beside the items list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaTest {

    /** The device's player that the app created last; what it plays is registered by each test. */
    ShadowMediaPlayer player;

    @Before
    public void restart() throws Exception {
        TestApp.restart();
        // The listener is registered after the restart, and it stores the shadow of each new
        // MediaPlayer, so later assertions query the player the app made last.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void contextMenuDownloadQueuesSavesToExternalMediaAndJoinsMyMusic() throws Exception {
        // With external storage mounted, downloads go under getExternalFilesDir; the next test
        // leaves this unset and finds its files under getFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = openDetail("1006", false);
        MusicItem item = catalogItem(activity, "1006");
        ListView list = mediaList(activity);
        // Before the download, row 1 offers both Download and View.
        assertEquals(List.of("Download", "View"), menuTitles(contextMenu(list, 1)));

        // the download waits in the queue until its task runs, then shows Downloading and Downloaded
        List<Runnable> held = holdTasks();
        choose(list, 1, "Download");
        assertEquals("Queued", row(list, 1).get(1));
        List<String> states = new ArrayList<>();
        // Each PDF state notification records row 1's state text, so the list ends up holding
        // every state the row passed through after the release.
        SBNotificationCenter.defaultCenter().addHandler(LocalContentManager.ePDFMediaItemStateDidChangeNotificationName, n -> states.add(row(list, 1).get(1)));
        release(held);
        TestApp.idleUntil("the download", () -> states.contains("Downloaded"));
        assertEquals(List.of("Downloading", "Downloaded"), states);

        PDFMediaItem pdf = item.getPDFMediaItemsArray().get(0);
        // The file is named after the media item's unique ID, inside a media folder.
        File file = new File(activity.getExternalFilesDir(null), "media/" + pdf.getUniqueID() + ".pdf");
        assertTrue(file.exists());
        assertTrue(TestApp.storeRequests("filesfrugotopo/classical/bach_minuet_g_duet.pdf").size() > 0);
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        TestApp.idleUntil("My Music", () -> database.getMyMusicMusicItemFolder().getMusicItemsArray().contains(item));
        // Reads the column directly from SQLite, which holds 1 for item 1006 once the download is
        // recorded.
        assertEquals(1, localMediaFlags(database, "1006"));

        // a downloaded file offers View only, which opens the local copy
        assertEquals(List.of("View"), menuTitles(contextMenu(list, 1)));
        // After the download, opening the row loads the local file rather than the store's URL.
        PDFMediaItemViewerActivity viewer = PDFViewerTest.view(list, 1, "file://" + file.getPath(), "Loading PDF file...");
        assertEquals(3, PDFViewerTest.pdfView(viewer).getTotalPageCount());
    }

    @Test
    public void downloadAllMediaOneAtATimeInQueueOrderThenDeleteAndFailure() throws Exception {
        MainActivity activity = openDetail("1010", false);
        MusicItem item = catalogItem(activity, "1010");
        ListView list = mediaList(activity);
        List<String> states = new ArrayList<>();
        // One entry per PDF or MP3 notification, written as the PDF row's state and the MP3 row's
        // state joined by a slash; a row with no state contributes an empty string.
        SBNotificationCenter.SBNotificationHandler record = n -> states.add(row(list, 1).get(1) + "/" + row(list, 3).get(1));
        SBNotificationCenter.defaultCenter().addHandler(LocalContentManager.ePDFMediaItemStateDidChangeNotificationName, record);
        SBNotificationCenter.defaultCenter().addHandler(LocalContentManager.eMP3MediaItemStateDidChangeNotificationName, record);

        List<Runnable> held = holdTasks();
        clickOptionsMenu(activity, "Download all media");
        // While tasks are held, the PDF is queued first and the MP3 second, which gives two
        // notifications.
        assertEquals(List.of("Queued/", "Queued/Queued"), states);
        states.clear();
        release(held);
        TestApp.idleUntil("the downloads", () -> states.contains("Downloaded/Downloaded"));
        // The downloads run one at a time: the MP3 stays Queued until the PDF is Downloaded.
        assertEquals(List.of("Downloading/Queued", "Downloaded/Queued", "Downloaded/Downloading", "Downloaded/Downloaded"), states);
        String requests = TestApp.storeRequests("").toString();
        // The order of the store's request log confirms that the PDF was fetched before the MP3.
        assertTrue(requests.indexOf("/filesfrugotopo/joplin_entertainer.pdf") < requests.indexOf("/scripts/redir.php?file=classical/minuet_g_slow.mp3"));

        // without writable external storage the files land in the internal /media folder
        PDFMediaItem pdf = item.getPDFMediaItemsArray().get(0);
        MP3MediaItem mp3 = item.getMP3MediaAlbumsArray().get(0).getMP3GroupsArray().get(0).getMP3MediaItemsArray().get(0);
        File pdfFile = new File(activity.getFilesDir(), "media/" + pdf.getUniqueID() + ".pdf");
        File mp3File = new File(activity.getFilesDir(), "media/" + mp3.getUniqueID() + ".mp3");
        assertTrue(pdfFile.exists() && mp3File.exists());
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        TestApp.idleUntil("the flags", () -> localMediaFlags(database, "1010") == 3);
        // Gives every source a 2000 ms duration so the player can prepare the local file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        play(list, 3, "file://" + mp3File.getPath());
        TestApp.idleUntil("the player", () -> player.getState() == ShadowMediaPlayer.State.STARTED);

        // deleting the item's media removes the downloaded files
        LocalContentManager manager = LocalContentManager.sharedInstance(activity);
        manager.deleteMediaForMusicItem(item);
        assertFalse(pdfFile.exists() || mp3File.exists());
        assertEquals(LocalContentManager.eMediaItemStateNotRegistered, manager.getStateForPDFMediaItem(item, pdf));
        assertEquals(LocalContentManager.eMediaItemStateNotRegistered, manager.getStateForMP3MediaItem(item, mp3));

        // a file the store does not have fails with the alert and stays not downloaded
        pdf.setURLString(pdf.getURLString().replace("joplin_entertainer", "missing"));
        choose(list, 1, "Download");
        TestApp.idleUntil("the alert", () -> alertMessage().equals("Unable to download PDF File The Entertainer"));
        // After the failure the row's state text returns to empty.
        assertEquals("", row(list, 1).get(1));
        assertFalse(pdfFile.exists());
    }

    @Test
    public void includedContentIsDownloadedAndOpensFromTheAssets() throws Exception {
        // Passing true relaunches the app after the store update; the item then already has flags
        // 3 and is in My Music.
        MainActivity activity = openDetail("1001", true);
        MusicItem item = catalogItem(activity, "1001");
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        assertEquals(3, item.getLocalMediaFlags());
        assertTrue(database.getMyMusicMusicItemFolder().getMusicItemsArray().contains(item));
        ListView list = mediaList(activity);
        List<String> states = new ArrayList<>();
        // Heading rows have a single text, so they join to the bare heading with no separator.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            states.add(String.join(": ", row(list, i)));
        assertEquals(List.of("PDF Files", "Minuet in G Major - Part 1: Downloaded", "Minuet in G Major - Part 2: Downloaded",
                "Performance", "Full performance: Downloaded", "Repeat with ornaments: Downloaded", "Practice", "Slow practice tempo: ",
                "Accompaniment MP3 Files", "Accompaniment (slow): "), states);

        // bundled assets cannot be deleted
        LocalContentManager.sharedInstance(activity).deleteMediaForMusicItem(item);
        assertEquals(List.of("View"), menuTitles(contextMenu(list, 1)));
        PDFMediaItemViewerActivity viewer = PDFViewerTest.view(list, 1, "file:///android_asset/Included Content/PDF/1001/bach_minuet_g.pdf", "Loading PDF file...");
        assertEquals(2, PDFViewerTest.pdfView(viewer).getTotalPageCount());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Row 4 is "Full performance", which plays from the bundled MP3 asset.
        play(list, 4, "file:///android_asset/Included Content/MP3/1001/minuet_g_full.mp3");
        TestApp.idleUntil("the player", () -> player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void playerPlaysPausesSeeksAndFinishesAndAlertsWhenItCannotPlay() throws Exception {
        MainActivity activity = openDetail("1010", false);
        ListView list = mediaList(activity);
        String url = slowMinuet();

        assertEquals(List.of("Download", "Play"), menuTitles(contextMenu(list, 3)));
        choose(list, 3, "Play");
        // next asserts that the intent's URLString ends with the URL, and the player activity is
        // then built from that same intent.
        ActivityController<MP3MediaItemPlayerActivity> controller = Robolectric.buildActivity(MP3MediaItemPlayerActivity.class, next(list, url)).setup();
        MP3MediaItemPlayerActivity playerActivity = controller.get();
        TestApp.idleUntil("the player", () -> playerActivity.findViewById(R.id.mp3MediaItemPlayer_PlayingView).isShown());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(url, player.getSourceUri().toString());
        assertTrue(TestApp.texts(playerActivity.findViewById(R.id.mp3MediaItemPlayer_PlayingView)).contains("Full performance"));
        SeekBar seekBar = playerActivity.findViewById(R.id.mp3MediaItemPlayer_SeekBar);
        // The bar's maximum equals the 3000 ms duration that slowMinuet registered.
        assertEquals(3000, seekBar.getMax());

        Button playPause = playerActivity.findViewById(R.id.mp3MediaItemPlayer_PlayPauseButton);
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals("Play", playPause.getText().toString());
        // a tap at five sixths of the bar seeks there
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seekBar.getWidth() * 5 / 6, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, player.getCurrentPositionRaw(), 100);
        playPause.performClick();
        assertEquals("Pause", playPause.getText().toString());
        // After 200 ms of playing, the progress is about 2500 + 200 = 2700.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2700, seekBar.getProgress(), 100);
        // turned, the player goes on and the end closes the new screen
        MP3MediaItemPlayerActivity turned = BrowseTest.rotate(controller);
        // 500 ms more takes playback to about 3200 ms, past the 3000 ms end, so the turned
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(turned.isFinishing());

        // a file the player cannot play shows the alert, whose OK closes the player
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unsupported"));
        closeWithAlert(play(list, 3, url), "Unable to play media file.  Check your internet connection and try again.");
    }

    @Test
    public void loadsAndUnloadsOnTwoThreadsAtOnceKeepTheItemWhole() throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(activity));
        MusicItem item = catalogItem(activity, "1006");

        // as the download queue's and the web command's background tasks do
        List<Throwable> failures = new ArrayList<>();
        // Two threads each run 1000 load and unload cycles on the same item, and any throwable is
        // collected under a lock on the list.
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 1000; i++) {
                        item.loadURLAndMediaInfo(null);
                        item.unloadURLAndMediaInfo();
                    }
                } catch (Throwable failure) {
                    synchronized (failures) {
                        failures.add(failure);
                    }
                }
            });
            // As daemon threads, a hung thread cannot keep the test JVM alive; the join waits up
            // to 60 s, and the thread must then be dead.
            threads[t].setDaemon(true);
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join(60000);
            assertFalse(thread.isAlive());
        }
        assertEquals(List.of(), failures);
        // After all the cycles, a final load must still fill in the item's PDFs.
        item.loadURLAndMediaInfo(null);
        assertFalse(item.getPDFMediaItemsArray().isEmpty());
    }

    @Test
    public void leavingThePlayerWhileTheFileIsPreparedReleasesIt() throws Exception {
        MainActivity activity = openDetail("1010", false);
        ListView list = mediaList(activity);
        String url = slowMinuet();
        choose(list, 3, "Play");
        List<Runnable> held = holdTasks();
        ActivityController<MP3MediaItemPlayerActivity> controller = Robolectric.buildActivity(MP3MediaItemPlayerActivity.class, next(list, url)).setup();

        // the file is prepared, but the user leaves before the main looper hears of it
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(Runnable::run);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        // The activity is destroyed while the prepared result is still pending, and idling
        // afterwards must leave the player released in the END state.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    // --- helpers, also used by PDFViewerTest

    /** The store's URL of item 1010's slow practice MP3, which the player plays for 3 s. */
    static String slowMinuet() {
        // The store's media base URL comes from the vsm.mediaURL system property.
        String url = System.getProperty("vsm.mediaURL") + "scripts/redir.php?file=classical/minuet_g_slow.mp3";
        // Registers a 3000 ms duration for this source so that the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return url;
    }

    /** Starts the app with the store's catalog (after a restart when asked) and opens the item's detail beside the list. */
    static MainActivity openDetail(String catalogID, boolean restart) throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(activity));
        if (restart) {
            TestApp.restart();
            activity = TestApp.launchToFolders().get();
        }
        // the items list's callback for a tapped row
        activity.onMusicItemSelected(catalogItem(activity, catalogID));
        // Copies the activity into an effectively final variable so the lambda can capture it.
        MainActivity shown = activity;
        TestApp.idleUntil("the media list", () -> mediaList(shown) != null && mediaList(shown).getAdapter() != null);
        return activity;
    }

    static MusicItem catalogItem(Activity activity, String catalogID) {
        return MusicDatabase.sharedInstance(activity).getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID(catalogID);
    }

    static ListView mediaList(Activity activity) {
        // Searching inside the detail container keeps the master pane's list from being found
        // instead.
        return activity.findViewById(R.id.detailFragmentContainer).findViewById(android.R.id.list);
    }

    /** The texts of a media row: title and state. */
    static List<String> row(ListView list, int position) {
        return TestApp.texts(list.getAdapter().getView(position, null, list));
    }

    /** Taps the media row, which opens its context menu. */
    static AlertDialog contextMenu(ListView list, int position) {
        // The position also serves as the id; the tap opens the row's menu as the latest dialog.
        list.performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> menuTitles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        return titles;
    }

    static void choose(ListView list, int position, String title) {
        AlertDialog menu = contextMenu(list, position);
        // Clicks the entry whose text matches the title; a title missing from the menu gives index
        // -1.
        shadowOf(menu).clickOnItem(menuTitles(menu).indexOf(title));
    }

    static MenuItem optionsMenuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        return null;
    }

    static void clickOptionsMenu(Activity activity, String title) {
        ((MenuBuilder) shadowOf(activity).getOptionsMenu()).performItemAction(optionsMenuItem(activity, title), 0);
    }

    /** The intent of the screen the detail's activity started last, whose URL ends as given. */
    static Intent next(ListView list, String url) {
        // Takes the activity that the detail's list belongs to and pops its next started intent,
        // so each call consumes one intent.
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertTrue(intent.getStringExtra("URLString").endsWith(url));
        return intent;
    }

    /** Taps Play on the media row and starts the player on the URL. */
    static MP3MediaItemPlayerActivity play(ListView list, int position, String url) {
        choose(list, position, "Play");
        return Robolectric.buildActivity(MP3MediaItemPlayerActivity.class, next(list, url)).setup().get();
    }

    /** Holds the background tasks started from now on, until release. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Tasks started from now on are only added to the list and are not run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void release(List<Runnable> held) {
        // Restores the pool first so that tasks started by the released ones run as well, then
        // hands each held task to the pool.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert exists, so idleUntil can keep comparing until one
        // appears.
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Waits for the alert, taps its OK and checks that it closed the activity. */
    static void closeWithAlert(Activity activity, String message) {
        TestApp.idleUntil("the alert", () -> alertMessage().equals(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish the activity before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    static long localMediaFlags(MusicDatabase database, String catalogID) {
        // Queries the raw column for the catalog ID, bypassing the MusicItem object.
        return DatabaseUtils.longForQuery(database.getReadableDatabase(), "select localMediaFlags from musicItems where vsmCatalogID = ?", new String[] {catalogID});
    }
}
