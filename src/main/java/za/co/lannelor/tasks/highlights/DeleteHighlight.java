/*
 * Sends one authenticated HTTP DELETE for the highlight whose id comes first in the parameters and
 * reports the outcome as a string. SyncAssetHighlights calls doInBackground directly, so the
 * method also runs on whatever thread calls it, not only through execute.
 */
package za.co.lannelor.tasks.highlights;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;

/**
 * Deletes one highlight on the server, with the same rules as DeleteBookmark: "SUCCESS" only on a
 * 200 reply, otherwise "FAILURE".
 */
public class DeleteHighlight extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {

            // A signed-out user gets "FAILURE" without any request being sent.
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {

                // Only params[0] is read; a call with no parameters throws, and the catch below
                // turns that into "FAILURE".
                String highlightId = params[0];

                String url = PlatformApiHelper.generateSyncHighlightUrl(LannelorApplication.getInstance().getApplicationId(), highlightId);

                HttpDelete httpDelete = new HttpDelete(url);
                httpDelete.setHeader("Content-Type", "application/json");
                httpDelete.setHeader("Accept", "application/json");
                // The auth token is read at call time, so a token refreshed between calls is
                // picked up.
                httpDelete.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpDelete);

                // Only 200 counts; a 204 reply, for example, gives "FAILURE".
                return (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) ? "SUCCESS" : "FAILURE";

            } else {
                return "FAILURE";
            }

        } catch (Exception ex) {
            // The error is logged only when its message is non-blank; the result is "FAILURE"
            // either way.
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("DeleteHighlight", ex.getMessage());
            }
            return "FAILURE";
        }
    }

}
