/*
 * Shows the page whose address arrives as the launching intent's data string in a full-screen
 * WebView. The WebView is set up once in onCreate: zoom behaviour depends on the platform level,
 * and JavaScript, storage and caching are switched on. Every followed link stays inside the same
 * view.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import za.co.lannelor.tajweedquran.R;

public class LannelorWebActivity extends Activity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.lannelor_web_view);

		WebView webView = (WebView) findViewById(R.id.mainView);  
		webView.setId(1);
		webView.setInitialScale(100);
		
		WebSettings s = webView.getSettings();
		
		final int currentapiVersion = Build.VERSION.SDK_INT;
		// setDisplayZoomControls exists only from this level; it hides the on-screen buttons but
		// leaves pinch zoom active.
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
            // Use the API 11+ calls to turn on the zoom builtin controls
			s.setSupportZoom(true);
			s.setBuiltInZoomControls(true);
			s.setDisplayZoomControls(false);
			s.setDefaultZoom(ZoomDensity.FAR);
			s.setUseWideViewPort(true);
		} else {
            // Older APIs: the webview does not handle pinch-zoom
			s.setSupportZoom(false);
			s.setUseWideViewPort(false);
			s.setBuiltInZoomControls(false);
		}
		s.setLoadWithOverviewMode(true);
		s.setPluginState(PluginState.ON);
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setDatabaseEnabled(true); 
		s.setDomStorageEnabled(true);  
		s.setLoadsImagesAutomatically(true);
		s.setRenderPriority(RenderPriority.HIGH);
		s.setAllowFileAccess(true);
		s.setSavePassword(false);
		s.setSupportMultipleWindows(false);  
		s.setAppCacheEnabled(true);  
		// A cached copy is served whenever one exists, whatever its age, and the network is used
		// only on a cache miss.
		s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// These two setters exist only from Jelly Bean, so older platforms skip them.
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			s.setAllowFileAccessFromFileURLs(false);
        	s.setAllowUniversalAccessFromFileURLs(false);
		} 
			
		// Loading the link in this same view and returning true keeps navigation out of external
		// browsers.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		String url = getIntent().getDataString();
		webView.loadUrl(url);
	}
}
