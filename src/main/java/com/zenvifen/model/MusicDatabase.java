/*
 * Keeps music catalog items and their PDF and MP3 media in a local SQLite database, and mirrors it
 * in memory as a map of items keyed by uniqueID plus a set of folders. sharedInstance creates one
 * instance, and loadAndUpdate runs a background load: it unpacks the database file from a zipped
 * asset if the file is absent, builds the items and folders, broadcasts that loading finished and
 * 20 s later starts an update. The update reads an XML feed, from an asset or a gzip HTTP stream,
 * and adds or rewrites item rows, then rebuilds the new-items and seasonal offer folders. The
 * in-memory map and folders are changed on the main thread in onPostExecute, and a one-day timer
 * is then armed for the next run. Media are stored as separate rows that the rows above them
 * reference through comma-joined _id lists, and flag changes reported back through the storage
 * callbacks are written off the main thread.
 */
package com.zenvifen.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.bratevik.model.SBNetworkServices;
import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;
import com.bratevik.model.SBTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The single instance is registered by the constructor as the static storage callback of
 * MusicItem, PDFMediaItem and MP3MediaItem, so flag changes and on-demand media loads for those
 * objects come back here. As the SBTimer callback it also receives the daily update trigger.
 */
public class MusicDatabase extends SQLiteAssetHelper implements MusicItem.StorageCallbacks, PDFMediaItem.StorageCallbacks, MP3MediaItem.StorageCallbacks, SBTimer.Callbacks {
    
    /**
     * Notification names broadcast through SBNotificationCenter; the update-begin one is sent from
     * the update task's background thread, and the update-finish one from onPostExecute on the
     * main thread.
     */
    static final public String eUpdateDidBeginNotificationName = "MusicDatabaseUpdateDidBegin";
    static final public String eUpdateDidFinishNotificationName = "MusicDatabaseUpdateDidFinish";
    /**
     * Broadcast at the end of MusicDatabaseLoadTask.doInBackground, so listeners receive it on the
     * loader's background thread rather than on the main thread.
     */
    static final public String eLoadDidFinishNotificationName = "MusicDatabaseLoadDidFinish";
    /**
     * Sent when an update begins, when it ends, and after a folder built by
     * createMusicItemFolderForOrderWithVSMCatalogItemIDs has been inserted into its table.
     */
    static final public String eMusicItemFoldersListDidUpdateNotificationName = "MusicDatabaseMusicItemFoldersListDidUpdate";

    /**
     * Bits of mUpdatesEnabled; each stage of an update runs only when its bit is set, and the
     * constructor sets both, giving 0x03.
     */
    static final public int eUpdateMusicItemsEnabled                    = 0x01;
    static final public int eUpdateMusicItemFoldersEnabled              = 0x02;

    /**
     * Values of mState: Uninitialized until loadAndUpdate, Loading during the load task, Ready
     * after it, and Updating from the start of an update's doInBackground until its onPostExecute
     * returns the state to Ready.
     */
    static final public int eStateUninitialized                         = 0x00;
    static final public int eStateLoading                               = 0x01;
    static final public int eStateUpdating                              = 0x02;
    static final public int eStateReady                                 = 0x03;

    /**
     * Schema version passed to the asset helper; the schema itself is created by
     * createDatabaseFile or comes from the zipped asset.
     */
    static final private int sDBCurrentVersion = 1;
    /**
     * One name serves the database path, the asset "databases/musicDatabase.sqlite.zip" that the
     * loader unpacks, and the file createDatabaseFile and deleteDatabaseFile work on.
     */
    static final private String sDBFilename = "musicDatabase.sqlite";
    static final private String sTag = "MusicDatabase";

    private int mState;
    /**
     * Bitmask of the update stages to run; it is read at each stage of an update, so a change made
     * with setUpdatesEnabled applies to the stages not yet reached.
     */
    private int mUpdatesEnabled;
    private Context mContext;
    /**
     * When non-null, the update reads the item feed from this asset instead of the network and
     * does not read the stored timestamp first.
     */
    private String mUpdateSourceFilename;
    private Handler mMainHandler;
    /**
     * Non-null while an update task exists; update() and the delayed first launch start a task
     * only when it is null, and onPostExecute clears it, so at most one update started by these
     * paths runs at a time.
     */
    private MusicDatabaseUpdateTask mMusicDatabaseUpdateTask;

    /**
     * Holds only items whose catalog flags include the active bit, because both the loader and the
     * update add only those; getMusicItemWithUniqueID returns null for anything else.
     */
    private HashMap<String, MusicItem> mMusicItemsHashMap;

    /**
     * These folders are null until the load task builds them, and getAllMusicItemFolders adds them
     * without a check, so its list contains nulls before the load has finished.
     */
    private MusicItemFolder mMyMusicMusicItemFolder;
    private MusicItemFolder mVSMCatalogMusicItemFolder;
    private MusicItemFolder mNewVSMCatalogContentMusicItemFolder;
    /**
     * True only when the new-items folder has at least one item; it is recomputed after the load
     * and after each update, and controls whether getAllMusicItemFolders includes that folder.
     */
    private boolean mShowNewVSMCatalogContentMusicItemFolder;
    /**
     * Filled from the orderMusicItemFolders table during loading and extended by
     * createMusicItemFolderForOrderWithVSMCatalogItemIDs.
     */
    private ArrayList<MusicItemFolder> mOrderMusicItemFoldersArray;
    /**
     * Replaced as a whole in onPostExecute, and only when the offers feed returned a body during
     * that update.
     */
    private ArrayList<MusicItemFolder> mSeasonalOffersMusicItemFoldersArray;

    /**
     * Used for the delayed first update so that task runs on a thread of its own instead of on the
     * default AsyncTask executor.
     */
    private DBUpdateExecutor mDBUpdateExecutor;

    /**
     * 24 * 60 * 60 = 86400 seconds, one day; each finished update arms an SBTimer with this
     * interval, and onTimerFired calls update().
     */
    private static final long kUpdateTimeIntervalSeconds = 24 * 60 * 60;
    /**
     * Set in onPostExecute; update() cancels and clears it before starting, so an update started
     * by hand also restarts the one-day wait when it finishes.
     */
    private SBTimer mUpdateTimer;

    private static MusicDatabase sMusicDatabase = null;

    /**
     * Private so instances come only from sharedInstance. The helper and mContext both keep the
     * application context, so the long-lived object holds no reference to the context that was
     * passed in.
     */
    private MusicDatabase(Context context) {
        // A null cursor factory gives the default cursors.
        super(context.getApplicationContext(),
                sDBFilename,
                null,
                sDBCurrentVersion);

        mState = eStateUninitialized;
        // Both the item feed stage and the folder stage run unless setUpdatesEnabled changes the
        // mask.
        mUpdatesEnabled = (eUpdateMusicItemsEnabled | eUpdateMusicItemFoldersEnabled);
        mMusicItemsHashMap = new HashMap<String, MusicItem>();
        mOrderMusicItemFoldersArray = new ArrayList<MusicItemFolder>();
        mSeasonalOffersMusicItemFoldersArray = new ArrayList<MusicItemFolder>();
        mContext = context.getApplicationContext();
        // Main-thread handler used to post My Music membership changes from background flag writes
        // and to schedule the first update after loading.
        mMainHandler = new Handler(mContext.getMainLooper());
        // The three setters are static, so whichever instance was constructed last receives every
        // callback; sharedInstance constructs only one.
        MusicItem.setStorageCallbacks(this);
        PDFMediaItem.setStorageCallbacks(this);
        MP3MediaItem.setStorageCallbacks(this);

        // Created once and reused for every delayed first-update launch.
        mDBUpdateExecutor = new DBUpdateExecutor();
    }

    private Context getContext() { return mContext; }

    /**
     * Removes the database file if it exists; the boolean result of delete is ignored, so a failed
     * delete is not reported.
     */
    static public void deleteDatabaseFile(Context context) {
        File databaseFile = context.getDatabasePath(sDBFilename);
        if (databaseFile.exists()) {
            databaseFile.delete();
        }
    }

    /**
     * Builds an empty schema only when no database file exists; an existing file is left as it is.
     * Media references are stored in text columns as comma-joined _id values of the media tables,
     * which the add methods write and the get methods split or pass to "in (...)".
     */
    static public void createDatabaseFile(Context context) {
        File databaseFile = context.getDatabasePath(sDBFilename);
        if (!databaseFile.exists()) {
            // MODE_PRIVATE keeps the file readable only by this app.
            SQLiteDatabase db = context.openOrCreateDatabase(sDBFilename, Context.MODE_PRIVATE, null);
            // Holds the timestamp of the last applied feed; the update deletes all rows before
            // inserting, so it has at most one row.
            db.execSQL("create table info (timestamp text)");
            db.execSQL("create table pdfMediaItems (_id integer primary key autoincrement, uniqueID text, title text, urlString text, pageCount integer, flags integer)");
            db.execSQL("create table mp3MediaItems (_id integer primary key autoincrement, uniqueID text, title text, urlString text, flags integer)");
            db.execSQL("create table mp3MediaGroups (_id integer primary key autoincrement, title text, mp3MediaItemObjectIDsArray text)");
            db.execSQL("create table mp3MediaAlbums (_id integer primary key autoincrement, title text, mp3MediaGroupObjectIDsArray text)");
            // A single row listing the uniqueIDs added by the most recent update that added any
            // items.
            db.execSQL("create table newMusicItemFolder (_id integer primary key autoincrement, itemUniqueIDsArray text)");
            db.execSQL("create table orderMusicItemFolders (_id integer primary key autoincrement, title text, itemUniqueIDsArray text, attributes integer)");
            // Unlike orderMusicItemFolders this table has an imageData blob column, which is why
            // the loader reads images only for seasonal offer folders.
            db.execSQL("create table seasonalOfferMusicItemFolders (_id integer primary key autoincrement, title text, itemUniqueIDsArray text, attributes integer, imageData blob)");
            db.execSQL("create table musicItems (_id integer primary key autoincrement, uniqueID text, vsmCatalogID text, vsmCatalogFlags integer, title text, composer text, priceInCents integer, instruments text, subinstruments text, skill text, keywords text, genres text, pubDate integer, smallImageURLString text, largeImageURLString text, pageURLString text, rating integer, availableMediaFlags integer, localMediaFlags integer, previewPDFMediaItemObjectID integer, pdfMediaItemObjectIDsArray string, totalPageCount integer, mp3MediaAlbumObjectIDsArray text, accompanimentMP3MediaAlbumObjectIDsArray text)");
            // Closed here so that the helper can later open the same file by name.
            db.close();
        }
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    static public MusicDatabase sharedInstance(Context context) {
        if (sMusicDatabase == null) {
            sMusicDatabase = new MusicDatabase(context);
        }
        return sMusicDatabase;
    }
    
    public int getState() { return mState; }
    
    /**
     * Returns null for unknown IDs, for inactive items (they never enter the map) and for every ID
     * before the load task has filled the map.
     */
    public MusicItem getMusicItemWithUniqueID(String uniqueID) {
        return mMusicItemsHashMap.get(uniqueID);
    }

    /**
     * Keeps the input order and skips IDs that are unknown or whose item lacks the active flag;
     * duplicates stay duplicated. For example ["a","x","a"] with "a" active and "x" unknown yields
     * [a, a]; an empty array gives an empty list and a null array throws NullPointerException in
     * the loop.
     */
    public ArrayList<MusicItem> getMusicItemsWithUniqueIDs(String[] uniqueIDs) {
        ArrayList<MusicItem> musicItemsArray = new ArrayList<MusicItem>();
        for (String uniqueID : uniqueIDs) {
            MusicItem musicItem = mMusicItemsHashMap.get(uniqueID);
            if ((musicItem != null) && ((musicItem.getVSMCatalogFlags() & MusicItem.eVSMCatalogFlagsActive) == MusicItem.eVSMCatalogFlagsActive)) {
                musicItemsArray.add(musicItem);
            }
        }
        return musicItemsArray;
    }

    /**
     * Builds a new list on each call in a fixed order: My Music, the catalog, the new-items folder
     * when shown, seasonal offers, then order folders. Changing the returned list does not change
     * the stored folder lists.
     */
    public ArrayList<MusicItemFolder> getAllMusicItemFolders() {
        ArrayList<MusicItemFolder> musicItemFoldersArray = new ArrayList<MusicItemFolder>();
        musicItemFoldersArray.add(mMyMusicMusicItemFolder);
        musicItemFoldersArray.add(mVSMCatalogMusicItemFolder);
        if (mShowNewVSMCatalogContentMusicItemFolder) {
            musicItemFoldersArray.add(mNewVSMCatalogContentMusicItemFolder);
        }
        musicItemFoldersArray.addAll(mSeasonalOffersMusicItemFoldersArray);
        musicItemFoldersArray.addAll(mOrderMusicItemFoldersArray);
        return musicItemFoldersArray;
    }

    /**
     * Linear search over getAllMusicItemFolders returning the first match or null; the new-items
     * folder cannot be found while it is hidden.
     */
    public MusicItemFolder getMusicItemFolderWithUniqueID(String uniqueID) {
        ArrayList<MusicItemFolder> musicItemFolders = getAllMusicItemFolders();
        for (MusicItemFolder musicItemFolder : musicItemFolders) {
            if (musicItemFolder.getUniqueID().equals(uniqueID)) {
                return musicItemFolder;
            }
        }
        return null;
    }

    public MusicItemFolder getVSMCatalogMusicItemFolder() { return mVSMCatalogMusicItemFolder; }
    public MusicItemFolder getMyMusicMusicItemFolder() { return mMyMusicMusicItemFolder; }
    
    /**
     * Maps each catalog ID through the catalog folder and drops IDs that match nothing. When none
     * match, nothing is created or stored and null is returned; otherwise the folder joins the
     * in-memory order list at once and its row is written in the background.
     */
    public MusicItemFolder createMusicItemFolderForOrderWithVSMCatalogItemIDs(String title, String[] itemIDs) {
        ArrayList<MusicItem> musicItemsArray = new ArrayList<MusicItem>();
        for (String vsmCatalogID : itemIDs) {
            MusicItem musicItem = mVSMCatalogMusicItemFolder.getMusicItemWithVSMCatalogID(vsmCatalogID);
            if (musicItem != null) {
                musicItemsArray.add(musicItem);
            }
        }
        
        if (!musicItemsArray.isEmpty()) {
            // Order folders can be deleted and selected, and carry the attribute that has their
            // contents deauthorized when disposed.
            int attributes = MusicItemFolder.eAttributeCanDelete | MusicItemFolder.eAttributeCanSelect | MusicItemFolder.eAttributeDeauthorizeContentsDuringDispose;
            MusicItemFolder musicItemFolder = new MusicItemFolder(title, attributes, musicItemsArray);
            mOrderMusicItemFoldersArray.add(musicItemFolder);

            // The row is inserted asynchronously, so this method returns before it is written; the
            // folders-list notification follows the insert. The row stores the items' uniqueIDs,
            // which the loader later resolves through getMusicItemWithUniqueID.
            new AddOrderMusicItemFolderTask().execute(musicItemFolder);
            return musicItemFolder;
        }
        return null;
    }

    /**
     * Replaces the whole mask; pass eUpdateMusicItemsEnabled | eUpdateMusicItemFoldersEnabled to
     * run both stages.
     */
    public void setUpdatesEnabled(int updatesEnabled) {
        mUpdatesEnabled = updatesEnabled;
    }
    /**
     * Pass null to switch the item feed back to the network source.
     */
    public void setUpdateSourceFilename(String sourceFilename) {
        mUpdateSourceFilename = sourceFilename;
    }

    /**
     * Starts the load only from Uninitialized, so it runs once per process; later calls do
     * nothing. The load itself schedules the first update.
     */
    public void loadAndUpdate() {
        if (mState == eStateUninitialized) {
            mState = eStateLoading;
            new MusicDatabaseLoadTask().execute(this);
        }
    }

    /**
     * Can be called at any time; the pending timer is cancelled even if a task is already running,
     * and in that case the running task's onPostExecute arms a new timer.
     */
    public void update() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if (mMusicDatabaseUpdateTask == null) {
            // execute returns the task itself, so the cast records it; this path uses the default
            // AsyncTask executor, not DBUpdateExecutor.
            mMusicDatabaseUpdateTask = (MusicDatabaseUpdateTask) new MusicDatabaseUpdateTask().execute(this);
        }
    }

    private int getUpdatesEnabled() { return mUpdatesEnabled; }

    private String getUpdateSourceFilename() { return mUpdateSourceFilename; }

    /**
     * Writes the item's media rows first, since the item row stores their _id values, and returns
     * the new musicItems row id (insert returns -1 when it fails). With a non-null
     * constituentItemIDs the item is treated as a bundle and takes its PDF list from rows already
     * stored.
     */
    private long addMusicItem(MusicItem musicItem, ArrayList<String> constituentItemIDs) {
        SQLiteDatabase db = getWritableDatabase();
        Log.i(sTag, "adding new music item " + musicItem.getVSMCatalogID());

        // The preview PDF is inserted as its own row on every call, and its id goes into
        // previewPDFMediaItemObjectID.
        long previewPDFMediaItemObjectID = addPDFMediaItem(musicItem.getPreviewPDFMediaItem());

        String pdfMediaItemObjectIDs = null;
        ArrayList<PDFMediaItem> pdfMediaItemsArray;
        // A null constituent list means the item's own PDFs are stored, each as a new row, with
        // ids joined in order, such as "12,13,14".
        if (constituentItemIDs == null) {
            pdfMediaItemsArray = musicItem.getPDFMediaItemsArray();
            for (PDFMediaItem pdfMediaItem : pdfMediaItemsArray) {
                long objectID = addPDFMediaItem(pdfMediaItem);
                if (pdfMediaItemObjectIDs == null) {
                    pdfMediaItemObjectIDs = Long.toString(objectID);
                } else {
                    pdfMediaItemObjectIDs += ("," + objectID);
                }
            }
        } else {
            // For a bundle, each constituent catalog ID is looked up and its stored PDF id list
            // appended; constituents with lists "3,4" and "7" give "3,4,7". A constituent not yet
            // in the table only logs a warning, so one that appears later in the same feed is not
            // included.
            for (String vsmCatalogID : constituentItemIDs) {
                String[] columns = new String[2];
                columns[0] = "vsmCatalogID";
                columns[1] = "pdfMediaItemObjectIDsArray";

                String whereClause = "vsmCatalogID = ?";

                String[] whereArgs = new String[1];
                whereArgs[0] = vsmCatalogID;

                // Read through a second handle from the same helper while the writable one is in
                // use.
                SQLiteDatabase readableDatabase = getReadableDatabase();
                Cursor musicItemsCursor = readableDatabase.query("musicItems", columns, whereClause, whereArgs, null, null, null);
                if (musicItemsCursor.moveToFirst()) {
                    if (pdfMediaItemObjectIDs == null) {
                        pdfMediaItemObjectIDs = musicItemsCursor.getString(musicItemsCursor.getColumnIndex("pdfMediaItemObjectIDsArray"));
                    } else {
                        pdfMediaItemObjectIDs += ("," + musicItemsCursor.getString(musicItemsCursor.getColumnIndex("pdfMediaItemObjectIDsArray")));
                    }
                } else {
                    Log.w(sTag, "bundle item " + musicItem.getVSMCatalogID() + " cannot find referenced item " + vsmCatalogID);
                }
                musicItemsCursor.close();
            }
        }

        // addMP3MediaAlbum writes each album's groups and tracks before the album row, so one call
        // per album stores the whole tree and returns the album id.
        String mp3MediaAlbumObjectIDs = null;
        ArrayList<MP3MediaAlbum> mp3MediaAlbumsArray = musicItem.getMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : mp3MediaAlbumsArray) {
            long objectID = addMP3MediaAlbum(mp3MediaAlbum);
            if (mp3MediaAlbumObjectIDs == null) {
                mp3MediaAlbumObjectIDs = Long.toString(objectID);
            } else {
                mp3MediaAlbumObjectIDs += ("," + objectID);
            }
        }

        String accompanimentMP3MediaAlbumObjectIDs = null;
        ArrayList<MP3MediaAlbum> accompanimentMP3MediaAlbumsArray = musicItem.getAccompanimentMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : accompanimentMP3MediaAlbumsArray) {
            long objectID = addMP3MediaAlbum(mp3MediaAlbum);
            if (accompanimentMP3MediaAlbumObjectIDs == null) {
                accompanimentMP3MediaAlbumObjectIDs = Long.toString(objectID);
            } else {
                accompanimentMP3MediaAlbumObjectIDs += ("," + objectID);
            }
        }

        // uniqueID and vsmCatalogID are written only here; updateMusicItem leaves them unchanged
        // on existing rows.
        ContentValues values = new ContentValues();
        values.put("uniqueID", musicItem.getUniqueID());
        values.put("vsmCatalogID", musicItem.getVSMCatalogID());
        values.put("vsmCatalogFlags", musicItem.getVSMCatalogFlags());
        values.put("title", musicItem.getTitle());
        values.put("composer", musicItem.getComposer());
        values.put("priceInCents", musicItem.getPriceInCents());
        values.put("instruments", musicItem.getInstruments());
        values.put("subinstruments", musicItem.getSubInstruments());
        values.put("skill", musicItem.getSkill());
        values.put("keywords", musicItem.getKeywords());
        values.put("genres", musicItem.getGenres());
        values.put("pubDate", musicItem.getPubDate());
        values.put("smallImageURLString", musicItem.getSmallImageURLString());
        values.put("largeImageURLString", musicItem.getLargeImageURLString());
        values.put("pageURLString", musicItem.getPageURLString());
        values.put("rating", musicItem.getRating());
        values.put("availableMediaFlags", musicItem.getAvailableMediaFlags());
        values.put("localMediaFlags", musicItem.getLocalMediaFlags());
        values.put("previewPDFMediaItemObjectID", previewPDFMediaItemObjectID);
        // The id-list columns are written only when non-null, so an item with no entries keeps
        // NULL there, which onLoadURLAndMediaInfo checks before reading.
        if (pdfMediaItemObjectIDs != null) {
            values.put("pdfMediaItemObjectIDsArray", pdfMediaItemObjectIDs);
        }
        values.put("totalPageCount", musicItem.getTotalPageCount());
        if (mp3MediaAlbumObjectIDs != null) {
            values.put("mp3MediaAlbumObjectIDsArray", mp3MediaAlbumObjectIDs);
        }
        if (accompanimentMP3MediaAlbumObjectIDs != null) {
            values.put("accompanimentMP3MediaAlbumObjectIDsArray", accompanimentMP3MediaAlbumObjectIDs);
        }
        return db.insert("musicItems", null, values);
    }

    /**
     * Wraps the flag write in a background task; it is used when the callback arrives on the main
     * thread, and it reaches the database through the static instance.
     */
    private class MusicItemUpdateLocalMediaFlags extends AsyncTask<MusicItem, Void, Void> {
        @Override
        protected Void doInBackground(MusicItem... musicItems) {
            sMusicDatabase.updateMusicItemLocalMediaFlags(musicItems[0]);
            return null;
        }
    }

    /**
     * Ignored while loading, because the My Music folder that the posted change uses does not
     * exist until the load task builds it. Otherwise it writes the row matched by uniqueID and
     * posts the folder change to the main thread.
     */
    private void updateMusicItemLocalMediaFlags(final MusicItem musicItem) {
        if (mState != eStateLoading) {
            ContentValues values = new ContentValues();
            values.put("localMediaFlags", musicItem.getLocalMediaFlags());
            String whereClause = "uniqueID = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = musicItem.getUniqueID();
            getWritableDatabase().update("musicItems", values, whereClause, whereArgs);
            // Folder contents are changed on the main thread, as in the update task's
            // onPostExecute. Here any nonzero local flags value adds the item, while the loader
            // tests only the bits in eMediaFlagsMask.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (musicItem.getLocalMediaFlags() != 0) {
                        mMyMusicMusicItemFolder.addItem(musicItem);
                    } else {
                        mMyMusicMusicItemFolder.removeItem(musicItem);
                    }
                }
            });
        }
    }

    /**
     * Stores media exactly as addMusicItem does, inserting new rows, then overwrites the
     * musicItems row whose vsmCatalogID matches. Only the database changes; the MusicItem held in
     * mMusicItemsHashMap keeps the values it was loaded with.
     */
    private void updateMusicItem(MusicItem musicItem, ArrayList<String> constituentItemIDs) {
        Log.i(sTag, "updating music item " + musicItem.getVSMCatalogID());

        long previewPDFMediaItemObjectID = addPDFMediaItem(musicItem.getPreviewPDFMediaItem());

        String pdfMediaItemObjectIDs = null;
        ArrayList<PDFMediaItem> pdfMediaItemsArray;
        if (constituentItemIDs == null) {
            pdfMediaItemsArray = musicItem.getPDFMediaItemsArray();
            for (PDFMediaItem pdfMediaItem : pdfMediaItemsArray) {
                long objectID = addPDFMediaItem(pdfMediaItem);
                if (pdfMediaItemObjectIDs == null) {
                    pdfMediaItemObjectIDs = Long.toString(objectID);
                } else {
                    pdfMediaItemObjectIDs += ("," + objectID);
                }
            }
        } else {
            for (String vsmCatalogID : constituentItemIDs) {
                String[] columns = new String[2];
                columns[0] = "vsmCatalogID";
                columns[1] = "pdfMediaItemObjectIDsArray";

                String whereClause = "vsmCatalogID = ?";

                String[] whereArgs = new String[1];
                whereArgs[0] = vsmCatalogID;

                SQLiteDatabase readableDatabase = getReadableDatabase();
                Cursor musicItemsCursor = readableDatabase.query("musicItems", columns, whereClause, whereArgs, null, null, null);
                if (musicItemsCursor.moveToFirst()) {
                    if (pdfMediaItemObjectIDs == null) {
                        pdfMediaItemObjectIDs = musicItemsCursor.getString(musicItemsCursor.getColumnIndex("pdfMediaItemObjectIDsArray"));
                    } else {
                        pdfMediaItemObjectIDs += ("," + musicItemsCursor.getString(musicItemsCursor.getColumnIndex("pdfMediaItemObjectIDsArray")));
                    }
                } else {
                    Log.w(sTag, "bundle item " + musicItem.getVSMCatalogID() + " cannot find referenced item " + vsmCatalogID);
                }
                musicItemsCursor.close();
            }
        }

        String mp3MediaAlbumObjectIDs = null;
        ArrayList<MP3MediaAlbum> mp3MediaAlbumsArray = musicItem.getMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : mp3MediaAlbumsArray) {
            long objectID = addMP3MediaAlbum(mp3MediaAlbum);
            if (mp3MediaAlbumObjectIDs == null) {
                mp3MediaAlbumObjectIDs = Long.toString(objectID);
            } else {
                mp3MediaAlbumObjectIDs += ("," + objectID);
            }
        }

        String accompanimentMP3MediaAlbumObjectIDs = null;
        ArrayList<MP3MediaAlbum> accompanimentMP3MediaAlbumsArray = musicItem.getAccompanimentMP3MediaAlbumsArray();
        for (MP3MediaAlbum mp3MediaAlbum : accompanimentMP3MediaAlbumsArray) {
            long objectID = addMP3MediaAlbum(mp3MediaAlbum);
            if (accompanimentMP3MediaAlbumObjectIDs == null) {
                accompanimentMP3MediaAlbumObjectIDs = Long.toString(objectID);
            } else {
                accompanimentMP3MediaAlbumObjectIDs += ("," + objectID);
            }
        }

        ContentValues values = new ContentValues();
        values.put("vsmCatalogFlags", musicItem.getVSMCatalogFlags());
        values.put("title", musicItem.getTitle());
        values.put("composer", musicItem.getComposer());
        values.put("priceInCents", musicItem.getPriceInCents());
        values.put("instruments", musicItem.getInstruments());
        values.put("subinstruments", musicItem.getSubInstruments());
        values.put("skill", musicItem.getSkill());
        values.put("keywords", musicItem.getKeywords());
        values.put("genres", musicItem.getGenres());
        values.put("pubDate", musicItem.getPubDate());
        values.put("smallImageURLString", musicItem.getSmallImageURLString());
        values.put("largeImageURLString", musicItem.getLargeImageURLString());
        values.put("pageURLString", musicItem.getPageURLString());
        values.put("rating", musicItem.getRating());
        values.put("availableMediaFlags", musicItem.getAvailableMediaFlags());
        values.put("localMediaFlags", musicItem.getLocalMediaFlags());
        values.put("previewPDFMediaItemObjectID", previewPDFMediaItemObjectID);
        if (pdfMediaItemObjectIDs != null) {
            values.put("pdfMediaItemObjectIDsArray", pdfMediaItemObjectIDs);
        }
        values.put("totalPageCount", musicItem.getTotalPageCount());
        if (mp3MediaAlbumObjectIDs != null) {
            values.put("mp3MediaAlbumObjectIDsArray", mp3MediaAlbumObjectIDs);
        }
        if (accompanimentMP3MediaAlbumObjectIDs != null) {
            values.put("accompanimentMP3MediaAlbumObjectIDsArray", accompanimentMP3MediaAlbumObjectIDs);
        }

        // Matched by catalog ID rather than uniqueID, so every row with this catalog ID is updated
        // and the existing uniqueID is kept.
        String whereClause = "vsmCatalogID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = musicItem.getVSMCatalogID();
        getWritableDatabase().update("musicItems", values, whereClause, whereArgs);
    }

    /**
     * Inserts one row per call and returns its new _id (or -1 when the insert fails), which
     * callers join into id lists.
     */
    private long addPDFMediaItem(PDFMediaItem pdfMediaItem) {
        ContentValues values = new ContentValues();
        values.put("uniqueID", pdfMediaItem.getUniqueID());
        values.put("title", pdfMediaItem.getTitle());
        values.put("urlString", pdfMediaItem.getURLString());
        values.put("pageCount", pdfMediaItem.getPageCount());
        values.put("flags", pdfMediaItem.getFlags());
        return getWritableDatabase().insert("pdfMediaItems", null, values);
    }

    /**
     * Background wrapper for PDF flag writes that arrive on the main thread.
     */
    private class PDFMediaItemUpdateFlags extends AsyncTask<PDFMediaItem, Void, Void> {
        @Override
        protected Void doInBackground(PDFMediaItem... pdfMediaItems) {
            sMusicDatabase.updatePDFMediaItemFlags(pdfMediaItems[0]);
            return null;
        }
    }

    /**
     * Every pdfMediaItems row with this uniqueID receives the new flags.
     */
    private void updatePDFMediaItemFlags(PDFMediaItem pdfMediaItem) {
        ContentValues values = new ContentValues();
        values.put("flags", pdfMediaItem.getFlags());
        String whereClause = "uniqueID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = pdfMediaItem.getUniqueID();
        getWritableDatabase().update("pdfMediaItems", values, whereClause, whereArgs);
    }

    /**
     * Depth-first: tracks are inserted, then each group row with its track ids, then the album row
     * with its group ids. For two groups whose tracks get rows 10,11 and 12, the groups become
     * rows 5 ("10,11") and 6 ("12"), and the album stores "5,6"; an album with no groups stores
     * NULL.
     */
    private long addMP3MediaAlbum(MP3MediaAlbum mp3MediaAlbum) {
        String mp3MediaGroupObjectIDs = null;
        ArrayList<MP3MediaGroup> mp3MediaGroupsArray = mp3MediaAlbum.getMP3GroupsArray();
        for (MP3MediaGroup mp3MediaGroup : mp3MediaGroupsArray) {
            long objectID = addMP3MediaGroup(mp3MediaGroup);
            if (mp3MediaGroupObjectIDs == null) {
                mp3MediaGroupObjectIDs = Long.toString(objectID);
            } else {
                mp3MediaGroupObjectIDs += ("," + objectID);
            }
        }

        ContentValues values = new ContentValues();
        values.put("title", mp3MediaAlbum.getTitle());
        values.put("mp3MediaGroupObjectIDsArray", mp3MediaGroupObjectIDs);
        return getWritableDatabase().insert("mp3MediaAlbums", null, values);
    }

    /**
     * Inserts the group's tracks first and stores their ids in order; a group with no tracks
     * stores NULL.
     */
    private long addMP3MediaGroup(MP3MediaGroup mp3MediaGroup) {
        String mp3MediaItemObjectIDs = null;
        ArrayList<MP3MediaItem> mp3MediaItemsArray = mp3MediaGroup.getMP3MediaItemsArray();
        for (MP3MediaItem mp3MediaItem : mp3MediaItemsArray) {
            long objectID = addMP3MediaItem(mp3MediaItem);
            if (mp3MediaItemObjectIDs == null) {
                mp3MediaItemObjectIDs = Long.toString(objectID);
            } else {
                mp3MediaItemObjectIDs += ("," + objectID);
            }
        }

        ContentValues values = new ContentValues();
        values.put("title", mp3MediaGroup.getTitle());
        values.put("mp3MediaItemObjectIDsArray", mp3MediaItemObjectIDs);
        return getWritableDatabase().insert("mp3MediaGroups", null, values);
    }

    /**
     * One row per track; the returned _id is what the owning group lists.
     */
    private long addMP3MediaItem(MP3MediaItem mp3MediaItem) {
        ContentValues values = new ContentValues();
        values.put("uniqueID", mp3MediaItem.getUniqueID());
        values.put("title", mp3MediaItem.getTitle());
        values.put("urlString", mp3MediaItem.getURLString());
        values.put("flags", mp3MediaItem.getFlags());
        return getWritableDatabase().insert("mp3MediaItems", null, values);
    }

    /**
     * Background wrapper for MP3 flag writes that arrive on the main thread.
     */
    private class MP3MediaItemUpdateFlags extends AsyncTask<MP3MediaItem, Void, Void> {
        @Override
        protected Void doInBackground(MP3MediaItem... mp3MediaItems) {
            sMusicDatabase.updateMP3MediaItemFlags(mp3MediaItems[0]);
            return null;
        }
    }

    /**
     * Every mp3MediaItems row with this uniqueID receives the new flags.
     */
    private void updateMP3MediaItemFlags(MP3MediaItem mp3MediaItem) {
        ContentValues values = new ContentValues();
        values.put("flags", mp3MediaItem.getFlags());
        String whereClause = "uniqueID = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = mp3MediaItem.getUniqueID();
        getWritableDatabase().update("mp3MediaItems", values, whereClause, whereArgs);
    }

    /**
     * Returns null and logs an error when no row matches; that includes an id of -1 from a failed
     * insert, and a NULL id column, since "_id = null" matches no row.
     */
    private PDFMediaItem getPDFMediaItem(String objectID) {
        String[] columns = new String[5];
        columns[0] = "uniqueID";
        columns[1] = "title";
        columns[2] = "urlString";
        columns[3] = "pageCount";
        columns[4] = "flags";

        String whereClause = "_id = " + objectID;

        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor pdfMediaItemsCursor = readableDatabase.query("pdfMediaItems", columns, whereClause, null, null, null, null);
        if (pdfMediaItemsCursor.moveToFirst()) {
            PDFMediaItem pdfMediaItem = new PDFMediaItem(pdfMediaItemsCursor.getString(pdfMediaItemsCursor.getColumnIndex("uniqueID")), pdfMediaItemsCursor.getString(pdfMediaItemsCursor.getColumnIndex("title")), pdfMediaItemsCursor.getString(pdfMediaItemsCursor.getColumnIndex("urlString")), pdfMediaItemsCursor.getInt(pdfMediaItemsCursor.getColumnIndex("pageCount")), pdfMediaItemsCursor.getInt(pdfMediaItemsCursor.getColumnIndex("flags")));
            pdfMediaItemsCursor.close();
            return pdfMediaItem;
        }
        Log.e(sTag, "getPDFMediaItem cannot find PDFMediaItem with objectID " + objectID);
        pdfMediaItemsCursor.close();
        return null;
    }

    /**
     * Takes a comma-joined id list such as "5,6" and builds each album with its groups and tracks
     * by nested queries. With no ORDER BY, rows come back in the order SQLite returns them; no
     * match logs an error and gives an empty list.
     */
    private ArrayList<MP3MediaAlbum> getMP3MediaAlbums(String objectIDs) {
        ArrayList<MP3MediaAlbum> mp3MediaAlbumsArray = new ArrayList<MP3MediaAlbum>();
        String[] columns = new String[2];
        columns[0] = "title";
        columns[1] = "mp3MediaGroupObjectIDsArray";

        String whereClause = "_id in (" + objectIDs + ")";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor mp3MediaAlbumsCursor = readableDatabase.query("mp3MediaAlbums", columns, whereClause, null, null, null, null);
        if (mp3MediaAlbumsCursor.moveToFirst()) {
            int titleColumnIndex = mp3MediaAlbumsCursor.getColumnIndex("title");
            int groupsArrayColumnIndex = mp3MediaAlbumsCursor.getColumnIndex("mp3MediaGroupObjectIDsArray");
            do {
                MP3MediaAlbum mp3MediaAlbum = new MP3MediaAlbum();
                mp3MediaAlbum.setTitle(mp3MediaAlbumsCursor.getString(titleColumnIndex));
                mp3MediaAlbum.addMP3MediaGroups(getMP3MediaGroups(mp3MediaAlbumsCursor.getString(groupsArrayColumnIndex)));
                mp3MediaAlbumsArray.add(mp3MediaAlbum);
            } while (mp3MediaAlbumsCursor.moveToNext());
        } else {
            Log.e(sTag, "getMP3MediaAlbums with object IDs " + objectIDs);
        }
        mp3MediaAlbumsCursor.close();
        return mp3MediaAlbumsArray;
    }

    /**
     * Same pattern one level down: each group row also loads its tracks through getMP3MediaItems.
     */
    private ArrayList<MP3MediaGroup> getMP3MediaGroups(String objectIDs) {
        ArrayList<MP3MediaGroup> mp3MediaGroupsArray = new ArrayList<MP3MediaGroup>();
        String[] columns = new String[2];
        columns[0] = "title";
        columns[1] = "mp3MediaItemObjectIDsArray";

        String whereClause = "_id in (" + objectIDs + ")";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor mp3MediaGroupsCursor = readableDatabase.query("mp3MediaGroups", columns, whereClause, null, null, null, null);
        if (mp3MediaGroupsCursor.moveToFirst()) {
            int titleColumnIndex = mp3MediaGroupsCursor.getColumnIndex("title");
            int itemsArrayColumnIndex = mp3MediaGroupsCursor.getColumnIndex("mp3MediaItemObjectIDsArray");
            do {
                MP3MediaGroup mp3MediaGroup = new MP3MediaGroup();
                mp3MediaGroup.setTitle(mp3MediaGroupsCursor.getString(titleColumnIndex));
                mp3MediaGroup.addMP3MediaItems(getMP3MediaItems(mp3MediaGroupsCursor.getString(itemsArrayColumnIndex)));
                mp3MediaGroupsArray.add(mp3MediaGroup);
            } while (mp3MediaGroupsCursor.moveToNext());
        } else {
            Log.e(sTag, "getMP3MediaGroups with object IDs " + objectIDs);
        }
        mp3MediaGroupsCursor.close();
        return mp3MediaGroupsArray;
    }

    /**
     * Builds each track from its row; the column indexes are looked up once before the loop.
     */
    private ArrayList<MP3MediaItem> getMP3MediaItems(String objectIDs) {
        ArrayList<MP3MediaItem> mp3MediaItemsArray = new ArrayList<MP3MediaItem>();
        String[] columns = new String[4];
        columns[0] = "uniqueID";
        columns[1] = "title";
        columns[2] = "urlString";
        columns[3] = "flags";

        String whereClause = "_id in (" + objectIDs + ")";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor mp3MediaItemsCursor = readableDatabase.query("mp3MediaItems", columns, whereClause, null, null, null, null);
        if (mp3MediaItemsCursor.moveToFirst()) {
            int uniqueIDColumnIndex = mp3MediaItemsCursor.getColumnIndex("uniqueID");
            int titleColumnIndex = mp3MediaItemsCursor.getColumnIndex("title");
            int urlStringColumnIndex = mp3MediaItemsCursor.getColumnIndex("urlString");
            int flagsColumnIndex = mp3MediaItemsCursor.getColumnIndex("flags");
            do {
                MP3MediaItem mp3MediaItem = new MP3MediaItem(mp3MediaItemsCursor.getString(uniqueIDColumnIndex), mp3MediaItemsCursor.getString(titleColumnIndex), mp3MediaItemsCursor.getString(urlStringColumnIndex), mp3MediaItemsCursor.getInt(flagsColumnIndex));
                mp3MediaItemsArray.add(mp3MediaItem);
            } while (mp3MediaItemsCursor.moveToNext());
        } else {
            Log.e(sTag, "getMP3MediaItems with object IDs " + objectIDs);
        }
        mp3MediaItemsCursor.close();
        return mp3MediaItemsArray;
    }

    /**
     * Carries the database, the item and its callback through AsyncTask's single parameter type:
     * doInBackground fills the item's heavy fields and onPostExecute reports completion on the
     * main thread. Being static, it holds no implicit reference to an outer instance.
     */
    private static class MusicDatabaseLoadMusicItemURLAndMediaInfoTask extends AsyncTask<MusicDatabaseLoadMusicItemURLAndMediaInfoTask.Info, Void, MusicDatabaseLoadMusicItemURLAndMediaInfoTask.Info> {
        public static class Info {
            private MusicDatabase mMusicDatabase;
            private MusicItem mMusicItem;
            private MusicItem.LoadedCallbacks mLoadedCallbacks;

            Info(MusicDatabase musicDatabase, MusicItem musicItem, MusicItem.LoadedCallbacks loadedCallbacks) {
                mMusicDatabase = musicDatabase;
                mMusicItem = musicItem;
                mLoadedCallbacks = loadedCallbacks;
            }

            public MusicDatabase getMusicDatabase() { return mMusicDatabase; }
            public MusicItem getMusicItem() { return mMusicItem; }
            public MusicItem.LoadedCallbacks getLoadedCallbacks() { return mLoadedCallbacks; }
        }

        @Override
        protected Info doInBackground(Info... infos) {
            Info info = infos[0];
            MusicDatabase musicDatabase = info.getMusicDatabase();
            musicDatabase.onLoadURLAndMediaInfo(info.getMusicItem());
            return info;
        }

        @Override
        protected void onPostExecute(Info info) {
            info.getLoadedCallbacks().onLoadingURLAndMediaInfoFinished(info.getMusicItem());
        }
    }

    /**
     * Fills the fields the loader's query leaves out: large image URL, page URL, the preview PDF,
     * the PDF list and both MP3 album lists. When URLAndMediaInfoLoadWillBegin returns false the
     * query is skipped, but URLAndMediaInfoLoadDidFinish is called either way.
     */
    @Override
    public void onLoadURLAndMediaInfo(MusicItem musicItem) {
        if (musicItem.URLAndMediaInfoLoadWillBegin()) {
            String[] columns = new String[7];
            columns[0] = "uniqueID";
            columns[1] = "largeImageURLString";
            columns[2] = "pageURLString";
            columns[3] = "previewPDFMediaItemObjectID";
            columns[4] = "pdfMediaItemObjectIDsArray";
            columns[5] = "mp3MediaAlbumObjectIDsArray";
            columns[6] = "accompanimentMP3MediaAlbumObjectIDsArray";

            // The uniqueID is placed between double quotes inside the clause instead of being
            // bound as an argument.
            String whereClause = "uniqueID = \"" + musicItem.getUniqueID() + "\"";
            Cursor cursor = getReadableDatabase().query("musicItems", columns, whereClause, null, null, null, null);

            // No row is treated as a logged error; the item then keeps whatever it already had.
            if (cursor.moveToFirst()) {
                // image String
                musicItem.setLargeImageURLString(cursor.getString(cursor.getColumnIndex("largeImageURLString")));

                // page String
                musicItem.setPageURLString(cursor.getString(cursor.getColumnIndex("pageURLString")));

                // preview pdf object
                musicItem.setPreviewPDFMediaItem(getPDFMediaItem(cursor.getString(cursor.getColumnIndex("previewPDFMediaItemObjectID"))));

                // pdf items array
                String pdfMediaItemObjectIDsArray = cursor.getString(cursor.getColumnIndex("pdfMediaItemObjectIDsArray"));
                // Each id in the comma-joined list is looked up on its own, and ids without a row
                // are skipped, so the item can end up with fewer PDFs than the list names.
                if (pdfMediaItemObjectIDsArray != null) {
                    String[] objectIDs = pdfMediaItemObjectIDsArray.split(",");
                    for (String objectID : objectIDs) {
                        PDFMediaItem pdfMediaItem = getPDFMediaItem(objectID);
                        if (pdfMediaItem != null) {
                            musicItem.addPDFMediaItem(pdfMediaItem);
                        }
                    }
                }

                // mp3 items array
                String mp3MediaAlbumObjectIDsArray = cursor.getString(cursor.getColumnIndex("mp3MediaAlbumObjectIDsArray"));
                if (mp3MediaAlbumObjectIDsArray != null) {
                    musicItem.addMP3MediaAlbums(getMP3MediaAlbums(mp3MediaAlbumObjectIDsArray));
                }

                // accompaniment mp3 items array
                String accompanimentMP3MediaAlbumObjectIDsArray = cursor.getString(cursor.getColumnIndex("accompanimentMP3MediaAlbumObjectIDsArray"));
                if (accompanimentMP3MediaAlbumObjectIDsArray != null) {
                    musicItem.addAccompanimentMP3MediaAlbums(getMP3MediaAlbums(accompanimentMP3MediaAlbumObjectIDsArray));
                }
            } else {
                Log.e(sTag, "loadMusicItemURLAndMediaInfo cannot find MusicItem with uniqueID " + musicItem.getUniqueID());
            }
            cursor.close();
        }
        musicItem.URLAndMediaInfoLoadDidFinish();
    }

    /**
     * Runs the load on the default AsyncTask executor; the callback fires on the main thread once
     * the fields are filled.
     */
    @Override
    public void onStartLoadingURLAndMediaInfo(MusicItem musicItem, MusicItem.LoadedCallbacks loadedCallbacks) {
        new MusicDatabaseLoadMusicItemURLAndMediaInfoTask().execute(new MusicDatabaseLoadMusicItemURLAndMediaInfoTask.Info(this, musicItem, loadedCallbacks));
    }

    /**
     * A change reported on the main thread is written by a background task; one reported on any
     * other thread is written right away on that thread.
     */
    @Override
    public void onUpdateLocalMediaFlags(MusicItem musicItem) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new MusicItemUpdateLocalMediaFlags().execute(musicItem);
        } else {
            updateMusicItemLocalMediaFlags(musicItem);
        }
    }

    /**
     * Same thread split as the item callback, for PDF flags.
     */
    @Override
    public void onUpdateFlags(PDFMediaItem pdfMediaItem) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new PDFMediaItemUpdateFlags().execute(pdfMediaItem);
        } else {
            updatePDFMediaItemFlags(pdfMediaItem);
        }
    }

    /**
     * Same thread split, for MP3 track flags.
     */
    @Override
    public void onUpdateFlags(MP3MediaItem mp3MediaItem) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new MP3MediaItemUpdateFlags().execute(mp3MediaItem);
        } else {
            updateMP3MediaItemFlags(mp3MediaItem);
        }
    }

    /**
     * Fires one interval after an update finishes and starts the next update.
     */
    @Override
    public void onTimerFired(SBTimer timer) {
        update();
    }

    /**
     * Joins uniqueIDs with commas in list order, so [a,b,c] gives "a,b,c"; an empty list gives
     * null.
     */
    private String getMusicItemUniqueIDsForMusicItemsArray(ArrayList<MusicItem> musicItemsArray) {
        String musicItemUniqueIDs = null;
        for (MusicItem musicItem : musicItemsArray) {
            String uniqueID = musicItem.getUniqueID();
            if (musicItemUniqueIDs == null) {
                musicItemUniqueIDs = uniqueID;
            } else {
                musicItemUniqueIDs += ("," + uniqueID);
            }
        }
        return musicItemUniqueIDs;
    }

    /**
     * Builds the values for one folder row, with the items stored as their joined uniqueIDs;
     * imageData is added only when the folder has image data.
     */
    private ContentValues getContentValuesForMusicItemFolder(MusicItemFolder musicItemFolder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", musicItemFolder.getTitle());
        contentValues.put("itemUniqueIDsArray", getMusicItemUniqueIDsForMusicItemsArray(musicItemFolder.getMusicItemsArray()));
        contentValues.put("attributes", musicItemFolder.getAttributes());
        if (musicItemFolder.getImageData() != null) {
            contentValues.put("imageData", musicItemFolder.getImageData());
        }
        return contentValues;
    }

    /**
     * Inserts the order folder row in the background, then broadcasts the folders-list
     * notification on the main thread with the task as sender.
     */
    private class AddOrderMusicItemFolderTask extends AsyncTask<MusicItemFolder, Void, MusicItemFolder> {
        @Override
        protected MusicItemFolder doInBackground(MusicItemFolder... musicItemFolders) {
            MusicItemFolder musicItemFolder = musicItemFolders[0];
            getWritableDatabase().insert("orderMusicItemFolders", null, getContentValuesForMusicItemFolder(musicItemFolder));
            return musicItemFolder;
        }

        @Override
        protected void onPostExecute(MusicItemFolder musicItemFolder) {
            SBNotification notification = new SBNotification(eMusicItemFoldersListDidUpdateNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }

    /**
     * Runs the one-time load: it ensures the database file exists, builds the active items, fills
     * the map and the catalog and My Music folders, then adds the new-items, order and seasonal
     * folders, marks the state Ready, broadcasts load-finished and schedules the first update.
     */
    private class MusicDatabaseLoadTask extends AsyncTask<MusicDatabase, Void, Void> {
        @Override
        protected Void doInBackground(MusicDatabase... musicDatabases) {
            MusicDatabase musicDatabase = musicDatabases[0];
            // 1024 * 10 = 10240-byte copy buffer.
            final int kBufferSize = 1024 * 10;
            File databasePath = getContext().getDatabasePath(sDBFilename);
            // The zipped asset is unpacked only when no database file exists yet, so an existing
            // database is never replaced here.
            if (!databasePath.exists()) {
                ZipInputStream zipInputStream = null;
                FileOutputStream fos = null;
                try {
                    String zipFileName = "databases/" + sDBFilename + ".zip";
                    InputStream is = getContext().getAssets().open(zipFileName);
                    byte[] buffer = new byte[kBufferSize];
                    zipInputStream = new ZipInputStream(is);
                    // Each entry is written to the same database path, and each new
                    // FileOutputStream truncates it, so with several entries only the last one's
                    // bytes remain.
                    while (zipInputStream.getNextEntry() != null) {
                        // Has no effect when the file already exists.
                        databasePath.createNewFile();
                        fos = new FileOutputStream(databasePath);
                        while (true) {
                            int bytesRead = zipInputStream.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            fos.write(buffer, 0, bytesRead);
                        }
                        zipInputStream.closeEntry();
                        fos.close();
                    }
                    zipInputStream.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // A partial file would be taken for the database on later launches.
                    try {
                        if (fos != null) fos.close();
                        if (zipInputStream != null) zipInputStream.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }
                    // Removes whatever was written, so the next launch finds no file and unpacks
                    // again.
                    databasePath.delete();
                }
            }
            // Opened after the unpack step, so the helper works on the file just written.
            SQLiteDatabase db = musicDatabase.getReadableDatabase();
            Log.i(sTag, "starting database load");

            // create folders
            Cursor musicItemsCursor = db.query("musicItems", new String[]{"uniqueID","vsmCatalogID","vsmCatalogFlags","title","composer","priceInCents","instruments","skill","keywords","genres","pubDate","smallImageURLString","rating","availableMediaFlags","localMediaFlags","totalPageCount"}, null, null, null, null, null);
            // Only summary columns are read here; the large image, page URL and media lists stay
            // in the table until onLoadURLAndMediaInfo loads them per item.
            ArrayList<MusicItem> vsmCatalogMusicItemsArray = new ArrayList<MusicItem>();
            ArrayList<MusicItem> myMusicMusicItemsArray = new ArrayList<MusicItem>();
            if (musicItemsCursor.moveToFirst()) {
                int uniqueIDColumnIndex = musicItemsCursor.getColumnIndex("uniqueID");
                int vsmCatalogIDColumnIndex = musicItemsCursor.getColumnIndex("vsmCatalogID");
                int vsmCatalogFlagsColumnIndex = musicItemsCursor.getColumnIndex("vsmCatalogFlags");
                int titleColumnIndex = musicItemsCursor.getColumnIndex("title");
                int composerColumnIndex = musicItemsCursor.getColumnIndex("composer");
                int priceInCentsColumnIndex = musicItemsCursor.getColumnIndex("priceInCents");
                int instrumentsColumnIndex = musicItemsCursor.getColumnIndex("instruments");
                int skillColumnIndex = musicItemsCursor.getColumnIndex("skill");
                int keywordsColumnIndex = musicItemsCursor.getColumnIndex("keywords");
                int genresColumnIndex = musicItemsCursor.getColumnIndex("genres");
                int pubDateColumnIndex = musicItemsCursor.getColumnIndex("pubDate");
                int imageColumnIndex = musicItemsCursor.getColumnIndex("smallImageURLString");
                int ratingColumnIndex = musicItemsCursor.getColumnIndex("rating");
                int availableMediaFlagsColumnIndex = musicItemsCursor.getColumnIndex("availableMediaFlags");
                int localMediaFlagsColumnIndex = musicItemsCursor.getColumnIndex("localMediaFlags");
                int totalPageCountColumnIndex = musicItemsCursor.getColumnIndex("totalPageCount");

                do {
                    MusicItem musicItem = null;
                    int vsmCatalogFlags = musicItemsCursor.getInt(vsmCatalogFlagsColumnIndex);
                    // Rows without the active flag are skipped entirely and appear neither in the
                    // map nor in any folder.
                    if ((vsmCatalogFlags & MusicItem.eVSMCatalogFlagsActive) != 0) {
                        int localMediaFlags = musicItemsCursor.getInt(localMediaFlagsColumnIndex);
                        musicItem = new MusicItem(musicItemsCursor.getString(uniqueIDColumnIndex));
                        musicItem.setVSMCatalogID(musicItemsCursor.getString(vsmCatalogIDColumnIndex));
                        musicItem.setVSMCatalogFlags(vsmCatalogFlags);
                        musicItem.setTitle(musicItemsCursor.getString(titleColumnIndex));
                        musicItem.setComposer(musicItemsCursor.getString(composerColumnIndex));
                        musicItem.setPriceInCents(musicItemsCursor.getInt(priceInCentsColumnIndex));
                        musicItem.setInstruments(musicItemsCursor.getString(instrumentsColumnIndex));
                        musicItem.setSkill(musicItemsCursor.getString(skillColumnIndex));
                        musicItem.setKeywords(musicItemsCursor.getString(keywordsColumnIndex));
                        musicItem.setGenres(musicItemsCursor.getString(genresColumnIndex));
                        musicItem.setPubDate(musicItemsCursor.getInt(pubDateColumnIndex));
                        musicItem.setSmallImageURLString(musicItemsCursor.getString(imageColumnIndex));
                        musicItem.setRating(musicItemsCursor.getInt(ratingColumnIndex));
                        musicItem.setAvailableMediaFlags(musicItemsCursor.getInt(availableMediaFlagsColumnIndex));
                        musicItem.setLocalMediaFlags(localMediaFlags);
                        musicItem.setTotalPageCount(musicItemsCursor.getInt(totalPageCountColumnIndex));
                        mMusicItemsHashMap.put(musicItem.getUniqueID(), musicItem);
                        vsmCatalogMusicItemsArray.add(musicItem);
                        // An item joins My Music when any bit of eMediaFlagsMask is set in its
                        // local media flags.
                        if ((localMediaFlags & MusicItem.eMediaFlagsMask) != 0  ){
                            myMusicMusicItemsArray.add(musicItem);
                        }
                    }
                } while (musicItemsCursor.moveToNext());
            }
            musicItemsCursor.close();

            int attributes = MusicItemFolder.eAttributeCanSelect;
            // The catalog folder holds every active item and can only be selected.
            mVSMCatalogMusicItemFolder = new MusicItemFolder("VSM Catalog", attributes, vsmCatalogMusicItemsArray);

            attributes = MusicItemFolder.eAttributeCanEditContents | MusicItemFolder.eAttributeCanSelect;
            // My Music can also have its contents edited.
            mMyMusicMusicItemFolder = new MusicItemFolder("My Music", attributes, myMusicMusicItemsArray);


            // Must follow the item loop, because the stored uniqueIDs are resolved through the map
            // that loop filled; only the first row is read and unknown or inactive IDs are
            // dropped.
            Cursor newItemFolderCursor = db.query("newMusicItemFolder", new String[]{"itemUniqueIDsArray"}, null, null, null, null, null);
            ArrayList<MusicItem> newVSMCatalogContentItemsArray = new ArrayList<MusicItem>();
            if(newItemFolderCursor.moveToFirst()) {
                String uniqueIDsArrayString = newItemFolderCursor.getString(newItemFolderCursor.getColumnIndex("itemUniqueIDsArray"));
                String[] uniqueIDs = uniqueIDsArrayString.split(",");
                for (String uniqueID : uniqueIDs) {
                    MusicItem musicItem = getMusicItemWithUniqueID(uniqueID);
                    if (musicItem != null) {
                        newVSMCatalogContentItemsArray.add(musicItem);
                    }
                }
            }
            newItemFolderCursor.close();

            // The new-items folder shows an item count and is listed only when it has items.
            attributes = MusicItemFolder.eAttributeCanSelect | MusicItemFolder.eAttributeDisplayItemCount;
            mNewVSMCatalogContentMusicItemFolder = new MusicItemFolder("New Music", attributes, newVSMCatalogContentItemsArray);
            mShowNewVSMCatalogContentMusicItemFolder = (mNewVSMCatalogContentMusicItemFolder.getMusicItemsArray().size() > 0);

            // Order folder rows store uniqueIDs, resolved through the map like the new-items list.
            Cursor orderMusicItemFoldersCursor = db.query("orderMusicItemFolders", new String[]{"title","itemUniqueIDsArray","attributes"}, null, null, null, null, null);
            if (orderMusicItemFoldersCursor.moveToFirst()) {
                ArrayList<MusicItem> musicItemsArray;
                do {
                    musicItemsArray = new ArrayList<MusicItem>();
                    String uniqueIDsArrayString = orderMusicItemFoldersCursor.getString(orderMusicItemFoldersCursor.getColumnIndex("itemUniqueIDsArray"));
                    String[] uniqueIDs = uniqueIDsArrayString.split(",");
                    for (String uniqueID : uniqueIDs) {
                        MusicItem musicItem = getMusicItemWithUniqueID(uniqueID);
                        if (musicItem != null) {
                            musicItemsArray.add(musicItem);
                        }
                    }
                    String title = orderMusicItemFoldersCursor.getString(orderMusicItemFoldersCursor.getColumnIndex("title"));
                    // Attributes come from the row, so an order folder keeps the flags it was
                    // created with.
                    attributes = orderMusicItemFoldersCursor.getInt(orderMusicItemFoldersCursor.getColumnIndex("attributes"));
                    // order folders are queried without an image column
                    int imageDataColumnIndex = orderMusicItemFoldersCursor.getColumnIndex("imageData");
                    byte imageData[] = (imageDataColumnIndex != -1) ? orderMusicItemFoldersCursor.getBlob(imageDataColumnIndex) : null;
                    MusicItemFolder musicItemFolder = new MusicItemFolder(title, attributes, musicItemsArray);
                    musicItemFolder.setImageData(imageData);
                    mOrderMusicItemFoldersArray.add(musicItemFolder);
                } while (orderMusicItemFoldersCursor.moveToNext());
            }
            orderMusicItemFoldersCursor.close();

            // Seasonal offer rows store catalog IDs taken from the offers feed, so they are
            // resolved through the catalog folder's catalog-ID lookup, whatever the local variable
            // names say.
            Cursor seasonalOfferMusicItemFoldersCursor = db.query("seasonalOfferMusicItemFolders", new String[]{"title","itemUniqueIDsArray","attributes", "imageData"}, null, null, null, null, null);
            if (seasonalOfferMusicItemFoldersCursor.moveToFirst()) {
                do {
                    ArrayList<MusicItem> musicItemsArray = new ArrayList<MusicItem>();
                    String uniqueIDsArrayString = seasonalOfferMusicItemFoldersCursor.getString(seasonalOfferMusicItemFoldersCursor.getColumnIndex("itemUniqueIDsArray"));
                    String[] uniqueIDs = uniqueIDsArrayString.split(",");
                    for (String uniqueID : uniqueIDs) {
                        MusicItem musicItem = mVSMCatalogMusicItemFolder.getMusicItemWithVSMCatalogID(uniqueID);
                        if (musicItem != null) {
                            musicItemsArray.add(musicItem);
                        }
                    }
                    String title = seasonalOfferMusicItemFoldersCursor.getString(seasonalOfferMusicItemFoldersCursor.getColumnIndex("title"));
                    attributes = seasonalOfferMusicItemFoldersCursor.getInt(seasonalOfferMusicItemFoldersCursor.getColumnIndex("attributes"));
                    // Each seasonal offer row carries its image bytes, which go onto the folder.
                    byte imageData[] = seasonalOfferMusicItemFoldersCursor.getBlob(seasonalOfferMusicItemFoldersCursor.getColumnIndex("imageData"));
                    MusicItemFolder musicItemFolder = new MusicItemFolder(title, attributes, musicItemsArray);
                    musicItemFolder.setImageData(imageData);
                    mSeasonalOffersMusicItemFoldersArray.add(musicItemFolder);
                } while (seasonalOfferMusicItemFoldersCursor.moveToNext());
            }
            seasonalOfferMusicItemFoldersCursor.close();

            Log.i(sTag, "database load completed");
            // Set from the background thread just before load-finished is broadcast from that same
            // thread.
            mState = eStateReady;
            SBNotification notification = new SBNotification(eLoadDidFinishNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);

            // A final copy so the delayed runnable can pass the database to the task.
            final MusicDatabase finalMusicDatabase = musicDatabase;
            // The first update starts 20000 ms (20 s) after loading, on its own thread from
            // DBUpdateExecutor, unless an update started by update() is still running.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread; if update() started a task during the delay, this
                    // launch is skipped.
                    if (mMusicDatabaseUpdateTask == null) {
                        mMusicDatabaseUpdateTask = new MusicDatabaseUpdateTask();
                        mMusicDatabaseUpdateTask.launchOnExecutor(mDBUpdateExecutor, finalMusicDatabase);
                    }
                }
            }, 20000);

            return null;
        }
    }

    /**
     * One update run. doInBackground writes the database and collects additions, and onPostExecute
     * on the main thread applies them to the map and folders, clears the task field and arms the
     * next timer.
     */
    private class MusicDatabaseUpdateTask extends AsyncTask<MusicDatabase, Void, Void> {
        /**
         * True only when the new-items folder existed at the start of the run; onPostExecute
         * changes the map and folders only then.
         */
        boolean mUpdateDatabase;
        /**
         * Active items first stored by this run; null when the new-items folder did not exist at
         * the start.
         */
        ArrayList<MusicItem> mAddedMusicItemsArray;
        /**
         * Seasonal offer folders built by this run; they replace the current ones in
         * onPostExecute.
         */
        ArrayList<MusicItemFolder> mNewSeasonalMusicItemFoldersArray;
        /**
         * Set when the offers feed returned a body and the old offer rows were deleted.
         */
        boolean mUpdateSeasonalOffers;

        /**
         * From API level 11 the task runs on the given executor; below that a runnable started by
         * the executor calls execute on its thread.
         */
        public void launchOnExecutor(Executor executor, final MusicDatabase musicDatabase) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                executeOnExecutor(executor, musicDatabase);
            }
            else
            {
                final MusicDatabaseUpdateTask task = this;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        task.execute(musicDatabase);
                    }
                });
            }
        }

        /**
         * Takes both handles from the same helper, marks the state Updating, broadcasts begin and
         * folders-list, puts the new-items folder into its updating look, then runs whichever
         * stages mUpdatesEnabled allows.
         */
        @Override
        protected Void doInBackground(MusicDatabase... musicDatabases) {
            MusicDatabase musicDatabase = musicDatabases[0];
            SQLiteDatabase readableDatabase = musicDatabase.getReadableDatabase();
            SQLiteDatabase writableDatabase = musicDatabase.getWritableDatabase();

            Log.i(sTag, "starting database update");
            mState = eStateUpdating;
            SBNotification notification = new SBNotification(eUpdateDidBeginNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);
            notification = new SBNotification(eMusicItemFoldersListDidUpdateNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);

            // set up variables for trying to add new music items
            if (mNewVSMCatalogContentMusicItemFolder != null) {
                // When the folder is still null (update() called before the load finished), these
                // stay unset, so the run only writes the database and onPostExecute leaves the map
                // and folders alone.
                mUpdateDatabase = true;
                mAddedMusicItemsArray = new ArrayList<MusicItem>();
                mNewSeasonalMusicItemFoldersArray = new ArrayList<MusicItemFolder>();

                // While updating, the new-items folder cannot be selected, hides its count and
                // shows the updating message; onPostExecute restores the count and clears the
                // message.
                int attributes = mNewVSMCatalogContentMusicItemFolder.getAttributes();
                attributes &= ~MusicItemFolder.eAttributeCanSelect;
                attributes &= ~MusicItemFolder.eAttributeDisplayItemCount;
                attributes |= MusicItemFolder.eAttributeDisplayUpdatingMessage;
                mNewVSMCatalogContentMusicItemFolder.setAttributes(attributes);
            }

            // The item feed is processed before the folders, so the folder stage can use the items
            // this run added.
            if ((getUpdatesEnabled() & eUpdateMusicItemsEnabled) != 0) {
                updateMusicItems(musicDatabase, readableDatabase, writableDatabase);
            }

            // Reads mAddedMusicItemsArray, which the item stage fills.
            if ((getUpdatesEnabled() & eUpdateMusicItemFoldersEnabled) != 0) {
                updateMusicItemFolders(musicDatabase, readableDatabase, writableDatabase);
            }

            Log.i(sTag, "database update completed");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread. Additions go into the map and the catalog folder; the
            // new-items folder is replaced only when there were additions, so a run that adds
            // nothing keeps the previous list.
            if (mUpdateDatabase) {
                for (MusicItem musicItem : mAddedMusicItemsArray) {
                    mMusicItemsHashMap.put(musicItem.getUniqueID(), musicItem);
                }
                mVSMCatalogMusicItemFolder.addItems(mAddedMusicItemsArray);

                if (mAddedMusicItemsArray.size() > 0) {
                    mNewVSMCatalogContentMusicItemFolder.removeAllItems();
                    mNewVSMCatalogContentMusicItemFolder.addItems(mAddedMusicItemsArray);
                    // Newest publication date first.
                    mNewVSMCatalogContentMusicItemFolder.sort(new MusicItem.PubDateDescendingComparator());
                }

                // now it is safe to publish that the new music folder is ready to be shown
                int attributes = mNewVSMCatalogContentMusicItemFolder.getAttributes();
                attributes &= ~MusicItemFolder.eAttributeDisplayUpdatingMessage;
                attributes |= MusicItemFolder.eAttributeDisplayItemCount;
                mNewVSMCatalogContentMusicItemFolder.setAttributes(attributes);
                mShowNewVSMCatalogContentMusicItemFolder = (mNewVSMCatalogContentMusicItemFolder.getMusicItemsArray().size() > 0);

                // update seasonal offers folders when their rows were replaced
                if (mUpdateSeasonalOffers) {
                    mSeasonalOffersMusicItemFoldersArray.clear();
                    mSeasonalOffersMusicItemFoldersArray.addAll(mNewSeasonalMusicItemFoldersArray);
                }
            }

            // Set on every run, even one that skipped the publishing block above.
            mState = eStateReady;
            // The run is over, so update() may start the next one.
            mMusicDatabaseUpdateTask = null;
            SBNotification notification = new SBNotification(eUpdateDidFinishNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);
            notification = new SBNotification(eMusicItemFoldersListDidUpdateNotificationName, this);
            SBNotificationCenter.defaultCenter().broadcast(notification);

            // set up a timer to update the database again later
            mUpdateTimer = new SBTimer(kUpdateTimeIntervalSeconds, TimeUnit.SECONDS, MusicDatabase.this);
        }

        /**
         * Picks the source, then parses the XML feed item by item, updating rows that match an
         * existing catalog ID and adding the rest. The new timestamp is stored only after the
         * whole document parses.
         */
        private void updateMusicItems(MusicDatabase musicDatabase, SQLiteDatabase readableDatabase, SQLiteDatabase writableDatabase) {
            HttpURLConnection httpURLConnection = null;
            GZIPInputStream gzipInputStream = null;
            InputStream inputStream = null;
            String lastUpdateTimestamp;
            // Stays "0" with an asset source unless the feed carries a timestamp tag; the network
            // branch seeds it with the stored value.
            String updatedTimestamp = "0";
            try {
                String filename = musicDatabase.getUpdateSourceFilename();
                // With an asset source the stored timestamp is not read.
                if (filename != null) {
                    inputStream = musicDatabase.getContext().getAssets().open(filename);
                }
                else {
                    // get timestamp of last update
                    Cursor cursor = readableDatabase.query("info", null, null, null, null, null, null);
                    // The first row's timestamp is used; an empty info table gives "0".
                    if (cursor.moveToFirst()) {
                        lastUpdateTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                        Log.i(sTag, "previous update had timestamp " + lastUpdateTimestamp);
                    } else {
                        lastUpdateTimestamp = "0";
                    }
                    cursor.close();
                    updatedTimestamp = lastUpdateTimestamp;

                    // open item stream
                    VSMWebServices ws = VSMWebServices.sharedInstance(musicDatabase.getContext());
                    // The request URL is built from the last applied timestamp.
                    String urlString = ws.getRemoteCatalogURLStringWithTimestamp(lastUpdateTimestamp);
                    URL url = new URL(urlString);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // The gzip stream is created before the status check; a body that is not gzip
                    // throws here and is caught below, so nothing is parsed.
                    gzipInputStream = new GZIPInputStream(httpURLConnection.getInputStream());
                    // Stays null unless the status is 200, and a null stream skips parsing.
                    inputStream = null;
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = gzipInputStream;
                    }
                }
            }
            catch (Exception e) {
                // Any failure while opening the source is only printed, and the stage then has
                // nothing to parse.
                e.printStackTrace();
            }

            // parse update info and add new items
            if (inputStream != null) {
                // Any exception while parsing ends the loop; rows already written stay, and the
                // timestamp is not saved.
                try {
                    // parse item stream
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // Namespace awareness is turned on, and tags are matched by their local names.
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(inputStream, "UTF-8");
                    int eventType = xpp.getEventType();

                    // Per-item state, reset at each item start tag so nothing carries over from
                    // the previous item.
                    MusicItem tempMusicItem = null;
                    String tagName = null;
                    int itemCount = 0;
                    int totalItems = 0;
                    String pdfRootString = null;
                    ArrayList<String> pendingPDFFileArray = null;
                    MP3MediaAlbum mp3MediaAlbum = null;
                    MP3MediaGroup mp3MediaGroup = null;
                    String mp3MediaItemTitle = null;
                    MP3MediaAlbum accompanimentMP3MediaAlbum = null;
                    MP3MediaGroup accompanimentMP3MediaGroup = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // tagName keeps the most recent start tag's name and is not cleared at
                            // end tags. TEXT events are matched against it, and whitespace-only
                            // text is ignored.
                            tagName = xpp.getName();
                            // A new MusicItem is created for each item tag; text outside an item
                            // is used only for tot_items and timestamp.
                            if (tagName.equals("item")) {
                                tempMusicItem = new MusicItem();
                                mp3MediaItemTitle = null;
                                pendingPDFFileArray = null;
                                mp3MediaAlbum = null;
                                mp3MediaGroup = null;
                                pdfRootString = null;
                                accompanimentMP3MediaAlbum = null;
                                accompanimentMP3MediaGroup = null;
                            }
                        } else if (eventType == XmlPullParser.TEXT) {
                            if (!xpp.isWhitespace()) {
                                String text = xpp.getText();
                                // tot_items is used only for the progress log; a non-numeric value
                                // throws and ends the parse.
                                if (tagName.equals("tot_items")) {
                                    totalItems = Integer.parseInt(text);
                                    Log.i(sTag, "Total Items: " + Integer.toString(totalItems));
                                } else if (tagName.equals("timestamp")) {
                                    // A feed timestamp replaces the seeded value and is saved
                                    // after the document ends.
                                    updatedTimestamp = text;
                                    Log.i(sTag, "Timestamp: " + updatedTimestamp);
                                } else if (tempMusicItem != null) {
                                    // Item fields are read only between an item's start and end
                                    // tags.
                                    if (tagName.equals("id")) {
                                        tempMusicItem.setVSMCatalogID(text);
                                    } else if (tagName.equals("image")) {
                                        tempMusicItem.setSmallImageURLString(text);
                                    } else if (tagName.equals("larger_image")) {
                                        tempMusicItem.setLargeImageURLString(text);
                                    } else if (tagName.equals("title")) {
                                        // Text is appended to the current value, so the title,
                                        // composer, instruments, subinstruments, skill, keywords
                                        // and genres join text that arrives in several TEXT
                                        // events.
                                        tempMusicItem.setTitle(tempMusicItem.getTitle() + text);
                                    } else if (tagName.equals("link")) {
                                        tempMusicItem.setPageURLString(text);
                                    } else if (tagName.equals("author")) {
                                        tempMusicItem.setComposer(tempMusicItem.getComposer() + text);
                                    } else if (tagName.equals("instruments")) {
                                        tempMusicItem.setInstruments(tempMusicItem.getInstruments() + text);
                                    } else if (tagName.equals("subinstruments")) {
                                        tempMusicItem.setSubInstruments(tempMusicItem.getSubInstruments() + text);
                                    } else if (tagName.equals("media")) {
                                        // Case-sensitive substring tests, so "PDF, Mp3" sets the
                                        // PDF and MP3 bits and leaves MIDI clear.
                                        int flags = 0;
                                        if (text.contains("PDF")) flags |= MusicItem.eMediaFlagsPDF;
                                        if (text.contains("Mp3")) flags |= MusicItem.eMediaFlagsMP3;
                                        if (text.contains("MIDI")) flags |= MusicItem.eMediaFlagsMIDI;
                                        tempMusicItem.setAvailableMediaFlags(flags);
                                    } else if (tagName.equals("skill")) {
                                        tempMusicItem.setSkill(tempMusicItem.getSkill() + text);
                                    } else if (tagName.equals("keywords")) {
                                        tempMusicItem.setKeywords(tempMusicItem.getKeywords() + text);
                                    } else if (tagName.equals("rating")) {
                                        tempMusicItem.setRating(Integer.parseInt(text));
                                    } else if (tagName.equals("price")) {
                                        // "12.50" splits into "12" and "50", giving 12 * 100 + 50
                                        // = 1250 cents; a price without a dot throws on parts[1]
                                        // and ends the parse.
                                        String[] parts = text.split("[.]");
                                        int priceInCents = (Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]));
                                        tempMusicItem.setPriceInCents(priceInCents);
                                    } else if (tagName.equals("pubDate")) {
                                        tempMusicItem.setPubDate(Integer.parseInt(text));
                                    } else if (tagName.equals("PDFdir")) {
                                        // "OFFER" marks the item as a bundle and leaves
                                        // pdfRootString null, so its PDF_file_ values are
                                        // collected as constituent catalog IDs. "ROOT" uses the
                                        // PDF base URL, and anything else is appended to it as a
                                        // subfolder.
                                        if (text.equals("OFFER")) {
                                            tempMusicItem.setVSMCatalogFlags(tempMusicItem.getVSMCatalogFlags() | MusicItem.eVSMCatalogFlagsIsBundle);
                                            if (tempMusicItem.getPDFMediaItemsArray().size() > 0) {
                                                Log.e(sTag, "Music Item " + tempMusicItem.getVSMCatalogID() + " has PDF files and is a bundle");
                                            }
                                        } else if (text.equals("ROOT")) {
                                            pdfRootString = VSMWebServices.sharedInstance(getContext()).getRemotePDFFileURLStringBase();
                                        } else {
                                            pdfRootString = VSMWebServices.sharedInstance(getContext()).getRemotePDFFileURLStringBase() + '/' + text;
                                        }
                                    } else if (tagName.startsWith("pages_name_")) {
                                        // page names are not used
                                    } else if (tagName.startsWith("pages_number_")) {
                                        // Page counts from each pages_number_ tag are summed, so "
                                        // 3" and "5" give 8; the text is trimmed first.
                                        tempMusicItem.setTotalPageCount(tempMusicItem.getTotalPageCount() + Integer.parseInt(text.trim()));
                                    } else if (tagName.startsWith("PDF_file_")) {
                                        // Without a PDF root, which is the case for bundles, the
                                        // text is kept as a constituent catalog ID that the add
                                        // and update methods use to copy PDF lists. With a root it
                                        // becomes a URL, root + "/" + text + ".pdf".
                                        if (pdfRootString == null) {
                                            if (pendingPDFFileArray == null) {
                                                pendingPDFFileArray = new ArrayList<String>();
                                            }
                                            pendingPDFFileArray.add(text);
                                        } else {
                                            PDFMediaItem pdfMediaItem = tempMusicItem.addPDFMediaItem(null);
                                            pdfMediaItem.setURLString(pdfRootString + "/" + text + ".pdf");
                                        }
                                    } else if (tagName.equals("pdf_preview")) {
                                        // The preview is always one page with a fixed title; its
                                        // URL goes through VSMWebServices.cleanURLString.
                                        PDFMediaItem pdfMediaItem = tempMusicItem.getPreviewPDFMediaItem();
                                        pdfMediaItem.setTitle("PDF Preview");
                                        pdfMediaItem.setURLString(VSMWebServices.cleanURLString(text));
                                        pdfMediaItem.setPageCount(1);
                                    } else if (tagName.equals("Mp3offertitle")) {
                                        // Starts a new album and clears the group, so the next dir
                                        // title or track opens a group inside this album.
                                        mp3MediaAlbum = tempMusicItem.addMP3MediaAlbum(null);
                                        mp3MediaAlbum.setTitle(text);
                                        mp3MediaGroup = null;
                                    } else if (tagName.equals("Mp3dirtitle")) {
                                        // A group title before any album title creates an unnamed
                                        // album to hold it.
                                        if (mp3MediaAlbum == null) {
                                            mp3MediaAlbum = tempMusicItem.addMP3MediaAlbum(null);
                                        }
                                        mp3MediaGroup = mp3MediaAlbum.addMP3MediaGroup(null);
                                        mp3MediaGroup.setTitle(text);
                                    } else if (tagName.startsWith("Mp3_title_")) {
                                        // The title waits for the next track URL; since it is
                                        // cleared after use, a URL with no title before it passes
                                        // null.
                                        mp3MediaItemTitle = text;
                                    } else if (tagName.startsWith("Mp3_url_")) {
                                        // A track URL with no album or group yet creates both,
                                        // untitled.
                                        if (mp3MediaAlbum == null) {
                                            mp3MediaAlbum = tempMusicItem.addMP3MediaAlbum(null);
                                        }
                                        if (mp3MediaGroup == null) {
                                            mp3MediaGroup = mp3MediaAlbum.addMP3MediaGroup(null);
                                        }
                                        mp3MediaGroup.addMP3MediaItem(mp3MediaItemTitle, text, MP3MediaItem.eFlagsNone);
                                        mp3MediaItemTitle = null;
                                    } else if (tagName.equals("Mp3accoffertitle")) {
                                        // The accompaniment tags repeat the MP3 pattern with their
                                        // own album and group, but share mp3MediaItemTitle with
                                        // the main tracks, and their tracks carry
                                        // eFlagsIsAccompaniment.
                                        accompanimentMP3MediaAlbum = tempMusicItem.addAccompanimentMP3MediaAlbum(null);
                                        accompanimentMP3MediaAlbum.setTitle(text);
                                        accompanimentMP3MediaGroup = null;
                                    } else if (tagName.equals("Mp3accdirtitle")) {
                                        if (accompanimentMP3MediaAlbum == null) {
                                            accompanimentMP3MediaAlbum = tempMusicItem.addAccompanimentMP3MediaAlbum(null);
                                        }
                                        accompanimentMP3MediaGroup = accompanimentMP3MediaAlbum.addMP3MediaGroup(null);
                                        accompanimentMP3MediaGroup.setTitle(text);
                                    } else if (tagName.startsWith("Mp3acc_title_")) {
                                        mp3MediaItemTitle = text;
                                    } else if (tagName.startsWith("Mp3acc_url_")) {
                                        if (accompanimentMP3MediaAlbum == null) {
                                            accompanimentMP3MediaAlbum = tempMusicItem.addAccompanimentMP3MediaAlbum(null);
                                        }
                                        if (accompanimentMP3MediaGroup == null) {
                                            accompanimentMP3MediaGroup = accompanimentMP3MediaAlbum.addMP3MediaGroup(null);
                                        }
                                        accompanimentMP3MediaGroup.addMP3MediaItem(mp3MediaItemTitle, text, MP3MediaItem.eFlagsIsAccompaniment);
                                        mp3MediaItemTitle = null;
                                    } else if (tagName.equals("status")) {
                                        // Each status value ORs its bit into the catalog flags;
                                        // any other value adds nothing, and an item without
                                        // "isActive" is stored but never enters the map or
                                        // folders.
                                        if (text.equals("isActive")) {
                                            tempMusicItem.setVSMCatalogFlags(tempMusicItem.getVSMCatalogFlags() | MusicItem.eVSMCatalogFlagsActive);
                                        }
                                        if (text.equals("isDeleted")) {
                                            tempMusicItem.setVSMCatalogFlags(tempMusicItem.getVSMCatalogFlags() | MusicItem.eVSMCatalogFlagsDeleted);
                                        }
                                    } else if (tagName.equals("genres")) {
                                        // Genres are appended like the other text fields.
                                        tempMusicItem.setGenres(tempMusicItem.getGenres() + text);
                                    }
                                }

                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Only the item end tag does anything; every other end tag is ignored.
                            String name = xpp.getName();
                            if (name.equals("item")) {
                                if (tempMusicItem != null) {
                                    itemCount++;
                                    Log.i(sTag, "finished decoding item  " + itemCount + "/" + totalItems);

                                    ArrayList<PDFMediaItem> pdfMediaItemsArray = tempMusicItem.getPDFMediaItemsArray();
                                    // A single PDF takes the item title; otherwise each is
                                    // numbered, so three PDFs of "Sonata" become "Sonata - Part 1"
                                    // through "Sonata - Part 3". An item with no PDFs changes
                                    // nothing.
                                    if (pdfMediaItemsArray.size() != 1) {
                                        for (PDFMediaItem pdfMediaItem : pdfMediaItemsArray) {
                                            String itemTitle = String.format("%s - Part %d", tempMusicItem.getTitle(), pdfMediaItemsArray.indexOf(pdfMediaItem) + 1);
                                            pdfMediaItem.setTitle(itemTitle);
                                        }
                                    } else {
                                        pdfMediaItemsArray.get(0).setTitle(tempMusicItem.getTitle());
                                    }

                                    // Only existence matters, so a single column is read.
                                    String[] columns = new String[1];
                                    columns[0] = "uniqueID";

                                    String whereClause = "vsmCatalogID = ?";

                                    String[] whereArgs = new String[1];
                                    whereArgs[0] = tempMusicItem.getVSMCatalogID();

                                    // An existing catalog ID means an update; only items new to
                                    // the table can reach mAddedMusicItemsArray and the new-items
                                    // folder.
                                    Cursor musicItemsCursor = musicDatabase.getReadableDatabase().query("musicItems", columns, whereClause, whereArgs, null, null, null);
                                    if (musicItemsCursor.moveToFirst()) {
                                        // item already exists
                                        updateMusicItem(tempMusicItem, pendingPDFFileArray);
                                    } else {
                                        // new item. need to add it to db
                                        addMusicItem(tempMusicItem, pendingPDFFileArray);
                                        // Once its rows are written, the item's URL and media info
                                        // is unloaded; onLoadURLAndMediaInfo can read it back from
                                        // those rows.
                                        tempMusicItem.unloadURLAndMediaInfo();
                                        // As in the loader, only active items reach the map
                                        // and the folders.
                                        if (mAddedMusicItemsArray != null && (tempMusicItem.getVSMCatalogFlags() & MusicItem.eVSMCatalogFlagsActive) != 0) {
                                            // Items are collected here and reach the map and
                                            // folders only in onPostExecute on the main thread.
                                            mAddedMusicItemsArray.add(tempMusicItem);
                                        }
                                    }
                                    // Closed on both branches, after the add or update has run.
                                    musicItemsCursor.close();

                                    // destroy the temp item
                                    tempMusicItem = null;
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                    // Skipped while the value is still "0". The whole step sits inside the parse
                    // try, so a parse failure keeps the old timestamp and the next run asks from
                    // the same point again.
                    if (!updatedTimestamp.equals("0")) {
                        writableDatabase.execSQL("delete from info");
                        writableDatabase.execSQL("insert into info (timestamp) values (?)", new Object[]{updatedTimestamp});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // cleanup
            try {
                // Every handle is closed whatever happened above; with a network source
                // inputStream and gzipInputStream are the same stream, so it is closed twice.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rewrites the stored new-items list when this run added items, then downloads the
         * seasonal offers JSON and rebuilds the offer rows and folders from its "items" array.
         */
        private void updateMusicItemFolders(MusicDatabase musicDatabase, SQLiteDatabase readableDatabase, SQLiteDatabase writableDatabase) {
            // With no additions the stored list is left alone, matching onPostExecute, which keeps
            // the in-memory folder too.
            if (mNewVSMCatalogContentMusicItemFolder != null && mAddedMusicItemsArray.size() > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("itemUniqueIDsArray", getMusicItemUniqueIDsForMusicItemsArray(mAddedMusicItemsArray));
                writableDatabase.execSQL("delete from newMusicItemFolder");
                writableDatabase.insert("newMusicItemFolder", null, contentValues);
            }
            // SBNetworkServices returns the body as a string, or null on failure, which the check
            // below relies on.
            String jsonString;
            SBNetworkServices networkServices = SBNetworkServices.sharedInstance();
            String urlString = VSMWebServices.sharedInstance(getContext()).getCurrentSeasonalOffersURLString();
            jsonString = networkServices.getStringForURLString(urlString);
            // Stored offers are erased only when the offers feed returned a body, so a failed
            // fetch leaves the existing rows and folders in place.
            if (jsonString != null) {
                // erase old db seasonal offers
                writableDatabase.execSQL("delete from seasonalOfferMusicItemFolders");
                mUpdateSeasonalOffers = true;

                // The catalog and this run's additions, which reach the catalog folder only in
                // onPostExecute.
                ArrayList<MusicItem> allMusicItems = new ArrayList<MusicItem>(mVSMCatalogMusicItemFolder.getMusicItemsArray());
                // This run's additions are searched together with the catalog, so an offer can
                // name an item that first arrived in the same update.
                allMusicItems.addAll(mAddedMusicItemsArray);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    JSONArray jsonArray = json.getJSONArray("items");
                    // Each entry needs "name", "imageURL" and "itemIDs"; a missing key throws
                    // JSONException, which ends the loop with the folders built so far. The old
                    // rows are already deleted and onPostExecute still installs that shorter list.
                    for (int ii = 0; ii < jsonArray.length(); ++ii) {
                        JSONObject jsonObject = jsonArray.getJSONObject(ii);

                        String title = jsonObject.getString("name");

                        // see if we already have a folder with this name
                        MusicItemFolder oldMusicItemFolder = null;
                        // A folder with the same title keeps its uniqueID, so
                        // getMusicItemFolderWithUniqueID still finds the replacement.
                        for (MusicItemFolder musicItemFolder : mSeasonalOffersMusicItemFoldersArray) {
                            if (musicItemFolder.getTitle().equals(title)) {
                                oldMusicItemFolder = musicItemFolder;
                                break;
                            }
                        }

                        String imageURL = jsonObject.getString("imageURL");
                        String vsmCatalogIDs = jsonObject.getString("itemIDs");
                        // The image is downloaded for each entry; an entry whose image cannot be
                        // fetched is neither stored nor shown.
                        byte[] imageData = SBNetworkServices.sharedInstance().getDataForURLString(imageURL);
                        if (title != null && vsmCatalogIDs != null && imageData != null) {
                            // add folder to database
                            ContentValues contentValues = new ContentValues();
                            // The catalog IDs are stored as the feed sent them, which is why the
                            // loader resolves these rows through getMusicItemWithVSMCatalogID.
                            contentValues.put("title", title);
                            contentValues.put("itemUniqueIDsArray", vsmCatalogIDs);
                            contentValues.put("attributes", MusicItemFolder.eAttributeCanSelect);
                            contentValues.put("imageData", imageData);
                            writableDatabase.insert("seasonalOfferMusicItemFolders", null, contentValues);

                            ArrayList<MusicItem> musicItemsArray = new ArrayList<MusicItem>();
                            String[] vsmCatalogIDsArray = vsmCatalogIDs.split(",");
                            // Items follow the order of the ID list: "12,7" gives the item for 12,
                            // then 7. IDs that match no item are skipped, and each ID is compared
                            // against every item.
                            for (String vsmCatalogID : vsmCatalogIDsArray) {
                                for (MusicItem musicItem : allMusicItems) {
                                    if (musicItem.getVSMCatalogID().equals(vsmCatalogID)) {
                                        musicItemsArray.add(musicItem);
                                    }
                                }
                            }

                            MusicItemFolder musicItemFolder;
                            if (oldMusicItemFolder != null) {
                                musicItemFolder = new MusicItemFolder(title, MusicItemFolder.eAttributeCanSelect, musicItemsArray, oldMusicItemFolder.getUniqueID());
                            } else {
                                musicItemFolder = new MusicItemFolder(title, MusicItemFolder.eAttributeCanSelect, musicItemsArray);
                            }
                            musicItemFolder.setImageData(imageData);
                            // Collected here and installed in mSeasonalOffersMusicItemFoldersArray
                            // by onPostExecute on the main thread.
                            mNewSeasonalMusicItemFoldersArray.add(musicItemFolder);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a new thread for each command, with no pool or queue, so each launch through it runs
     * at once and in parallel with other work.
     */
    private class DBUpdateExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            new Thread(command).start();
        }
    }
}
