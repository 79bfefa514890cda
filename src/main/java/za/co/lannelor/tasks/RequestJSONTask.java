/*
 * Gives AsyncTask subclasses one helper, retrieveJSON, that fetches a URL and returns its body as
 * text together with a success flag. The two shorter overloads fill in a timeout of 0 and then no
 * form, so every call ends in the three-argument version. That version picks GET or POST, reads
 * the whole body, and wraps it in a JSONResponse. The body is never parsed here; each subclass
 * decides what to do with the string.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base for tasks that GET a JSON document from the platform, or POST a form for one.
 */
public abstract class RequestJSONTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

	protected JSONResponse retrieveJSON(String url) {
		// A timeout of 0 waits without limit, as the HttpClient does by default.
		return retrieveJSON(url, 0);
	}

	/**
	 * A null form keeps the request a GET.
	 */
	protected JSONResponse retrieveJSON(String url, int timeout) {
		return retrieveJSON(url, timeout, null);
	}

	/**
	 * Returns null when the request fails at protocol or I/O level; any HTTP status still yields a
	 * response, with success true only for 200. A non-null form is sent URL-encoded in a POST body.
	 */
	protected JSONResponse retrieveJSON(String url, int timeout, String form) {
		StringBuilder builder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		// The same value limits both the connect and each socket read, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient client = new DefaultHttpClient(httpParameters);
		// Starts as a GET and is replaced by a POST only when a form is given.
		HttpRequestBase request = new HttpGet(url);

		try {
			if (form != null) {
				HttpPost httpPost = new HttpPost(url);
				StringEntity formEntity = new StringEntity(form, "UTF-8");
				formEntity.setContentType("application/x-www-form-urlencoded");
				httpPost.setEntity(formEntity);
				request = httpPost;
			}
			HttpResponse response = client.execute(request);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// No charset is named, so the platform default decodes the body.
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			// readLine strips line endings and none are added back, so a body of "{", newline, "}"
			// arrives as "{}".
			String line;
			while ((line = reader.readLine()) != null) builder.append(line);

			JSONResponse jsonResponse = new JSONResponse();
			jsonResponse.setResponseString(builder.toString());
			// A 201 or 404 still returns the body, but with success false; callers must check the
			// flag before trusting the string.
			jsonResponse.setSuccess(statusCode == HttpStatus.SC_OK);

			return jsonResponse;
		} catch (ClientProtocolException e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("RequestJSONTask", e.getMessage());
		} catch (IOException e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("RequestJSONTask", e.getMessage());
		}

		// Reached only after one of the caught exceptions; callers must handle null as well as a
		// failed response.
		return null;
	}

	/**
	 * success is a Boolean object that retrieveJSON always sets, so it is non-null on any response
	 * this class builds.
	 */
	public static class JSONResponse {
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
