/*
 * Shows the signed-in member's email and lets the member toggle auto sync or log out. Each view is
 * filled from the shared UserData when the view is built. The check box writes every change
 * straight back to that same object. The logout button clears the member there, then tells the
 * host through the callbacks that this screen is finished.
 */
package com.zenvifen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

public class MemberStatusFragment extends Fragment {

	/**
	 * Implemented by the host to learn that the member has logged out and this screen can close.
	 */
	public interface Callbacks {
		void onFinished();
	}

	private Callbacks mCallbacks;

	public static MemberStatusFragment newInstance() {
		return new MemberStatusFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_member_status, container, false);
		final UserData userData = UserData.sharedInstance(getActivity());
		
		TextView textView = view.findViewById(R.id.memberStatus_EmailTextView);
		textView.setText(userData.getMemberEmailAddress());

		CheckBox checkBox = view.findViewById(R.id.memberStatus_SynchCheckBox);
		checkBox.setChecked(userData.getIsAutoSyncOn());
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userData.setIsAutoSyncOn(isChecked);
			}
		});

		View button = view.findViewById(R.id.memberStatus_LogoutButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logout is recorded before onFinished runs, so the host already sees the
				// logged-out state when it reacts.
				userData.memberDidLogout();
				mCallbacks.onFinished();
			}
		});
		
		return view;
	}

	/**
	 * The logout handler calls mCallbacks directly, so this must be set before that button can be
	 * tapped.
	 */
	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

}
