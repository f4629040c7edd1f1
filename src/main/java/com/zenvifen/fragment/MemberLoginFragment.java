/*
 * Shows a login form prefilled with the stored member email and password, and hands the actual
 * login to MemberLoginUIHelper, which reports back through onUpdateUI and onFinished. onUpdateUI
 * locks or unlocks the form and host back navigation around a pending login. onFinished re-enables
 * back navigation before passing the result to the host. The become-a-member button skips login
 * entirely and finishes with true.
 */
package com.zenvifen.fragment;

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
import com.zenvifen.uihelper.MemberLoginUIHelper;
import com.zenvifen.vsheetmusic.R;

public class MemberLoginFragment extends Fragment implements MemberLoginUIHelper.MemberLoginUIHelperCallbacks {

    /**
     * The onFinished flag tells the host whether the user chose to become a member rather than log
     * in.
     */
    public interface Callbacks {
        void onSetBackEnabled(boolean enabled);
        void onFinished(boolean becomeAMember);
    }

    // ---

    private MemberLoginUIHelper mMemberLoginUIHelper;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private ProgressBar mLoginProgressBar;
    private Button mBecomeAMemberButton;
    private Callbacks mCallbacks;

    // ---

    public MemberLoginFragment() {
    }

    public static MemberLoginFragment newInstance() {
        return new MemberLoginFragment();
    }

    // --- Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_member_login,
                container, false);

        // Get views
        mEmailEditText = view.findViewById(R.id.memberLogin_EmailEditText);
        // Both fields are filled from UserData, so a stored login can be resubmitted with a single
        // tap.
        mEmailEditText.setText(UserData.sharedInstance(getActivity()).getMemberEmailAddress());
        mPasswordEditText = view.findViewById(R.id.memberLogin_PasswordEditText);
        mPasswordEditText.setText(UserData.sharedInstance(getActivity()).getMemberPassword());
        mLoginButton = view.findViewById(R.id.memberLogin_LoginButton);
        // The helper owns the request and the enabled/disabled transitions; this listener only
        // passes on the current field text.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Perform member login
                mMemberLoginUIHelper.perform(
                        mEmailEditText.getText().toString(),
                        mPasswordEditText.getText().toString());
            }
        });
        mLoginProgressBar = view.findViewById(R.id.memberLogin_LoginProgressBar);
        mLoginProgressBar.setVisibility(View.INVISIBLE);
        mBecomeAMemberButton = view.findViewById(R.id.memberLogin_BecomeAMemberButton);
        mBecomeAMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finish
                mCallbacks.onFinished(true);
            }
        });

        // Initialize member login UI helper
        mMemberLoginUIHelper = new MemberLoginUIHelper(getActivity(), this);

        // By this point the helper exists, so login clicks can reach perform, and every view its
        // onUpdateUI callbacks touch has been assigned.
        return view;
    }

    // --- MemberLoginUIHelperCallbacks

    @Override
    public void onUpdateUI(boolean enabled) {

        // Update user interface
        mCallbacks.onSetBackEnabled(enabled);
        mEmailEditText.setEnabled(enabled);
        mPasswordEditText.setEnabled(enabled);
        mLoginButton.setEnabled(enabled);
        // The progress bar is the inverse of the form: it is visible only while input is disabled.
        mLoginProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        mBecomeAMemberButton.setEnabled(enabled);
    }

    /**
     * Back navigation is re-enabled first, because the helper may finish while the form is still
     * locked.
     */
    @Override
    public void onFinished(boolean becomeAMember) {

        // Enable back button
        mCallbacks.onSetBackEnabled(true);

        // Finish
        mCallbacks.onFinished(becomeAMember);
    }

    // --- Accessors

    public void setCallbacks(Callbacks callbacks) {
        // Required before any login or become-a-member click, since both paths call the host
        // without a null check.
        mCallbacks = callbacks;
    }
}
