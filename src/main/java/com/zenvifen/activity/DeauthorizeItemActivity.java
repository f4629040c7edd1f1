package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.DeauthorizeItemFragment;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class DeauthorizeItemActivity extends AppCompatActivity implements DeauthorizeItemFragment.Callbacks {
    private static final String sMusicItemIDKey = "musicItemID";

    private boolean mBackEnabled = true;

    /**
     * For fetching an intent that will start this activity.
     * @param context used for getting the intent.
     * @param musicItemID the musicItem' ID.
     * @return an intent to start this activity.
     */
    static Intent getLaunchIntent(Context context, String musicItemID) {
        Intent i = new Intent(context, DeauthorizeItemActivity.class);
        i.putExtra(sMusicItemIDKey, musicItemID);
        return i;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Methods that override FragmentActivity
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String musicItemID = intent.getStringExtra(sMusicItemIDKey);

        setContentView(R.layout.activity_fragment);

        // If container's fragment is null, create it
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            // Set up the fragment
            fragment = DeauthorizeItemFragment.newInstance(musicItemID);
            fragment.setRetainInstance(true);
            ((DeauthorizeItemFragment)fragment).setCallbacks(this);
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
        // Prevent this from happening if back is disabled
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    public void onSetBackEnabled(boolean enabled) {
        mBackEnabled = enabled;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment.Callbacks method
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onFinished() {
        finish();
    }
}
