/*
 * Shows a web page in an embedded WebView and treats each link the page follows as a possible app
 * command. newInstance stores the URL in the fragment arguments, onCreate reads it back and
 * onCreateView loads it into the view. When a followed URL is a valid command, the command runs,
 * any completion message waits in a dialog, then the fragment goes back and any items the command
 * added are handed to the static Callbacks registered through setCallbacks.
 */
package com.zenvifen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenvifen.model.MusicItem;
import com.zenvifen.model.VSMWebCommandHandler;
import com.zenvifen.vsheetmusic.R;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {
	/**
	 * Static, so one receiver serves every instance of this fragment; setCallbacks has to be
	 * called before a command adds items, because it is read at that point.
	 */
	private static Callbacks sCallbacks;
	public interface Callbacks {
		public void onDisplayMusicItemsArray(ArrayList<MusicItem> theArray, String theTitle, MusicItem theScrollItem);
	}

	private static final String sTag = "WebViewFragment";

    private static final String sURLStringKey = "URLString";

	/**
	 * The URL goes into the arguments bundle rather than a field so it comes back when the system
	 * recreates the fragment.
	 */
	public static WebViewFragment newInstance(String theURLString) {
	    Bundle fragmentArguments = new Bundle();
	    fragmentArguments.putString(sURLStringKey, theURLString);
	    WebViewFragment fragment = new WebViewFragment();
	    fragment.setArguments(fragmentArguments);
	    return fragment;
	}

    @Override
    public void onCreate(Bundle theSavedInstanceState) {
    	super.onCreate(theSavedInstanceState);
        mURLString = getArguments().getString(sURLStringKey);
    }

	public static void setCallbacks(Callbacks theCallbacks) {
		sCallbacks = theCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater theLayoutInflater, ViewGroup theParent, Bundle theSavedInstanceState) {
	    View view = theLayoutInflater.inflate(R.layout.fragment_webview, theParent, false);
	    WebView webView = view.findViewById(R.id.webview_WebView);

	    // Overview mode with a wide viewport makes the page start zoomed out to fit the screen
	    // width.
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView theWebView, String theURLString) {
	            Log.i(sTag, "Should Load URL " + theURLString);
	            final VSMWebCommandHandler webCommandHandler = new VSMWebCommandHandler(theURLString);
	            if (webCommandHandler.isValidCommand()) {
	            	webCommandHandler.executeCommand();
	            	if (webCommandHandler.getCompletionMessageOrNull() != null) {
			            // The dialog cannot be cancelled, so the back step and the item display
			            // only happen after the user taps OK.
			            new AlertDialog.Builder(getActivity())
			    	    .setMessage(webCommandHandler.getCompletionMessageOrNull())
			    	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface theDialogInterface, int theWhich) {
			    	            // Going back first closes this fragment; then any added items go
			    	            // to the callback under the title "Activated Items", with the
			    	            // handler's chosen item, which may be null, as the item to scroll
			    	            // to.
			    	            getActivity().onBackPressed();
			    	            if ( webCommandHandler.getMusicItemsAddedArray().size() > 0 ) {
			    	            	sCallbacks.onDisplayMusicItemsArray(webCommandHandler.getMusicItemsAddedArray(), "Activated Items", webCommandHandler.getMusicItemToShowOrNull());
			    	            }
			    	        }
			    	    })
			    	    .setCancelable(false)
			    	    .show();
	            	} else {
			            getActivity().onBackPressed();
		            	if ( webCommandHandler.getMusicItemsAddedArray().size() > 0 ) {
		            		sCallbacks.onDisplayMusicItemsArray(webCommandHandler.getMusicItemsAddedArray(), "Activated Items", webCommandHandler.getMusicItemToShowOrNull());
		            	}
	            	}
	            	return true;
	            } else {
	                return false;
	            }
	        }
	    });
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.loadUrl(mURLString);

	    return view;
	}
    
    private String mURLString;
}
