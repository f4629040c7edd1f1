package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.AuthorizeItemsFragment;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class AuthorizeItemsActivity extends AppCompatActivity implements AuthorizeItemsFragment.Callbacks {
    // Instance variable
    private boolean mBackEnabled = true;

    /**
     * For fetching an intent that will start this activity.
     * @param context used for getting the intent.
     * @return an intent to start this activity.
     */
    static Intent getLaunchIntent(Context context) {
        return new Intent(context, AuthorizeItemsActivity.class);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Methods that override AppCompatActivity
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // If the container's fragment is null, create it
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            // Set up the fragment
            fragment = AuthorizeItemsFragment.newInstance();
            fragment.setRetainInstance(true);
            ((AuthorizeItemsFragment)fragment).setCallbacks(this);
            manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register as context for displaying messages
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    @Override
    public void onBackPressed() {
        // Prevent this if back is disabled
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////////
    // Fragment.Callbacks methods
    /////////////////////////////////////////////////////////////////
    @Override
    public void onSetBackEnabled(boolean enabled) {
        mBackEnabled = enabled;
    }

    @Override
    public void onFinished(MusicItemFolder musicItemFolder) {
        finish();

        if (musicItemFolder.getMusicItemsArray().size() > MusicItem.eMusicItemsShowGroupsThreshold) {
            Intent i = MusicItemGroupsListActivity.getLaunchIntent(this, musicItemFolder.getTitle(), musicItemFolder.getMusicItemsArray());
            // Start the activity
            startActivity(i);
        } else {
            // We're done--navigate to the list
            Intent i = MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicItemFolder.getMusicItemsArray(), null);
            // Start the activity
            startActivity(i);
        }
    }
}
