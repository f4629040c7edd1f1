/*
 * Splits a set of music items into headings for one chosen grouping, such as composer, genre,
 * price band or title initial, and lists those headings with item counts. The item IDs and the
 * group number come from the fragment arguments. onCreate loads the items, picks a map whose
 * ordering suits the group, fills it through addMusicItemToMap, and builds the adapter from the
 * map keys. The adapter and the click handler both look headings up in that same map, so its keys
 * are the list rows. A tap passes the heading's items and a display title to the host.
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class MusicItemGroupItemsListFragment extends ListFragment {
	
	/**
	 * Host hooks: the title shown on start, the root and folder shortcuts, and the items chosen
	 * under one heading.
	 */
	public interface Callbacks {

		public void onSetTitle(String title);

		public void onRootSelected();

		public void onMusicFolderSelected(MusicItemFolder musicItemFolder);

		public void onMusicItemsSelected(String title, ArrayList<MusicItem> musicItemsArray);

	}

	private Callbacks mCallbacks;
    private static final String sMusicItemGroupKey = "musicItemGroup";
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";
	private String mGroupTitle;
	// Groups: 1 composer, 2 genre, 3 instrument, 4 price, 5 publication date, 6 rating, 7 skill, 8 title
	private int mGroup;
	/**
	 * Maps each heading to the items under it. Its key order is the row order: sorted first-seen
	 * order for price and publication date, and case-insensitive alphabetical order for every
	 * other group.
	 */
	private AbstractMap<String, ArrayList<MusicItem>> mItemsMap;

	/**
	 * Packs the group number, title and item IDs into the arguments, which onCreate reads back.
	 */
	public static MusicItemGroupItemsListFragment newInstance(int group, String groupTitle, String[] uniqueIDsStringArray) {
		Bundle args = new Bundle();
		args.putInt(sMusicItemGroupKey, group);
		args.putString(sMusicItemGroupTitleKey, groupTitle);
		args.putSerializable(sMusicItemUniqueIDsStringArrayKey, uniqueIDsStringArray);

		MusicItemGroupItemsListFragment fragment = new MusicItemGroupItemsListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mGroup = args.getInt(sMusicItemGroupKey);
		mGroupTitle = args.getString(sMusicItemGroupTitleKey);
		String[] uniqueIDsStringArray = args.getStringArray(sMusicItemUniqueIDsStringArrayKey);
		ArrayList<MusicItem> musicItemsArray = MusicDatabase.sharedInstance(getActivity()).getMusicItemsWithUniqueIDs(uniqueIDsStringArray);
		
		// Price and date headings are not alphabetical. The items are sorted first, and a
		// LinkedHashMap keeps the headings in the order they are first met: the cheapest band
		// first for price, the newest band first for date.
		if (mGroup == MusicItem.eMusicItemsGroupPrice) {
			Collections.sort(musicItemsArray, new MusicItem.PriceAscendingComparator());
	        mItemsMap = new LinkedHashMap<String, ArrayList<MusicItem>>();
		} else if (mGroup == MusicItem.eMusicItemsGroupPubDate) {
			Collections.sort(musicItemsArray, new MusicItem.PubDateDescendingComparator());
	        mItemsMap = new LinkedHashMap<String, ArrayList<MusicItem>>();
		} else {
			// Case-insensitive keys merge headings that differ only in case, so "jazz" and "Jazz"
			// become one row. The TreeMap keeps the spelling of whichever key was added first.
			mItemsMap = new TreeMap<String, ArrayList<MusicItem>>(String.CASE_INSENSITIVE_ORDER);
		}
		
		// Seconds since the epoch, taken once so every item is aged against the same instant.
		int utcNow = (int) (System.currentTimeMillis() / 1000);
		for (MusicItem musicItem : musicItemsArray) {
			switch (mGroup) {
			case MusicItem.eMusicItemsGroupComposer: {
				String headingString = musicItem.getComposer();
				// An item with an empty composer gets no heading and so appears under no row.
				if (headingString.length() > 0) {
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupGenre: {
				String genres = musicItem.getGenres();
				// Genres are split on commas and trimmed, so "Jazz, Blues" gives "Jazz" and "Blues".
				// Empty genres get no heading.
				String[] headingStrings = genres.split(",");
				for (String headingString : headingStrings) {
					headingString = headingString.trim();
					if (headingString.length() > 0) {
						addMusicItemToMap(headingString, musicItem);
					}
				}
				break;
			}
			case MusicItem.eMusicItemsGroupInstrument: {
				// The whole instruments string is a single heading, unlike genres, which are
				// split.
				String headingString = musicItem.getInstruments();
				if (headingString.length() > 0) {
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupPrice: {
				int priceInCents = musicItem.getPriceInCents();
				// Items carrying the invalid-price marker are left out. For example, 450 cents is
				// not below 400 but is below 500, so it falls in "$4.00 - $4.99". Zero is "Free",
				// and 3000 or more falls in the top band.
				if (priceInCents != MusicItem.ePriceInCentsNotValild) {
					String headingString;
					if (priceInCents == 0) {
						headingString = "Free";
					} else if (priceInCents < 300) {
						headingString = "$0.01 - $2.99";
					} else if (priceInCents < 400) {
						headingString = "$3.00 - $3.99";
					} else if (priceInCents < 500) {
						headingString = "$4.00 - $4.99";
					} else if (priceInCents < 600) {
						headingString = "$5.00 - $5.99";
					} else if (priceInCents < 700) {
						headingString = "$6.00 - $6.99";
					} else if (priceInCents < 1000) {
						headingString = "$7.00 - $9.99";
					} else if (priceInCents < 1500) {
						headingString = "$10.00 - $14.99";
					} else if (priceInCents < 2000) {
						headingString = "$15.00 - $19.99";
					} else if (priceInCents < 3000) {
						headingString = "$20.00 - $29.99";
					} else {
						headingString = "$30.00 and over";
					}
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupPubDate: {
				int pubDate = musicItem.getPubDate();
				if (pubDate != MusicItem.ePubDateNotValid) {
					String headingString;
					int secondsAgo = utcNow - pubDate;
					// The limits are 30, 90 and 360 days in seconds: 2,592,000, 7,776,000 and
					// 31,104,000. An item published 45 days ago is 3,888,000 seconds old and lands
					// in "Last 2-3 months". A pubDate later than now gives a negative age and
					// falls in "Last month".
					if (secondsAgo < 30 * 24 * 60 * 60) {
						headingString = "Last month";
					} else if (secondsAgo < 90 * 24 * 60 * 60) {
						headingString = "Last 2-3 months";
					} else if (secondsAgo < 360 * 24 * 60 * 60) {
						headingString = "Last 4-12 months";
					} else {
						headingString = "Over 12 months";
					}
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupRating: {
				// Only positive ratings get a heading, and the rating as text is the key, so 4
				// becomes "4".
				if (musicItem.getRating() > 0) {
					addMusicItemToMap(Integer.toString(musicItem.getRating()), musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupSkillLevel: {
				String headingString = musicItem.getSkill();
				if (headingString.length() > 0) {
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			case MusicItem.eMusicItemsGroupTitle: {
				String fullTitle = musicItem.getTitle();
				if (fullTitle.length() > 0) {
					// The heading is the first character, and the case-insensitive map puts titles
					// starting with "a" and "A" under one row.
					String headingString = fullTitle.substring(0, 1);
					addMusicItemToMap(headingString, musicItem);
				}
				break;
			}
			}
		}
		
		// The adapter holds a copy of the keys in map order, and each row is mapped back to its
		// items through mItemsMap.
		MusicItemGroupItemsListAdapter adapter = new MusicItemGroupItemsListAdapter(new ArrayList<String>(mItemsMap.keySet()));
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_music_item_group_items_list, container, false);
	    
	    Button button = view.findViewById(R.id.musicItemGroupItemsList_RootButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onRootSelected();
			}
	    });
	    
	    button = view.findViewById(R.id.musicItemGroupItemsList_MyMusicButton);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getMyMusicMusicItemFolder());
			}
	    });
	    
	    button = view.findViewById(R.id.musicItemGroupItemsList_VSMCatalogButton);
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

		if (mCallbacks != null) {
			mCallbacks.onSetTitle(mGroupTitle);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		
		// The title sent to the host depends on the group. Rating "1" becomes "1 Star" and "3"
		// becomes "3 Stars", a title initial "B" becomes "Titles - B", and the other groups use
		// the heading as is.
		String key = ((MusicItemGroupItemsListAdapter) getListAdapter()).getItem(position);
		String title = null;
		switch (mGroup) {
			case MusicItem.eMusicItemsGroupComposer:
			case MusicItem.eMusicItemsGroupGenre:
			case MusicItem.eMusicItemsGroupInstrument:
			case MusicItem.eMusicItemsGroupPrice:
			case MusicItem.eMusicItemsGroupPubDate:
			case MusicItem.eMusicItemsGroupSkillLevel:
	            title = key;
				break;
			case MusicItem.eMusicItemsGroupRating:
	            title = key.equals("1") ? "1 Star" : key + " Stars";
				break;
			case MusicItem.eMusicItemsGroupTitle:
	            title = "Titles - " + key;
				break;
		}
		// This is the list stored in mItemsMap itself, as returned by get.
		ArrayList<MusicItem> musicItemsArray = mItemsMap.get(key);
		mCallbacks.onMusicItemsSelected(title, musicItemsArray);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Each row shows the heading text formatted for the group, plus an item count read from
	 * mItemsMap.
	 */
	private class MusicItemGroupItemsListAdapter extends ArrayAdapter<String> {

	    public MusicItemGroupItemsListAdapter(ArrayList<String> keys) {
	        super(getActivity(), 0, keys);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        if (convertView == null) {
	        	convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_music_item_group_item, null);
	        }
	        
	        String key = getItem(position);
	        ArrayList<MusicItem> musicItemsArray = mItemsMap.get(key);
	        
	        TextView textView = convertView.findViewById(R.id.musicItemGroupItemsListItem_HeadingTextView);
			switch (mGroup) {
				case MusicItem.eMusicItemsGroupComposer:
				case MusicItem.eMusicItemsGroupGenre:
				case MusicItem.eMusicItemsGroupInstrument:
				case MusicItem.eMusicItemsGroupPrice:
				case MusicItem.eMusicItemsGroupPubDate:
				case MusicItem.eMusicItemsGroupSkillLevel:
		            textView.setText(key);
					break;
				case MusicItem.eMusicItemsGroupRating:
		            textView.setText(key.equals("1") ? "1 Star" : key + " Stars");
					break;
				case MusicItem.eMusicItemsGroupTitle:
		            // The row heading uses a colon, as in "Titles: B", while the title sent on a
		            // tap uses a dash.
		            textView.setText("Titles: " + key);
					break;
			}
	        
	        textView = convertView.findViewById(R.id.musicItemGroupItemsListItem_DetailTextView);
            // The count text is pluralised: 1 gives "1 item" and 5 gives "5 items".
            textView.setText(musicItemsArray.size() == 1 ? "1 item" : Integer.toString(musicItemsArray.size()) + " items");
	    	
	        return convertView;
	    }
	}

	/**
	 * Appends the item to the list for the key, creating that list on first use. The put is what
	 * stores a newly created list. For an existing key it stores the same list again, which leaves
	 * a LinkedHashMap's order unchanged, so price and date headings stay in first-seen order.
	 */
	private void addMusicItemToMap(String key, MusicItem musicItem) {
		
		ArrayList<MusicItem> musicItemsArray = mItemsMap.get(key);
		if (musicItemsArray == null) {
			musicItemsArray = new ArrayList<MusicItem>();
		}
		musicItemsArray.add(musicItem);
		mItemsMap.put(key, musicItemsArray);
	}
}
