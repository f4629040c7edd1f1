package com.zenvifen.model;

import android.content.Context;
import android.util.Log;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.bratevik.model.SBTimer;

import java.util.concurrent.TimeUnit;

public class MemberServicesHandler implements SBNotificationCenter.SBNotificationHandler,
    SBTimer.Callbacks, VSMWebServices.MemberLoginCallbacks, VSMWebServices.MemberSyncItemsCallbacks
{

    /**
     * 24 h expressed in seconds: 24 * 60 * 60 = 86400.
     */
    private final static long sAutoSyncIntervalSeconds = 24 * 60 * 60;

    private Context mContext;
    private SBTimer mTimer;


    private static final String sTag = "MemberServicesHandler";


    public MemberServicesHandler(Context context)
    {

        SBNotificationCenter notificationCenter;
        UserData userData;


        // Keeps the application context so this long-lived handler does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();


        notificationCenter = SBNotificationCenter.defaultCenter();


        notificationCenter.addHandler("UserDataMemberStatusDidChange", this);
        notificationCenter.addHandler("UserDataAutoSyncDidChange", this);


        userData = UserData.sharedInstance(mContext);


        // For a stored member, login runs first. Sync starts only from onMemberLoginFinished, and
        // only when login succeeds with auto-sync on.
        if (userData.getIsMember())
        {

            Log.i(sTag, "verifying membership");

            VSMWebServices.sharedInstance(mContext).memberLogin(userData.getMemberEmailAddress(), userData.getMemberPassword(),
                this);
        }
    }

    @Override
    public void onHandleNotification(SBNotification notification)
    {

        if (notification.getName().equals("UserDataMemberStatusDidChange") || notification.getName().equals(
            "UserDataAutoSyncDidChange"))
        {

            // Either change makes the pending schedule stale. It is dropped before deciding
            // whether to sync again, so turning membership or auto-sync off leaves nothing
            // scheduled.
            if (mTimer != null)
            {

                Log.i(sTag, "cancelling scheduled auto-sync");


                mTimer.cancel();


                mTimer = null;
            }


            if ((UserData.sharedInstance(mContext).getIsMember()) && (UserData.sharedInstance(mContext).getIsAutoSyncOn()))
            {

                performAutoSync();
            }
        }
    }

    @Override
    public void onTimerFired(SBTimer timer)
    {

        performAutoSync();
    }

    @Override
    public void onMemberLoginFinished(int ec, String responseMsg)
    {

        // A nonzero ec means login failed. Then, or with auto-sync off, no sync runs and no timer is
        // scheduled until the next notification.
        if ((ec == 0) && (UserData.sharedInstance(mContext).getIsAutoSyncOn()))
        {

            performAutoSync();
        }
    }

    @Override
    public void onMemberSyncItemsFinished(int ec, String[] syncedVSMCatalogItemIDsArray)
    {

        Log.i(sTag, "auto-sync finished with status " + ec);


        // Catalog items are queued only on success. While auto-sync is on, the next sync is
        // scheduled either way, so a failed sync is retried one interval later.
        if (ec == 0)
        {

            LocalContentManager.sharedInstance(mContext).queuePDFMediaItemsForVSMCatalogItemIDs(syncedVSMCatalogItemIDsArray);
        }


        if (mTimer != null)
        {

            mTimer.cancel();


            mTimer = null;
        }


        // Auto-sync switched off, or a logout, while this sync ran leaves nothing scheduled.
        if (!UserData.sharedInstance(mContext).getIsAutoSyncOn())
        {

            return;
        }


        Log.i(sTag, "scheduling auto-sync");

        // onTimerFired starts the next sync, so each sync begins about one interval after the
        // previous one finished.
        mTimer = new SBTimer(sAutoSyncIntervalSeconds, TimeUnit.SECONDS, this);
    }

    private void performAutoSync()
    {

        Log.i(sTag, "performing auto-sync");


        VSMWebServices.sharedInstance(mContext).retrieveMemberSyncItems(UserData.sharedInstance(mContext).getMemberEmailAddress()
            , this);
    }
}
