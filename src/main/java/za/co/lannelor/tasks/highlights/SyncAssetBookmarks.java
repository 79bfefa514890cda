/*
 * Keeps one book's bookmarks in step with the server. productIntId picks the local rows for both
 * the delete pass and the upload, while productId is used only to ask the user manager to refetch.
 * The upload's result string is produced but not read by onPostExecute, so the refetch follows
 * success and failure alike.
 */
package za.co.lannelor.tasks.highlights;

import android.os.AsyncTask;
import android.util.Log;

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

/**
 * Syncs the bookmarks of one book: bookmarks removed in the reader are deleted on the server, the
 * others are uploaded, then the book's bookmarks are fetched again.
 */
public class SyncAssetBookmarks extends AsyncTask<Void, Void, String> {
	private String productId;
	private int productIntId;

	public SyncAssetBookmarks(String productId, int productIntId) {
		this.productId = productId;
		this.productIntId = productIntId;
	}

	protected String doInBackground(Void... params) {
		try {
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				// Deletes run one after another in this thread and their results are discarded, so
				// a failed delete does not stop the upload.
				for (LannelorBookmark bookmark : LannelorBookmark.findBookmarksForProductByDeleted(productIntId, true)) {
					// Runs the delete in this task's thread.
					new DeleteBookmark().doInBackground(bookmark.getId());
				}
				ObjectMapper mapper = new ObjectMapper();
				// Jackson writes UTF-8 bytes, which ISO-8859-1 maps one char per byte.
				// StringEntity then encodes with ISO-8859-1 by default, so the body sent is
				// exactly Jackson's bytes; an "é" goes out as its two UTF-8 bytes.
				String jsonRequest = new String(mapper.writeValueAsBytes(LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false)), "ISO-8859-1");
				String endpointUrl = PlatformApiHelper.generateSyncAssetBookmarksUrl(LannelorApplication.getInstance().getApplicationId());
				HttpPost httpPostRequest = new HttpPost(endpointUrl);
				httpPostRequest.setHeader("Content-Type", "application/json");
				httpPostRequest.setHeader("Accept", "application/json");
				httpPostRequest.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
				httpPostRequest.setEntity(new StringEntity(jsonRequest));
				HttpParams httpPostParameters = new BasicHttpParams();
				// 600000 ms is ten minutes, for both connecting and each read.
				HttpConnectionParams.setConnectionTimeout(httpPostParameters, 600000);
				HttpConnectionParams.setSoTimeout(httpPostParameters, 600000);
				HttpClient httpClient = new DefaultHttpClient(httpPostParameters);
				HttpResponse httpResponse = httpClient.execute(httpPostRequest);
				// Only 200 or 201 count as success; any other status falls through to "FAILURE".
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					return "SUCCESS";
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("SyncAssetBookmarks", e.getMessage());
			}
		}
		// Also the result for a signed-out user and after any caught exception.
		return "FAILURE";
	}

	/**
	 * Runs on the UI thread whatever the result.
	 */
	protected void onPostExecute(final String response) {
		LannelorApplication.getInstance().getUserManager().getAssetBookmarks(productId, productIntId);
	}
}
