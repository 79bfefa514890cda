/*
 * Deletes one bookmark on the sync server in the background by sending an authenticated HTTP
 * DELETE to a URL built from the application id and the bookmark id, which is the first argument
 * passed to execute. The result is "SUCCESS" only when the server answers 200. Any other status, a
 * signed-out user or any exception gives "FAILURE".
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

public class DeleteBookmark extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {

            // A signed-out user gets "FAILURE" at once, and no request is sent.
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {

                // Calling execute with no arguments throws here, and the catch below turns that
                // into "FAILURE".
                String bookmarkId = params[0];

                String url = PlatformApiHelper.generateSyncBookmarkUrl(LannelorApplication.getInstance().getApplicationId(), bookmarkId);

                HttpDelete httpDelete = new HttpDelete(url);
                httpDelete.setHeader("Content-Type", "application/json");
                httpDelete.setHeader("Accept", "application/json");
                httpDelete.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpDelete);

                // Only an exact 200 counts as success, so a 204 reply still yields "FAILURE".
                return (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) ? "SUCCESS" : "FAILURE";

            } else {
                return "FAILURE";
            }

        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("DeleteBookmark", ex.getMessage());
            }
            return "FAILURE";
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
