/*
 * Describes one MP3 track by identifier, title, URL and a flags value, and reports flag changes
 * through one callback shared by the whole class. setFlags notifies that callback only when the
 * value actually changes, and it needs setStorageCallbacks to have been called first.
 */
package com.zenvifen.model;

import java.util.UUID;

public class MP3MediaItem
{

    public final static int eFlagsNone = 0;
    public final static int eFlagsIsAccompaniment = 1;


    public interface StorageCallbacks
    {

        void onUpdateFlags(MP3MediaItem musicItem);
    }

    private static StorageCallbacks sStorageCallbacks;

    private String mUniqueID;
    private String mTitle;
    private String mURLString;
    private int mFlags;


    public static void setStorageCallbacks(StorageCallbacks storageCallbacks)
    {

        sStorageCallbacks = storageCallbacks;
    }

    /**
     * A new item gets a random UUID string as its identifier, while the other constructor keeps
     * one that is passed in.
     */
    public MP3MediaItem(String title, String URLString, int flags)
    {

        mUniqueID = UUID.randomUUID().toString();


        mTitle = title;
        mURLString = URLString;
        mFlags = flags;
    }

    public MP3MediaItem(String uniqueID, String title, String URLString, int flags)
    {

        mUniqueID = uniqueID;


        mTitle = title;
        mURLString = URLString;
        mFlags = flags;
    }

    public String getUniqueID()
    {

        return mUniqueID;
    }

    public String getTitle()
    {

        return mTitle == null ? "" : mTitle;
    }

    public void setTitle(String title)
    {

        mTitle = title;
    }

    public String getURLString()
    {

        return mURLString == null ? "" : mURLString;
    }

    public String getFilename()
    {

        // Takes the text after the last slash, so "a/b/song.mp3" gives "song.mp3". With no slash,
        // lastIndexOf returns -1, the start becomes 0, and the whole string is returned.
        return getURLString().substring(getURLString().lastIndexOf('/') + 1, getURLString().length());
    }

    public void setURLString(String URLString)
    {

        mURLString = URLString;
    }

    public int getFlags()
    {

        return mFlags;
    }

    public void setFlags(int flags)
    {

        if (mFlags != flags)
        {

            mFlags = flags;


            sStorageCallbacks.onUpdateFlags(this);
        }
    }
}
