/*
 * Exercises the app's website and cart pages under Robolectric. Each test clears the app's
 * singletons, launches to the folders list and usually runs one store update so catalog items
 * exist. It then opens a page through a menu action and checks its URL, or hands links straight to
 * the page's WebViewClient. The helpers read started intents from each activity's shadow, and
 * getNextStartedActivity removes the intent it returns. So activatedItems and detailOf must run
 * right after the action that starts the next screen, and a second read sees only later starts.
 */
package com.zenvifen;

import static com.zenvifen.AccountTest.okAlert;
import static com.zenvifen.AccountTest.open;
import static com.zenvifen.AccountTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvifen.activity.MainActivity;
import com.zenvifen.activity.MusicItemDetailActivity;
import com.zenvifen.activity.MusicItemGroupsListActivity;
import com.zenvifen.activity.MusicItemsListActivity;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {

    /**
     * Every expected URL is this base with text appended directly, such as "cgi-bin/..." or
     * "?fromandroidapp=1", so the property must end where a path can follow.
     */
    static final String BASE = System.getProperty("vsm.websiteURL");

    @Before
    public void restart() throws Exception {
        // Each test then starts from fresh static state, as a new process would, while files such
        // as the database stay.
        TestApp.restart();
    }

    @Test
    public void websiteAndCartPagesCarryTheDeviceAndMembership() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        // Before any login the website URL carries memberstatusipad=nologged.
        assertEquals(BASE + "?fromandroidapp=1&memberstatusipad=nologged", webView(open(main, "Show VSM Website").get()).getUrl());
        // Without this update the catalog is empty and detailOf finds no row for 1014.
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        Activity detail = detailOf(main, "1014");
        assertEquals(BASE + "cgi-bin/cart/addandroid.php?id=1014&fromandroidapp=1&memberstatusipad=nologged",
                webView(open(detail, "Add item to cart").get()).getUrl());
        AccountTest.loginAsMember(main);
        // After login the member's email replaces nologged, URL-encoded, so "@" becomes "%40".
        assertEquals(BASE + "?fromandroidapp=1&memberstatusipad=member%40example.com", webView(open(main, "Show VSM Website").get()).getUrl());
    }

    @Test
    public void cartLinksDownloadThePreviewAndExit() {
        MainActivity main = TestApp.launchToFolders().get();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        Activity detail = detailOf(main, "1014");
        Activity cart = open(detail, "Add item to cart").get();
        // False means the WebView loads the link itself, so ordinary item pages stay in the page.
        assertFalse("other links load as usual", follow(cart, BASE + "item/1014.html"));
        // Taken before the download, so the check below demands exactly one new preview request
        // from this test.
        int previews = requests("filesfrugotopo/previews/preview.pdf");

        // True means the app consumed the command link instead of loading it.
        assertTrue(follow(cart, "command://download/itemids=1014"));
        assertTrue(cart.isFinishing());
        // The download opens the Activated Items list with a single entry and starts nothing
        // further from it.
        MusicItem rondo = activatedItems(main, 1, null);
        assertEquals("1014", rondo.getVSMCatalogID());
        // Polls until the lowest bit of the item's local media flags is set, then counts the
        // preview request.
        TestApp.idleUntil("the download", () -> (rondo.getLocalMediaFlags() & 1) != 0);
        assertEquals(previews + 1, requests("filesfrugotopo/previews/preview.pdf"));

        cart = open(detail, "Add item to cart").get();
        // The exit command closes the cart, and main starts no other screen.
        assertTrue(follow(cart, "command://exit_cart/"));
        assertTrue(cart.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void purchaseAndMembershipLinksGivenByTheTest() {
        MainActivity main = TestApp.launchToFolders().get();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        UserData userData = UserData.sharedInstance(main);

        Activity page = open(main, "Show VSM Website").get();
        // Three IDs are sent, but only two items are checked as owned and the list below holds
        // two.
        follow(page, "command://authorize/itemids=1014,1002,9999");
        assertEquals("Thank you for your purchase!", okAlert());
        assertTrue(page.isFinishing());
        assertTrue(userData.isItemIDOwned("1014") && userData.isItemIDOwned("1002"));
        // With these two items the list goes on to start MusicItemDetailActivity, unlike the
        // single-item cases.
        assertEquals("1014", activatedItems(main, 2, MusicItemDetailActivity.class).getVSMCatalogID());

        // bought and downloaded: the full PDF, not the preview
        int full = requests("filesfrugotopo/classical/bach_minuet_g.pdf");
        page = open(main, "Show VSM Website").get();
        // This command buys and downloads, so the full PDF is fetched rather than the preview.
        follow(page, "command://authorizeAndDownload/itemids=1003");
        assertEquals("Thank you for your purchase!", okAlert());
        assertTrue(userData.isItemIDOwned("1003"));
        MusicItem bought = activatedItems(main, 1, null);
        TestApp.idleUntil("the download", () -> (bought.getLocalMediaFlags() & 1) != 0);
        assertEquals(full + 1, requests("filesfrugotopo/classical/bach_minuet_g.pdf"));

        page = open(main, "Show VSM Website").get();
        // The link itself carries the email and password, and the user becomes a member without a
        // login form.
        follow(page, "command://membership/email=new@example.com&pw=pw9");
        assertEquals("Thank you for your Membership!  You are now logged in as a Member.", okAlert());
        assertTrue(page.isFinishing());
        assertTrue(userData.getIsMember());
        assertEquals("new@example.com", userData.getMemberEmailAddress());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // --- helpers

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview_WebView);
    }

    /** The page's link is followed: the WebViewClient decides whether the app handles it. */
    static boolean follow(Activity page, String url) {
        WebView webView = webView(page);
        // Calls the client directly rather than loading the URL, so the result is the client's
        // decision alone.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Checks MainActivity opened the "Activated Items" list of the given size; returns its first item. */
    static MusicItem activatedItems(MainActivity main, int count, Class<?> opensNext) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicItemsListActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the list is built from the recorded
        // intent.
        Activity list = Robolectric.buildActivity(MusicItemsListActivity.class, intent).setup().get();
        assertEquals("Activated Items", list.getTitle().toString());
        ListAdapter items = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        assertEquals(count, items.getCount());
        Intent next = shadowOf(list).getNextStartedActivity();
        // A null class name on either side means no activity was started; the null case must match
        // the argument.
        assertEquals(opensNext == null ? null : opensNext.getName(), next == null ? null : next.getComponent().getClassName());
        return (MusicItem) items.getItem(0);
    }

    /** The item's detail screen, reached as a user does: VSM Catalog, All Items, the item's row. */
    static Activity detailOf(MainActivity main, String catalogID) {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // Positions are fixed: row 1 of the folders list, then row 0 of the groups list.
        Activity groups = Robolectric.buildActivity(MusicItemGroupsListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) groups.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Activity list = Robolectric.buildActivity(MusicItemsListActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        ListView items = list.findViewById(android.R.id.list);
        // Clicks every row whose catalog ID matches; if none matches, the last step has no started
        // intent to build from.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MusicItem) items.getAdapter().getItem(i)).getVSMCatalogID().equals(catalogID))
                items.performItemClick(null, i, 0);
        return Robolectric.buildActivity(MusicItemDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}
