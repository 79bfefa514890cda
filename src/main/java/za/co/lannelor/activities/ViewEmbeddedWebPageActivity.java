package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.LannelorWebViewClient;

/**
 * Shows a web page full screen in an embedded WebView; PDF links are shown
 * through the Google Docs viewer and mailto links are handed to the web client.
 */
public class ViewEmbeddedWebPageActivity extends Activity
{
	private LannelorWebViewClient webViewClient;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            
            //Request Full Screen
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	
            // This throws if the intent has no extras or no string under this key, because url is
            // used unguarded below.
            String url = getIntent().getExtras().getString("za.co.lannelor.FileOpenWebPage");
            
            setContentView(R.layout.web_view);
            
            WebView webView = (WebView) findViewById(R.id.WebView);
            
            WebSettings settings = webView.getSettings();
            
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB)
            {
            	// Enable zoom but hide the zoom controls on HC+ devices.
	    		//  Only do this for Honeycomb and above. 
            	settings.setSupportZoom(true);
    		    settings.setBuiltInZoomControls(true);
    		    // Pinch zoom stays active, but the on-screen zoom buttons are hidden.
    		    settings.setDisplayZoomControls(false);
            }
            else
            {
            	// Zoom is disabled on older devices
            	settings.setSupportZoom(false);
	    		settings.setUseWideViewPort(false);
	    		settings.setBuiltInZoomControls(false);
            }
            
            settings.setLoadWithOverviewMode(true);
            settings.setPluginState(WebSettings.PluginState.ON);
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true); 
            settings.setDatabaseEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setAllowFileAccess(true);
			settings.setSavePassword(false);
			settings.setSupportMultipleWindows(false);
			settings.setAppCacheEnabled(true);
			// Cached content is used whenever it is present, even if it is stale. The network is
			// only used when nothing is cached.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			
			if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// These setters exist only from Jelly Bean onwards, which is why the version check
				// is needed.
				settings.setAllowFileAccessFromFileURLs(false);
				settings.setAllowUniversalAccessFromFileURLs(false);
			}
            
            //Set the web client
           webViewClient = new LannelorWebViewClient(this);
           webView.setWebViewClient(webViewClient);
            
            /*
            * Load the page, or let the web client handle mailto links
            */
           if (!url.contains("mailto:"))
           {	
        	   //Add support for Google view (Document Viewer in the WebView)
        	   if (StringUtils.endsWithIgnoreCase(url, ".pdf"))
        	   {
        		   // The PDF URL is appended without encoding, so any query string it has merges
        		   // into the viewer URL's own parameters.
        		   url = "https://docs.google.com/gview?embedded=true&url=" + url;
        	   }
	           //Enable Java Script
	           webView.getSettings().setJavaScriptEnabled(true);
	           
	           webView.loadUrl(url);
           }
           else
           {
        	   // For mailto URLs nothing is loaded into the WebView. The client's override handles
        	   // the URL, and its return value is ignored.
        	   webViewClient.shouldOverrideUrlLoading(webView, url);   
           }
    }
}
