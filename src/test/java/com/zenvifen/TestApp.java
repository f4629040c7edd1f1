package com.zenvifen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.activity.SBMasterDetailFragmentActivity;
import com.bratevik.model.SBNotificationCenter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvifen.activity.MainActivity;
import com.zenvifen.fragment.WebViewFragment;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the app keeps its state in static singletons, which outlive a Robolectric test, so
 * each test starts from restart(), as a new process would. Background work runs on real threads,
 * so the tests wait for it while running the main looper.
 */
public final class TestApp {

    public static final File STORE_WORK_DIR = new File("target/store");

    private TestApp() {
    }

    /** Forgets every singleton of the app, as a new process does; the app's files stay. */
    public static void restart() throws Exception {
        MusicDatabase database = (MusicDatabase) getStatic(MusicDatabase.class, "sMusicDatabase");
        if (database != null)
            database.close();
        for (Class<?> type : new Class<?>[] {MusicDatabase.class, LocalContentManager.class, UserData.class, VSMWebServices.class})
            setStatic(type, "s" + type.getSimpleName(), null);
        setStatic(LocalContentManagerUIHelper.class, "sLocalContentManagerUIHelper", null);
        setStatic(SBNotificationCenter.class, "sDefaultCenter", null);
        setStatic(MainActivity.class, "sMemberServicesHandler", null);
        setStatic(MainActivity.class, "sMemberLoginUIHelper", null);
        setStatic(WebViewFragment.class, "sCallbacks", null);
        setStatic(SBMasterDetailFragmentActivity.class, "sFragmentsArray", new ArrayList<>());
        setStatic(SBMasterDetailFragmentActivity.class, "sLastContentUpdatedWasMaster", true);
        setStatic(SBMasterDetailFragmentActivity.class, "sOnStartIsFirstTime", true);
        setStatic(SBMasterDetailFragmentActivity.class, "sUseMasterDetail", false);
        setStatic(SBMasterDetailFragmentActivity.class, "sLastOrientationWasPortrait", true);
        setStatic(SBMasterDetailFragmentActivity.class, "sCurrentDetailFragment", null);
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    /** Starts the app, taps Get Started and waits for the folders list. */
    public static ActivityController<MainActivity> launchToFolders() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View getStarted = controller.get().findViewById(R.id.activityMainWelcome_GetStartedButton);
        if (getStarted != null)
            getStarted.performClick();
        idleUntil("the folders list", () -> controller.get().findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
        return controller;
    }

    /** Lets the 20 s after the load pass and waits for the update from the store to finish. */
    public static void updateFromStore(MusicDatabase database) {
        waitForStore();
        boolean[] finished = {false};
        SBNotificationCenter.defaultCenter().addHandler(MusicDatabase.eUpdateDidFinishNotificationName, notification -> finished[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idleUntil("the update", () -> finished[0]);
    }

    /** Waits until the store stand-in, which Maven starts beside the tests, takes connections. */
    public static void waitForStore() {
        try {
            URL url = new URL(System.getProperty("vsm.websiteURL"));
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket socket = new Socket(url.getHost(), url.getPort())) {
                    return;
                } catch (Exception exception) {
                    if (System.currentTimeMillis() > end)
                        throw exception;
                    Thread.sleep(200);
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException("the store stand-in does not answer", exception);
        }
    }

    /** The lines the store stand-in logged for requests whose path starts with the prefix. */
    public static List<String> storeRequests(String prefix) throws Exception {
        List<String> requests = new ArrayList<>();
        for (String line : Files.readAllLines(new File(STORE_WORK_DIR, "requests.log").toPath(), StandardCharsets.UTF_8))
            if (line.contains(" /" + prefix))
                requests.add(line);
        return requests;
    }

    /** Every text shown below the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
