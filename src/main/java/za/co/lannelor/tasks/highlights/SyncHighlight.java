/*
 * Loads one highlight by the id in params[0], attaches its notes, and PUTs it as JSON to that
 * highlight's own URL. That URL is built by the same helper DeleteHighlight uses for its DELETE. A
 * signed-out user gets "FAILURE" without any request.
 */
package za.co.lannelor.tasks.highlights;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Note;
import za.co.lannelor.helpers.PlatformApiHelper;

/**
 * Uploads one highlight, with its notes, to the server. The result is "SUCCESS" on a 200 or 201
 * reply, otherwise "FAILURE".
 */
public class SyncHighlight extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		try {
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				// If no highlight is found and null comes back, the next line throws, and the
				// catch turns that into "FAILURE".
				LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(params[0]);
				highlight.setNotes(Note.findNotesByHighlightId(highlight.getId()));
				// The ISO-8859-1 round trip together with StringEntity's default ISO-8859-1
				// encoding sends Jackson's UTF-8 bytes unchanged.
				String jsonRequest = new String(new ObjectMapper().writeValueAsBytes(highlight), "ISO-8859-1");
				HttpPut httpPut = new HttpPut(PlatformApiHelper.generateSyncHighlightUrl(LannelorApplication.getInstance().getApplicationId(), highlight.getId()));
				httpPut.setHeader("Content-Type", "application/json");
				httpPut.setHeader("Accept", "application/json");
				httpPut.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
				httpPut.setEntity(new StringEntity(jsonRequest));
				// No timeouts are set here, unlike the ten-minute limits of the asset-wide syncs.
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPut);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					return "SUCCESS";
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("SyncHighlight", e.getMessage());
			}
		}
		// Also the result for a signed-out user and after any caught exception.
		return "FAILURE";
	}
}
