/*
 * Shows the detail screen for one music item, found by the unique ID stored in the fragment
 * arguments: metadata, rating, price and purchase controls, and a list of PDF and MP3 media rows.
 * onCreate starts an asynchronous load of the item's URL and media info. When that load has
 * finished and a view exists, loadingURLAndMediaInfoFinished shows the image, hides the loading
 * view and builds the media list, whichever of the load callback and onCreateView comes last.
 * Membership and ownership notifications refresh the price controls and rebuild the list, while
 * each media row listens for its own download state changes. The host receives user actions
 * through a Callbacks object that it passes in with setCallbacks.
 */
package com.zenvifen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MP3MediaAlbum;
import com.zenvifen.model.MP3MediaGroup;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.PDFMediaItem;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

/**
 * Implements the notification handler so it receives the membership and ownership notifications
 * registered in onCreate and removed in onDestroy.
 */
public class MusicItemDetailFragment extends ListFragment implements SBNotificationCenter.SBNotificationHandler {
    /**
     * Implemented by the host. The click and menu handlers call mCallbacks without a null check,
     * so setCallbacks must be called before the user can interact with the screen; only onStart
     * checks for null.
     */
    public interface Callbacks {
        void onSetTitle(String title);
        void onViewPDFMediaItem(MusicItem sourceMusicItem, PDFMediaItem pdfMediaItem);
        void onPlayMP3MediaItem(MusicItem sourceMusicItem, MP3MediaItem mp3MediaItem);
        void onLoginAsMember();
        void onOpenURL(String urlString);
        void onDeauthorizeItemID(String itemID);
    }

    /**
     * Argument key under which newInstance stores the ID that onCreate reads back.
     */
    private static final String sMusicItemUniqueIDKey = "musicItemUniqueID";
    private MusicItem mMusicItem;
    /**
     * Set by the load callback and reset in onDestroy. It lets onCreateView finish the setup at
     * once when the load completed before the view existed.
     */
    private boolean mMusicItemURLAndMediaInfoLoadingIsFinished;
    private TextView mTitleTextView;
    private TextView mMemberPromoTextView;
    private Button mAddItemToCartButton;
    private Button mDeauthorizeItemButton;
    private Callbacks mCallbacks;
    /**
     * Row whose context menu is being built. MediaListItem.onClick sets it only while
     * openContextMenu runs, and it is null at all other times.
     */
    private MediaListItem mCurrentMediaListItem;
    /**
     * Rows in display order. updateMediaItemsList clears and refills it, and each MediaListAdapter
     * is built over this same list object.
     */
    private ArrayList<MediaListItem> mMediaListItemsArray = new ArrayList<MediaListItem>();

    /**
     * The ID goes into the arguments rather than a field, so a fragment that is recreated can look
     * the item up again in onCreate.
     */
    public static MusicItemDetailFragment newInstance(String musicItemUniqueID) {
        Bundle args = new Bundle();
        args.putString(sMusicItemUniqueIDKey, musicItemUniqueID);
        MusicItemDetailFragment fragment = new MusicItemDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain the ID key, so the fragment has to be created through
        // newInstance or getArguments().getString has nothing to read.
        this.mMusicItem = MusicDatabase.sharedInstance(this.getActivity()).getMusicItemWithUniqueID(getArguments().getString(sMusicItemUniqueIDKey));
        this.setHasOptionsMenu(true);
        // The load callback may run before or after onCreateView. It therefore passes null, and
        // loadingURLAndMediaInfoFinished falls back to getView() and does nothing while no view
        // exists yet.
        if (!this.mMusicItemURLAndMediaInfoLoadingIsFinished) {
            this.mMusicItem.loadURLAndMediaInfo(new MusicItem.LoadedCallbacks() {
              public void onLoadingURLAndMediaInfoFinished(MusicItem sourceMusicItem) {
                  MusicItemDetailFragment.this.mMusicItemURLAndMediaInfoLoadingIsFinished = true;
                  MusicItemDetailFragment.this.loadingURLAndMediaInfoFinished(null);
              }
            });
        }
        // These handlers stay registered until onDestroy, so notifications can arrive while no
        // view exists. updateUI returns early in that case.
        SBNotificationCenter notificationCenter = SBNotificationCenter.defaultCenter();
        notificationCenter.addHandler("UserDataMemberStatusDidChange", this);
        notificationCenter.addHandler("UserDataOwnedItemsDidChange", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_music_item_detail, container, false);
        ((TextView)(view.findViewById(R.id.musicItemDetail_PubDateTextView))).setText(this.mMusicItem.getPubDateForDisplay() + " ");
        ((TextView)(view.findViewById(R.id.musicItemDetail_ComposerTextView))).setText(this.mMusicItem.getComposerForDisplay());
        this.mTitleTextView = view.findViewById(R.id.musicItemDetail_TitleTextView);
        this.mTitleTextView.setText(this.mMusicItem.getTitleForDisplay());
        this.mAddItemToCartButton = view.findViewById(R.id.musicItemDetail_AddToCartButton);
        // The layout may not contain this button. When it is missing, onPrepareOptionsMenu can
        // offer the same add-to-cart action as an overflow menu item.
        if (this.mAddItemToCartButton != null)
            this.mAddItemToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicItemDetailFragment.this.mCallbacks.onOpenURL(VSMWebServices.sharedInstance(MusicItemDetailFragment.this.getActivity()).getAddItemToCartURLString(MusicItemDetailFragment.this.mMusicItem.getVSMCatalogID()));
                }
            });
        ImageView ratingImageView = view.findViewById(R.id.musicItemDetail_RatingImageView);
        // Ratings of -1 and 0 hide the image, and ratings from 1 to 5 pick the matching star
        // drawable. Any other value matches no case and leaves the image as the layout defines it.
        switch (this.mMusicItem.getRating()) {
            case -1:
            case 0:
                ratingImageView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                ratingImageView.setVisibility(View.VISIBLE);
                ratingImageView.setImageResource(R.drawable.rating_1_star);
                break;
            case 2:
                ratingImageView.setVisibility(View.VISIBLE);
                ratingImageView.setImageResource(R.drawable.rating_2_stars);
                break;
            case 3:
                ratingImageView.setVisibility(View.VISIBLE);
                ratingImageView.setImageResource(R.drawable.rating_3_stars);
                break;
            case 4:
                ratingImageView.setVisibility(View.VISIBLE);
                ratingImageView.setImageResource(R.drawable.rating_4_stars);
                break;
            case 5:
                ratingImageView.setVisibility(View.VISIBLE);
                ratingImageView.setImageResource(R.drawable.rating_5_stars);
                break;
        }
        this.mMemberPromoTextView = view.findViewById(R.id.musicItemDetail_MemberMessageTextView);
        this.mMemberPromoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicItemDetailFragment.this.mCallbacks.onOpenURL(VSMWebServices.sharedInstance(MusicItemDetailFragment.this.getActivity()).getBecomeAMemberURLString());
            }
        });
        ((TextView)(view.findViewById(R.id.musicItemDetail_InstrumentsTextView))).setText(this.mMusicItem.getInstrumentsForDisplay());
        ((TextView)(view.findViewById(R.id.musicItemDetail_SkillLevelTextView))).setText(this.mMusicItem.getSkillForDisplay());
        ((TextView)(view.findViewById(R.id.musicItemDetail_PageCountTextView))).setText(this.mMusicItem.getTotalPageCountForDisplay());
        // The new view is passed in because getView() does not return it yet while onCreateView is
        // still running.
        this.updateUI(view);
        // Handles a load that finished before this view existed. At that time the callback found
        // no view and did nothing.
        if (this.mMusicItemURLAndMediaInfoLoadingIsFinished)
            this.loadingURLAndMediaInfoFinished(view);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Looks for the More info item by its title. If an earlier call already added the items,
        // none of them are added a second time.
        boolean isMoreInfoMenuItemInMenu = false;
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getTitle().equals("More info about this item")) {
                isMoreInfoMenuItemInMenu = true;
                break;
            }
        }
        if (!isMoreInfoMenuItemInMenu) {
            UserData userData = UserData.sharedInstance(this.getActivity());
            menu.add(this.getString(R.string.musicItemDetailMenuItem_MoreInfo)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    MusicItemDetailFragment.this.mCallbacks.onOpenURL(VSMWebServices.sharedInstance(MusicItemDetailFragment.this.getActivity()).getMusicItemURLString(MusicItemDetailFragment.this.mMusicItem.getPageURLString()));
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            // Cart item conditions: the layout has no cart button, the catalog ID is not empty,
            // the price is above zero, and the user is neither a member nor the owner. For
            // example, a free item with price 0 gets no cart entry.
            if ((this.mAddItemToCartButton == null) &&
                    (this.mMusicItem.getVSMCatalogID().length() > 0) &&
                    (this.mMusicItem.getPriceInCents() > 0) &&
                    !userData.getIsMember() &&
                    !userData.isItemIDOwned(this.mMusicItem.getVSMCatalogID())) {
                menu.add(this.getString(R.string.musicItemDetailMenuItem_AddItemToCart)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        MusicItemDetailFragment.this.mCallbacks.onOpenURL(VSMWebServices.sharedInstance(MusicItemDetailFragment.this.getActivity()).getAddItemToCartURLString(MusicItemDetailFragment.this.mMusicItem.getVSMCatalogID()));
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            // Offered only to a non-member who owns this catalog ID; members get no deauthorize
            // entry. The button check mirrors the cart item above.
            if ((this.mDeauthorizeItemButton == null) &&
                    (this.mMusicItem.getVSMCatalogID().length() > 0) &&
                    !userData.getIsMember() &&
                    userData.isItemIDOwned(this.mMusicItem.getVSMCatalogID())) {
                menu.add(this.getString(R.string.musicItemDetailMenuItem_DeauthorizeItem)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        MusicItemDetailFragment.this.mCallbacks.onDeauthorizeItemID(MusicItemDetailFragment.this.mMusicItem.getVSMCatalogID());
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            // Queues only rows marked available. Header and message rows are never available, and
            // MP3 rows that are not unlocked are skipped.
            menu.add(this.getString(R.string.musicItemDetailMenuItem_DownloadAllMedia)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    for (MediaListItem mediaListItem : MusicItemDetailFragment.this.mMediaListItemsArray)
                        if (mediaListItem.getMediaItemIsAvailable())
                            mediaListItem.download();
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // Depends on the menu being built while mCurrentMediaListItem is still set, that is,
        // during the openContextMenu call in MediaListItem.onClick.
        this.mCurrentMediaListItem.onCreateContextMenu(contextMenu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host may not have called setCallbacks yet when the fragment first starts.
        if (this.mCallbacks != null)
            this.mCallbacks.onSetTitle("");
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loaded info and clears the flag, so a later onCreate starts a fresh load.
        // Every row is also unregistered, so the notification center stops calling rows that are
        // no longer shown.
        this.mMusicItem.unloadURLAndMediaInfo();
        this.mMusicItemURLAndMediaInfoLoadingIsFinished = false;
        for (MediaListItem mediaListItem : this.mMediaListItemsArray)
            mediaListItem.cleanup();
        SBNotificationCenter.defaultCenter().removeHandler(this);
    }

    /**
     * Hands the click to the row. A row's onClick does nothing for headers, the accompaniment
     * message and MP3 rows that are not available.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MediaListAdapter)(this.getListAdapter())).getItem(position).onClick(v);
    }

    @Override
    public void onHandleNotification(SBNotification notification) {
        // Both notifications need the same refresh, because the price controls and the set of
        // unlocked media both depend on membership and ownership.
        if (notification.getName().equals("UserDataMemberStatusDidChange")) {
            this.updateUI(null);
            this.updateMediaItemsList();
        } else if (notification.getName().equals("UserDataOwnedItemsDidChange")) {
            this.updateUI(null);
            this.updateMediaItemsList();
        }
    }

    /**
     * The host must call this before any click or menu handler can run, since those handlers use
     * mCallbacks without checking it.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The view parameter lets onCreateView call this before getView() returns its view. With null
     * it uses getView(), and when neither exists nothing happens; onCreateView repeats the call
     * later using the finished flag.
     */
    private void loadingURLAndMediaInfoFinished(View view) {
        if (view == null)
            view = this.getView();
        if (view != null) {
            ImageView itemImageView = view.findViewById(R.id.musicItemDetail_ItemImageView);
            // The image loader fills the image view asynchronously from the item's large image
            // URL.
            ImageLoader.getInstance().displayImage(this.mMusicItem.getLargeImageURLString(), itemImageView);
            itemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicItemDetailFragment.this.viewDefaultPDFMediaItem();
                }
            });
            // The image and the title both open the first PDF row found in the list.
            this.mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicItemDetailFragment.this.viewDefaultPDFMediaItem();
                }
            });
            view.findViewById(R.id.musicItemDetail_LoadingView).setVisibility(View.INVISIBLE);
            // The media list is built only here and on user data changes, so it stays empty until
            // the URL and media info have loaded.
            this.updateMediaItemsList();
        }
    }

    /**
     * Uses the first PDF row in list order. When media is not unlocked, that row holds the preview
     * PDF. If no row holds a PDF, nothing happens.
     */
    private void viewDefaultPDFMediaItem() {
        for (MediaListItem mediaListItem : this.mMediaListItemsArray)
            if (mediaListItem.getPDFMediaItem() != null) {
                this.mCallbacks.onViewPDFMediaItem(this.mMusicItem, mediaListItem.getPDFMediaItem());
                break;
            }
    }

    /**
     * This needs a view, either passed in or already available from getView(); without one it does
     * nothing, and onCreateView calls it again with the new view. An empty catalog ID hides all
     * price, cart, deauthorize and promo controls.
     */
    private void updateUI(View view) {
        if (view == null)
            view = this.getView();
        if (view == null)
            return;
        // Three states apply to a non-empty catalog ID. Members see no price, cart or promo.
        // Owners see a green "Item Purchased" and the deauthorize button. Everyone else sees the
        // price in red, and the cart button and promo appear only when the price is above zero;
        // for example, a free item shows its price text but neither control.
        UserData userData = UserData.sharedInstance(this.getActivity());
        TextView priceTextView = view.findViewById(R.id.musicItemDetail_PriceTextView);
        if (this.mMusicItem.getVSMCatalogID().length() > 0) {
            if (userData.getIsMember()) {
                priceTextView.setVisibility(View.INVISIBLE);
                if (this.mAddItemToCartButton != null)
                    this.mAddItemToCartButton.setVisibility(View.INVISIBLE);
                if (this.mDeauthorizeItemButton != null)
                    this.mDeauthorizeItemButton.setVisibility(View.INVISIBLE);
                this.mMemberPromoTextView.setVisibility(View.INVISIBLE);
            } else if (userData.isItemIDOwned(this.mMusicItem.getVSMCatalogID())) {
                priceTextView.setVisibility(View.VISIBLE);
                priceTextView.setText("Item Purchased");
                priceTextView.setTextColor(Color.GREEN);
                if (this.mAddItemToCartButton != null)
                    this.mAddItemToCartButton.setVisibility(View.INVISIBLE);
                if (this.mDeauthorizeItemButton != null)
                    this.mDeauthorizeItemButton.setVisibility(View.VISIBLE);
                this.mMemberPromoTextView.setVisibility(View.INVISIBLE);
            } else {
                priceTextView.setVisibility(View.VISIBLE);
                priceTextView.setText(this.mMusicItem.getPriceInCentsForDisplay());
                priceTextView.setTextColor(Color.RED);
                if (this.mAddItemToCartButton != null)
                    this.mAddItemToCartButton.setVisibility((this.mMusicItem.getPriceInCents() > 0) ? View.VISIBLE: View.INVISIBLE);
                if (this.mDeauthorizeItemButton != null)
                    this.mDeauthorizeItemButton.setVisibility(View.INVISIBLE);
                this.mMemberPromoTextView.setVisibility((this.mMusicItem.getPriceInCents() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            priceTextView.setVisibility(View.INVISIBLE);
            if (this.mAddItemToCartButton != null)
                this.mAddItemToCartButton.setVisibility(View.INVISIBLE);
            if (this.mDeauthorizeItemButton != null)
                this.mDeauthorizeItemButton.setVisibility(View.INVISIBLE);
            this.mMemberPromoTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Old rows are cleaned up before they are dropped so their notification handlers are removed.
     * Otherwise the center would keep calling rows that are no longer displayed.
     */
    private void updateMediaItemsList() {
        for (MediaListItem mediaListItem : this.mMediaListItemsArray)
            mediaListItem.cleanup();
        this.mMediaListItemsArray.clear();
        // Media counts as unlocked for members, for owners of the catalog ID, or when the price is
        // exactly 0. For example, a free item shows all of its PDFs to a non-member.
        boolean mediaItemsInstalled = (UserData.sharedInstance(this.getActivity()).getIsMember() ||
                UserData.sharedInstance(this.getActivity()).isItemIDOwned(this.mMusicItem.getVSMCatalogID()) ||
                (this.mMusicItem.getPriceInCents() == 0));
        // The PDF section lists every PDF when media is unlocked, and only the preview PDF when it
        // is not.
        this.mMediaListItemsArray.add(new MediaListItem("PDF Files"));
        if (mediaItemsInstalled)
            for (PDFMediaItem pdfMediaItem : this.mMusicItem.getPDFMediaItemsArray())
                this.mMediaListItemsArray.add(new MediaListItem(pdfMediaItem));
        else
            this.mMediaListItemsArray.add(new MediaListItem(this.mMusicItem.getPreviewPDFMediaItem()));
        // Main MP3s
        ArrayList<MP3MediaAlbum> mainMP3MediaAlbumsArray = this.mMusicItem.getMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : mainMP3MediaAlbumsArray) {
            ArrayList<MP3MediaGroup> mp3GroupsArray = mp3MediaAlbum.getMP3GroupsArray();
            for (MP3MediaGroup mp3MediaGroup : mp3GroupsArray) {
                // Header text depends on counts. One album with one group gives "MP3 Files". One
                // album with several groups uses the group title or "MP3 Group n". Several albums
                // with one group use the album title or "MP3 Album n". Otherwise the header is
                // "album, group". For example, an untitled second album whose group is titled
                // "Piano", among several groups, gives "MP3 Album 2, Piano".
                String mp3MediaGroupTitle = (mainMP3MediaAlbumsArray.size() == 1) && (mp3GroupsArray.size() == 1) ? "MP3 Files" :
                        mainMP3MediaAlbumsArray.size() == 1 ? mp3MediaGroup.getTitle().length() > 0 ? mp3MediaGroup.getTitle() : String.format("MP3 Group %d", mp3GroupsArray.indexOf(mp3MediaGroup) + 1) :
                                mp3GroupsArray.size() == 1 ? mp3MediaAlbum.getTitle().length() > 0 ? mp3MediaAlbum.getTitle() : String.format("MP3 Album %d", mainMP3MediaAlbumsArray.indexOf(mp3MediaAlbum) + 1) :
                                        String.format("%s, %s",
                                                mp3MediaAlbum.getTitle().length() > 0 ? mp3MediaAlbum.getTitle() : String.format("MP3 Album %d", mainMP3MediaAlbumsArray.indexOf(mp3MediaAlbum) + 1),
                                                mp3MediaGroup.getTitle().length() > 0 ? mp3MediaGroup.getTitle() : String.format("MP3 Group %d", mp3GroupsArray.indexOf(mp3MediaGroup) + 1));
                this.mMediaListItemsArray.add(new MediaListItem(mp3MediaGroupTitle));
                for (MP3MediaItem mp3MediaItem : mp3MediaGroup.getMP3MediaItemsArray()) {
                    // Main-album MP3 rows are marked available even when media is not unlocked.
                    // Accompaniment rows below take their availability from mediaItemsInstalled
                    // instead.
                    this.mMediaListItemsArray.add(new MediaListItem(mp3MediaItem, true));
                }
            }
        }
        // Accompaniment MP3s
        ArrayList<MP3MediaAlbum> accompanimentMP3MediaAlbumsArray = this.mMusicItem.getAccompanimentMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : accompanimentMP3MediaAlbumsArray) {
            ArrayList<MP3MediaGroup> mp3GroupsArray = mp3MediaAlbum.getMP3GroupsArray();
            for (MP3MediaGroup mp3MediaGroup : mp3GroupsArray) {
                // Uses the same count rules with an "(Accompaniments)" suffix, but the combined
                // form puts the group before the album. For example, album "Set A" with group
                // "Slow" gives "Slow (Accompaniments), Set A (Accompaniments)".
                String mp3MediaGroupTitle = (accompanimentMP3MediaAlbumsArray.size() == 1) && (mp3GroupsArray.size() == 1) ? "Accompaniment MP3 Files" :
                        accompanimentMP3MediaAlbumsArray.size() == 1 ? mp3MediaGroup.getTitle().length() > 0 ? String.format("%s (Accompaniments)", mp3MediaGroup.getTitle()) : String.format("Accompaniment MP3 Group %d", mp3GroupsArray.indexOf(mp3MediaGroup) + 1) :
                                mp3GroupsArray.size() == 1 ? mp3MediaAlbum.getTitle().length() > 0 ? String.format("%s (Accompaniments)", mp3MediaAlbum.getTitle()) : String.format("Accompaniment MP3 Album %d", accompanimentMP3MediaAlbumsArray.indexOf(mp3MediaAlbum) + 1) :
                                        String.format("%s, %s",
                                                mp3MediaGroup.getTitle().length() > 0 ? String.format("%s (Accompaniments)", mp3MediaGroup.getTitle()) : String.format("Accompaniment MP3 Group %d", mp3GroupsArray.indexOf(mp3MediaGroup) + 1),
                                                mp3MediaAlbum.getTitle().length() > 0 ? String.format("%s (Accompaniments)", mp3MediaAlbum.getTitle()) : String.format("Accompaniment MP3 Album %d", accompanimentMP3MediaAlbumsArray.indexOf(mp3MediaAlbum) + 1));
                this.mMediaListItemsArray.add(new MediaListItem(mp3MediaGroupTitle));
                // When media is locked, a message row follows each accompaniment header, and the
                // tracks below it are disabled and drawn in gray.
                if (!mediaItemsInstalled)
                    this.mMediaListItemsArray.add(new MediaListItem());
                for (MP3MediaItem mp3MediaItem : mp3MediaGroup.getMP3MediaItemsArray()) {
                    this.mMediaListItemsArray.add(new MediaListItem(mp3MediaItem, mediaItemsInstalled));
                }
            }
        }
        // A new adapter is set on each rebuild, so the list drops every row view that belonged to
        // the discarded rows.
        this.setListAdapter(new MediaListAdapter(this.mMediaListItemsArray));
    }

    /**
     * Resource ID 0 is passed because getView is overridden and never inflates from a resource.
     */
    private class MediaListAdapter extends ArrayAdapter<MediaListItem> {
        public MediaListAdapter(ArrayList<MediaListItem> mediaItemsArray) {
            super(MusicItemDetailFragment.this.getActivity(), 0, mediaItemsArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the row's own cached view. This keeps each view tied
            // to its row, so state notifications can update it in place.
            return this.getItem(position).getView();
        }

        @Override
        public boolean isEnabled(int position) {
            return this.getItem(position).isEnabled();
        }
    }

    /**
     * The constructor decides the row kind: a header when mSectionHeader is set, a PDF or MP3 row
     * when that media field is set, and the accompaniment message when all three are null.
     */
    private class MediaListItem implements SBNotificationCenter.SBNotificationHandler {
        private View mView;
        private boolean mIsEnabled;
        private boolean mMediaItemIsAvailable;
        private String mSectionHeader;
        private PDFMediaItem mPDFMediaItem;
        private MP3MediaItem mMP3MediaItem;

        public MediaListItem() { // Accompaniment message.
            this.mIsEnabled = false;
            this.mMediaItemIsAvailable = false;
        }

        public MediaListItem(String sectionHeader) { // Section header.
            this.mSectionHeader = sectionHeader;
            this.mIsEnabled = false;
            this.mMediaItemIsAvailable = false;
        }

        public MediaListItem(PDFMediaItem pdfMediaItem) { // PDF media item.
            this.mPDFMediaItem = pdfMediaItem;
            this.mIsEnabled = true;
            this.mMediaItemIsAvailable = true;
            // PDF and MP3 rows register for download state notifications, so cleanup must be
            // called before a row is dropped.
            SBNotificationCenter.defaultCenter().addHandler("LocalContentManagerPDFMediaItemStateDidChange", this);
        }

        public MediaListItem(MP3MediaItem mp3MediaItem, boolean mp3MediaItemIsAvailable) { // MP3 media item.
            this.mMP3MediaItem = mp3MediaItem;
            this.mIsEnabled = mp3MediaItemIsAvailable;
            this.mMediaItemIsAvailable = mp3MediaItemIsAvailable;
            SBNotificationCenter.defaultCenter().addHandler("LocalContentManagerMP3MediaItemStateDidChange", this);
        }

        public boolean getMediaItemIsAvailable() {
            return this.mMediaItemIsAvailable;
        }

        public void cleanup() {
            SBNotificationCenter.defaultCenter().removeHandler(this);
        }

        @Override
        public void onHandleNotification(SBNotification notification) {
            if (notification.getName().equals("LocalContentManagerPDFMediaItemStateDidChange")) {
                // Compares by identity, so only a notification about this exact media object
                // refreshes the row.
                if (notification.getInfoObject("pdfMediaItem") == this.mPDFMediaItem)
                    this.updateUI();
            } else if (notification.getName().equals("LocalContentManagerMP3MediaItemStateDidChange")) {
                if (notification.getInfoObject("mp3MediaItem") == this.mMP3MediaItem)
                    this.updateUI();
            }
        }

        public PDFMediaItem getPDFMediaItem() {
            return this.mPDFMediaItem;
        }

        /**
         * Queues the row's media with the content manager. Header and message rows hold no media,
         * so nothing is queued for them.
         */
        public void download() {
            if (this.mPDFMediaItem != null)
                LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).queuePDFMediaItem(MusicItemDetailFragment.this.mMusicItem, this.mPDFMediaItem);
            else if (this.mMP3MediaItem != null)
                LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).queueMP3MediaItem(MusicItemDetailFragment.this.mMusicItem, this.mMP3MediaItem);
        }

        public View getView() {
            // The view is inflated once, on first request. The header check comes first, then PDF,
            // then MP3, and any other row gets the accompaniment message layout.
            if (this.mView == null) {
                if (this.mSectionHeader != null) {
                    this.mView = MusicItemDetailFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_section_header, null);
                    ((TextView)(this.mView.findViewById(R.id.listItemSectionHeader_TitleTextView))).setText(this.mSectionHeader);
                } else if (this.mPDFMediaItem != null) {
                    this.mView = MusicItemDetailFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_pdf_media_item, null);
                    ((TextView)(this.mView.findViewById(R.id.listItemPDFMediaItem_TitleTextView))).setText(this.mPDFMediaItem.getTitle().length() > 0 ? this.mPDFMediaItem.getTitle() : "Untitled");
                } else if (this.mMP3MediaItem != null) {
                    this.mView = MusicItemDetailFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_mp3_media_item, null);
                    TextView titleTextView = this.mView.findViewById(R.id.listItemMP3MediaItem_TitleTextView);
                    titleTextView.setText(this.mMP3MediaItem.getTitle());
                    // Unavailable accompaniment tracks are drawn in light gray to match their
                    // disabled state.
                    titleTextView.setTextColor(this.mMediaItemIsAvailable ? Color.BLACK : Color.LTGRAY);
                } else
                    this.mView = MusicItemDetailFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_item_accompaniment_message, null);
                // Fills in the state text as soon as the view exists. Calls made earlier returned
                // without doing anything because mView was still null.
                updateUI();
            }
            return this.mView;
        }

        public boolean isEnabled() {
            return this.mIsEnabled;
        }

        public void updateUI() {
            if (this.mView != null) {
                // Header and message rows have no state text, so for them only the list redraw
                // below runs.
                if (this.mSectionHeader == null) {
                    if (this.mPDFMediaItem != null) {
                        int pdfMediaItemState = LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).getStateForPDFMediaItem(MusicItemDetailFragment.this.mMusicItem, this.mPDFMediaItem);
                        int pdfMediaItemColor = Color.BLACK;
                        String pdfMediaItemStateText;
                        // Queued and Downloaded are shown in black, Downloading in green, and any
                        // other state leaves the text blank.
                        switch (pdfMediaItemState) {
                            case LocalContentManager.eMediaItemStateQueued:
                                pdfMediaItemStateText = "Queued";
                                break;
                            case LocalContentManager.eMediaItemStateDownloading:
                                pdfMediaItemColor = Color.GREEN;
                                pdfMediaItemStateText = "Downloading";
                                break;
                            case LocalContentManager.eMediaItemStateDownloaded:
                                pdfMediaItemStateText = "Downloaded";
                                break;
                            default:
                                pdfMediaItemStateText = "";
                                break;
                        }
                        TextView detailTextView = this.mView.findViewById(R.id.listItemPDFMediaItem_DetailTextView);
                        detailTextView.setText(pdfMediaItemStateText);
                        detailTextView.setTextColor(pdfMediaItemColor);
                    } else if (this.mMP3MediaItem != null) {
                        int mp3MediaItemState = LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).getStateForMP3MediaItem(MusicItemDetailFragment.this.mMusicItem, this.mMP3MediaItem);
                        int mp3MediaItemColor = Color.BLACK;
                        String mp3MediaItemStateText;
                        switch (mp3MediaItemState) {
                            case LocalContentManager.eMediaItemStateQueued:
                                mp3MediaItemStateText = "Queued";
                                break;
                            case LocalContentManager.eMediaItemStateDownloading:
                                mp3MediaItemColor = Color.GREEN;
                                mp3MediaItemStateText = "Downloading";
                                break;
                            case LocalContentManager.eMediaItemStateDownloaded:
                                mp3MediaItemStateText = "Downloaded";
                                break;
                            default:
                                mp3MediaItemStateText = "";
                                break;
                        }
                        TextView detailTextView = this.mView.findViewById(R.id.listItemMP3MediaItem_DetailTextView);
                        detailTextView.setText(mp3MediaItemStateText);
                        detailTextView.setTextColor(mp3MediaItemColor);
                    }
                }
                // Cached row views are changed in place, so the list is told to redraw them. Without
                // the fragment's view there is no list; a new view rebuilds the rows.
                if (MusicItemDetailFragment.this.getView() != null)
                    MusicItemDetailFragment.this.getListView().invalidateViews();
            }
        }

        /**
         * PDF rows always open the menu, and MP3 rows open it only when available. The list is
         * registered for context menus only for the duration of this call, and
         * mCurrentMediaListItem tells the fragment's onCreateContextMenu which row to ask.
         */
        public void onClick(View view) {
            if (this.mPDFMediaItem != null) {
                MusicItemDetailFragment.this.mCurrentMediaListItem = this;
                MusicItemDetailFragment.this.registerForContextMenu(MusicItemDetailFragment.this.getListView());
                MusicItemDetailFragment.this.getActivity().openContextMenu(MusicItemDetailFragment.this.getListView());
                MusicItemDetailFragment.this.unregisterForContextMenu(MusicItemDetailFragment.this.getListView());
                MusicItemDetailFragment.this.mCurrentMediaListItem = null;
            } else if (this.mMP3MediaItem != null) {
                if (this.mMediaItemIsAvailable) {
                    MusicItemDetailFragment.this.mCurrentMediaListItem = this;
                    MusicItemDetailFragment.this.registerForContextMenu(MusicItemDetailFragment.this.getListView());
                    MusicItemDetailFragment.this.getActivity().openContextMenu(MusicItemDetailFragment.this.getListView());
                    MusicItemDetailFragment.this.unregisterForContextMenu(MusicItemDetailFragment.this.getListView());
                    MusicItemDetailFragment.this.mCurrentMediaListItem = null;
                }
            }
        }

        /**
         * Download is offered only while the media is not registered with the content manager, so
         * queued, downloading and downloaded items show only View or Play.
         */
        public void onCreateContextMenu(ContextMenu contextMenu) {
            if (this.mPDFMediaItem != null) {
                if (LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).getStateForPDFMediaItem(MusicItemDetailFragment.this.mMusicItem, this.mPDFMediaItem) == LocalContentManager.eMediaItemStateNotRegistered)
                    contextMenu.add("Download").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            MediaListItem.this.download();
                            return true;
                        }
                    });
                contextMenu.add("View").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        MusicItemDetailFragment.this.mCallbacks.onViewPDFMediaItem(MusicItemDetailFragment.this.mMusicItem, MediaListItem.this.mPDFMediaItem);
                        return true;
                    }
                });
            } else if (this.mMP3MediaItem != null) {
                if (LocalContentManager.sharedInstance(MusicItemDetailFragment.this.getActivity()).getStateForMP3MediaItem(MusicItemDetailFragment.this.mMusicItem, this.mMP3MediaItem) == LocalContentManager.eMediaItemStateNotRegistered)
                    contextMenu.add("Download").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            MediaListItem.this.download();
                            return true;
                        }
                    });
                contextMenu.add("Play").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        MusicItemDetailFragment.this.mCallbacks.onPlayMP3MediaItem(MusicItemDetailFragment.this.mMusicItem, MediaListItem.this.mMP3MediaItem);
                        return true;
                    }
                });
            }
        }
    }
}
