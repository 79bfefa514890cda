/*
 * Fetches the licence key for a PDF asset in the background, saves it, then lets the PDF screen
 * continue. onPreExecute may show a progress dialog on the first non-null of lannelorMainActivity
 * and lannelorLibraryActivity. doInBackground POSTs a JSON request holding the user's auth token,
 * installation UUID, app id, asset id, device id and checksum-derived public key. onPostExecute
 * closes the dialog before storing the key and calling finishLoadingPdf on that same activity.
 * pdfUrl and lannelorPDF are held only for that last call, and assetId is filled in by
 * doInBackground for onPostExecute.
 */
package za.co.lannelor.tasks.encryption;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.encryption.LicenceKeyRequest;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.LannelorProgressDialog;

/**
 * Same licence request as GetLicenceKey, but on success it stores the key and resumes PDF loading
 * through finishLoadingPdf with the given pdfUrl and lannelorPDF.
 */
public class GetPDFLicenceKey extends AsyncTask<String, Integer, String> {
	
	private LannelorProgressDialog progress;
	private boolean showProgress;
	/**
	 * When both activities are set, lannelorMainActivity is used in every method and
	 * lannelorLibraryActivity is ignored.
	 */
	private LannelorMainActivity lannelorMainActivity;
	private LannelorLibraryActivity lannelorLibraryActivity;
	private String pdfUrl;
	private LannelorPDF lannelorPDF;
	private String assetId;
	
	public GetPDFLicenceKey(LannelorMainActivity lannelorMainActivity, LannelorLibraryActivity lannelorLibraryActivity, 
			String pdfUrl, LannelorPDF lannelorPDF, boolean showProgress) {
		this.lannelorMainActivity = lannelorMainActivity;
		this.lannelorLibraryActivity = lannelorLibraryActivity;
		this.pdfUrl = pdfUrl;
		this.lannelorPDF = lannelorPDF;
		this.showProgress = showProgress;
	}

	@Override
	protected void onCancelled() {
		// Runs after cancel() in place of onPostExecute. The dialog shown in onPreExecute is
		// closed here, finishLoadingPdf is never called, and the user sees an alert instead.
		if (showProgress && progress != null) progress.dismiss();
		Activity activity = null;
		if (lannelorMainActivity != null) activity = lannelorMainActivity;
		else if (lannelorLibraryActivity != null) activity = lannelorLibraryActivity;
		
		if (activity != null) {
			Dialog alert = new AlertDialog.Builder(activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(R.string.alert_dialog_cannot_get_licence_key)
		        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            // Pressing the button already dismisses the alert, so nothing more is done.
		            public void onClick(DialogInterface dialog, int whichButton) {
		                
		            }
		        })
		    .create();
		    alert.show();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//show a progress dialog
		if (showProgress) {
			if (lannelorMainActivity != null)
        		progress = 
        				LannelorProgressDialog.show(lannelorMainActivity, null, null, true, false);
        	else if (lannelorLibraryActivity != null)
        		progress = 
        				LannelorProgressDialog.show(lannelorLibraryActivity, null, null, true, false);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// Returns null before any network work when no user is signed in; onPostExecute
			// repeats this check and returns early.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn() == false) return null;
			
			// Only params[0] is read. The field keeps it for tagging the stored key once the reply
			// arrives on the UI thread.
			assetId = params[0];
			
			//get device id
        	String deviceId = 
        		Settings.Secure.getString(LannelorApplication.getInstance().getApplicationContext().getContentResolver(),
        			Settings.Secure.ANDROID_ID);
        	
        	// The public key is derived from the application checksum kept for the current user
        	// id.
        	ApplicationChecksum applicationChecksum = ApplicationChecksum.getApplicationChecksum(LannelorApplication.getInstance().getUserManager().getUserId());
        	String publicKey = ApplicationChecksum.getPublicKey(applicationChecksum);
        	
        	LicenceKeyRequest licenceKeyRequest = new LicenceKeyRequest();
        	licenceKeyRequest.setAuthToken(LannelorApplication.getInstance().getUserManager().getAuthToken());
        	licenceKeyRequest.setUuId(LannelorApplication.getInstance().getApplicationInstallationUUID());
        	licenceKeyRequest.setAppId(LannelorApplication.getInstance().getApplicationContext().getString(R.string.applicationId));
        	licenceKeyRequest.setAssetId(assetId);
        	licenceKeyRequest.setUserId(LannelorApplication.getInstance().getUserManager().getUserId());
        	licenceKeyRequest.setDeviceId(deviceId);
        	licenceKeyRequest.setPublicKey(publicKey);
        	
        	ObjectMapper mapper = new ObjectMapper();
        	// Jackson turns the request bean's getters into the JSON body posted below.
        	String jsonBody = mapper.writeValueAsString(licenceKeyRequest);
        	
			String url = PlatformApiHelper.generateGetLicenceKeyUrl();
			
			HttpPost httpPost =  new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
		    httpPost.setHeader("Accept", "application/json");
			StringEntity stringEntity = new StringEntity(jsonBody);
			httpPost.setEntity(stringEntity);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			// 20000 ms means up to 20 seconds to connect and, through SO_TIMEOUT, up to 20 seconds
			// of waiting on each read. Exceeding either throws, and the catch returns null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(httpPost);
			// A non-200 reply is not read at all and the task returns null.
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = 
						new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        String sResponse;
		        StringBuilder s = new StringBuilder();
	
		        while ((sResponse = reader.readLine()) != null) {
		            // Lines are rejoined with "\n" after each, so the body keeps a trailing
		            // newline that the JSON parser skips.
		            s = s.append(sResponse).append("\n");
		        }
		        return s.toString();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("GetLicenceKey", e.getMessage());
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (showProgress && progress != null) progress.dismiss();
			
			// Re-checked after the request because a sign-out in the meantime must stop the key
			// being stored.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn() == false) return;
			
			// A null body, bad JSON or a missing licenceKey throws here. The catch below only
			// logs, so finishLoadingPdf is not called.
			JSONObject jsonObject = new JSONObject(result);
			String licenceKeyStr = jsonObject.getString("licenceKey");
			
			LicenceKey licenceKey = new LicenceKey();
			licenceKey.setAssetId(assetId);
			licenceKey.setLicenceKey(licenceKeyStr);
			licenceKey.setUserId(LannelorApplication.getInstance().getUserManager().getUserId());
			// The PDF path does not hand the key on: finishLoadingPdf receives only the URL and
			// PDF given to the constructor.
			LicenceKey.insertLicenceKey(licenceKey);
			
			if (lannelorMainActivity != null) lannelorMainActivity.finishLoadingPdf(pdfUrl, lannelorPDF);
			else if (lannelorLibraryActivity != null) lannelorLibraryActivity.finishLoadingPdf(pdfUrl, lannelorPDF);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("GetLicenceKey", e.getMessage());
		}
	}
}
