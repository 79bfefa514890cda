/*
 * Uploads all local highlights, each with its notes attached, to the platform API while a progress
 * dialog that cannot be dismissed blocks the activity. onPreExecute shows the dialog on the UI
 * thread before doInBackground runs, and onPostExecute or onCancelled later dismisses it. On
 * "SUCCESS" the user manager reloads all highlights. Any other result, including a signed-out
 * user, goes through onCancelled, which shows an alert that the highlights could not be synced.
 */
package za.co.lannelor.tasks.highlights;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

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
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;

public class SyncAllHighlights extends AsyncTask<Void, Void, String> {
	private ProgressDialog progress;
	private Activity activity;
	
	public SyncAllHighlights(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Serves both as the framework's cancel callback and as the failure path called from
	 * onPostExecute; it relies on progress having been created in onPreExecute.
	 */
	protected void onCancelled() {
    	progress.dismiss();
    	Dialog alert = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.alert_dialog_cannot_sync_highlights).setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			// The listener is empty; tapping OK only closes the alert.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		alert.show();
	}

	
	/**
	 * Receives either "SUCCESS" or "FAILURE" from doInBackground; a null is treated as failure.
	 */
	protected void onPostExecute(final String response) {
		// A failed upload shows the error and skips the reload, which would replace the local
		// highlights that were not sent.
		if (!"SUCCESS".equals(response)) {
			onCancelled();
			return;
		}
		progress.dismiss();
		LannelorApplication.getInstance().getUserManager().getAllHighlights(activity);
	}
	
	
	protected void onPreExecute() {
		progress = new ProgressDialog(activity);
		progress.setOwnerActivity(activity);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            return true;
	        }
	    });
		progress.setCancelable(false);
		progress.setIndeterminate(true);
		progress.setTitle(activity.getString(R.string.syncing_title));
		progress.setMessage(activity.getString(R.string.syncing_message_post));
		progress.show();
	}

	protected String doInBackground(Void... params) {
		try {
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				List<LannelorHighlight> highlights = LannelorHighlight.findAllLannelorHighlights();
				for (LannelorHighlight highlight : highlights) {
					// Loads each highlight's notes from local storage so that the payload nests
					// them under their highlight.
					highlight.setNotes(Note.findNotesByHighlightId(highlight.getId()));
				}
				ObjectMapper mapper = new ObjectMapper(); 
				// The UTF-8 bytes from Jackson are decoded as ISO-8859-1 one byte per character,
				// and StringEntity's default ISO-8859-1 encoding turns them back into the same
				// bytes.
				String jsonRequest = new String(mapper.writeValueAsBytes(highlights), "ISO-8859-1");
				String endpointUrl = PlatformApiHelper.generateSyncAllHighlightsUrl(LannelorApplication.getInstance().getApplicationId());
				HttpPost httpPostRequest = new HttpPost(endpointUrl);
				httpPostRequest.setHeader("Content-Type", "application/json");
				httpPostRequest.setHeader("Accept", "application/json");
				httpPostRequest.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
				httpPostRequest.setEntity(new StringEntity(jsonRequest));
				HttpParams httpPostParameters = new BasicHttpParams();
				int timeoutConnection = 600000;
				HttpConnectionParams.setConnectionTimeout(httpPostParameters, timeoutConnection);
				int timeoutSocket = 600000;
				HttpConnectionParams.setSoTimeout(httpPostParameters, timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpPostParameters);
				HttpResponse httpResponse = httpClient.execute(httpPostRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					return "SUCCESS";
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("SyncAllHighlights", e.getMessage());
			}
		}
		// Reached for a signed-out user, a status other than 200 or 201, or any exception.
		return "FAILURE";
	}
}
