/*
 * Decides, link by link, whether the WebView loads a URL itself or an email chooser opens instead.
 */
package za.co.lannelor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links in the WebView and hands mailto links to an email app chosen by the user.
 */
public class LannelorWebViewClient extends WebViewClient {
	private Activity activity;

	public LannelorWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every non-mailto URL itself.
		if (!url.startsWith("mailto:")) {
			return false;
		}
		MailTo mt = MailTo.parse(url);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
		// createChooser shows the picker each time, even when a default email app is set.
		activity.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
		// True stops the WebView from also trying to load the mailto URL.
		return true;
	}
}
