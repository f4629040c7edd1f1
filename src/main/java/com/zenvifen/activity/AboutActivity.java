/*
 * Builds a padded TextView in code, with no layout resource, that shows the app name and then
 * "Version" with the package's versionName. getLaunchIntent gives other activities the intent that
 * opens it.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvifen.vsheetmusic.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    static Intent getLaunchIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // If the lookup fails, the text ends in "Version " with an empty number and the screen
            // still opens.
            versionName = "";
        }

        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(getString(R.string.app_name) + "\nVersion " + versionName);
        setContentView(textView);
    }
}
