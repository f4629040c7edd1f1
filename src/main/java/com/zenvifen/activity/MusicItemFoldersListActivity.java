/*
 * Shows the top-level list of music folders in a hosted fragment and turns a folder choice into
 * the next screen. onCreate adds a new retained list fragment to the shared container layout, or
 * reconnects the one the fragment manager restored. The fragment then reports back through
 * onSetTitle and onMusicFolderSelected. A folder's item count decides whether the user sees a
 * grouped list or a flat list of all its items.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MusicItemFoldersListFragment;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

public class MusicItemFoldersListActivity extends VSMCoreActivity implements MusicItemFoldersListFragment.Callbacks {
    public MusicItemFoldersListActivity() {
        super(0);
    }

    /**
     * Carries no extras because the folder list needs no input from its caller; the other list
     * screens use this intent when the root is selected.
     */
    static Intent getLaunchIntent(Context context) {
        return new Intent(context, MusicItemFoldersListActivity.class);
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            MusicItemFoldersListFragment musicItemFoldersListFragment = new MusicItemFoldersListFragment();
            musicItemFoldersListFragment.setRetainInstance(true);

            musicItemFoldersListFragment.setCallbacks(this);
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, musicItemFoldersListFragment)
                    .commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MusicItemFoldersListFragment) fragment).setCallbacks(this);
        }
    }

    // Call Backs //
    public void onSetTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onMusicFolderSelected(MusicItemFolder musicFolder) {
        // Folders with more items than the threshold open the group list. A folder with exactly
        // the threshold count, or fewer, goes straight to the flat item list with the all-items
        // title and no item to open.
        if (musicFolder.getMusicItemsArray().size() > MusicItem.eMusicItemsShowGroupsThreshold) {
            Intent intent = MusicItemGroupsListActivity.getLaunchIntent(this, musicFolder.getTitle(), musicFolder.getMusicItemsArray());
            startActivity(intent);
        } else {
            Intent intent = MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicFolder.getMusicItemsArray(), null);
            startActivity(intent);
        }
    }
}
