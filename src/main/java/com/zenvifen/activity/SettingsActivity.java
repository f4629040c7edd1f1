package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.SettingsFragment;
import com.zenvifen.vsheetmusic.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * For fetching an intent that will start this activity.
     * @param context for retrieving the intent
     * @return an intent to start this activity
     */
    static Intent getLaunchIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // If the container's fragment is null, create it
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.fragmentContainer) == null) {
            manager.beginTransaction().add(R.id.fragmentContainer, SettingsFragment.newInstance()).commit();
        }
    }
}
