/*
 * Shows the details of one music item, filling the screen with a single MusicItemDetailFragment.
 * The launch intent carries only the item's unique ID, which onCreate reads back to build the
 * fragment. The fragment is retained, so after a configuration change the existing one is found
 * and pointed at the new activity instead of a second one being added. Each fragment callback
 * (opening a URL, deauthorizing, member login, viewing a PDF, playing an MP3) starts another
 * activity and leaves this one on the back stack.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MusicItemDetailFragment;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.vsheetmusic.R;

public class MusicItemDetailActivity extends VSMCoreActivity implements
    MusicItemDetailFragment.Callbacks {
    /**
     * Extra key shared by getLaunchIntent, which writes the ID, and onCreate, which reads it; both
     * must use the same string.
     */
    private static final String sMusicItemUniqueIDKey = "musicItemUniqueIDKey";

    /**
     * Public constructor
     */

    public MusicItemDetailActivity() {
        super(0);
    }

    /**
     * Static method returning an Intent for launching this activity.
     */

    static Intent getLaunchIntent(Context context, MusicItem musicItem) {
        Intent intent = new Intent(context, MusicItemDetailActivity.class);

        // Only the ID is passed, not the MusicItem object, so the fragment must look the item up
        // again from that ID.
        intent.putExtra(sMusicItemUniqueIDKey, musicItem.getUniqueID());

        return(intent);
    }

    /**
     * Called from the base class
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String musicItemUniqueID;

        super.onCreate(savedInstanceState);

        // getStringExtra returns null if the intent was built without this extra.
        musicItemUniqueID = getIntent().getStringExtra(sMusicItemUniqueIDKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Null on a first launch; after recreation this finds the fragment that was already added
        // to the container.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            MusicItemDetailFragment musicItemDetailFragment;

            musicItemDetailFragment = MusicItemDetailFragment.newInstance(musicItemUniqueID);
            musicItemDetailFragment.setCallbacks(this);
            // Retaining the fragment keeps the same instance across recreation, which is why its
            // callbacks must be reset in the else branch below.
            musicItemDetailFragment.setRetainInstance(true);

            fragmentManager.beginTransaction().add(R.id.fragmentContainer, musicItemDetailFragment).commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            ((MusicItemDetailFragment) fragment).setCallbacks(this);
        }
    }

    /**
     * Implement the MusicItemDetailFragment callback.
     */

    @Override
    public void onSetTitle(String title) {
        // The fragment reports its title here because the activity owns the action bar.
        setTitle(title);
    }

    /**
     * Implement the MusicItemDetailFragment callback.
     */

    @Override
    public void onOpenURL(String urlString) {
        startActivity(WebViewActivity.getLaunchIntent(this, urlString));
    }

    /**
     * Implement the MusicItemDetailFragment callback.
     */

    @Override
    public void onDeauthorizeItemID(String musicItemUniqueID) {
        startActivity(DeauthorizeItemActivity.getLaunchIntent(this, musicItemUniqueID));
    }

    /**
     * Implement the MusicItemDetailFragment callback.
     */

    @Override
    public void onLoginAsMember() {
        startActivity(MemberLoginActivity.getLaunchIntent(this));
    }

    /**
     * Implement the MusicItemDetailFragment callback for viewing a PDF item.
     */

    @Override
    public void onViewPDFMediaItem(MusicItem musicItem, PDFMediaItem pdfMediaItem) {
        startActivity(PDFMediaItemViewerActivity.getLaunchIntent(this, musicItem, pdfMediaItem));
    }

    /**
     * Implement the MusicItemDetailFragment callback for playing an MP3 item.
     */

    @Override
    public void onPlayMP3MediaItem(MusicItem musicItem, MP3MediaItem mp3MediaItem) {
        startActivity(MP3MediaItemPlayerActivity.getLaunchIntent(this, musicItem, mp3MediaItem));
    }
}
