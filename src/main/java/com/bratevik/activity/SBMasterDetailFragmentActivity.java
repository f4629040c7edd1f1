package com.bratevik.activity;

import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Master-detail host that keeps its fragment stack and its detail fragment in static fields.
 * Because of this they outlive the activity instance that is recreated on rotation, and the new
 * instance can put the same fragments back. The framework creates activities with a no-argument
 * constructor, so a subclass must supply one that passes its two container IDs here.
 */
@SuppressWarnings({"SameParameterValue", "unused", "WeakerAccess", "SpellCheckingInspection"})
public class SBMasterDetailFragmentActivity extends AppCompatActivity {

    // Master stack; the last element is the one shown. Index 0 is the root, which popping never
    // removes.
    private static ArrayList<Fragment> sFragmentsArray = new ArrayList<>();
    private static boolean sLastContentUpdatedWasMaster = true;
    private static boolean sOnStartIsFirstTime = true;
    private static boolean sUseMasterDetail = false;
    private static boolean sLastOrientationWasPortrait = true;
    private static Fragment sCurrentDetailFragment = null;

    private int mMasterFragmentContainerID;
    private int mDetailFragmentContainerID;

    //region // Life Cycle
    public SBMasterDetailFragmentActivity(int masterFragmentContainerID, int detailFragmentContainerID) {
        super();

        mMasterFragmentContainerID = masterFragmentContainerID;
        mDetailFragmentContainerID = detailFragmentContainerID;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Uses raw pixels, not dp. A square screen counts as landscape: 1080x1920 is portrait and
        // 1200x1200 is landscape.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        boolean orientationIsPortrait = true;
        if (screenWidth >= screenHeight)
            orientationIsPortrait = false;

        // if this is the first time through BEFORE any content has been created.
        if (sOnStartIsFirstTime ) {
            // The first start only decides the layout mode, once per process: master-detail is
            // used when both sides are at least 600 pixels. Nothing is moved because no fragments
            // exist yet.
            sOnStartIsFirstTime = false;
            if (metrics.widthPixels >= 600 && metrics.heightPixels >= 600)
                sUseMasterDetail = true;
            else
                sUseMasterDetail = false;
            sLastOrientationWasPortrait = orientationIsPortrait;
            return;
        }

        // if the orientation changed
        if (orientationIsPortrait != sLastOrientationWasPortrait) {

            // if the orientation changed to portrait AND the master container exists
            if (orientationIsPortrait && findViewById(mMasterFragmentContainerID) != null) {

                // if the top level content was master set it as the master fragment
                if (sLastContentUpdatedWasMaster) {
                    // Needs a non-empty master stack.
                    setFragment(mMasterFragmentContainerID, sFragmentsArray.get(sFragmentsArray.size() - 1));
                }
                // if the top level content was detail, show it in the master container
                else {
                    setFragment(mMasterFragmentContainerID, sCurrentDetailFragment);
                }
            }

            // otherwise, if there is a container for the detail fragment
            else if (findViewById(mDetailFragmentContainerID) != null) {
                // set master fragment into fragment container for master
                setFragment(mMasterFragmentContainerID, sFragmentsArray.get(sFragmentsArray.size() - 1));
                // set detail fragment into fragment container for detail
                setFragment(mDetailFragmentContainerID, sCurrentDetailFragment);
            }
            // Updated only on a change, so getOnStartReasonIsOrientationChange keeps returning
            // true until this point.
            sLastOrientationWasPortrait = orientationIsPortrait;
        }
    }

    @Override
    public void onBackPressed() {

        // if there is no master fragment to pop, do normal back behavior
        if (!popMasterFragment())
            super.onBackPressed();
    }

    //endregion

    //region // Getters & Setters
    public boolean getIsUsingMasterDetail() {
        return sUseMasterDetail;
    }

    // True only between a rotation and the end of the next onStart, for example when called from
    // onCreate of the recreated activity.
    public boolean getOnStartReasonIsOrientationChange() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean orientationIsPortrait = true;
        if (metrics.widthPixels >= metrics.heightPixels)
            orientationIsPortrait = false;

        return (!sOnStartIsFirstTime && (orientationIsPortrait != sLastOrientationWasPortrait));
    }

    //endregion

    //region // Actions
    public void setMasterFragment(Fragment fragment) {
        // Empties the stack before pushing, so the new fragment becomes the root.
        sFragmentsArray.removeAll(sFragmentsArray);
        pushMasterFragment(fragment);
    }

    public void pushMasterFragment(Fragment fragment) {
        sLastContentUpdatedWasMaster = true;
        sFragmentsArray.add(fragment);
        setFragment(mMasterFragmentContainerID, fragment);
    }

    public boolean popMasterFragment() {
        sLastContentUpdatedWasMaster = true;

        // if there is a detail container or the master container isn't showing the detail fragment
        Fragment masterFragment = getSupportFragmentManager().findFragmentById(mMasterFragmentContainerID);
        // In a single-pane layout the detail sits in the master container. Then the stack top is
        // hidden, and back should reveal it rather than pop it.
        if (findViewById(mDetailFragmentContainerID) != null || (masterFragment != sCurrentDetailFragment)) {

            // if there are fragments to pop, then pop them
            if (sFragmentsArray.size() > 1) {
                sFragmentsArray.remove(sFragmentsArray.size() - 1);
                setFragment(mMasterFragmentContainerID, sFragmentsArray.get(sFragmentsArray.size() - 1));
                return true;
            }
        }

        // if the master container is showing the detail fragment
        // and there are items in the master stack, show the top one again
        if (masterFragment == sCurrentDetailFragment && sFragmentsArray.size() > 0) {
            setFragment(mMasterFragmentContainerID, sFragmentsArray.get(sFragmentsArray.size() - 1));
            return true;
        }

        // nothing to pop
        return false;
    }

    public void popMasterToRootFragment() {
        sLastContentUpdatedWasMaster = true;
        // Does nothing when the stack holds only the root or is empty.
        if (sFragmentsArray.size() > 1) {
            while (sFragmentsArray.size() > 1) {
                sFragmentsArray.remove(sFragmentsArray.size() - 1);
            }
            setFragment(mMasterFragmentContainerID, sFragmentsArray.get(0));
        }
    }

    public void setDetailFragment(Fragment fragment) {
        sLastContentUpdatedWasMaster = false;
        sCurrentDetailFragment = fragment;
        // Without a detail container the detail replaces the master view. The stack is kept, so
        // back brings the master back.
        if (findViewById(mDetailFragmentContainerID) != null)
            setFragment(mDetailFragmentContainerID, fragment);
        else
            setFragment(mMasterFragmentContainerID, fragment);
    }

    public void setInitialMasterDetailFragment(Fragment masterFragment, Fragment detailFragment, boolean selectedMaster) {
        // Clears the stack first, so the new master becomes the root.
        sFragmentsArray.clear();
        sFragmentsArray.add(masterFragment);
        sCurrentDetailFragment = detailFragment;
        sLastContentUpdatedWasMaster = selectedMaster;
        if (findViewById(mDetailFragmentContainerID) != null) {
            setFragment(mMasterFragmentContainerID, masterFragment);
            setFragment(mDetailFragmentContainerID, detailFragment);
        } else {
            if (selectedMaster) {
                setFragment(mMasterFragmentContainerID, masterFragment);
            }
            else {
                setFragment(mMasterFragmentContainerID, detailFragment);
            }
        }
    }
    //endregion

    //region // Helper Methods
    private void setFragment(int containerID, Fragment fragment) {

        // get the fragment manager and the fragment that is already in the container
        FragmentManager manager = getSupportFragmentManager();
        // If the same instance is already in the container nothing is done, so repeated calls cost
        // nothing.
        Fragment fragmentInContainer = manager.findFragmentById(containerID);

        // if the fragment they want to show is different than the one in the container
        if (fragmentInContainer != fragment) {

            // make transaction
            FragmentTransaction transaction = manager.beginTransaction();

            // if there is already a fragment in the container, remove it
            if (fragmentInContainer != null){
                transaction.remove(fragmentInContainer);
            }

            // A null fragment just empties the container.
            if (fragment != null){

                // Subclass hook, called only for a fragment that is actually being added, before
                // the transaction runs.
                fragmentWillBePresented(fragment);
                transaction.add(containerID, fragment);
            }

            // Lets the change commit even after the state was saved; such a change is not kept if
            // the activity's state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    protected void fragmentWillBePresented(Fragment fragment) {

    }
    //endregion
}
