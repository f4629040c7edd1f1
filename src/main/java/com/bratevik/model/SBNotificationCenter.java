package com.bratevik.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Handlers always run on the main thread. Off the main thread the call is posted to the handler
 * given to setMainHandler, so that must be set first. Each name has at most one record, and a
 * handler object appears at most once per record.
 */
@SuppressWarnings({"unused", "WeakerAccess"})

// This class provides event notification.  Essentially you would register handlers with
// addHandler(name:handler:) to receive notifications for that name.  Then somewhere
// else you can call broadcast() which will call the appropriate handler methods.
//
// Send an object with all the information required for the handler to perform the task
// through the sender field of the notification.  This object will have to be cast to
// the appropriate form.
//
// Additional information can be stored in the info objects of the
// notification.  These are kept in a weak hash map and use a key to keep track of
// objects.
public class SBNotificationCenter {

    private static SBNotificationCenter sDefaultCenter;
    private static Handler sMainHandler;

    ArrayList<SBNotificationRecord> mNotificationRecordsArray;

    //region // Setup Singleton
    public static void setMainHandler(Handler mainHandler) {
        sMainHandler = mainHandler;
    }

    public static SBNotificationCenter defaultCenter() {
        if (sDefaultCenter == null)
            sDefaultCenter = new SBNotificationCenter();

        return sDefaultCenter;
    }
    //endregion

    //region // Add/Remove/Broadcast Handlers
    public void addHandler(String name, SBNotificationHandler handler) {

        // if the master array of records doesn't exist, create it
        if (mNotificationRecordsArray == null)
            mNotificationRecordsArray = new ArrayList<>();

        // go through all the notification records
        for (SBNotificationRecord record : mNotificationRecordsArray) {

            // if there is already a record for this name, add the handler to that
            if (record.getNotificationName().equals(name)) {
                // Reuses the existing record for the name, keeping one record per name.
                record.addHandler(handler);
                return;
            }
        }

        // if there isn't already a record for this name, create one and add the handler
        SBNotificationRecord record = new SBNotificationRecord(name);
        record.addHandler(handler);
        mNotificationRecordsArray.add(record);
    }

    public void removeHandler(String name, SBNotificationHandler handler) {
        if (mNotificationRecordsArray != null) {

            for (SBNotificationRecord record : mNotificationRecordsArray) {

                // if the name matches, remove the handler
                if (record.getNotificationName().equals(name)) {
                    record.removeHandler(handler);

                    // if there are no more handlers, remove the record
                    if (record.getHandlers().isEmpty()) {
                        // The removal from the list being iterated is followed directly by return,
                        // so the loop never advances past the change.
                        mNotificationRecordsArray.remove(record);
                    }

                    return;
                }
            }
        }
    }

    public void removeHandler(SBNotificationHandler handler) {

        // if there are records
        if (mNotificationRecordsArray != null) {

            // loop through a copy of the master array of notification records
            ArrayList<SBNotificationRecord> notificationRecordsArrayCopy = new ArrayList<>(mNotificationRecordsArray);

            for (SBNotificationRecord record : notificationRecordsArrayCopy) {

                // remove the handler
                record.removeHandler(handler);

                // if there are no more handlers in the record, remove it from the master array
                if (record.getHandlers().isEmpty()) {
                    mNotificationRecordsArray.remove(record);
                }
            }
        }
    }

    // Without a matching record no handler is called. Handlers are called in the order they were
    // added.
    public void broadcast(final SBNotification notification) {

        // if we are on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {

            // find the notification record that matches the name
            // if there are records
            if (mNotificationRecordsArray != null) {
                for (SBNotificationRecord record : mNotificationRecordsArray) {

                    // if the record is for this notification call the handlers
                    if (record.getNotificationName().equals(notification.getName())) {
                        // A copy, as a handler may add or remove handlers while it runs.
                        for (SBNotificationHandler handler : new ArrayList<>(record.getHandlers()))
                            handler.onHandleNotification(notification);

                        // Only one record can match a name, so the search stops here.
                        return;
                    }
                }
            }
        }

        // if we are not on a main thread
        else {
            // Delivery happens later on the main thread, and this method returns before any
            // handler runs.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // find the notification record that matches the name
                    // if there are records
                    if (mNotificationRecordsArray != null) {
                        for (SBNotificationRecord record : mNotificationRecordsArray) {

                            // if the record is for this notification call the handlers
                            if (record.getNotificationName().equals(notification.getName())) {
                                for (SBNotificationHandler handler : new ArrayList<>(record.getHandlers()))
                                    handler.onHandleNotification(notification);

                                return;
                            }
                        }
                    }

                }
            });
        }
    }
    //endregion

    //region // Interface & Private Class
    public interface SBNotificationHandler {
        void onHandleNotification(SBNotification notification);
    }

    // Private sub-class for storing the name of a notification record and an array of handlers
    private class SBNotificationRecord {

        private ArrayList<SBNotificationHandler> mHandlersArray;
        private String mNotificationName;

        // Constructs a new notification record with the specified name
        private SBNotificationRecord(String notificationName) {
            mHandlersArray = new ArrayList<>();
            mNotificationName = notificationName;
        }

        // Gets the handlers array for this notification record.
        private ArrayList<SBNotificationHandler> getHandlers() {
            return mHandlersArray;
        }

        // Gets the name for this notification record.
        private String getNotificationName() {
            return mNotificationName;
        }

        // Adds a notification handler to the record
        private void addHandler(SBNotificationHandler handler) {
            // The check uses equals: adding the same handler again does nothing, and a single
            // remove takes it out completely.
            if (!mHandlersArray.contains(handler))
                mHandlersArray.add(handler);
        }

        // Removes a notification handler from the record
        private void removeHandler(SBNotificationHandler handler) {
            mHandlersArray.remove(handler);
        }
    }
    //endregion
}
