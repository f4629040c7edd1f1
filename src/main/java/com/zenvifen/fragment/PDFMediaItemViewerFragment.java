/*
 * Shows one music item's PDF in a PDFView loaded from a URL argument, with a loading overlay over
 * it. Swipes and single taps on a gesture view turn pages, and a double tap opens a controls panel
 * whose seek bar jumps to a page. The options menu offers zoom modes and, for unowned priced
 * catalog items, a link to add the item to the cart. PDFView reports loading, page changes and
 * finishing back through PDFView.Callbacks, and this fragment forwards URL and finish requests to
 * its host through its own Callbacks, which must be set before those fire. mContentIsLoaded and
 * mPDFViewCurrentPageIndex live on the fragment instance, so a rebuilt view restores the overlay
 * state and reopens the PDF at the last page shown.
 */
package com.zenvifen.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevik.model.SBTimer;
import com.zenvifen.model.MusicDatabase;
import com.zenvifen.model.MusicItem;
import com.zenvifen.model.UserData;
import com.zenvifen.model.VSMWebServices;
import com.zenvifen.view.PDFView;
import com.zenvifen.vsheetmusic.R;

import java.util.concurrent.TimeUnit;

public class PDFMediaItemViewerFragment extends Fragment implements PDFView.Callbacks {
    /**
     * Fling limits measured on MotionEvent coordinates in pixels. The velocity limit is in pixels
     * per second, as GestureDetector reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private static final String sMusicItemUniqueIDKey = "musicItemUniqueID";
    private static final String sURLStringKey = "URLString";
    private static final String sTitleKey = "title";

    private Callbacks mCallbacks;
    private View mLoadingView;
    private TextView mLoadingMessageView;
    private PDFView mPDFView;
    private View mControlsView;
    private TextView mControlsTitleTextView;
    private SeekBar mControlsSeekBar;
    private View mGestureView;
    private MusicItem mMusicItem;
    private String mURLString;
    private String mTitle;
    private boolean mContentIsLoaded;
    /**
     * Start page passed to setPDFURLString in onCreateView. onDisplayedPageChanged keeps it
     * current, so a recreated view reopens at the page last shown.
     */
    private int mPDFViewCurrentPageIndex = 0;
    /**
     * One detector serves the full-screen gesture view for paging and opening the controls. The
     * other serves the controls panel, where only a double tap, which closes it, matters.
     */
    private GestureDetector mGestureDoubleTapGestureDetector;
    private GestureDetector mControlsDoubleTapGestureDetector;
    /**
     * Debounce timer for seek bar drags. The page jump runs only after touch events pause for 200
     * ms.
     */
    private SBTimer mPageChangeTimer;

    public static PDFMediaItemViewerFragment newInstance(String musicItemUniqueID, String urlString, String title) {
        Bundle args = new Bundle();
        args.putString(sMusicItemUniqueIDKey, musicItemUniqueID);
        args.putString(sURLStringKey, urlString);
        args.putString(sTitleKey, title);

        PDFMediaItemViewerFragment fragment = new PDFMediaItemViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        MusicDatabase musicDatabase = MusicDatabase.sharedInstance(getActivity());
        String musicItemUniqueID = args.getString(sMusicItemUniqueIDKey);
        // Kept for onPrepareOptionsMenu, which uses its catalog ID and price to decide whether to
        // offer the cart item.
        mMusicItem = musicDatabase.getMusicItemWithUniqueID(musicItemUniqueID);
        mURLString = args.getString(sURLStringKey);
        mTitle = args.getString(sTitleKey);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_media_item_viewer, container, false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // A square screen counts as landscape and gets fit-to-width. Only a screen taller than it
        // is wide fits the whole page.
        boolean isPortrait = (displayMetrics.widthPixels < displayMetrics.heightPixels);

        mLoadingView = view.findViewById(R.id.pdfMediaItemViewer_LoadingView);
        mLoadingMessageView = view.findViewById(R.id.pdfMediaItemViewer_LoadingMessageView);

        mPDFView = view.findViewById(R.id.pdfMediaItemViewer_PDFView);
        mPDFView.setCallbacks(this);
        mPDFView.setPDFURLString(mURLString, mPDFViewCurrentPageIndex);
        if (isPortrait) {
            mPDFView.setZoomToFitPage();
        }
        else {
            mPDFView.setZoomToFitWidth();
        }

        mGestureView = view.findViewById(R.id.pdfMediaItemViewer_GestureView);

        mControlsView = view.findViewById(R.id.pdfMediaItemViewer_ControlsView);

        mControlsTitleTextView = view.findViewById(R.id.pdfMediaItemViewer_ControlsTitleTextView);

        mControlsSeekBar = view.findViewById(R.id.pdfMediaItemViewer_ControlsSeekBar);
        mControlsSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch event on the seek bar cancels the pending jump and schedules a new
                // one. A drag of many events therefore causes one setCurrentPageIndex, 200 ms
                // after the last event.
                if (mPageChangeTimer != null) {
                    mPageChangeTimer.cancel();
                }

                mPageChangeTimer = new SBTimer(200, TimeUnit.MILLISECONDS, new SBTimer.Callbacks() {
                    @Override
                    public void onTimerFired(SBTimer timer) {
                        // Reads the seek bar's progress when the timer fires, so the jump lands on
                        // the page the thumb was left on.
                        mPDFView.setCurrentPageIndex(mControlsSeekBar.getProgress());
                        updateControlsUI();
                        mPageChangeTimer.cancel();
                        // Clearing the field means the next touch creates a fresh timer instead of
                        // cancelling one that has already fired.
                        mPageChangeTimer = null;
                    }
                });

                updateControlsUI();
                // Returning false lets the SeekBar handle the touch too, so its thumb still moves.
                return false;
            }
        });

        setupGestureRecognizers();

        // A view rebuilt after loading has finished starts without the overlay. The controls
        // always start hidden until a double tap.
        mLoadingView.setVisibility(mContentIsLoaded ? View.INVISIBLE : View.VISIBLE);
        mControlsView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        UserData userData = UserData.sharedInstance(getActivity());
        // Offers the cart item only when all four conditions hold: the item has a catalog ID, it
        // is priced above zero, the user is not a member, and the user does not own it.
        if ((mMusicItem.getVSMCatalogID().length() > 0) && (mMusicItem.getPriceInCents() > 0) && (!userData.getIsMember()) && (!userData.isItemIDOwned(mMusicItem.getVSMCatalogID()))) {
            menu.add(getString(R.string.pdfViewMenuItem_AddItemToCart)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The fragment only builds the URL and leaves opening it to the host.
                    String urlString = VSMWebServices.sharedInstance(getActivity()).getAddItemToCartURLString(mMusicItem.getVSMCatalogID());
                    mCallbacks.onOpenURL(urlString);
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Both zoom choices are added on every menu preparation, whatever the item. The item's own
        // zoom is otherwise chosen by orientation in onCreateView.
        menu.add(getString(R.string.pdfViewMenuItem_FitVertically)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mPDFView.setZoomToFitHeight();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(getString(R.string.pdfViewMenuItem_FitHorizontally)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mPDFView.setZoomToFitWidth();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Returns true when back was consumed by closing the controls panel. On false the host carries
     * on with its normal back handling.
     */
    public boolean handleOnBackPressedAndReturnDidHandle() {
        if (mControlsView.getVisibility() == View.VISIBLE) {
            mControlsView.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onContentDidLoad() {
        // Besides hiding the overlay, this flag is what lets showControls open the panel and lets
        // a rebuilt view skip the overlay.
        mContentIsLoaded = true;
        mLoadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUpdateProgress(String message) {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingMessageView.setText(message);
        // The PDF stays hidden while progress is shown. onDismissProgress shows it again.
        mPDFView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDismissProgress() {
        mLoadingView.setVisibility(View.INVISIBLE);
        mPDFView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDisplayedPageChanged() {
        // Saved so that onCreateView can reopen the PDF at this page if the view is recreated.
        mPDFViewCurrentPageIndex = mPDFView.getCurrentPageIndex();
    }

    @Override
    public void onFinished() {
        mCallbacks.onFinished();
    }

    public interface Callbacks {
        void onOpenURL(String urlString);
        void onFinished();
    }

    private void setupGestureRecognizers() {
        // Each detector is created once per fragment instance. The touch listeners below are
        // attached on every call because onCreateView supplies new views each time.
        if (mGestureDoubleTapGestureDetector == null) {
            mGestureDoubleTapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down makes onTouch claim the gesture, so the later events
                    // of that gesture reach the detector.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) { }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) { }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Rejects flings that drift more than 250 px vertically. Example: x from 500
                    // to 300, y drift 40, velocityX -900. That is 200 px left, over 120, at a
                    // speed over 200, so goForward runs. The mirror motion to the right runs
                    // goBackward.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }

                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        mPDFView.goForward();
                    }
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        mPDFView.goBackward();
                    }

                    return false;
                }
            });

            mGestureDoubleTapGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Fires only after the double-tap timeout passes with no second tap. A single
                    // tap turns the page, while a double tap opens the controls without turning
                    // it.
                    mPDFView.goForward();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    showControls();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
        }

        if (mControlsDoubleTapGestureDetector == null) {
            mControlsDoubleTapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) { }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) { }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            mControlsDoubleTapGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // On the controls panel a single tap does nothing, so the panel stays open
                    // until a double tap or back.
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    mControlsView.setVisibility(View.INVISIBLE);
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
        }

        mGestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDoubleTapGestureDetector.onTouchEvent(event);
            }
        });

        mControlsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mControlsDoubleTapGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Does nothing before loading finishes, since the page count would not be known. With 10 pages
     * the seek bar runs 0 to 9 and starts at the current zero-based index.
     */
    private void showControls() {
        if (mContentIsLoaded) {
            mControlsView.setVisibility(View.VISIBLE);
            mControlsSeekBar.setMax(mPDFView.getTotalPageCount() - 1);
            mControlsSeekBar.setProgress(mPDFView.getCurrentPageIndex());
            updateControlsUI();
        }
    }

    private void updateControlsUI() {
        // Pages display one-based: index 2 of 10 pages reads "Title, Page 3 of 10". The page is the
        // seek bar's, so a drag shows where it goes before the jump.
        mControlsTitleTextView.setText(String.format("%s, Page %d of %d", mTitle, mControlsSeekBar.getProgress() + 1, mPDFView.getTotalPageCount()));
    }
}
