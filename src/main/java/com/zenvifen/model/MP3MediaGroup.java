/*
 * Holds a title and an ordered list of MP3MediaItem entries. The list is created lazily by either
 * add method, so a group with nothing added keeps it null, and the getter hands out a fresh empty
 * list instead.
 */
package com.zenvifen.model;

import java.util.ArrayList;

public class MP3MediaGroup
{

    private String mTitle;
    ArrayList<MP3MediaItem> mMP3MediaItemsArray;


    public MP3MediaGroup()
    {
    }

    public String getTitle()
    {

        return mTitle == null ? "" : mTitle;
    }

    public void setTitle(String title)
    {

        mTitle = title;
    }


    public ArrayList<MP3MediaItem> getMP3MediaItemsArray()
    {

        // With no items added yet, the returned empty list is not stored, so adding to it changes
        // nothing in the group.
        return mMP3MediaItemsArray == null ? new ArrayList<MP3MediaItem>() : mMP3MediaItemsArray;
    }

    public MP3MediaItem addMP3MediaItem(String title, String urlString, int flags)
    {

        MP3MediaItem mp3MediaItem;


        if (mMP3MediaItemsArray == null)
        {

            mMP3MediaItemsArray = new ArrayList<MP3MediaItem>();
        }

        mp3MediaItem = new MP3MediaItem(title, urlString, flags);


        mMP3MediaItemsArray.add(mp3MediaItem);


        return mp3MediaItem;
    }

    public void addMP3MediaItems(ArrayList<MP3MediaItem> mp3MediaItems)
    {

        if (mMP3MediaItemsArray == null)
        {

            mMP3MediaItemsArray = new ArrayList<MP3MediaItem>();
        }


        mMP3MediaItemsArray.addAll(mp3MediaItems);
    }
}
