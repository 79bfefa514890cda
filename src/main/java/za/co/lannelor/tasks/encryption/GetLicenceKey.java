/*
 * Requests a licence key for one asset from the platform API and delivers it to whichever screen
 * started the task. onPreExecute may show a progress dialog. doInBackground builds and POSTs a
 * JSON LicenceKeyRequest and returns the raw body of a 200 reply, or null otherwise. onPostExecute
 * dismisses the dialog, stores the key through LicenceKey.insertLicenceKey and passes the stored
 * record to the caller. The three caller fields are tested in the same fixed order in every
 * method, so only the first non-null one is used. assetId is set in doInBackground and read in
 * onPostExecute.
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

import net.nightwhistler.pageturner.activity.ReadingFragment;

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
import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.encryption.LicenceKeyRequest;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.LannelorProgressDialog;

public class GetLicenceKey extends AsyncTask<String, Integer, String> {
	
	/**
	 * Created in onPreExecute only when showProgress is true and a caller is set; otherwise it
	 * stays null, which is why dismiss is guarded by a null check.
	 */
	private LannelorProgressDialog progress;
	private boolean showProgress;
	private ViewPDFCtrlActivity viewPDFCtrlActivity;
	private ContentViewActivity contentViewActivity;
	private ReadingFragment readingFragment;
	private String assetId;
	
	/**
	 * If more than one caller is non-null, viewPDFCtrlActivity wins, then contentViewActivity,
	 * then readingFragment.
	 */
	public GetLicenceKey(ViewPDFCtrlActivity viewPDFCtrlActivity, ContentViewActivity contentViewActivity, 
			ReadingFragment readingFragment, boolean showProgress) {
		this.viewPDFCtrlActivity = viewPDFCtrlActivity;
		this.contentViewActivity = contentViewActivity;
		this.readingFragment = readingFragment;
		this.showProgress = showProgress;
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancel(), so the progress dialog has to
	 * be dismissed here as well.
	 */
	@Override
	protected void onCancelled() {
		if (showProgress && progress != null) progress.dismiss();
		Activity activity = null;
		if (viewPDFCtrlActivity != null) activity = viewPDFCtrlActivity;
		else if (contentViewActivity != null) activity = contentViewActivity;
		else if (readingFragment != null) activity = readingFragment.getActivity();
		
		if (activity != null) {
			Dialog alert = new AlertDialog.Builder(activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(R.string.alert_dialog_cannot_get_licence_key)
		        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            // Nothing to do here: pressing an AlertDialog button already dismisses the
		            // dialog.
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
			if (viewPDFCtrlActivity != null)
        		progress = 
        				LannelorProgressDialog.show(viewPDFCtrlActivity, null, null, true, false);
        	else if (contentViewActivity != null)
        		progress = 
        				LannelorProgressDialog.show(contentViewActivity, null, null, true, false);
        	else if (readingFragment != null)
        		progress = 
        				LannelorProgressDialog.show(readingFragment.getActivity(), null, null, true, false);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// A signed-out user gets null without any network call; onPostExecute then stops on
			// the same check.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn() == false) return null;
			
			// Only the first parameter is read. It is kept in the field so the stored key is
			// tagged with the same asset.
			assetId = params[0];
			
			//get device id
        	String deviceId = 
        		Settings.Secure.getString(LannelorApplication.getInstance().getApplicationContext().getContentResolver(),
        			Settings.Secure.ANDROID_ID);
        	
        	// The public key sent with the request is derived from the checksum stored for the
        	// current user id.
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
        	// Jackson serialises the request bean through its getters into the JSON POST body.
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
			// 20000 ms gives 20 seconds to connect. The socket timeout below allows another 20
			// seconds of waiting on a read before an exception ends the task with null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(httpPost);
			// Any status other than 200 skips reading the entity and falls through to return null.
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = 
						new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        String sResponse;
		        StringBuilder s = new StringBuilder();
	
		        while ((sResponse = reader.readLine()) != null) {
		            // Every line gets a trailing newline. A one-line reply therefore comes back
		            // with one "\n" at its end, which JSON parsing ignores.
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
			
			// Checked again because the user may sign out while the request runs; in that case
			// nothing is stored or delivered.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn() == false) return;
			
			// A null result, malformed JSON or a reply without licenceKey throws here. The catch
			// only logs, so no caller receives a key and no alert is shown.
			JSONObject jsonObject = new JSONObject(result);
			String licenceKeyStr = jsonObject.getString("licenceKey");
			
			LicenceKey licenceKey = new LicenceKey();
			licenceKey.setAssetId(assetId);
			licenceKey.setLicenceKey(licenceKeyStr);
			licenceKey.setUserId(LannelorApplication.getInstance().getUserManager().getUserId());
			// The record returned by insertLicenceKey, not the local object, is what the caller
			// receives.
			LicenceKey returnedLicenceKey = LicenceKey.insertLicenceKey(licenceKey);
			
			if (viewPDFCtrlActivity != null) viewPDFCtrlActivity.applyLicenceKey(returnedLicenceKey);
			else if (contentViewActivity != null) contentViewActivity.applyLicenceKey(returnedLicenceKey);
			else if (readingFragment != null) readingFragment.applyLicenceKey(returnedLicenceKey);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("GetLicenceKey", e.getMessage());
		}
	}
}
