/*
 * Shows a confirmation view for one music item; pressing its confirm button removes that item's ID
 * from the user's owned items and tells the host it is finished. The ID travels through the
 * fragment arguments from newInstance to onCreateView.
 */
package com.zenvifen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

public class DeauthorizeItemFragment extends Fragment {

    public interface Callbacks {
        void onFinished();
    }

    // ---

    private static final String sMusicItemIDKey = "musicItemID";

    // ---

    private Callbacks mCallbacks;
    private String mItemID;

    // ---

    public DeauthorizeItemFragment() {
    }

    /**
     * The ID is stored in the arguments bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static DeauthorizeItemFragment newInstance(String musicItemID) {
        final Bundle args = new Bundle();
        args.putString(sMusicItemIDKey, musicItemID);
        final DeauthorizeItemFragment deauthorizeItemFragment = new DeauthorizeItemFragment();
        deauthorizeItemFragment.setArguments(args);
        return deauthorizeItemFragment;
    }

    // --- Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.fragment_deauthorize_item,
                container, false);

        // Get arguments
        mItemID = getArguments().getString(sMusicItemIDKey);

        // Set up view
        view.findViewById(R.id.deauthorizeItem_ConfirmButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Remove owned item ID
                        UserData.sharedInstance(getActivity()).removeOwnedItemID(mItemID);

                        // Finish
                        mCallbacks.onFinished();
                    }
                }
        );

        return view;
    }

    // --- Accessors

    public void setCallbacks(Callbacks callbacks) {
        // Required before the user confirms, as the click handler calls onFinished without a null
        // check.
        mCallbacks = callbacks;
    }
}
