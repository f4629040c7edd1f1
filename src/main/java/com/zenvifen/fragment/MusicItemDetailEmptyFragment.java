package com.zenvifen.fragment;

import androidx.fragment.app.Fragment;

/**
 * Fills the detail pane until an item is chosen; it shows nothing.
 */
public class MusicItemDetailEmptyFragment extends Fragment {
}
