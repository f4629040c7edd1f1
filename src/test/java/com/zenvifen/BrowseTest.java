/*
 * Robolectric tests of browsing in the phone layout: the folders list, groups and headings lists,
 * item lists and details, the options menus and rotation. Helpers turn screens into comparable
 * strings: rows renders each adapter row as its visible texts joined by "|", or as "image", shown
 * collects visible texts depth-first, and opened names the activity last started plus its URL
 * extra. Navigation clicks a view or row, then builds the started activity from the recorded
 * intent with started or next. idle and TestApp.idleUntil let posted updates and background loads
 * finish before checks.
 */
package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvifen.activity.MainActivity;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Browsing in the phone flow: MainActivity's folders list starts one activity per screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The store's base address, read from the vsm.websiteURL system property; web-view addresses
     * are checked to start with it.
     */
    static final String STORE = System.getProperty("vsm.websiteURL");
    /**
     * The six main-menu entries in order; item detail screens add their own entries after these.
     */
    static final List<String> MAIN_MENU = Arrays.asList("Member Status", "Authorize VSM Catalog Items", "Show VSM Website", "Give Feedback", "Settings", "About");

    @Before
    public void restart() throws Exception {
        TestApp.restart();
    }

    /** The folders list over the store's catalog (restarted: loaded from the database). */
    static MainActivity catalog() throws Exception {
        // The first launch fills the database from the store, and the second launch has to show
        // that catalog after the restart.
        TestApp.updateFromStore(MusicDatabase.sharedInstance(TestApp.launchToFolders().get()));
        TestApp.restart();
        return TestApp.launchToFolders().get();
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> started(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so a second call with no new start
        // gives null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    static Activity next(Activity from) throws Exception {
        return started(from).get();
    }

    /** The screen the activity started last: its class and, for a web view, its address. */
    static String opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Everything up to the last dot is removed, so ".activity.WebViewActivity" or a fully
        // qualified name both become "WebViewActivity". A space and the URL are added when the
        // intent carries URLString.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + (intent.hasExtra("URLString") ? " " + intent.getStringExtra("URLString") : "");
    }

    static Activity press(Activity activity, int buttonID) throws Exception {
        activity.findViewById(buttonID).performClick();
        return next(activity);
    }

    static Activity click(Activity activity, int position) throws Exception {
        list(activity).performItemClick(null, position, 0);
        return next(activity);
    }

    static ListView list(Object owner) {
        // Activities are searched from their decor view; any other owner is cast to View, so a
        // fragment's root view works and other types throw ClassCastException.
        return (owner instanceof Activity ? ((Activity) owner).getWindow().getDecorView() : (View) owner).findViewById(android.R.id.list);
    }

    static View row(Object owner, int position, View convertView) {
        // Asks the adapter directly. Passing a convertView tests row reuse; null makes the adapter
        // build a new row.
        return list(owner).getAdapter().getView(position, convertView, list(owner));
    }

    /** The texts the user sees below the view (hidden views and their children left out). */
    static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, as on screen.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty text views add no entry, so a blank label does not appear in the results.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Each row of the list (of an activity or a fragment's view) as "text|text", an image row as "image". */
    static List<String> rows(Object owner) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(owner).getAdapter().getCount(); i++)
            rows.add(folder(row(owner, i, null)));
        return rows;
    }

    static String folder(View row) {
        ImageView image = row.findViewById(R.id.musicItemFoldersListItem_ImageView);
        // A row counts as an image only if its image view exists, is visible and has a drawable.
        // Otherwise it is its visible texts joined by "|", such as "New Music|27".
        return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null ? "image" : String.join("|", shown(row));
    }

    static int position(Activity activity, String catalogID) {
        int position = 0;
        // Walks from row 0 until the catalog ID matches; an ID that is not listed makes it run
        // past the last row.
        while (!((MusicItem) list(activity).getAdapter().getItem(position)).getVSMCatalogID().equals(catalogID))
            position++;
        return position;
    }

    /** The options menu as the activity and its fragments prepare it. */
    static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static List<String> titles(RoboMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static List<String> plus(List<String> list, String... more) {
        List<String> all = new ArrayList<>(list);
        all.addAll(Arrays.asList(more));
        return all;
    }

    static int resource(ImageView image) {
        // The resource ID the drawable was created from, so images compare by resource.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms, so posted list refreshes happen
        // before checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void foldersListShowsFoldersAndOpensGroupsOrItems() throws Exception {
        MainActivity main = catalog();
        // Three named folders, New Music with its count of 27, then two offer rows drawn as
        // images.
        assertEquals(Arrays.asList("My Music", "VSM Catalog", "New Music|27", "image", "image"), rows(main));
        // the list hands rows back when it scrolls: an offer row reused for a named folder and back
        assertEquals("VSM Catalog", folder(row(main, 1, row(main, 3, null))));
        assertEquals("image", folder(row(main, 4, row(main, 1, null))));

        // while the refresh runs the New Music row shows the updating mark (the update cannot end
        // before the main looper runs)
        MusicDatabase database = MusicDatabase.sharedInstance(main);
        MusicItemFolder newMusic = database.getAllMusicItemFolders().get(2);
        main.findViewById(R.id.musicItemFoldersList_RefreshButton).performClick();
        // Polls the folder's updating attribute bit every 10 ms while the refresh runs off the
        // main thread, failing after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; (newMusic.getAttributes() & MusicItemFolder.eAttributeDisplayUpdatingMessage) == 0; Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        assertEquals("New Music|Updating...", folder(row(main, 2, null)));
        // Waiting until the database is ready lets the finished refresh bring the count back.
        TestApp.idleUntil("the refresh", () -> database.getState() == MusicDatabase.eStateReady);
        assertEquals("New Music|27", folder(row(main, 2, null)));

        // more than 20 items open the groups list, else the items list "All Items"
        Activity groups = press(main, R.id.musicItemFoldersList_VSMCatalogButton);
        assertEquals("VSM Catalog", groups.getTitle());
        assertTrue(rows(groups).contains("Composers"));
        // The offer in row 4 holds 3 items, so it opens an items list rather than groups.
        Activity offer = click(main, 4);
        assertEquals("All Items", offer.getTitle());
        assertEquals(3, rows(offer).size());
        assertTrue(rows(offer).toString().contains("Canon in D"));
        assertEquals("All Items", press(main, R.id.musicItemFoldersList_MyMusicButton).getTitle());
    }

    @Test
    public void groupsListHeadingsOpenTheirItems() throws Exception {
        Activity groups = press(catalog(), R.id.musicItemFoldersList_VSMCatalogButton);
        // All Items first, then the eight groupings in alphabetical order.
        assertEquals(Arrays.asList("All Items", "Composers", "Genres", "Instruments", "Prices", "Publication Dates", "Ratings", "Skill Levels", "Titles"), rows(groups));
        // All Items lists the catalog's 27 items.
        assertEquals(27, rows(click(groups, 0)).size());
        // headings[g - 1] lists rows that must appear in group g's headings list. Publication
        // Dates, group 5, has none required.
        String[][] headings = {{"Johann Sebastian Bach|6 items"}, {"Jazz|1 item"}, {"Violin,Cello|1 item"},
            {"Free|4 items", "$0.01 - $2.99|4 items", "$3.00 - $3.99|2 items", "$4.00 - $4.99|2 items", "$5.00 - $5.99|2 items", "$6.00 - $6.99|1 item",
                "$7.00 - $9.99|2 items", "$10.00 - $14.99|2 items", "$15.00 - $19.99|3 items", "$20.00 - $29.99|3 items", "$30.00 and over|2 items"},
            {}, {"1 Star|3 items", "2 Stars|3 items", "3 Stars|5 items", "4 Stars|8 items", "5 Stars|7 items"}, {"Intermediate|13 items"}, {"Titles: A|2 items"}};
        for (int group = 1; group <= 8; group++) {
            Activity headingsList = click(groups, group);
            assertEquals(rows(groups).get(group), headingsList.getTitle());
            List<String> rows = rows(headingsList);
            assertTrue(rows + "", rows.containsAll(Arrays.asList(headings[group - 1])));
            // For Prices (group 4) and Ratings (group 6) the full list is known, so it must match
            // exactly and in order.
            if (group == 4 || group == 6)
                assertEquals(Arrays.asList(headings[group - 1]), rows);
            // a heading opens its items under its title
            String[] first = rows.get(0).split("\\|");
            Activity items = click(headingsList, 0);
            // A title heading "Titles: A" becomes the items screen title "Titles - A".
            assertEquals(first[0].replace("Titles: ", "Titles - "), items.getTitle());
            // The heading's count must equal the opened list's size, written "1 item" for one and
            // "N items" otherwise, as in "6 items" for Bach.
            assertEquals(first[1], rows(items).size() + (rows(items).size() == 1 ? " item" : " items"));
        }
    }

    @Test
    public void itemsListRowsAndButtons() throws Exception {
        Activity all = click(press(catalog(), R.id.musicItemFoldersList_VSMCatalogButton), 0);
        View rondo = row(all, position(all, "1014"), null);
        List<String> texts = shown(rondo);
        // subList skips the row's first text, which is not checked here.
        assertEquals(Arrays.asList("Wolfgang Amadeus Mozart", "Rondo alla Turca", "$12.50", "Rating: ", "Instruments: Piano", "Skill level: Advanced", "3 total pages"), texts.subList(1, texts.size()));
        TextView price = rondo.findViewById(R.id.musicItemListItem_PriceTextView);
        assertEquals(Color.RED, price.getCurrentTextColor());
        assertEquals(R.drawable.rating_4_stars, resource(rondo.findViewById(R.id.musicItemListItem_RatingImageView)));
        assertEquals(View.VISIBLE, rondo.findViewById(R.id.musicItemListItem_PDFImageView).getVisibility());
        assertEquals(View.INVISIBLE, rondo.findViewById(R.id.musicItemListItem_MP3ImageView).getVisibility());
        // a recycled row takes the next item's own price, marks and rating
        View entertainer = row(all, position(all, "1010"), rondo);
        assertTrue(shown(entertainer).contains("Free"));
        assertEquals(View.VISIBLE, entertainer.findViewById(R.id.musicItemListItem_MP3ImageView).getVisibility());
        // Item 1018's row no longer shows the "Rating: " label, so reuse does not carry over the
        // previous item's rating.
        assertFalse(shown(row(all, position(all, "1018"), entertainer)).contains("Rating: "));

        // the shown rows follow ownership ("Item Purchased" in green) and membership (no price)
        ListView list = list(all);
        UserData.sharedInstance(all).addOwnedItemIDs(new String[] {"1015"});
        idle();
        // getChildAt(0) is the first row on screen, which these checks take to be item 1015.
        price = list.getChildAt(0).findViewById(R.id.musicItemListItem_PriceTextView);
        assertEquals("Item Purchased", price.getText().toString());
        assertEquals(Color.GREEN, price.getCurrentTextColor());
        // The second row keeps its price, found at index 3 of its texts.
        assertEquals("$4.99", shown(list.getChildAt(1)).get(3));
        // Membership hides the price on every shown row, owned or not.
        UserData.sharedInstance(all).setMemberEmailAddressPassword("member@example.com", "secret");
        idle();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.musicItemListItem_PriceTextView).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.musicItemListItem_PriceTextView).getVisibility());

        Activity detail = click(all, position(all, "1014"));
        assertEquals("Rondo alla Turca", ((TextView) detail.findViewById(R.id.musicItemDetail_TitleTextView)).getText().toString());
        all.findViewById(R.id.musicItemsList_RootButton).performClick();
        // The root button opens the folders list screen.
        assertEquals("MusicItemFoldersListActivity", opened(all));
        assertEquals("All Items", press(all, R.id.musicItemsList_MyMusicButton).getTitle());
        assertEquals("VSM Catalog", press(all, R.id.musicItemsList_VSMCatalogButton).getTitle());
    }

    /**
     * Opens the item's detail and waits until the loading view stops showing, so the media list
     * has loaded.
     */
    static Activity detail(Activity itemsList, String catalogID) throws Exception {
        Activity detail = click(itemsList, position(itemsList, catalogID));
        TestApp.idleUntil("the media list", () -> detail.findViewById(R.id.musicItemDetail_LoadingView).getVisibility() != View.VISIBLE);
        return detail;
    }

    @Test
    public void itemDetailShowsItsFieldsMediaAndMenu() throws Exception {
        Activity all = click(press(catalog(), R.id.musicItemFoldersList_VSMCatalogButton), 0);
        Activity rondo = detail(all, "1014");
        // The title's parent holds the item fields; subList skips its first text.
        List<String> texts = shown((View) rondo.findViewById(R.id.musicItemDetail_TitleTextView).getParent());
        assertEquals(Arrays.asList("Wolfgang Amadeus Mozart", "Rondo alla Turca", "Instruments: Piano", "Skill level: Advanced", "3 total pages", "$12.50",
                "Members get every item in the catalog. Tap to become a member."), texts.subList(1, texts.size()));
        assertEquals(Color.RED, ((TextView) rondo.findViewById(R.id.musicItemDetail_PriceTextView)).getCurrentTextColor());
        assertEquals(R.drawable.rating_4_stars, resource(rondo.findViewById(R.id.musicItemDetail_RatingImageView)));
        // Detail screens carry an empty title.
        assertEquals("", rondo.getTitle());
        // not owned: the preview only
        assertEquals(Arrays.asList("PDF Files", "PDF Preview"), rows(rondo));

        // portrait has no add-to-cart button, so the menu offers it; the entries open the store pages
        assertNull(rondo.findViewById(R.id.musicItemDetail_AddToCartButton));
        RoboMenu menu = menu(rondo);
        assertEquals(plus(MAIN_MENU, "More info about this item", "Add item to cart", "Download all media"), titles(menu));
        menu.findMenuItem("More info about this item").click();
        // Compared by prefix, so anything after the item page address is left unchecked.
        assertTrue(opened(rondo).startsWith("WebViewActivity " + STORE + "item/1014.html"));
        menu.findMenuItem("Add item to cart").click();
        assertTrue(opened(rondo).startsWith("WebViewActivity " + STORE + "cgi-bin/cart/addandroid.php?id=1014"));
        rondo.findViewById(R.id.musicItemDetail_MemberMessageTextView).performClick();
        assertTrue(opened(rondo).startsWith("WebViewActivity " + STORE + "unlimited.html"));

        // accompaniments of an item not owned come greyed, under the message row
        Activity nocturne = detail(all, "1012");
        // The accompaniment group follows a message row that explains why its entries are
        // disabled.
        assertEquals(Arrays.asList("PDF Files", "PDF Preview", "Accompaniment MP3 Files", "Accompaniments are available once you own this item or are a member.", "Accompaniment"), rows(nocturne));
        ListView media = list(nocturne);
        // Row 4, the accompaniment, cannot be tapped and is drawn in light grey.
        assertFalse(media.getAdapter().isEnabled(4));
        assertEquals(Color.LTGRAY, ((TextView) row(nocturne, 4, null).findViewById(R.id.listItemMP3MediaItem_TitleTextView)).getCurrentTextColor());

        // owning it (while shown) brings the full PDFs and the accompaniments, and the menu offers to deauthorize it
        UserData.sharedInstance(all).addOwnedItemIDs(new String[] {"1012"});
        idle();
        // Ownership replaces the preview row with the full PDF and drops the message row.
        assertEquals(Arrays.asList("PDF Files", "Nocturne in E-flat Major, Op. 9 No. 2", "Accompaniment MP3 Files", "Accompaniment"), rows(nocturne));
        // The accompaniment, now at row 3, is enabled.
        assertTrue(media.getAdapter().isEnabled(3));
        assertEquals("Item Purchased", ((TextView) nocturne.findViewById(R.id.musicItemDetail_PriceTextView)).getText().toString());
        assertEquals(View.INVISIBLE, nocturne.findViewById(R.id.musicItemDetail_MemberMessageTextView).getVisibility());
        menu = menu(nocturne);
        assertEquals(plus(MAIN_MENU, "More info about this item", "Deauthorize item", "Download all media"), titles(menu));
        menu.findMenuItem("Deauthorize item").click();
        assertEquals("DeauthorizeItemActivity", opened(nocturne));

        // a free item: every PDF, the MP3 groups and the accompaniments, nothing to buy; the
        // files shipped as included content count as downloaded
        Activity minuet = detail(all, "1001");
        assertEquals(Arrays.asList("PDF Files", "Minuet in G Major - Part 1|Downloaded", "Minuet in G Major - Part 2|Downloaded", "Performance",
                "Full performance|Downloaded", "Repeat with ornaments|Downloaded", "Practice", "Slow practice tempo", "Accompaniment MP3 Files",
                "Accompaniment (slow)"), rows(minuet));
        // The menu offers neither the cart nor the deauthorize entry.
        assertEquals(plus(MAIN_MENU, "More info about this item", "Download all media"), titles(menu(minuet)));
    }

    @Test
    public void menusOfMainAndListScreensOpenTheirScreens() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        // the catalog is still empty, so its button opens an items list (a VSMCoreActivity)
        Activity items = press(main, R.id.musicItemFoldersList_VSMCatalogButton);
        // The expected screen prefix for each MAIN_MENU entry at the same index; the website entry
        // opens a web view at the store's base address.
        List<String> screens = Arrays.asList("MemberLoginActivity", "AuthorizeItemsActivity", "WebViewActivity " + STORE, "FeedbackActivity", "SettingsActivity", "AboutActivity");
        for (Activity activity : new Activity[] {main, items}) {
            RoboMenu menu = menu(activity);
            assertEquals(MAIN_MENU, titles(menu));
            // Each click records one started intent, and opened consumes it before the next click.
            for (int i = 0; i < MAIN_MENU.size(); i++) {
                menu.findMenuItem(MAIN_MENU.get(i)).click();
                assertTrue(opened(activity).startsWith(screens.get(i)));
            }
        }
        // a member's status entry opens the member status screen
        UserData.sharedInstance(main).setMemberEmailAddressPassword("member@example.com", "secret");
        for (Activity activity : new Activity[] {main, items}) {
            menu(activity).findMenuItem("Member Status").click();
            assertEquals("MemberStatusActivity", opened(activity));
        }
    }

    /** Turns the device and returns the activity the rotation made. */
    static <T extends Activity> T rotate(ActivityController<T> controller) {
        // Flips the orientation qualifier: landscape goes to portrait, and anything else goes to
        // landscape.
        RuntimeEnvironment.setQualifiers(controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "+port" : "+land");
        controller.configurationChange();
        // Idling lets work posted during the configuration change run before the caller looks at
        // the screen.
        idle();
        return controller.get();
    }

    @Test
    public void rotationKeepsEachScreensFragmentReportingToTheNewInstance() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launchToFolders();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(controller.get()));
        Fragment folders = controller.get().getSupportFragmentManager().findFragmentById(R.id.masterFragmentContainer);
        MainActivity main = rotate(controller);
        // The same fragment object is still in place after rotation.
        assertSame(folders, main.getSupportFragmentManager().findFragmentById(R.id.masterFragmentContainer));

        // the phone screens keep their retained fragment, whose title and taps reach the new instance
        main.findViewById(R.id.musicItemFoldersList_VSMCatalogButton).performClick();
        Activity groups = rotate(started(main));
        assertEquals("VSM Catalog", groups.getTitle());
        // Row 6 of the groups list is Ratings.
        list(groups).performItemClick(null, 6, 0);
        Activity headings = rotate(started(groups));
        assertEquals("Ratings", headings.getTitle());
        list(headings).performItemClick(null, 0, 0);
        Activity items = rotate(started(headings));
        assertEquals("1 Star", items.getTitle());
        list(items).performItemClick(null, 0, 0);
        // The detail screen's title is empty.
        assertEquals("", rotate(started(items)).getTitle());
        items.findViewById(R.id.musicItemsList_RootButton).performClick();
        // The folders list screen is titled Library.
        assertEquals("Library", rotate(started(items)).getTitle());

        // Back on the turned main screen leaves: the master stack holds the folders list alone
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void genreHeadingsLeaveOutSpacesAndEmptyGenres() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(main);
        TestApp.updateFromStore(database);
        // A genre string with a comma and a space is split into trimmed names, so item 1011 joins
        // Jazz and makes it "Jazz|2 items".
        database.getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID("1011").setGenres("Ragtime, Jazz");
        // An empty genre string must produce no heading.
        database.getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID("1012").setGenres("");
        // Row 2 of the groups list is Genres.
        List<String> rows = rows(click(press(main, R.id.musicItemFoldersList_VSMCatalogButton), 2));
        assertTrue(rows + "", rows.contains("Jazz|2 items"));
        for (String row : rows)
            assertTrue(rows + "", row.matches("[A-Z][a-z]+\\|\\d+ items?"));
    }

    @Test
    public void listOpenedWithAnItemOpensItsDetailOnce() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(main);
        TestApp.updateFromStore(database);
        ArrayList<MusicItem> items = database.getVSMCatalogMusicItemFolder().getMusicItemsArray();
        // Passing an item asks the list to open that item's detail as it starts.
        main.onDisplayMusicItemsArray(items, "Activated Items", items.get(0));
        ActivityController<Activity> list = started(main);
        assertEquals("MusicItemDetailActivity", opened(list.get()));
        // turned, the list stays on screen
        rotate(list);
        // No second detail start is recorded after rotation, so the item opens only on the first
        // creation.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }
}
