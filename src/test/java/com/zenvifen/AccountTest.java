/*
 * Robolectric tests of the account screens: welcome login, member login and status, item
 * authorization, feedback, settings and About. Each test drives the UI by clicks and opens screens
 * by picking options-menu titles through open. It checks the alerts the app raises and counts the
 * requests that reach the store with requests. Where the store cannot give a needed answer, the
 * test calls the app's listener callbacks itself with result code 0. Background tasks are held and
 * released through MediaTest helpers to fix the order in which syncs and timers meet.
 */
package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.bratevik.model.SBTimer;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.activity.MemberLoginActivity;
import com.zenvifen.activity.MemberStatusActivity;
import com.zenvifen.activity.MusicItemDetailActivity;
import com.zenvifen.activity.MusicItemGroupsListActivity;
import com.zenvifen.activity.MusicItemsListActivity;
import com.zenvifen.activity.PDFMediaItemViewerActivity;
import com.zenvifen.fragment.AuthorizeItemsFragment;
import com.zenvifen.model.MemberServicesHandler;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.UserData;
import com.zenvifen.uihelper.MemberLoginUIHelper;
import com.zenvifen.vsheetmusic.R;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The alert text for a request that fails as it does inside offline. It is compared exactly,
     * so the double space after the first sentence matters.
     */
    static final String NO_CONNECTION = "Unable to validate membership at this time.  Please check your internet connection and try again.";
    /**
     * Prefix of the store request a member sync sends, with the @ of the address percent-encoded.
     * Counting the matching requests tells how many syncs reached the store.
     */
    static final String SYNC = "iPhone/synchronize.php?email=member%40example.com";

    /**
     * Runs before every test, so each one begins from the state TestApp.restart leaves rather than
     * from what an earlier test left.
     */
    @Before
    public void restart() throws Exception {
        TestApp.restart();
    }

    @Test
    public void welcomeLoginShowsEachAnswerLocksTheFormAndMovesOnWhenLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activityMainWelcome_LoginAsMemberButton).performClick();
        // The progress bar comes last in the array, because tryLogin and locked take the final
        // view as the spinner and the first three as e-mail, password and button.
        View[] form = views(main, R.id.activityMainMemberLogin_EmailEditText, R.id.activityMainMemberLogin_PasswordEditText,
                R.id.activityMainMemberLogin_LoginButton, R.id.activityMainMemberLogin_NotAMemberButton, R.id.activityMainMemberLogin_LoginProgressBar);
        assertEquals(View.INVISIBLE, form[4].getVisibility());
        // Auto-sync is ticked before the failed attempts; the check two lines down shows the
        // choice is stored at once and kept even though login fails.
        main.findViewById(R.id.activityMainMemberLogin_SynchCheckBox).performClick();
        tryLogin(form, "not-an-address", "The e-mail address is not correct.");
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());
        tryLogin(form, "someone@example.com", "The e-mail address is not found in the database.");
        // offline makes the same address fail at the connection, which gives the connection alert
        // instead of the not-found one.
        offline(() -> tryLogin(form, "someone@example.com", NO_CONNECTION));
        // None of the failed answers made the user a member.
        assertFalse(UserData.sharedInstance(main).getIsMember());

        // the store's "OK", given by the test: the credentials are kept and the app moves on
        ((MemberLoginUIHelper) TestApp.getStatic(MainActivity.class, "sMemberLoginUIHelper")).onMemberLoginFinished(0, "");
        // The callback stores the e-mail and the "pw" password from the last attempt typed into
        // the form.
        assertEquals("someone@example.com", UserData.sharedInstance(main).getMemberEmailAddress());
        assertEquals("pw", UserData.sharedInstance(main).getMemberPassword());
        assertTrue(UserData.sharedInstance(main).getWasFirstLaunchShown());
        // The welcome screen gives way to the folders list asynchronously, so the test waits until
        // the refresh button exists.
        TestApp.idleUntil("the folders list", () -> main.findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
    }

    @Test
    public void welcomeNotAMemberMovesOnLikeGetStarted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activityMainWelcome_LoginAsMemberButton).performClick();
        main.findViewById(R.id.activityMainMemberLogin_NotAMemberButton).performClick();
        // Skipping login counts as having seen the first launch, just as the successful login does
        // in the test above.
        assertTrue(UserData.sharedInstance(main).getWasFirstLaunchShown());
        TestApp.idleUntil("the folders list", () -> main.findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
    }

    @Test
    public void memberLoginScreenFromTheMenuLocksBackAndOpensSignUp() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        // With no stored membership, "Member Status" opens the login screen.
        Activity login = open(main, "Member Status").get();
        View[] form = views(login, R.id.memberLogin_EmailEditText, R.id.memberLogin_PasswordEditText, R.id.memberLogin_LoginButton,
                R.id.memberLogin_BecomeAMemberButton, R.id.memberLogin_LoginProgressBar);
        ((EditText) form[0]).setText("nobody");
        form[2].performClick();
        // Back is pressed while the request is still out; locked then waits for the answer's
        // alert.
        login.onBackPressed();
        assertFalse("Back is disabled while waiting", login.isFinishing());
        // "nobody" has no domain and gets the incorrect-address alert, while the same name with a
        // domain reaches the not-found answer.
        locked(form, "The e-mail address is not correct.");
        tryLogin(form, "nobody@example.com", "The e-mail address is not found in the database.");
        offline(() -> tryLogin(form, "nobody@example.com", NO_CONNECTION));

        // "Become a member" closes the screen and opens the sign-up page
        form[3].performClick();
        assertTrue(login.isFinishing());
        Intent signUp = shadowOf(login).getNextStartedActivity();
        // The sign-up page address travels in the URLString extra and carries the from-app and
        // not-logged-in query flags.
        assertEquals(StorePagesTest.BASE + "unlimited.html?fromandroidapp=1&memberstatusipad=nologged", signUp.getStringExtra("URLString"));
    }

    @Test
    public void memberStatusAndMemberServices() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        // Fills the catalog, so item 1014 can be found later for the synced-PDF step.
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        loginAsMember(main);

        // a new start checks the membership with the stored credentials
        TestApp.restart();
        // The credentials loginAsMember stored, sent as query parameters.
        String check = "iphone/authenticate.php?email=member%40example.com&password=pw";
        // The count taken before the new launch lets the wait below see that launching sent one
        // more check.
        int checks = requests(check);
        main = TestApp.launchToFolders().get();
        TestApp.idleUntil("the membership check", () -> requests(check) > checks);
        // Read by reflection from MainActivity's static field, so the test can call the handler's
        // callbacks directly.
        MemberServicesHandler services = (MemberServicesHandler) TestApp.getStatic(MainActivity.class, "sMemberServicesHandler");

        // the store's "OK", given by the test, starts no sync while auto-sync is off
        int syncs = requests(SYNC);
        List<Runnable> held = MediaTest.holdTasks();
        services.onMemberLoginFinished(0, "");
        // held stays empty only if the callback queued no background task, which is how the test
        // sees that no sync started.
        assertTrue(held.isEmpty());
        MediaTest.release(held);

        // the member status screen: e-mail, auto-sync (switching it on syncs at once), logout
        Activity status = open(main, "Member Status").get();
        // With a stored membership, the same menu title now opens the status screen instead of the
        // login screen.
        assertEquals(MemberStatusActivity.class, status.getClass());
        assertEquals("member@example.com", ((TextView) status.findViewById(R.id.memberStatus_EmailTextView)).getText().toString());
        CheckBox autoSync = status.findViewById(R.id.memberStatus_SynchCheckBox);
        assertFalse(autoSync.isChecked());
        autoSync.performClick();
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());

        // the stand-in's empty answer schedules the next sync a day later
        TestApp.idleUntil("the sync and the daily timer", () -> field(services, "mTimer") != null);
        SBTimer timer = (SBTimer) field(services, "mTimer");
        // The timer's ScheduledFuture is read by reflection. A 24-hour schedule read back a moment
        // later truncates to 23 whole hours, hence the >= 23.
        assertTrue(((ScheduledFuture<?>) field(timer, "mServiceHandle")).getDelay(TimeUnit.HOURS) >= 23);

        // auto-sync switched off and on while the timer's sync runs starts a second sync; the timer
        // the first one schedules is cancelled when the second one finishes
        held = MediaTest.holdTasks();
        services.onTimerFired(timer);
        autoSync.performClick();
        autoSync.performClick();
        // held[0] is taken as the timer's sync and held[1] as the sync queued by switching back
        // on; the second is kept back while the rest run.
        Runnable second = held.remove(1);
        MediaTest.release(held);
        TestApp.idleUntil("the timer's sync", () -> field(services, "mTimer") != null);
        // When the first sync finishes, it schedules a new timer, which is captured here as first.
        SBTimer first = (SBTimer) field(services, "mTimer");
        // Running the kept task on the pool by hand makes it finish only after the first sync has.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(second);
        TestApp.idleUntil("the second sync", () -> field(services, "mTimer") != first);
        // A cancelled timer has its handle cleared, so null shows that first was cancelled.
        assertNull(field(first, "mServiceHandle"));
        // Three syncs in all: the first switch-on, the timer's and the second switch-on.
        assertEquals(syncs + 3, requests(SYNC));

        // a sync answered with items (given by the test) downloads their PDFs
        MusicItem rondo = MusicDatabase.sharedInstance(main).getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID("1014");
        services.onMemberSyncItemsFinished(0, new String[] {"1014"});
        // The test takes the lowest bit of the local media flags as the sign that the item's PDF
        // is on disk.
        TestApp.idleUntil("the synced PDF", () -> (rondo.getLocalMediaFlags() & 1) != 0);

        // a logout while the timer's sync runs leaves nothing scheduled
        held = MediaTest.holdTasks();
        services.onTimerFired((SBTimer) field(services, "mTimer"));
        status.findViewById(R.id.memberStatus_LogoutButton).performClick();
        // The held sync is kept as a Future, so its completion can be awaited through isDone.
        Future<?> sync = (Future<?>) held.remove(0);
        MediaTest.release(held);
        AsyncTask.THREAD_POOL_EXECUTOR.execute((Runnable) sync);
        TestApp.idleUntil("the sync", sync::isDone);
        // Idling the main looper lets the sync's main-thread completion run before mTimer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(services, "mTimer"));
        assertTrue(status.isFinishing());
        assertFalse(UserData.sharedInstance(main).getIsMember());
        assertFalse(UserData.sharedInstance(main).getIsAutoSyncOn());
        // After logout, the menu entry leads back to the login screen.
        assertEquals(MemberLoginActivity.class, open(main, "Member Status").get().getClass());
    }

    @Test
    public void authorizeItemsByOrderNumberThenDeauthorizeOne() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(main);
        TestApp.updateFromStore(database);
        Activity authorize = open(main, "Authorize VSM Catalog Items").get();
        View[] form = views(authorize, R.id.authorizeItems_EditText, R.id.authorizeItems_SubmitButton, R.id.authorizeItems_SubmitProgressBar);
        // an order number with a space reaches the store too
        ((EditText) form[0]).setText("ord 8");
        form[1].performClick();
        locked(form, "The receipt/order number was not found in the database.  Please verify and try again.");
        ((EditText) form[0]).setText("ord-7");
        // The count keyed on ORD-7 shows that the lower-case "ord-7" typed in is sent upper-cased.
        int checks = requests("iphone/authenticate.php?receipt=ORD-7");
        form[1].performClick();
        // Back during the request is ignored, as it is on the login screen.
        authorize.onBackPressed();
        assertFalse(authorize.isFinishing());
        locked(form, "The receipt/order number was not found in the database.  Please verify and try again.");
        // One submit sent exactly one request.
        assertEquals(checks + 1, requests("iphone/authenticate.php?receipt=ORD-7"));
        offline(() -> {
            form[1].performClick();
            locked(form, "Unable to authorize items at this time.  Please check your internet connection and try again.");
        });

        // paid answers, given by the test
        AuthorizeItemsFragment fragment = (AuthorizeItemsFragment) fragment(authorize);
        // An answer whose only ID the app cannot display gives the nothing-to-display alert and
        // leaves the screen open.
        fragment.onAuthorizeItemsFinished(0, new String[] {"9998"});
        assertEquals("This order does not contain any items that can be displayed in this application.", okAlert());
        // A mixed answer gives the partial alert, closes the screen and makes the displayable IDs
        // 1014 and 1002 owned.
        fragment.onAuthorizeItemsFinished(0, new String[] {"1014", "1002", "9999"});
        assertEquals("This order contains some items that cannot be displayed in this application.", okAlert());
        assertTrue(authorize.isFinishing());
        assertTrue(UserData.sharedInstance(main).isItemIDOwned("1014") && UserData.sharedInstance(main).isItemIDOwned("1002"));
        ListView folders = main.findViewById(android.R.id.list);
        // The new order folder goes last in the folders list and is named from the upper-cased
        // order number.
        TestApp.idleUntil("the order folder", () -> ((MusicItemFolder) folders.getAdapter().getItem(folders.getCount() - 1)).getTitle().equals("Order ORD-7"));
        Activity list = Robolectric.buildActivity(MusicItemsListActivity.class, shadowOf(authorize).getNextStartedActivity()).setup().get();
        ListView items = list.findViewById(android.R.id.list);
        // Only the order's two displayable items are listed.
        assertEquals(2, items.getCount());

        // the detail of an owned item offers to deauthorize it
        items.performItemClick(null, 0, 0);
        Activity detail = Robolectric.buildActivity(MusicItemDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Activity deauthorize = open(detail, "Deauthorize item").get();
        deauthorize.findViewById(R.id.deauthorizeItem_ConfirmButton).performClick();
        assertTrue(deauthorize.isFinishing());
        // After confirming, the item in the first row is no longer owned.
        assertFalse(UserData.sharedInstance(main).isItemIDOwned(((MusicItem) items.getItemAtPosition(0)).getVSMCatalogID()));

        // an order of more than 20 items opens the groups list
        authorize = open(main, "Authorize VSM Catalog Items").get();
        ((EditText) authorize.findViewById(R.id.authorizeItems_EditText)).setText("big");
        // the request is held: the test gives the answer, and Back is enabled again when it comes
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        authorize.findViewById(R.id.authorizeItems_SubmitButton).performClick();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // 21 IDs, 1001 to 1021: one more than the 20 above which an order opens the groups list.
        String[] ids = new String[21];
        for (int i = 0; i < ids.length; i++)
            ids[i] = String.valueOf(1001 + i);
        ((AuthorizeItemsFragment) fragment(authorize)).onAuthorizeItemsFinished(0, ids);
        assertEquals(true, field(authorize, "mBackEnabled"));
        assertEquals(MusicItemGroupsListActivity.class.getName(), shadowOf(authorize).getNextStartedActivity().getComponent().getClassName());
        // The five rows of the launch plus the ORD-7 and BIG order folders make seven, with BIG
        // last at index 6.
        TestApp.idleUntil("the stored orders", () -> folders.getCount() == 7);
        assertEquals("Order BIG", ((MusicItemFolder) folders.getItemAtPosition(6)).getTitle());

        // the order folders are kept
        TestApp.restart();
        // Index 5 is the first order folder after the five built-in rows. Reading it after a
        // restart shows the orders were stored and not only held in memory.
        MusicItemFolder order = MusicDatabase.sharedInstance(TestApp.launchToFolders().get()).getAllMusicItemFolders().get(5);
        assertEquals("Order ORD-7", order.getTitle());
        assertEquals(2, order.getMusicItemsArray().size());
    }

    @Test
    public void feedbackIsSentAndTheAddressKept() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        Activity feedback = open(main, "Give Feedback").get();
        View[] form = views(feedback, R.id.feedback_EmailEditText, R.id.feedback_MessageEditText, R.id.feedback_SubmitButton, R.id.feedback_SubmitProgressBar);
        ((EditText) form[0]).setText("fan@example.com");
        // Submitted with the message field still empty.
        form[2].performClick();
        feedback.onBackPressed();
        assertFalse(feedback.isFinishing());
        // the stand-in refuses an empty message
        locked(form, "Feedback was not able to be submitted, please check your network connection and try again.");
        // nanoTime makes the message unique, so the line found in the feedback file comes from
        // this run.
        String message = "Lovely app " + System.nanoTime();
        ((EditText) form[1]).setText(message);
        form[2].performClick();
        assertEquals("Feedback was submitted successfully!", okAlert());
        assertTrue(feedback.isFinishing());
        // The expected line is the address, a tab, then the message.
        assertTrue(Files.readAllLines(new File(TestApp.STORE_WORK_DIR, "feedback.txt").toPath()).contains("fan@example.com\t" + message));
        // A new feedback screen starts with the last address already filled in.
        assertEquals("fan@example.com", ((EditText) open(main, "Give Feedback").get().findViewById(R.id.feedback_EmailEditText)).getText().toString());
    }

    @Test
    public void settingsStoreAutoSyncAndScrollingSpeed() {
        MainActivity main = TestApp.launchToFolders().get();
        Activity settings = open(main, "Settings").get();
        settings.findViewById(R.id.settings_SynchCheckBox).performClick();
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());
        SeekBar speed = settings.findViewById(R.id.settings_VerticalScrollingSpeedSeekBar);
        // 150 is the progress shown before anything is changed.
        assertEquals(150, speed.getProgress());
        speed.setProgress(170);
        // Calls the listener's onStopTrackingTouch, as the end of a drag would, so the app sees
        // the new value.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // Progress 170 is expected to read back as a scroll duration of 0.3, with 0.001 allowed
        // for float rounding.
        assertEquals(0.3f, UserData.sharedInstance(main).getPDFVerticalScrollDuration(), 0.001f);
        // Reopening the screen shows that both values come back from storage.
        settings = open(main, "Settings").get();
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_SynchCheckBox)).isChecked());
        assertEquals(170, ((SeekBar) settings.findViewById(R.id.settings_VerticalScrollingSpeedSeekBar)).getProgress());
    }

    @Test
    public void aboutShowsNameAndVersionFromEveryMenu() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        assertAbout(main);
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        // an item's detail (VSMCoreActivity's menu) and its PDF viewer
        Activity detail = StorePagesTest.detailOf(main, "1014");
        assertAbout(detail);
        // The detail is built before its media list loads, so the title tap waits until the
        // loading view hides.
        TestApp.idleUntil("the media list", () -> detail.findViewById(R.id.musicItemDetail_LoadingView).getVisibility() == View.INVISIBLE);
        detail.findViewById(R.id.musicItemDetail_TitleTextView).performClick();
        Activity viewer = Robolectric.buildActivity(PDFMediaItemViewerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertAbout(viewer);
        TestApp.idleUntil("the PDF", () -> viewer.findViewById(R.id.pdfMediaItemViewer_LoadingView).getVisibility() == View.INVISIBLE);
    }

    // --- helpers

    /** Logs in from the menu's login screen: the stand-in refuses, then the test gives the store's "OK". */
    static void loginAsMember(MainActivity main) throws Exception {
        Activity login = open(main, "Member Status").get();
        View[] form = views(login, R.id.memberLogin_EmailEditText, R.id.memberLogin_PasswordEditText, R.id.memberLogin_LoginButton);
        ((EditText) form[0]).setText("member@example.com");
        ((EditText) form[1]).setText("pw");
        form[2].performClick();
        // The first answer is an alert; tapping its OK unlocks the form before the callback is
        // given.
        okAlert();
        ((MemberLoginUIHelper) field(fragment(login), "mMemberLoginUIHelper")).onMemberLoginFinished(0, "");
        assertTrue(login.isFinishing());
    }

    /**
     * Fills the first two form views and taps the third, so form must be ordered e-mail, password,
     * button, and so on, ending with the progress bar.
     */
    static void tryLogin(View[] form, String email, String alert) {
        ((EditText) form[0]).setText(email);
        ((EditText) form[1]).setText("pw");
        form[2].performClick();
        locked(form, alert);
    }

    /** Checks the form is locked (the last view, the progress bar, showing), then unlocked by the alert's OK. */
    static void locked(View[] form, String alert) {
        // Every view but the last must be disabled while the request runs.
        for (int i = 0; i < form.length - 1; i++)
            assertFalse(form[i].isEnabled());
        assertEquals(View.VISIBLE, form[form.length - 1].getVisibility());
        assertEquals(alert, okAlert());
        for (int i = 0; i < form.length - 1; i++)
            assertTrue(form[i].isEnabled());
        assertEquals(View.INVISIBLE, form[form.length - 1].getVisibility());
    }

    /** Waits for an alert, taps its OK and returns its message. */
    static String okAlert() {
        // An earlier dialog may still be the latest one, so the wait also requires isShowing.
        TestApp.idleUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the app posts when OK is tapped, such as re-enabling the form.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the action while every request to the store fails as a broken connection does. */
    static void offline(Runnable action) {
        // The legacy Apache getSocketFactory returns one shared default factory, so changing its
        // verifier affects every connection made through it until it is restored.
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        X509HostnameVerifier verifier = factory.getHostnameVerifier();
        // Every host name check now throws SSLHandshakeException, so each connection through this
        // factory fails during the handshake.
        factory.setHostnameVerifier(new AbstractVerifier() {
            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLHandshakeException {
                throw new SSLHandshakeException("offline");
            }
        });
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing assertion inside the action does not leave later
            // tests offline.
            factory.setHostnameVerifier(verifier);
        }
    }

    /** Picks a menu entry by its title, as a tap does, and builds the activity it starts. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> open(Activity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        // onPreparePanel fills a fresh MenuBuilder the way the options panel is filled, without
        // showing it.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // The loop does not stop at the first match, so a title appearing twice would fire twice;
        // getNextStartedActivity then takes the first intent started.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title))
                menu.performItemAction(menu.getItem(i), 0);
        // If no title matched, nothing was started and intent is null, so the next line throws
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            // The class is found by name from the intent, and the controller is built with that
            // intent, so the new activity gets its extras.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException exception) {
            throw new RuntimeException(exception);
        }
    }

    static void assertAbout(Activity activity) {
        Activity about = open(activity, "About").get();
        // The whole content must yield exactly one text: the app name, a line break, then the
        // version.
        assertEquals(Arrays.asList("VSM Sheet Music\nVersion 1.0"), TestApp.texts(about.findViewById(android.R.id.content)));
    }

    /**
     * Views come back in the order of ids; an id not in the layout gives null at its index.
     */
    static View[] views(Activity activity, int... ids) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            views[i] = activity.findViewById(ids[i]);
        return views;
    }

    static androidx.fragment.app.Fragment fragment(Activity activity) {
        // Looks up the fragment held in fragmentContainer; these activities put their screen's
        // fragment there.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static Object field(Object object, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones. Any reflection failure becomes a RuntimeException, so callers need no throws
            // clause.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    static int requests(String prefix) {
        try {
            // The number of store requests so far that start with prefix; tests compare counts
            // taken before and after an action.
            return TestApp.storeRequests(prefix).size();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
