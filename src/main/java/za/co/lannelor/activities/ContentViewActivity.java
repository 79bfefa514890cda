/*
 * Shows a fixed-layout EPUB one page at a time in portrait, or as two facing pages in landscape,
 * using two BTWebView instances that are moved through the book by spine index. Startup reads the
 * intent extras and may obtain a licence key, an AES cipher and the list of encrypted entries. It
 * then takes the book from the cache, or unzips and parses it in LoadBookTask, and
 * loadFirstResource renders the first pair. Every page change runs the same steps: choose the
 * spine indices, decrypt or decode the bytes, rewrite relative links, read the viewport size,
 * inject the selection scripts and styles, and load the HTML. When a page finishes loading,
 * highlights are drawn and scaleContent sizes the views, either from the viewport size or from
 * sizes the page reports through the HTMLOUT JavaScript bridge. Shared state includes
 * resourceIndex, doublePage, the content-size fields and linksHistory.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrito.androidwebviewselection.BTWebView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.nightwhistler.pageturner.epub.PageTurnerSpine;
import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask;
import net.nightwhistler.pageturner.view.FixedLayoutSearchResultAdapter;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;
import net.nightwhistler.pageturner.view.bookview.ReversedSeekBar;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.domain.User;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.LannelorScreenshot;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.ScaleLinearLayout;
import za.co.lannelor.view.LannelorProgressDialog;
import za.co.lannelor.view.TwoDScrollView;

/**
 * 
 * Activity for Lannelor epub.
 * 
 */
@SuppressLint("NewApi")
public class ContentViewActivity extends Activity implements BookViewListener {

	private String fileDir;
	/**
	 * Book path from the intent. loadEpub replaces it with the unzip directory, which is the path
	 * without .epub, after extraction.
	 */
	private String fileName;
	/**
	 * Spine index shown in the first (left) view. It starts at the saved last page. In double-page
	 * mode it can be -1, meaning the left view shows a blank page before the cover.
	 */
	private int resourceIndex = 0;
	/**
	 * Spine index shown in the second view. Every loading method sets it to resourceIndex + 1.
	 */
	private int resourceIndexSecondPage = 0;
	/**
	 * Left or single page view, set up as the first page in initialiseWebView.
	 */
	private BTWebView webView = null;
	/**
	 * Right page view. It is zero-sized in portrait and half the screen width in landscape.
	 */
	private BTWebView webViewSecondPage = null;
	private WebChromeClient webChromeClient;
	private RelativeLayout titleBarLayout;
	private RelativeLayout scrollViewVertical;
	private RelativeLayout innerContent;
	private RelativeLayout customMenuLayout;
	private RelativeLayout customMenuFontLayout;
    private ScaleLinearLayout webViewHolder;
	private TwoDScrollView webViewScrollHolder;
	
    /**
     * True while two facing pages are shown. It makes readForward and readBackward step by two and
     * makes readTo and loadFirstResource realign the pair through alignPagesVersoRecto.
     */
    private boolean doublePage;
    
	private static final Logger LOG = LoggerFactory.getLogger(ContentViewActivity.class);
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private Button backToLibrary;
	private Button searchText;
	private Button takeScreenshot;
	private Button showToc;
	private Button toggleBookmark;
	/**
	 * Stack of spine indices left behind by following links with markIndex set. The back menu item
	 * and the back key pop the newest entry and return to it.
	 */
	private List<Integer> linksHistory;
	/**
	 * Non-deleted highlights for this product, loaded only for a signed-in user. applyHighlights
	 * draws the ones whose file matches a view's chapter.
	 */
	private List<LannelorHighlight> highlights;
	
	private Book book;
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	
	private PageTurnerSpine spine;
	private Resource currentResource;
	/**
	 * False between onPageStarted and onPageFinished of a view. onPageFinished checks it before
	 * scaling.
	 */
	private boolean loadingFinished;
	/**
	 * When set, the next onPageFinished skips highlights and scaling and only clears the flag.
	 */
	private boolean redirect;
	private ReversedSeekBar progressBar;

	/**
	 * Href of the spine's TOC resource, recorded by loadFirstResource. Page turning moves past a
	 * spine item with this href.
	 */
	private String tocResourceHref;
	private LoadBookTask progressTask;
	private String title;
	private String productId;
    private int productIntId = 0;
    /**
     * While true, swipes and edge taps do not turn pages. It is changed through setWindowPopup.
     */
    private boolean windowPopup = false;
    /**
     * Last search results dialog. The search button and menu item reopen it instead of starting a
     * new search.
     */
    private AlertDialog searchDialog;
    /**
     * Result chosen from the search list. applySearchResultHighlight draws it after the next page
     * load and then clears it.
     */
    private FixedLayoutSearchTextTask.SearchResult searchResult;
    private String chapter;
    
    /**
     * Read from the intent. When true, pages named in encryptedFilesList are decrypted with cipher
     * before display.
     */
    private boolean encrypted;
    private SecretKeySpec keySpec;
    /**
     * AES cipher in decrypt mode. applyLicenceKey sets it up, and decryptFile and the search task
     * share it. It stays null for books loaded without a licence key.
     */
    private Cipher cipher;
    private byte[] password;
    /**
     * Paths of the encrypted entries, filled by GetEncryptedFilesListTask. isFileEncrypted
     * compares their last path segment with a view's chapter.
     */
    private List<String> encryptedFilesList;
    private GetEncryptedFilesListTask getEncryptedFilesListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fullscreen and remove window title
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title and fullscreen
		// settings come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.content);

		// initialiseView finds the views and configures both WebViews. It must run before any
		// loading method touches webView or webViewSecondPage.
		initialiseView();

        // The tracker stays null unless analytics is enabled and the network is up. Later
        // sendEvent calls repeat the same check before using it.
        if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
        	// Get the GoogleAnalytics singleton.
        	mGaInstance = GoogleAnalytics.getInstance(ContentViewActivity.this);
        	// Use the GoogleAnalytics singleton to get a Tracker.
        	mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
        }
        
		linksHistory = new ArrayList<Integer>();
        // The launching intent must carry an extras bundle. epub, productId and title are strings,
        // lastPageNumber and productIntId are ints, and encrypted is a boolean.
        fileName = this.getIntent().getExtras().getString("epub");
        resourceIndex = this.getIntent().getExtras().getInt("lastPageNumber");
        productId = this.getIntent().getExtras().getString("productId");
        title = this.getIntent().getExtras().getString("title");
        productIntId = this.getIntent().getExtras().getInt("productIntId");
        encrypted = this.getIntent().getExtras().getBoolean("encrypted");
        
        // An encrypted book needs a signed-in user. The dialog's OK button finishes the activity.
        if (encrypted && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			CharSequence message = getString(R.string.user_sign_in_encrypt);
			Dialog alert = new AlertDialog.Builder(this)
					.setTitle(message)
					.setNeutralButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			alert.show();			
		}
		
		// With a signed-in user, a stored licence key is applied at once. Otherwise GetLicenceKey
		// is started with this activity and the product id.
		if (encrypted && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			try {
				LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
				
				if (licenceKey != null) {
					applyLicenceKey(licenceKey);
				} else {
					final GetLicenceKey getLicenceKey = new GetLicenceKey(null, this, null, true);
					
					// From Honeycomb on, AsyncTask.execute runs tasks one after another. The
					// thread pool executor lets this task run beside other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productId);
					} else {
						getLicenceKey.execute(productId);
					}

					// The Handler is created on the UI thread, so the runnable runs there 20000 ms
					// later. It cancels the licence task only if the task's status is still
					// RUNNING.
					Handler handler = new Handler();
					 
					 handler.postDelayed(new Runnable() {
			
					    @Override
					    public void run() {

					        if(getLicenceKey.getStatus() == AsyncTask.Status.RUNNING){
					        	getLicenceKey.cancel(true);
					        }
					    }
					 }, 20000); 
				}			
			} catch (Exception exception) {
				// Errors are logged only when they carry a non-blank message. The same pattern is
				// used throughout this class.
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ViewPDFCtrlActivity", exception.getMessage());	
				}				
			}
		} else {
			// In every other case the book is loaded directly. No cipher has been created on this
			// path.
			loadEpub();
		}
	}
		
	/*
	 * Handle orientation change
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The platform calls this only when the activity handles orientation changes itself. The
		// existing layout is resized in place rather than rebuilt.
		super.onConfigurationChanged(newConfig);
		// Display width and height give the screen size after rotation, for example 800x1280 in
		// portrait and 1280x800 in landscape on the same device.
		Display mDisplay = getWindowManager().getDefaultDisplay();
		final int deviceHeight = mDisplay.getHeight();
		final int deviceWidth = mDisplay.getWidth();
		
		switch (newConfig.orientation)
	    {
	        case Configuration.ORIENTATION_PORTRAIT:
	        	
	        	// Portrait shows one page. The second view is hidden here and given zero size
	        	// below.
	        	webViewSecondPage.setVisibility(View.INVISIBLE);
	        	doublePage = false;
	        	
	        	// An index that is negative (a blank left page from double mode), or at or past
	        	// the last spine item, is reset to 0 and reloaded. Any other index keeps its
	        	// current content.
	        	if (resourceIndex < 0 || resourceIndex >= book.getSpine().size() - 1) {
		        	resourceIndex = 0;
		        	readTo(resourceIndex, false);
				}
	        	
				// The outer container, the two-way scroll holder and the page holder are all sized
				// to the full screen and pinned to the origin. This removes offsets and margins
				// left over from a landscape layout.
				android.widget.RelativeLayout.LayoutParams scrollVerticalParams = (android.widget.RelativeLayout.LayoutParams) scrollViewVertical.getLayoutParams();
				scrollVerticalParams.width = deviceWidth;
		        scrollVerticalParams.height = deviceHeight;
		        scrollVerticalParams.topMargin = 0;
				scrollVerticalParams.leftMargin = 0;
				scrollViewVertical.setLayoutParams(scrollVerticalParams);
				scrollViewVertical.setGravity(Gravity.CENTER);
				scrollViewVertical.setTop(0);
				scrollViewVertical.setLeft(0);
						
				android.widget.RelativeLayout.LayoutParams scrollParams = (android.widget.RelativeLayout.LayoutParams) webViewScrollHolder.getLayoutParams();
	     		scrollParams.width = deviceWidth;
	     		scrollParams.height = deviceHeight;
	     		scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				webViewScrollHolder.setLayoutParams(scrollParams);	     		
	     		
	     		android.widget.FrameLayout.LayoutParams paramsHolder = (android.widget.FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
	     		paramsHolder.gravity = Gravity.CENTER;
	     		paramsHolder.topMargin = 0;
	     		paramsHolder.leftMargin = 0;
	     		webViewHolder.setLayoutParams(paramsHolder);
	     		webViewHolder.setGravity(Gravity.CENTER);
	     		webViewHolder.setTop(0);
	     		webViewHolder.setLeft(0);

	     		// The single page takes the whole screen until scalePortrait recomputes its height
	     		// from the content ratio.
	     		android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) webView.getLayoutParams();
				params.width = deviceWidth;
				params.height = deviceHeight;
				webView.setLayoutParams(params);

				android.widget.LinearLayout.LayoutParams paramsSecondPage = (android.widget.LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
				paramsSecondPage.width = 0;
				paramsSecondPage.height = 0;
				webViewSecondPage.setLayoutParams(paramsSecondPage);

		   	    // setX and setY work through translation, so these calls clear any translation
		   	    // offset on the three containers.
		   	    scrollViewVertical.setX(0);
		   	    scrollViewVertical.setY(0);
				webViewScrollHolder.setX(0);
				webViewScrollHolder.setY(0);
				webViewHolder.setX(0);
				webViewHolder.setY(0);
		        
		        // scaleContent then fits the page to the screen width. If the content size is
		        // still unknown, it asks the page for it first.
		        scaleContent();
		        
	            break;
	        case Configuration.ORIENTATION_LANDSCAPE:

	        	// Landscape shows two facing pages. doublePage must be true before
	        	// alignPagesVersoRecto runs, because that method shifts an even index only when it
	        	// is set.
	        	webViewSecondPage.setVisibility(View.VISIBLE);
	        	doublePage = true;
        
	        	alignPagesVersoRecto();
	        	
				// The containers get the same full-screen sizing and origin as in portrait.
				android.widget.RelativeLayout.LayoutParams scrollVerticalParams1 = (android.widget.RelativeLayout.LayoutParams) scrollViewVertical.getLayoutParams();
				scrollVerticalParams1.width = deviceWidth;
		        scrollVerticalParams1.height = deviceHeight;
		        scrollVerticalParams1.topMargin = 0;
				scrollVerticalParams1.leftMargin = 0;
				scrollViewVertical.setLayoutParams(scrollVerticalParams1);
				scrollViewVertical.setGravity(Gravity.CENTER);
				scrollViewVertical.setTop(0);
				scrollViewVertical.setLeft(0);
						
				android.widget.RelativeLayout.LayoutParams scrollParams1 = (android.widget.RelativeLayout.LayoutParams) webViewScrollHolder.getLayoutParams();
	     		scrollParams1.width = deviceWidth;
	     		scrollParams1.height = deviceHeight;
	     		scrollParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
				webViewScrollHolder.setLayoutParams(scrollParams1);	     		
	     		
	     		// A fresh FrameLayout.LayoutParams replaces the holder's params, which drops any
	     		// margins left from portrait.
	     		android.widget.FrameLayout.LayoutParams paramsHolder1 = new android.widget.FrameLayout.LayoutParams(deviceWidth, deviceHeight);
	     		paramsHolder1.gravity = Gravity.CENTER;
	     		webViewHolder.setLayoutParams(paramsHolder1);
	     		webViewHolder.setGravity(Gravity.CENTER);
					
				android.widget.LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) webView.getLayoutParams();
				// Each page gets half the screen, for example 640 of 1280 pixels. scaleLandscape
				// later recomputes the widths from the content size.
				params1.width = deviceWidth / 2;
				params1.height = deviceHeight;
				webView.setLayoutParams(params1);

				android.widget.LinearLayout.LayoutParams paramsSecondPage1 = (android.widget.LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
				paramsSecondPage1.width = deviceWidth / 2;
				paramsSecondPage1.height = deviceHeight;
				webViewSecondPage.setLayoutParams(paramsSecondPage1);

		        scaleContent();
				// zoomContent runs after a short delay and zooms both views fully out.
				zoomContent();							
	            break;
	    }
	}	
	
	/*
	 * Apply the Licence Key
	 */
	public void applyLicenceKey(LicenceKey licenceKey) {
		
		try {					
			// The licence key bytes from EncryptionUtils become an AES key.
			// Cipher.getInstance("AES") uses the provider's default mode and padding for AES.
			password = EncryptionUtils.getEpubLicenceKey(licenceKey);
			keySpec = new SecretKeySpec(password, "AES");
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			
			// The encrypted file list is read only after the cipher is ready, and that task then
			// calls loadEpub. A failure above this line is logged and nothing further is started.
			this.loadEncryptedFilesList();
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}				
		}			
	}
	
	/*
	 * Load EPUBlib fixed layout encrypted files list
	 */
	public void loadEncryptedFilesList() {
		// A new task object is created on each call, because an AsyncTask instance can run only
		// once.
		getEncryptedFilesListTask = new GetEncryptedFilesListTask(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getEncryptedFilesListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getEncryptedFilesListTask.execute();
		}
	}	
	
	/*
	 * Async task to get the EPUBlib fixed layout encrypted file list.
	 */
	public class GetEncryptedFilesListTask extends AsyncTask<Void, Void, List<String>> {
		/**
		 * Progress dialog shown from onPreExecute and dismissed in onPostExecute.
		 */
		private LannelorProgressDialog progress;
		private ContentViewActivity activity;
		
		public GetEncryptedFilesListTask(ContentViewActivity contentActivity) {
			this.activity = contentActivity;
		}
		
		@Override
		public void onPreExecute() {
			this.progress = LannelorProgressDialog.show(activity, null, null, true, false);
		}

		@Override
		public List<String> doInBackground(Void... unused) {
			List<String> encryptedFilesListFixedLayout = null;
			
			try {
				EpubReader epubReader = new EpubReader();
				// Reads the list of encrypted entries from the book at fileName. On failure the
				// result is null, and isFileEncrypted then reports false for every page.
				encryptedFilesListFixedLayout = epubReader.getEncryptedFilesListFixedLayout(fileName, "UTF-8");
			} catch (Exception exception) {
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ContentViewActivity", exception.getMessage());	
				}
			}
			
			return encryptedFilesListFixedLayout;
		}
		
		@Override
		public void onPostExecute(final List<String> encryptedFilesList) {
			super.onPreExecute();
			
			try {
				// The list must be stored before loadEpub runs, because page loading calls
				// isFileEncrypted straight away.
				this.activity.setEncryptedFilesList(encryptedFilesList);
				progress.dismiss();
				this.activity.loadEpub();				
			} catch (Exception exception) {
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ContentViewActivity", exception.getMessage());	
				}
			}
		}			
	}	
	
	/*
	 * Load the epub, from the cache or from file.
	 */
	public void loadEpub() {
		
		// Highlights are fetched only for a signed-in user. Otherwise the field keeps its previous
		// value.
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
		}
        
        // Books are cached by productId, so reopening the same product skips unzipping and
        // parsing.
        book = CacheManager.cacheManager().getFromCache(productId);
        
        if (book == null) {
        	
        	// On a cache miss, a path containing .epub is unzipped next to itself, for example
        	// /b/x.epub into /b/x, and fileName then points at that directory. doUnzip does
        	// nothing if the directory already exists.
        	if (StringUtils.contains(fileName, ".epub")) {
        		try {
        			this.doUnzip(fileName, fileName.substring(0, fileName.lastIndexOf(".epub")));
        			fileName = fileName.substring(0, fileName.lastIndexOf(".epub"));
        		} catch (Exception exception) {
        			if (!StringUtils.isBlank(exception.getMessage())) {
        				Log.e("ContentViewActivity", exception.getMessage());	
        			}                                  
        		}
        	}
        	
        	progressTask = new LoadBookTask(this, fileName);
		
			// Starting the task is posted to the UI thread, where AsyncTask must be executed.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    		progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    	} else {
			    		progressTask.execute();
			    	}
			    }
			});
        } else {
        	 // On a cache hit, the spine is rebuilt and the content directory is derived by
        	 // replacing .epub with a slash (/b/x.epub becomes /b/x/). getResourcePath then
        	 // narrows it, and the first pages load straight away.
        	 spine = new PageTurnerSpine(book);
        	 fileDir = fileName.replace(".epub", "/");
 	    	 fileDir = getResourcePath(fileDir);
 	    	 loadFirstResource();
        }
	}
	
	/*
	 * Check if a file is encrypted
	 */
	public boolean isFileEncrypted(final BTWebView webView) {
		
		// Matching uses file names only. Each listed path is cut to its last segment, for example
		// OEBPS/Text/p1.xhtml becomes p1.xhtml, and compared with the view's chapter. Callers
		// therefore set the chapter before calling this.
		boolean encryptedMatch = false;
		
		// An unencrypted book, or a null list, gives false without any comparison.
		if (encrypted) {
			if (encryptedFilesList != null) {
				for (String filePath:encryptedFilesList) {

					if (StringUtils.contains(filePath, "/")) {
						final String chapter = StringUtils.substringAfterLast(filePath, "/");
						
						if (StringUtils.equals(chapter, webView.getChapter())) {
							encryptedMatch = true;
							break;
						}
					} else {
						if (StringUtils.equals(filePath, webView.getChapter())) {
							encryptedMatch = true;
							break;
						}						
					}			
				}
			}			
		}
		
		return encryptedMatch;
	}
	
	/*
	 * Decrypt an epub file
	 */
	public String decryptFile(byte[] file) {
		String s = null;
		
		try {
			// doFinal decrypts the whole resource in one call and returns the cipher to its
			// initialised state, so the same instance can decrypt the next page.
			file = cipher.doFinal(file);
			s = new String(file, "UTF-8");
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}            
		}
		
		// Returns null when decryption or decoding fails.
		return s;
	}
	
	/*
	 * Initialise the WebView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    private void initialiseWebView(final BTWebView webView, final boolean isSecondPage) {
    	
		// Both page views get the same settings. Only the isSecondPage flag differs.
		WebSettings settings = webView.getSettings();
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// From Honeycomb on, zoom is enabled with hidden on-screen controls and a wide viewport,
		// so the page's viewport meta is honoured. Older versions turn zoom off.
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setSupportZoom(true);        
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setDefaultZoom(ZoomDensity.FAR);
			settings.setUseWideViewPort(true);			
		} else {
			settings.setSupportZoom(false);
			settings.setUseWideViewPort(false);
			settings.setBuiltInZoomControls(false);
		}
		// Overview mode starts the page zoomed out to fit its width.
		settings.setLoadWithOverviewMode(true);
		settings.setPluginState(PluginState.ON);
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
		// LOAD_CACHE_ELSE_NETWORK uses cached resources whenever they exist, regardless of their
		// expiry.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			// These switches let pages loaded from a file base URL read other file URLs from
			// script. They exist from Jelly Bean on.
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		} 
		
	    // Above Honeycomb the view is drawn in software.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
           webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    } 
		
		// The second-page flag is what applyHighlights and applySearchResultHighlight use to
		// choose which view to script.
		webView.setSecondPage(isSecondPage);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);    
	
		// Register the interface to allow us to get the content dimensions
		webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

		webView.setDrawingCacheEnabled(false);
		webView.setWebViewClient(new WebViewClient() {        	

    		@Override
    		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

    			return super.shouldInterceptRequest(view, url);
    		}
        	
	    	@Override
	    	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	    		super.onScaleChanged(view, oldScale, newScale);
	    		// Whichever view changes zoom, the new scale is recorded on both views so they
	    		// stay in step.
	    		ContentViewActivity.this.webView.setmCurrentScale(newScale);
	    		webViewSecondPage.setmCurrentScale(newScale);
	    		view.invalidate();
	    	}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean handled = true;
                // Internal .xhtml links jump to the first spine item whose href contains the URL,
                // or is contained in it, and push the current index onto linksHistory. With no
                // match nothing happens.
                if (StringUtils.containsIgnoreCase(url, ".xhtml")) {
                	for(int i = 0; i < book.getSpine().size(); i++){
                		if (StringUtils.containsIgnoreCase(book.getSpine().getResource(i).getHref(), url) || 
                				StringUtils.containsIgnoreCase(url, book.getSpine().getResource(i).getHref())) {
                    		readTo(book.getSpine().getResource(i), i, true);
                            break;
                		}
                	}
                } else if (StringUtils.contains(url, "highlight-")) {
                	
                	// Highlight links carry the highlight id after the last highlight- marker, for
                	// example ...highlight-42 gives 42. They open the view's context menu for that
                	// highlight.
                	String highlightId = StringUtils.substringAfterLast(url, "highlight-");
                	((BTWebView) view).showContextMenu(null, true, highlightId);
                } else {               
                	// The open_links_in_app string resource sets the link policy. Any value other
                	// than true (ignoring case) parses as false.
                	final boolean openLinksInApp = Boolean.parseBoolean(getString(R.string.open_links_in_app));

                	if(openLinksInApp) {
    					final String http = "http://";
    					final String https = "https://";

    					// Plain http links open in ViewEmbeddedWebPageActivity, with the URL under
    					// the extra key shown and request code 5.
    					if(StringUtils.contains(url, http)){
    						// http

    						Intent myIntent = new Intent(ContentViewActivity.this, ViewEmbeddedWebPageActivity.class);
    						Bundle bundle = new Bundle();
    						bundle.putString("za.co.lannelor.FileOpenWebPage", url);
    						myIntent.putExtras(bundle);
    						setResult(RESULT_OK, myIntent);
    						startActivityForResult(myIntent, 5);
    					} else if(StringUtils.contains(url, https)){
    						//https
    						// Otherwise allow the OS to handle it

    						final Uri uri = Uri.parse(url);
    						// https links go to whichever app handles ACTION_VIEW for that URI.
    						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    						startActivity(intent);
    					} else {
    						handled = false;
    					}
    				} else {		                
    					// With in-app links off, every remaining URL goes to an external viewer
    					// through ACTION_VIEW.
    					final Uri uri = Uri.parse(url);
    					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    					startActivity(intent);
    				}
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {	
            	
            	// Either view finishing draws stored highlights and the pending search hit on both
            	// views, so a page that finished earlier is drawn again.
            	if (!redirect) {
                	loadingFinished = true;
                    ((BTWebView) view).hideCursor();
                    
                    applyHighlights(ContentViewActivity.this.webView); 
                    applyHighlights(webViewSecondPage);  
                    applySearchResultHighlight(ContentViewActivity.this.webView);                    
                    applySearchResultHighlight(webViewSecondPage);
                    
            	}
            	
            	// Scaling waits until the load completes, when the page's layout and injected
            	// scripts exist. In landscape both pages are then zoomed fully out.
            	if (loadingFinished && !redirect) {
                    scaleContent();
                    
            		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	zoomContent();
            		} 
            	} else {
            		// A finish during a redirect only consumes the flag and leaves scaling to the
            		// next finish.
            		redirect = false;
            	}
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {	

            	// Clearing the flag marks the view as loading until onPageFinished.
            	loadingFinished = false;
            }
        });

	  webChromeClient = new WebChromeClient() {
			
			 private View mVideoProgressView;
			 private Bitmap mDefaultVideoPoster;
	  		
	         @Override
	         public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	           // Returning false lets the WebView show its default alert dialog.
	           return false;
	         }

	         @Override
	         public void onShowCustomView(View view, CustomViewCallback callback) {
	        	 	// Fullscreen video replaces both pages with the custom view placed in
	        	 	// mCustomViewContainer.
	        	 	ContentViewActivity.this.webView.setVisibility(View.GONE);
	        	 	webViewSecondPage.setVisibility(View.GONE);
	        	 	
	                 // if a view already exists then immediately terminate the new one
	                 if (mCustomView != null) {
	                     // Only one custom view can be shown. A second request is refused at once
	                     // through its own callback.
	                     callback.onCustomViewHidden();
	                     return;
	                 }

	                 mCustomViewContainer.addView(view);
	                 mCustomView = view;
	                 mCustomViewCallback = callback;
	                 mCustomViewContainer.setVisibility(View.VISIBLE);
	         } 

	         @Override
	         public void onHideCustomView() {
	        	 // Nothing happens when no custom view is showing. Otherwise the view is removed,
	        	 // the WebView is told it is hidden, and both pages are shown again.
	        	 if (mCustomView == null)
	        	 			return;
		           	// Hide the custom view.
		           	mCustomView.setVisibility(View.GONE);
		           	// Remove the custom view from its container.
		           	mCustomViewContainer.removeView(mCustomView);
		           	mCustomView = null;
		           	mCustomViewContainer.setVisibility(View.GONE);
		           	mCustomViewCallback.onCustomViewHidden();
		           	// Show the content view.
		           	ContentViewActivity.this.webView.setVisibility(View.VISIBLE);
		   	        webViewSecondPage.setVisibility(View.VISIBLE);		   	        
	         }
	         
			@Override
			public Bitmap getDefaultVideoPoster() {
				// The poster bitmap and the progress view are created on first use and reused for
				// later videos.
				if (mDefaultVideoPoster == null) {
					mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(),R.drawable.default_video_poster);
				}
				return mDefaultVideoPoster;
			}	         
	         
			 @Override
			 public View getVideoLoadingProgressView() {
		
			    if (mVideoProgressView == null) {
			        LayoutInflater inflater = LayoutInflater.from(ContentViewActivity.this);
			        mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
			    }
			    return mVideoProgressView;
			 }
	         
			 @Override
			 public void onProgressChanged(WebView view, int newProgress) {
			   // Window progress runs from 0 to 10000, so the WebView's percentage is multiplied
			   // by 100, for example 45 becomes 4500.
			   ContentViewActivity.this.getWindow().setFeatureInt(
			           Window.FEATURE_PROGRESS, newProgress*100);

			 }
			 
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

				return super.onConsoleMessage(consoleMessage);
			}	 
			 
		};
      	webView.setWebChromeClient(webChromeClient);
      	// Each view starts on the screen-sized blank page from getBlankHtml before any book page
      	// is loaded.
      	webView.loadDataWithBaseURL("fake-url", getBlankHtml(), "text/html", "UTF-8", null);
      
    }

	/*
	 * Setup the views and listeners.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initialiseView() {
        // setup(this) gives each BTWebView a reference to this activity before initialiseWebView
        // configures it.
        this.webView = (BTWebView) findViewById(R.id.webview);  
        webView.setup(this);
        this.webViewSecondPage = (BTWebView) findViewById(R.id.webviewSecondPage);  
        webViewSecondPage.setup(this);
        initialiseWebView(webView, false);
        initialiseWebView(webViewSecondPage, true);
    	mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
    	titleBarLayout = (RelativeLayout) findViewById(R.id.myTitleBarLayout);
    	customMenuLayout = (RelativeLayout) findViewById(R.id.customMenuLayout);
    	webViewHolder = (ScaleLinearLayout) findViewById(R.id.webViewHolder);
		// ScaleLinearLayout also receives the activity through setup.
		webViewHolder.setup(this);
		webViewScrollHolder = (TwoDScrollView) findViewById(R.id.webViewScrollHolder);
		scrollViewVertical = (RelativeLayout) findViewById(R.id.scrollViewVertical);
		customMenuFontLayout = (RelativeLayout) findViewById(R.id.customMenuFontLayout);
    	innerContent = (RelativeLayout) findViewById(R.id.content);
    	progressBar = (ReversedSeekBar) findViewById(R.id.titleProgress);
        showToc = (Button) findViewById(R.id.fixed_toc);
        searchText = (Button) findViewById(R.id.fixed_text_search);
        toggleBookmark = (Button) findViewById(R.id.fixed_bookmark);
        takeScreenshot = (Button) findViewById(R.id.fixed_screenshot);
        backToLibrary = (Button) findViewById(R.id.fixed_library);
	   		
	    // Above Honeycomb the containers draw in software, like the WebViews. setWebViewLayerType
	    // can later switch all five views.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
	       scrollViewVertical.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		   webViewScrollHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		   webViewHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    } 	   
	   
		scrollViewVertical.setDrawingCacheEnabled(false);
		webViewScrollHolder.setDrawingCacheEnabled(false);
		webViewHolder.setDrawingCacheEnabled(false);
	    
        // Hiding a button sets its width to 0 as well as making it invisible, so its
        // RelativeLayout neighbours close the gap. INVISIBLE alone would keep the space.
        if (!LannelorApplication.getInstance().isEmailingScreenshotsEnabled()) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)takeScreenshot.getLayoutParams();
    		params.width = 0;
    		takeScreenshot.setLayoutParams(params);  
    		takeScreenshot.setVisibility(View.INVISIBLE);
        } 
        
   		// The scroll holder keeps a reference to this activity.
   		webViewScrollHolder.setContentViewActivity(this);
   		
        // Bookmarks need both a signed-in user and the enableHighlightsAndNotes resource set to
        // true.
        final boolean enableHighlightsAndNotes = Boolean.parseBoolean(LannelorApplication.getInstance().getApplicationContext().getString(R.string.enableHighlightsAndNotes));
        
        if (!LannelorApplication.getInstance().getUserManager().isUserSignedIn() || !enableHighlightsAndNotes) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toggleBookmark.getLayoutParams();
    		params.width = 0;
    		toggleBookmark.setLayoutParams(params);  
    		toggleBookmark.setVisibility(View.INVISIBLE);
        }
        
		showToc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        
				// Requests a sync of highlights and bookmarks for this product, then reads the
				// bookmarks from local storage. It then opens the tabbed contents dialog with the
				// flattened TOC, the current highlights and the bookmarks.
				LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
				LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);
				List<LannelorBookmark> bookmarks = LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false);
				List<TocEntry> tocList = getTableOfContents();
	            
				ContentsTabbedDialog contentsTabbedDialog = new ContentsTabbedDialog(ContentViewActivity.this);
	            contentsTabbedDialog.init(ContentViewActivity.this, null, null, tocList, null, highlights, bookmarks, null);
	            contentsTabbedDialog.show();
			}
		});
		
		searchText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		          // An earlier results dialog is reopened. A fresh search starts only when none
		          // exists.
		          if (searchDialog != null) {
		        	  searchDialog.show();
		          } else {
		        	  onSearchClick();
		          }
			}
		});		

		toggleBookmark.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleBookmark();
			}
		});		
		
		takeScreenshot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	
		    	// The title bar and menu are hidden before webViewHolder is captured with the book
		    	// title.
		    	if (titleBarLayout.getVisibility() == View.VISIBLE) {
		    		titleBarLayout.setVisibility(View.GONE);
		    		customMenuLayout.setVisibility(View.GONE);
		    	}
		    	LannelorScreenshot.takeScreenshot(webViewHolder, ContentViewActivity.this, title);	
			}
		});	 
		
		backToLibrary.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
				
		progressBar.setFocusable(true);
		progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	
			// Spine index picked while dragging. It is applied only when the touch is released, so
			// dragging itself loads no pages.
			private int seekValue;
			
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        	// Loads the picked spine item without adding to linksHistory.
	        	readTo(book.getSpine().getResource(seekValue), seekValue, false);
	        }
	
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        	
	        }
	
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	
	            // Only user drags change the target. The percentage maps onto indices 0 to size-1:
	            // 50% of a 21-item spine gives 50/100*20 = 10.
	            if (fromUser) {
	            	Double val = (double)progress / 100 * (book.getSpine().size() -1);
	            	seekValue = val.intValue();
	            }
	        }
	    });
		
	}
	
	/*
	 * Zoom out two page spine
	 */
	private void zoomContent() {
		// The runnable is posted with a 100 ms delay on the UI thread's looper.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  
      	    // Both views restart at 100% scale before being zoomed out.
      	    webView.setInitialScale(100);
      	    webViewSecondPage.setInitialScale(100);
        	  
              // zoomOut returns false once a view cannot zoom out any further, which ends each
              // loop.
              do {
                    LOG.debug("Zooming page 1 out...");

                  } while (webView.zoomOut());
              
              do {
                      LOG.debug("Zooming page 2 out...");
                  } while (webViewSecondPage.zoomOut());
          }
      }, 100);		
	}
	
	public void scaleContent() {
		// A factor of 1 scales to the fitted, unzoomed size.
		scaleContent(1);
	}
	
	/*
	 * Scale the content to fit vertically.
	 */
	public void scaleContent(float currentScale) {

		// Orientation chooses the layout: one full-width page in portrait, two facing pages in
		// landscape. Other orientation values do nothing.
		int orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			scalePortrait(currentScale);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scaleLandscape(currentScale);
		}	
	}
	
	/*
	 * Scale the content to fit vertically. Portrait.
	 */
	private void scalePortrait(float currentScale) {
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
     	int deviceWidth = mDisplay.getWidth();
     	int deviceHeight = mDisplay.getHeight();
        
        // Both sizes at 0 means no usable viewport meta was found. The page is then asked for its
        // html scroll size through the HTMLOUT bridge, and the height callback calls scaleContent
        // again.
        if (webViewContentHeight == 0 && webViewContentWidth == 0) {
		
	        // Get the content height 
	        webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(" + "document.getElementsByTagName('html')[0].scrollWidth);");
	        webView.loadUrl("javascript:window.HTMLOUT.getContentHeight(" + "document.getElementsByTagName('html')[0].scrollHeight);");
        }

        // Scaled again once the page reports its size (JavaScriptInterface)
        if (webViewContentHeight == 0 && webViewContentWidth == 0) { return; }        
		
     	android.widget.FrameLayout.LayoutParams paramsHolder = (android.widget.FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
        paramsHolder.width = deviceWidth;
        paramsHolder.height = deviceHeight;
        webViewHolder.setLayoutParams(paramsHolder);
        webViewHolder.setGravity(Gravity.CENTER);

	    // Width is fitted to the screen and height follows the content ratio. A 600x900 page on an
	    // 800x1280 screen gives ratio 800/600 = 1.333 and height 900*1.333 = 1200.
	    double ratio = (Double.valueOf(deviceWidth) / Double.valueOf(webViewContentWidth));
		  
		double webViewHeight = Double.valueOf(webViewContentHeight) * ratio;
		  
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);	
		params.gravity = Gravity.CENTER;

       	// The view is screen-wide and as tall as the scaled content. currentScale is not used in
       	// portrait.
       	params.height = (int) webViewHeight;
    	webView.setLayoutParams(params);
        
		android.widget.LinearLayout.LayoutParams paramsSecondPage = new android.widget.LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);	
		paramsSecondPage.gravity = Gravity.CENTER;
		// The second page is collapsed to 0x0 in portrait.
		paramsSecondPage.height = 0;
		paramsSecondPage.width = 0;
		webViewSecondPage.setLayoutParams(paramsSecondPage);		
	}
	
	/*
	 * Scale the content to fit vertically. Landscape.
	 */
	private void scaleLandscape(float currentScale) {
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
     	int deviceWidth = mDisplay.getWidth();
     	int deviceHeight = mDisplay.getHeight();
		
     	// The holder's current width shows how far the pair has been zoomed.
     	android.widget.FrameLayout.LayoutParams paramsHolderTemp = (android.widget.FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
	    int tempWidth = paramsHolderTemp.width;
	    
	    // Enlarging stops once the holder is at least five times the screen width. With integer
	    // division, 6400/1280 = 5 passes the > 4 test while 6399/1280 = 4 does not.
	    if (currentScale > 1 && (tempWidth / deviceWidth) > 4) {
	    	
	    } else {
				
	        if (webViewContentHeight == 0 && webViewContentWidth == 0) {
			
		        // Get the content height 
		        webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(" + "document.getElementsByTagName('html')[0].scrollWidth);");
		        webView.loadUrl("javascript:window.HTMLOUT.getContentHeight(" + "document.getElementsByTagName('html')[0].scrollHeight);");
	        }
	
	        // Scaled again once the page reports its size (JavaScriptInterface)
	        if (webViewContentHeight == 0 && webViewContentWidth == 0) { return; } 
	
		    // Worked example on a 1280x800 screen with a 600x900 page: ratio1 = 1280/600 = 2.133,
		    // webViewHeight1 = 1920, widthHeightRatio = 1280/1920 = 0.667.
		    double ratio1 = (Double.valueOf(deviceWidth) / Double.valueOf(webViewContentWidth));
			  
			double webViewHeight1 = Double.valueOf(webViewContentHeight) * ratio1;
			  
			double widthHeightRatio = (Double.valueOf(deviceWidth) / webViewHeight1);
			  
			// params starts with the view's current height. The width and height rules below read
			// that value before replacing it.
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);	
		
			// With no fixed width yet, the page fits the screen height: min(1920, 800) * 0.667 =
			// 533 px in the example. Otherwise the width is the current height times the ratio and
			// currentScale, but never less than that fitted width.
			if (webView.getLayoutParams().width <= 0) {
				params.width = (int) Math.round((Math.min(webViewHeight1, deviceHeight) * widthHeightRatio));
			} else {
				params.width = (int) Math.round(params.height * widthHeightRatio * currentScale);
				if (params.width < Math.round((Math.min(webViewHeight1, deviceHeight) * widthHeightRatio))) {
					params.width = (int) Math.round((Math.min(webViewHeight1, deviceHeight) * widthHeightRatio));
				}
			}    			
			
			// Height is min(content height, screen height) on first sizing. After that it is the
			// current height times currentScale, set back to the fitted height whenever the result
			// drops below the screen height.
			if (webView.getLayoutParams().height <= 0) {
				params.height = (int) Math.round((Math.min(webViewHeight1, deviceHeight)));
			} else {
				params.height = Math.round(params.height * currentScale);
				if (params.height < deviceHeight) {
					params.height = (int) Math.round((Math.min(webViewHeight1, deviceHeight)));		
				}
			}

			params.gravity = Gravity.CENTER;
	       	webView.setLayoutParams(params);
			
	        // The right page is sized the same way from its own content size, which the
	        // getContentSecondPage bridge methods report.
	        if (webViewSecondPageContentHeight == 0 && webViewSecondPageContentWidth == 0) {
				
		        // Get the content height 
	        	webViewSecondPage.loadUrl("javascript:window.HTMLOUT.getContentSecondPageWidth(" + "document.getElementsByTagName('html')[0].scrollWidth);");
	        	webViewSecondPage.loadUrl("javascript:window.HTMLOUT.getContentSecondPageHeight(" + "document.getElementsByTagName('html')[0].scrollHeight);");
	        }		
	        
	        // Scaled again once the page reports its size (JavaScriptInterface)
	        if (webViewSecondPageContentHeight == 0 && webViewSecondPageContentWidth == 0) { return; }
	        
		    double ratio2 = (Double.valueOf(deviceWidth) / Double.valueOf(webViewSecondPageContentWidth));
			  
			double webViewHeight2 = Double.valueOf(webViewSecondPageContentHeight) * ratio2;
	
			double widthHeightRatio2 = (Double.valueOf(deviceWidth) / webViewHeight2);
			  
			android.widget.LinearLayout.LayoutParams paramsSecondPage = new android.widget.LinearLayout.LayoutParams(deviceWidth, webViewSecondPage.getLayoutParams().height);
			
			if (webViewSecondPage.getLayoutParams().width <= 0) {
				paramsSecondPage.width = (int) Math.round((Math.min(webViewHeight2, deviceHeight) * widthHeightRatio2));
			} else {
				paramsSecondPage.width = (int) Math.round(paramsSecondPage.height * widthHeightRatio2 * currentScale);
				if (paramsSecondPage.width < Math.round((Math.min(webViewHeight2, deviceHeight) * widthHeightRatio2))) {
					paramsSecondPage.width = (int) Math.round((Math.min(webViewHeight2, deviceHeight) * widthHeightRatio2));
				}
			}    			
			
			if (webViewSecondPage.getLayoutParams().height <= 0) {
				paramsSecondPage.height = (int) Math.round((Math.min(webViewHeight2, deviceHeight)));
			} else {
				paramsSecondPage.height = Math.round(paramsSecondPage.height * currentScale);
				if (paramsSecondPage.height < deviceHeight) {
					paramsSecondPage.height = (int) Math.round((Math.min(webViewHeight2, deviceHeight)));				}
			}

			paramsSecondPage.gravity = Gravity.CENTER;
			webViewSecondPage.setLayoutParams(paramsSecondPage);
			
	     	android.widget.FrameLayout.LayoutParams paramsHolder = (android.widget.FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
			
			// The holder spans both pages and is at least the screen size. For example, 533 + 533
			// = 1066 is raised to 1280. A negative value (MATCH_PARENT or WRAP_CONTENT) becomes
			// the screen size.
			if (paramsHolder.width < 0) {
				paramsHolder.width = deviceWidth;
			} else {
				paramsHolder.width = params.width + paramsSecondPage.width; 
				if (paramsHolder.width < deviceWidth) {
					paramsHolder.width = deviceWidth;
				}
			}
			
			if (paramsHolder.height < 0) {
	     		paramsHolder.height = deviceHeight;
			} else {
				// Holder height follows the first page only, with the screen height as the
				// minimum.
				paramsHolder.height = params.height;
				if (paramsHolder.height < deviceHeight) {
		     		paramsHolder.height = deviceHeight;	
				}
			}
			
			webViewHolder.setLayoutParams(paramsHolder);
	        webViewHolder.setGravity(Gravity.CENTER);
	    }
	}
	
	/*
	 * Get the resource path for the add on (resources).
	 */
	public String getResourcePath(String fileDir) {

        // Returns fileDir plus the first subdirectory other than META-INF, in listFiles order,
        // with a trailing slash: /b/x/ with OEBPS inside gives /b/x//OEBPS/. The input comes back
        // unchanged when the directory is missing or has no other subfolder.
        File homeDir = new File(fileDir);
        
        if (homeDir.exists()) {
        	
        	for (File file:homeDir.listFiles()) {
    			
    			if (file.isDirectory() && !StringUtils.equalsIgnoreCase(file.getName(), "META-INF")) {
    				fileDir = fileDir + "/" + file.getName() + "/";
    		        
        			break;
    			}
    		}        	
        }
		
		return fileDir;
	}	
	
	/*
	 * Getters and setters.
	 */
	public String getFileDir() {
		return fileDir;
	}	

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}	

	/*
	 * Method to unzip the add on (resources).
	 */
	private void doUnzip(String inputZip, String destinationDirectory)  throws IOException {
		try {
			int BUFFER = 4096;

			List<String> zipFiles = new ArrayList<String>();
			File sourceZipFile = new File(inputZip);
			File unzipDestinationDirectory = new File(destinationDirectory);
			
			// Extraction runs only when the destination does not exist yet, so a directory from an
			// earlier run is reused as it is.
			if (!unzipDestinationDirectory.exists()) {
				unzipDestinationDirectory.mkdir();
				
				ZipFile zipFile;
				// Open Zip file for reading
				zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
			
				// Create an enumeration of the entries in the zip file
				Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
				// The canonical destination with a trailing separator is the prefix every
				// extracted file must start with.
				String destinationRoot = unzipDestinationDirectory.getCanonicalPath() + File.separator;
			
				// Process each entry
				while (zipFileEntries.hasMoreElements()) {
					// grab a zip file entry
					ZipEntry entry = zipFileEntries.nextElement();
					String currentEntry = entry.getName();
					File destFile = new File(unzipDestinationDirectory, currentEntry);
					// Entries whose canonical path falls outside the destination, such as names
					// containing ../, are skipped.
					if (!destFile.getCanonicalPath().startsWith(destinationRoot)) {
						continue;
					}
					// Nested .zip entries are remembered and unpacked after the outer archive is
					// closed.
					if (currentEntry.endsWith(".zip")) {
						zipFiles.add(destFile.getAbsolutePath());
					}
					// grab file's parent directory structure
					File destinationParent = destFile.getParentFile();
					
					// create the parent directory structure if needed
					destinationParent.mkdirs();
			
					// Directory entries need only the mkdirs above. File entries are copied in
					// 4096-byte chunks.
					if (!entry.isDirectory()) {

					BufferedInputStream is = new BufferedInputStream(zipFile
					.getInputStream(entry));
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER];
			
					// write the current file to disk
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
					BUFFER);
			
					// read and write until last byte is encountered
					while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
					}
				}
			
				zipFile.close();
				
				// Each nested archive is unpacked by a recursive call into a directory named after
				// it without the .zip.
				for (Iterator<String> iter = zipFiles.iterator(); iter.hasNext(); ) {
					String zipName = iter.next();
					doUnzip(
						zipName,
						destinationDirectory + File.separatorChar
							+ zipName.substring(0, zipName.lastIndexOf(".zip")));
				}
			}	
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}			
			// Failures are caught here and reported with a toast, so callers do not receive the
			// exception.
			Toast.makeText(this, "Something has gone wrong. Please check storage space.", Toast.LENGTH_LONG).show();
		}
	 }

	/*
	 * Method to copy the text selection files to 
	 * the add on (resources) folder.
	 */
	public void copyTextSelectionFiles(final String destinationDirectory) {
		// Make directories
		File fileDir = new File(destinationDirectory, "textjs");
		// Creates textjs and textcss under the content directory. appendJavascript links every
		// page to files in these two folders.
		fileDir.mkdir();

		AssetManager assetManager = getAssets();
		String[] files = null;

		try {
			// list("") returns the names at the root of the app's assets. Every name containing
			// .js is copied into textjs.
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}

		for(String filename : files) {
			if (StringUtils.contains(filename,".js")) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(filename);
					File outFile = new File(fileDir, filename);
					out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} catch(IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			}
		}

		fileDir = new File(destinationDirectory, "textcss");
		fileDir.mkdir();

		files = null;

		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}

		for(String filename : files) {
			// Names containing .css or .png go into textcss. FileOutputStream overwrites any copy
			// from an earlier open.
			if (StringUtils.contains(filename,".css") || StringUtils.contains(filename,".png")) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(filename);
					File outFile = new File(fileDir, filename);
					out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} catch(IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			}
		}
	}
	
	/*
	 * Copy an input stream to an output stream.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
		// caller closes them.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}	

	/**
	 * The BookViewListener callbacks below with empty bodies have no effect in this activity.
	 */
	@Override
	public void bookOpened(Book book) {
	}

	@Override
	public void readingFile() {
	}

	@Override
	public void renderingText() {
	}

	@Override
	public void errorOnBookOpening(String errorMessage) {
	}

	@Override
	public void parseEntryStart(int entry) {
	}

	@Override
	public void parseEntryComplete(int entry, String name) {
	}

	/*
	 * Update the progress bar.
	 */
	@Override
	public void progressUpdate(int progressPercentage, int pageNumber,
			int totalPages) {
		// Values outside 0 to 100 are ignored. The maximum is set to 100 after the progress is
		// applied.
		if(progressPercentage >= 0 && progressPercentage <= 100) {
			progressBar.setProgress(progressPercentage);
			progressBar.setMax(100);
		}
	}

	@Override
	public void onWordLongPressed(CharSequence word) {

	}

	@Override
	public boolean onSwipeUp() {
		// Returning false leaves vertical swipes unhandled.
		return false;
	}

	@Override
	public boolean onSwipeDown() {
		return false;
	}

	/*
	 * Handle swipe left
	 */
	@Override
	public boolean onSwipeLeft() {
		boolean handled = false;

		// Pages do not turn while either view is scrolling or a popup window is open.
		if(!webView.ismScrolling() && !webViewSecondPage.ismScrolling() && !windowPopup) {
			webView.hideCursor();
			webViewSecondPage.hideCursor();
		        
			// If the page still reaches more than 5 px past the right edge, the swipe is left to
			// scrolling. For example, scrollX 0, width 640 and content 800 at scale 1 give 0 + 640
			// - 800 = -160.
			if (webView.getScrollX() + webView.getWidth() -
			         Math.floor(webViewContentWidth
			                 * webView.getScale()) < -5) {
			 
			} else {
				if (resourceIndex < book.getSpine().size() - 1) {
					clearWebView();
					clearWebViewSecondPage();
				}
				
				// In left-to-right books a left swipe goes forward. Right-to-left spines reverse
				// the direction.
				if (!spine.isRightToLeft()) {
					readForward();
				} else {
					readBackward();
				}
	
				handled = true;
			}
		}

		return handled;
	}

	/*
	 * Handle swipe right
	 */
	@Override
	public boolean onSwipeRight() {
		boolean handled = false;

		if(!webView.ismScrolling() && !webViewSecondPage.ismScrolling() && !windowPopup) {	
			webView.hideCursor();
			webViewSecondPage.hideCursor();
		
			// In double-page mode the holder's horizontal scroll decides. At 0 or less it is at
			// its left edge and the page turns.
			if (doublePage) {
				
				if (webViewHolder.getScrollX() <= 0) {
					if (resourceIndex > 0) {
						clearWebView();
						clearWebViewSecondPage();
					}
					
					if (!spine.isRightToLeft()) {
						readBackward();
					} else {
						readForward();
					}
						
					handled = true;			
				}	
			} else {
				
				// In single-page mode both views must be scrolled to their left edge before the
				// page turns.
				if (webView.getScrollX() <= 0 && webViewSecondPage.getScrollX() <= 0) {
					if (resourceIndex > 0) {
						clearWebView();
						clearWebViewSecondPage();
					}
					
					if (!spine.isRightToLeft()) {
						readBackward();
					} else {
						readForward();
					}
						
					handled = true;			
				}	
			}
		}

		return handled;
	}

	/*
	 * Swipe right
	 */
	@Override
	public boolean onTapLeftEdge() {

		// A tap on the left edge behaves like a right swipe.
		return onSwipeRight();
	}

	/*
	 * Swipe left
	 */
	@Override
	public boolean onTapRightEdge() {

		// A tap on the right edge behaves like a left swipe.
		return onSwipeLeft();
	}

	@Override
	public boolean onTapTopEdge() {
		// Returning true consumes top and bottom taps and edge slides without doing anything.
		return true;
	}

	@Override
	public boolean onTapBottomEdge() {

		return true;
	}

	@Override
	public boolean onLeftEdgeSlide(int value) {
		return true;
	}

	@Override
	public boolean onRightEdgeSlide(int value) {
		return true;
	}

	/*
	 * Toggle title bar
	 */
	@Override
	public void onScreenTap() {
		// A tap in the page area shows or hides the title bar and menu.
		toggleTitleBar();
	}	

	/*
	 * Getters and setters
	 */
	public BTWebView getWebViewSecondPage() {
		return webViewSecondPage;
	}

	public void setWebViewSecondPage(BTWebView webViewSecondPage) {
		this.webViewSecondPage = webViewSecondPage;
	}

	public LinearLayout getWebViewHolder() {
		return webViewHolder;
	}

	public void setWebViewHolder(ScaleLinearLayout webViewHolder) {
		this.webViewHolder = webViewHolder;
	}

	public TwoDScrollView getWebViewScrollHolder() {
		return webViewScrollHolder;
	}

	public void setWebViewScrollHolder(TwoDScrollView webViewScrollHolder) {
		this.webViewScrollHolder = webViewScrollHolder;
	}

	public void setWebView(BTWebView webView) {
		this.webView = webView;
	}

	public void toggleTitleBar() {

		if (titleBarLayout.getVisibility() == View.VISIBLE) {
			titleBarLayout.setVisibility(View.GONE); 
			customMenuLayout.setVisibility(View.GONE);
		} else {
			// Right-to-left books get a reversed progress bar before it is shown.
			if (spine.isRightToLeft()) {
				progressBar.setReverse(true);
			}
			titleBarLayout.setVisibility(View.VISIBLE); 
			customMenuLayout.setVisibility(View.VISIBLE);

		}
	}
	
	public void resizeLayout() {

		// Puts the inner content back to a scale of 1 after every page change.
		innerContent.setScaleX(1);
		innerContent.setScaleY(1);	
	}

	/*
	 * Determine if webView is zoomed in.
	 */
	public boolean isZoomed() {
		boolean result = false;
		
		int contentHeight = webView.getContentHeight();
		int viewHeight = webView.getHeight();
		float scale = webView.getScale();
		// Compares the scale that fits the content height with the current scale. A view 800 high
		// showing content 1000 high fits at 80%, so a scale of 1.0 (100) counts as zoomed in.
		int fitPercentage = (int) ((float) viewHeight / contentHeight * 100);

		if (fitPercentage < (int) (scale * 100)) {
			result = true;
		}
		
		return result;
	}

	/*
	 * Method to handle page forward.
	 */
	private void readForward() {
		
		try {
			// At the last spine item nothing loads, and analytics records the book as finished.
			if (resourceIndex < book.getSpine().size() - 1) {
	
				// Double-page mode moves two items, stopping at the spine size (3 becomes 5 in a
				// 10-item spine). Single-page mode moves one.
				if (doublePage) {  
					for (int i = 0; i < 2; i++) {
						if (resourceIndex < book.getSpine().size() ) {
					   	    resourceIndex++;	
						}
					}
				} else {
					resourceIndex++;	
				}

				// Landing on the TOC item moves one further, except at the last spine item.
				if(resourceIndex < book.getSpine().size() - 1){
		       		if(StringUtils.equals(book.getSpine().getResource(resourceIndex).getHref(), tocResourceHref)) {
		       			resourceIndex++;
		       		}
				}
				
				currentResource = book.getSpine().getResource(resourceIndex);
				
				webView.setChapter(book.getSpine().getResource(resourceIndex).getHref());				
				String displayString;
				String displayStringSecondPage = "";
				// The chapter must be set before isFileEncrypted runs, because the check compares
				// against it.
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
				} else {
					displayString = new String(book.getSpine().getResource(resourceIndex).getData());
				}
				// The right view shows the next item. Past the end of the spine it keeps its
				// previous content and chapter.
				resourceIndexSecondPage = resourceIndex + 1;
				
				if (resourceIndexSecondPage < book.getSpine().size()) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());					
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}					
				}			
				
		    	// Links are rewritten against each item's own path before the viewport size is
		    	// read and the scripts are injected. The highlight style then goes right after
		    	// <head>.
		    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());

		    	if (resourceIndexSecondPage < book.getSpine().size()) {
		    		displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());
				}
		    	
				// getWebViewDimensions resets and rereads the first page's viewport size for the
				// next scaleContent.
				getWebViewDimensions(displayString);
				if (resourceIndexSecondPage < book.getSpine().size()) {
					getWebViewSecondPageDimensions(displayStringSecondPage);
				}
				displayString = appendJavascript(displayString);
				if (resourceIndexSecondPage < book.getSpine().size()) {
					displayStringSecondPage = appendJavascript(displayStringSecondPage);
				}
				displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
				if (resourceIndexSecondPage < book.getSpine().size()) {
					displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());
				}

				// Each item's own path is the base URL, so relative references inside it resolve
				// against its own folder.
				webView.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndex).getPath(),
						displayString, "text/html", "utf-8", "");	
				
				if (resourceIndexSecondPage < book.getSpine().size()) {
					webViewSecondPage.loadDataWithBaseURL(
							book.getSpine().getResource(resourceIndexSecondPage).getPath(),
							displayStringSecondPage, "text/html", "utf-8", "");	
				}
				// The progress bar, layout scale, saved page and bookmark icon are refreshed for
				// the new index.
				progressUpdate();
				resizeLayout();
				saveLastPageNumber();
				updateBookmark();			
		     } else {
		    		
					if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
					    mGaTracker.sendEvent("Asset Actions", "Book Finished", title, null);
					}
		     }			
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}
	}

	/*
	 * Method to handle page backward.
	 */
	private void readBackward() {
		
		try {
			if (resourceIndex > 0) {
	
				// Double-page mode steps back two. From index 1 this reaches -1, which shows a
				// blank left page with item 0 on the right.
				if (doublePage) {
					for (int i = 0; i < 2; i++) {
						if (resourceIndex >= 0) {
							resourceIndex--;	
						}
					}
				} else {
					resourceIndex--;	
				}
				
				// The TOC check is wrapped so that an index of -1 does not stop the page turn.
				try {
					if(StringUtils.equals(book.getSpine().getResource(resourceIndex).getHref(), tocResourceHref)) {
						resourceIndex--;
					}
					currentResource = book.getSpine().getResource(resourceIndex);
				} catch (Exception exception) {
					
				}
				
				String displayString;
				// A negative index gets an empty chapter and the blank page from getBlankHtml.
				webView.setChapter(resourceIndex < 0 ? "" : book.getSpine().getResource(resourceIndex).getHref());
				
				String displayStringSecondPage = "";
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					if (resourceIndex < 0) {
						displayString = getBlankHtml();
					} else {
						displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
					}
				} else {
					if (resourceIndex < 0) {
						displayString = getBlankHtml();
					} else {
						displayString = new String(book.getSpine().getResource(resourceIndex).getData());
					}					
				}				
				resourceIndexSecondPage = resourceIndex + 1;				
	
				if (resourceIndexSecondPage < book.getSpine().size() ) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}
				}				
				
		    	if (resourceIndex >= 0)
		    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());
		    	// The right view always loads here, because resourceIndex + 1 is a valid index
		    	// after any step back from a positive index.
		    	displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());

	            getWebViewDimensions(displayString);
	            getWebViewSecondPageDimensions(displayStringSecondPage);			
				displayString = appendJavascript(displayString);
				displayStringSecondPage = appendJavascript(displayStringSecondPage);
				
				displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
				displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());
	
				webView.loadDataWithBaseURL(
						resourceIndex < 0 ? "" : book.getSpine().getResource(resourceIndex).getPath(),
						displayString, "text/html", "utf-8", "");	
				webViewSecondPage.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndexSecondPage).getPath(),
						displayStringSecondPage, "text/html", "utf-8", "");	
				progressUpdate(); 
		        resizeLayout();
		        saveLastPageNumber();
		        updateBookmark();
			}		
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}	
	}

	/**
	 * Jumps to a given spine item and its successor, with the index supplied by the caller
	 * alongside the resource. Used for internal links, the seek bar and back navigation.
	 */
	private void readTo(Resource resource, int resourceIndex, boolean markIndex) {

		try {
			// An index at or past the spine size is ignored.
			if (resourceIndex < book.getSpine().size()) {
				clearWebView();
				clearWebViewSecondPage();
				
				currentResource = book.getSpine().getResource(resourceIndex);
				
				// With markIndex, the index being left is pushed onto linksHistory for back
				// navigation, unless the target is the same item.
				if(markIndex && (this.resourceIndex != resourceIndex)) {
					linksHistory.add(this.resourceIndex);
				}
				this.resourceIndex = resourceIndex;

				webView.setChapter(resource.getHref());
				
				String displayString;
				String displayStringSecondPage = "";
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					displayString = decryptFile(resource.getData());
				} else {
					displayString = new String(resource.getData());
				}
				resourceIndexSecondPage = resourceIndex + 1;	
				
				if (resourceIndexSecondPage < book.getSpine().size() ) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}
				}					
				
		    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());
		    	if (resourceIndexSecondPage < book.getSpine().size())
		    	displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());

	            getWebViewDimensions(displayString);
	            getWebViewSecondPageDimensions(displayStringSecondPage);		        
		        
				displayString = appendJavascript(displayString);
				displayStringSecondPage = appendJavascript(displayStringSecondPage);				
				
				displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
				displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());
				
				webView.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndex).getPath(),
						displayString, "text/html", "utf-8", "");
				if (resourceIndexSecondPage < book.getSpine().size())
				webViewSecondPage.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndexSecondPage).getPath(),
						displayStringSecondPage, "text/html", "utf-8", "");
					
				progressUpdate();	
		        resizeLayout();
		        saveLastPageNumber();
		        updateBookmark();
		        
		        // In double-page mode the pair is realigned so that the left view holds an odd
		        // index.
		        if (doublePage) {		  
		        	alignPagesVersoRecto();
		        }
			}		
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}	
	}

	/*
	 * Getter and setter.
	 */
	public List<Integer> getLinksHistory() {
		return linksHistory;
	}

	public void setLinksHistory(List<Integer> linksHistory) {
		this.linksHistory = linksHistory;
	}

	/**
	 * Same as the Resource overload, except that the resource is looked up by index. The portrait
	 * orientation handler uses it to return to item 0.
	 */
	public void readTo(int resourceIndex, boolean markIndex) {
		
		try {
			if (resourceIndex < book.getSpine().size()) {
				
				clearWebView();
				clearWebViewSecondPage();
				
				currentResource = book.getSpine().getResource(resourceIndex);
				
				if(markIndex && (this.resourceIndex != resourceIndex)) {
					linksHistory.add(this.resourceIndex);
				}
				this.resourceIndex = resourceIndex;
				String displayString;
				webView.setChapter(book.getSpine().getResource(resourceIndex).getHref());
				
				String displayStringSecondPage = "";
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
				} else {
					displayString = new String(book.getSpine().getResource(resourceIndex).getData());
				}				
				resourceIndexSecondPage = resourceIndex + 1;				
	
				if (resourceIndexSecondPage < book.getSpine().size() ) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}
				}				
				
		    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());
		    	if (resourceIndexSecondPage < book.getSpine().size())
		    	displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());

	            getWebViewDimensions(displayString);
	            getWebViewSecondPageDimensions(displayStringSecondPage);			
				displayString = appendJavascript(displayString);
				displayStringSecondPage = appendJavascript(displayStringSecondPage);

				displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
				displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());

				webView.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndex).getPath(),
						displayString, "text/html", "utf-8", "");	
				if (resourceIndexSecondPage < book.getSpine().size())
				webViewSecondPage.loadDataWithBaseURL(
						book.getSpine().getResource(resourceIndexSecondPage).getPath(),
						displayStringSecondPage, "text/html", "utf-8", "");	
				
				progressUpdate();	
		        resizeLayout();
		        saveLastPageNumber();
		        updateBookmark();
		        
		        if (doublePage) {		  
		        	alignPagesVersoRecto();
		        }
			}		
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}
	}
	
	/*
	 * Method to load the first resources.
	 */
	public void loadFirstResource() {

		try {
		    	
			// Analytics records the opening, with the starting index as the event value.
			if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
			    mGaTracker.sendEvent("Asset Actions", "Book Opened", title, (long)resourceIndex);
			}
				
			// Starting in landscape means facing pages. Portrait leaves doublePage unchanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				doublePage = true;
			}	
									
			String displayString = "";		
			String displayStringSecondPage = "";
			// A stored index below 0, or at or past the last item, is reset to 0.
			if (resourceIndex < 0 || resourceIndex >= book.getSpine().size() - 1) {
				resourceIndex = 0;
			}
			
			// At index 0 the first page is the guide's title page, which also moves resourceIndex
			// to its spine position. If there is none, the cover page is used, and failing that,
			// spine item 0.
			if (resourceIndex == 0) {
				// The TOC href is recorded here so that later page turns skip that item.
				if(book.getSpine().getTocResource() != null){
					tocResourceHref = book.getSpine().getTocResource().getHref();					
				}
				
				Resource coverPage = null;

				try {
					coverPage = book.getGuide()
							.getGuideReferencesByType(GuideReference.TITLE_PAGE)
							.get(0).getResource();
					resourceIndex = book.getSpine().getResourceIndex(coverPage.getHref());
				} catch (Exception e) {
				}
				if (coverPage == null) {
					coverPage = book.getCoverPage();
				}
				
				if (coverPage == null) {
					coverPage = book.getSpine().getResource(resourceIndex);
				}
				
				currentResource = coverPage;
				
				webView.setChapter(coverPage.getHref());
				
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					displayString = decryptFile(coverPage.getData());
				} else {
					displayString = new String(coverPage.getData());
				}				
				resourceIndexSecondPage = resourceIndex + 1;				
	
				if (resourceIndexSecondPage < book.getSpine().size() ) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}		
				}
			} else if (resourceIndex > 0) {
				currentResource = book.getSpine().getResource(resourceIndex);
				webView.setChapter(book.getSpine().getResource(resourceIndex).getHref());
				boolean isFileEncrypted = isFileEncrypted(webView);
				if (isFileEncrypted) {
					displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
				} else {
					displayString = new String(book.getSpine().getResource(resourceIndex).getData());
				}				
				resourceIndexSecondPage = resourceIndex + 1;				
	
				if (resourceIndexSecondPage < book.getSpine().size() ) {
					webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					if (isSecondFileEncrypted) {
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					} else {
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}	
				}				
			}
			
	    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());
	    	displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());

            getWebViewDimensions(displayString);
            getWebViewSecondPageDimensions(displayStringSecondPage);		        
	        
			displayString = appendJavascript(displayString);
			displayStringSecondPage = appendJavascript(displayStringSecondPage);			
			
	        displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
	        displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());	    	
			
			webView.loadDataWithBaseURL(
					book.getSpine().getResource(resourceIndex).getPath(),
					displayString, "text/html", "utf-8", "");	
			webViewSecondPage.loadDataWithBaseURL(
					book.getSpine().getResource(resourceIndexSecondPage).getPath(),
					displayStringSecondPage, "text/html", "utf-8", "");	
			progressUpdate(); 
	        resizeLayout();
	        saveLastPageNumber();
	        updateBookmark();

	        // In landscape the pair is realigned and both views are zoomed out.
	        if (doublePage) {		        	
	        	alignPagesVersoRecto();
				zoomContent();
	        }
		} catch (IOException e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());	
			}
		}
	}
	
	/*
	 * Update the links on the display string.
	 */
	public String updatePageLinks(String displayString, String resourcePath) {
		String path = StringUtils.substringBeforeLast(resourcePath, "/") + "/";

		displayString = displayString.replace("../Video/","content://" + getString(R.string.applicationId) + fileDir + "Video/");  
    	displayString = displayString.replace("../video/","content://" + getString(R.string.applicationId) + fileDir + "video/");  
    	displayString = displayString.replace("../Audio/","content://" + getString(R.string.applicationId) + fileDir + "Audio/");
    	displayString = displayString.replace("../audio/","content://" + getString(R.string.applicationId) + fileDir + "audio/");
    	
    	// Media paths relative to the page itself are rewritten against the page's own folder, for
    	// the quote styles listed.
    	displayString = displayString.replace("src='Video/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "Video/");  
    	displayString = displayString.replace("src='video/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "Video/");    	
    	displayString = displayString.replace("src='Audio/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "Audio/");
    	displayString = displayString.replace("src='audio/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "audio/");
    	displayString = displayString.replace("src='sound/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "sound/");
    	displayString = displayString.replace("src='system/","src='content://" + getString(R.string.applicationId) + path.replace("file://", "") + "system/");
    	displayString = displayString.replace("src=\"sound/","src=\"content://" + getString(R.string.applicationId) + path.replace("file://", "") + "sound/");
    	displayString = displayString.replace("src=\"system/","src=\"content://" + getString(R.string.applicationId) + path.replace("file://", "") + "system/");
		
		displayString = displayString.replace("../","file://" + fileDir);   
		   
		return displayString;	
	}
	
	/**
	 * Content sizes of each page, taken from the viewport meta tag or reported by the JavaScript
	 * bridge. They are volatile because the bridge writes them off the UI thread while scaling
	 * reads them on it. 0x0 means the size is unknown.
	 */
	private volatile int webViewContentWidth = 0;
	private volatile int webViewContentHeight = 0;
	private volatile int webViewSecondPageContentWidth = 0;
	private volatile int webViewSecondPageContentHeight = 0;

	public void getWebViewDimensions(String html) {

		try {
			// Reset first, so a page without a viewport meta leaves 0x0 and the scale methods then
			// ask the page for its size.
			webViewContentHeight = 0;
			webViewContentWidth = 0;
			
			Elements meta = Jsoup.parse(html).select("meta[content]");

			for (Element element:meta) {

				// The meta tag markup is split at commas and double quotes. content="width=600,
				// height=900" yields tokens including width=600 and height=900, whose digits after
				// = give 600 and 900.
				String tags[] = element.toString().split("[,\"]");

				for(String token:tags){

					if (StringUtils.contains(token, "width")) {
						// A value with no digits, such as device-width, leaves an empty string.
						// valueOf then throws and the catch ends parsing with whatever was already
						// set.
						webViewContentWidth = Integer.valueOf(token.substring(token.indexOf("=") + 1).replaceAll("[^0-9]", ""));
					} else if (StringUtils.contains(token, "height")) {
						webViewContentHeight = Integer.valueOf(token.substring(token.indexOf("=") + 1).replaceAll("[^0-9]", ""));
					}   
				}
			}
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}		
	}
	
	public void getWebViewSecondPageDimensions(String html) {

		try {
			// Same split as the first-page parser, but the text after = is parsed as it is.
			// width=600 works, while a value containing other characters throws and is logged.
			Elements meta = Jsoup.parse(html).select("meta[content]");

			for (Element element:meta) {

				String tags[] = element.toString().split("[,\"]");

				for(String token:tags){
			        	
			        if (StringUtils.contains(token, "width")) {
			        	String val = token.substring(token.indexOf("=") + 1);
			        	webViewSecondPageContentWidth = Integer.valueOf(val);
			        } else if (StringUtils.contains(token, "height")) {
			        	String val = token.substring(token.indexOf("=") + 1);
			        	webViewSecondPageContentHeight = Integer.valueOf(val);
			        }   
				}
			}
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}		
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		return super.onMenuOpened(featureId, menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		// The day and night profile, preferences, rolling blind and text-to-speech items are
		// consumed without any action.
		switch (item.getItemId()) {
		case R.id.profile_day: {
			handled = true;
			break;
		}
		case R.id.profile_night: {
			handled = true;
			break;
		}
		case R.id.search_text: {
	          if (searchDialog != null) {
	        	  searchDialog.show();
	          } else {
	        	  onSearchClick();
	          }
			handled = true;
			break;
		}
		case R.id.preferences: {
			handled = true;
			break;
		}
		case R.id.bookmark: {

			toggleBookmark();

			handled = true;
			break;
		}
		case R.id.rolling_blind: {

			handled = true;
			break;
		}
		case R.id.text_to_speech: {
			
			handled = true;
			break;
		}
		case R.id.back: {

			// Back pops the newest linksHistory index and reads that item without recording a new
			// history entry.
			if(linksHistory.size() > 0) {
				int index = linksHistory.get(linksHistory.size() - 1);
				linksHistory.remove(linksHistory.size() - 1);
				readTo(book.getSpine().getResource(index), index, false);
			}

			handled = true;
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}
		return handled;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.fixed_reading_menu, menu);
		
		return true;
	}	
	
	/*
	 * Getters and setters
	 */
	public Resource getCurrentResource() {
		return currentResource;
	}

	public void setCurrentResource(Resource currentResource) {
		this.currentResource = currentResource;
	}		
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem backButton = menu.findItem(R.id.back);

		// The back item is visible only while link history has entries.
		backButton.setVisible(linksHistory.size() > 0);

		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("file/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		return true;
	}	
	
	/*
	 * Update the bookmark icon for the current page.
	 */
    public void updateBookmark() {
		
		// Bookmarks are keyed by product id and spine index, so the icon shows whether the left
		// page's index is bookmarked.
		LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId, resourceIndex);
		if(bookmark == null) {
			toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark);
		} else {
			toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark_selected);
		}   	
    }  
    
	private void toggleBookmark() {

		try{
			LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId, getResourceIndex());
			boolean isBookmarked = bookmark != null;
		  
			// An existing bookmark is soft-deleted by setting its deleted flag and updating it.
			// Otherwise a new one is stored for this spine index with chapter 0, version 1, an
			// empty file and a new User.
			if(isBookmarked) {
				bookmark.setDeleted(true);
				LannelorBookmark.updateLannelorBookmark(bookmark);
			  
				toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark);
			} else {
				Product product = Product.findProductById(productIntId);
				LannelorBookmark newBookmark = new LannelorBookmark();
				newBookmark.setAsset(product);
				newBookmark.setCreatedBy(new User());
				newBookmark.setPage(getResourceIndex());
				newBookmark.setCreatedDate(new Date());
				newBookmark.setUpdatedDate(new Date());
				newBookmark.setFile("");
				newBookmark.setVersion(1);
				newBookmark.setChapter(0);
				LannelorBookmark.addBookmark(newBookmark);
		    
				toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark_selected);
			}
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}			
		}		
	}	
	
	public List<TocEntry> getTableOfContents() {
		List<TocEntry> result;

		// Returns null before the book is loaded. Otherwise returns a flat list in
		// table-of-contents order.
		if (book == null) {
			result = null;
		} else {
			result = new ArrayList<TocEntry>();
			flatten(book.getTableOfContents().getTocReferences(), result, 0);
		}

		return result;
	}
	
	private void flatten(List<TOCReference> refs, List<TocEntry> entries, int level) {
	
		if (refs != null && !refs.isEmpty()) {
			for (TOCReference ref : refs) {
				String title = "";
				
				// Nested entries are indented with one tab per level, so level 2 puts two tabs
				// before the title.
				for (int i = 0; i < level; i++) {
					title += "\t";
				}
	
				title += ref.getTitle();
	
				// Only references with a resource become entries, each carrying its resolved href
				// and spine index. Children are still walked when their parent has no resource.
				if (ref.getResource() != null) {
					entries.add(new TocEntry(title, spine.resolveTocHref(ref
							.getCompleteHref()), ref.getResource(), book
							.getSpine().getResourceIndex(ref.getResource())));
				}
	
				flatten(ref.getChildren(), entries, level + 1);
			}
		}
	}
    
    private void onSearchClick() {

        // Cancelable horizontal progress dialog from 0 to 100, shown while the search runs.
        // Cancelling it cancels the task.
        final ProgressDialog searchProgress = new ProgressDialog(this);
        searchProgress.setOwnerActivity(this);
        searchProgress.setCancelable(true);
        searchProgress.setMax(100);
        searchProgress.setProgressStyle(
                ProgressDialog.STYLE_HORIZONTAL);

        AlertDialog.Builder searchInputDialogBuilder = new AlertDialog.Builder(this);
        searchInputDialogBuilder.setTitle(R.string.search);
        searchInputDialogBuilder.setMessage(R.string.enter_query);

        // The task receives the encrypted list and the cipher so it can read encrypted pages. An
        // AsyncTask runs only once, so every new search comes through this method and builds a
        // fresh task.
        final FixedLayoutSearchTextTask task = new FixedLayoutSearchTextTask(book, getEncryptedFilesList(), cipher) {
            int i = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                searchProgress.setTitle(R.string.search_wait);
                searchProgress.show();
                // toggleSoftInput switches the keyboard state when the search starts.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            @Override
            protected void onProgressUpdate(FixedLayoutSearchTextTask.SearchResult... values) {
                super.onProgressUpdate(values);
                LOG.debug("Found match at index=" + values[0].getIndex()
                        + ", offset=" + values[0].getStart()
                        + " with context " + values[0].getDisplay());

                FixedLayoutSearchTextTask.SearchResult res = values[0];

                // Only results with display text count as hits, and the title shows the running
                // count.
                if (res.getDisplay() != null) {
                    i++;
                    String update
                            = String.format(getString(R.string.search_hits), i);
                    searchProgress.setTitle(update);
                }

                // The dialog's bar follows the task's percentage.
                searchProgress.setProgress(res.getPercentage());
            }

            @Override
            protected void onCancelled() {
                Toast.makeText(ContentViewActivity.this,
                        R.string.search_cancelled,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(List<FixedLayoutSearchTextTask.SearchResult> result) {
                searchProgress.dismiss();

                // Results are sorted by their natural order before they are shown.
                Collections.sort(result);

                // A cancelled task shows nothing here; onCancelled shows its own toast.
                if (!isCancelled()) {
                    if (result.size() > 0) {
                        showSearchResultDialog(result);
                    } else {
                        Toast.makeText(ContentViewActivity.this,
                                R.string.search_no_matches,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
        };

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInputDialogBuilder.setView(input);
        searchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });

        searchInputDialogBuilder.setPositiveButton(
                android.R.string.search_go,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        // The Go button starts the task with the typed text.
                        task.execute(input.getText().toString());
                    }
                });

        searchInputDialogBuilder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        // no-op
                    }
                });

        final AlertDialog searchInputDialog = searchInputDialogBuilder.show();

        input.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,
                                                  int actionId, KeyEvent event) {

                        boolean handled = false;

                        // Enter from the keyboard arrives either as IME_ACTION_DONE with no event,
                        // or as IME_NULL with a key event. The search starts on key-down and the
                        // input dialog is dismissed.
                        if (event == null) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                task.execute(input.getText().toString());
                                handled = true;
                                searchInputDialog.dismiss();
                            }
                        } else if (actionId == EditorInfo.IME_NULL) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                task.execute(input.getText().toString());
                                searchInputDialog.dismiss();
                            }
                            handled = true;
                        }

                        return handled;
                    }
                });
    }

    private void showSearchResultDialog(List<FixedLayoutSearchTextTask.SearchResult> results) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_results);
        // The adapter serves as both the list adapter and the click listener, and is given both
        // page views and fileDir.
        FixedLayoutSearchResultAdapter adapter
                = new FixedLayoutSearchResultAdapter(this, webView, webViewSecondPage, results, fileDir);
        builder.setAdapter(adapter, adapter);
        // Kept in searchDialog so the search button can reopen these results. New Search starts a
        // fresh search.
        searchDialog = builder.create();
        searchDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "New Search",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onSearchClick();
                    }
                });
        searchDialog.setOwnerActivity(this);
        searchDialog.show();
    }

    public int getResourceIndex() {
		return resourceIndex;
	}

	public void setResourceIndex(int resourceIndex) {
		this.resourceIndex = resourceIndex;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	/*
	 * Update the progress bar.
	 */
	public void progressUpdate() {
		// Progress is the index divided by the last index: index 10 of a 21-item spine gives
		// 10/20, which is 50%. The overload ignores results outside 0 to 100, such as -5 for a
		// blank left page at -1.
		Double progressInPart = Double.valueOf(resourceIndex) / Double.valueOf(book.getSpine().size() - 1);
		int progress = ((Double) (progressInPart * 100)).intValue();

		if(progress != -1) {
			progressUpdate(progress, resourceIndex,	book.getSpine().size() - 1);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
	}	

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // References are dropped after destroy. A late bridge callback then finds webView null and
	    // skips scaling.
	    clearObjects();
	    Runtime.getRuntime().gc();
	}

	private void clearWebView() {
	}
	
	private void clearWebViewSecondPage() {
	}
	
	private String getBlankHtml() {
		
		String blankHtml;
		Display mDisplay = getWindowManager().getDefaultDisplay();
     	int width = mDisplay.getWidth();
     	int height = mDisplay.getHeight();		
		
		// In landscape the blank page is half the screen width so it fills one side, for example
		// 640x800 on a 1280x800 screen. Its viewport meta lets getWebViewDimensions read those
		// numbers.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = width / 2;
		} 
		
		blankHtml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?> " +
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"> " +
				"<html xmlns=\"http://www.w3.org/1999/xhtml\"> " +
				"\t\t<head> " +
				"\t\t\t<meta content=\"width=" + width + ", height=" + height + "\" name=\"viewport\"></meta> " +
				"\t\t\t<meta content=\"text/html; charset=UTF-8\" /> " +
				"\t\t</head> " +
				"\t\t<body id=\"blank\" style=\"width:" + width + "px; height:" + height + "px;\">" +
	     		"\t\t<div style=\"width:" + width + "px; height:" + height + "px;\">&nbsp;</div> " +
	     		"\t\t</body> " +
				"</html>";
		
		return blankHtml;
	}	
	
	@Override
	public void finish() {
        super.finish();
	}	

	/**
	 * Clear objects
	 */
	private void clearObjects(){

		// Nulls the main view, the layouts, the book state and the history so the activity no
		// longer holds them.
		webView = null;
		titleBarLayout = null;
		customMenuLayout = null;
		innerContent = null;
		progressBar = null;
		book = null;
		currentResource = null;
		spine = null;
		progressTask = null;

		linksHistory = null;

		tocResourceHref = null;
        fileDir = null;
		fileName = null;
		
	}
	
	/*
	 * Save the last read page.
	 */
	public void saveLastPageNumber(){
		
		// An existing record stores the current index. A new record starts at page 0, marked as
		// fixed layout with the book's encryption flag, and the index is written on the next save.
		EpubItem epubItem = EpubItem.findItemByProductId(productId);
		
		if(epubItem != null) {
			epubItem.setLastPageNumber(resourceIndex);
			EpubItem.addItem(epubItem, true);
		} else {
			try{
				final EpubItem newEpubItem = new EpubItem();
				newEpubItem.setProductId(productId);
				newEpubItem.setLastPageNumber(0);
				newEpubItem.setFixedLayout(true);
				newEpubItem.setEncrypted(encrypted);
				EpubItem.addItem(newEpubItem, true);
			} catch (Exception exception) {
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ContentViewActivity", exception.getMessage());	
				}				
			}
		}	
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes a fullscreen video, then follows link history, then hides the title
		// bar. Only after that does it save the page, sync highlights and bookmarks, log analytics
		// and leave.
		if (mCustomView != null && webChromeClient != null) {
	        webChromeClient.onHideCustomView();
	        
		} else if(linksHistory.size() > 0) {
			int index = linksHistory.get(linksHistory.size() - 1);
			linksHistory.remove(linksHistory.size() - 1);
			readTo(book.getSpine().getResource(index), index, false);
		} else {
			if (titleBarLayout.getVisibility() == View.VISIBLE) {
                toggleTitleBar();
			} else {
				clearWebView();
				clearWebViewSecondPage();
				try {				
					saveLastPageNumber();
					
					LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
					LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);
					
					if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
						mGaTracker.sendEvent("Asset Actions", "Book Closed", title, (long) resourceIndex);
					}
				} catch (Exception exception) {
					if (!StringUtils.isBlank(exception.getMessage())) {
						Log.e("ContentViewActivity", exception.getMessage());	
					}	            
				}
			super.onBackPressed();
		}
		}
	}	
	
	@Override
	public void onTrimMemory(int level) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	
			// At moderate memory pressure or worse the whole book cache is cleared. At background
			// level it is trimmed to half its current size.
			if (level >= TRIM_MEMORY_MODERATE) {
				CacheManager.cacheManager().getCache().evictAll();
			} else if (level >= TRIM_MEMORY_BACKGROUND) {
				CacheManager.cacheManager().trimCacheToSize(CacheManager.cacheManager().getCache().size()/2);
			}
		} 
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
        if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
    		// Records a screen view when analytics is enabled and the network is up.
    		mGaTracker.sendView("Asset View");
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
        	// Tells EasyTracker that the activity has stopped, under the same analytics condition.
        	EasyTracker.getInstance().activityStop(this);
        }		
	}
		
	class ShowHtmlJavaScriptInterface 
	{

		private Context ctx;

		ShowHtmlJavaScriptInterface(Context ctx) 
		{
			this.ctx = ctx;
		}
		/**
		 * Shows the given HTML text in a dialog that can be closed only with its OK button.
		 */
		public void showHTML(String html) 
		{
			new AlertDialog.Builder(ctx)
			.setTitle("HTML")
			.setMessage(html)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(false)
			.create().show();
		}

	} 	
	
	 class JavaScriptInterface
     {
           /*
            * This is not called on the UI thread.
            */
           @JavascriptInterface
           public void getContentWidth(String value) {
                 if (value != null) {
                	 // Non-digits are removed before parsing. Scaling is left to the height
                	 // callback that follows.
                	 webViewContentWidth = Integer.parseInt(value.replaceAll("[^0-9]", ""));
                 }
           }
           
           @JavascriptInterface
           public void getContentHeight(String value) {
                 if (value != null) {
                      webViewContentHeight = Integer.parseInt(value.replaceAll("[^0-9]", ""));
                      // Height is requested after width, so the scale that runs here sees both
                      // values.
                      scaleContentOnUiThread();
                 }
           }
           
           @JavascriptInterface
           public void getContentSecondPageWidth(String value) {
                 if (value != null) {
 	             	 webViewSecondPageContentWidth = Integer.parseInt(value);
                 }
           }
           
           @JavascriptInterface
           public void getContentSecondPageHeight(String value) {
                 if (value != null) {
 	             	 webViewSecondPageContentHeight = Integer.parseInt(value);
 	             	 scaleContentOnUiThread();
                 }
           }

           private void scaleContentOnUiThread() {
                 // View changes must run on the UI thread, so scaling is posted there. After
                 // onDestroy, webView is null and scaling is skipped.
                 runOnUiThread(new Runnable() {
                       public void run() {
                             if (webView != null) {
                                   scaleContent();
                             }
                       }
                 });
           }
     }
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		// The back key closes a fullscreen custom view before any other handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView != null && webChromeClient != null) {
	        webChromeClient.onHideCustomView();
		    handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}	

	/**
	 * Async Task to show a progress dialog whilst loading the book.
	 */
	public class LoadBookTask extends AsyncTask<Void, Void, Book> {
	
		private ContentViewActivity activity;
		private LannelorProgressDialog progress;
		private String fileName;
		
		public LoadBookTask(ContentViewActivity contentActivity, String fileName) {
			this.activity = contentActivity;
			this.fileName = fileName;
		}
		
		@Override
		public void onPreExecute() {
			this.progress = LannelorProgressDialog.show(activity, null, null, true, false);
		}
	
		@Override
		public Book doInBackground(Void... unused) {
		
			try {
				if (!StringUtils.isBlank(fileName)) {
					// epublib loads resources of these media types lazily, so styles, images,
					// fonts and media are not read into memory when the book opens.
					MediaType[] lazyTypes = {
							MediatypeService.CSS, 
							MediatypeService.GIF, 
							MediatypeService.JPG,
							MediatypeService.PNG,
							MediatypeService.SVG,
							MediatypeService.OPENTYPE,
							MediatypeService.TTF,
							MediatypeService.XPGT,
							MediatypeService.M4V,
							MediatypeService.OGG,
							MediatypeService.MP3,
							MediatypeService.MP4,
							MediatypeService.SMIL,
							MediatypeService.XPGT,
							MediatypeService.PLS
					};
					EpubReader epubReader = new EpubReader();

					// Reads the book with the cipher and the encrypted flag, then sets spine and
					// fileDir on the activity from the background thread. fileDir is the content
					// folder found by getResourcePath.
					book = epubReader.readEpubLazyFixedLayout(fileName, "UTF-8", Arrays.asList(lazyTypes), cipher, encrypted);
					spine = new PageTurnerSpine(book);
					fileDir = fileName.replace(".epub", "/");
					fileDir = getResourcePath(fileDir);				
					return book;
				}				
			} catch (Exception exception) {
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ContentViewActivity", exception.getMessage());	
				}
			}
			// A blank file name or any failure returns null.
			return null;
		}
	
		@Override
		public void onPostExecute(Book book) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
				this.activity.setBook(book);
	            // The selection scripts are copied into fileDir before the first page loads,
	            // because appendJavascript links to them. The book is then cached under productId.
	            copyTextSelectionFiles(fileDir);
				CacheManager.cacheManager().addToCache(productId, book);
				this.activity.loadFirstResource();
			} catch (Exception exception) {
				if (!StringUtils.isBlank(exception.getMessage())) {
					Log.e("ContentViewActivity", exception.getMessage());	
				}
			}
		}
	}
	
	public BTWebView getWebView() {
		return webView;
	}
	
	public String getChapter() {
		return chapter;
	}

	public int getProductIntId() {
		return productIntId;
	}

	public void setProductIntId(int productIntId) {
		this.productIntId = productIntId;
	}

	public void applyHighlights(final BTWebView webView) {
		// Draws each stored highlight whose location file, cut to its last segment, equals the
		// view's chapter. It calls the page's drawhighlight function with the id, colour, start,
		// end and whether the highlight has notes.
		final String chapter = webView.getChapter();

		if(highlights != null) {
			for(LannelorHighlight highlight:highlights){

				try {
					final Location location = highlight.getLocation();
					String file = location.getFile();

					if (StringUtils.contains(file, "/")) {
						file = StringUtils.substringAfterLast(file, "/");
					}

					if (StringUtils.equals(chapter, file)) {

						List<Note> notes = Note.findNotesByHighlightId(highlight.getId());
						boolean hasNote = notes.size() > 0;

						// The isSecondPage flag decides which field is scripted; the parameter is
						// used only for the chapter and that flag.
						if(!webView.isSecondPage()){
							this.webView.loadUrl("javascript:window.drawhighlight(\""
									+ highlight.getId() + "\", \""
									+ highlight.getColor() + "\", "
									+ location.getStart() + ", "
									+ location.getEnd() + ", "
									+ hasNote +");");
						} else {
							this.webViewSecondPage.loadUrl("javascript:window.drawhighlight(\""
									+ highlight.getId() + "\", \""
									+ highlight.getColor() + "\", "
									+ location.getStart() + ", "
									+ location.getEnd() + ", "
									+ hasNote +");");
						} 
					}
				} catch (Exception exception) {
					// A highlight that fails is logged and the remaining ones are still drawn.
					if (!StringUtils.isBlank(exception.getMessage())) {
						Log.e("ContentViewActivity", exception.getMessage());	
					}
				}
			}
		}
	}
	
	public void applySearchResultHighlight(final BTWebView webView){

        // Highlights the chosen result's text in yellow (FFFF00) through the page's
        // highlightsearchresult function. searchResult is cleared afterwards, so it is drawn only
        // once.
        if(getSearchResult() != null) {

    		if(!webView.isSecondPage()){
    			this.webView.loadUrl("javascript:window.highlightsearchresult(\""
    					+ getSearchResult().getText() + "\", \""
    					+ "FFFF00" + "\");");
    		} else {
    			this.webViewSecondPage.loadUrl("javascript:window.highlightsearchresult(\""
    					+ getSearchResult().getText() + "\", \""
    					+ "FFFF00" + "\");");
    		}
        }   
        setSearchResult(null);
	}	

	public void loadHighlights() {

        // Reloads the non-deleted highlights for this product when a user is signed in, so later
        // page loads draw the latest set.
        if(LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
     	   highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
        }	
	}

	public List<LannelorHighlight> getHighlights() {
		return highlights;
	}
	
	public String appendJavascript(String displayString) {
    	// Inserts the selection stylesheet and scripts just before </head>. jQuery.noConflict
    	// moves jQuery to $j so the page's own $ is left alone. A page without </head> comes back
    	// unchanged.
    	String jsFiles = " <link rel=\"stylesheet\" href=\"file://" + fileDir + "textcss/highlight-selection.css\"> " +
    		 "<script src=\"file://" + fileDir + "textjs/jquery.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/rangy-core.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/rangy-serializer.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/rangy-cssclassapplier.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/highlight.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/highlight-selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script src=\"file://" + fileDir + "textjs/android.selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script> " +
    		 "<script> var $j = jQuery.noConflict(); </script></head>"; 
    		 
    	displayString = displayString.replace("</head>", jsFiles);
    	
    	return displayString;
	}
	
	public String getHighlightStyle(){
		// Empty highlightLink rule that the loading methods place right after <head>.
		return "<style type=\"text/css\"> *.highlightLink { } </style>";
	}

	/**
	 * @return the searchResult
	 */
	public FixedLayoutSearchTextTask.SearchResult getSearchResult() {
		return searchResult;
	}

	/**
	 * @param searchResult the searchResult to set
	 */
	public void setSearchResult(FixedLayoutSearchTextTask.SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	/**
	 * @return the windowPopup
	 */
	public boolean isWindowPopup() {
		return windowPopup;
	}

	/**
	 * @param windowPopup the windowPopup to set
	 */
	public void setWindowPopup(boolean windowPopup) {
		this.windowPopup = windowPopup;
	}

	/**
	 * @return the resourceIndexSecondPage
	 */
	public int getResourceIndexSecondPage() {
		return resourceIndexSecondPage;
	}

	/**
	 * @param resourceIndexSecondPage the resourceIndexSecondPage to set
	 */
	public void setResourceIndexSecondPage(int resourceIndexSecondPage) {
		this.resourceIndexSecondPage = resourceIndexSecondPage;
	}
	
	public PageTurnerSpine getSpine() {
		return spine;
	}

	public void setSpine(PageTurnerSpine spine) {
		this.spine = spine;
	}
	
	public void setEncryptedFilesList(List<String> encryptedFilesList) {
		this.encryptedFilesList = encryptedFilesList;
	}

	public List<String> getEncryptedFilesList() {
		return encryptedFilesList;
	}
	
	public void setWebViewLayerType(final int layerType) {
		// Posted to the UI thread so callers on any thread can switch the layer type of all five
		// views.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	webView.setLayerType(layerType, null);
		    	webViewSecondPage.setLayerType(layerType, null);
		    	scrollViewVertical.setLayerType(layerType, null);
		    	webViewScrollHolder.setLayerType(layerType, null);
		    	webViewHolder.setLayerType(layerType, null);
		    }
		});			
	}
	
	/*
	 * Method to check for even or odd page numbers.
	 */
	public boolean isEvenPage(int resourceIndex) {
		return resourceIndex % 2 == 0;
	}
	
	/*
	 * Align right and left pages.
	 */
	public void alignPagesVersoRecto() {
		
		// Facing pairs are odd on the left and even on the right. In double mode an even index
		// such as 4 moves to 3, so items 3 and 4 show. Index 0 moves to -1, which puts a blank
		// page to the left of the cover. Odd indices are left as they are.
		boolean isEvenPage = isEvenPage(resourceIndex);
		
		try {
			// An even index reloads its pages even in single-page mode, just without the shift.
			if (isEvenPage) {                 
				 if (doublePage) {		  
					resourceIndex--;
				 }
				
				if (resourceIndex < book.getSpine().size()) {

						String displayString;
						webView.setChapter(resourceIndex < 0 ? "" : book.getSpine().getResource(resourceIndex).getHref());
						
						String displayStringSecondPage = "";
						boolean isFileEncrypted = isFileEncrypted(webView);
						if (isFileEncrypted) {
							if (resourceIndex < 0) {
								displayString = getBlankHtml();
							} else {
								displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
							}
						} else {
							if (resourceIndex < 0) {
								displayString = getBlankHtml();
							} else {
								displayString = new String(book.getSpine().getResource(resourceIndex).getData());
							}					
						}				
						resourceIndexSecondPage = resourceIndex + 1;				
			
						if (resourceIndexSecondPage < book.getSpine().size() ) {
							webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
							boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
							if (isSecondFileEncrypted) {
								displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
							} else {
								displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
							}
						}					
						
				    	if (resourceIndex >= 0)
				    	displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());
				    	// The right view always has a valid index here, because the left index is
				    	// at least -1 and below the spine size.
				    	displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());
	
			            getWebViewDimensions(displayString);
			            getWebViewSecondPageDimensions(displayStringSecondPage);			
						displayString = appendJavascript(displayString);
						displayStringSecondPage = appendJavascript(displayStringSecondPage);					
						
						displayString = displayString.replace("<head>",	"<head>" + getHighlightStyle());
						displayStringSecondPage = displayStringSecondPage.replace("<head>",	"<head>" + getHighlightStyle());
				
						webView.loadDataWithBaseURL(
								resourceIndex < 0 ? "" : book.getSpine().getResource(resourceIndex).getPath(),
								displayString, "text/html", "utf-8", "");	
						webViewSecondPage.loadDataWithBaseURL(
								book.getSpine().getResource(resourceIndexSecondPage).getPath(),
								displayStringSecondPage, "text/html", "utf-8", "");	
						progressUpdate(); 
				        resizeLayout();
				        saveLastPageNumber();
				        updateBookmark();

				}
			}
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("ContentViewActivity", exception.getMessage());	
			}
		}
	}
		
}
