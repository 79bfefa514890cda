/*
 * Downloads every bookmark of the signed-in user page by page and, once every page has come back
 * with a 200 reply, replaces the local bookmark table with them. doInBackground sends the stored
 * ETag with each request and collects the items of each page into entitiesArray. It then hands the
 * whole list to insertRecords and only after that persists the ETag from the last 200 reply. A
 * 304, 412 or any other status, or any exception, ends the task before the table is touched or the
 * ETag is saved, and the task returns null on every path.
 */
package za.co.lannelor.tasks.highlights;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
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

public class GetAllBookmarks extends AsyncTask<Void, Void, String> {

    private Activity activity;

    /**
     * One-based number of the next page to request. It advances only after a page returns at least
     * one item.
     */
    private int pageNum = 1;
    /**
     * ETag from the latest 200 reply. It is saved under "GET_ALL_BOOKMARKS_ETAG" only after
     * insertRecords has run.
     */
    private String eTag;
    /**
     * Holds the items of every page in arrival order and is reset at the start of each run.
     */
    private JSONArray entitiesArray;
    /**
     * Items of the latest page. Its length decides whether the loop asks for another page.
     */
    private JSONArray responseArray;

    public GetAllBookmarks(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {

                entitiesArray = new JSONArray();

                do {

                    // Pages of 999999 items are requested, and the loop below treats a page of
                    // exactly that size as a sign that more may follow.
                    String url = PlatformApiHelper.generateGetAllBookmarksUrl(LannelorApplication.getInstance().getApplicationId(), pageNum, 999999);

                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Content-Type", "application/json");
                    httpGet.setHeader("Accept", "application/json");
                    httpGet.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());

                    // Add an ETag header.

                    httpGet = PlatformApiHelper.addETagHeaderToRequest(httpGet, "GET_ALL_BOOKMARKS_ETAG");

                    // Both timeouts are in milliseconds, so 600000 allows ten minutes to connect
                    // and ten minutes of silence while reading.
                    HttpParams httpParameters = new BasicHttpParams();
                    int timeoutConnection = 600000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 600000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpResponse httpResponse = httpClient.execute(httpGet);

                    // If a 200 reply has no ETAG header, getFirstHeader returns null and getValue
                    // throws, so the outer catch ends the task without storing anything.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        // Get the new ETag (after a 200 status code).

                        eTag = httpResponse.getFirstHeader("ETAG").getValue();

                        // Read the bookmarks response into a string.

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                        // Each line gets a newline appended back, which JSON parsing ignores.
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }

                        // Parse the JSON response.

                        String response = stringBuilder.toString();

                        // getJSONArray throws when "items" is missing or is not an array; the
                        // outer catch logs this and the table stays unchanged.
                        JSONObject jsonObject = new JSONObject(response);
                        responseArray = jsonObject.getJSONArray("items");
                        if (responseArray != null) {
                            // An empty page adds nothing and leaves pageNum as it is; its length
                            // of 0 then fails the loop test, so the loop ends.
                            if (responseArray.length() > 0) {

                                for (int i = 0; i < responseArray.length(); i++) {
                                    entitiesArray.put(responseArray.get(i));
                                }

                                pageNum++;
                            }
                        }

                        // Stop without changes if the content has not changed.

                    } else if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) || (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED)) {

                        return null;
                    } else {
                        // Any other status, such as a server error, also leaves the local table as
                        // it is.
                        return null;
                    }

                } while ((responseArray != null) && (responseArray.length() == 999999));

                // Reached only after every page returned 200. For example, a first page of 999999
                // items triggers page 2, and a page 2 of 40 items ends the loop, so 1000039 items
                // are inserted.
                insertRecords(entitiesArray);

                // Persist the new ETag only once the records are stored.

                PlatformApiHelper.persistETag("GET_ALL_BOOKMARKS_ETAG", eTag);
            }

        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("GetAllBookmarks", ex.getMessage());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Empties the bookmark table and then rebuilds it from the downloaded items in order. When
     * findBookmarkById returns a bookmark, only its version is replaced; otherwise a new bookmark
     * is built from the JSON and added. A failure while building a new bookmark skips only that
     * item.
     */
    @SuppressLint("SimpleDateFormat")
    private void insertRecords(JSONArray entities) {
        try {

            // Clear the bookmark table.

            LannelorBookmark.clearTable();

            // Insert the new records.

            for (int i = 0; i < entities.length(); i++) {

                LannelorBookmark lannelorBookmark;

                JSONObject jsonObject = entities.getJSONObject(i);

                String id = jsonObject.getString("id");

                lannelorBookmark = LannelorBookmark.findBookmarkById(id);

                if (lannelorBookmark == null) {
                    try {
                        // The Z letter expects a numeric zone offset such as -0500; a date this
                        // format cannot parse throws, and this bookmark is skipped.
                        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        lannelorBookmark = new LannelorBookmark();
                        lannelorBookmark.setId(jsonObject.getString("id"));
                        lannelorBookmark.setPage(jsonObject.getInt("page"));
                        lannelorBookmark.setCreatedDate(simpleDateFormat.parse(jsonObject.getString("createdDate")));
                        lannelorBookmark.setUpdatedDate(simpleDateFormat.parse(jsonObject.getString("updatedDate")));
                        lannelorBookmark.setFile(jsonObject.getString("file"));
                        lannelorBookmark.setVersion(jsonObject.getInt("version"));
                        lannelorBookmark.setChapter(jsonObject.getInt("chapter"));

                        JSONObject createdByJson = jsonObject.getJSONObject("createdBy");
                        // Only the creator's id is read from the nested createdBy object.
                        User createdBy = new User(createdByJson.getInt("id"));
                        lannelorBookmark.setCreatedBy(createdBy);

                        JSONObject assetJson = jsonObject.getJSONObject("asset");

                        // Reuses the local product with this id when one exists; otherwise a new
                        // Product holding only the id is attached.
                        Product asset = Product.findProductById(assetJson.getInt("id"));
                        if (asset == null) {
                            asset = new Product();
                            asset.setId(assetJson.getInt("id"));
                        }
                        lannelorBookmark.setAsset(asset);

                        // Save new bookmark to the database.

                        LannelorBookmark.addBookmark(lannelorBookmark, true);

                    } catch (Exception ex) {
                        if (!StringUtils.isBlank(ex.getMessage())) {
                            Log.e("GetAllBookmarks", ex.getMessage());
                        }
                    }

                } else {

                    // Update existing record with new version number.

                    lannelorBookmark.setVersion(jsonObject.getInt("version"));
                    // This update sits outside the inner try, so a missing version key stops the
                    // remaining inserts through the outer catch.
                    LannelorBookmark.updateLannelorBookmark(lannelorBookmark);
                }
            }

        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("GetAllBookmarks", ex.getMessage());
            }
        }
    }

}
