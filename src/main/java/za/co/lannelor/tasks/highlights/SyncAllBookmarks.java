/*
 * Uploads every locally stored bookmark as one JSON array to the platform API in the background,
 * and afterwards asks the user manager to fetch all bookmarks for the given activity.
 * doInBackground returns "SUCCESS" only for a 200 or 201 response and "FAILURE" otherwise.
 * onPostExecute ignores that result and starts the reload in both cases.
 */
package za.co.lannelor.tasks.highlights;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.helpers.PlatformApiHelper;

public class SyncAllBookmarks extends AsyncTask<Void, Void, String> {
	private Activity activity;
	
	public SyncAllBookmarks(Activity activity) {
		this.activity = activity;
	}
	
	protected void onCancelled() {
		super.onCancelled();
	}

	protected String doInBackground(Void... params) {
		// Stays "FAILURE" when the user is signed out, when an exception is thrown, or when the
		// status is anything other than 200 or 201.
		String result = "FAILURE";
		try {
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				List<LannelorBookmark> bookmarks = LannelorBookmark.findAllBookmarks();
				ObjectMapper mapper = new ObjectMapper(); 
				// Jackson writes UTF-8 bytes, and decoding them as ISO-8859-1 maps each byte to
				// one character. StringEntity's default ISO-8859-1 encoding turns each character
				// back into the same byte, so é goes out as the two bytes C3 A9, which are valid
				// UTF-8.
				String jsonRequest = new String(mapper.writeValueAsBytes(bookmarks), "ISO-8859-1");
				String endpointUrl = PlatformApiHelper.generateSyncAllBookmarksUrl(LannelorApplication.getInstance().getApplicationId());
				HttpPost httpPostRequest = new HttpPost(endpointUrl);
				httpPostRequest.setHeader("Content-Type", "application/json");
				httpPostRequest.setHeader("Accept", "application/json");
				httpPostRequest.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
				httpPostRequest.setEntity(new StringEntity(jsonRequest));
				HttpParams httpPostParameters = new BasicHttpParams();
				// Ten minutes each for connecting and for socket reads.
				int timeoutConnection = 600000;
				HttpConnectionParams.setConnectionTimeout(httpPostParameters, timeoutConnection);
				int timeoutSocket = 600000;
				HttpConnectionParams.setSoTimeout(httpPostParameters, timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpPostParameters);
				HttpResponse httpResponse = httpClient.execute(httpPostRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					result = "SUCCESS";
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("SyncAllBookmarks", e.getMessage());
			}
		}
		return result;
	}


	

	/**
	 * The response is not read, so the bookmarks are fetched again after a failed upload as well.
	 */
	protected void onPostExecute(final String response) {
		LannelorApplication.getInstance().getUserManager().getAllBookmarks(activity);
	}


	protected void onPreExecute() {
		super.onPreExecute();
	}
}
