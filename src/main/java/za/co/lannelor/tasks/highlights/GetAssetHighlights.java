/*
 * Downloads the signed-in user's highlights, with their locations and notes, for one product and
 * replaces that product's local highlights with the result. doInBackground pages through
 * conditional GET requests keyed by a stored ETag and gathers every "items" entry. After a 200 it
 * calls insertRecords and then persists the new ETag. insertRecords clears the product's records,
 * then refreshes or builds each highlight and finally adds or updates that highlight's notes. Any
 * other status or any exception keeps the local data, and the task always returns null.
 */
package za.co.lannelor.tasks.highlights;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.User;
import za.co.lannelor.helpers.PlatformApiHelper;

public class GetAssetHighlights extends AsyncTask<Void, Void, String> {
	private String productId;
	/**
	 * Used for the local record key and the ETag key; the string productId is only used to build
	 * the URL.
	 */
	private int productIntId;
	private JSONArray entitiesArray;
	/**
	 * Only the latest page, read by the loop condition after every request.
	 */
	private JSONArray responseArray;
	private String eTag;
	private int pageNum = 1;
	/**
	 * Set on the first 200 and gates the insert and the ETag save.
	 */
	private boolean success = false;
	
	public GetAssetHighlights(String productId, int productIntId) {
		this.productId = productId;
		this.productIntId = productIntId;
	}
	
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// A signed-out user causes no request and no local change.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				entitiesArray = new JSONArray();
				do {
					// Page size 999999: the loop fetches page pageNum+1 only when a page returns
					// exactly that many items, so a page of 40 items is the last.
					String endpointUrl = PlatformApiHelper.generateGetAssetHighlightsUrl(LannelorApplication.getInstance().getApplicationId(), productId, pageNum, 999999);
					HttpGet httpGetRequest = new HttpGet(endpointUrl);
					httpGetRequest.setHeader("Content-Type", "application/json");
					httpGetRequest.setHeader("Accept", "application/json");
					httpGetRequest.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
					// Sends the ETag stored under the key that persistETag writes after a
					// successful insert, which is what lets the server answer 304.
					PlatformApiHelper.addETagHeaderToRequest(httpGetRequest, "GET_ASSET_HIGHLIGHTS_ETAG_" + productIntId);
					HttpParams httpParameters = new BasicHttpParams();
					// Ten minutes for the connection and ten minutes for each socket read.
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
						// Lines are rebuilt with "\n", which JSON parsing ignores between tokens.
						BufferedReader buffreader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = buffreader.readLine()) != null) {
							builder.append(line).append("\n");
						}
						String response = builder.toString();
						JSONObject jsonObject = new JSONObject(response);
						responseArray = jsonObject.getJSONArray("items");
						// An empty page does not advance pageNum, and its zero length ends the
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
				if (success) {
					insertRecords(entitiesArray);
					// Persisted only once the records are stored, so the stored ETag reflects the
					// final page fetched.
					PlatformApiHelper.persistETag("GET_ASSET_HIGHLIGHTS_ETAG_" + productIntId, eTag);
				}
			}
		} catch (Exception e) {
			// Reached for network, parse or header errors before insertRecords, so the local
			// highlights stay as they were; a blank or null message is not logged.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("GetAssetHighlights", e.getMessage());
			}
		}
		return null;
	}

	

	@Override
	protected void onPostExecute(final String response) {
		super.onPostExecute(response);
	}

	/**
	 * Suppresses lint's warning about SimpleDateFormat without an explicit locale.
	 */
	@SuppressLint("SimpleDateFormat")
	private void insertRecords(JSONArray entitiesArray) {
		try {
			// Runs before any insert.
			LannelorHighlight.clearAssetRecords(productIntId);
			for (int i=0; i < entitiesArray.length(); i++) {
				// A malformed item is logged and skipped here so that the remaining highlights
				// are still stored.
				try {
					JSONObject entityObject = entitiesArray.getJSONObject(i);
					String id = entityObject.getString("id");
					// For a highlight that already exists, only the version comes from the server;
					// content, color, location and asset keep their local values.
					LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(id);
					if (highlight != null) {
						highlight.setVersion(entityObject.getInt("version"));
						highlight = LannelorHighlight.updateLannelorHighlight(highlight);
					} else {
						// The Z pattern needs a numeric offset such as +0200 in createdDate and
						// updatedDate, or parse throws and the item is skipped.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						highlight = new LannelorHighlight();
						highlight.setId(entityObject.getString("id"));
						highlight.setContent(entityObject.getString("content"));
						highlight.setCreatedDate(dateFormat.parse(entityObject.getString("createdDate")));
						highlight.setUpdatedDate(dateFormat.parse(entityObject.getString("updatedDate")));
						JSONObject locationObject = entityObject.getJSONObject("location");
						Location location = new Location();
						location.setId(locationObject.getString("id"));
						location.setPreText(locationObject.getString("preText"));
						location.setText(locationObject.getString("text"));
						location.setPostText(locationObject.getString("postText"));
						location.setStart(locationObject.getInt("start"));
						location.setEnd(locationObject.getInt("end"));
						location.setFile(locationObject.getString("file"));
						location.setPage(locationObject.getInt("page"));
						location.setPosition(locationObject.getString("position"));
						// The highlight refers to the Location returned by addLocation, not to the
						// object built above.
						location = Location.addLocation(location, true);
						highlight.setLocation(location);

						JSONObject createdByObject = entityObject.getJSONObject("createdBy");
						// Only the creator's id is read, and the notes added below copy this same
						// creator.
						User user = new User(createdByObject.getInt("id"));
						highlight.setCreatedBy(user);
						highlight.setColor(entityObject.getString("color"));
						highlight.setVersion(entityObject.getInt("version"));

						JSONObject assetObject = entityObject.getJSONObject("asset");
						Product asset = null;
						// Prefers the locally stored product, and otherwise attaches a new Product
						// that carries only the id.
						asset = Product.findProductById(assetObject.getInt("id"));
						if (asset == null) {
							asset = new Product();
							asset.setId(assetObject.getInt("id"));
						}
						highlight.setAsset(asset);

						LannelorHighlight.addLannelorHighlight(highlight, true);
					}
					// Notes are processed for both new and existing highlights; getJSONArray throws if
					// the key is missing, which skips the rest of this item.
					JSONArray notesArray = entityObject.getJSONArray("notes");
					if (notesArray != null) {
						for (int j = 0; j < notesArray.length(); j++) {
							JSONObject noteObject= notesArray.getJSONObject(j);
							String noteId = noteObject.getString("id");
							// An existing note gets its content and version overwritten. A new
							// note is linked to the current highlight, whether found or just
							// built, because the note JSON has no highlight or creator field that
							// is read.
							Note note = Note.findNoteById(noteId);
							if (note != null) {
								note.setContent(noteObject.getString("content"));	
								note.setVersion(noteObject.getInt("version"));
								Note.updateNote(note);
							} else {
								note = new Note();
								note.setId(noteId);
								note.setContent(noteObject.getString("content"));	
								// Each date gets its own formatter with the same pattern used for
								// highlights.
								note.setCreatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(noteObject.getString("createdDate")));
								note.setUpdatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(noteObject.getString("updatedDate")));
								note.setHighlight(highlight);
								note.setCreatedBy(highlight.getCreatedBy());
								note.setVersion(noteObject.getInt("version"));
								Note.addNote(note, true);
							}
						}
					}
				} catch (Exception e) {
					// A note failure partway through keeps the notes already stored for this item,
					// but the later notes of the same item are skipped.
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("GetAssetHighlights", e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// Only reached when clearing or reading the array length fails, because each item's
			// errors are caught inside the loop.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("GetAssetHighlights", e.getMessage());
			}
		}
	}

}
