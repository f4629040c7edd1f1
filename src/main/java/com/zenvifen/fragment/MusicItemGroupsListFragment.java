/*
 * Shows the menu of ways to browse a set of music items: all items, or grouped by composer, genre,
 * instrument, price, publication date, rating, skill level or title. The items are loaded once in
 * onCreate from the unique IDs in the fragment arguments and kept in mMusicItemsArray. A tap on
 * the first row hands that whole list to the host. Any other row hands over its position as the
 * group number, along with the row title and the same list, so the row order must match the group
 * numbers.
 */
package com.zenvifen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemGroupsListFragment extends ListFragment {
	
	/**
	 * Host hooks: the title shown on start, the root and folder shortcuts, a chosen grouping, and
	 * the all-items choice.
	 */
	public interface Callbacks {

		public void onSetTitle(String title);

		public void onRootSelected();

		public void onMusicFolderSelected(MusicItemFolder musicItemFolder);

		public void onMusicItemGroupSelected(int group, String groupTitle, ArrayList<MusicItem> musicItemsArray);
		
		public void onMusicItemsSelected(String title, ArrayList<MusicItem> musicItemsArray);

	}

	private Callbacks mCallbacks;
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";
	public static final int eMaximumMusicItemCountForDisplayingAll = 20;
	private String mGroupTitle;
	/**
	 * The whole set of items, resolved once in onCreate; every callback receives this same list
	 * instance.
	 */
	private ArrayList<MusicItem> mMusicItemsArray;

	/**
	 * Stores the title and item IDs as arguments for onCreate to read back. The ID array is
	 * written with putSerializable and read with getStringArray.
	 */
	public static MusicItemGroupsListFragment newInstance(String groupTitle, String[] uniqueIDsStringArray) {
		Bundle args = new Bundle();
		args.putString(sMusicItemGroupTitleKey, groupTitle);
		args.putSerializable(sMusicItemUniqueIDsStringArrayKey, uniqueIDsStringArray);

		MusicItemGroupsListFragment fragment = new MusicItemGroupsListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mGroupTitle = args.getString(sMusicItemGroupTitleKey);
		String[] uniqueIDsStringArray = args.getStringArray(sMusicItemUniqueIDsStringArrayKey);
		mMusicItemsArray = MusicDatabase.sharedInstance(getActivity()).getMusicItemsWithUniqueIDs(uniqueIDsStringArray);
        // List positions double as group numbers; position 0 shows all items
        ArrayList<String> titles = new ArrayList<String>();
        // The order here fixes the group numbers. For example, position 4 is Prices, which is
        // passed to the host as group 4 when tapped.
        titles.add(getString(R.string.musicItemGroupTitle_AllItems));
        titles.add(getString(R.string.musicItemGroupTitle_Composers));
        titles.add(getString(R.string.musicItemGroupTitle_Genres));
        titles.add(getString(R.string.musicItemGroupTitle_Instruments));
        titles.add(getString(R.string.musicItemGroupTitle_Prices));
        titles.add(getString(R.string.musicItemGroupTitle_PublicationDates));
        titles.add(getString(R.string.musicItemGroupTitle_Ratings));
        titles.add(getString(R.string.musicItemGroupTitle_SkillLevels));
        titles.add(getString(R.string.musicItemGroupTitle_Titles));
        MusicItemGroupsListAdapter adapter = new MusicItemGroupsListAdapter(titles);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_music_item_groups_list, container, false);
	    
	    Button button = view.findViewById(R.id.musicItemGroupsList_RootButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onRootSelected();
			}
	    });
	    
	    button = view.findViewById(R.id.musicItemGroupsList_MyMusicButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getMyMusicMusicItemFolder());
			}
	    });
	    
	    button = view.findViewById(R.id.musicItemGroupsList_VSMCatalogButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getVSMCatalogMusicItemFolder());
			}
	    });
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The title is set only when callbacks are already registered at start.
		if (mCallbacks != null) {
			mCallbacks.onSetTitle(mGroupTitle);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The position is compared against the all-items group number, and the title passed is the
		// same string resource shown in that row.
		if (position == MusicItem.eMusicItemsGroupAllItems) {
			mCallbacks.onMusicItemsSelected(getString(R.string.musicItemGroupTitle_AllItems), mMusicItemsArray);
		} else {
			String musicItemGroupTitle = ((MusicItemGroupsListAdapter) getListAdapter()).getItem(position);
			// The row position itself is passed as the group number, relying on the title order
			// built in onCreate.
			mCallbacks.onMusicItemGroupSelected(position, musicItemGroupTitle, mMusicItemsArray);
		}
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Plain rows, each showing only its group title.
	 */
	private class MusicItemGroupsListAdapter extends ArrayAdapter<String> {

	    public MusicItemGroupsListAdapter(ArrayList<String> titles) {
	        super(getActivity(), 0, titles);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        if (convertView == null) {
	        	convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_music_item_group, null);
	        }
	        
	        String musicItemGroupTitle = getItem(position);
	        
	        TextView textView = convertView.findViewById(R.id.musicItemGroupListItem_TextView);
	        textView.setText(musicItemGroupTitle);
	    	
	        return convertView;
	    }
	}
}
