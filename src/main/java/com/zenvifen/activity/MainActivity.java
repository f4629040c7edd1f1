package com.zenvifen.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratevik.activity.SBMasterDetailFragmentActivity;
import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.bratevik.model.SBTimer;
import com.zenvifen.fragment.MusicItemDetailEmptyFragment;
import com.zenvifen.fragment.MusicItemDetailFragment;
import com.zenvifen.fragment.MusicItemFoldersListFragment;
import com.zenvifen.fragment.MusicItemGroupItemsListFragment;
import com.zenvifen.fragment.MusicItemGroupsListFragment;
import com.zenvifen.fragment.MusicItemsListFragment;
import com.zenvifen.fragment.WebViewFragment;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.MemberServicesHandler;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.uihelper.MemberLoginUIHelper;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

/**
 * Hosts the app's main screen. Depending on saved user state, configureUI shows a welcome screen,
 * a member login screen, a loading screen, or the master-detail music browser. On phones without
 * master-detail, lists and item details open in separate activities instead of fragments.
 */
public class MainActivity extends SBMasterDetailFragmentActivity implements
    MemberLoginUIHelper.MemberLoginUIHelperCallbacks,
    MusicItemFoldersListFragment.Callbacks,
    MusicItemGroupsListFragment.Callbacks,
    MusicItemGroupItemsListFragment.Callbacks,
    MusicItemsListFragment.Callbacks,
    MusicItemDetailFragment.Callbacks,
    SBNotificationCenter.SBNotificationHandler,
    WebViewFragment.Callbacks {
    /**
     * Static, so the instance lives across activity recreation. It is created once, the first time
     * the content state is reached.
     */
    private static MemberServicesHandler sMemberServicesHandler = null;
    /**
     * Replaced by a new helper on every login tap. Kept static so it outlives this activity
     * instance.
     */
    private static MemberLoginUIHelper sMemberLoginUIHelper = null;

    /**
     * Stays false until the master-detail layout and its first fragments are installed. After
     * that, configureUI only reloads the layout on an orientation change.
     */
    private boolean mContentViewIsFinal;
    /**
     * A pending request from WebViewFragment, stored only in master-detail mode. The next onStart
     * consumes it and resets all three fields to null.
     */
    private ArrayList<MusicItem> mToShowMusicItemsArray;
    private String mToShowMusicItemsArrayTitle;
    private MusicItem mToShowMusicItemToShowOrNull;

    /**
     * Public constructor.
     */
    public MainActivity() {
        // IDs of the containers where the base class places the master and detail fragments.
        super(R.id.masterFragmentContainer, R.id.detailFragmentContainer);
    }

    /**
     * Called from the base class.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class keeps the fragments in static fields and puts those same fragments back
        // after a rotation, so the fragment manager must not restore copies of its own.
        super.onCreate(null);

        // The WebViewFragment callbacks are static. Every instance sets them, so an instance
        // recreated by a rotation is the one that receives the items a web view hands on. They
        // are not set through fragmentWillBePresented.
        WebViewFragment.setCallbacks(this);

        // If the music database is still in its initial state, get it set up for use

        if (MusicDatabase.sharedInstance(this).getState() == MusicDatabase.eStateUninitialized) {
            // Set the notification center's main handler and the timer's main handler on the main
            // (UI) main thread

            SBNotificationCenter.setMainHandler(new Handler(this.getMainLooper()));
            SBTimer.setMainHandler(new Handler(this.getMainLooper()));

            // Initialize the UniversalImageLoader with memory and disc caching by default

            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions)
                .build();

            // This must happen before any fragment loads images. Fragments are installed later,
            // from configureUI in onStart.
            ImageLoader.getInstance().init(configuration);

            // Now make the music database populate itself and update itself with any included
            // content

            MusicDatabase.sharedInstance(this).loadAndUpdate();
        }

        // Set the flag false indicating the main content of this activity hasn't been configured
        // with its final contents

        mContentViewIsFinal = false;
    }

    /**
     * Called from the base class.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // The menu is prepared again each time it is shown. Clearing it first stops the items
        // below from being added twice. The base class's items are added before this activity's
        // own.
        menu.clear();

        result = super.onPrepareOptionsMenu(menu);

        menu.add(getString(R.string.menuItem_MemberStatus)).setIcon(R.drawable.member_status).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Membership is checked at click time, so the choice follows the current login
                // state, not the state when the menu was built.
                if (UserData.sharedInstance(MainActivity.this).getIsMember()) {
                    startActivity(MemberStatusActivity.getLaunchIntent(MainActivity.this));
                }
                else {
                    startActivity(MemberLoginActivity.getLaunchIntent(MainActivity.this));
                }

                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(getString(R.string.menuItem_AuthorizeVSMCatalogItems)).setIcon(R.drawable.authorize_items).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(AuthorizeItemsActivity.getLaunchIntent(MainActivity.this));
                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(getString(R.string.menuItem_ShowVSMWebsite)).setIcon(R.drawable.webview).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(WebViewActivity.getLaunchIntent(MainActivity.this, VSMWebServices.sharedInstance(MainActivity.this).getWebsiteURLString()));
                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The first three items may appear in the action bar. This item and the ones after it
        // always stay in the overflow menu.
        menu.add(getString(R.string.menuItem_GiveFeedback)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(FeedbackActivity.getLaunchIntent(MainActivity.this));
                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(getString(R.string.menuItem_ShowSettings)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(SettingsActivity.getLaunchIntent(MainActivity.this));
                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(getString(R.string.menuItem_ShowAbout)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(AboutActivity.getLaunchIntent(MainActivity.this));
                return(true);
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return(result);
    }

    /**
     * Called from the base class.
     */

    @Override
    protected void onStart() {
        // Configure the UI to match the current state

        configureUI(getOnStartReasonIsOrientationChange());

        // Call the base class

        super.onStart();

        // If we had a music item array set then we've been asked from outside the activity (e.g.
        // a web view) to show it, so build an items list rooted at that music item array

        if (mToShowMusicItemsArray != null) {
            // Show the items list for this array

            onMusicItemsSelected(mToShowMusicItemsArrayTitle, mToShowMusicItemsArray);

            // Reset this music items array to null so that we don't take this same action again if
            // this activity goes through a stop/start cycle

            mToShowMusicItemsArrayTitle = null;
            // Cleared before the detail is handled. A stop/start cycle therefore never pushes the
            // same list again.
            mToShowMusicItemsArray = null;

            // If there's a particular item to show then trigger that process as well, which will
            // replace the detail fragment set previously

            if (mToShowMusicItemToShowOrNull != null) {
                // This runs after the items list is pushed, so the chosen item replaces any detail
                // shown by that step. An item is only shown when an array was also supplied.
                setDetailFragment(MusicItemDetailFragment.newInstance(mToShowMusicItemToShowOrNull.getUniqueID()));
                mToShowMusicItemToShowOrNull = null;
            }
        }
    }

    /**
     * Called from the base class.
     */

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, so the helper always uses whichever activity came to the
        // foreground last.
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    /**
     * Called from the base class.
     */

    @Override
    protected void onStop() {
        // Call the base class

        super.onStop();

        // Remove ourself as a notification handler so that we don't receive notifications when no
        // one is in the state for handling them

        SBNotificationCenter.defaultCenter().removeHandler(this);
    }

    /**
     * Called from the base class, this is a good time for us to set ourself as the delegate on
     * presented fragments, so that we can receive callbacks from them.
     */

    @Override
    protected void fragmentWillBePresented(Fragment fragment) {
        // Set ourself as the callback handler on the fragment, if we know how interaction
        // "relationship" for this type fragment

        if (fragment instanceof MusicItemFoldersListFragment) {
            ((MusicItemFoldersListFragment) fragment).setCallbacks(this);
        }
        else if (fragment instanceof MusicItemGroupsListFragment) {
            ((MusicItemGroupsListFragment) fragment).setCallbacks(this);
        }
        else if (fragment instanceof MusicItemGroupItemsListFragment) {
            ((MusicItemGroupItemsListFragment) fragment).setCallbacks(this);
        }
        else if (fragment instanceof MusicItemsListFragment) {
            ((MusicItemsListFragment) fragment).setCallbacks(this);
        }
        else if (fragment instanceof MusicItemDetailFragment) {
            ((MusicItemDetailFragment) fragment).setCallbacks(this);
        }
    }

    /**
     * Implement the fragment callback for setting the title.
     */

    @Override
    public void onSetTitle(String title) {
        setTitle(title);
    }

    /**
     * Implement the MusicItemFoldersListFragment callback for when "root" has been selected; we
     * pop the master fragments back to the root fragment.
     */

    @Override
    public void onRootSelected() {
        popMasterToRootFragment();
    }

    /**
     * Implement the MusicItemFoldersListFragment callback for when a music folder has been
     * selected.
     */

    @Override
    public void onMusicFolderSelected(MusicItemFolder folder) {
        ArrayList<MusicItem> musicFolderMusicItems;
        String[] itemIDs;
        int index;

        // We're being told that the music folder has been selected, so we want to build a items
        // list under it; however, if it would be too big then insert a groups list instead

        musicFolderMusicItems = folder.getMusicItemsArray();

        // Fragments receive unique-ID arrays, while the phone activities receive the MusicItem
        // list directly.
        if (getIsUsingMasterDetail()) {
            if (musicFolderMusicItems.size() > MusicItem.eMusicItemsShowGroupsThreshold) {
                // The music item array will be too large to build an items list, so we need to show a
                // groups list instead

                itemIDs = new String[musicFolderMusicItems.size()];
                // IDs keep the folder's item order.
                for (index = 0; index < musicFolderMusicItems.size(); index++) {
                    itemIDs[index] = musicFolderMusicItems.get(index).getUniqueID();
                }

                pushMasterFragment(MusicItemGroupsListFragment.newInstance(folder.getTitle(), itemIDs));
            }
            else {
                // We can build the items list, so we are handling by essentially pretending that an
                // individual group of music items was selected

                onMusicItemsSelected(getString(R.string.musicItemGroupTitle_AllItems), musicFolderMusicItems);
            }

        }
        else {
            if (musicFolderMusicItems.size() > MusicItem.eMusicItemsShowGroupsThreshold) {
                // The music item array will be too large to build an items list, so we need to show a
                // groups list

                startActivity(MusicItemGroupsListActivity.getLaunchIntent(this, folder.getTitle(), musicFolderMusicItems));
            }
            else {
                // We can build the items list, so launch the items list activity

                startActivity(MusicItemsListActivity.getLaunchIntent(this, getString(R.string.musicItemGroupTitle_AllItems), musicFolderMusicItems, null));
            }
        }
    }

    /**
     * Implement the MusicItemGroupsListFragment callback. We insert a
     * MusicItemGroupItemsListFragment on top of it, with the items for the group selected as the
     * underlying content for the items list. We do this same approach regardless of whether we're
     * using a master-detail framework for our implementation or not.
     */

    @Override
    public void onMusicItemGroupSelected(int groupIndex, String groupTitle, ArrayList<MusicItem> groupItems) {
        String[] itemIDs;
        int index;

        // An empty group produces an empty ID array, and the fragment is still pushed.
        itemIDs = new String[groupItems.size()];
        for (index = 0; index < groupItems.size(); index++) {
            itemIDs[index] = groupItems.get(index).getUniqueID();
        }

        pushMasterFragment(MusicItemGroupItemsListFragment.newInstance(groupIndex, groupTitle, itemIDs));
    }

    /**
     * Implement the MusicItemGroupItemsListFragment callback. This consists of inserting on top a
     * MusicItemsListFragment for the given array of music items.
     */

    @Override
    public void onMusicItemsSelected(String superGroupTitle, ArrayList<MusicItem> groupItems) {
        String[] itemIDs;
        int index;

        // Each call pushes another master fragment on top of the existing ones; nothing is popped.
        // Folder selection and onStart also route through here.
        itemIDs = new String[groupItems.size()];
        for (index = 0; index < groupItems.size(); index++) {
            itemIDs[index] = groupItems.get(index).getUniqueID();
        }

        pushMasterFragment(MusicItemsListFragment.newInstance(superGroupTitle, itemIDs));
    }

    /**
     * Implement the MusicItemsListFragment callback. We show the music item details in the detail
     * fragment alongside the items list.
     */

    @Override
    public void onMusicItemSelected(MusicItem item) {
        // Replaces the current detail fragment rather than stacking it.
        setDetailFragment(MusicItemDetailFragment.newInstance(item.getUniqueID()));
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

    /**
     * Implement the SBNotificationHandler callback.
     */

    @Override
    public void onHandleNotification(SBNotification notification) {
        // The name must match exactly the string registered in configureUI's loading branch.
        // Passing false lets configureUI move from loading to the content state.
        if (notification.getName().equals("LocalContentManagerUpdateIncludedContentDidFinish")) {
            // Since we won't be able to show anything until we've actually updated the included
            // content, this notification is how we know to show the next state of the UI

            configureUI(false);
        }
    }

    /**
     * Implement the WebViewFragment callback.
     */

    @Override
    public void onDisplayMusicItemsArray(ArrayList<MusicItem> musicItemsArray, String musicItemsArrayTitle, MusicItem musicItemToShowOrNull) {
        // In master-detail mode the request is only stored and is acted on at the next onStart. A
        // newer request overwrites an older one that has not been acted on yet.
        if (getIsUsingMasterDetail()) {
            // Save these items away so that we can record that a items list needs to be built when
            // we start up

            mToShowMusicItemsArray = musicItemsArray;
            mToShowMusicItemsArrayTitle = musicItemsArrayTitle;
            mToShowMusicItemToShowOrNull = musicItemToShowOrNull;
        }
        else {
            // Transition to the activity that will display this items array

            startActivity(MusicItemsListActivity.getLaunchIntent(this, musicItemsArrayTitle, musicItemsArray, musicItemToShowOrNull));
        }
    }

    /**
     * Implement the MemberLoginUIHelper callback.
     */

    @Override
    public void onUpdateUI(boolean enableUI) {
        // These IDs exist only in the member-login layout. With any other content view, the
        // lookups return null.
        View button;

        (findViewById(R.id.activityMainMemberLogin_EmailEditText)).setEnabled(enableUI);
        (findViewById(R.id.activityMainMemberLogin_PasswordEditText)).setEnabled(enableUI);

        button = findViewById(R.id.activityMainMemberLogin_LoginButton);
        button.setEnabled(enableUI);

        (findViewById(R.id.activityMainMemberLogin_LoginProgressBar)).setVisibility(enableUI ? View.INVISIBLE : View.VISIBLE);

        button = findViewById(R.id.activityMainMemberLogin_NotAMemberButton);
        button.setEnabled(enableUI);
    }

    /**
     * Implement the MemberLoginUIHelper callback.
     */

    @Override
    public void onFinished(boolean becomeAMember) {
        // Consider the first launch experience as shown

        UserData.sharedInstance(this).setWasFirstLaunchShown(true);

        // Now advance to the next state which is the content, if that section has been completed
        // already, or the loading screen if not

        configureUI(false);

        // If they want to become a member then put up the sign-up web page

        if (becomeAMember) {
            // Started after configureUI, so the sign-up page opens over the newly configured
            // screen.
            startActivity(WebViewActivity.getLaunchIntent(MainActivity.this, VSMWebServices.sharedInstance(this).getBecomeAMemberURLString()));
        }
    }

    /**
     * Implement the private utility method which sets up the appearance of the activity given the
     * current state of the app.
     */

    private void configureUI(boolean isOrientationChange) {
        // The branches are checked in order: welcome, loading, first install of content, then
        // reload on orientation change. In any other case the current layout is left as it is.
        if (!UserData.sharedInstance(this).getWasFirstLaunchShown()) {
            // If we haven't been through the first launch experience, we need to do so now

            setContentView(R.layout.activity_main_welcome);

            (findViewById(R.id.activityMainWelcome_LoginAsMemberButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first-launch flag is not set yet. If the activity restarts now, onStart
                    // shows the welcome layout again.
                    setContentView(R.layout.activity_main_member_login);

                    (findViewById(R.id.activityMainMemberLogin_LoginButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox synchCheckBox;
                            EditText emailEditText;
                            EditText passwordEditText;

                            synchCheckBox = findViewById(R.id.activityMainMemberLogin_SynchCheckBox);
                            // The sync choice is saved on every tap, before the login result is
                            // known.
                            UserData.sharedInstance(MainActivity.this).setIsAutoSyncOn(synchCheckBox.isChecked());

                            emailEditText = findViewById(R.id.activityMainMemberLogin_EmailEditText);
                            passwordEditText = findViewById(R.id.activityMainMemberLogin_PasswordEditText);

                            sMemberLoginUIHelper = new MemberLoginUIHelper(MainActivity.this, MainActivity.this);

                            sMemberLoginUIHelper.perform(emailEditText.getText().toString(), passwordEditText.getText().toString());
                        }
                    });

                    (findViewById(R.id.activityMainMemberLogin_NotAMemberButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When the user presses this button, we consider this the first launch and then
                            // just advance to the next state, which will either be the loading state or the
                            // content state

                            UserData.sharedInstance(MainActivity.this).setWasFirstLaunchShown(true);

                            configureUI(false);
                        }
                    });

                    (findViewById(R.id.activityMainMemberLogin_LoginProgressBar)).setVisibility(View.INVISIBLE);
                }
            });

            (findViewById(R.id.activityMainWelcome_GetStartedButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the user presses this button, we consider this the first launch and then
                    // just advance to the next state, which will either be the loading state or the
                    // content state

                    UserData.sharedInstance(MainActivity.this).setWasFirstLaunchShown(true);

                    configureUI(false);
                }
            });
        }
        else if (!LocalContentManager.sharedInstance(this).didUpdateIncludedContentFinish()) {
            // If we haven't finished updating included content then it will be impossible for us
            // to show anything right now so just show the loading layout

            SBNotificationCenter.defaultCenter().addHandler("LocalContentManagerUpdateIncludedContentDidFinish", this);

            // Hidden only while loading; the content branches show it again.
            this.getSupportActionBar().hide();

            setContentView(R.layout.activity_main_loading);
        }
        else if (!mContentViewIsFinal && !isOrientationChange) {
            // This is normal user flow; we've been through the first-launch sequence and the
            // included content update, and now we've reached the part where we can install the
            // master-detail panel. An instance recreated by a rotation takes the branch below:
            // the static master stack already holds its fragments.

            if (sMemberServicesHandler == null) {
                // Created once per process, the first time the content state is reached.
                sMemberServicesHandler = new MemberServicesHandler(this);
            }

            this.getSupportActionBar().show();

            setContentView(R.layout.activity_main_masterdetail);

            setInitialMasterDetailFragment(new MusicItemFoldersListFragment(), new MusicItemDetailEmptyFragment(), true);

            // Set only after the layout and initial fragments are in place.
            mContentViewIsFinal = true;
        }
        else if (isOrientationChange) {
            // If we're in an orientation change then we need to reload the master-detail panel
            // (if we were transitioning states then that was covered above)

            this.getSupportActionBar().show();

            // Only the layout is set again here. No initial fragments are installed in this
            // branch; the base class's onStart puts the same fragments back.
            setContentView(R.layout.activity_main_masterdetail);

            mContentViewIsFinal = true;
        }
    }
}
