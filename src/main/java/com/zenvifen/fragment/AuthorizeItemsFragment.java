/*
 * Lets the user enter an order number and sends it to VSMWebServices.authorizeItems; the reply
 * arrives in onAuthorizeItemsFinished. On success, the returned catalog item IDs are turned into a
 * music item folder and recorded as owned. While a request is pending, the text field, submit
 * button and host back navigation are disabled and a progress bar is shown. Every dialog is
 * non-cancelable, so its OK button is the only way out: it either finishes with the folder or
 * re-enables the form. The host must supply Callbacks through setCallbacks before the user can
 * submit, because the handlers call it without a null check.
 */
package com.zenvifen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.vsheetmusic.R;

public class AuthorizeItemsFragment extends Fragment implements VSMWebServices.AuthorizeItemsCallbacks {

    /**
     * Implemented by the host: onSetBackEnabled locks or unlocks back navigation around a request,
     * and onFinished receives the created folder once the user has dismissed any warning.
     */
    public interface Callbacks {
        void onSetBackEnabled(boolean enabled);
        void onFinished(MusicItemFolder musicItemFolder);
    }

    // ---

    private EditText mEditText;
    private Button mSubmitButton;
    private ProgressBar mSubmitProgressBar;
    private Callbacks mCallbacks;

    // ---

    public AuthorizeItemsFragment() {
    }

    public static AuthorizeItemsFragment newInstance() {
        return new AuthorizeItemsFragment();
    }

    // --- Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_authorize_items,
                container, false);

        // Get views
        mEditText = view.findViewById(R.id.authorizeItems_EditText);
        mSubmitButton = view.findViewById(R.id.authorizeItems_SubmitButton);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is upper-cased here and again when the folder is named, so the two
                // agree; typing "ab12" sends "AB12" and later names the folder "Order AB12".
                final String orderNumber = mEditText.getText().toString().toUpperCase();

                // Send request
                VSMWebServices.sharedInstance(getActivity()).authorizeItems(orderNumber, AuthorizeItemsFragment.this);

                // Disable user interface
                mCallbacks.onSetBackEnabled(false);
                // The field stays disabled until a reply arrives, so the text read again in
                // onAuthorizeItemsFinished is still the order number that was sent.
                mEditText.setEnabled(false);
                mSubmitButton.setEnabled(false);
                mSubmitProgressBar.setVisibility(View.VISIBLE);
            }
        });
        mSubmitProgressBar = view.findViewById(R.id.authorizeItems_SubmitProgressBar);
        // Starts hidden; it is shown only while a request is pending and hidden again by the OK
        // buttons of the retry dialogs.
        mSubmitProgressBar.setVisibility(View.INVISIBLE);

        return view;
    }
    
    // --- AuthorizeItemsCallbacks

    @Override
    public void onAuthorizeItemsFinished(int errorCode, final String[] vsmCatalogItemIDs) {
        // Zero leads to folder creation, while 2 and 1 each show their own dialog whose OK button
        // restores the form for another try.
        if (errorCode == 0) {

            // Create music item folder
            final String folderName = "Order " + mEditText.getText().toString().toUpperCase();
            // The folder holds only the IDs the database can place; the dialog shown for a null
            // result says the order has no displayable items.
            final MusicItemFolder musicItemFolder = MusicDatabase.sharedInstance(getActivity())
                    .createMusicItemFolderForOrderWithVSMCatalogItemIDs(folderName, vsmCatalogItemIDs);

            // Ownership is recorded only when a folder was created, and then for every returned
            // ID, including any the folder could not hold.
            if (musicItemFolder != null) {

                // Set owned item IDs
                UserData.sharedInstance(getActivity()).addOwnedItemIDs(vsmCatalogItemIDs);

                // Check if all items were added to the folder
                if (musicItemFolder.getMusicItemsArray().size() < vsmCatalogItemIDs.length) {

                    // Show error
                    new AlertDialog.Builder(getActivity())
                            .setMessage("This order contains some items that cannot be displayed in this application.")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The partial and full success paths end with the same
                                            // two calls; for example, 5 returned IDs with 3 in the
                                            // folder first show the warning, then finish with the
                                            // 3-item folder.
                                            mCallbacks.onSetBackEnabled(true);
                                            mCallbacks.onFinished(musicItemFolder);
                                        }
                                    })
                            .setCancelable(false)
                            .show();

                } else {

                    // Finished
                    mCallbacks.onSetBackEnabled(true);
                    mCallbacks.onFinished(musicItemFolder);
                }

            } else {

                // Show error
                new AlertDialog.Builder(getActivity())
                        .setMessage("This order does not contain any items that can be displayed in this application.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No folder is passed on here; re-enabling the form lets
                                        // the user correct the number and submit again.
                                        mCallbacks.onSetBackEnabled(true);
                                        mEditText.setEnabled(true);
                                        mSubmitButton.setEnabled(true);
                                        mSubmitProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }

        } else if (errorCode == 2) {

            // Show invalid order number error
            new AlertDialog.Builder(getActivity())
                    .setMessage("The receipt/order number was not found in the database.  Please verify and try again.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCallbacks.onSetBackEnabled(true);
                                    mEditText.setEnabled(true);
                                    mSubmitButton.setEnabled(true);
                                    mSubmitProgressBar.setVisibility(View.INVISIBLE);
                                }
                            })
                    .setCancelable(false)
                    .show();
            
        } else if (errorCode == 1) {

            // Show error
            new AlertDialog.Builder(getActivity())
                    .setMessage("Unable to authorize items at this time.  Please check your internet connection and try again.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCallbacks.onSetBackEnabled(true);
                                    mEditText.setEnabled(true);
                                    mSubmitButton.setEnabled(true);
                                    mSubmitProgressBar.setVisibility(View.INVISIBLE);
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }
    
    // --- Accessors

    public void setCallbacks(Callbacks callbacks) {
        // Must be set before the view is shown to the user, since every handler above calls it
        // directly.
        mCallbacks = callbacks;
    }
}
