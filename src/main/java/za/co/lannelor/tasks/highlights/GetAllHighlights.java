/*
 * Downloads all highlights of the signed-in user, with their locations and notes, and rebuilds the
 * local highlight, note and location tables while a blocking progress dialog is shown.
 * onPreExecute shows the dialog, and doInBackground pages through the server reply, sending the
 * stored ETag with each request. Only after every page answers 200 does insertRecords clear the
 * three tables and insert the items, and the new ETag is persisted after that. A 304, 412 or other
 * status, or an exception, leaves the tables and the ETag as they were. onPostExecute dismisses
 * the dialog; onCancelled dismisses it and shows an alert instead.
 */
package za.co.lannelor.tasks.highlights;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.User;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;

public class GetAllHighlights extends AsyncTask<Void, Void, String>{

    private Activity activity;
    /**
     * Created in onPreExecute, which AsyncTask runs before doInBackground, and dismissed by
     * onPostExecute or onCancelled.
     */
    private ProgressDialog progress;

    /**
     * One-based number of the next page to request, increased only after a page that holds items.
     */
    private int pageNum = 1;
    /**
     * ETag of the last 200 reply, persisted under "GET_ALL_HIGHLIGHTS_ETAG" once insertRecords has
     * run.
     */
    private String eTag;
    private JSONArray entitiesArray;
    private JSONArray responseArray;

    public GetAllHighlights(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCancelled() {
        // After cancel(), AsyncTask runs onCancelled on the UI thread in place of onPostExecute,
        // so the dialog must be dismissed here before the alert is shown.
        progress.dismiss();

        Dialog alert = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.alert_dialog_cannot_sync_highlights)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // The OK button only closes the alert and starts nothing else.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        alert.show();
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(activity);
        progress.setOwnerActivity(activity);
        // Consuming every key, including Back, together with setCancelable(false), keeps the user
        // from closing the dialog while the sync runs.
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setTitle(activity.getString(R.string.syncing_title));
        progress.setMessage(activity.getString(R.string.syncing_message_get));
        progress.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {

                entitiesArray = new JSONArray();

                do {

                    // Pages of 999999 items are requested, and only a completely full page makes
                    // the loop fetch the next one.
                    String url = PlatformApiHelper.generateGetAllHighlightsUrl(LannelorApplication.getInstance().getApplicationId(), pageNum, 999999);

                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Content-Type", "application/json");
                    httpGet.setHeader("Accept", "application/json");
                    httpGet.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());

                    // Add an ETag header.

                    PlatformApiHelper.addETagHeaderToRequest(httpGet, "GET_ALL_HIGHLIGHTS_ETAG");

                    // Timeouts are in milliseconds, so 600000 gives ten minutes each to connect
                    // and to wait for data.
                    HttpParams httpParameters = new BasicHttpParams();
                    int timeoutConnection = 600000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 600000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpResponse httpResponse = httpClient.execute(httpGet);

                    // A 200 reply without an ETAG header makes getFirstHeader return null and
                    // getValue throw, which ends the task through the outer catch before any table
                    // is cleared.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        // Get the new ETag (after a 200 status code).

                        eTag = httpResponse.getFirstHeader("ETAG").getValue();

                        // Read the highlights response into a string.

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }

                        // Parse the JSON response.

                        String response = stringBuilder.toString();

                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without an "items" array throws here; the outer catch logs it
                        // and nothing is stored.
                        responseArray = jsonObject.getJSONArray("items");
                        if (responseArray != null) {
                            // An empty page leaves pageNum unchanged, and because its length of 0
                            // is not 999999, the loop ends.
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
                        // Any other status, such as a server error, also leaves the local data as
                        // it is.
                        return null;
                    }

                } while ((responseArray != null) && (responseArray.length() == 999999));

                // Runs only after every page loaded with a 200 reply.
                insertRecords(entitiesArray);

                // Persist the new ETag only once the records are stored.

                PlatformApiHelper.persistETag("GET_ALL_HIGHLIGHTS_ETAG", eTag);

            }

        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("GetAllHighlights", ex.getMessage());
            }
        }

        // Every path returns null, so onPostExecute receives null whatever happened.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs after doInBackground finishes, whether it succeeded or not, unless the task was
        // cancelled, and only closes the dialog.
        progress.dismiss();
    }

    /**
     * Clears the highlight, note and location tables, then walks the items in order. If
     * findLannelorHighlightById returns a highlight, only its version is updated. Otherwise a
     * highlight with a new location, creator and asset is built and added. In both cases the
     * item's notes are then either updated by id or added and linked to that highlight.
     */
    @SuppressLint("SimpleDateFormat")
    private void insertRecords(JSONArray entities) {
        try {
            // Clear the highlights, notes and locations tables.

            LannelorHighlight.clearTable();
            Note.clearTable();
            Location.clearTable();

            // Insert the new records.

            for (int i = 0; i < entities.length(); i++) {

                // A malformed item is logged and skipped without stopping the others.
                try {
                    LannelorHighlight lannelorHighlight;

                    JSONObject jsonObject = entities.getJSONObject(i);

                    String id = jsonObject.getString("id");

                    lannelorHighlight = LannelorHighlight.findLannelorHighlightById(id);

                    // The value returned by updateLannelorHighlight replaces the local reference,
                    // so the notes below attach to the instance it returns.
                    if (lannelorHighlight != null) {
                        lannelorHighlight.setVersion(jsonObject.getInt("version"));
                        lannelorHighlight = LannelorHighlight.updateLannelorHighlight(lannelorHighlight);
                    } else {
                        // The pattern needs an offset like +0200; other forms throw ParseException and
                        // skip this item.
                        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        lannelorHighlight = new LannelorHighlight();
                        lannelorHighlight.setId(jsonObject.getString("id"));
                        lannelorHighlight.setContent(jsonObject.getString("content"));
                        lannelorHighlight.setCreatedDate(simpleDateFormat.parse(jsonObject.getString("createdDate")));
                        lannelorHighlight.setUpdatedDate(simpleDateFormat.parse(jsonObject.getString("updatedDate")));

                        JSONObject locationJson = jsonObject.getJSONObject("location");
                        // The location is added first, and the instance that addLocation returns
                        // is the one the highlight keeps.
                        Location location = new Location();
                        location.setId(locationJson.getString("id"));
                        location.setPreText(locationJson.getString("preText"));
                        location.setText(locationJson.getString("text"));
                        location.setPostText(locationJson.getString("postText"));
                        location.setStart(locationJson.getInt("start"));
                        location.setEnd(locationJson.getInt("end"));
                        location.setFile(locationJson.getString("file"));
                        location.setPage(locationJson.getInt("page"));
                        location.setPosition(locationJson.getString("position"));
                        Location createdLocation = Location.addLocation(location, true);
                        lannelorHighlight.setLocation(createdLocation);

                        JSONObject createdByJson = jsonObject.getJSONObject("createdBy");
                        // Only the creator's id is read; new notes below reuse this same creator.
                        User createdBy = new User(createdByJson.getInt("id"));
                        lannelorHighlight.setCreatedBy(createdBy);

                        lannelorHighlight.setColor(jsonObject.getString("color"));
                        lannelorHighlight.setVersion(jsonObject.getInt("version"));

                        JSONObject assetJson = jsonObject.getJSONObject("asset");

                        // Looks up the product by the asset id and, when none is found, attaches a
                        // new Product carrying only that id.
                        Product asset = Product.findProductById(assetJson.getInt("id"));
                        if (asset == null) {
                            asset = new Product();
                            asset.setId(assetJson.getInt("id"));
                        }
                        lannelorHighlight.setAsset(asset);

                        // Save new highlight to database.

                        LannelorHighlight.addLannelorHighlight(lannelorHighlight, true);
                    }

                    // A missing "notes" key throws and skips the rest of this item.
                    JSONArray notesArray = jsonObject.getJSONArray("notes");
                    // A notes array that is present but empty adds nothing.
                    if (notesArray != null) {
                        for (int j = 0; j < notesArray.length(); j++) {
                            JSONObject notesJson = notesArray.getJSONObject(j);

                            String noteId = notesJson.getString("id");

                            Note note = Note.findNoteById(noteId);

                            // For a known note only the content and version are refreshed; its
                            // dates, highlight and creator stay as stored.
                            if (note != null) {
                                note.setContent(notesJson.getString("content"));
                                note.setVersion(notesJson.getInt("version"));
                                Note.updateNote(note);
                            } else {
                                Note newNote = new Note();
                                newNote.setId(noteId);
                                newNote.setContent(notesJson.getString("content"));
                                // Each date gets its own formatter with the same pattern as the
                                // highlight dates, so the same offset rule applies.
                                newNote.setCreatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(notesJson.getString("createdDate")));
                                newNote.setUpdatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(notesJson.getString("updatedDate")));
                                newNote.setHighlight(lannelorHighlight);
                                // New notes take the highlight's creator, because the creator in
                                // the note JSON is not read.
                                newNote.setCreatedBy(lannelorHighlight.getCreatedBy());
                                newNote.setVersion(notesJson.getInt("version"));
                                Note.addNote(newNote, true);
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (!StringUtils.isBlank(ex.getMessage())) {
                        Log.e("GetAllHighlights", ex.getMessage());
                    }
                }
            }

        } catch (Exception ex) {
            // Catches failures in clearing the tables or reading the item count, which end the
            // whole insert; errors within a single item are caught by the inner handler.
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("GetAllHighlights", ex.getMessage());
            }
        }
    }

}
