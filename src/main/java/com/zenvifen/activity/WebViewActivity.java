/*
 * Shows a web address in a retained web view fragment. The address is the only extra:
 * getLaunchIntent sets it and onCreate reads it. The activity sets no callbacks on the fragment
 * and keeps no reference to it. Like the other screens, it registers itself with the shared UI
 * helper on resume.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.WebViewFragment;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class WebViewActivity extends AppCompatActivity {
    // Extra Keys //
    private static final String sURLStringKey = "URLString";

    static Intent getLaunchIntent(Context context, String urlString) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.sURLStringKey, urlString);

        return intent;
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra(WebViewActivity.sURLStringKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // Only a first creation builds the fragment; after a configuration change the retained
        // fragment, which still holds its original address, is reused as it is.
        if (fragment == null) {
            WebViewFragment webViewFragment = WebViewFragment.newInstance(urlString);
            webViewFragment.setRetainInstance(true);

            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, webViewFragment)
                    .commit();
        }
    }

    // Lifecycle //
    // Activity
    protected void onResume() {
        super.onResume();
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }
}
