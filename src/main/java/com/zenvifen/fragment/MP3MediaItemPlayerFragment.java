/*
 * Plays one MP3 from an app asset, a local file or a remote URL, showing its title, a seek bar and
 * a play/pause button, and reports completion or failure to the host through onFinished. onCreate
 * creates the MediaPlayer and starts a MediaPlayerSetup AsyncTask, which sets the data source and
 * prepares the player off the main thread. onPostExecute then starts playback and switches the
 * loading view to the playing view. Because onCreateView may run before or after that task ends,
 * it uses mMediaPlayerIsPrepared to choose which view is visible. updateSeekBar polls the position
 * every 100 ms while playing, and onDestroy releases the player and any open file stream.
 */
package com.zenvifen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvifen.model.VSMWebServices;
import com.zenvifen.vsheetmusic.R;

import java.io.FileInputStream;

public class MP3MediaItemPlayerFragment extends Fragment {

    public interface Callbacks {
        void onFinished();
    }

    // ---

    private static final String sURLStringKey = "URLString";
    /**
     * Argument keys for the source URL and display title passed in through newInstance.
     */
    private static final String sTitleKey = "title";

    // ---

    private Callbacks mCallbacks;
    private String mTitle;
    private MediaPlayer mMediaPlayer;
    private FileInputStream mFileInputStream; // needs to be retained when using file:// url
    /**
     * Set only on the main thread in onPostExecute; it decides the initial view state and seek bar
     * setup in onCreateView and whether stop() runs in onDestroy.
     */
    private boolean mMediaPlayerIsPrepared;
    private View mLoadingView;
    private View mPlayingView;
    private SeekBar mSeekBar;
    private Button mPlayPauseButton;

    // ---

    public MP3MediaItemPlayerFragment() {
    }

    public static MP3MediaItemPlayerFragment newInstance(String URLString, String title) {
        final Bundle args = new Bundle();
        args.putString(sURLStringKey, URLString);
        args.putString(sTitleKey, title);
        final MP3MediaItemPlayerFragment fragment = new MP3MediaItemPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // --- Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments
        final Bundle args = getArguments();
        final String URLString = args.getString(sURLStringKey);
        mTitle = args.getString(sTitleKey);

        // Create media player
        mMediaPlayer = new MediaPlayer();
        // Reaching the natural end of playback closes the player screen the same way as dismissing
        // a load error.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCallbacks.onFinished();
            }
        });

        // Set up media player
        new MediaPlayerSetup().execute(URLString);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_mp3_media_item_player,
                container, false);

        // Initialize loading view
        mLoadingView = view.findViewById(R.id.mp3MediaItemPlayer_LoadingView);
        // If setup has already finished, for example when the view is rebuilt, the fragment goes
        // straight to the playing view.
        mLoadingView.setVisibility(mMediaPlayerIsPrepared ? View.INVISIBLE : View.VISIBLE);

        // Initialize playing view
        mPlayingView = view.findViewById(R.id.mp3MediaItemPlayer_PlayingView);
        mPlayingView.setVisibility(mMediaPlayerIsPrepared ? View.VISIBLE : View.INVISIBLE);

        // Initialize title text view
        final TextView titleTextView = view.findViewById(
                R.id.mp3MediaItemPlayer_TitleTextView);
        titleTextView.setText(mTitle);

        // Initialize seek bar
        mSeekBar = view.findViewById(
                R.id.mp3MediaItemPlayer_SeekBar);
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Progress is in milliseconds, because the max is the player's duration. The SeekBar
                // handles the touch first, so the seek goes to the position chosen.
                v.onTouchEvent(event);
                mMediaPlayer.seekTo(mSeekBar.getProgress());
                return true;
            }
        });
        // Duration and position are read only once the player is prepared; otherwise onPostExecute
        // sets them when setup ends.
        if (mMediaPlayerIsPrepared) {
            mSeekBar.setMax(mMediaPlayer.getDuration());
            updateSeekBar();
        }

        // Initialize play/pause button
        mPlayPauseButton = view.findViewById(
                R.id.mp3MediaItemPlayer_PlayPauseButton);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mPlayPauseButton.setText("Play");
                } else {
                    // Starting playback restarts the polling loop, which stops itself whenever the
                    // player is paused.
                    mMediaPlayer.start();
                    mPlayPauseButton.setText("Pause");
                    updateSeekBar();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release media player; stop is only valid once it is prepared
        if (mMediaPlayerIsPrepared) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        // Nulling the field ends the updateSeekBar loop and makes a still-running setup task skip
        // its result.
        mMediaPlayer = null;

        // Release file input stream
        if (mFileInputStream != null) {
            try {
                // Close failures are ignored because the player has already been released.
                mFileInputStream.close();
            } catch (Exception exception) {
            }
            mFileInputStream = null;
        }
    }

    // --- Accessors

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    // --- Media player

    private void updateSeekBar() {
        // Reschedules itself every 100 ms only while playing, so pausing ends the loop and the
        // play button starts it again. The Handler binds to the calling thread's looper, and every
        // caller here runs on the main thread.
        if (mMediaPlayer != null) {
            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());

            if (mMediaPlayer.isPlaying()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSeekBar();
                    }
                }, 100);
            }
        }
    }

    // --- Inner classes

    private class MediaPlayerSetup extends AsyncTask<String, Void, Boolean> {
        /**
         * Kept so that onPostExecute can choose between the local and the network error message.
         */
        private String mURLString;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                mURLString = params[0];

                if (mURLString.startsWith("file:///android_asset/")) {
                    final String assetName = mURLString.substring(22);
                    final AssetFileDescriptor assetFileDescriptor =
                            getActivity().getAssets().openFd(assetName);
                    mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                    // The player keeps its own copy of the descriptor. Close failures are ignored.
                    try {
                        assetFileDescriptor.close();
                    } catch (Exception exception) {
                    }
                } else if (mURLString.startsWith("file://")) {
                    final String filePath = mURLString.substring(7);
                    mFileInputStream = new FileInputStream(filePath);
                    // The stream is kept in the field rather than closed here; onDestroy closes
                    // it.
                    mMediaPlayer.setDataSource(mFileInputStream.getFD());
                } else {
                    // Remote URLs pass through VSMWebServices before they are handed to the
                    // player.
                    mMediaPlayer.setDataSource(getActivity(),
                            Uri.parse(VSMWebServices.transmogrifiedURLStringForMP3MediaItemURLString(mURLString)));
                }
                // prepare() blocks until the source is ready, which is why setup runs in
                // doInBackground; an exception from any branch makes the task return false.
                mMediaPlayer.prepare();
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The player is released when the fragment is destroyed before preparation ends.
            if (mMediaPlayer == null) {
                return;
            }
            // Playback starts automatically once the player is prepared, and the seek bar max
            // becomes the duration in milliseconds.
            if (result) {

                // Set up view
                mMediaPlayerIsPrepared = true;
                mMediaPlayer.start();
                mLoadingView.setVisibility(View.INVISIBLE);
                mPlayingView.setVisibility(View.VISIBLE);
                mSeekBar.setMax(mMediaPlayer.getDuration());
                updateSeekBar();

            } else {

                // The activity may be gone by the time setup fails; in that case no dialog is
                // shown and onFinished is not called.
                final FragmentActivity activity = getActivity();
                if (activity != null) {

                    if (mURLString.startsWith("file:///android_asset/") || mURLString.startsWith("file://")) {

                        // Show local file error
                        new AlertDialog.Builder(activity)
                                .setMessage("Unable to play media file.")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mCallbacks.onFinished();
                                            }
                                        })
                                .setCancelable(false)
                                .show();

                    } else {

                        // Show network error
                        new AlertDialog.Builder(activity)
                                .setMessage("Unable to play media file.  Check your internet connection and try again.")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mCallbacks.onFinished();
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        }
    }
}
