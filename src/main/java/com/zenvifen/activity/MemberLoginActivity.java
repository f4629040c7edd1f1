package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MemberLoginFragment;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

/**
 * Hosts MemberLoginFragment. The fragment can block Back while it runs.
 */
public class MemberLoginActivity extends AppCompatActivity implements
    MemberLoginFragment.Callbacks {
    /**
     * Starts true. The fragment switches it through onSetBackEnabled.
     */
    private boolean mBackEnabled;

    /**
     * Static method returning an Intent for launching this activity.
     */

    static Intent getLaunchIntent(Context context) {
        return(new Intent(context, MemberLoginActivity.class));
    }

    /**
     * Public constructor
     */

    public MemberLoginActivity() {
        super();

        mBackEnabled = true;
    }

    /**
     * Called from the base class
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

        // The fragment is created and given callbacks only on first creation. When the activity is
        // recreated, the existing fragment is found and not added again.
        if (fragment == null) {
            MemberLoginFragment memberLoginFragment = MemberLoginFragment.newInstance();
            // Retained across configuration changes, so the fragment instance is kept.
            memberLoginFragment.setRetainInstance(true);
            memberLoginFragment.setCallbacks(this);

            fragmentManager.beginTransaction().add(R.id.fragmentContainer, memberLoginFragment).commit();
        }
    }

    /**
     * Called from the base class.
     */

    @Override
    protected void onResume() {
        super.onResume();

        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    /**
     * Implement the Activity/Fragment callback for handling "Back" if pressed
     */

    @Override
    public void onBackPressed() {
        // While disabled, Back is ignored entirely.
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    /**
     * Implement the MemberLoginFragment callback for forwarding control of back behaviour
     */

    @Override
    public void onSetBackEnabled(boolean enabled) {
        mBackEnabled = enabled;
    }

    /**
     * Implement the MemberLoginFragment callback for handling login finished
     */

    @Override
    public void onFinished(boolean becomeAMember) {
        // Finish this activity, which will return to the previous activity

        finish();

        // If they want to become a member then put up the sign-up web page

        if (becomeAMember) {
            startActivity(WebViewActivity.getLaunchIntent(MemberLoginActivity.this, VSMWebServices.sharedInstance(this).getBecomeAMemberURLString()));
        }
    }
}
