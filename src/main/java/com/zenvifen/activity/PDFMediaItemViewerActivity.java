/*
 * Displays one PDF belonging to a music item inside a retained viewer fragment, with its own
 * options menu in place of the shared one. getLaunchIntent decides where the PDF is read from, a
 * local copy or a remote address. It passes that address with the item's unique ID and the PDF
 * title, and onCreate hands them to the fragment. The activity keeps a reference to the fragment
 * so the back key can be offered to it first. The fragment can ask the activity to open a web
 * address or to finish.
 */
package com.zenvifen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvifen.fragment.PDFMediaItemViewerFragment;
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class PDFMediaItemViewerActivity extends AppCompatActivity implements PDFMediaItemViewerFragment.Callbacks {
    // Extra Keys //
    private static final String sMusicItemUniqueIDKey = "musicItemUniqueIDKey";
    private static final String sURLStringKey = "URLString";
    private static final String sTitleKey = "title";

    // Properties //
    private PDFMediaItemViewerFragment mPDFMediaItemViewerFragment;

    /**
     * The address is chosen when the intent is built, so a download that finishes after launch
     * does not switch an already started viewer to the local copy.
     */
    static Intent getLaunchIntent(Context context, MusicItem musicItem, PDFMediaItem pdfMediaItem) {
        String urlString;
        int pdfMediaItemState = LocalContentManager.sharedInstance(context).getStateForPDFMediaItem(musicItem, pdfMediaItem);
        // State 3: the PDF is available locally
        if (pdfMediaItemState == LocalContentManager.eMediaItemStateDownloaded) {
            urlString = LocalContentManager.sharedInstance(context).getLocalURLStringForPDFMediaItem(musicItem, pdfMediaItem);
        } else {
            // Any state other than downloaded uses the address the web services helper derives
            // from the PDF item's own URL string.
            urlString = VSMWebServices.transmogrifiedURLStringForPDFMediaItemURLString(pdfMediaItem.getURLString());
        }

        Intent intent = new Intent(context, PDFMediaItemViewerActivity.class);
        intent.putExtra(PDFMediaItemViewerActivity.sMusicItemUniqueIDKey, musicItem.getUniqueID());
        intent.putExtra(PDFMediaItemViewerActivity.sURLStringKey, urlString);
        intent.putExtra(PDFMediaItemViewerActivity.sTitleKey, pdfMediaItem.getTitle());

        return intent;
    }

    // Lifecycle //
    // Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String musicItemUniqueID = intent.getStringExtra(PDFMediaItemViewerActivity.sMusicItemUniqueIDKey);
        String pdfURLString = intent.getStringExtra(PDFMediaItemViewerActivity.sURLStringKey);
        String pdfTitle = intent.getStringExtra(PDFMediaItemViewerActivity.sTitleKey);

        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // Casting null is allowed in Java, so on a first creation the field is null here and is
        // filled just below.
        mPDFMediaItemViewerFragment = (PDFMediaItemViewerFragment) fragment;
        if (fragment == null) {
            mPDFMediaItemViewerFragment = PDFMediaItemViewerFragment.newInstance(musicItemUniqueID, pdfURLString, pdfTitle);
            mPDFMediaItemViewerFragment.setRetainInstance(true);

            mPDFMediaItemViewerFragment.setCallbacks(this);
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, mPDFMediaItemViewerFragment)
                    .commit();
        } else {
            // The retained fragment outlives the previous instance; it reports to this one now.
            mPDFMediaItemViewerFragment.setCallbacks(this);
        }
    }

    // Menus //
    // Creation
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first matters because onPrepareOptionsMenu runs each time the menu is about to
        // be shown; without it, every showing would add another copy of each item.
        menu.clear();

        boolean result = super.onPrepareOptionsMenu(menu);

        // Offers a subset of the VSMCoreActivity menu (website, feedback, settings, about), since
        // this class extends AppCompatActivity directly. Only the website item asks for an
        // action-bar slot; the rest stay in the overflow menu.
        MenuItem showWebsiteMenuItem = menu.add(this.getString(R.string.menuItem_ShowVSMWebsite))
                .setIcon(R.drawable.webview)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent launchIntent = WebViewActivity.getLaunchIntent(PDFMediaItemViewerActivity.this, VSMWebServices.sharedInstance(PDFMediaItemViewerActivity.this).getWebsiteURLString());
                        PDFMediaItemViewerActivity.this.startActivity(launchIntent);
                        return true;
                    }
                });
        showWebsiteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem giveFeedbackMenuItem = menu.add(this.getString(R.string.menuItem_GiveFeedback))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PDFMediaItemViewerActivity.this.startActivity(FeedbackActivity.getLaunchIntent(PDFMediaItemViewerActivity.this));
                        return true;
                    }
                });
        giveFeedbackMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem showSettingsMenuItem = menu.add(this.getString(R.string.menuItem_ShowSettings))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PDFMediaItemViewerActivity.this.startActivity(SettingsActivity.getLaunchIntent(PDFMediaItemViewerActivity.this));
                        return true;
                    }
                });
        showSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem showAboutMenuItem = menu.add(this.getString(R.string.menuItem_ShowAbout))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PDFMediaItemViewerActivity.this.startActivity(AboutActivity.getLaunchIntent(PDFMediaItemViewerActivity.this));
                        return true;
                    }
                });
        showAboutMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return result;
    }

    // Lifecycle //
    // Activity
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current context of the shared UI helper each time it
        // returns to the foreground, as the other screens do in their onResume.
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }

    // Call Backs //
    public void onBackPressed() {
        // The fragment gets the back key first. The default back behaviour runs only when the
        // fragment reports the key as unhandled.
        boolean didHandle = mPDFMediaItemViewerFragment.handleOnBackPressedAndReturnDidHandle();
        if (!didHandle) {
            super.onBackPressed();
        }
    }

    /**
     * Called by the fragment; the address opens in a new WebViewActivity on top of this one.
     */
    public void onOpenURL(String urlString) {
        Intent intent = WebViewActivity.getLaunchIntent(PDFMediaItemViewerActivity.this, urlString);
        startActivity(intent);
    }

    /**
     * Lets the fragment close the viewer, which returns to the screen that started it.
     */
    public void onFinished() {
        finish();
    }
}
