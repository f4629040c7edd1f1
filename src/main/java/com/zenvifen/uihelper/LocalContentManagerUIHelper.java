/*
 * Shows a non-cancelable alert naming the item whenever the shared LocalContentManager reports a
 * failed PDF or MP3 download. One lazily created instance registers itself as that manager's
 * callbacks when it is built. Dialogs use whatever Context was last passed to setCurrentContext,
 * so that must be set before any failure is reported.
 */
package com.zenvifen.uihelper;

import android.app.AlertDialog;
import android.content.Context;

import com.zenvifen.model.LocalContentManager;
import com.zenvifen.model.MP3MediaItem;
import com.zenvifen.model.PDFMediaItem;

public class LocalContentManagerUIHelper implements LocalContentManager.Callbacks {
    private static LocalContentManagerUIHelper sLocalContentManagerUIHelper = null;

    private Context mContext;

    /**
     * Only the first call's context reaches the constructor; later calls return the existing
     * instance and ignore their argument.
     */
    public static LocalContentManagerUIHelper sharedInstance(Context context) {
        if (sLocalContentManagerUIHelper == null) {
            sLocalContentManagerUIHelper = new LocalContentManagerUIHelper(context);
        }

        return sLocalContentManagerUIHelper;
    }

    private LocalContentManagerUIHelper(Context context) {
        LocalContentManager.sharedInstance(context).setCallbacks(this);
    }

    /**
     * Call this when the visible screen changes so that alerts attach to it.
     */
    public void setCurrentContext(Context context) {
        mContext = context;
    }

    @Override
    public void onPDFMediaItemDownloadFailed(PDFMediaItem pdfMediaItem) {
        new AlertDialog.Builder(mContext)
                .setMessage("Unable to download PDF File " + pdfMediaItem.getTitle())
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onMP3MediaItemDownloadFailed(MP3MediaItem mp3MediaItem) {
        new AlertDialog.Builder(mContext)
                .setMessage("Unable to download MP3 File " + mp3MediaItem.getTitle())
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
}
