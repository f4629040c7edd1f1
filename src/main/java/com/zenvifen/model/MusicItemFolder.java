/*
 * Holds a titled, sorted list of MusicItem objects together with bit-flag attributes, an ID and
 * optional image bytes. It announces every title change and every change in membership through the
 * default SBNotificationCenter. The add paths keep the list in
 * ComposerTitleInstrumentAscendingComparator order, while the remove paths rely on removal leaving
 * the rest in order. Each items notification carries, under eMusicItemsArrayKey, a new list
 * holding only the items that actually changed, so listeners never receive the folder's own list.
 * Code that edits the list from getMusicItemsArray directly gets neither sorting nor
 * notifications.
 */
package com.zenvifen.model;

import com.bratevik.model.SBNotification;
import com.bratevik.model.SBNotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

//--------------------------------------------------------------------------------

public class MusicItemFolder
{
    /**
     * Attributes are independent bits combined with |; for example eAttributeCanEditName |
     * eAttributeCanDelete is 1 | 4 = 5, and a single flag is tested with (attributes & flag) != 0.
     */
    public static final int eAttributesNone = 0;
    public static final int eAttributeCanEditName = 1 <<  0;
    public static final int eAttributeCanEditContents = 1 <<  1;
    public static final int eAttributeCanDelete = 1 <<  2;
    public static final int eAttributeCanSelect = 1 << 3;
    public static final int eAttributeDeauthorizeContentsDuringDispose = 1 << 4;
    public static final int eAttributeDisplayItemCount = 1 << 5;
    public static final int eAttributeDisplayUpdatingMessage = 1 << 6;

    public static final String eNameChangedNotificationName = "MusicItemFolderNameChanged";
    public static final String eItemsAddedNotificationName = "MusicItemFolderItemsAdded";
    public static final String eItemsRemovedNotificationName = "MusicItemFolderItemsRemoved";

    public static final String eMusicItemsArrayKey = "musicItemsArray";

    //----------------------------------------------------------------------

    public MusicItemFolder(String _title, int _attributes, ArrayList<MusicItem> _musicItemsArray)
    {
        // A folder built this way gets a fresh random UUID string, so two folders with equal
        // titles and items still get different IDs.
        mUniqueID = UUID.randomUUID().toString();
        mTitle = _title;
        // The caller's list is copied, so the sort here and later edits leave the argument list
        // alone; the MusicItem objects themselves are shared, not cloned.
        mMusicItemsArray = new ArrayList<>(_musicItemsArray);
        mAttributes = _attributes;

        Collections.sort(mMusicItemsArray, new MusicItem.ComposerTitleInstrumentAscendingComparator());
    }

    //----------------------------------------------------------------------

    public MusicItemFolder(String _title, int _attributes, ArrayList<MusicItem> _musicItemsArray, String _uniqueID)
    {
        // Same as the constructor above, except the folder takes the supplied ID instead of a new
        // random one.
        mUniqueID = _uniqueID;
        mTitle = _title;
        mMusicItemsArray = new ArrayList<>(_musicItemsArray);
        mAttributes = _attributes;

        Collections.sort(mMusicItemsArray, new MusicItem.ComposerTitleInstrumentAscendingComparator());
    }

    //----------------------------------------------------------------------

    public MusicItemFolder(String _uniqueID)
    {
        // Only the ID and an empty list are set: the title stays null and the attributes stay 0,
        // which equals eAttributesNone, until the setters run.
        mUniqueID = _uniqueID;
        mMusicItemsArray = new ArrayList<>();
    }

    //----------------------------------------------------------------------

    public String getUniqueID()
    {
        return mUniqueID;
    }

    //----------------------------------------------------------------------

    public String getTitle()
    {
        return mTitle;
    }

    //----------------------------------------------------------------------

    public void setTitle(String _title)
    {
        mTitle = _title;

        // The broadcast happens on every call, even when the new title equals the old one.
        SBNotificationCenter.defaultCenter().broadcast(new SBNotification(eNameChangedNotificationName, this));
    }

    //----------------------------------------------------------------------

    public int getAttributes()
    {
        return mAttributes;
    }

    //----------------------------------------------------------------------

    public void setAttributes(int _attributes)
    {
        mAttributes = _attributes;
    }

    //----------------------------------------------------------------------

    public byte[] getImageData()
    {
        return mImageData;
    }

    //----------------------------------------------------------------------

    public void setImageData(byte[] _imageData)
    {
        mImageData = _imageData;
    }

    //----------------------------------------------------------------------

    public ArrayList<MusicItem> getMusicItemsArray()
    {
        // Returns the folder's own list, not a copy, so changes made through it skip the sorting
        // and notifications that the add and remove methods perform.
        return mMusicItemsArray;
    }

    //----------------------------------------------------------------------

    public void addItem(MusicItem _musicItem)
    {
        // Duplicates are judged by ArrayList.contains, that is by MusicItem.equals; an item
        // already present changes nothing and sends no notification.
        if (!mMusicItemsArray.contains(_musicItem))
        {
            mMusicItemsArray.add(_musicItem);

            // The whole list is re-sorted after each add, so the new item lands in comparator
            // order rather than at the end.
            Collections.sort(mMusicItemsArray, new MusicItem.ComposerTitleInstrumentAscendingComparator());

            ArrayList<MusicItem> musicItemsArray = new ArrayList<>();
            musicItemsArray.add(_musicItem);

            SBNotification notification = new SBNotification(eItemsAddedNotificationName, this);
            notification.putInfoObject(eMusicItemsArrayKey, musicItemsArray);

            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }
    
    //----------------------------------------------------------------------

    public void addItems(ArrayList<MusicItem> _musicItemsArray)
    {
        ArrayList<MusicItem> musicItemsAddedArray = new ArrayList<>();

        // Items already in the folder, or repeated in the argument, are added once; adding [A, B,
        // B] to a folder holding A adds only B and reports [B].
        for (MusicItem musicItem : _musicItemsArray)
        {
            if (!mMusicItemsArray.contains(musicItem))
            {
                mMusicItemsArray.add(musicItem);

                musicItemsAddedArray.add(musicItem);
            }
        }

        // The list is sorted once after the loop rather than per item, and nothing is sorted or
        // broadcast when the argument was empty or held only items already present.
        if (!musicItemsAddedArray.isEmpty())
        {
            Collections.sort(mMusicItemsArray, new MusicItem.ComposerTitleInstrumentAscendingComparator());

            SBNotification notification = new SBNotification(eItemsAddedNotificationName, this);
            notification.putInfoObject(eMusicItemsArrayKey, musicItemsAddedArray);

            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }

    //----------------------------------------------------------------------

    public void removeItem(MusicItem _musicItem)
    {
        if (mMusicItemsArray.contains(_musicItem))
        {
            // ArrayList.remove(Object) drops the first equal element; no re-sort is needed because
            // removal keeps the remaining items in order.
            mMusicItemsArray.remove(_musicItem);

            ArrayList<MusicItem> musicItemsArray = new ArrayList<>();
            musicItemsArray.add(_musicItem);

            SBNotification notification = new SBNotification(eItemsRemovedNotificationName, this);
            notification.putInfoObject(eMusicItemsArrayKey, musicItemsArray);

            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }

    //----------------------------------------------------------------------

    public void removeItems(ArrayList<MusicItem> _musicItemsArray)
    {
        ArrayList<MusicItem> musicItemsRemovedArray = new ArrayList<>();

        for (MusicItem musicItem : _musicItemsArray)
        {
            // Items not in the folder are ignored, so the notification lists only the ones
            // actually removed.
            if (mMusicItemsArray.contains(musicItem))
            {
                mMusicItemsArray.remove(musicItem);

                musicItemsRemovedArray.add(musicItem);
            }
        }

        if (!musicItemsRemovedArray.isEmpty())
        {
            SBNotification notification = new SBNotification(eItemsRemovedNotificationName, this);
            notification.putInfoObject(eMusicItemsArrayKey, musicItemsRemovedArray);

            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }

    //----------------------------------------------------------------------

    public void removeAllItems()
    {
        if (!mMusicItemsArray.isEmpty())
        {
            // The items are copied before clear() so the notification can still carry them; an
            // empty folder sends nothing.
            ArrayList<MusicItem> musicItemsRemovedArray = new ArrayList<>();
            musicItemsRemovedArray.addAll(mMusicItemsArray);

            mMusicItemsArray.clear();

            SBNotification notification = new SBNotification(eItemsRemovedNotificationName, this);
            notification.putInfoObject(eMusicItemsArrayKey, musicItemsRemovedArray);

            SBNotificationCenter.defaultCenter().broadcast(notification);
        }
    }

    //----------------------------------------------------------------------

    public MusicItem getMusicItemWithVSMCatalogID(String _vsmCatalogID)
    {
        // Linear scan that returns the first item whose catalog ID equals the argument, or null
        // when none matches.
        for (MusicItem musicItem : mMusicItemsArray)
        {
            if (musicItem.getVSMCatalogID().equals(_vsmCatalogID))
            {
                return musicItem;
            }
        }

        return null;
    }

    //----------------------------------------------------------------------

    public void sort(Comparator<MusicItem> _comparator)
    {
        // Reorders with any comparator and sends no notification; the next addItem or addItems
        // call brings back ComposerTitleInstrumentAscendingComparator order.
        Collections.sort(mMusicItemsArray, _comparator);
    }

    //----------------------------------------------------------------------

    private String mUniqueID;
    private String mTitle;
    private int mAttributes;
    private byte[] mImageData;
    private ArrayList<MusicItem> mMusicItemsArray;
}

//--------------------------------------------------------------------------------
