/*
 * Describes one PDF through an ID, title, URL string, page count and flags. The getters turn a
 * null title or URL into an empty string. A change of flags is reported to one StorageCallbacks
 * object that every instance shares.
 */
package com.zenvifen.model;

import java.util.UUID;

//--------------------------------------------------------------------------------

public class PDFMediaItem
{
    public static final int eFlagsNone = 0;

    public PDFMediaItem()
    {
        // Only the ID is set here; the title and URL read back as "" and the page count and flags
        // as 0 until they are set.
        mUniqueID = UUID.randomUUID().toString();
    }

    //----------------------------------------------------------------------
    
    public PDFMediaItem(String _uniqueID, String _title, String _urlString, int _pageCount, int _flags)
    {
        mUniqueID = _uniqueID;
        mTitle = _title;
        mURLString = _urlString;
        mPageCount = _pageCount;
        mFlags = _flags;
    }

    //----------------------------------------------------------------------

    public String getUniqueID()
    {
        return mUniqueID;
    }

    //----------------------------------------------------------------------

    public String getTitle()
    {
        return (mTitle == null ? "" : mTitle);
    }

    //----------------------------------------------------------------------

    public void setTitle(String _title)
    {
        mTitle = _title;
    }

    //----------------------------------------------------------------------

    public String getURLString()
    {
        return (mURLString == null ? "" : mURLString);
    }

    //----------------------------------------------------------------------

    // The last path component of the URL string.
    public String getFilename()
    {
        // For "docs/scores/a.pdf" the text after the last '/' is "a.pdf"; with no '/', lastIndexOf
        // gives -1, the start index becomes 0 and the whole string comes back.
        return getURLString().substring(getURLString().lastIndexOf('/') + 1, getURLString().length());
    }

    //----------------------------------------------------------------------

    public void setURLString(String _urlString)
    {
        mURLString = _urlString;
    }

    //----------------------------------------------------------------------

    public int getPageCount()
    {
        return mPageCount;
    }

    //----------------------------------------------------------------------

    public void setPageCount(int _pageCount)
    {
        mPageCount = _pageCount;
    }

    //----------------------------------------------------------------------

    public int getFlags()
    {
        return mFlags;
    }

    //----------------------------------------------------------------------

    public void setFlags(int _flags)
    {
        // The callback fires only when the value really changes, so setting the same flags twice
        // triggers one callback; setStorageCallbacks must have been called before any change,
        // since sStorageCallbacks is used directly.
        if (mFlags != _flags)
        {
            mFlags = _flags;

            sStorageCallbacks.onUpdateFlags(this);
        }
    }

    //----------------------------------------------------------------------

    public interface StorageCallbacks
    {
        public void onUpdateFlags(final PDFMediaItem _pdfMediaItem);
    }

    //----------------------------------------------------------------------

    public static void setStorageCallbacks(StorageCallbacks _storageCallbacks)
    {
        // The field is static, so the most recently registered callbacks serve every PDFMediaItem.
        sStorageCallbacks = _storageCallbacks;
    }

    //----------------------------------------------------------------------

    private static StorageCallbacks sStorageCallbacks;

    //----------------------------------------------------------------------

    private String mUniqueID;
    private String mTitle;
    private String mURLString;
    private int mPageCount;
    private int mFlags;
}

//--------------------------------------------------------------------------------
