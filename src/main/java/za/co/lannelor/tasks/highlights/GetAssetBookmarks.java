/*
 * Downloads the signed-in user's bookmarks for one product from the platform API in the background
 * and replaces that product's locally stored bookmarks with them. doInBackground sends a
 * conditional GET carrying a stored ETag, collects the "items" of each page into entitiesArray,
 * and loops while a page comes back completely full. After a 200 it hands the collected items to
 * insertRecords, which clears the product's records and then updates or adds each bookmark, and
 * the new ETag is saved. The fields carry state between loop iterations, and every path returns
 * null, so onPostExecute always receives null.
 */
package za.co.lannelor.tasks.highlights;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.User;
import za.co.lannelor.helpers.PlatformApiHelper;

public class GetAssetBookmarks extends AsyncTask<Void, Void, String> {
	private String productId;
	/**
	 * Keys both the local bookmark records and the stored ETag, while the string productId only
	 * goes into the request URL.
	 */
	private int productIntId;
	private JSONArray entitiesArray;
	/**
	 * Holds only the most recent page, and the loop condition reads it to decide whether to fetch
	 * another page.
	 */
	private JSONArray responseArray;
	private String eTag;
	/**
	 * Starts at 1 and moves forward only after a page that held at least one item.
	 */
	private int pageNum = 1;
	private boolean success = false;

	public GetAssetBookmarks(String productId, int productIntId) {
		this.productId = productId;
		this.productIntId = productIntId;
	}

	protected void onCancelled() {
		super.onCancelled();
	}


	protected String doInBackground(Void... params) {
		try {
			// When no user is signed in, nothing is fetched and no local record is cleared.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				entitiesArray = new JSONArray();
				do {
					// Asks for 999999 items per page. Another page is requested only when a page
					// is exactly that full, for example 999999 items gives pageNum 2 and a second
					// request, while 120 items ends the loop.
					String endpointUrl = PlatformApiHelper.generateGetAssetBookmarksUrl(LannelorApplication.getInstance().getApplicationId(), productId, pageNum, 999999);
					HttpGet httpGetRequest = new HttpGet(endpointUrl);
					httpGetRequest.setHeader("Content-Type", "application/json");
					httpGetRequest.setHeader("Accept", "application/json");
					httpGetRequest.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
					// Uses the same preference key that persistETag writes below, so an unchanged
					// set can be answered with 304 and the local records are kept.
					httpGetRequest = PlatformApiHelper.addETagHeaderToRequest(httpGetRequest, "GET_ASSET_BOOKMARKS_ETAG_" + productIntId);
					HttpParams httpParameters = new BasicHttpParams();
					// 600000 ms is ten minutes, both for connecting and for each wait on the
					// socket.
					int timeoutConnection = 600000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 600000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpGetRequest);
					
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						success = true;
						Header header = httpResponse.getFirstHeader("ETAG");
						eTag = header.getValue();
						// Each line of the body is re-joined with "\n", which the JSON parser
						// treats as whitespace between tokens.
						BufferedReader buffreader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = buffreader.readLine()) != null) {
							builder.append(line).append("\n");
						}
						String response = builder.toString();
						JSONObject jsonObject = new JSONObject(response);
						responseArray = jsonObject.getJSONArray("items");
						// An empty page leaves pageNum unchanged, and its length of 0 ends the
						// loop.
						if (responseArray != null && responseArray.length() > 0) {
							for (int i = 0; i < responseArray.length(); i++) {
								entitiesArray.put(responseArray.get(i));
							}
							pageNum ++;
						}
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
						// do nothing
						return null;
					} else {
						// Any other status, such as a server error, leaves the local records as they
						// are.
						return null;
					}
				} while (responseArray != null && responseArray.length() == 999999);
				// Only a 200 sets success; any other status ends the task above, and local records
				// are left as they are.
				if (success) {
					insertRecords(entitiesArray);
					// Saved only once the records are stored; after a multi-page download the key
					// holds the last page's value.
					PlatformApiHelper.persistETag("GET_ASSET_BOOKMARKS_ETAG_" + productIntId, eTag);
				}
			}
		} catch (Exception e) {
			// A failure before insertRecords leaves the local records untouched, and an exception
			// with a blank or null message is dropped without logging.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("GetAssetBookmarks", e.getMessage());
			}
		}
		return null;
	}



	protected void onPostExecute(final String response) {
		super.onPostExecute(response);
	}


	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * The suppression covers the SimpleDateFormat built without an explicit locale.
	 */
	@SuppressLint("SimpleDateFormat")
	private void insertRecords(JSONArray entitiesArray) {
		try {
			// Called once before any item is looked up, so whatever it removes is not restored if
			// a later item fails.
			LannelorBookmark.clearAssetRecords(productIntId);
			for (int i=0; i < entitiesArray.length(); i++) {
				JSONObject entityObject = entitiesArray.getJSONObject(i);
				String id = entityObject.getString("id");
				// For an existing bookmark only the version is refreshed; page, chapter, dates and
				// asset keep their local values.
				LannelorBookmark bookmark = LannelorBookmark.findBookmarkById(id);
				if (bookmark != null) {
					bookmark.setVersion(entityObject.getInt("version"));
					LannelorBookmark.updateLannelorBookmark(bookmark);
				} else {
					// A bad field in a new item is logged and only that item is skipped. A bad id
					// or version on an existing item reaches the outer catch and stops all
					// remaining items.
					try {
						// The Z pattern expects a numeric offset such as +0200, and a fresh
						// formatter is built for each new item.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						bookmark = new LannelorBookmark();
						bookmark.setId(entityObject.getString("id"));
						bookmark.setPage(entityObject.getInt("page"));
						bookmark.setCreatedDate(dateFormat.parse(entityObject.getString("createdDate")));
						bookmark.setUpdatedDate(dateFormat.parse(entityObject.getString("updatedDate")));
						bookmark.setFile(entityObject.getString("file"));
						bookmark.setVersion(entityObject.getInt("version"));
						bookmark.setChapter(entityObject.getInt("chapter"));

						JSONObject createdByObject = entityObject.getJSONObject("createdBy");
						// Only the creator's id is taken from the JSON.
						User user = new User(createdByObject.getInt("id"));
						bookmark.setCreatedBy(user);

						JSONObject assetObject = entityObject.getJSONObject("asset");
						Product asset = null;
						// Reuses the locally stored product if there is one, and otherwise uses a
						// new Product that carries only the id.
						asset = Product.findProductById(assetObject.getInt("id"));
						if (asset == null) {
							asset = new Product();
							asset.setId(assetObject.getInt("id"));
						}
						bookmark.setAsset(asset);
						LannelorBookmark.addBookmark(bookmark, true);
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage())) {
							Log.e("GetAssetBookmarks", e.getMessage());
						}
					}

				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("GetAssetBookmarks", e.getMessage());
			}
		}
	}

}
