package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.FeedbackFragment;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class FeedbackActivity extends AppCompatActivity implements FeedbackFragment.Callbacks {
    private boolean mBackEnabled = true;

    /**
     * For fetching an intent that will start this activity.
     * @param context for retrieving the intent
     * @return an intent to start this activity
     */
    static Intent getLaunchIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Methods that override FragmentActivity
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
            fragment = FeedbackFragment.newInstance();
            fragment.setRetainInstance(true);
            ((FeedbackFragment)fragment).setCallbacks(this);
            manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register ourselves as the current context for displaying messages
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    @Override
    public void onBackPressed() {
        // Prevent this if back is disabled
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment.Callbacks methods
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSetBackEnabled(boolean backEnabled) {
        mBackEnabled = backEnabled;
    }

    @Override
    public void onFinished() {
        finish();
    }
}
