/*
 * Runs a member login through VSMWebServices and turns the numeric result into either saved
 * credentials or a blocking alert. perform records the email and password, starts the request with
 * this object as its callback, and disables the caller's UI. onMemberLoginFinished later reads
 * those saved fields, so perform must come first. Through MemberLoginUIHelperCallbacks the caller
 * either re-enables its UI when an alert is dismissed or learns that the flow ended, with renew
 * true when the user agrees to renew an expired membership.
 */
package com.zenvifen.uihelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;

public class MemberLoginUIHelper implements VSMWebServices.MemberLoginCallbacks {
    public interface MemberLoginUIHelperCallbacks {
        /**
         * perform sends false when a request starts; each alert button except renewal's Yes sends
         * true.
         */
        void onUpdateUI(boolean enabled);
        /**
         * renew is false after a successful login (code 0) and true when the user picks Yes on the
         * expired-membership alert.
         */
        void onFinished(boolean renew);
    }

    private Context mContext;
    /**
     * Kept from perform until the result arrives so the handler can store them.
     */
    private String mEmailAddress;
    private String mPassword;
    private MemberLoginUIHelperCallbacks mCallbacks;

    public MemberLoginUIHelper(Context context, MemberLoginUIHelperCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    @Override
    public void onMemberLoginFinished(int res, String expiryDate) {
        // Handled codes are 0, 1 and 3 to 6. Any other code does nothing, so the UI stays disabled
        // from perform. On 0 no alert is shown and onUpdateUI is not called again; the caller
        // moves on through onFinished.
        if (res == 0) {
            UserData.sharedInstance(mContext).setMemberEmailAddressPassword(mEmailAddress, mPassword);
            mCallbacks.onFinished(false);
        }
        else if (res == 3) {
            //  Invalid E-mail Address
            UserData.sharedInstance(mContext).setMemberEmailAddressPassword(mEmailAddress, "");
            // For codes 3 to 6 the email address is kept but the stored password is set to an
            // empty string before the alert appears.
            new AlertDialog.Builder(mContext)
                    .setMessage("The e-mail address is not correct.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallbacks.onUpdateUI(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else if (res == 4) {
            //  E-mail Address Not Found
            UserData.sharedInstance(mContext).setMemberEmailAddressPassword(mEmailAddress, "");
            new AlertDialog.Builder(mContext)
                    .setMessage("The e-mail address is not found in the database.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallbacks.onUpdateUI(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else if (res == 5) {
            //  Password does not match E-mail Address
            UserData.sharedInstance(mContext).setMemberEmailAddressPassword(mEmailAddress, "");
            new AlertDialog.Builder(mContext)
                    .setMessage("The password does not match the e-mail address.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallbacks.onUpdateUI(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else if (res == 6) {
            //  Membership Expired
            UserData.sharedInstance(mContext).setMemberEmailAddressPassword(mEmailAddress, "");
            // An empty expiryDate gets the same connection message as code 1; a non-empty date is
            // shown and renewal is offered.
            if (expiryDate.length() > 0) {
                new AlertDialog.Builder(mContext)
                        .setMessage("Your Membership expired on " + expiryDate + ".  Would you like to renew now?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Yes ends the flow with renew true; No only re-enables the UI.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCallbacks.onFinished(true);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCallbacks.onUpdateUI(true);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            else {
                new AlertDialog.Builder(mContext)
                        .setMessage("Unable to validate membership at this time.  Please check your internet connection and try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCallbacks.onUpdateUI(true);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        else if (res == 1) {
            // Unlike codes 3 to 6, code 1 leaves the stored credentials untouched.
            new AlertDialog.Builder(mContext)
                    .setMessage("Unable to validate membership at this time.  Please check your internet connection and try again.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallbacks.onUpdateUI(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    public void perform(String emailAddress, String password) {
        mEmailAddress  = emailAddress;
        mPassword = password;

        // This object receives the result through onMemberLoginFinished.
        VSMWebServices.sharedInstance(mContext).memberLogin(mEmailAddress, mPassword, this);
        // The UI is disabled right after the request is issued. It is re-enabled only from an
        // alert button.
        mCallbacks.onUpdateUI(false);
    }
}
