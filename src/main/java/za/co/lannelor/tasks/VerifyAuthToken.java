/*
 * Checks an auth token by sending a GET to the URL given to execute and turning the JSON reply
 * into an AuthenticatedUser for the main activity. retrieveJSON runs on the background thread and
 * pairs the body with an HTTP 200 flag. doInBackground parses that body and sets the authenticated
 * flag. onPostExecute hands the result to processVerifyAuthToken on the UI thread; the result is
 * null when the request itself failed.
 */
package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthenticatedUser;

public class VerifyAuthToken extends AsyncTask<String, Void, AuthenticatedUser> {
	
	private LannelorMainActivity activity;
	
	public VerifyAuthToken(LannelorMainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Reads the body whatever the status, so a non-200 reply still carries its error JSON. Returns
	 * null only when execute or reading throws ClientProtocolException or IOException.
	 */
	private JSONResponse retrieveJSON(String url) {
		StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(url);
		
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) builder.append(line);
			
			// readLine drops the line breaks, so a multi-line body is joined into one string
			// before parsing.
			JSONResponse jsonResponse = new JSONResponse();
			jsonResponse.setResponseString(builder.toString());
			// Only exactly 200 counts as success; a 401 reply, for example, takes the error branch
			// in doInBackground.
			jsonResponse.setSuccess(statusCode == HttpStatus.SC_OK);
			
			return jsonResponse;
		} catch (ClientProtocolException e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("VerifyAuthToken", e.getMessage());
		} catch (IOException e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("VerifyAuthToken", e.getMessage());
		}
		
		return null;
	}
	
	@Override
	protected AuthenticatedUser doInBackground(String... urls) {
		//call the web service to verify the authToken
		String url = urls[0];
		JSONResponse jsonResponse = retrieveJSON(url);
		AuthenticatedUser authenticatedUser = null;
		
		if (jsonResponse == null) return null;
		
		authenticatedUser = new AuthenticatedUser();
		
		JSONObject jsonObject;
		
		try {
			// The reply may be an array, of which only element 0 is used, or a plain object. For
			// "[]" getJSONObject(0) throws, object parsing of "[]" fails too, and the outer catch
			// is reached.
			try {
				JSONArray jsonArray = new JSONArray(jsonResponse.getResponseString());
				jsonObject = jsonArray.getJSONObject(0);
			} catch (JSONException e) {
				jsonObject = new JSONObject(jsonResponse.getResponseString());
			}
			
			if (jsonResponse.getSuccess()) {
				// getString throws when authToken is absent, so that case ends in the outer catch
				// without setUserAuthenticated being called.
				authenticatedUser.setAuthenticationToken(jsonObject.getString("authToken"));
				if (authenticatedUser.getAuthenticationToken() != null && !"".equals(authenticatedUser.getAuthenticationToken()))
					authenticatedUser.setUserAuthenticated(true);
				else
					authenticatedUser.setUserAuthenticated(false);
			} else {
				authenticatedUser.setUserAuthenticated(false);
				if (jsonObject.has("errorMessage"))
					authenticatedUser.setErrorMessage(jsonObject.getString("errorMessage"));
			}
		} catch (Exception e) {
			// Parse errors are only logged, and the partly filled user is still returned rather
			// than null.
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("VerifyAuthToken", e.getMessage());
		}
				
		return authenticatedUser;
	}
    
	@Override
	protected void onPostExecute(AuthenticatedUser result) {
		try {
			// Exceptions thrown by the activity are caught and logged, so they do not escape onto
			// the UI thread.
			activity.processVerifyAuthToken(result);
		}  catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("VerifyAuthToken", e.getMessage());
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	private class JSONResponse {
		private Boolean success;
		private String responseString;
		
		public Boolean getSuccess() {
			return this.success;
		}
		
		public void setSuccess(Boolean success) {
			this.success = success;
		}
		
		public String getResponseString() {
			return this.responseString;
		}
		
		public void setResponseString(String responseString) {
			this.responseString = responseString;
		}
	}
}
