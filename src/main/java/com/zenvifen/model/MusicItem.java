/*
 * Models one catalog entry with descriptive fields, display-string helpers, lazily created lists
 * of PDF and MP3 media, and comparators for sorting. Media data is loaded and released through the
 * class-wide StorageCallbacks under a reference count. A loader calls
 * URLAndMediaInfoLoadWillBegin, which returns true only when no load is still counted, and then
 * calls URLAndMediaInfoLoadDidFinish. Each unloadURLAndMediaInfo drops one reference, and at zero
 * it clears the large-image URL, the page URL, the preview PDF and the media lists. Local media
 * flag changes are reported through the same callbacks, which must be set before such calls.
 */
package com.zenvifen.model;

import android.text.format.DateFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MusicItem
{

    /**
     * A catalog flags value ANDed with the status mask 1 gives 0 for deleted or 1 for active, and
     * the value 16 is tested as a bundle bit. For example, 17 is an active bundle.
     */
    public final static int eVSMCatalogFlagsDeleted = 0;
    public final static int eVSMCatalogFlagsActive = 1;
    public final static int eVSMCatalogFlagsIsBundle = 16;
    public final static int eVSMCatalogFlagsStatusMask = 1;

    /**
     * Sentinels: -1 marks a price or a rating as not valid, and 0 does the same for a pub date.
     */
    public final static int ePriceInCentsNotValild = -1;
    public final static int eRatingNotValid = -1;
    public final static int ePubDateNotValid = 0;

    public final static int eMediaFlagsNone = 0;
    /**
     * Media bits are PDF 1, MP3 2 and MIDI 4. eMediaFlagsMask combines PDF and MIDI into 5 and
     * leaves the MP3 bit out.
     */
    public final static int eMediaFlagsPDF = 1 << 0;
    public final static int eMediaFlagsMP3 = 1 << 1;
    public final static int eMediaFlagsMIDI = 1 << 2;
    public final static int eMediaFlagsMask = eMediaFlagsPDF | eMediaFlagsMIDI;

    public final static int eMusicItemsGroupAllItems = 0;
    public final static int eMusicItemsGroupComposer = 1;
    public final static int eMusicItemsGroupGenre = 2;
    public final static int eMusicItemsGroupInstrument = 3;
    public final static int eMusicItemsGroupPrice = 4;
    public final static int eMusicItemsGroupPubDate = 5;
    public final static int eMusicItemsGroupRating = 6;
    public final static int eMusicItemsGroupSkillLevel = 7;
    public final static int eMusicItemsGroupTitle = 8;
    public final static int eMusicItemsShowGroupsThreshold = 20;


    public interface LoadedCallbacks
    {

        void onLoadingURLAndMediaInfoFinished(MusicItem musicItem);
    }

    public interface StorageCallbacks
    {

        void onUpdateLocalMediaFlags(MusicItem musicItem);

        void onStartLoadingURLAndMediaInfo(MusicItem musicItem, LoadedCallbacks loadedCallbacks);

        void onLoadURLAndMediaInfo(MusicItem musicItem);
    }

    /**
     * Shared by every instance and called directly by the flag setter and the load method, so it
     * must be set through setStorageCallbacks before either runs.
     */
    private static StorageCallbacks sStorageCallbacks;

    private String mUniqueID;
    private String mVSMCatalogID;
    private int mVSMCatalogFlags;
    private String mTitle;
    private String mComposer;
    private int mPriceInCents;
    private String mInstruments;
    private String mSubInstruments;
    private String mSkill;
    private String mKeywords;
    private String mGenres;
    /**
     * Seconds since the Unix epoch, since getPubDateForDisplay multiplies it by 1000 to get
     * milliseconds. 0 means not set.
     */
    private int mPubDate;
    private String mSmallImageURLString;
    private String mLargeImageURLString;
    private String mPageURLString;
    private int mRating;
    private int mAvailableMediaFlags;
    private int mLocalMediaFlags;
    private PDFMediaItem mPreviewPDFMediaItem;
    private ArrayList<PDFMediaItem> mPDFMediaItemsArray;
    private int mTotalPageCount;
    private ArrayList<MP3MediaAlbum> mMP3MediaAlbumsArray;
    private ArrayList<MP3MediaAlbum> mAccompanimentMP3MediaAlbumsArray;
    /**
     * Number of finished loads not yet matched by an unload. Once the lock exists, it is read and
     * changed only while that lock is held.
     */
    private int mURLAndMediaInfoReferenceCount;
    /**
     * Created on the first load and never replaced, so every thread locks the same object.
     */
    private Lock mURLAndMediaInfoLock;


    public static void setStorageCallbacks(StorageCallbacks storageCallbacks)
    {

        sStorageCallbacks = storageCallbacks;
    }

    /**
     * New items get a random UUID string as identifier, while the other constructor restores a
     * stored one.
     */
    public MusicItem()
    {

        mUniqueID = UUID.randomUUID().toString();
    }

    public MusicItem(String uniqueID)
    {

        mUniqueID = uniqueID;
    }

    public String getUniqueID()
    {

        return mUniqueID;
    }

    public String getVSMCatalogID()
    {

        return mVSMCatalogID == null ? "" : mVSMCatalogID;
    }

    public void setVSMCatalogID(String VSMCatalogID)
    {

        mVSMCatalogID = VSMCatalogID;
    }

    public int getVSMCatalogFlags()
    {

        return mVSMCatalogFlags;
    }

    public void setVSMCatalogFlags(int VSMCatalogFlags)
    {

        mVSMCatalogFlags = VSMCatalogFlags;
    }

    public String getTitle()
    {

        return mTitle == null ? "" : mTitle;
    }

    public String getTitleForDisplay()
    {

        if (mTitle == null)
        {

            return "";
        }
        else
        {

            // The bundle value 16 is tested as a bit, so a flags value of 17 shows "Title
            // (Bundle)". A null title shows "" even for a bundle.
            if ((mVSMCatalogFlags & eVSMCatalogFlagsIsBundle) != 0)
            {

                return mTitle + " (Bundle)";
            }
            else
            {

                return mTitle;
            }
        }
    }

    public void setTitle(String title)
    {

        mTitle = title;
    }

    public String getComposer()
    {

        return mComposer == null ? "" : mComposer;
    }

    public String getComposerForDisplay()
    {

        // Only null gives "Unknown Composer". An empty string is returned as it is.
        return mComposer == null ? "Unknown Composer" : mComposer;
    }

    public void setComposer(String composer)
    {

        mComposer = composer;
    }

    public int getPriceInCents()
    {

        return mPriceInCents;
    }

    public String getPriceInCentsForDisplay()
    {

        // Zero shows "Free". Otherwise the cents are divided by 100.0, so 1999 becomes 19.99, and
        // that is formatted with the default locale's currency, such as "$19.99" in a US locale.
        if (mPriceInCents == 0)
        {

            return "Free";
        }
        else
        {

            return NumberFormat.getCurrencyInstance().format(mPriceInCents / 100.0);
        }
    }

    public void setPriceInCents(int priceInCents)
    {

        mPriceInCents = priceInCents;
    }

    public String getInstruments()
    {

        return mInstruments == null ? "" : mInstruments;
    }

    public String getInstrumentsForDisplay()
    {

        // Null gives an empty string, while any set value, even an empty one, gets the label
        // prefix. The skill display getter works the same way.
        return mInstruments != null ? "Instruments: " + mInstruments : "";
    }

    public void setInstruments(String instruments)
    {

        mInstruments = instruments;
    }

    public String getSubInstruments()
    {

        return mSubInstruments == null ? "" : mSubInstruments;
    }

    public String getSubInstrumentsForDisplay()
    {

        return mSubInstruments == null ? "" : mSubInstruments;
    }

    public void setSubInstruments(String subInstruments)
    {

        mSubInstruments = subInstruments;
    }

    public String getSkill()
    {

        return mSkill == null ? "" : mSkill;
    }

    public String getSkillForDisplay()
    {

        return mSkill != null ? "Skill level: " + mSkill : "";
    }

    public void setSkill(String skill)
    {

        mSkill = skill;
    }

    public String getKeywords()
    {

        return mKeywords == null ? "" : mKeywords;
    }

    public void setKeywords(String keywords)
    {

        mKeywords = keywords;
    }

    public String getGenres()
    {

        return mGenres == null ? "" : mGenres;
    }

    public void setGenres(String genres)
    {

        mGenres = genres;
    }

    public int getPubDate()
    {

        return mPubDate;
    }

    public String getPubDateForDisplay()
    {

        if (mPubDate != 0)
        {

            // The 1000L makes the product a long, so large second counts do not overflow int. For
            // example, 86400 shows as "Jan 02, 1970" in a UTC time zone.
            return DateFormat.format("MMM dd, yyyy", mPubDate * 1000L).toString();
        }
        else
        {

            return "";
        }
    }

    public void setPubDate(int pubDate)
    {

        mPubDate = pubDate;
    }

    public String getSmallImageURLString()
    {

        return mSmallImageURLString == null ? "" : mSmallImageURLString;
    }

    public void setSmallImageURLString(String smallImageURLString)
    {

        mSmallImageURLString = smallImageURLString.replace("http://", "https://");
    }

    public String getLargeImageURLString()
    {

        return mLargeImageURLString == null ? "" : mLargeImageURLString;
    }

    public void setLargeImageURLString(String largeImageURLString)
    {

        mLargeImageURLString = largeImageURLString.replace("http://", "https://");
    }

    public String getPageURLString()
    {

        return mPageURLString == null ? "" : mPageURLString;
    }

    public void setPageURLString(String pageURLString)
    {

        mPageURLString = pageURLString;
    }

    public int getRating()
    {

        return mRating;
    }

    public void setRating(int rating)
    {

        mRating = rating;
    }

    public int getAvailableMediaFlags()
    {

        return mAvailableMediaFlags;
    }

    public void setAvailableMediaFlags(int availableMediaFlags)
    {

        mAvailableMediaFlags = availableMediaFlags;
    }

    public int getLocalMediaFlags()
    {

        return mLocalMediaFlags;
    }

    public void setLocalMediaFlags(int localMediaFlags)
    {

        // Only a real change is stored and reported, so setting the same value again triggers no
        // callback.
        if (mLocalMediaFlags != localMediaFlags)
        {

            mLocalMediaFlags = localMediaFlags;


            sStorageCallbacks.onUpdateLocalMediaFlags(this);
        }
    }

    public PDFMediaItem getPreviewPDFMediaItem()
    {

        // Created on first access and kept, so this getter never returns null and later calls
        // return the same object.
        if (mPreviewPDFMediaItem == null)
        {

            mPreviewPDFMediaItem = new PDFMediaItem();
        }


        return mPreviewPDFMediaItem;
    }

    public void setPreviewPDFMediaItem(PDFMediaItem previewPDFMediaItem)
    {

        mPreviewPDFMediaItem = previewPDFMediaItem;
    }

    public ArrayList<PDFMediaItem> getPDFMediaItemsArray()
    {

        // With no PDF added, a new empty list is returned but not kept, so adding to it changes
        // nothing here. The same holds for both MP3 album getters.
        return mPDFMediaItemsArray == null ? new ArrayList<PDFMediaItem>() : mPDFMediaItemsArray;
    }
    public PDFMediaItem getPDFMediaItemWithURLFilename(String filename)
    {

        for (PDFMediaItem pdfMediaItem : getPDFMediaItemsArray())
        {

            // Matches by suffix and returns the first hit in list order, so "song.pdf" also
            // matches a URL ending in "mysong.pdf". Returns null when nothing matches.
            if (pdfMediaItem.getURLString().endsWith(filename))
            {

                return pdfMediaItem;
            }
        }


        return null;
    }

    public PDFMediaItem addPDFMediaItem(PDFMediaItem pdfMediaItem)
    {

        if (mPDFMediaItemsArray == null)
        {

            mPDFMediaItemsArray = new ArrayList<PDFMediaItem>();
        }


        // A null argument makes a fresh PDFMediaItem, which is stored and returned so the caller
        // can fill it in. Both album add methods behave the same way.
        if (pdfMediaItem == null)
        {

            pdfMediaItem = new PDFMediaItem();
        }


        mPDFMediaItemsArray.add(pdfMediaItem);


        return pdfMediaItem;
    }

    public int getTotalPageCount()
    {

        return mTotalPageCount;
    }

    public String getTotalPageCountForDisplay()
    {

        if (mTotalPageCount == 1)
        {

            return "1 total page";
        }
        else
        {

            return Integer.toString(mTotalPageCount) + " total pages";
        }
    }

    public void setTotalPageCount(int totalPageCount)
    {

        mTotalPageCount = totalPageCount;
    }

    public ArrayList<MP3MediaAlbum> getMP3MediaAlbumsArray()
    {

        return mMP3MediaAlbumsArray == null ? new ArrayList<MP3MediaAlbum>() : mMP3MediaAlbumsArray;
    }

    public MP3MediaItem getMP3MediaItemWithURLFilename(String filename)
    {

        // Only the main albums are searched, not the accompaniment albums. The walk goes album by
        // album, then group, then item, and returns the first URL that ends with the filename.
        for (MP3MediaAlbum mp3MediaAlbum : getMP3MediaAlbumsArray())
        {

            for (MP3MediaGroup mp3MediaGroup : mp3MediaAlbum.getMP3GroupsArray())
            {

                for (MP3MediaItem mp3MediaItem : mp3MediaGroup.getMP3MediaItemsArray())
                {

                    if (mp3MediaItem.getURLString().endsWith(filename))
                    {
                        return mp3MediaItem;
                    }
                }
            }
        }


        return null;
    }

    public MP3MediaAlbum addMP3MediaAlbum(MP3MediaAlbum mp3MediaAlbum)
    {

        if (mMP3MediaAlbumsArray == null)
        {

            mMP3MediaAlbumsArray = new ArrayList<MP3MediaAlbum>();
        }


        if (mp3MediaAlbum == null)
        {

            mp3MediaAlbum = new MP3MediaAlbum();
        }


        mMP3MediaAlbumsArray.add(mp3MediaAlbum);


        return mp3MediaAlbum;
    }

    public void addMP3MediaAlbums(ArrayList<MP3MediaAlbum> mp3MediaAlbums)
    {

        if (mMP3MediaAlbumsArray == null){

            mMP3MediaAlbumsArray = new ArrayList<MP3MediaAlbum>();

        }

        // The list is created lazily, and the argument must not be null, as addAll would throw on
        // it.
        mMP3MediaAlbumsArray.addAll(mp3MediaAlbums);
    }

    public ArrayList<MP3MediaAlbum> getAccompanimentMP3MediaAlbumsArray()
    {

        return mAccompanimentMP3MediaAlbumsArray == null ? new ArrayList<MP3MediaAlbum>() : mAccompanimentMP3MediaAlbumsArray;
    }

    public MP3MediaAlbum addAccompanimentMP3MediaAlbum(MP3MediaAlbum mp3MediaAlbum)
    {

        if (mAccompanimentMP3MediaAlbumsArray == null)
        {

            mAccompanimentMP3MediaAlbumsArray = new ArrayList<MP3MediaAlbum>();
        }


        if (mp3MediaAlbum == null)
        {

            mp3MediaAlbum = new MP3MediaAlbum();
        }


        mAccompanimentMP3MediaAlbumsArray.add(mp3MediaAlbum);


        return mp3MediaAlbum;
    }

    public void addAccompanimentMP3MediaAlbums(ArrayList<MP3MediaAlbum> accompanimentMP3MediaAlbums)
    {

        if (mAccompanimentMP3MediaAlbumsArray == null){

            mAccompanimentMP3MediaAlbumsArray = new ArrayList<MP3MediaAlbum>();

        }

        mAccompanimentMP3MediaAlbumsArray.addAll(accompanimentMP3MediaAlbums);
    }

    public void loadURLAndMediaInfo(LoadedCallbacks loadedCallbacks)
    {

        // A non-null callback is passed on to onStartLoadingURLAndMediaInfo, while a null one
        // routes to onLoadURLAndMediaInfo instead.
        if (loadedCallbacks != null)
        {

            sStorageCallbacks.onStartLoadingURLAndMediaInfo(this, loadedCallbacks);
        }
        else
        {

            sStorageCallbacks.onLoadURLAndMediaInfo(this);
        }

    }

    public boolean URLAndMediaInfoLoadWillBegin()
    {

        // Only one lock may ever be made, so that concurrent first loads share it.
        synchronized (this)
        {
            if (mURLAndMediaInfoLock == null)
            {

                mURLAndMediaInfoLock = new ReentrantLock();
            }
        }


        // The lock stays held after return. The caller must call URLAndMediaInfoLoadDidFinish
        // whichever value comes back, or other loads and unloads block on it.
        mURLAndMediaInfoLock.lock();


        // True on the first call, or after every earlier load has been unloaded, which tells the
        // caller the data must be fetched. False means another load's data is still in place.
        return mURLAndMediaInfoReferenceCount == 0;
    }

    public void URLAndMediaInfoLoadDidFinish()
    {

        // Each finished load adds one reference, even when no fetch was needed, so each one must
        // be matched by exactly one unloadURLAndMediaInfo.
        mURLAndMediaInfoReferenceCount++;


        mURLAndMediaInfoLock.unlock();
    }

    public void unloadURLAndMediaInfo()
    {

        if (mURLAndMediaInfoLock != null)
        {

            mURLAndMediaInfoLock.lock();


            // For example, two finished loads give a count of 2. The first unload leaves 1 and
            // keeps the data, and the second reaches 0 and clears it.
            mURLAndMediaInfoReferenceCount--;

            if (mURLAndMediaInfoReferenceCount == 0)
            {
                // Clears only the large-image URL, the page URL, the preview PDF and the media
                // lists. Title, composer, small image and the other fields stay set.
                mLargeImageURLString = null;
                mPageURLString = null;
                mPreviewPDFMediaItem = null;
                mPDFMediaItemsArray = null;
                mMP3MediaAlbumsArray = null;
                mAccompanimentMP3MediaAlbumsArray = null;


                // The lock is kept, as other threads may be waiting on it. The next
                // URLAndMediaInfoLoadWillBegin sees a count of 0 and loads again.
                mURLAndMediaInfoLock.unlock();
            }
            else
            {
                mURLAndMediaInfoLock.unlock();
            }
        }
        else
        {
            // No lock means no load ever began, so the data is cleared at once without touching
            // the count.
            mLargeImageURLString = null;
            mPageURLString = null;
            mPreviewPDFMediaItem = null;
            mPDFMediaItemsArray = null;
            mMP3MediaAlbumsArray = null;
            mAccompanimentMP3MediaAlbumsArray = null;
        }
    }

    public static class TitleAscendingComparator implements Comparator<MusicItem>
    {

        @Override
        public int compare(MusicItem musicItem1, MusicItem musicItem2)
        {

            // String.compareTo orders by UTF-16 code units, so the order is case-sensitive ("Zed"
            // comes before "apple"). Null titles read as "" and sort first.
            return musicItem1.getTitle().compareTo(musicItem2.getTitle());
        }

    }

    public static class PubDateDescendingComparator implements Comparator<MusicItem>
    {

        @Override
        public int compare(MusicItem musicItem1, MusicItem musicItem2)
        {

            // Larger pub dates come first, so newer items lead, and an unset date of 0 falls after
            // all positive dates.
            return musicItem2.getPubDate() - musicItem1.getPubDate();
        }

    }

    public static class PriceAscendingComparator implements Comparator<MusicItem>
    {

        @Override
        public int compare(MusicItem musicItem1, MusicItem musicItem2)
        {

            // Cheapest first, so free items with a price of 0 come before priced ones.
            return musicItem1.getPriceInCents() - musicItem2.getPriceInCents();
        }

    }

    public static class ComposerTitleInstrumentAscendingComparator implements Comparator<MusicItem>
    {

        @Override
        public int compare(MusicItem musicItem1, MusicItem musicItem2)
        {

            String musicItem1Composer;
            String musicItem2Composer;
            String musicItem1Title;
            String musicItem2Title;
            String musicItem1Instruments;
            String musicItem2Instruments;
            int comparison;


            musicItem1Composer = musicItem1.getComposer();
            musicItem2Composer = musicItem2.getComposer();
            musicItem1Title = musicItem1.getTitle();
            musicItem2Title = musicItem2.getTitle();
            musicItem1Instruments = musicItem1.getInstruments();
            musicItem2Instruments = musicItem2.getInstruments();


            // Composer decides first, then title, then instruments, each using case-sensitive
            // String.compareTo. Null fields read as "" and sort before any text.
            comparison = musicItem1Composer.compareTo(musicItem2Composer);

            if (comparison != 0)
            {

                return comparison;
            }


            comparison = musicItem1Title.compareTo(musicItem2Title);

            if (comparison != 0)
            {

                return comparison;
            }


            return musicItem1Instruments.compareTo(musicItem2Instruments);
        }

    }

}
