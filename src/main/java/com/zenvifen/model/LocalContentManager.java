/*
 * Tracks where each PDF and MP3 of a music item lives on the device and downloads missing ones one
 * at a time. A single shared instance, built by sharedInstance around the application context,
 * waits for the music database load to finish and then scans bundled assets in the background,
 * filling a map from catalog ID plus filename to asset path and setting media flags on the music
 * items. Lookups try that map first, then the external media folder, then the internal one. Queued
 * downloads wait in a list; one AsyncTask at a time transfers the head item, and each finish
 * removes it, broadcasts a state notification and starts the next.
 */
package com.zenvifen.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LocalContentManager implements SBNotificationCenter.SBNotificationHandler {

	public static final String ePDFMediaItemStateDidChangeNotificationName = "LocalContentManagerPDFMediaItemStateDidChange";
	public static final String ePDFMediaItemKey = "pdfMediaItem";
	public static final String eMP3MediaItemStateDidChangeNotificationName = "LocalContentManagerMP3MediaItemStateDidChange";
	public static final String eMP3MediaItemKey = "mp3MediaItem";
	public static final String eUpdateIncludedContentDidFinishNotificationName = "LocalContentManagerUpdateIncludedContentDidFinish";

	/**
	 * States returned by the getState methods: Queued and Downloading come only from an entry in
	 * the queue list, while Downloaded and NotRegistered come from the file lookup.
	 */
	public static final int eMediaItemStateNotRegistered = 0;
	public static final int eMediaItemStateQueued = 1;
	public static final int eMediaItemStateDownloading = 2;
	public static final int eMediaItemStateDownloaded = 3;

	/**
	 * Creates the instance on the first call; later calls ignore theContext and return the same
	 * object.
	 */
	public static LocalContentManager sharedInstance(Context theContext) {
		if ( sLocalContentManager == null ) {
			sLocalContentManager = new LocalContentManager(theContext);
		}
		return sLocalContentManager;
	}

	@Override
	public void onHandleNotification(SBNotification theNotification) {
		String notificationName = theNotification.getName();
		// The asset scan looks music items up in the catalog folder, so it starts only once the
		// database has loaded; the constructor registers for this notification.
		if ( notificationName.equals("MusicDatabaseLoadDidFinish") ) {
			new UpdateIncludedContentTask().execute();
		}
	}

	public void setCallbacks(Callbacks theCallbacks) {
		mCallbacks = theCallbacks;
	}

	public boolean didUpdateIncludedContentFinish() {
		return mUpdateIncludedContentDidFinish;
	}

	public String getLocalURLStringForPDFMediaItem(MusicItem theMusicItem, PDFMediaItem thePDFMediaItem) {
		File resultPath;

		if ( theMusicItem.getVSMCatalogID().length() > 0 ) {
			String filePath = mIncludedMediaFilePathHashMap.get(theMusicItem.getVSMCatalogID() + "/" + thePDFMediaItem.getFilename());
			if ( filePath != null ) {
				return "file:///android_asset/" + filePath;
			}
		}

		if ( mExternalStorageReadable ) {
			resultPath = new File(mContext.getExternalFilesDir(null) + sMediaSubfolder, thePDFMediaItem.getUniqueID() + ".pdf");
			if ( resultPath.exists() ) {
				return Uri.fromFile(resultPath).toString();
			}
		}

		resultPath = new File(mContext.getFilesDir() + sMediaSubfolder, thePDFMediaItem.getUniqueID() + ".pdf");
		if ( resultPath.exists() ) {
			return Uri.fromFile(resultPath).toString();
		}

		return null;
	}

	/**
	 * Same lookup order as the PDF version, using the MP3 asset folder and .mp3 files.
	 */
	public String getLocalURLStringForMP3MediaItem(MusicItem theMusicItem, MP3MediaItem theMP3MediaItem) {
		File resultPath;

		if ( theMusicItem.getVSMCatalogID().length() > 0 ) {
			String filePath = mIncludedMediaFilePathHashMap.get(theMusicItem.getVSMCatalogID() + "/" + theMP3MediaItem.getFilename());
			if ( filePath != null ) {
				return "file:///android_asset/" + filePath;
			}
		}

		if ( mExternalStorageReadable ) {
			resultPath = new File(mContext.getExternalFilesDir(null) + sMediaSubfolder, theMP3MediaItem.getUniqueID() + ".mp3");
			if ( resultPath.exists() ) {
				return Uri.fromFile(resultPath).toString();
			}
		}

		resultPath = new File(mContext.getFilesDir() + sMediaSubfolder, theMP3MediaItem.getUniqueID() + ".mp3");
		if ( resultPath.exists() ) {
			return Uri.fromFile(resultPath).toString();
		}

		return null;
	}

	/**
	 * Covers the preview PDF, every PDF, and every track in both the regular and the accompaniment
	 * album lists; bundled assets are untouched, so lookups can still resolve afterwards.
	 */
	public void deleteMediaForMusicItem(MusicItem theMusicItem) {
		deletePDFMediaItem(theMusicItem, theMusicItem.getPreviewPDFMediaItem());
		for ( PDFMediaItem pdfMediaItem : theMusicItem.getPDFMediaItemsArray() ) {
			deletePDFMediaItem(theMusicItem, pdfMediaItem);
		}
		for ( MP3MediaAlbum mp3MediaAlbum : theMusicItem.getMP3MediaAlbumsArray() ) {
			for ( MP3MediaGroup mp3MediaGroup : mp3MediaAlbum.getMP3GroupsArray() ) {
				for ( MP3MediaItem mp3MediaItem : mp3MediaGroup.getMP3MediaItemsArray() ) {
					deleteMP3MediaItem(theMusicItem, mp3MediaItem);
				}
			}
		}
		for ( MP3MediaAlbum mp3MediaAlbum : theMusicItem.getAccompanimentMP3MediaAlbumsArray() ) {
			for ( MP3MediaGroup mp3MediaGroup : mp3MediaAlbum.getMP3GroupsArray() ) {
				for ( MP3MediaItem mp3MediaItem : mp3MediaGroup.getMP3MediaItemsArray() ) {
					deleteMP3MediaItem(theMusicItem, mp3MediaItem);
				}
			}
		}
	}

	/**
	 * Deletes the downloaded copies from both media folders; bundled assets cannot be deleted.
	 */
	public void deletePDFMediaItem(MusicItem theMusicItem, PDFMediaItem thePDFMediaItem) {
		// Both folders are tried because performTransfer may have written to either, depending on
		// storage state; File.delete returns false when the file does not exist.
		if ( mExternalStorageWriteable ) {
			new File(mContext.getExternalFilesDir(null) + sMediaSubfolder, thePDFMediaItem.getUniqueID() + ".pdf").delete();
		}
		new File(mContext.getFilesDir() + sMediaSubfolder, thePDFMediaItem.getUniqueID() + ".pdf").delete();
	}

	public void deleteMP3MediaItem(MusicItem theMusicItem, MP3MediaItem theMP3MediaItem) {
		if ( mExternalStorageWriteable ) {
			new File(mContext.getExternalFilesDir(null) + sMediaSubfolder, theMP3MediaItem.getUniqueID() + ".mp3").delete();
		}
		new File(mContext.getFilesDir() + sMediaSubfolder, theMP3MediaItem.getUniqueID() + ".mp3").delete();
	}

	public int getStateForPDFMediaItem(MusicItem theMusicItem, PDFMediaItem thePDFMediaItem) {
		// A queue entry wins over the file lookup. It is matched by reference, so a different
		// PDFMediaItem object for the same file is not found in the queue. Otherwise an existing
		// local copy means Downloaded, and no copy means NotRegistered.
		for (QueuedMediaItem queuedMediaItem : mQueuedMediaItemsArray) {
			if ( queuedMediaItem.getPDFMediaItem() == thePDFMediaItem ) {
				return queuedMediaItem.getState();
			}
		}
		return getLocalURLStringForPDFMediaItem(theMusicItem, thePDFMediaItem) != null ? eMediaItemStateDownloaded : eMediaItemStateNotRegistered;
	}

	public int getStateForMP3MediaItem(MusicItem theMusicItem, MP3MediaItem theMP3MediaItem) {
		for (QueuedMediaItem queuedMediaItem : mQueuedMediaItemsArray) {
			if ( queuedMediaItem.getMP3MediaItem() == theMP3MediaItem ) {
				return queuedMediaItem.getState();
			}
		}
		return getLocalURLStringForMP3MediaItem(theMusicItem, theMP3MediaItem) != null ? eMediaItemStateDownloaded : eMediaItemStateNotRegistered;
	}

	public void queuePDFMediaItem(MusicItem theMusicItem, PDFMediaItem thePDFMediaItem) {
		// Only NotRegistered items are queued; calls for items already queued or downloading do
		// nothing, and for items already downloaded they only set the PDF bit, keeping the other
		// flag bits through the OR.
		int state = getStateForPDFMediaItem(theMusicItem, thePDFMediaItem);
		if ( state == eMediaItemStateNotRegistered ) {
			Log.i(sTag, "Queueing PDFMediaItem (" +thePDFMediaItem.getTitle() + ") with uniqueID " + thePDFMediaItem.getUniqueID());
			QueuedMediaItem queuedMediaItem = new QueuedMediaItem(thePDFMediaItem, theMusicItem);
			mQueuedMediaItemsArray.add(queuedMediaItem);

			// A null task means nothing is transferring and the list was empty, so this item
			// starts now; otherwise queuedMediaItemTransferFinished reaches it later in list
			// order.
			if ( mLocalContentManagerTransferQueuedMediaItemTask == null ) {
				mLocalContentManagerTransferQueuedMediaItemTask = new LocalContentManagerTransferQueuedMediaItemTask();
				mLocalContentManagerTransferQueuedMediaItemTask.execute(queuedMediaItem);
			}

			// Lets observers see the item move to Queued right away.
			SBNotification notification = new SBNotification(ePDFMediaItemStateDidChangeNotificationName, this);
			notification.putInfoObject(ePDFMediaItemKey, thePDFMediaItem);
			SBNotificationCenter.defaultCenter().broadcast(notification);
		} else if ( state == eMediaItemStateDownloaded ) {
			// Flag 1 marks local PDF files
			if ( (theMusicItem.getLocalMediaFlags() & MusicItem.eMediaFlagsPDF) == 0 ) {
				theMusicItem.setLocalMediaFlags(theMusicItem.getLocalMediaFlags() | MusicItem.eMediaFlagsPDF);
			}
		}
	}

	public void queuePDFMediaItemsForVSMCatalogItemIDs(String[] theVSMCatalogItemIDs) {
		new QueuePDFMediaItemsForVSMCatalogItemIDs().execute(theVSMCatalogItemIDs);
	}

	/**
	 * Mirrors queuePDFMediaItem for MP3 items and the MP3 flag.
	 */
	public void queueMP3MediaItem(MusicItem theMusicItem, MP3MediaItem theMP3MediaItem) {
		int state = getStateForMP3MediaItem(theMusicItem, theMP3MediaItem);
		if ( state == eMediaItemStateNotRegistered ) {
			Log.i(sTag, "Queueing MP3MediaItem (" +theMP3MediaItem.getTitle() + ") with uniqueID " + theMP3MediaItem.getUniqueID());
			QueuedMediaItem queuedMediaItem = new QueuedMediaItem(theMP3MediaItem, theMusicItem);
			mQueuedMediaItemsArray.add(queuedMediaItem);

			if ( mLocalContentManagerTransferQueuedMediaItemTask == null ) {
				mLocalContentManagerTransferQueuedMediaItemTask = new LocalContentManagerTransferQueuedMediaItemTask();
				mLocalContentManagerTransferQueuedMediaItemTask.execute(queuedMediaItem);
			}

			SBNotification notification = new SBNotification(eMP3MediaItemStateDidChangeNotificationName, this);
			notification.putInfoObject(eMP3MediaItemKey, theMP3MediaItem);
			SBNotificationCenter.defaultCenter().broadcast(notification);
		} else if ( state == eMediaItemStateDownloaded ) {
			// Flag 2 marks local MP3 files
			if ( (theMusicItem.getLocalMediaFlags() & MusicItem.eMediaFlagsMP3) == 0 ) {
				theMusicItem.setLocalMediaFlags(theMusicItem.getLocalMediaFlags() | MusicItem.eMediaFlagsMP3);
			}
		}
	}

	public File getTempFileLocation() {
		// Same root that performTransfer uses, without the /media subfolder.
		return mExternalStorageWriteable ? mContext.getExternalFilesDir(null) : mContext.getFilesDir();
	}

	private LocalContentManager(Context theContext) {
		// Storage state is read once here: mounted means read and write, mounted read-only means
		// read only, and anything else means neither. Later mount changes are not seen.
		String externalStorageState = Environment.getExternalStorageState();
		if ( externalStorageState.equals(Environment.MEDIA_MOUNTED) ) {
			mExternalStorageWriteable = true;
			mExternalStorageReadable = true;
		} else if ( externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ) {
			mExternalStorageWriteable = false;
			mExternalStorageReadable = true;
		} else {
			mExternalStorageWriteable = false;
			mExternalStorageReadable = false;
		}

		// The application context keeps this long-lived singleton from holding an activity.
		mContext = theContext.getApplicationContext();
		mMainHandler = new Handler(mContext.getMainLooper());
		SBNotificationCenter.defaultCenter().addHandler("MusicDatabaseLoadDidFinish", this);
	}

	/**
	 * Runs on the main thread through onPostExecute. Success sets the PDF or MP3 flag on the music
	 * item, and failure goes to mCallbacks.
	 */
	private void queuedMediaItemTransferFinished(QueuedMediaItem theQueuedMediaItem) {
		PDFMediaItem pdfMediaItem = theQueuedMediaItem.getPDFMediaItem();
		if ( theQueuedMediaItem.getDidFinishSuccessfully() ) {
			if ( pdfMediaItem != null ) {
				theQueuedMediaItem.getMusicItem().setLocalMediaFlags(theQueuedMediaItem.getMusicItem().getLocalMediaFlags() | MusicItem.eMediaFlagsPDF);
			} else {
				theQueuedMediaItem.getMusicItem().setLocalMediaFlags(theQueuedMediaItem.getMusicItem().getLocalMediaFlags() | MusicItem.eMediaFlagsMP3);
			}
		} else {
			if ( pdfMediaItem != null ) {
				mCallbacks.onPDFMediaItemDownloadFailed(pdfMediaItem);
			} else {
				mCallbacks.onMP3MediaItemDownloadFailed(theQueuedMediaItem.getMP3MediaItem());
			}
		}

		// The entry is removed before the broadcast, so listeners that query state get Downloaded
		// or NotRegistered from the file lookup instead of the stale Downloading state.
		mQueuedMediaItemsArray.remove(theQueuedMediaItem);
		SBNotificationCenter.defaultCenter().broadcast(theQueuedMediaItem.getNotification());

		// The next transfer takes the oldest remaining entry, giving first-in, first-out order;
		// clearing the field when the list is empty lets the next queue call start a new task.
		if ( !mQueuedMediaItemsArray.isEmpty() ) {
			mLocalContentManagerTransferQueuedMediaItemTask = new LocalContentManagerTransferQueuedMediaItemTask();
			mLocalContentManagerTransferQueuedMediaItemTask.execute(mQueuedMediaItemsArray.get(0));
		} else {
			mLocalContentManagerTransferQueuedMediaItemTask = null;
		}
	}

	private static final String sTag = "LocalContentManager";

	private static final String sMediaSubfolder = "/media";

	/**
	 * Items waiting or downloading; while a task runs, the head entry is the one it transfers.
	 */
	private ArrayList<QueuedMediaItem> mQueuedMediaItemsArray = new ArrayList<QueuedMediaItem>();

	/**
	 * One pending download of either a PDF or an MP3: exactly one of the two media fields is set,
	 * and the code tests the PDF field for null to tell which. The notification is built once and
	 * broadcast again on each state change.
	 */
	private class QueuedMediaItem {
		private MusicItem mMusicItem;
		private PDFMediaItem mPDFMediaItem;
		private MP3MediaItem mMP3MediaItem;
		private int mState;
		private SBNotification mNotification;
		private boolean mDidFinishSuccessfully;

	    QueuedMediaItem(PDFMediaItem thePDFMediaItem, MusicItem theMusicItem) {
	    	mMusicItem = theMusicItem;
	    	mPDFMediaItem = thePDFMediaItem;
	    	mState = eMediaItemStateQueued;
			mNotification = new SBNotification(ePDFMediaItemStateDidChangeNotificationName, sLocalContentManager);
			mNotification.putInfoObject(ePDFMediaItemKey, mPDFMediaItem);
	    }

	    QueuedMediaItem(MP3MediaItem theMP3MediaItem, MusicItem theMusicItem) {
	    	mMusicItem = theMusicItem;
	    	mMP3MediaItem = theMP3MediaItem;
	    	mState = eMediaItemStateQueued;
			mNotification = new SBNotification(eMP3MediaItemStateDidChangeNotificationName, sLocalContentManager);
			mNotification.putInfoObject(eMP3MediaItemKey, mMP3MediaItem);
	    }

	    public boolean getDidFinishSuccessfully() {
	    	return mDidFinishSuccessfully;
	    }

		private MusicItem getMusicItem() {
			return mMusicItem;
		}

		private PDFMediaItem getPDFMediaItem() {
			return mPDFMediaItem;
		}

		private MP3MediaItem getMP3MediaItem() {
			return mMP3MediaItem;
		}

		private int getState() {
			return mState;
		}

		private SBNotification getNotification() {
			return mNotification;
		}

		/**
		 * Runs on the background task thread. It writes into the media folder of external storage
		 * when writable, otherwise internal storage, and creates the folder if needed. A return of
		 * 0 from downloadMediaItem counts as success. mState stays Downloading afterwards, since
		 * the finished entry leaves the list anyway.
		 */
		private void performTransfer() {
	    	mState = eMediaItemStateDownloading;
			SBNotificationCenter.defaultCenter().broadcast(mNotification);

	        File mediaDirectory = new File((mExternalStorageWriteable ? mContext.getExternalFilesDir(null) : mContext.getFilesDir()) + sMediaSubfolder);
	        if ( !mediaDirectory.exists() ) {
	        	mediaDirectory.mkdir();
	        }

	        String tempFilePath;
	        if ( mPDFMediaItem != null ) {
	        	tempFilePath = mediaDirectory.getPath() + "/" + mPDFMediaItem.getUniqueID() + ".pdf";
	        } else {
	        	tempFilePath = mediaDirectory.getPath() + "/" + mMP3MediaItem.getUniqueID() + ".mp3";
	        }

	        if ( mPDFMediaItem != null ) {
	        	Log.i(sTag, "Downloading PDFMediaItem (" +mPDFMediaItem.getTitle() + ") with uniqueID " + mPDFMediaItem.getUniqueID());
	        } else {
	        	Log.i(sTag, "Downloading MP3MediaItem (" +mMP3MediaItem.getTitle() + ") with uniqueID " + mMP3MediaItem.getUniqueID());
	        }

	        // The item's URL goes through VSMWebServices before the download.
	        String url_string = mPDFMediaItem != null ?
	        	VSMWebServices.transmogrifiedURLStringForPDFMediaItemURLString(mPDFMediaItem.getURLString()) :
	        	VSMWebServices.transmogrifiedURLStringForMP3MediaItemURLString(mMP3MediaItem.getURLString());
	        if ( VSMWebServices.sharedInstance(mContext).downloadMediaItem(url_string, tempFilePath) == 0 ) {
	        	mDidFinishSuccessfully = true;
	            if ( mPDFMediaItem != null ) {
	            	Log.i(sTag, "Downloaded PDFMediaItem (" +mPDFMediaItem.getTitle() + ") with uniqueID " + mPDFMediaItem.getUniqueID());
	            } else {
	            	Log.i(sTag, "Downloaded MP3MediaItem (" +mMP3MediaItem.getTitle() + ") with uniqueID " + mMP3MediaItem.getUniqueID());
	            }
	        } else {
	            // A partial file left behind would count as downloaded.
	            new File(tempFilePath).delete();
	            if ( mPDFMediaItem != null ) {
	            	Log.i(sTag, "Download failed for PDFMediaItem (" +mPDFMediaItem.getTitle() + ") with uniqueID " + mPDFMediaItem.getUniqueID());
	            } else {
	            	Log.i(sTag, "Download failed for MP3MediaItem (" +mMP3MediaItem.getTitle() + ") with uniqueID " + mMP3MediaItem.getUniqueID());
	            }
	        }
		}
	};

	private Context mContext;
	private Handler mMainHandler;

	private Callbacks mCallbacks;

	/**
	 * Both set once in the constructor from the mount state.
	 */
	private boolean mExternalStorageReadable = false;
	private boolean mExternalStorageWriteable = false;

	// Filled by the included-content scan in the background while the main thread reads it.
	private ConcurrentHashMap<String, String> mIncludedMediaFilePathHashMap = new ConcurrentHashMap<String, String>();
	/**
	 * Set on the main thread when the scan ends, even if the scan threw.
	 */
	private boolean mUpdateIncludedContentDidFinish = false;

	/**
	 * Null when no transfer runs; a non-null task tells the queue methods not to start a second
	 * one.
	 */
	private LocalContentManagerTransferQueuedMediaItemTask mLocalContentManagerTransferQueuedMediaItemTask = null;

	private static LocalContentManager sLocalContentManager = null;

	/**
	 * Transfers one item off the main thread and returns it, so the follow-up work in
	 * onPostExecute runs on the main thread.
	 */
	private class LocalContentManagerTransferQueuedMediaItemTask extends
			AsyncTask<QueuedMediaItem, Void, QueuedMediaItem> {
		@Override
	    protected QueuedMediaItem doInBackground(QueuedMediaItem... theQueuedMediaItems) {
			QueuedMediaItem queuedMediaItem = theQueuedMediaItems[0];
			queuedMediaItem.performTransfer();
			return queuedMediaItem;
	    }

	    protected void onPostExecute(QueuedMediaItem theQueuedMediaItem) {
	    	sLocalContentManager.queuedMediaItemTransferFinished(theQueuedMediaItem);
	    }
	}
	
	/**
	 * Lists the "Included Content/PDF" and "Included Content/MP3" asset folders, whose subfolders
	 * are named by catalog ID; subfolders without a matching music item are skipped. Each file
	 * adds one map entry and sets the media flag. An exception ends the scan but keeps the entries
	 * already added.
	 */
	private class UpdateIncludedContentTask extends AsyncTask<Void, Void, Void> {
		@Override
	    protected Void doInBackground(Void... theParams) {
	        Log.i(sTag, "updating included content started");
	        try {
				AssetManager assetManager = mContext.getAssets();
				MusicItemFolder vsmCatalogMusicItemFolder = MusicDatabase.sharedInstance(mContext).getVSMCatalogMusicItemFolder();

				for ( String vsmCatalogItemIDString : assetManager.list("Included Content/PDF") ) {
					MusicItem musicItem = vsmCatalogMusicItemFolder.getMusicItemWithVSMCatalogID(vsmCatalogItemIDString);
					if ( musicItem != null ) {
						for ( String filename : assetManager.list("Included Content/PDF/" + vsmCatalogItemIDString) ) {
							mIncludedMediaFilePathHashMap.put(vsmCatalogItemIDString + "/" + filename, "Included Content/PDF/" + vsmCatalogItemIDString + "/" + filename);
							musicItem.setLocalMediaFlags(musicItem.getLocalMediaFlags() | MusicItem.eMediaFlagsPDF);
						}
					}
				}

				for ( String vsmCatalogItemIDString : assetManager.list("Included Content/MP3") ) {
					MusicItem musicItem = vsmCatalogMusicItemFolder.getMusicItemWithVSMCatalogID(vsmCatalogItemIDString);
					if ( musicItem != null ) {
						for ( String filename : assetManager.list("Included Content/MP3/" + vsmCatalogItemIDString) ) {
							mIncludedMediaFilePathHashMap.put(vsmCatalogItemIDString + "/" + filename, "Included Content/MP3/" + vsmCatalogItemIDString + "/" + filename);
							musicItem.setLocalMediaFlags(musicItem.getLocalMediaFlags() | MusicItem.eMediaFlagsMP3);
						}
					}
				}
			} catch (Exception e) {
				Log.e(sTag, "LocalContentManagerInstallIncludedContentTask.doInBackground()", e);
			}
	        Log.i(sTag, "updating included content finished");
			return null;
	    }

	    protected void onPostExecute(Void theVoid) {
	    	mUpdateIncludedContentDidFinish = true;
			SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eUpdateIncludedContentDidFinishNotificationName, this));
	    }
	}
	
	private class QueuePDFMediaItemsForVSMCatalogItemIDs extends AsyncTask<String, Void, Void> {
		@Override
	    protected Void doInBackground(String... theCatalogItemIDs) {
			// Loads each catalog item's media info off the main thread, then posts one
			// queuePDFMediaItem call per PDF to the main looper, so the queue list and task start
			// happen there. Unknown IDs are skipped.
			MusicItemFolder vsmCatalogMusicItemFolder = MusicDatabase.sharedInstance(mContext).getVSMCatalogMusicItemFolder();
			for ( String catalogItemIDString : theCatalogItemIDs ) {
				final MusicItem musicItem = vsmCatalogMusicItemFolder.getMusicItemWithVSMCatalogID(catalogItemIDString);
				if ( musicItem != null ) {
					musicItem.loadURLAndMediaInfo(null);
					for ( final PDFMediaItem pdfMediaItem : musicItem.getPDFMediaItemsArray() ) {
						mMainHandler.post(
							new Runnable() {
								@Override
								public void run() {
									queuePDFMediaItem(musicItem, pdfMediaItem);
								}
							}
						);
					}
					// The posted runnables captured the music item and PDF references before this
					// unload.
					musicItem.unloadURLAndMediaInfo();
				}
			}
			return null;
	    }
	}

	/**
	 * Receives failed downloads; registered through setCallbacks.
	 */
	public interface Callbacks {
		public void onMP3MediaItemDownloadFailed(MP3MediaItem theMP3MediaItem);

		public void onPDFMediaItemDownloadFailed(PDFMediaItem thePDFMediaItem);
	}
	
}
