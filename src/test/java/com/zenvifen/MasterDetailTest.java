/*
 * Exercises MainActivity's two-pane layout under Robolectric, with a few tests switched to
 * portrait to check how the same fragments fit a single pane. The static helpers tap, press or go
 * back, then idle the main looper so pending fragment transactions finish. Each helper returns
 * whatever fragment then sits in the master container, so assertions always read the fragment the
 * step left behind. The tests check titles, fragment classes and fragment identity across
 * rotations, restarts and new instances, and they check that Back pops the stack before it
 * finishes the activity.
 */
package com.zenvifen;

import static com.zenvifen.BrowseTest.STORE;
import static com.zenvifen.BrowseTest.idle;
import static com.zenvifen.BrowseTest.menu;
import static com.zenvifen.BrowseTest.opened;
import static com.zenvifen.BrowseTest.rotate;
import static com.zenvifen.BrowseTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenvifen.activity.MainActivity;
import com.zenvifen.fragment.MusicItemDetailEmptyFragment;
import com.zenvifen.fragment.MusicItemDetailFragment;
import com.zenvifen.fragment.MusicItemFoldersListFragment;
import com.zenvifen.fragment.MusicItemGroupItemsListFragment;
import com.zenvifen.fragment.MusicItemGroupsListFragment;
import com.zenvifen.fragment.MusicItemsListFragment;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Browsing in the master-detail flow: the fragments go into MainActivity's two panes. The app
 * chooses it when both sides of the screen have at least 600 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MasterDetailTest {

    @Before
    public void restart() throws Exception {
        // Runs before every test so no fragments, database rows or owned items carry over from an
        // earlier test.
        TestApp.restart();
    }

    static ActivityController<MainActivity> catalog() {
        // The store update fills the shared MusicDatabase; the row positions that openItem and the
        // tests click assume this catalog is loaded.
        ActivityController<MainActivity> controller = TestApp.launchToFolders();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(controller.get()));
        return controller;
    }

    static Fragment master(MainActivity main) {
        // In portrait the single pane is this same container, so a detail shown there is read
        // through master rather than detail.
        return main.getSupportFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static Fragment detail(MainActivity main) {
        // Portrait layouts have no detail container, so tests in that orientation read the detail
        // through master instead.
        return main.getSupportFragmentManager().findFragmentById(R.id.detailFragmentContainer);
    }

    /** Taps a row of the master pane's list. */
    static Fragment click(MainActivity main, int position) {
        // Only the position matters to these tests, so no row view is passed and the id is 0. The
        // master is read again after idling because a tap may replace it with a new list or leave
        // it in place when an item opens in the detail pane.
        BrowseTest.list(master(main).getView()).performItemClick(null, position, 0);
        idle();
        return master(main);
    }

    static Fragment press(MainActivity main, int buttonID) {
        // The button is looked up inside the current master's view, so it must belong to the
        // fragment showing at that moment.
        master(main).getView().findViewById(buttonID).performClick();
        idle();
        return master(main);
    }

    static Fragment back(MainActivity main) {
        // Idling lets the pop transaction complete before master is read; without it the old
        // fragment would still be found.
        main.onBackPressed();
        idle();
        return master(main);
    }

    /** Opens VSM Catalog, Ratings, "1 Star" and its second item. */
    static void openItem(MainActivity main) {
        // Row 6 of the groups list is Ratings, row 0 of that is "1 Star", and row 1 of the items
        // is item 1023, as the first test's titles and detail text confirm.
        main.findViewById(R.id.musicItemFoldersList_VSMCatalogButton).performClick();
        idle();
        click(main, 6);
        click(main, 0);
        click(main, 1);
    }

    @Test
    public void foldersGroupsHeadingsItemsAndDetailShareTheScreenAndBackPopsThem() {
        MainActivity main = catalog().get();
        assertEquals("Library", main.getTitle());
        main.findViewById(R.id.musicItemFoldersList_VSMCatalogButton).performClick();
        idle();
        assertTrue(master(main) instanceof MusicItemGroupsListFragment);
        assertEquals("VSM Catalog", main.getTitle());
        assertTrue(click(main, 6) instanceof MusicItemGroupItemsListFragment);
        assertEquals("Ratings", main.getTitle());
        Fragment items = click(main, 0);
        assertTrue(items instanceof MusicItemsListFragment);
        assertEquals("1 Star", main.getTitle());

        // an item opens in the detail pane beside the list
        assertSame(items, click(main, 1));
        Fragment detail = detail(main);
        assertTrue(detail instanceof MusicItemDetailFragment);
        assertTrue(shown(detail.getView()).contains("Brandenburg Concerto No. 3 - Full Score"));
        // While an item's detail is showing, the activity title is empty rather than the list's
        // name.
        assertEquals("", main.getTitle());
        // the landscape detail has the add-to-cart button, so the menu does not offer it
        View addToCart = detail.getView().findViewById(R.id.musicItemDetail_AddToCartButton);
        assertEquals(View.VISIBLE, addToCart.getVisibility());
        addToCart.performClick();
        // The button starts WebViewActivity on the store's cart URL for item 1023.
        assertTrue(opened(main).startsWith("WebViewActivity " + STORE + "cgi-bin/cart/addandroid.php?id=1023"));
        // The button and the menu entry are alternatives: landscape shows the button, so the menu
        // leaves the entry out.
        assertFalse(BrowseTest.titles(menu(main)).contains("Add item to cart"));

        // Back pops the master stack
        assertTrue(back(main) instanceof MusicItemGroupItemsListFragment);
        assertEquals("Ratings", main.getTitle());
        assertTrue(back(main) instanceof MusicItemGroupsListFragment);
        assertEquals("VSM Catalog", main.getTitle());
        // Root pops to the folders, My Music (empty) pushes its items list
        assertTrue(press(main, R.id.musicItemGroupsList_RootButton) instanceof MusicItemFoldersListFragment);
        assertEquals("Library", main.getTitle());
        assertTrue(press(main, R.id.musicItemFoldersList_MyMusicButton) instanceof MusicItemsListFragment);
        assertEquals("All Items", main.getTitle());
        assertTrue(back(main) instanceof MusicItemFoldersListFragment);
        // then Back leaves
        assertFalse(main.isFinishing());
        // Back on the folders root has nothing left to pop, so the activity finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotationPutsTheSameFragmentsBack() {
        ActivityController<MainActivity> controller = catalog();
        openItem(controller.get());
        Fragment items = master(controller.get());
        Fragment detail = detail(controller.get());

        // portrait has one pane; the detail was shown last, so it fills it
        MainActivity portrait = rotate(controller);
        assertNull(portrait.findViewById(R.id.detailFragmentContainer));
        assertSame(detail, master(portrait));
        // Only the detail is attached in the single pane, yet Back below still returns the very
        // same list instance.
        assertEquals(1, portrait.getSupportFragmentManager().getFragments().size());
        // the portrait detail has no add-to-cart button, so the menu offers it
        RoboMenu menu = menu(portrait);
        assertTrue(BrowseTest.titles(menu).contains("Add item to cart"));
        menu.findMenuItem("More info about this item").click();
        assertTrue(opened(portrait).startsWith("WebViewActivity " + STORE + "item/1023.html"));
        // Back shows the list again
        assertSame(items, back(portrait));
        assertEquals("1 Star", portrait.getTitle());

        MainActivity landscape = rotate(controller);
        assertSame(items, master(landscape));
        assertSame(detail, detail(landscape));
        assertEquals(2, landscape.getSupportFragmentManager().getFragments().size());
        // a later start (back from another screen) keeps them too
        controller.pause().stop().restart().resume();
        idle();
        assertSame(items, master(landscape));
        // Back still reaches the Ratings list, so the back stack survived the restart.
        assertTrue(back(landscape) instanceof MusicItemGroupItemsListFragment);
    }

    @Test
    public void activatedItemsFromTheStoreShowAtTheNextStart() throws Exception {
        ActivityController<MainActivity> controller = catalog();
        // after a rotation the new instance is the one the web view hands the items to
        rotate(controller);
        // Two turns leave the controller holding a fresh instance, and that instance is the one
        // the items must reach.
        MainActivity main = rotate(controller);
        menu(main).findMenuItem("Show VSM Website").click();
        Activity web = BrowseTest.next(main);
        // The main activity stops while the web screen covers it, so the items can only appear
        // once it starts again.
        controller.pause().stop();
        WebView webView = web.findViewById(R.id.webview_WebView);
        // a purchase command, which only a test may send
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "command://authorize/itemids=1014,1012"));
        // Confirms the dialog that the command brings up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(web.isFinishing());
        // Until the next start, the master is still the folders list.
        assertTrue(master(main) instanceof MusicItemFoldersListFragment);

        controller.restart().resume();
        idle();
        Fragment activated = master(main);
        assertTrue(activated instanceof MusicItemsListFragment);
        // One row for each of the two IDs in the command, with Rondo alla Turca first and already
        // shown in the detail pane.
        assertEquals(2, BrowseTest.rows(activated.getView()).size());
        assertTrue(BrowseTest.rows(activated.getView()).get(0).contains("Rondo alla Turca|Item Purchased"));
        assertTrue(shown(detail(main).getView()).contains("Rondo alla Turca"));
        // shown once: a later start leaves the screen as it is
        controller.pause().stop().restart().resume();
        idle();
        // The same fragment is still in place, so the purchased list was pushed only once.
        assertSame(activated, master(main));
        assertTrue(back(main) instanceof MusicItemFoldersListFragment);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void backFromADetailShownOverTheRootShowsTheRoot() {
        MainActivity main = TestApp.launchToFolders().get();
        Fragment folders = master(main);
        // In portrait the detail fills the single pane on top of the folders root; Back must
        // uncover the same folders fragment rather than finish.
        main.setDetailFragment(new MusicItemDetailEmptyFragment());
        idle();
        assertSame(folders, back(main));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void aNewInstanceStartsAtTheFoldersWhateverTheLastOneShowed() {
        ActivityController<MainActivity> controller = catalog();
        openItem(controller.get());
        // In portrait the opened item replaces the list in the only pane.
        assertTrue(master(controller.get()) instanceof MusicItemDetailFragment);
        controller.pause().stop().destroy();

        // the new instance's folders list stays the master across two turns, and Back leaves
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        rotate(again);
        MainActivity main = rotate(again);
        assertTrue(master(main) instanceof MusicItemFoldersListFragment);
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void listAndDetailKeptWithoutTheirViewsShowDownloadsAndPurchasesWhenShownAgain() {
        MainActivity main = catalog().get();
        openItem(main);
        Fragment items = master(main);
        Fragment detail = detail(main);
        // Waits for the detail's media list adapter, since choose taps that list.
        TestApp.idleUntil("the media list", () -> MediaTest.mediaList(main).getAdapter() != null);
        MusicItem item = MediaTest.catalogItem(main, "1023");
        // Holding the tasks keeps the download queued, so it can only run after the views are
        // detached.
        List<Runnable> held = MediaTest.holdTasks();
        MediaTest.choose(MediaTest.mediaList(main), 1, "Download");

        // the fragments stay while their views go, as on a back stack; the download and a purchase go on
        main.getSupportFragmentManager().beginTransaction().detach(items).detach(detail).commitNow();
        MediaTest.release(held);
        // Polls until the preview PDF of item 1023 reaches state 3 in the manager, the value this
        // test waits for while the views are gone.
        TestApp.idleUntil("the download", () -> LocalContentManager.sharedInstance(main).getStateForPDFMediaItem(item, item.getPreviewPDFMediaItem()) == 3);
        UserData.sharedInstance(main).addOwnedItemIDs(new String[] {"1023"});
        idle();
        // Reattaching rebuilds both views from current data, so row 1 of the list and the detail
        // must both show the purchase made while they were detached.
        main.getSupportFragmentManager().beginTransaction().attach(items).attach(detail).commitNow();
        assertTrue(BrowseTest.rows(items.getView()).get(1).contains("Item Purchased"));
        assertTrue(shown(detail.getView()).contains("Item Purchased"));
    }
}
