/*
 * Collects an email address and a message, saves the address as the user's feedback address, and
 * sends both through VSMWebServices.submitFeedback; the reply arrives in onSubmitFeedbackFinished.
 * During the request, the inputs, submit button and host back navigation are disabled and a
 * progress bar is shown. A success dialog ends the screen through onFinished, while any other
 * result shows a retry dialog that only re-enables the form. Both dialogs are non-cancelable, so
 * their OK button decides the outcome.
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

import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.vsheetmusic.R;

public class FeedbackFragment extends Fragment implements VSMWebServices.SubmitFeedbackCallbacks {

    public interface Callbacks {
        void onSetBackEnabled(boolean enabled);
        void onFinished();
    }

    // ---

    private EditText mEmailAddressEditText;
    private EditText mMessageEditText;
    private Button mSubmitButton;
    private ProgressBar mSubmitProgressBar;
    private Callbacks mCallbacks;

    // ---

    public FeedbackFragment() {
    }

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    // --- Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback,
                container, false);

        // Get views
        mEmailAddressEditText = view.findViewById(R.id.feedback_EmailEditText);
        // Prefilled from the address saved on the last submit, so a returning user need not retype
        // it.
        mEmailAddressEditText.setText(UserData.sharedInstance(getActivity()).getFeedbackEmailAddress());
        mMessageEditText = view.findViewById(R.id.feedback_MessageEditText);
        mSubmitButton = view.findViewById(R.id.feedback_SubmitButton);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The address is saved before the request is sent, so it is kept even when
                // submission fails.
                final String emailAddress = mEmailAddressEditText.getText().toString();
                // Looked up again by ID from the fragment's root view; this is the same widget
                // held in mMessageEditText.
                final String message = ((EditText) getView().findViewById(R.id.feedback_MessageEditText)).getText().toString();

                // Save email address
                UserData.sharedInstance(getActivity()).setFeedbackEmailAddress(emailAddress);

                // Send request
                VSMWebServices.sharedInstance(getActivity()).submitFeedback(emailAddress, message,
                        FeedbackFragment.this);

                // Disable user interface
                mCallbacks.onSetBackEnabled(false);
                mEmailAddressEditText.setEnabled(false);
                mMessageEditText.setEnabled(false);
                mSubmitButton.setEnabled(false);
                mSubmitProgressBar.setVisibility(View.VISIBLE);
            }
        });
        mSubmitProgressBar = view.findViewById(R.id.feedback_SubmitProgressBar);
        // Hidden until a submit is pending; the error dialog hides it again.
        mSubmitProgressBar.setVisibility(View.INVISIBLE);

        return view;
    }

    // --- SubmitFeedbackCallbacks

    @Override
    public void onSubmitFeedbackFinished(int errorCode) {
        // Only eStatusOK counts as success; every other code takes the error path.
        if (errorCode == VSMWebServices.eStatusOK) {

            // Show success
            new AlertDialog.Builder(getActivity())
                    .setMessage("Feedback was submitted successfully!")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCallbacks.onSetBackEnabled(true);
                                    mCallbacks.onFinished();
                                }
                            })
                    .setCancelable(false)
                    .show();

        } else {

            // Show error
            new AlertDialog.Builder(getActivity())
                    .setMessage("Feedback was not able to be submitted, please check your network connection and try again.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Restores the form with the typed text intact, so the user
                                    // can resend without retyping.
                                    mCallbacks.onSetBackEnabled(true);
                                    mEmailAddressEditText.setEnabled(true);
                                    mMessageEditText.setEnabled(true);
                                    mSubmitButton.setEnabled(true);
                                    mSubmitProgressBar.setVisibility(View.INVISIBLE);
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    // --- Callbacks

    public void setCallbacks(Callbacks callbacks) {
        // Required before submitting, because the click handler and both dialogs call it without a
        // null check.
        mCallbacks = callbacks;
    }
}
