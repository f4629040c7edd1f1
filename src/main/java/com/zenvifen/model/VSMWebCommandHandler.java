package com.zenvifen.model;

import android.os.AsyncTask;

import java.util.ArrayList;

//--------------------------------------------------------------------------------

public class VSMWebCommandHandler
{
    static final String sCommandStringPrefix = "command://";
    static final String sCommandStringSuffix = "/";

    static final String sAuthorizeCommand = "authorize";
    static final String sAuthorizeAndDownloadCommand = "authorizeAndDownload";
    static final String sDownloadCommand = "download";
    static final String sExitCartCommand = "exit_cart";
    static final String sMembershipCommand = "membership";

    static final String sItemIDsParameter = "itemids";
    static final String sEmailParameter = "email";
    static final String sPasswordParameter = "pw";

    public VSMWebCommandHandler(String _url)
    {
        // URLs without the prefix, or without a '/' after the command, leave every field null, so
        // isValidCommand returns false.
        if (_url.startsWith(sCommandStringPrefix))
        {
            String truncatedURL = _url.substring(sCommandStringPrefix.length());

            int endIndex = truncatedURL.indexOf(sCommandStringSuffix);

            if (endIndex != -1)
            {
                mCommand = truncatedURL.substring(0, endIndex);

                endIndex += sCommandStringSuffix.length();

                String query = truncatedURL.substring(endIndex);

                String[] paramsArray = query.split("&");

                for (String param : paramsArray )
                {
                    // Parameters are matched by prefix, and the value is everything after the name
                    // plus one separator character, kept as raw text with no percent-decoding;
                    // "itemids=12,34" yields "12,34", and a repeated parameter keeps its last
                    // value.
                    if (param.startsWith(sItemIDsParameter))
                    {
                        mItemIDs = param.substring(sItemIDsParameter.length() + 1);
                    }
                    else if (param.startsWith(sEmailParameter))
                    {
                        mEmail = param.substring(sEmailParameter.length() + 1);
                    }
                    else if (param.startsWith(sPasswordParameter))
                    {
                        mPassword = param.substring(sPasswordParameter.length() + 1);
                    }
                }
            }
        }
    }

    public String getCompletionMessageOrNull()
    {
        return mCompletionMessage;
    }

    public ArrayList<MusicItem> getMusicItemsAddedArray()
    {
        return mMusicItemsAddedArray;
    }

    public MusicItem getMusicItemToShowOrNull()
    {
        return mMusicItemToShow;
    }

    public boolean isValidCommand()
    {
        // authorize, authorizeAndDownload and download need itemids, membership needs both email
        // and pw, exit_cart needs nothing, and any other command is invalid.
        if (mCommand == null)
        {
            return false;
        }
        else if (mCommand.equals(sAuthorizeCommand) && (mItemIDs != null))
        {
            return true;
        }
        else if (mCommand.equals(sAuthorizeAndDownloadCommand) && (mItemIDs != null))
        {
            return true;
        }
        else if (mCommand.equals(sDownloadCommand) && (mItemIDs != null))
        {
            return true;
        }
        else if (mCommand.equals(sExitCartCommand))
        {
            return true;
        }
        else if (mCommand.equals(sMembershipCommand) && (mEmail != null) && (mPassword != null))
        {
            return true;
        }

        return false;
    }

    /**
     * mCommand is dereferenced without a check, so this is meant for handlers whose isValidCommand
     * returned true.
     */
    public void executeCommand()
    {
        MusicItemFolder catalogMusicItemFolder = MusicDatabase.sharedInstance(null).getVSMCatalogMusicItemFolder();

        // Add each MusicItem for the mItemIDs

        if (mItemIDs != null)
        {
            // Each comma-separated ID is looked up in the catalog folder; IDs with no matching
            // MusicItem are skipped here, though the authorize branches below still record them as
            // owned.
            String[] itemIDsArray = mItemIDs.split(",");

            for (String itemID : itemIDsArray)
            {
                MusicItem musicItem = catalogMusicItemFolder.getMusicItemWithVSMCatalogID(itemID);

                if (musicItem != null)
                {
                    mMusicItemsAddedArray.add(musicItem);
                }
            }
        }

        if (mCommand.equals(sAuthorizeCommand) && (mItemIDs != null))
        {
            String[] itemIDsArray = mItemIDs.split(",");

            UserData.sharedInstance(null).addOwnedItemIDs(itemIDsArray);

            mCompletionMessage = "Thank you for your purchase!";

            // The first matched item, in itemids order, becomes the item to show; with no match it
            // stays null.
            if (mMusicItemsAddedArray.size() > 0)
            {
                mMusicItemToShow = mMusicItemsAddedArray.get(0);
            }
        }
        else if (mCommand.equals(sAuthorizeAndDownloadCommand) && (mItemIDs != null))
        {
            String[] itemIDsArray = mItemIDs.split(",");

            // Ownership is recorded before the task starts, so the background isItemIDOwned check
            // sees these items as owned and queues all their PDFs instead of only the preview.
            UserData.sharedInstance(null).addOwnedItemIDs(itemIDsArray);

            new DownloadMusicItemsAdded().execute();

            mCompletionMessage = "Thank you for your purchase!";
        }
        else if (mCommand.equals(sDownloadCommand) && (mItemIDs != null))
        {
            // No ownership is added here, so an item gets its full PDFs only if it was already
            // owned, and otherwise its preview.
            new DownloadMusicItemsAdded().execute();
        }
        else if (mCommand.equals(sExitCartCommand))
        {
            // Nothing to do.
        }
        else if (mCommand.equals(sMembershipCommand) && (mEmail != null) && (mPassword != null))
        {
            // A membership URL may also carry itemids; without them the download task below has no
            // items to process.
            UserData.sharedInstance(null).setMemberEmailAddressPassword(mEmail, mPassword);

            new DownloadMusicItemsAdded().execute();

            mCompletionMessage = "Thank you for your Membership!  You are now logged in as a Member.";
        }
    }

    /**
     * Runs off the main thread through AsyncTask and reads mMusicItemsAddedArray as executeCommand
     * filled it before calling execute().
     */
    private class DownloadMusicItemsAdded extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... _params)
        {
            LocalContentManager localContentManager = LocalContentManager.sharedInstance(null);
            UserData userData = UserData.sharedInstance(null);

            for (MusicItem musicItem : mMusicItemsAddedArray)
            {
                // Load the MusicItem's URL and media info.
                musicItem.loadURLAndMediaInfo(null);

                if (userData.isItemIDOwned(musicItem.getVSMCatalogID()))
                {
                    // Queue all PDFMediaItems for an owned item.
                    ArrayList<PDFMediaItem> pdfMediaItemsArray = musicItem.getPDFMediaItemsArray();

                    for (PDFMediaItem pdfMediaItem : pdfMediaItemsArray)
                    {
                        localContentManager.queuePDFMediaItem(musicItem, pdfMediaItem);
                    }
                }
                else
                {
                    // Otherwise, just queue the preview PDFMediaItem.
                    PDFMediaItem previewPDFMediaItem = musicItem.getPreviewPDFMediaItem();

                    localContentManager.queuePDFMediaItem(musicItem, previewPDFMediaItem);
                }

                // Each item's loaded info is released right after its PDFs are queued, so only one
                // item's info is loaded at a time.
                musicItem.unloadURLAndMediaInfo();
            }

            return null;
        }
    };

    // The executeCommand populates these

    private ArrayList<MusicItem> mMusicItemsAddedArray = new ArrayList<>();
    private MusicItem mMusicItemToShow;
    private String mCompletionMessage;

    // These are loaded by the constructor

    private String mCommand;
    private String mItemIDs;
    private String mEmail;
    private String mPassword;
}

//--------------------------------------------------------------------------------
