/*
 * Checks the catalog update from the store and the pieces it relies on. The first update fills the
 * catalog, New Music and two offer folders, and stores a timestamp that the next update after a
 * restart sends back as time=. The refresh button and the timer set after an update each start one
 * more update. A refresh within the first 20 seconds is the only update, and an items-only update
 * keeps the offers. Because the store's request log outlives each test, tests count catalog
 * requests before acting and compare afterwards. The last two tests drive SBTimer and
 * SBNotificationCenter directly.
 */
package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.bratevik.model.SBTimer;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void restart() throws Exception {
        // Without this, singletons from an earlier test would carry their database and handlers
        // into this one.
        TestApp.restart();
    }

    @Test
    public void updateFillsCatalogNewMusicAndOffersAndPersists() throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        // The index of this test's first catalog request is the number already logged.
        int downloads = TestApp.storeRequests("iphone/download_catalog3.php").size();
        TestApp.updateFromStore(database);

        // A database with no stored timestamp asks for the whole catalog with time=0.
        assertTrue(TestApp.storeRequests("iphone/download_catalog3.php").get(downloads).endsWith("time=0"));
        ArrayList<MusicItemFolder> folders = database.getAllMusicItemFolders();
        // Folder order is fixed: index 2 is New Music, 3 and 4 the offer folders.
        assertEquals("New Music", folders.get(2).getTitle());
        ArrayList<MusicItem> newMusic = folders.get(2).getMusicItemsArray();
        assertEquals(27, newMusic.size());
        // New Music is sorted newest first; equal publication dates may sit in either order.
        for (int i = 1; i < newMusic.size(); i++)
            assertTrue(newMusic.get(i - 1).getPubDate() >= newMusic.get(i).getPubDate());
        assertEquals("Christmas Favourites", folders.get(3).getTitle());
        assertEquals("Wedding Classics", folders.get(4).getTitle());
        assertEquals(3, folders.get(4).getMusicItemsArray().size());

        // the folders list shows the counts and the offer images
        ListView list = activity.findViewById(android.R.id.list);
        // One row per folder, five in all, matching folders 0 to 4.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(TestApp.texts(list.getAdapter().getView(2, null, list)).contains("27"));
        // Offer rows show an image once the update has loaded it.
        ImageView offerImage = list.getAdapter().getView(3, null, list).findViewById(R.id.musicItemFoldersListItem_ImageView);
        assertNotNull(offerImage.getDrawable());

        // the parsed feed: price, pages, media and the deleted item
        MusicItemFolder catalog = database.getVSMCatalogMusicItemFolder();
        MusicItem rondo = catalog.getMusicItemWithVSMCatalogID("1014");
        // Prices are kept in cents, so 1250 is shown as 12.50 in the store's currency.
        assertEquals(1250, rondo.getPriceInCents());
        assertEquals("3 total pages", rondo.getTotalPageCountForDisplay());
        assertEquals(MusicItem.eMediaFlagsPDF | MusicItem.eMediaFlagsMP3, catalog.getMusicItemWithVSMCatalogID("1010").getAvailableMediaFlags());
        assertEquals("Baroque Favourites Bundle (Bundle)", catalog.getMusicItemWithVSMCatalogID("1028").getTitleForDisplay());
        // The feed deletes 1027, so it is absent from the catalog folder.
        assertNull(catalog.getMusicItemWithVSMCatalogID("1027"));

        // One row holds both the row count of musicItems and the stored timestamp.
        Cursor cursor = database.getReadableDatabase().rawQuery("select (select count(*) from musicItems), timestamp from info", null);
        assertTrue(cursor.moveToFirst());
        // The table holds 28 rows, while the catalog folder holds 27 items after the restart
        // below.
        assertEquals(28, cursor.getInt(0));
        // This value is sent back as time= by the next update, asserted at the end.
        assertEquals("1759000000", cursor.getString(1));
        cursor.close();

        // after a restart the items come from the database and the next update asks for changes only
        TestApp.restart();
        activity = TestApp.launchToFolders().get();
        database = MusicDatabase.sharedInstance(activity);
        assertEquals(27, database.getVSMCatalogMusicItemFolder().getMusicItemsArray().size());
        assertNull(database.getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID("1027"));
        assertEquals(27, database.getAllMusicItemFolders().get(2).getMusicItemsArray().size());
        assertEquals(3, database.getAllMusicItemFolders().get(4).getMusicItemsArray().size());
        TestApp.updateFromStore(database);
        List<String> downloadRequests = TestApp.storeRequests("iphone/download_catalog3.php");
        // The newest logged request carries the stored timestamp, so only changes are asked for.
        assertTrue(downloadRequests.get(downloadRequests.size() - 1).endsWith("time=1759000000"));
    }

    @Test
    public void refreshButtonAndDailyTimerUpdateAgain() throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        TestApp.updateFromStore(database);

        // the refresh button is disabled while the update runs
        List<Boolean> enabledWhileUpdating = new ArrayList<>();
        // Records the button's enabled state at the moment each update begins; its size also
        // counts updates.
        SBNotificationCenter.defaultCenter().addHandler(MusicDatabase.eUpdateDidBeginNotificationName,
                notification -> enabledWhileUpdating.add(activity.findViewById(R.id.musicItemFoldersList_RefreshButton).isEnabled()));
        int downloads = TestApp.storeRequests("iphone/download_catalog3.php").size();
        activity.findViewById(R.id.musicItemFoldersList_RefreshButton).performClick();
        // Needs both the begin record and the ready state, since the button is re-enabled only
        // after the update ends.
        TestApp.idleUntil("the refresh", () -> !enabledWhileUpdating.isEmpty() && database.getState() == MusicDatabase.eStateReady);
        assertFalse(enabledWhileUpdating.get(0));
        assertTrue(activity.findViewById(R.id.musicItemFoldersList_RefreshButton).isEnabled());
        assertEquals(downloads + 1, TestApp.storeRequests("iphone/download_catalog3.php").size());

        // the daily timer set after the update starts the next one
        Field timerField = MusicDatabase.class.getDeclaredField("mUpdateTimer");
        timerField.setAccessible(true);
        SBTimer timer = (SBTimer) timerField.get(database);
        Method fire = SBTimer.class.getDeclaredMethod("fire");
        fire.setAccessible(true);
        fire.invoke(timer);
        // A size of 2 means a second update began after the timer fired.
        TestApp.idleUntil("the daily update", () -> enabledWhileUpdating.size() == 2 && database.getState() == MusicDatabase.eStateReady);
        assertEquals(downloads + 2, TestApp.storeRequests("iphone/download_catalog3.php").size());
    }

    @Test
    public void refreshWithinTheFirst20SecondsIsTheOnlyUpdate() throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        TestApp.waitForStore();
        int downloads = TestApp.storeRequests("iphone/download_catalog3.php").size();
        List<Integer> finished = new ArrayList<>();
        SBNotificationCenter.defaultCenter().addHandler(MusicDatabase.eUpdateDidFinishNotificationName, notification -> finished.add(1));
        // the refresh's update is held, so it still runs when the 20 s after the load have passed
        List<Runnable> held = MediaTest.holdTasks();
        activity.findViewById(R.id.musicItemFoldersList_RefreshButton).performClick();
        // Advancing the main looper 20 s passes the time of the update scheduled after the load
        // while the refresh is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        MediaTest.release(held);
        TestApp.idleUntil("the update", () -> !finished.isEmpty());
        // Gives any second update time to start and finish before counting, so the check for
        // exactly one is meaningful.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.size());
        assertEquals(downloads + 1, TestApp.storeRequests("iphone/download_catalog3.php").size());
    }

    @Test
    public void anUpdateWithoutFolderUpdatesKeepsTheOffers() throws Exception {
        MainActivity activity = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(activity);
        TestApp.updateFromStore(database);
        // Only item updates stay enabled, so the folder part is skipped and the offers from the
        // first update must remain.
        database.setUpdatesEnabled(MusicDatabase.eUpdateMusicItemsEnabled);
        List<Integer> finished = new ArrayList<>();
        SBNotificationCenter.defaultCenter().addHandler(MusicDatabase.eUpdateDidFinishNotificationName, notification -> finished.add(1));
        activity.findViewById(R.id.musicItemFoldersList_RefreshButton).performClick();
        TestApp.idleUntil("the refresh", () -> !finished.isEmpty());
        assertEquals("Christmas Favourites", database.getAllMusicItemFolders().get(3).getTitle());
        assertEquals(3, database.getAllMusicItemFolders().get(4).getMusicItemsArray().size());
    }

    @Test
    public void subSecondTimersRunOnTimeAndEndTheirThreads() throws Exception {
        // Gives SBTimer a handler on the main looper, which idleUntil runs while it polls.
        SBTimer.setMainHandler(new Handler(Looper.getMainLooper()));
        Field serviceField = SBTimer.class.getDeclaredField("mService");
        serviceField.setAccessible(true);
        long start = System.nanoTime();
        List<Long> onceAfter = new ArrayList<>();
        List<SBTimer> repeats = new ArrayList<>();
        SBTimer once = new SBTimer(300, TimeUnit.MILLISECONDS, timer -> onceAfter.add(System.nanoTime() - start));
        // repeats::add records each firing, so its size counts how often the timer has run.
        SBTimer repeating = new SBTimer(0, 100, TimeUnit.MILLISECONDS, repeats::add);
        TestApp.idleUntil("the timers", () -> !onceAfter.isEmpty() && repeats.size() >= 3);
        // The one-shot timer fired no earlier than 300 ms after start.
        assertTrue(onceAfter.get(0) >= TimeUnit.MILLISECONDS.toNanos(300));
        // After firing once, the one-shot timer's executor ends by itself.
        assertTrue(((ExecutorService) serviceField.get(once)).awaitTermination(10, TimeUnit.SECONDS));
        ExecutorService repeatingService = (ExecutorService) serviceField.get(repeating);
        // A repeating timer keeps its thread until cancelled.
        repeating.cancel();
        assertTrue(repeatingService.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void handlerThatRemovesItselfLetsTheNextOneRun() {
        SBNotificationCenter center = SBNotificationCenter.defaultCenter();
        List<String> calls = new ArrayList<>();
        // This handler removes itself while the center is delivering the broadcast.
        center.addHandler(MusicDatabase.eUpdateDidFinishNotificationName, new SBNotificationCenter.SBNotificationHandler() {
            @Override
            public void onHandleNotification(SBNotification notification) {
                calls.add("once");
                center.removeHandler(MusicDatabase.eUpdateDidFinishNotificationName, this);
            }
        });
        center.addHandler(MusicDatabase.eUpdateDidFinishNotificationName, notification -> calls.add("each"));
        center.broadcast(new SBNotification(MusicDatabase.eUpdateDidFinishNotificationName, null));
        center.broadcast(new SBNotification(MusicDatabase.eUpdateDidFinishNotificationName, null));
        // The removal during the first broadcast does not skip the next handler, and the removed
        // one is not called again.
        assertEquals(List.of("once", "each", "each"), calls);
    }
}
