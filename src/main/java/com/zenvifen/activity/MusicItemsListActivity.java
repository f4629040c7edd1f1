/*
 * Shows a flat list of music items and can open one of them in the detail screen as soon as the
 * list starts. getLaunchIntent carries a title, the item unique IDs and, optionally, one item's
 * unique ID. onCreate builds or reattaches the retained list fragment and resolves that optional
 * ID to an item through the shared database. onStart then launches the detail screen for the
 * resolved item and clears the field, so the automatic launch happens once per fresh launch.
 * Fragment callbacks lead to the root folder list, the folder screens or a single item's detail.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MusicItemsListFragment;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemsListActivity extends VSMCoreActivity implements MusicItemsListFragment.Callbacks {
    // Extra Keys //
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";
    private static final String sMusicItemUniqueIDKey = "musicItemUniqueIDKey";

    // Properties //
    private MusicItem mMusicItemToShowOrNull;

    /**
     * The item to show travels as its unique ID only. When musicItemToShowOrNull is null the key
     * is left out, so getStringExtra in onCreate yields null and the automatic detail launch is
     * skipped.
     */
    static Intent getLaunchIntent(Context context, String musicItemGroupTitle, ArrayList<MusicItem> musicItemsArray, MusicItem musicItemToShowOrNull) {
        Intent intent = new Intent(context, MusicItemsListActivity.class);
        intent.putExtra(MusicItemsListActivity.sMusicItemGroupTitleKey, musicItemGroupTitle);
        String[] musicItemUniqueIDStringArray = new String[musicItemsArray.size()];
        for (int i=0;i<musicItemsArray.size();i++) {
            musicItemUniqueIDStringArray[i] = musicItemsArray.get(i).getUniqueID();
        }
        intent.putExtra(MusicItemsListActivity.sMusicItemUniqueIDsStringArrayKey, musicItemUniqueIDStringArray);
        if (musicItemToShowOrNull != null) {
            intent.putExtra(MusicItemsListActivity.sMusicItemUniqueIDKey, musicItemToShowOrNull.getUniqueID());
        }

        return intent;
    }

    public MusicItemsListActivity() {
        super(0);
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String musicItemsGroupTitle = intent.getStringExtra(MusicItemsListActivity.sMusicItemGroupTitleKey);
        String[] musicItemsUniqueIDStringArray = intent.getStringArrayExtra(MusicItemsListActivity.sMusicItemUniqueIDsStringArrayKey);
        String musicItemUniqueID = intent.getStringExtra(MusicItemsListActivity.sMusicItemUniqueIDKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            MusicItemsListFragment musicItemsListFragment = MusicItemsListFragment.newInstance(musicItemsGroupTitle, musicItemsUniqueIDStringArray);
            musicItemsListFragment.setRetainInstance(true);

            musicItemsListFragment.setCallbacks(this);
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, musicItemsListFragment)
                    .commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MusicItemsListFragment) fragment).setCallbacks(this);
        }

        // Resolve the ID through the shared database here, so that onStart has an object to hand
        // to the detail screen. A recreated instance (saved state) has opened it already.
        if (savedInstanceState == null && musicItemUniqueID != null) {
            this.mMusicItemToShowOrNull = MusicDatabase.sharedInstance(this).getMusicItemWithUniqueID(musicItemUniqueID);
        }
    }

    // Activity
    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start but acts only while the field is set. Clearing it right after
        // startActivity means that coming back from the detail screen, which calls onStart again,
        // does not reopen it.
        if (this.mMusicItemToShowOrNull != null) {
            Intent intent = MusicItemDetailActivity.getLaunchIntent(this, this.mMusicItemToShowOrNull);
            startActivity(intent);

            this.mMusicItemToShowOrNull = null;
        }
    }

    // Call Backs //
    public void onSetTitle(String title) {
        setTitle(title);
    }

    public void onRootSelected() {
        Intent launchIntent = MusicItemFoldersListActivity.getLaunchIntent(this);
        startActivity(launchIntent);
    }

    public void onMusicFolderSelected(MusicItemFolder musicFolder) {
        // Same threshold rule as the other list screens: more items than the threshold shows
        // groups; otherwise this screen opens again with the all-items title.
        if (musicFolder.getMusicItemsArray().size() > MusicItem.eMusicItemsShowGroupsThreshold) {
            Intent intent = MusicItemGroupsListActivity.getLaunchIntent(this, musicFolder.getTitle(), musicFolder.getMusicItemsArray());
            startActivity(intent);
        } else {
            Intent intent = MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicFolder.getMusicItemsArray(), null);
            startActivity(intent);
        }
    }

    /**
     * A direct choice from the list opens the detail screen at once, without going through the
     * pending-item field.
     */
    public void onMusicItemSelected(MusicItem musicItem) {
        Intent intent = MusicItemDetailActivity.getLaunchIntent(this, musicItem);
        startActivity(intent);
    }
}
