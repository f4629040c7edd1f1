package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MP3MediaItemPlayerFragment;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class MP3MediaItemPlayerActivity extends AppCompatActivity implements MP3MediaItemPlayerFragment.Callbacks {
    private static final String sURLStringKey = "URLString";
    private static final String sTitleKey = "title";

    /**
     * For fetching an intent that will start this activity.
     * @param context used for getting the intent.
     * @param musicItem the musicItem to which mp3 mediaItem belongs.
     * @param mediaItem the mp3 mediaItem to play.
     * @return an intent to start this activity.
     */
    static Intent getLaunchIntent(Context context, MusicItem musicItem, MP3MediaItem mediaItem) {
        // Check to see if the item has been downloaded to the device (state 3).
        String URLString;
        if (LocalContentManager.sharedInstance(context).getStateForMP3MediaItem(musicItem, mediaItem) == LocalContentManager.eMediaItemStateDownloaded) {
            // Yes--get the local URL
            URLString = LocalContentManager.sharedInstance(context).getLocalURLStringForMP3MediaItem(musicItem, mediaItem);
        } else {
            // No--transmogrify remote URLString
            URLString = VSMWebServices.transmogrifiedURLStringForMP3MediaItemURLString(mediaItem.getURLString());
        }

        Intent i = new Intent(context, MP3MediaItemPlayerActivity.class);
        i.putExtra(sURLStringKey, URLString);
        i.putExtra(sTitleKey, mediaItem.getTitle());

        return i;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Methods that override FragmentActivity
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String URLString = intent.getStringExtra(sURLStringKey);
        String title = intent.getStringExtra(sTitleKey);

        setContentView(R.layout.activity_fragment);

        // If the container's fragment is null, create it
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            // Set up the fragment
            fragment = MP3MediaItemPlayerFragment.newInstance(URLString, title);
            fragment.setRetainInstance(true);
            ((MP3MediaItemPlayerFragment)fragment).setCallbacks(this);
            manager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MP3MediaItemPlayerFragment)fragment).setCallbacks(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register ourselves as the current context for displaying messages
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment.Callbacks methods
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onFinished() {
        finish();
    }
}
