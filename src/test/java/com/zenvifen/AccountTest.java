package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;

import com.bratevik.model.SBTimer;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.activity.MemberLoginActivity;
import com.zenvifen.activity.MemberStatusActivity;
import com.zenvifen.activity.MusicItemDetailActivity;
import com.zenvifen.activity.MusicItemGroupsListActivity;
import com.zenvifen.activity.MusicItemsListActivity;
import com.zenvifen.activity.PDFMediaItemViewerActivity;
import com.zenvifen.activity.WebViewActivity;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void restart() throws Exception {
        TestApp.restart();
    }

    @Test
    public void welcomeLoginShowsEachAnswerLocksTheFormAndMovesOnWhenLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activityMainWelcome_LoginAsMemberButton).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activityMainMemberLogin_LoginProgressBar).getVisibility());
        ((CheckBox) main.findViewById(R.id.activityMainMemberLogin_SynchCheckBox)).setChecked(true);
        String[] ids = {"activityMainMemberLogin_EmailEditText", "activityMainMemberLogin_PasswordEditText",
                "activityMainMemberLogin_LoginButton", "activityMainMemberLogin_NotAMemberButton", "activityMainMemberLogin_LoginProgressBar"};
        View[] form = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            form[i] = main.findViewById(main.getResources().getIdentifier(ids[i], "id", main.getPackageName()));

        login(form, "not-an-address", "secret", "The e-mail address is not correct.");
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());
        login(form, "someone@example.com", "secret", "The e-mail address is not found in the database.");
        offline(() -> login(form, "someone@example.com", "secret", "Unable to validate membership at this time.  Please check your internet connection and try again."));
        assertFalse(UserData.sharedInstance(main).getIsMember());

        // the store's "OK", given by the test: the credentials are kept and the app moves on
        helper(MainActivity.class, null).onMemberLoginFinished(0, "");
        assertEquals("someone@example.com", UserData.sharedInstance(main).getMemberEmailAddress());
        assertEquals("secret", UserData.sharedInstance(main).getMemberPassword());
        assertTrue(UserData.sharedInstance(main).getWasFirstLaunchShown());
        TestApp.idleUntil("the folders list", () -> main.findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
    }

    @Test
    public void welcomeNotAMemberMovesOnLikeGetStarted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activityMainWelcome_LoginAsMemberButton).performClick();
        main.findViewById(R.id.activityMainMemberLogin_NotAMemberButton).performClick();
        assertTrue(UserData.sharedInstance(main).getWasFirstLaunchShown());
        assertFalse(UserData.sharedInstance(main).getIsMember());
        TestApp.idleUntil("the folders list", () -> main.findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
    }

    @Test
    public void memberLoginScreenFromTheMenuLocksBackAndOpensSignUp() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        MemberLoginActivity login = (MemberLoginActivity) open(main, "Member Status").get();
        View[] form = {login.findViewById(R.id.memberLogin_EmailEditText), login.findViewById(R.id.memberLogin_PasswordEditText),
                login.findViewById(R.id.memberLogin_LoginButton), login.findViewById(R.id.memberLogin_BecomeAMemberButton),
                login.findViewById(R.id.memberLogin_LoginProgressBar)};
        ((EditText) form[0]).setText("nobody");
        ((EditText) form[1]).setText("pw");
        form[2].performClick();
        login.onBackPressed();
        assertFalse("Back is disabled while waiting", login.isFinishing());
        login(form, null, null, "The e-mail address is not correct.");
        login(form, "nobody@example.com", "pw", "The e-mail address is not found in the database.");
        offline(() -> login(form, "nobody@example.com", "pw", "Unable to validate membership at this time.  Please check your internet connection and try again."));

        // "Become a member" closes the screen and opens the sign-up page
        form[3].performClick();
        assertTrue(login.isFinishing());
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(System.getProperty("vsm.websiteURL") + "unlimited.html?fromandroidapp=1&memberstatusipad=nologged", signUp.getStringExtra("URLString"));

        // the store's "OK", given by the test, closes a second login screen as a member
        MemberLoginActivity again = (MemberLoginActivity) open(main, "Member Status").get();
        assertEquals("nobody@example.com", ((EditText) again.findViewById(R.id.memberLogin_EmailEditText)).getText().toString());
        ((EditText) again.findViewById(R.id.memberLogin_PasswordEditText)).setText("pw");
        again.findViewById(R.id.memberLogin_LoginButton).performClick();
        okAlert();
        helper(again.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getClass(),
                again.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onMemberLoginFinished(0, "");
        assertTrue(again.isFinishing());
        assertTrue(UserData.sharedInstance(main).getIsMember());
    }


    @Test
    public void memberStatusAndMemberServices() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        loginAsMember(main);

        // a new start checks the membership with the stored credentials
        TestApp.restart();
        int checks = TestApp.storeRequests("iphone/authenticate.php?email=member%40example.com&password=pw").size();
        main = TestApp.launchToFolders().get();
        TestApp.idleUntil("the membership check", () -> requests("iphone/authenticate.php?email=member%40example.com&password=pw") > checks);
        MemberServicesHandler services = (MemberServicesHandler) TestApp.getStatic(MainActivity.class, "sMemberServicesHandler");

        // the store's "OK", given by the test, starts a sync; the stand-in's empty answer schedules the next one a day later
        int syncs = requests("iPhone/synchronize.php?email=member%40example.com");
        services.onMemberLoginFinished(0, "");
        TestApp.idleUntil("the sync and the daily timer", () -> field(services, "mTimer") != null);
        assertEquals(syncs + 1, requests("iPhone/synchronize.php?email=member%40example.com"));
        SBTimer timer = (SBTimer) field(services, "mTimer");
        assertTrue(((ScheduledFuture<?>) field(timer, "mServiceHandle")).getDelay(TimeUnit.HOURS) >= 23);
        services.onTimerFired(timer);
        TestApp.idleUntil("the timer's sync", () -> field(services, "mTimer") != timer);
        assertEquals(syncs + 2, requests("iPhone/synchronize.php?email=member%40example.com"));

        // the member status screen: e-mail, auto-sync (switching it on syncs at once), logout
        Activity status = open(main, "Member Status").get();
        assertEquals(MemberStatusActivity.class, status.getClass());
        assertEquals("member@example.com", ((TextView) status.findViewById(R.id.memberStatus_EmailTextView)).getText().toString());
        CheckBox autoSync = status.findViewById(R.id.memberStatus_SynchCheckBox);
        assertFalse(autoSync.isChecked());
        autoSync.performClick();
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());
        TestApp.idleUntil("the auto-sync", () -> field(services, "mTimer") != null);
        assertEquals(syncs + 3, requests("iPhone/synchronize.php?email=member%40example.com"));

        // a sync answered with items (given by the test) downloads their PDFs
        MusicItem rondo = MusicDatabase.sharedInstance(main).getVSMCatalogMusicItemFolder().getMusicItemWithVSMCatalogID("1014");
        services.onMemberSyncItemsFinished(0, new String[] {"1014"});
        TestApp.idleUntil("the synced PDF", () -> (rondo.getLocalMediaFlags() & 1) != 0);

        status.findViewById(R.id.memberStatus_LogoutButton).performClick();
        assertTrue(status.isFinishing());
        assertFalse(UserData.sharedInstance(main).getIsMember());
        assertFalse(UserData.sharedInstance(main).getIsAutoSyncOn());
        assertEquals(MemberLoginActivity.class, open(main, "Member Status").get().getClass());
    }

    @Test
    public void authorizeItemsByOrderNumberThenDeauthorizeOne() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        MusicDatabase database = MusicDatabase.sharedInstance(main);
        TestApp.updateFromStore(database);
        Activity authorize = open(main, "Authorize VSM Catalog Items").get();
        View[] form = {authorize.findViewById(R.id.authorizeItems_EditText), authorize.findViewById(R.id.authorizeItems_SubmitButton),
                authorize.findViewById(R.id.authorizeItems_SubmitProgressBar)};
        ((EditText) form[0]).setText("ord-7");
        int checks = requests("iphone/authenticate.php?receipt=ORD-7");
        form[1].performClick();
        authorize.onBackPressed();
        assertFalse(authorize.isFinishing());
        submit(form, null, "The receipt/order number was not found in the database.  Please verify and try again.");
        assertEquals(checks + 1, requests("iphone/authenticate.php?receipt=ORD-7"));
        offline(() -> submit(form, form[1], "Unable to authorize items at this time.  Please check your internet connection and try again."));

        // paid answers, given by the test
        AuthorizeItemsFragment fragment = (AuthorizeItemsFragment) ((AppCompatActivity) authorize).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        fragment.onAuthorizeItemsFinished(0, new String[] {"9998"});
        assertEquals("This order does not contain any items that can be displayed in this application.", okAlert());
        fragment.onAuthorizeItemsFinished(0, new String[] {"1014", "1002", "9999"});
        assertEquals("This order contains some items that cannot be displayed in this application.", okAlert());
        assertTrue(authorize.isFinishing());
        assertTrue(UserData.sharedInstance(main).isItemIDOwned("1014"));
        assertTrue(UserData.sharedInstance(main).isItemIDOwned("1002"));
        ListView folders = main.findViewById(android.R.id.list);
        TestApp.idleUntil("the order folder", () -> ((MusicItemFolder) folders.getAdapter().getItem(folders.getAdapter().getCount() - 1)).getTitle().equals("Order ORD-7"));
        Intent intent = shadowOf(authorize).getNextStartedActivity();
        assertEquals(MusicItemsListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(MusicItemsListActivity.class, intent).setup().get();
        ListView items = list.findViewById(android.R.id.list);
        assertEquals(2, items.getAdapter().getCount());

        // the detail of an owned item offers to deauthorize it
        items.performItemClick(null, 0, 0);
        intent = shadowOf(list).getNextStartedActivity();
        String id = ((MusicItem) items.getAdapter().getItem(0)).getVSMCatalogID();
        Activity deauthorize = open(Robolectric.buildActivity(MusicItemDetailActivity.class, intent).setup().get(), "Deauthorize item").get();
        deauthorize.findViewById(R.id.deauthorizeItem_ConfirmButton).performClick();
        assertTrue(deauthorize.isFinishing());
        assertFalse(UserData.sharedInstance(main).isItemIDOwned(id));

        // an order of more than 20 items opens the groups list
        authorize = open(main, "Authorize VSM Catalog Items").get();
        ((EditText) authorize.findViewById(R.id.authorizeItems_EditText)).setText("big");
        String[] ids = new String[21];
        for (int i = 0; i < ids.length; i++)
            ids[i] = String.valueOf(1001 + i);
        ((AuthorizeItemsFragment) ((AppCompatActivity) authorize).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onAuthorizeItemsFinished(0, ids);
        assertEquals(MusicItemGroupsListActivity.class.getName(), shadowOf(authorize).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Order BIG", database.getAllMusicItemFolders().get(database.getAllMusicItemFolders().size() - 1).getTitle());
    }

    @Test
    public void feedbackIsSentAndTheAddressKept() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        Activity feedback = open(main, "Give Feedback").get();
        View[] form = {feedback.findViewById(R.id.feedback_EmailEditText), feedback.findViewById(R.id.feedback_MessageEditText),
                feedback.findViewById(R.id.feedback_SubmitButton), feedback.findViewById(R.id.feedback_SubmitProgressBar)};
        ((EditText) form[0]).setText("fan@example.com");
        form[2].performClick();
        feedback.onBackPressed();
        assertFalse(feedback.isFinishing());
        // the stand-in refuses an empty message
        submit(form, null, "Feedback was not able to be submitted, please check your network connection and try again.");
        String message = "Lovely app " + System.nanoTime();
        ((EditText) form[1]).setText(message);
        form[2].performClick();
        assertEquals("Feedback was submitted successfully!", okAlert());
        assertTrue(feedback.isFinishing());
        assertTrue(Files.readAllLines(new File(TestApp.STORE_WORK_DIR, "feedback.txt").toPath()).contains("fan@example.com\t" + message));
        assertEquals("fan@example.com", ((EditText) open(main, "Give Feedback").get().findViewById(R.id.feedback_EmailEditText)).getText().toString());
    }

    @Test
    public void settingsStoreAutoSyncAndScrollingSpeed() {
        MainActivity main = TestApp.launchToFolders().get();
        Activity settings = open(main, "Settings").get();
        settings.findViewById(R.id.settings_SynchCheckBox).performClick();
        assertTrue(UserData.sharedInstance(main).getIsAutoSyncOn());
        SeekBar speed = settings.findViewById(R.id.settings_VerticalScrollingSpeedSeekBar);
        assertEquals(150, speed.getProgress());
        speed.setProgress(170);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(0.3f, UserData.sharedInstance(main).getPDFVerticalScrollDuration(), 0.001f);
        settings = open(main, "Settings").get();
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_SynchCheckBox)).isChecked());
        assertEquals(170, ((SeekBar) settings.findViewById(R.id.settings_VerticalScrollingSpeedSeekBar)).getProgress());
    }

    @Test
    public void aboutShowsNameAndVersionFromEveryMenu() throws Exception {
        MainActivity main = TestApp.launchToFolders().get();
        assertAbout(main);
        TestApp.updateFromStore(MusicDatabase.sharedInstance(main));
        // the catalog's groups list (VSMCoreActivity's menu), an item's detail and its PDF viewer
        ListView folders = main.findViewById(android.R.id.list);
        folders.performItemClick(null, 1, 0);
        Activity groups = Robolectric.buildActivity(MusicItemGroupsListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertAbout(groups);
        ((ListView) groups.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Activity list = Robolectric.buildActivity(MusicItemsListActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Activity detail = Robolectric.buildActivity(MusicItemDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertAbout(detail);
        TestApp.idleUntil("the media list", () -> detail.findViewById(R.id.musicItemDetail_LoadingView).getVisibility() == View.INVISIBLE);
        detail.findViewById(R.id.musicItemDetail_TitleTextView).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertAbout(Robolectric.buildActivity(PDFMediaItemViewerActivity.class, viewer).setup().get());
    }

    // --- helpers

    /** Logs in from the menu's login screen; the stand-in refuses, then the test gives the store's "OK". */
    static void loginAsMember(MainActivity main) throws Exception {
        AppCompatActivity login = (AppCompatActivity) open(main, "Member Status").get();
        ((EditText) login.findViewById(R.id.memberLogin_EmailEditText)).setText("member@example.com");
        ((EditText) login.findViewById(R.id.memberLogin_PasswordEditText)).setText("pw");
        login.findViewById(R.id.memberLogin_LoginButton).performClick();
        okAlert();
        Fragment fragment = login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        helper(fragment.getClass(), fragment).onMemberLoginFinished(0, "");
        assertTrue(login.isFinishing());
    }

    /** Submits (when given the button), checks the form and Back are locked, and unlocks them with the alert's OK. */
    static void submit(View[] form, View button, String alert) {
        if (button != null)
            button.performClick();
        Activity activity = (Activity) form[0].getContext();
        for (int i = 0; i < form.length - 1; i++)
            assertFalse(form[i].isEnabled());
        assertEquals(View.VISIBLE, form[form.length - 1].getVisibility());
        assertEquals(alert, okAlert());
        for (int i = 0; i < form.length - 1; i++)
            assertTrue(form[i].isEnabled());
        assertEquals(View.INVISIBLE, form[form.length - 1].getVisibility());
        activity.onBackPressed();
        assertTrue("Back works again", activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
    }

    static void assertAbout(Activity activity) {
        Activity about = open(activity, "About").get();
        assertEquals(Arrays.asList("VSM Sheet Music\nVersion 1.0"), TestApp.texts(about.findViewById(android.R.id.content)));
    }

    static int requests(String prefix) {
        try {
            return TestApp.storeRequests(prefix).size();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /** Types the address (when given), taps Login, checks the form is locked, and unlocks it with the alert's OK. */
    static void login(View[] form, String email, String password, String alert) {
        if (email != null) {
            ((EditText) form[0]).setText(email);
            ((EditText) form[1]).setText(password);
            form[2].performClick();
        }
        for (int i = 0; i < 4; i++)
            assertFalse(form[i].isEnabled());
        assertEquals(View.VISIBLE, form[4].getVisibility());
        assertEquals(alert, okAlert());
        for (int i = 0; i < 4; i++)
            assertTrue(form[i].isEnabled());
        assertEquals(View.INVISIBLE, form[4].getVisibility());
    }

    /** Waits for an alert, taps its OK and returns its message. */
    static String okAlert() {
        TestApp.idleUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Runs the action while every request to the store fails as a broken connection would. */
    static void offline(Runnable action) {
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        X509HostnameVerifier verifier = factory.getHostnameVerifier();
        factory.setHostnameVerifier(new AbstractVerifier() {
            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLHandshakeException {
                throw new SSLHandshakeException("offline");
            }
        });
        try {
            action.run();
        } finally {
            factory.setHostnameVerifier(verifier);
        }
    }

    /** Picks a menu entry by its title, as a tap does, and builds the activity it starts. */
    static ActivityController<? extends Activity> open(Activity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title))
                menu.performItemAction(menu.getItem(i), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException exception) {
            throw new RuntimeException(exception);
        }
    }

    /** The MemberLoginUIHelper the screen logs in with. */
    static MemberLoginUIHelper helper(Class<?> owner, Object instance) throws Exception {
        Field field = owner.getDeclaredField(instance == null ? "sMemberLoginUIHelper" : "mMemberLoginUIHelper");
        field.setAccessible(true);
        return (MemberLoginUIHelper) field.get(instance);
    }
}
