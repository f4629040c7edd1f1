/*
 * Shows one titled group of music items as a list and hands every navigation choice to a host
 * through the Callbacks interface. In onCreate the fragment turns the unique IDs in its arguments
 * into MusicItem objects through the shared MusicDatabase and binds them to rows with the inner
 * MusicItemsListAdapter. It also subscribes to two UserData notifications there, and unsubscribes
 * in onDestroy. Each notification redraws the visible rows, so their price labels follow
 * membership and ownership changes. onStart skips the title when no callbacks are set, but the
 * button and row handlers call mCallbacks directly, so setCallbacks has to run before the user can
 * touch the screen.
 */
package com.zenvifen.fragment;

import android.graphics.Color;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.MusicItemFolder;
import com.zenvifen.model.UserData;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class MusicItemsListFragment extends ListFragment implements SBNotificationCenter.SBNotificationHandler {
    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String sMusicItemGroupTitleKey = "musicItemGroupTitle";
    private static final String sMusicItemUniqueIDsStringArrayKey = "musicItemUniqueIDsStringArray";

    private Callbacks mCallbacks;
    private String mGroupTitle;
    /**
     * Holds the items looked up in onCreate. The adapter is built over this same list, so row
     * positions index into it.
     */
    private ArrayList<MusicItem> mMusicItemsArray;

    public static MusicItemsListFragment newInstance(String musicItemGroupTitle, String[] musicItemUniqueIDsStringArray) {
        Bundle args = new Bundle();
        args.putString(sMusicItemGroupTitleKey, musicItemGroupTitle);
        // The String[] goes in as a Serializable and is read back with getStringArray, which works
        // because the stored value is a String[].
        args.putSerializable(sMusicItemUniqueIDsStringArrayKey, musicItemUniqueIDsStringArray);

        MusicItemsListFragment fragment = new MusicItemsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mGroupTitle = args.getString(sMusicItemGroupTitleKey);

        String[] uniqueIDs = args.getStringArray(sMusicItemUniqueIDsStringArrayKey);
        MusicDatabase musicDatabase = MusicDatabase.sharedInstance(getActivity());
        // The lookup runs once per fragment instance. The list is not rebuilt later when
        // notifications arrive; only the rows are redrawn.
        mMusicItemsArray = musicDatabase.getMusicItemsWithUniqueIDs(uniqueIDs);

        MusicItemsListAdapter adapter = new MusicItemsListAdapter(mMusicItemsArray);
        setListAdapter(adapter);

        SBNotificationCenter notificationCenter = SBNotificationCenter.defaultCenter();
        // Registration happens in onCreate rather than onCreateView, so notifications can arrive
        // while no view exists. That is why onHandleNotification checks getView first.
        notificationCenter.addHandler("UserDataMemberStatusDidChange", this);
        notificationCenter.addHandler("UserDataOwnedItemsDidChange", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_items_list, container, false);

        Button rootButton = view.findViewById(R.id.musicItemsList_RootButton);
        rootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root choice carries no data. The host decides what to show.
                mCallbacks.onRootSelected();
            }
        });

        Button myMusicButton = view.findViewById(R.id.musicItemsList_MyMusicButton);
        myMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is fetched from the shared database when the button is clicked, not
                // when the view is built, so the click gets the database's current folder object.
                mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getMyMusicMusicItemFolder());
            }
        });

        Button vsmCatalogButton = view.findViewById(R.id.musicItemsList_VSMCatalogButton);
        vsmCatalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onMusicFolderSelected(MusicDatabase.sharedInstance(getActivity()).getVSMCatalogMusicItemFolder());
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment becomes visible again, for example when it comes back from
        // the back stack, so the host's title is restored to this group's title.
        if (mCallbacks != null) {
            mCallbacks.onSetTitle(mGroupTitle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the two addHandler calls made in onCreate, so the shared center stops calling
        // back into a destroyed fragment.
        SBNotificationCenter.defaultCenter().removeHandler(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's position is used directly as an index into the adapter's list of
        // MusicItem objects.
        MusicItem musicItem = ((MusicItemsListAdapter)getListAdapter()).getItem(position);
        mCallbacks.onMusicItemSelected(musicItem);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onHandleNotification(SBNotification notification) {
        // invalidateViews reruns getView for the visible rows so they read UserData again.
        // getListView requires the fragment's view to exist; a view made later reads it anyway.
        if (getView() == null) {
            return;
        }
        // Both notification names lead to the same redraw. The branches differ only in which name
        // matched.
        if (notification.getName().equals("UserDataMemberStatusDidChange")) {
            getListView().invalidateViews();
        }
        else if (notification.getName().equals("UserDataOwnedItemsDidChange")) {
            getListView().invalidateViews();
        }
    }

    /**
     * Implemented by the host. The fragment only reports choices and its title, and never
     * navigates by itself.
     */
    public interface Callbacks {
        void onRootSelected();
        void onSetTitle(String title);
        void onMusicFolderSelected(MusicItemFolder musicItemFolder);
        void onMusicItemSelected(MusicItem musicItem);
    }

    /**
     * Passes 0 as the layout resource because getView below inflates list_item_music_item itself.
     */
    private class MusicItemsListAdapter extends ArrayAdapter<MusicItem> {
        public MusicItemsListAdapter(ArrayList<MusicItem> musicItemsArray) {
            super(getActivity(), 0, musicItemsArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every field a row can show has to be set on each call, or a
            // reused row keeps values from the item it showed before.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_music_item, null);
            }

            MusicItem musicItem = getItem(position);
            // UserData is read for each row as it is bound, so invalidateViews from a notification
            // picks up new membership and ownership state.
            UserData userData = UserData.sharedInstance(getContext());

            ImageView imageView = convertView.findViewById(R.id.musicItemListItem_ImageView);
            ImageLoader.getInstance().displayImage(musicItem.getSmallImageURLString(), imageView);

            TextView pubDateTextView = convertView.findViewById(R.id.musicItemListItem_PubDateTextView);
            pubDateTextView.setText(musicItem.getPubDateForDisplay() + " ");

            TextView composerTextView = convertView.findViewById(R.id.musicItemListItem_ComposerTextView);
            composerTextView.setText(musicItem.getComposerForDisplay());

            TextView titleTextView = convertView.findViewById(R.id.musicItemListItem_TitleTextView);
            titleTextView.setText(musicItem.getTitleForDisplay());

            TextView priceTextView = convertView.findViewById(R.id.musicItemListItem_PriceTextView);
            // An empty catalog ID marks a non-catalog item, and its price is hidden. For catalog
            // items, members see no price, owned items show a green "Item Purchased", and
            // everything else shows the price in red. Each branch sets visibility explicitly
            // because recycled rows keep their old state.
            if (musicItem.getVSMCatalogID().length() > 0) {
                if (userData.getIsMember()) {
                    priceTextView.setVisibility(View.INVISIBLE);
                }
                else if (userData.isItemIDOwned(musicItem.getVSMCatalogID())) {
                    priceTextView.setVisibility(View.VISIBLE);
                    priceTextView.setText("Item Purchased");
                    priceTextView.setTextColor(Color.GREEN);
                }
                else {
                    priceTextView.setVisibility(View.VISIBLE);
                    priceTextView.setText(musicItem.getPriceInCentsForDisplay());
                    priceTextView.setTextColor(Color.RED);
                }
            }
            else {
                priceTextView.setVisibility(View.INVISIBLE);
            }

            TextView ratingTextView = convertView.findViewById(R.id.musicItemListItem_RatingTextView);
            ImageView ratingImageView = convertView.findViewById(R.id.musicItemListItem_RatingImageView);

            // Ratings 1 to 5 pick the matching star drawable and show both views. eRatingNotValid
            // and 0 hide both. Any other value falls to default, which leaves the row's rating
            // views exactly as the recycled row had them.
            switch (musicItem.getRating()) {
                case MusicItem.eRatingNotValid:
                case 0:
                    ratingTextView.setVisibility(View.INVISIBLE);
                    ratingImageView.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingImageView.setVisibility(View.VISIBLE);
                    ratingImageView.setImageResource(R.drawable.rating_1_star);
                    break;

                case 2:
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingImageView.setVisibility(View.VISIBLE);
                    ratingImageView.setImageResource(R.drawable.rating_2_stars);
                    break;

                case 3:
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingImageView.setVisibility(View.VISIBLE);
                    ratingImageView.setImageResource(R.drawable.rating_3_stars);
                    break;

                case 4:
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingImageView.setVisibility(View.VISIBLE);
                    ratingImageView.setImageResource(R.drawable.rating_4_stars);
                    break;

                case 5:
                    ratingTextView.setVisibility(View.VISIBLE);
                    ratingImageView.setVisibility(View.VISIBLE);
                    ratingImageView.setImageResource(R.drawable.rating_5_stars);
                    break;

                default:
                    break;
            }

            TextView instrumentsTextView = convertView.findViewById(R.id.musicItemListItem_InstrumentsTextView);
            instrumentsTextView.setText(musicItem.getInstrumentsForDisplay());

            TextView skillLevelTextView = convertView.findViewById(R.id.musicItemListItem_SkillLevelTextView);
            skillLevelTextView.setText(musicItem.getSkillForDisplay());

            TextView pageCountTextView = convertView.findViewById(R.id.musicItemListItem_PageCountTextView);
            pageCountTextView.setText(musicItem.getTotalPageCountForDisplay());

            ImageView pdfImageView = convertView.findViewById(R.id.musicItemListItem_PDFImageView);
            // A media icon shows when its flag bit is set in getAvailableMediaFlags. An item whose
            // flags contain both the PDF and MP3 bits shows both icons, and one with neither hides
            // both.
            pdfImageView.setVisibility((musicItem.getAvailableMediaFlags() & MusicItem.eMediaFlagsPDF) != 0 ? View.VISIBLE : View.INVISIBLE);

            ImageView mp3ImageView = convertView.findViewById(R.id.musicItemListItem_MP3ImageView);
            mp3ImageView.setVisibility((musicItem.getAvailableMediaFlags() & MusicItem.eMediaFlagsMP3) != 0 ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }
}
