/*
 * Builds a settings screen that reads two preferences from the shared UserData and writes user
 * changes straight back. A checkbox saves auto sync on every toggle. A seek bar maps inversely
 * onto a PDF vertical scroll duration and saves only when the user releases the thumb.
 */
package com.zenvifen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        final UserData userData = UserData.sharedInstance(getActivity());

        CheckBox synchCheckBox = view.findViewById(R.id.settings_SynchCheckBox);
        synchCheckBox.setChecked(userData.getIsAutoSyncOn());
        synchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userData.setIsAutoSyncOn(isChecked);
            }
        });

        SeekBar verticalScrollSpeedSeekBar = view.findViewById(R.id.settings_VerticalScrollingSpeedSeekBar);
        // The range 0 to 179 maps to durations from 2.0 down to 0.21 through duration = 2.0 -
        // progress / 100. The next line inverts this: a duration of 1.5 gives progress 50, and the
        // int cast truncates, so 1.505 gives 49.
        verticalScrollSpeedSeekBar.setMax(179);
        verticalScrollSpeedSeekBar.setProgress((int)((2.0f - userData.getPDFVerticalScrollDuration()) * 100.0));
        verticalScrollSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release, so a drag writes one value instead of one per progress
                // step.
                userData.setPDFVerticalScrollDuration(2.0f - seekBar.getProgress() / 100.0f);
            }
        });

        return view;
    }
}
