/*
 * Lists the music folders from the shared MusicDatabase and keeps that list and a refresh button
 * in step with database updates. The folder list is read in onCreate, and the fragment then
 * registers for three named notifications. Update begin and finish toggle the refresh button,
 * while a folder-list change swaps in a new adapter built from a fresh read. Tapping refresh asks
 * the database to update, and tapping a row or either shortcut button hands a folder to the host
 * through the callbacks. The handler stays registered from onCreate until onDestroy.
 */
package com.zenvifen.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemFoldersListFragment extends ListFragment implements SBNotificationCenter.SBNotificationHandler {

	/**
	 * Host hooks: onSetTitle receives the screen title when the fragment starts, and
	 * onMusicFolderSelected receives the folder chosen from a row or a shortcut button.
	 */
	public interface Callbacks {

		public void onSetTitle(String title);

		public void onMusicFolderSelected(MusicItemFolder musicItemFolder);

	}

	private Callbacks mCallbacks;
	/**
	 * Kept as a field so the notification handler and updateUI can enable or disable it after the
	 * view is built.
	 */
	private Button mRefreshButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ArrayList<MusicItemFolder> folders = MusicDatabase.sharedInstance(getActivity()).getAllMusicItemFolders();
		MusicItemFoldersListAdapter adapter = new MusicItemFoldersListAdapter(folders);
		setListAdapter(adapter);
		
		SBNotificationCenter defaultCenter = SBNotificationCenter.defaultCenter();
		// These names must match the strings compared in onHandleNotification; all three are
		// removed together by the single removeHandler call in onDestroy.
		defaultCenter.addHandler("MusicDatabaseUpdateDidBegin", this);
		defaultCenter.addHandler("MusicDatabaseUpdateDidFinish", this);
		defaultCenter.addHandler("MusicDatabaseMusicItemFoldersListDidUpdate", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_music_item_folders_list, container, false);
		
	    mRefreshButton = view.findViewById(R.id.musicItemFoldersList_RefreshButton);
	    // State 2: an update is in progress
	    mRefreshButton.setEnabled(MusicDatabase.sharedInstance(getActivity()).getState() != MusicDatabase.eStateUpdating);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This only starts the update. The button is disabled later by the begin
				// notification, and the list is rebuilt when the folder-list notification arrives.
				MusicDatabase.sharedInstance(getActivity()).update();
			}
		});
	    
	    Button button = view.findViewById(R.id.musicItemFoldersList_MyMusicButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the My Music folder straight from the database, whatever the list
				// currently shows.
				mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getMyMusicMusicItemFolder());
			}
		});
	    
		button = view.findViewById(R.id.musicItemFoldersList_VSMCatalogButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getVSMCatalogMusicItemFolder());
			}
		});
	    
		updateUI();
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The title is set only when a host has already registered callbacks; otherwise this step
		// is skipped.
		if (mCallbacks != null) {
			mCallbacks.onSetTitle(getString(R.string.musicItemList_Library));
		}
	    
		// Re-reads the database state on each start, so the button matches the current state even
		// if it changed while the fragment was stopped.
		updateUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		SBNotificationCenter.defaultCenter().removeHandler(this);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The position indexes the current adapter, which a folder-list notification may have
		// replaced since the view was built.
		MusicItemFolder musicItemFolder = ((MusicItemFoldersListAdapter) getListAdapter()).getItem(position);
		mCallbacks.onMusicFolderSelected(musicItemFolder);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public void onHandleNotification(SBNotification notification) {
		if (notification.getName().equals("MusicDatabaseUpdateDidBegin")) {
			mRefreshButton.setEnabled(false);
		} else if (notification.getName().equals("MusicDatabaseUpdateDidFinish")) {
			mRefreshButton.setEnabled(true);
		} else if (notification.getName().equals("MusicDatabaseMusicItemFoldersListDidUpdate")) {
			ArrayList<MusicItemFolder> folders = MusicDatabase.sharedInstance(getActivity()).getAllMusicItemFolders();
			MusicItemFoldersListAdapter adapter = new MusicItemFoldersListAdapter(folders);
			setListAdapter(adapter);
		}
	}

	/**
	 * Uses the same rule as onCreateView: the button is enabled in every database state except
	 * eStateUpdating.
	 */
	private void updateUI() {
		mRefreshButton.setEnabled(MusicDatabase.sharedInstance(getActivity()).getState() != MusicDatabase.eStateUpdating);
	}

	/**
	 * Builds one row per folder, drawn in one of two forms depending on whether the folder carries
	 * image data.
	 */
	private class MusicItemFoldersListAdapter extends ArrayAdapter<MusicItemFolder> {

	    public MusicItemFoldersListAdapter(ArrayList<MusicItemFolder> musicItemFolders) {
	        // The resource id is zero because getView inflates its own row layout instead of using
	        // ArrayAdapter's default text view.
	        super(getActivity(), 0, musicItemFolders);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        // If we weren't given a view, inflate one
	        if (convertView == null) {
	        	convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_music_item_folder, null);
	        }
	        
	        MusicItemFolder musicItemFolder = getItem(position);
	        
	        // When image data is present, only the image view is filled and the text view is
	        // hidden. A recycled row may come from the other kind, so both branches set the
	        // visibility of both views.
	        if (musicItemFolder.getImageData() != null) {
	        	convertView.findViewById(R.id.musicItemFoldersListItem_TextView).setVisibility(View.INVISIBLE);
	        	ImageView imageView = convertView.findViewById(R.id.musicItemFoldersListItem_ImageView);
	        	imageView.setVisibility(View.VISIBLE);
	        	// The bitmap is decoded from the stored bytes each time the row is bound; nothing
	        	// is cached between calls.
	        	imageView.setImageBitmap(BitmapFactory.decodeByteArray(musicItemFolder.getImageData(), 0, musicItemFolder.getImageData().length));
	        } else {
	        	convertView.findViewById(R.id.musicItemFoldersListItem_ImageView).setVisibility(View.INVISIBLE);
	        	convertView.findViewById(R.id.musicItemFoldersListItem_TextView).setVisibility(View.VISIBLE);
	        	TextView textView = convertView.findViewById(R.id.musicItemFoldersListItem_TitleTextView);
		        textView.setText(musicItemFolder.getTitle());
		        
		        // Attribute 0x40: folder is updating; 0x20: show the item count
		        textView = convertView.findViewById(R.id.musicItemFoldersListItem_UpdatingTextView);
		        textView.setVisibility((musicItemFolder.getAttributes() & MusicItemFolder.eAttributeDisplayUpdatingMessage) != 0 ? View.VISIBLE : View.INVISIBLE);
	            // The count frame is shown only when its attribute bit is set, but the count text
	            // below is filled either way.
	            convertView.findViewById(R.id.musicItemFoldersListItem_ItemCountFrameLayout).setVisibility((musicItemFolder.getAttributes() & MusicItemFolder.eAttributeDisplayItemCount) != 0 ? View.VISIBLE : View.INVISIBLE);
	            textView = convertView.findViewById(R.id.musicItemFoldersListItem_ItemCountTextView);
	            // The count is the size of the folder's item list; for example, a folder holding
	            // 12 items shows "12".
	            textView.setText(Integer.toString(musicItemFolder.getMusicItemsArray().size()));
	        }
	        
	        return convertView;
	    }
	}
}
