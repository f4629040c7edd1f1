/*
 * Base class for the music list screens, giving each the same options menu and the same
 * resume-time registration with the shared UI helper. The menu is rebuilt from scratch every time
 * it is prepared: the parent's items are cleared and six items are added. Each item's click
 * listener starts the matching screen with that screen's own launch intent. The subclasses shown
 * here override neither method, so they get both behaviours unchanged.
 */
package com.zenvifen.activity;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.uihelper.LocalContentManagerUIHelper;
import com.zenvifen.vsheetmusic.R;

public class VSMCoreActivity extends AppCompatActivity {
    public VSMCoreActivity(int i) {}

    // Menus //
    // Creation
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before each showing of the menu, so clearing first keeps items
        // from piling up. super is called after the clear, and its result is what this method
        // returns.
        menu.clear();

        boolean result = super.onPrepareOptionsMenu(menu);

        MenuItem memberStatusMenuItem = menu.add(this.getString(R.string.menuItem_MemberStatus))
                .setIcon(R.drawable.member_status)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Membership is read when the item is clicked, not when the menu is built,
                        // so a login or logout since the menu was prepared still leads to the
                        // right screen. Members see their status; everyone else sees the login
                        // screen.
                        boolean isMember = UserData.sharedInstance(VSMCoreActivity.this).getIsMember();
                        if (isMember) {
                            VSMCoreActivity.this.startActivity(MemberStatusActivity.getLaunchIntent(VSMCoreActivity.this));
                        } else {
                            VSMCoreActivity.this.startActivity(MemberLoginActivity.getLaunchIntent(VSMCoreActivity.this));
                        }
                        return true;
                    }
                });
        // The first three items carry icons and ask for action-bar space if there is room;
        // feedback, settings and about stay in the overflow menu.
        memberStatusMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem authorizeItemsMenuItem = menu.add(this.getString(R.string.menuItem_AuthorizeVSMCatalogItems))
                .setIcon(R.drawable.authorize_items)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        VSMCoreActivity.this.startActivity(AuthorizeItemsActivity.getLaunchIntent(VSMCoreActivity.this));
                        return true;
                    }
                });
        authorizeItemsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem showWebsiteMenuItem = menu.add(this.getString(R.string.menuItem_ShowVSMWebsite))
                .setIcon(R.drawable.webview)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The site address comes from the web services singleton and opens in the
                        // in-app web view.
                        VSMCoreActivity.this.startActivity(WebViewActivity.getLaunchIntent(VSMCoreActivity.this, VSMWebServices.sharedInstance(VSMCoreActivity.this).getWebsiteURLString()));
                        return true;
                    }
                });
        showWebsiteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem giveFeedbackMenuItem = menu.add(this.getString(R.string.menuItem_GiveFeedback))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        VSMCoreActivity.this.startActivity(FeedbackActivity.getLaunchIntent(VSMCoreActivity.this));
                        return true;
                    }
                });
        giveFeedbackMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem showSettingsMenuItem = menu.add(this.getString(R.string.menuItem_ShowSettings))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        VSMCoreActivity.this.startActivity(SettingsActivity.getLaunchIntent(VSMCoreActivity.this));
                        return true;
                    }
                });
        showSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem showAboutMenuItem = menu.add(this.getString(R.string.menuItem_ShowAbout))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        VSMCoreActivity.this.startActivity(AboutActivity.getLaunchIntent(VSMCoreActivity.this));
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

        // Runs on every return to the foreground, so the shared UI helper's current context
        // follows whichever of these screens was resumed last.
        LocalContentManagerUIHelper.sharedInstance(this).setCurrentContext(this);
    }
}
