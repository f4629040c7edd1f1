/*
 * Keeps per-user settings in the app's default SharedPreferences through one lazily created
 * instance: membership credentials, auto-sync, a first-launch flag, two email addresses, the PDF
 * scroll duration and the set of owned item IDs. Most getters read preferences on every call, but
 * owned IDs are parsed once into an in-memory set that later calls read and rewrite. Setters write
 * with commit(); the membership, auto-sync and owned-item changes then broadcast on the default
 * SBNotificationCenter, so listeners that read back already find the stored value.
 */
package com.zenvifen.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//--------------------------------------------------------------------------------

public class UserData
{
    public static final String eMemberStatusDidChangeNotificationName = "UserDataMemberStatusDidChange";
    public static final String eAutoSyncDidChangeNotificationName = "UserDataAutoSyncDidChange";
    public static final String eOwnedItemsDidChangeNotificationName = "UserDataOwnedItemsDidChange";

    /**
     * Lower and upper bounds for the PDF scroll-duration setting; the default returned by
     * getPDFVerticalScrollDuration, 0.5, lies between them.
     */
    public static final float ePDFVerticalScrollDurationMin = 0.2f;
    public static final float ePDFVerticalScrollDurationMax = 2.0f;

    /**
     * Only the first call uses its Context, to build the instance, and later calls ignore the
     * argument, which lets other code pass null once the instance exists; a first call with null
     * fails in the constructor's getApplicationContext().
     */
    public static UserData sharedInstance(Context _context)
    {
        if (sUserData == null)
        {
            sUserData = new UserData(_context);
        }

        return sUserData;
    }

    public boolean getIsMember()
    {
        String memberEmailAddress = getMemberEmailAddress();
        String memberPassword = getMemberPassword();

        // Membership means both stored strings are non-empty; both default to "", so nothing
        // stored means not a member, and memberDidLogout ends membership by blanking only the
        // password.
        return ((memberEmailAddress.length() > 0) && (memberPassword.length() > 0));
    }

    public boolean getIsAutoSyncOn()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getBoolean(sIsAutoSyncOnKey, false);
    }

    public void setIsAutoSyncOn(boolean _isAutoSyncOn)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(sIsAutoSyncOnKey, _isAutoSyncOn);
        // commit() writes synchronously, so the new value is stored before listeners of the
        // broadcast below call getIsAutoSyncOn.
        editor.commit();

        SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eAutoSyncDidChangeNotificationName, this));
    }

    public boolean getWasFirstLaunchShown()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getBoolean(sFirstLaunchShownKey, false);
    }

    public void setWasFirstLaunchShown(boolean _wasFirstLaunchShown)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(sFirstLaunchShownKey, _wasFirstLaunchShown);
        editor.commit();
    }

    public String getMemberEmailAddress()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString(sMemberEmailAddressKey, "");
    }

    public String getMemberPassword()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString(sMemberPasswordKey, "");
    }

    public void setMemberEmailAddressPassword(String _email, String _password)
    {
        // Nothing is written or broadcast when both values match what is stored; a change to
        // either one rewrites both keys and sends one notification.
        if (!_email.equals(getMemberEmailAddress()) || !_password.equals(getMemberPassword()))
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString(sMemberEmailAddressKey, _email);
            editor.putString(sMemberPasswordKey, _password);
            editor.commit();

            SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eMemberStatusDidChangeNotificationName, this));
        }
    }

    public void memberDidLogout()
    {
        // Only the password is cleared and the email address is kept, which is enough to make
        // getIsMember false; auto-sync is turned off in the same commit, yet only the
        // member-status notification is sent.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(sMemberPasswordKey, "");
        editor.putBoolean(sIsAutoSyncOnKey, false);
        editor.commit();

        SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eMemberStatusDidChangeNotificationName, this));
    }

    public String getNotificationEmailAddress()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString(sNotificationEmailAddressKey, "");
    }

    public void setNotificationEmailAddress(String _notificationEmailAddress)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(sNotificationEmailAddressKey, _notificationEmailAddress);
        editor.commit();
    }

    public String getFeedbackEmailAddress()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString(sFeedbackEmailAddressKey, "");
    }

    public void setFeedbackEmailAddress(String _feedbackEmailAddress)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(sFeedbackEmailAddressKey, _feedbackEmailAddress);
        editor.commit();
    }

    public float getPDFVerticalScrollDuration()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 0.5 is returned until a value has been stored.
        return sharedPreferences.getFloat(sPDFVerticalScrollDurationKey, 0.5f);
    }

    public void setPDFVerticalScrollDuration(float _pdfVerticalScrollDuration)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putFloat(sPDFVerticalScrollDurationKey, _pdfVerticalScrollDuration);
        editor.commit();
    }

    public void addOwnedItemIDs(String[] _ownedItemIDs)
    {
        // Owned IDs are kept in preferences as one comma-separated string under sOwnedItemIDsKey.
        String ownedItemIDs = "";

        // The set is loaded from preferences only on first use and is then the source for every
        // later read and write by this instance.
        if (mOwnedItemIDsSet == null)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String sharedPreferencesOwnedItemIDs = sharedPreferences.getString(sOwnedItemIDsKey, "");

            List<String> ownedItemIDsArray = Arrays.asList(sharedPreferencesOwnedItemIDs.split(","));
            mOwnedItemIDsSet = new HashSet<>(ownedItemIDsArray);
        }

        // An ID already in the set is left alone, so passing the same ID twice keeps one entry.
        for (String ownedItemID : _ownedItemIDs)
        {
            if (!mOwnedItemIDsSet.contains(ownedItemID))
            {
                mOwnedItemIDsSet.add(ownedItemID);
            }
        }

        // The whole set is joined again, with a comma before every entry except the first; {"12",
        // "34"} becomes "12,34" or "34,12", as HashSet order is not insertion order.
        for (String ownedItemID : mOwnedItemIDsSet)
        {
            if (ownedItemIDs.length() != 0)
            {
                ownedItemIDs += ",";
            }

            ownedItemIDs += ownedItemID;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(sOwnedItemIDsKey, ownedItemIDs);
        editor.commit();

        // The broadcast is sent on every call, whether or not a new ID was added.
        SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eOwnedItemsDidChangeNotificationName, this));
    }

    public void removeOwnedItemID(String _ownedItemID)
    {
        String ownedItemIDs = "";

        if (mOwnedItemIDsSet == null)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String sharedPreferencesOwnedItemIDs = sharedPreferences.getString(sOwnedItemIDsKey, "");

            List<String> ownedItemIDsArray = Arrays.asList(sharedPreferencesOwnedItemIDs.split(","));
            mOwnedItemIDsSet = new HashSet<>(ownedItemIDsArray);
        }

        // Removing an ID that is not present leaves the set unchanged, but the string is still
        // rewritten and the notification still sent.
        mOwnedItemIDsSet.remove(_ownedItemID);

        for (String ownedItemID : mOwnedItemIDsSet)
        {
            if (ownedItemIDs.length() != 0)
            {
                ownedItemIDs += ",";
            }

            ownedItemIDs += ownedItemID;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(sOwnedItemIDsKey, ownedItemIDs);
        editor.commit();

        SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eOwnedItemsDidChangeNotificationName, this));
    }

    public boolean isItemIDOwned(String _itemID)
    {
        // The same lazy load as in the add and remove methods, so a query alone fills the cache.
        if (mOwnedItemIDsSet == null)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String sharedPreferencesOwnedItemIDs = sharedPreferences.getString(sOwnedItemIDsKey, "");

            List<String> ownedItemIDsArray = Arrays.asList(sharedPreferencesOwnedItemIDs.split(","));
            mOwnedItemIDsSet = new HashSet<>(ownedItemIDsArray);
        }

        return mOwnedItemIDsSet.contains(_itemID);
    }

    private static UserData sUserData;

    private UserData(Context _context)
    {
        // Keeping the application context means the long-lived singleton holds no reference to the
        // caller's Context, such as an Activity.
        mContext = _context.getApplicationContext();
    }

    private static final String sFirstLaunchShownKey = "firstLaunchShown";
    private static final String sIsAutoSyncOnKey = "autoSyncOn";
    private static final String sMemberEmailAddressKey = "emailAddress";
    private static final String sMemberPasswordKey = "password";
    private static final String sNotificationEmailAddressKey = "notificationEmailAddress";
    private static final String sFeedbackEmailAddressKey = "feedbackEmailAddress";
    private static final String sPDFVerticalScrollDurationKey = "pdfVerticalScrollDuration";
    private static final String sOwnedItemIDsKey = "ownedItemIDs";

    /**
     * Null until the first owned-ID call; after that it mirrors the stored string.
     */
    private Set<String> mOwnedItemIDsSet;
    private Context mContext;
}

//--------------------------------------------------------------------------------
