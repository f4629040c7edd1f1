/*
 * Builds the store's web addresses and runs its network calls. The catalog, PDF, MP3, cart, member
 * and seasonal-offer URL strings come from constants built on one website base, and some get
 * device and membership query parameters added from UserData. Login, purchase authorization,
 * member sync and feedback each run in their own AsyncTask: the public method stores a callback in
 * a field, the task fetches the server's text off the main thread, and onPostExecute turns it into
 * a status code and clears the field. downloadMediaItem instead runs synchronously on the caller's
 * thread.
 */
package com.zenvifen.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VSMWebServices {
	
	// constants
	private static final String sTag = "VSMWebServices" ;
	
	// The store's addresses; the system properties vsm.websiteURL and vsm.mediaURL point them elsewhere
	private static final String sWebsiteURLString = System.getProperty("vsm.websiteURL", "https://www.store-host.example/") ;
	/**
	 * The %s takes the caller's timestamp as given, without URL-encoding.
	 */
	private static final String sRemoteCatalogURLString = sWebsiteURLString + "iphone/download_catalog3.php?time=%s" ;
	private static final String sRemotePDFFileURLStringPrefix = sWebsiteURLString + "filesfrugotopo" ;
	/**
	 * The prefix media URLs carry in the catalog feed;
	 * transmogrifiedURLStringForMP3MediaItemURLString swaps it for the media-host prefix on the
	 * next line.
	 */
	private static final String sMP3DataFeedRemoteURLStringPrefix = sWebsiteURLString + "scripts/redir.php?file=" ;
	private static final String sMP3ActualRemoteURLStringPrefix = System.getProperty("vsm.mediaURL", "https://media.store-host.example/") + "scripts/redir.php?file=" ;
	private static final String sCurrentSeasonalOffersURLString = sWebsiteURLString + "iphone/seasonal.php" ;
	
	/**
	 * Each %s in these formats is filled with a UTF-8 URL-encoded value by the matching task,
	 * except the cart format, which getAddItemToCartURLString fills without encoding.
	 */
	private static final String sVerifyOrderIDURLStringFormat = sWebsiteURLString + "iphone/authenticate.php?receipt=%s" ;
	private static final String sVerifyMemberURLStringFormat = sWebsiteURLString + "iphone/authenticate.php?email=%s&password=%s" ;
	private static final String sBecomeAMemberURLString = sWebsiteURLString + "unlimited.html?fromandroidapp=1" ;
	private static final String sMemberSyncItemsURLStringFormat = sWebsiteURLString + "iPhone/synchronize.php?email=%s" ;
	private static final String sAddToCartURLStringFormat = sWebsiteURLString + "cgi-bin/cart/addandroid.php?id=%s" ;
	
	/**
	 * Query parameters added by addDeviceAndMembershipToURLString and addMembershipToURLString;
	 * the membership value is the encoded member email, or sNotMemberString when the user isn't a
	 * member.
	 */
	private static final String sDeviceAppParameterString = "fromandroidapp=1" ;
	private static final String sMembershipParameterString = "memberstatusipad=%s" ;
	private static final String sNotMemberString = "nologged" ;

	private static final String sUserFeedbackURLString = sWebsiteURLString + "iphone/feedback.php" ;

	// status codes for authorize items
	public static final int eStatusOK = 0 ;		
	/**
	 * eStatusOK and eStatusFailed are shared by all four callbacks; codes 2 to 6 belong to only
	 * one operation each.
	 */
	public static final int eStatusFailed = 1 ;		
	public static final int eStatusAuthorizeItemsInvalidReceipt = 2 ;

	// status codes for member login
	public static final int eStatusMemberLoginWrongEmailAddress = 3 ;
	public static final int eStatusMemberLoginInvalidEmailAddress = 4 ;
	public static final int eStatusMemberLoginWrongPassword = 5 ;
	public static final int eStatusMemberLoginMembershipExpired = 6 ;

	// singleton
	private static VSMWebServices sVSMWebServices = null;
	/**
	 * The application context from the constructor, passed to UserData when membership parameters
	 * are built.
	 */
	private Context mContext;
	
	// callbacks
	private AuthorizeItemsCallbacks mAuthorizeItemsCallbacks;
	/**
	 * One pending callback per operation, set by the public method and set back to null once its
	 * result is delivered.
	 */
	private MemberLoginCallbacks mMemberLoginCallbacks;
	private MemberSyncItemsCallbacks mMemberSyncItemsCallbacks;
	private SubmitFeedbackCallbacks mSubmitFeedbackCallbacks;
	
	/**
	 * Only the first call's context is used; later contexts are ignored once the instance exists.
	 */
	public static VSMWebServices sharedInstance(Context context) {
		
		if (sVSMWebServices == null)
			sVSMWebServices = new VSMWebServices(context);
		
		return sVSMWebServices;
		
	}
	
	private VSMWebServices(Context context) {
		
		mContext = context.getApplicationContext();
		
	}
	
	public String getWebsiteURLString() {
		
		return addDeviceAndMembershipToURLString(sWebsiteURLString);

	}
	
	public String getRemoteCatalogURLStringWithTimestamp(String timestampString) {
		
		return String.format(sRemoteCatalogURLString, timestampString);

	}
	
	public String getRemotePDFFileURLStringBase() {
		
		return sRemotePDFFileURLStringPrefix ;

	}
	
	/**
	 * The callback must be stored before the task is created, because MemberLoginTask copies the
	 * field into its own final field at construction.
	 */
	public void memberLogin(String emailAddressString, String passwordString, MemberLoginCallbacks memberLoginCallbacks) {
		
		mMemberLoginCallbacks = memberLoginCallbacks;
		new MemberLoginTask().execute(emailAddressString, passwordString) ;
		
	}
	
	/**
	 * Same order as memberLogin: MemberSyncItemsTask copies the callback field when it is
	 * constructed.
	 */
	public void retrieveMemberSyncItems(String emailAddressString, MemberSyncItemsCallbacks memberSyncItemsCallbacks) {
		
		mMemberSyncItemsCallbacks = memberSyncItemsCallbacks;
		new MemberSyncItemsTask().execute(emailAddressString);
		
	}
	
	public String getBecomeAMemberURLString() {
		
		return addMembershipToURLString(sBecomeAMemberURLString) ;

	}
	
	/**
	 * AuthorizeItemsTask reads the callback field when its result arrives, not when it is created.
	 */
	public void authorizeItems(String receiptJSONString, AuthorizeItemsCallbacks authorizeItemsCallbacks) {
		
		mAuthorizeItemsCallbacks = authorizeItemsCallbacks;
		new AuthorizeItemsTask().execute(receiptJSONString);

	}
	
	public String getMusicItemURLString(String musicItemNameString) {

		// The item name itself is treated as the URL, so a bare name with no "?" gets
		// "?fromandroidapp=1&memberstatusipad=..." appended.
		return addDeviceAndMembershipToURLString(musicItemNameString);

	}

	public String getAddItemToCartURLString(String musicItemNameString) {

		return addDeviceAndMembershipToURLString(String.format(sAddToCartURLStringFormat, musicItemNameString));

	}
			
	public void submitFeedback(String emailAddressString, String feedbackString, SubmitFeedbackCallbacks submitFeedbackCallbacks) {
		
		mSubmitFeedbackCallbacks = submitFeedbackCallbacks;
		new SubmitFeedbackTask().execute(emailAddressString, feedbackString);

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// callback Interfaces
	
	public static interface AuthorizeItemsCallbacks {
		
		public void onAuthorizeItemsFinished(int result, String[] itemsArray);

	}
	
	public static interface MemberLoginCallbacks {
		
		public void onMemberLoginFinished(int result, String expireDateString);

	}
	
	public static interface MemberSyncItemsCallbacks {
		
		public void onMemberSyncItemsFinished(int result, String[] itemsArray);

	}
	
	public static interface SubmitFeedbackCallbacks {
		
		public void onSubmitFeedbackFinished(int result);

	}
	
	/**
	 * Copies the HTTPS response body to the file at toPath in 1024-byte chunks on the calling
	 * thread; returns 0 on success and 1 on any exception.
	 */
	public int downloadMediaItem(String urlString, String toPath) {
		
		HttpsURLConnection connection = null ;
		
		try {
			
		    URL url = new URL(urlString);
		    connection = (HttpsURLConnection) url.openConnection();
		    // Wraps the connection's default socket factory in VSMSSLSocketFactory before the
		    // request is sent by getInputStream.
		    connection.setSSLSocketFactory(new VSMSSLSocketFactory(connection.getSSLSocketFactory()));

		    // try-with-resources closes both streams before the finally block disconnects.
		    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
		    
		    int bytesRead;
		    byte[] buffer = new byte[1024];
		    
		    while ((bytesRead = in.read(buffer)) != -1) {
		    	
		    	out.write(buffer, 0, bytesRead);
		    	
		    }

		    out.flush();
		    }

		} catch (Exception exception) {
			
			exception.printStackTrace();
			
			// Also reached when the URL isn't HTTPS, since the cast to HttpsURLConnection then
			// throws ClassCastException.
			return 1;

		} finally {
			
			if (connection != null) {
				connection.disconnect();
			}
			
		}
		
		return 0;

	}
		
	public static String transmogrifiedURLStringForPDFMediaItemURLString(String mediaItemURLString) {
		
		mediaItemURLString = mediaItemURLString.replace("http://", "https://");
		
		return mediaItemURLString ;

	}
	
	public static String transmogrifiedURLStringForMP3MediaItemURLString(String mediaItemURLString) {
		
		mediaItemURLString = mediaItemURLString.replace("http://", "https://");
		// The https replacement runs first so that, with the default addresses, an http feed URL
		// matches the https feed prefix; for example a feed URL with "...redir.php?file=x" becomes
		// the media host's "...redir.php?file=x".
		mediaItemURLString = mediaItemURLString.replace(sMP3DataFeedRemoteURLStringPrefix, sMP3ActualRemoteURLStringPrefix);
		
		return mediaItemURLString ;

	}
	
	public static String cleanURLString(String urlString) {
				
		// to handle URLs with spaces in them
		
		try {
			
			URL url = new URL(urlString);
			// The multi-argument URI constructor quotes characters that are illegal in each part,
			// so a path "my song.mp3" becomes "my%20song.mp3"; on any failure the input string is
			// returned unchanged.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			url = uri.toURL();
			urlString = url.toString();
			
		} catch (Exception exception) {
			Log.i(sTag, "unable to clean URL " + urlString);
		}
		
		return urlString ;

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// private utilities

	private String addDeviceAndMembershipToURLString(String urlString) {
		
		// Example for a non-member: "catalog" becomes
		// "catalog?fromandroidapp=1&memberstatusipad=nologged", and "a?b=1" becomes
		// "a?b=1&fromandroidapp=1&memberstatusipad=nologged".
		String additionalString = String.format("%s&%s", sDeviceAppParameterString, String.format(sMembershipParameterString, (UserData.sharedInstance(mContext).getIsMember() ? Uri.encode(UserData.sharedInstance(mContext).getMemberEmailAddress()) : sNotMemberString))) ;

		if (!urlString.contains("?")) {
			
			return String.format("%s?%s", urlString, additionalString);
			
		} else {
			
			return String.format("%s&%s", urlString, additionalString);
			
		}

	}
	
	private String addMembershipToURLString(String urlString) {
		
		// Same as addDeviceAndMembershipToURLString but without the fromandroidapp parameter,
		// which sBecomeAMemberURLString already carries.
		String additionalString = String.format(sMembershipParameterString, (UserData.sharedInstance(mContext).getIsMember() ? Uri.encode(UserData.sharedInstance(mContext).getMemberEmailAddress()) : sNotMemberString)) ;

		if (!urlString.contains("?")) {
			
			return String.format("%s?%s", urlString, additionalString);
			
		} else {
			
			return String.format("%s&%s", urlString, additionalString);
			
		}

	}
	
	public String getCurrentSeasonalOffersURLString() {
		
		return sCurrentSeasonalOffersURLString ;

	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	private class AuthorizeItemsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String receiptJSONString = params[0];
						
			try {
			    
				// The whole receipt JSON is URL-encoded into the receipt query parameter of a GET
				// request.
				String urlString = String.format(sVerifyOrderIDURLStringFormat, URLEncoder.encode(receiptJSONString, "UTF-8")) ;
				HttpGet httpGet = new HttpGet(urlString);
				
				HttpClient httpClient = new DefaultHttpClient();
				// Registers the standard HTTPS socket factory for port 443 on this new client;
				// each task builds its own client.
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
				
				HttpResponse response = httpClient.execute(httpGet);
			    HttpEntity httpEntity = response.getEntity();
			    String jsonString = EntityUtils.toString(httpEntity);

			    return jsonString ;
			    
			} catch (Exception exception) {
				
				exception.printStackTrace();
				
				return "";

			}
	        	
		}

		@Override
		protected void onPostExecute(String result) {
			
			AuthorizeItemsCallbacks authorizeItemsCallbacks = mAuthorizeItemsCallbacks;
			
			mAuthorizeItemsCallbacks = null;

			// The server answers "WRONG RECEIPT", a comma-separated item list, or nothing; an
			// exception in doInBackground also yields "", which maps to eStatusFailed.
			if (result.equals("WRONG RECEIPT")) {
				
				authorizeItemsCallbacks.onAuthorizeItemsFinished(eStatusAuthorizeItemsInvalidReceipt, null);

			} else if (result.length() > 0) {
								
				// A response "a,b" gives the items array ["a", "b"].
				authorizeItemsCallbacks.onAuthorizeItemsFinished(eStatusOK, result.split(","));

			} else {
				
				authorizeItemsCallbacks.onAuthorizeItemsFinished(eStatusFailed, null);
				
			}
			
		}

	}
	
	@SuppressWarnings("deprecation")
	private class MemberLoginTask extends AsyncTask<String, Void, String> {

		/**
		 * Captured when the task object is created, so a later memberLogin call cannot change
		 * which callback this task reports to.
		 */
		private final MemberLoginCallbacks mCallbacks = mMemberLoginCallbacks;

		@Override
		protected String doInBackground(String... params) {
			
			String emailAddressString = params[0];
			String passwordString = params[1];
						
			try {
			    
				String urlString = String.format(sVerifyMemberURLStringFormat, URLEncoder.encode(emailAddressString, "UTF-8"), URLEncoder.encode(passwordString, "UTF-8")) ;
				HttpGet httpGet = new HttpGet(urlString);
				
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
				
				HttpResponse response = httpClient.execute(httpGet);
			    HttpEntity httpEntity = response.getEntity();
			    String jsonString = EntityUtils.toString(httpEntity);

			    return jsonString ;
			    
			} catch (Exception exception) {
				
				exception.printStackTrace();
				
				return "";

			}
	        	
		}

		@Override
		protected void onPostExecute(String result) {
			
			MemberLoginCallbacks memberLoginCallbacks = mCallbacks;
			
			// Clears the shared field while delivering through the captured copy.
			mMemberLoginCallbacks = null;
			
			if (result.equals("OK")) {
				
				memberLoginCallbacks.onMemberLoginFinished(eStatusOK, "");
				
			} else if (result.equals("WRONG EMAIL")) {
				
				memberLoginCallbacks.onMemberLoginFinished(eStatusMemberLoginWrongEmailAddress, "");
				
			} else if (result.equals("EMAIL NOT FOUND")) {
				
				memberLoginCallbacks.onMemberLoginFinished(eStatusMemberLoginInvalidEmailAddress, "");
				
			} else if (result.equals("WRONG PASSWORD")) {
				
				memberLoginCallbacks.onMemberLoginFinished(eStatusMemberLoginWrongPassword, "");
				
			} else if (result.startsWith("EXPIRED")) {
				
				// "EXPIRED:a:b" splits into three parts and passes "b" to the callback; with fewer
				// than three parts an empty string is passed.
				String[] stringArray = result.split(":");
				
				if (stringArray.length >= 3)
					
					memberLoginCallbacks.onMemberLoginFinished(eStatusMemberLoginMembershipExpired, stringArray[2]);
				
				else
					
					memberLoginCallbacks.onMemberLoginFinished(eStatusMemberLoginMembershipExpired, "");
					
			} else {
				
				memberLoginCallbacks.onMemberLoginFinished(eStatusFailed, "");
				
			}
			
		}

	}

	@SuppressWarnings("deprecation")
	private class MemberSyncItemsTask extends AsyncTask<String, Void, String> {

		/**
		 * Captured at construction, like MemberLoginTask.mCallbacks.
		 */
		private final MemberSyncItemsCallbacks mCallbacks = mMemberSyncItemsCallbacks;

		@Override
		protected String doInBackground(String... params) {
			
			String emailAddressString = params[0];
						
			try {
			    
				String urlString = String.format(sMemberSyncItemsURLStringFormat, URLEncoder.encode(emailAddressString, "UTF-8")) ;
				HttpGet httpGet = new HttpGet(urlString);
				
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
				
				HttpResponse response = httpClient.execute(httpGet);
			    HttpEntity httpEntity = response.getEntity();
			    String jsonString = EntityUtils.toString(httpEntity);

			    return jsonString ;
			    
			} catch (Exception exception) {
				
				exception.printStackTrace();
				
				return "";

			}
	        	
		}

		@Override
		protected void onPostExecute(String result) {
			
			MemberSyncItemsCallbacks memberSyncItemsCallbacks = mCallbacks;
			
			mMemberSyncItemsCallbacks = null;

			// An empty result still splits into a one-element array holding "", so the callback
			// gets eStatusFailed with a non-null array.
			memberSyncItemsCallbacks.onMemberSyncItemsFinished((result.length() > 0 ? eStatusOK : eStatusFailed), result.split(","));
			
		}

	}
		
	@SuppressWarnings("deprecation")
	private class SubmitFeedbackTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String emailAddressString = params[0];
			String feedbackString = params[1];
						
			try {
			    
				JSONObject jsonObject = new JSONObject() ;
				jsonObject.put("userEmailAddress", emailAddressString);
				jsonObject.put("feedback", feedbackString);
				String jsonString = jsonObject.toString();
				
				HttpPost httpPost = new HttpPost(sUserFeedbackURLString);
				// The body is JSON text with userEmailAddress and feedback keys, sent with a
				// text/plain content type.
				httpPost.addHeader("CONTENT-TYPE", "text/plain");
				httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
				
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
				
				HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity httpEntity = response.getEntity();
			    String responseString = EntityUtils.toString(httpEntity);

			    return responseString ;
			    
			} catch (Exception exception) {
				
				exception.printStackTrace();
				
				return "";

			}
	        	
		}

		@Override
		protected void onPostExecute(String result) {
			
			SubmitFeedbackCallbacks submitFeedbackCallbacks = mSubmitFeedbackCallbacks;
			
			mSubmitFeedbackCallbacks = null;
			
			// Only an exact "OK" response counts as success; any other text, or "" after an
			// exception, gives eStatusFailed.
			submitFeedbackCallbacks.onSubmitFeedbackFinished(result.equals("OK") ? eStatusOK : eStatusFailed);
			
		}

	}
	
}
