/*
 * Shows the groups within a folder's music items. The folder title and the item unique IDs come in
 * through the launch intent and go to a retained groups fragment. As in the other list screens,
 * onCreate builds the fragment only when the container is empty; otherwise it reattaches this
 * activity as the fragment's callback target. Choosing a group opens that group's item list and
 * choosing items opens the flat list. A folder choice opens this screen again or the flat list,
 * depending on the item count.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MusicItemGroupsListFragment;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemGroupsListActivity extends VSMCoreActivity implements MusicItemGroupsListFragment.Callbacks {
    // Extra Keys //
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";

    /**
     * Unlike the group-items launch, this carries no group number, only the title and the IDs. For
     * example, five items become a five-element ID array in the same order. musicItemsArray must
     * not be null.
     */
    static Intent getLaunchIntent(Context context, String musicItemGroupTitle, ArrayList<MusicItem> musicItemsArray) {
        Intent intent = new Intent(context, MusicItemGroupsListActivity.class);
        intent.putExtra(MusicItemGroupsListActivity.sMusicItemGroupTitleKey, musicItemGroupTitle);
        String[] musicItemUniqueIDStringArray = new String[musicItemsArray.size()];
        for (int i=0;i<musicItemsArray.size();i++) {
            musicItemUniqueIDStringArray[i] = musicItemsArray.get(i).getUniqueID();
        }
        intent.putExtra(MusicItemGroupsListActivity.sMusicItemUniqueIDsStringArrayKey, musicItemUniqueIDStringArray);

        return intent;
    }

    public MusicItemGroupsListActivity() {
        super(0);
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Either extra may be null if the activity was started without it; both are passed to
        // newInstance unchanged.
        String musicItemsGroupTitle = intent.getStringExtra(MusicItemGroupsListActivity.sMusicItemGroupTitleKey);
        String[] musicItemsUniqueIDStringArray = intent.getStringArrayExtra(MusicItemGroupsListActivity.sMusicItemUniqueIDsStringArrayKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            MusicItemGroupsListFragment musicItemGroupsListFragment = MusicItemGroupsListFragment.newInstance(musicItemsGroupTitle, musicItemsUniqueIDStringArray);
            musicItemGroupsListFragment.setRetainInstance(true);

            musicItemGroupsListFragment.setCallbacks(this);
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, musicItemGroupsListFragment)
                    .commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MusicItemGroupsListFragment) fragment).setCallbacks(this);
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
        // A folder with more items than the threshold opens another instance of this screen for
        // the chosen folder, on top of the current one.
        if (musicFolder.getMusicItemsArray().size() > MusicItem.eMusicItemsShowGroupsThreshold) {
            Intent intent = MusicItemGroupsListActivity.getLaunchIntent(this, musicFolder.getTitle(), musicFolder.getMusicItemsArray());
            startActivity(intent);
        } else {
            Intent intent = MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicFolder.getMusicItemsArray(), null);
            startActivity(intent);
        }
    }

    /**
     * The group number, title and items are handed on together so the group-items screen can build
     * its own intent extras from them.
     */
    public void onMusicItemGroupSelected(int musicItemGroup, String musicItemsGroupTitle, ArrayList<MusicItem> musicItemsArray) {
        Intent intent = MusicItemGroupItemsListActivity.getLaunchIntent(this, musicItemGroup, musicItemsGroupTitle, musicItemsArray);
        startActivity(intent);
    }

    public void onMusicItemsSelected(String musicItemTitle, ArrayList<MusicItem> musicItemsArray) {
        Intent intent = MusicItemsListActivity.getLaunchIntent(this, musicItemTitle, musicItemsArray, null);
        startActivity(intent);
    }
}
