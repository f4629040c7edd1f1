/*
 * A Robolectric test of the first launch in a landscape layout. It holds AsyncTasks back by
 * overriding their executor and taps Get Started. It then checks the intermediate loading state,
 * replays the held tasks on the thread pool and waits for the folders list to appear beside an
 * empty detail.
 */
package com.zenvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvifen.activity.MainActivity;
import com.zenvifen.fragment.MusicItemDetailEmptyFragment;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void restart() throws Exception {
        // Every test begins right after TestApp.restart, so the welcome screen shows again.
        TestApp.restart();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void getStartedShowsLoadingThenFoldersBesideTheEmptyDetail() {
        // the database load waits until the loading screen has been seen
        List<Runnable> heldTasks = new ArrayList<>();
        // Runnables handed to AsyncTask are collected in heldTasks instead of run, so the database
        // load cannot finish yet.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.activityMainWelcome_LoginAsMemberButton));

        activity.findViewById(R.id.activityMainWelcome_GetStartedButton).performClick();
        // Tapping Get Started records at once that the first launch was shown.
        assertTrue(UserData.sharedInstance(activity).getWasFirstLaunchShown());
        // While the load is held there is no master container and the action bar stays hidden.
        assertNull(activity.findViewById(R.id.masterFragmentContainer));
        assertFalse(activity.getSupportActionBar().isShowing());

        // The real executor is restored before replaying, so tasks queued by the held ones also
        // run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        heldTasks.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestApp.idleUntil("the folders list", () -> activity.findViewById(R.id.musicItemFoldersList_RefreshButton) != null);
        assertTrue(activity.getSupportActionBar().isShowing());
        ListView list = activity.findViewById(android.R.id.list);
        // The folder list starts with "My Music", then "VSM Catalog".
        assertEquals("My Music", ((MusicItemFolder) list.getAdapter().getItem(0)).getTitle());
        assertEquals("VSM Catalog", ((MusicItemFolder) list.getAdapter().getItem(1)).getTitle());
        // The rendered row view must show the title too, not only the adapter's model object.
        assertTrue(TestApp.texts(list.getAdapter().getView(1, null, list)).contains("VSM Catalog"));
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.detailFragmentContainer);
        // With no item chosen, the detail pane holds the empty detail fragment.
        assertTrue(detail instanceof MusicItemDetailEmptyFragment);
    }
}
