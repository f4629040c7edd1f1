package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.MemberStatusFragment;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

/**
 * Hosts MemberStatusFragment. The fragment reports its end through onFinished.
 */
public class MemberStatusActivity extends AppCompatActivity implements
    MemberStatusFragment.Callbacks {
    /**
     * Starts true. While it is false, Back is ignored.
     */
    private boolean mBackEnabled;

    /**
     * Static method returning an Intent for launching this activity.
     */

    static Intent getLaunchIntent(Context context) {
        return(new Intent(context, MemberStatusActivity.class));
    }

    /**
     * Public constructor
     */

    public MemberStatusActivity() {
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
        // recreated, the existing fragment is reused. Unlike the login screen, this fragment is
        // not retained.
        if (fragment == null) {
            MemberStatusFragment memberStatusFragment = MemberStatusFragment.newInstance();
            memberStatusFragment.setCallbacks(this);

            fragmentManager.beginTransaction().add(R.id.fragmentContainer, memberStatusFragment).commit();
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
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    /**
     * Enable or disable handling of "Back"
     */

    public void onSetBackEnabled(boolean enabled) {
        mBackEnabled = enabled;
    }

    /**
     * Implement the MemberStatusFragment callback for handling finished
     */

    @Override
    public void onFinished() {
        finish();
    }
}
