/*
 * Lists the music items of one group. The group number, a title and an array of item unique IDs
 * arrive through the launch intent. getLaunchIntent packs these extras, and onCreate unpacks them
 * into a retained fragment, which it creates only when the container holds none yet. The fragment
 * reports back through the Callbacks methods, and each of them starts another list screen: the
 * root folder list, a folder's groups or items, or the flat list of chosen items.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MusicItemGroupItemsListFragment;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemGroupItemsListActivity extends VSMCoreActivity implements MusicItemGroupItemsListFragment.Callbacks {
    // Extra Keys //
    private static final String sMusicItemGroupKey = "musicItemGroup";
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";

    /**
     * Reduces the item list to its unique IDs, in the same order, because only the IDs travel in
     * the intent. For three items the extra is a three-element String array; for an empty list it
     * is a zero-length one. musicItemsArray must not be null.
     */
    static Intent getLaunchIntent(Context context, int musicItemGroup, String musicItemGroupTitle, ArrayList<MusicItem> musicItemsArray) {
        Intent intent = new Intent(context, MusicItemGroupItemsListActivity.class);
        intent.putExtra(MusicItemGroupItemsListActivity.sMusicItemGroupKey, musicItemGroup);
        intent.putExtra(MusicItemGroupItemsListActivity.sMusicItemGroupTitleKey, musicItemGroupTitle);
        String[] musicItemUniqueIDStringArray = new String[musicItemsArray.size()];
        for (int i=0;i<musicItemsArray.size();i++) {
            musicItemUniqueIDStringArray[i] = musicItemsArray.get(i).getUniqueID();
        }
        intent.putExtra(MusicItemGroupItemsListActivity.sMusicItemUniqueIDsStringArrayKey, musicItemUniqueIDStringArray);

        return intent;
    }

    public MusicItemGroupItemsListActivity() {
        super(0);
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing group extra reads as 0, and a missing title or ID array reads as null, so a
        // launch that bypasses getLaunchIntent reaches the fragment with those defaults.
        int musicItemsGroup = intent.getIntExtra(MusicItemGroupItemsListActivity.sMusicItemGroupKey, 0);
        String musicItemsGroupTitle = intent.getStringExtra(MusicItemGroupItemsListActivity.sMusicItemGroupTitleKey);
        String[] musicItemsUniqueIDStringArray = intent.getStringArrayExtra(MusicItemGroupItemsListActivity.sMusicItemUniqueIDsStringArrayKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // The extras are handed to a fragment only on a first creation; after a configuration
        // change the restored fragment keeps what it was built with.
        if (fragment == null) {
            MusicItemGroupItemsListFragment musicItemGroupItemsListFragment = MusicItemGroupItemsListFragment.newInstance(musicItemsGroup, musicItemsGroupTitle, musicItemsUniqueIDStringArray);
            musicItemGroupItemsListFragment.setRetainInstance(true);

            musicItemGroupItemsListFragment.setCallbacks(this);
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, musicItemGroupItemsListFragment)
                    .commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MusicItemGroupItemsListFragment) fragment).setCallbacks(this);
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
        if (musicFolder.getMusicItemsArray().size() > MusicItem.eMusicItemsShowGroupsThreshold) {
            Intent intent = MusicItemGroupsListActivity.getLaunchIntent(this, musicFolder.getTitle(), musicFolder.getMusicItemsArray());
            startActivity(intent);
        } else {
            Intent intent = MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicFolder.getMusicItemsArray(), null);
            startActivity(intent);
        }
    }

    /**
     * Opens the flat item list for the chosen items with no item preselected, so the detail screen
     * is not opened automatically.
     */
    public void onMusicItemsSelected(String musicItemTitle, ArrayList<MusicItem> musicItemsArray) {
        Intent intent = MusicItemsListActivity.getLaunchIntent(this, musicItemTitle, musicItemsArray, null);
        startActivity(intent);
    }
}
