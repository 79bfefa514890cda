/*
 * Runs the store screen. It loads a catalogue of downloadable items, from the platform API when
 * the network is up or from a saved XML file when it is not, shows them in a paged grid, and opens
 * a detail panel when an item is tapped. The panel's button starts a download, a purchase through
 * the billing service, or opens the local copy in a PDF, EPUB or media viewer. Sign-in state lives
 * in the application's user manager, and local broadcasts for sign-in and collection loads refresh
 * the menu and reload assets while this activity is in front. onCreate must run first to build the
 * layout and start the first load, and onResume and onPause pair the wake lock with the
 * front-activity flag.
 */
package za.co.lannelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.nightwhistler.pageturner.activity.ReadingActivity;

import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.IPlugin;
import org.apache.cordova.api.LOG;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.MediaPlayerActivity;
import za.co.lannelor.activities.SettingsActivity;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.billing.BillingService;
import za.co.lannelor.billing.Consts;
import za.co.lannelor.billing.PurchaseObserver;
import za.co.lannelor.billing.ResponseHandler;
import za.co.lannelor.dialogs.ManageAccountDlg;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.domain.Collection;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.downloaders.LannelorFileDownloader;
import za.co.lannelor.downloaders.LannelorPDFFilesDownloader;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.RequestAssets;
import za.co.lannelor.tasks.SignIn;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.tasks.encryption.GetPDFLicenceKey;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.LoadingView;
import za.co.lannelor.view.LannelorImageView;
import za.co.lannelor.view.LannelorProgressDialog;

/**
 * Acts as the main activity, as Cordova's plugin host, as the user manager's delegate (entitlement
 * results arrive in productEntitled) and as the grid's scroll listener. Most state is per
 * instance, and clearObjects drops it in onDestroy.
 */
@SuppressLint("NewApi")
public class LannelorMainActivity extends Activity implements
		CordovaInterface, UserManager.UserManagerDelegate, AbsListView.OnScrollListener {

	/**
	 * DecimalFormat pattern that gives two fraction digits for sizes shown in megabytes.
	 */
	private static final String FILE_SIZE_FORMAT = "0.00";

	/**
	 * The "load more" control. updateShowMoreButtonVisibility shows it only when the last loaded
	 * item is visible, and a tap advances currentPage.
	 */
	private TextView showMoreButton;
	/**
	 * Collection filter passed to asset requests. Null means the whole library, which is also what
	 * "All" at the top level of the collections dialog selects.
	 */
	private Collection currentCollection = null;
	/**
	 * Zero-based page index, multiplied by the asset limit to form the request offset.
	 * clearObjects sets it to null, and loadWebAssets turns a null back into 0.
	 */
	private Integer currentPage = 0;

	/**
	 * Created only in initBilling, so it is null until a catalogue has been loaded. Paid downloads
	 * and restoreDatabase use it.
	 */
	private BillingService mBillingService;
	/**
	 * The arraylist to hold authentication items.
	 */
	private List<CatalogEntry> CATALOG;
	/**
	 * Built over CATALOG in initBilling. It tracks owned SKUs and subscription support to decide
	 * which entries are enabled.
	 */
	private CatalogAdapter mCatalogAdapter;

	private String mItemName;
	private String mSku;
	/**
	 * Set only when analytics is enabled and the network was available in onCreate, so every use
	 * checks it for null.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	// Used to send messages back to the UI.
	private Handler mHandler;
	/**
	 * Registered with ResponseHandler in initBilling and unregistered in onStop.
	 */
	private LannelorPurchaseObserver mLannelorPurchaseObserver;
	/**
	 * SKUs reported as purchased by billing callbacks. The catalogue adapter receives this same
	 * set.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Sent as the developer payload with purchase requests. Nothing in this class assigns it.
	 */
	private String mPayloadContents = null;

	/**
	 * Ids understood by onCreateDialog. Each maps to one title and message pair.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

	/**
	 * Local broadcast actions. onCreate registers receivers for both on the application context's
	 * LocalBroadcastManager.
	 */
	public static final String COLLECTIONS_LOAD_COMPLETE = "com.lannelor.collections.load.complete";
	public static final String USER_SIGNIN_COMPLETE = "com.lannelor.user.signin.complete";

	String TAG = "MainActivity-ActionBarTest";

	private boolean backPressed = false;

	/**
	 * When true, onResume hands the screen orientation back to the user's preference. Nothing in
	 * this class sets it to false.
	 */
	private boolean updateOrientationOnResume = true;

	private boolean loadComplete = false;

	/**
	 * Last visible grid position, recorded when the load-more button appears.
	 * updateActivityGridView scrolls back to it after replacing the adapter.
	 */
	private int gridViewLastScrollPosition = 0;
	/**
	 * The current catalogue. The detail panel, resumeDownloads, the grid and purchase handling all
	 * read it, and it may be null before the first load.
	 */
	private ArrayList<LannelorPDF> pdfFiles = null;

	/**
	 * Product ids of downloads in progress. downloadingProduct checks this list before starting
	 * another download of the same item.
	 */
	private ArrayList<String> downloadList = new ArrayList<String>();
	/**
	 * An item waiting for a renewed auth token. processVerifyAuthToken starts its download from
	 * byte 0 and then clears the field.
	 */
	private LannelorPDF downloadPDF = null;

	public Integer getCurrentPage() {
		return currentPage;
	}

	private GridView gridView;
	private LayoutInflater inflater;
	private RelativeLayout layout;

	/**
	 * The EPUB being opened. openEpub and ProgressTask read its file path, so it must be set
	 * before either runs.
	 */
	private LannelorPDF loadedEpub = null;
	/**
	 * The item and grid cell behind the open detail panel, kept so onConfigurationChanged can
	 * rebuild the panel after rotation.
	 */
	private LannelorPDF detailViewPDF = null;
	private View detailViewView = null;

	private boolean lannelorViewer;

	/**
	 * Name of the saved catalogue XML inside the JSON files directory, derived in onCreate.
	 */
	private String savedAssetsFileName;

	public boolean isLannelorViewer() {
		return lannelorViewer;
	}

	/**
	 * Static so other classes can see it; loadArtifacts sets it when the catalogue had to be read
	 * from the device.
	 */
	public static boolean networkDisabled = false;

	public ArrayList<LannelorPDF> getPdfFiles() {
		return pdfFiles;
	}

	/**
	 * Replacing the list also reconciles it with the locally saved products, so any caller that
	 * hands in a fresh catalogue refreshes stored product details too.
	 */
	public void setPdfFiles(ArrayList<LannelorPDF> pdfFiles) {
		this.pdfFiles = pdfFiles;
		appendLocalSavedPDFFiles(this.pdfFiles);
	}

	/**
	 * Handles a completed sign-in. It restarts paging, replaces the store manager, and, only while
	 * this activity is in front with a menu, refreshes the menu and then either asks the parent
	 * tab to sign in or reloads assets.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == USER_SIGNIN_COMPLETE) {
				// A new user sees a different library, so paging restarts from the first slice.
				currentPage = 0;
				LannelorApplication.getInstance().setStoreManager(
						new StoreManager());
				if (isFrontActivity()
						&& LannelorApplication.getInstance().getActivityMenu() != null) {
					onPrepareOptionsMenu(LannelorApplication.getInstance()
							.getActivityMenu());
					// Reader builds that are not viewers need a signed-in user before showing
					// anything; every other case simply reloads the catalogue.
					if (LannelorApplication.getInstance().isReader()
							&& !isUserSignedIn()
							&& !LannelorApplication.getInstance()
									.isLannelorViewer()) {
						// Save a reference to the parent class.
						Activity parent = getParent();
						// The sign-in screen is reached only through a TabMain parent; with any
						// other parent nothing happens.
						if (parent != null && parent.getClass() == TabMain.class) {
							// Show sign in screen.
							((TabMain) parent).userSignIn();
						}
					} else {
						loadWebAssets();
					}
				}
			}
		}
	};

	/**
	 * Refreshes the menu once collections have loaded, so the Collections item appears as soon as
	 * at least one exists.
	 */
	private BroadcastReceiver mCollectionsMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFrontActivity()
					&& intent.getAction() == COLLECTIONS_LOAD_COMPLETE) {
				if (isFrontActivity()
						&& LannelorApplication.getInstance().getActivityMenu() != null) {
					onPrepareOptionsMenu(LannelorApplication.getInstance()
							.getActivityMenu());
				}
			}
		}
	};

	/**
	 * Most recently started downloader. Each new download replaces it, so onBackPressed cancels
	 * only the latest one.
	 */
	private LannelorPDFFilesDownloader pdfDownloader;

	/**
	 * Screen-dim wake lock that keeps the display on while this screen is active.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * The detail panel currently added to the root layout, or null when no panel is open.
	 */
	private View detailView = null;

	/**
	 * The loading overlay. It stays non-null while shown, so displayShowLoadingGif adds it only
	 * once.
	 */
	private View loadingView = null;

	public boolean isBackPressed() {
		return backPressed;
	}

	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public ArrayList<String> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(ArrayList<String> downloadList) {
		this.downloadList = downloadList;
	}

	@Override
	public void onTrimMemory(int level) {

		// Trim levels rise with memory pressure. At moderate or higher the image cache is emptied,
		// and from background level up to moderate it is halved, for example 40 entries trimmed to
		// 20. Lower levels leave the cache untouched.
		if (Build.VERSION.SDK_INT >= 12) {
			if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
				CacheManager.cacheManager().getCache().evictAll();
			} else if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
				CacheManager
						.cacheManager()
						.trimCacheToSize(
								CacheManager.cacheManager().getCache().size() / 2);
			}
		}
	}

	private void disableConnectionReuseIfNecessary() {
		// Disable HTTP keep-alive on devices older than Gingerbread.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	protected Boolean isUserSignedIn() {
		return LannelorApplication.getInstance().getUserManager()
				.isUserSignedIn();
	}

	/**
	 * Signs out, then reloads the catalogue when it does not depend on a signed-in user: for
	 * viewer builds, or when the user manager holds a custom API URL.
	 */
	private void userSignOut() {
		LannelorApplication.getInstance().getUserManager().userSignOut();

		if (LannelorApplication.getInstance().isLannelorViewer()
				|| LannelorApplication.getInstance().getUserManager()
						.hasApiUrl()) {
			loadWebAssets();
		}
	}

	private void userSignIn() {
		LannelorApplication.getInstance().getUserManager()
				.userSignIn(LannelorMainActivity.this);
	}

	/**
	 * If a user is signed in, asks the API to renew the auth token; otherwise starts sign-in. The
	 * SignIn task carries the outcome, and processVerifyAuthToken acts on it.
	 */
	private void verifySignedInUser() {
		if (isUserSignedIn()) {
			try {
				String apiUrl = LannelorApplication.getInstance()
						.getUserManager().getApiUrl();
				// Without a stored API URL, the platform URL derived from the application id is
				// used instead.
				if (apiUrl == null) {
					apiUrl = PlatformApiHelper
							.generatePlatformURL(LannelorApplication
									.getInstance().getApplicationId());
				}
				// The URL is apiUrl followed by "/RenewAuthToken?", then the appId, uuid and
				// authToken query parameters in that order.
				String url = apiUrl + "/RenewAuthToken?" + "appId="
						+ LannelorApplication.getInstance().getApplicationId()
						+ "&uuid="
						+ LannelorApplication.getInstance()
								.getApplicationInstallationUUID()
						+ "&authToken="
						+ LannelorApplication.getInstance().getUserManager()
								.getAuthToken();

				final SignIn signIn = new SignIn(this);
				// From Honeycomb on, AsyncTasks run one at a time unless given the thread-pool
				// executor, so this lets the request run beside downloads. Older releases only
				// have execute.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { url });
				} else {
					signIn.execute(new String[] { url });
				}

				// Watchdog posted on the calling thread's looper: after 60 seconds a task still
				// running is cancelled with interruption, and a finished task is left alone.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// cancel if task not completed
						if (signIn.getStatus() == AsyncTask.Status.RUNNING) {
							signIn.cancel(true);
						}
					}
				}, 60000);
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorMainActivity", e.getMessage());
			}
		} else {
			userSignIn();
		}
	}

	/**
	 * Acts on the result of a token renewal. A valid, non-empty token is stored and any pending
	 * downloadPDF is started from byte 0. A rejected or empty token signs the user out and starts
	 * sign-in again, and a null result shows an alert.
	 */
	public void processVerifyAuthToken(AuthenticatedUser authenticatedUser) {
		try {
			if (authenticatedUser != null) {
				if (authenticatedUser.isUserAuthenticated()
						&& !"".equals(authenticatedUser.getAuthenticationToken())) {
					LannelorApplication
							.getInstance()
							.getUserManager()
							.setAuthToken(
									authenticatedUser.getAuthenticationToken(),
									this);
					if (downloadPDF != null) {
						pdfDownloader = new LannelorPDFFilesDownloader(this,
								downloadPDF, 0);
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							pdfDownloader.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[] {});
						} else {
							pdfDownloader.execute(new Void[] {});
						}
					}
				} else {
					userSignOut();
					userSignIn();
				}
			} else {
				Dialog alert = new AlertDialog.Builder(LannelorMainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.user_signing_in_error_title)
						.setMessage(
								R.string.alert_dialog_unable_to_authenticate_user)
						.setNeutralButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				alert.show();
			}
			// Cleared on every non-throwing path, so the same pending item is never downloaded
			// twice by later renewals.
			downloadPDF = null;
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}
	}

	/**
	 * Order matters here: analytics, delegate registration, file name and wake lock first, then
	 * the layout and grid listeners, the first catalogue load, and finally the broadcast
	 * receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
				&& LannelorApplication.getInstance().isNetworkAvailable()) {
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
		}
		// Registering as delegate is how entitlement checks started from the detail panel come
		// back through productEntitled.
		LannelorApplication.getInstance().getUserManager()
				.addUserManagerDelegate(this);

		// Takes the text after the last dot of the application id, so an id ending ".tajweedquran"
		// gives "tajweedquranJsonXml.xml".
		savedAssetsFileName = StringUtils.substringAfterLast(
				getString(R.string.applicationId), ".")
				+ "JsonXml.xml";
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen-dim wake lock is acquired here, released in onPause and acquired again in
		// onResume.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();
		disableConnectionReuseIfNecessary();

		try {
			inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			int layoutId;

			// Tablets use the larger entry layout, and showDetailView makes the same tablet check
			// when choosing its panel layout.
			if (DeviceType.isTabletDevice(this)) {
				layoutId = R.layout.file_entry_large;
			} else {
				layoutId = R.layout.file_entry;
			}

			layout = (RelativeLayout) inflater.inflate(layoutId, null);

			setContentView(layout);

			showMoreButton = (TextView) findViewById(R.id.loadmore);
			showMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadNextStorePage();
				}
			});

			gridView = (GridView) findViewById(R.id.gridview);
			// Fixed ids: the grid gets 1 and the detail panel gets 2, so the two siblings in the
			// root layout stay distinct.
			gridView.setId(1);
			gridView.setOnScrollListener(this);
			// The first request must start at offset 0.
			currentPage = 0;
			loadArtifacts();

			// Registered with the application context's manager. onDestroy unregisters both
			// receivers from the same instance.
			LocalBroadcastManager
					.getInstance(
							LannelorApplication.getInstance()
									.getApplicationContext())
					.registerReceiver(
							mMessageReceiver,
							new IntentFilter(USER_SIGNIN_COMPLETE));
			LocalBroadcastManager
					.getInstance(
							LannelorApplication.getInstance()
									.getApplicationContext())
					.registerReceiver(
							mCollectionsMessageReceiver,
							new IntentFilter(COLLECTIONS_LOAD_COMPLETE));

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

	}

	/**
	 * Continues interrupted downloads. For each catalogue item it looks for a same-named file
	 * among downloaded files, and if that file is shorter than the advertised size and the product
	 * is not already downloading, it starts a downloader at the file's current length.
	 */
	public void resumeDownloads() {
		try {
			LannelorFileDownloader downloader = new LannelorFileDownloader();
			// Collect the files already on the device.
			File dirPDF = new File(
					LannelorApplication.getInstance().getInternalFilesDir());
			List<File> downloadedPDFFiles = downloader
					.findDownloadedFiles(dirPDF);

			// When EPUBs go to external storage, that directory's files are searched as well.
			if (LannelorApplication.getInstance()
					.saveEpubsToExternalStorage()) {
				File externalDirPDF = new File(LannelorApplication
						.getInstance().getExternalEpubsDir());
				List<File> externalDownloadedPDFFiles = downloader
						.findDownloadedFiles(externalDirPDF);
				downloadedPDFFiles.addAll(externalDownloadedPDFFiles);
			}

			for (LannelorPDF pdf : getPdfFiles()) {
				File pdfFile = null;
				// Expected local name: the title plus the asset URL's extension. Title "Tajweed"
				// with an asset URL ending "book.pdf" gives "Tajweed.pdf".
				String fileName = pdf.getTitle() + "."
						+ pdf.getAsset_url().substring(pdf.getAsset_url().lastIndexOf(".") + 1);
				String fileExt = pdf.getAsset_url().substring(pdf.getAsset_url().lastIndexOf(".") + 1);
				
				if (LannelorApplication.getInstance()
						.saveEpubsToExternalStorage()) {
					// On external storage EPUBs are named by product id instead, for example
					// "p42.epub".
					if (StringUtils.equals(fileExt, "epub")) {
						fileName = pdf.getProduct_id() + "." + fileExt;
					}
				}
				
				// Every "/" in the name becomes "fs_", so "A/B.pdf" is looked up as "Afs_B.pdf".
				fileName = fileName.replaceAll("/", "fs_");

				if (null != downloadedPDFFiles) {
					for (File file : downloadedPDFFiles) {
						// Names are compared ignoring case, and the first match wins.
						if (StringUtils.equalsIgnoreCase(file.getName(),fileName)) {
							pdfFile = file;
							break;
						}
					}
				}

				try {
					// Only files shorter than the advertised size resume; larger ones are left
					// alone. A missing or non-numeric size makes Long.valueOf throw into the catch
					// below.
					if (null != pdfFile
							&& pdfFile.length() != Long.valueOf(
									pdf.getAsset_file_size()).longValue()) {
						// Resume download for this file.
						if (pdfFile.length() < Long.valueOf(pdf.getAsset_file_size())) {
							// Check the current downloads queue to ensure that
							// this asset is not currently being downloaded
							boolean downloading = downloadingProduct(pdf.getProduct_id());
							if (downloading) {
								continue;
							}
							// The third argument is the byte count already on disk, which is where
							// the download continues from.
							pdfDownloader = new LannelorPDFFilesDownloader(this, pdf, pdfFile.length());
							if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								pdfDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
							} else {
								pdfDownloader.execute(new Void[] {});
							}

						}
					}
				} catch (Exception e) {
					// On any failure the partial file is deleted, and its saved product record is
					// removed so the item is treated as not downloaded.
					boolean deleted = pdfFile.delete();
					if (deleted) {
						pdf.setPdfFile(null);
						Product.removeProduct(pdf.getProduct_id());
					}
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}
	}

	/**
	 * With a network, the catalogue is requested from the API and shown when that request
	 * completes. Without one, the static flag is set, the saved XML is parsed and the grid is
	 * refreshed at once.
	 */
	public void loadArtifacts() {
		/**
		 * If network connection available load the assets from the network.
		 */
		if (LannelorApplication.getInstance().isNetworkAvailable()) {
			loadWebAssets();
		}
		/**
		 * If no network then load the asset list last downloaded and saved.
		 */
		else {
			networkDisabled = true;
			setPdfFiles(getPDFFilesFromDevice());
			updateActivityGridView();
		}

	}

	/**
	 * Each call creates a fresh handler, observer and billing service and registers the observer.
	 * It runs from loadCatalog and from every onResume once CATALOG exists, and CATALOG must be
	 * non-null because the adapter iterates it.
	 */
	private void initBilling() {
		mHandler = new Handler();
		mLannelorPurchaseObserver = new LannelorPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(getApplicationContext());

		ResponseHandler.register(mLannelorPurchaseObserver);

		// Check if billing is supported.
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		if (!mBillingService.checkBillingSupported("subs")) {
			showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
		}

		mCatalogAdapter = new CatalogAdapter(this, CATALOG);
	}

	/**
	 * Builds the asset request from a library id, the current collection's name (or null) and an
	 * offset, then hands it to retrievePDFFilesFromJson.
	 */
	private void loadWebAssets() {
		/**
		 * Retrieve all the pdf files/items from Platform that resides in the
		 * application platform library. Get the search results.
		 */
		String applicationId = LannelorApplication.getInstance()
				.getApplicationId();
		// A signed-in viewer user with no custom API URL gets a per-user library id:
		// "com.lannelor.snapplifylibrary." followed by the user name.
		if (LannelorApplication.getInstance().isLannelorViewer()
				&& LannelorApplication.getInstance().getUserManager()
						.isUserSignedIn()
				&& !StringUtils.isBlank(LannelorApplication.getInstance()
						.getUserManager().getUserName())
				&& !LannelorApplication.getInstance().getUserManager()
						.hasApiUrl()) {
			applicationId = "com.lannelor.snapplifylibrary."
					+ LannelorApplication.getInstance().getUserManager()
							.getUserName();
		}
		String collectionId = null;
		if (currentCollection != null) {
			collectionId = currentCollection.getCollectionName();
		}
		if (currentPage == null) {
			currentPage = 0;
		}
		// The offset is assetLimit times currentPage, so with a limit of 20, page 2 asks for items
		// starting at 40.
		retrievePDFFilesFromJson(PlatformApiHelper.generateRetrieveAssetsURL(applicationId, collectionId, null, false, PlatformApiHelper.assetLimit * currentPage, null));
	}

	/**
	 * Linear search ignoring case. Returns the first item whose product id matches, or null when
	 * none does.
	 */
	private LannelorPDF findPDFFileListByID(String pdfFileId) {
		LannelorPDF pdfFile = null;

		for (LannelorPDF pdf : getPdfFiles()) {
			if (pdf.getProduct_id().equalsIgnoreCase(pdfFileId)) {
				pdfFile = pdf;
				break;
			}
		}

		return pdfFile;
	}

	/**
	 * For each saved product, finds the catalogue item whose product id equals the product's name.
	 * When the rebuilt product differs by equals, the newer details are saved. A null list does
	 * nothing.
	 */
	private void appendLocalSavedPDFFiles(ArrayList<LannelorPDF> pdfFileList) {
		if (null != pdfFileList) {
			ArrayList<Product> productList = Product.findAllProducts();

			for (Product product : productList) {
				Product.createLannelorPDFFromProduct(
						getApplicationContext(), product);
				LannelorPDF loadedPDFFile = findPDFFileListByID(product
						.getName());
				if (null != loadedPDFFile) {
					Product loadedProduct = Product
							.createProductFromLannelorPDF(loadedPDFFile);
					if (!product.equals(loadedProduct)) {
						// Add the updated product details.
						Product.addProduct(loadedProduct);
					}
				}
			}
		}
	}

	/**
	 * Advances one page, so the next request's offset grows by assetLimit.
	 */
	private void loadNextStorePage() {
		currentPage += 1;
		loadWebAssets();
	}

	/**
	 * Requests the licence key for the item's product id on the thread pool and cancels the
	 * request if it is still running after 20 seconds.
	 */
	public void getUserLicenceKey(LannelorPDF file) {
		final GetLicenceKey getLicenceKey = new GetLicenceKey(null, null, null,
				false);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { file.getProduct_id() });
		} else {
			getLicenceKey.execute(new String[] { file.getProduct_id() });
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// cancel if task not completed
				if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
					getLicenceKey.cancel(true);
				}
			}
		}, 20000);
	}

	/**
	 * Priced items go to an "inapp" purchase request through the billing service. Free items
	 * either get a simulated download when a usable local copy exists, or a real download from
	 * byte 0.
	 */
	private void downloadProduct(LannelorPDF file, boolean entitled) {
		try {
			boolean assetFileExists = false;
			if (file.isShowPrice()) {
				try {
					boolean billingSupported = mBillingService
							.requestPurchase(file.getFullIapId(), "inapp", mPayloadContents);
					if (!billingSupported) {
						showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
					}
				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("LannelorMainActivity", e.getMessage());
					}
				}
			} else {
				// A local copy counts only when the file exists, this is not a viewer build, and
				// the user manager has not already recorded a download of this product by the
				// user.
				assetFileExists = file.getPdfFile() != null
						&& !LannelorApplication.getInstance().isLannelorViewer()
						&& !LannelorApplication.getInstance().getUserManager().isUserDownload(file.getProduct_id());
				if (isUserSignedIn()) {
					if (assetFileExists) {
						mockDownload(file);
					} else {
						pdfDownloader = new LannelorPDFFilesDownloader(this, file, 0);
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							pdfDownloader.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[] {});
						} else {
							pdfDownloader.execute(new Void[] {});
						}
					}
				} else if (assetFileExists) {
					mockDownload(file);
				} else {
					pdfDownloader = new LannelorPDFFilesDownloader(this,
							file, 0);
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						pdfDownloader.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[] {});
					} else {
						pdfDownloader.execute(new Void[] {});
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the branches above, including from isShowPrice, is only logged
			// under this tag.
			Log.i("Price Tier", "Price Tier not an Integer");
		}
	}

	/**
	 * For non-viewer builds, records the product as downloaded by the user and shows a "download
	 * complete" alert without any transfer. Viewer builds do nothing here.
	 */
	private void mockDownload(LannelorPDF file) {
		if (!LannelorApplication.getInstance().isLannelorViewer()) {
			LannelorApplication.getInstance().getUserManager()
					.addDownload(file.getProduct_id());
			String msg = file.getTitle() + ": "
					+ getString(R.string.alert_dialog_download_complete);

			Dialog alert = new AlertDialog.Builder(LannelorMainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(msg)
					.setNeutralButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			alert.show();
		}
	}

	/**
	 * Builds the detail panel for a tapped item. It picks the layout by orientation and device
	 * type, sets the cover image, the action button and each metadata row, adds the panel to the
	 * root layout, and then sizes it with updateDetailViewConfiguration.
	 */
	private void showDetailView(LannelorPDF file, View pdfIcon) {
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
				&& LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
			mGaTracker.sendView("Details View");
		}
		detailView = new View(this);

		int orientation = LannelorMainActivity.this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (DeviceType.isTabletDevice(this)) {
				detailView = getInflater().inflate(R.layout.detail_view_tablet,
						null);
			} else {
				detailView = getInflater().inflate(R.layout.detail_view, null);
			}
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (DeviceType.isTabletDevice(this)) {
				detailView = getInflater().inflate(
						R.layout.detail_view_portrait_tablet, null);
			} else {
				detailView = getInflater().inflate(R.layout.detail_view_portrait, null);
			}
		}
		// Id 2 keeps the panel distinct from the grid, which has id 1.
		detailView.setId(2);

		// Set the image for this item.
		LannelorImageView detailViewImage = (LannelorImageView) detailView.findViewById(R.id.detail_view_image);
		detailViewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		detailViewImage.setImageUrl(file.getJacket_image(), file.getAsset_url(), null);

		// Set the download button for this view.
		Button detailViewButton = (Button) detailView.findViewById(R.id.detail_view_download_button);
		// True when no local file exists, or when the build is not a viewer and the user has not
		// yet recorded this download. A viewer build with a local file therefore gets View or Play
		// instead.
		boolean canDownload = file.getPdfFile() == null || (!LannelorApplication.getInstance().isLannelorViewer() && !LannelorApplication.getInstance().getUserManager().isUserDownload(file.getProduct_id()));
		if (canDownload) {
			detailViewButton.setText(R.string.download);
			try {
				if (file.isShowPrice()) {
					detailViewButton.setText(R.string.buy);	
				}
			} catch (Exception e) {
				Log.i("Price Tier", "Price Tier not an Integer");
			}
			detailViewButton.setClickable(true);
			detailViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Paid items go through verifyEntitlement, whose answer comes back through
					// productEntitled and then downloadProduct.
					if (file.isShowPrice()) {
						LannelorApplication
							.getInstance()
							.getUserManager()
							.verifyEntitlement(
									Product.createProductFromLannelorPDF(file));
					} else {
						if (!LannelorApplication.getInstance()
								.isNetworkAvailable()) {
							Dialog alert = new AlertDialog.Builder(
									LannelorMainActivity.this)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setTitle(
											R.string.alert_dialog_cannot_download)
									.setNeutralButton(
											R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
							alert.show();
						} else {
							downloadProduct(file, false);
						}
					}	
					// The panel closes after any tap, including when the offline alert is shown.
					removeDetailView(true);
				}
			});

			/**
			 * Check the download queue and hide the download button until the download has completed
			 */
			boolean downloading = downloadingProduct(file.getProduct_id());
			if (!downloading) {
				detailViewButton.setVisibility(View.VISIBLE);
			} else {
				detailViewButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// The extension is the text after the last dot of the asset URL. epub, pdf and snap
			// open in readers and are labelled View, and anything else is treated as media and
			// labelled Play.
			String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);
			if (StringUtils.equalsIgnoreCase(fileExt, "epub")
					|| StringUtils.equalsIgnoreCase(fileExt, "pdf")
					|| StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				detailViewButton.setText(R.string.view);
			} else {
				detailViewButton.setText(R.string.play);
			}
			detailViewButton.setClickable(true);
			detailViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A priced item re-checks entitlement when the user is signed in and
					// third-party entitlements validate. Otherwise the local file opens directly.
					if (file.isShowPrice() && LannelorApplication.getInstance().getUserManager().isUserSignedIn() && LannelorApplication.getInstance().getUserManager().validateThirdpartyEntitlements()) {
						LannelorApplication
							.getInstance()
							.getUserManager()
							.verifyEntitlement(Product.createProductFromLannelorPDF(file));
					} else {
						openFile(file);
					}
					removeDetailView(true);
				}
			});
		}

		// title
		TextView title = (TextView) detailView.findViewById(R.id.detail_view_title);
		// Each metadata row follows the same rule: shown when the text is non-empty, otherwise
		// hidden with zero height so it takes no space. The rows below also treat the literal text
		// "null" as empty, which the title does not.
		if (file.getTitle() != null && file.getTitle().length() > 0) {
			title.setText(file.getTitle());
		} else {
			title.setVisibility(View.INVISIBLE);
			title.setHeight(0);
		}

		// category
		TextView category = (TextView) detailView.findViewById(R.id.detail_view_category);
		TextView categoryLabel = (TextView) detailView.findViewById(R.id.detail_view_category_label);
		if (file.getCategory() != null && file.getCategory().length() > 0
				&& !StringUtils.equals(file.getCategory(), "null")) {
			category.setText(file.getCategory());
		} else {
			category.setVisibility(View.INVISIBLE);
			categoryLabel.setVisibility(View.INVISIBLE);
			category.setHeight(0);
			categoryLabel.setHeight(0);
		}

		// authors
		TextView authors = (TextView) detailView.findViewById(R.id.detail_view_authors);
		TextView authorsLabel = (TextView) detailView.findViewById(R.id.detail_view_authors_label);
		if (file.getAuthors() != null && file.getAuthors().length() > 0
				&& !StringUtils.equals(file.getAuthors(), "null")) {
			authors.setText(file.getAuthors());
		} else {
			authors.setVisibility(View.INVISIBLE);
			authorsLabel.setVisibility(View.INVISIBLE);
			authors.setHeight(0);
			authorsLabel.setHeight(0);
		}

		// edition
		TextView edition = (TextView) detailView.findViewById(R.id.detail_view_edition);
		TextView editionLabel = (TextView) detailView.findViewById(R.id.detail_view_edition_label);
		if (file.getEdition() != null && file.getEdition().length() > 0
				&& !StringUtils.equals(file.getEdition(), "null")) {
			edition.setText(file.getEdition());
		} else {
			edition.setVisibility(View.INVISIBLE);
			editionLabel.setVisibility(View.INVISIBLE);
			edition.setHeight(0);
			editionLabel.setHeight(0);
		}

		// language
		TextView language = (TextView) detailView.findViewById(R.id.detail_view_language);
		TextView languageLabel = (TextView) detailView.findViewById(R.id.detail_view_language_label);
		if (file.getLanguage() != null && file.getLanguage().length() > 0
				&& !StringUtils.equals(file.getLanguage(), "null")) {
			language.setText(file.getLanguage());
		} else {
			language.setVisibility(View.INVISIBLE);
			languageLabel.setVisibility(View.INVISIBLE);
			language.setHeight(0);
			languageLabel.setHeight(0);
		}

		// publisher
		TextView publisher = (TextView) detailView.findViewById(R.id.detail_view_publisher);
		TextView publisherLabel = (TextView) detailView.findViewById(R.id.detail_view_publisher_label);
		if (file.getPublisher() != null && file.getPublisher().length() > 0
				&& !StringUtils.equals(file.getPublisher(), "null")) {
			publisher.setText(file.getPublisher());
		} else {
			publisher.setVisibility(View.INVISIBLE);
			publisherLabel.setVisibility(View.INVISIBLE);
			publisher.setHeight(0);
			publisherLabel.setHeight(0);
		}

		// pages
		TextView pages = (TextView) detailView.findViewById(R.id.detail_view_pages);
		TextView pagesLabel = (TextView) detailView.findViewById(R.id.detail_view_pages_label);
		if (file.getPrint_length() != null && file.getPrint_length().length() > 0
				&& !StringUtils.equals(file.getPrint_length(), "null")) {
			pages.setText(file.getPrint_length());
		} else {
			pages.setVisibility(View.INVISIBLE);
			pagesLabel.setVisibility(View.INVISIBLE);
			pages.setHeight(0);
			pagesLabel.setHeight(0);
		}

		// size
		TextView size = (TextView) detailView.findViewById(R.id.detail_view_size);
		TextView sizeLabel = (TextView) detailView.findViewById(R.id.detail_view_size_label);
		if (file.getAsset_file_size() != null && file.getAsset_file_size().length() > 0
				&& !StringUtils.equals(file.getAsset_file_size(), "null")) {
			try {
				// Converts bytes to megabytes: "5242880" gives 5.00 MB and "1500000" gives 1.43
				// MB. Non-numeric text shows "Unknown".
				Double sizeMBytes = (Double.parseDouble(file.getAsset_file_size()) / (1024.0 * 1024.0));
				NumberFormat formatter = new DecimalFormat(FILE_SIZE_FORMAT);
				formatter.setMinimumFractionDigits(2);
				size.setText(formatter.format(sizeMBytes) + " MB");
			} catch (Exception e) {
				size.setText("Unknown");
			}
		} else {
			size.setVisibility(View.INVISIBLE);
			sizeLabel.setVisibility(View.INVISIBLE);
			size.setHeight(0);
			sizeLabel.setHeight(0);
		}

		// description
		TextView description = (TextView) detailView.findViewById(R.id.detail_view_description);
		if (file.getDescription() != null && file.getDescription().length() > 0
				&& !StringUtils.equals(file.getDescription(), "null")) {
			// The description is set as plain text; no HTML is parsed.
			SpannableString descriptionText = new SpannableString(
					file.getDescription());
			description.setText(descriptionText);
		} else {
			description.setVisibility(View.INVISIBLE);
			description.setHeight(0);
		}

		// The panel is added over the grid in the same RelativeLayout and then sized for the
		// current screen.
		layout.addView(detailView);
		updateDetailViewConfiguration();
	}

	/**
	 * Splits the screen between grid and panel. On tablets in landscape each takes half the width,
	 * with the panel on the right; in portrait the grid takes the top half and the panel is pinned
	 * to the bottom. On phones the panel fills the screen. With no panel, the grid fills the
	 * screen again.
	 */
	private void updateDetailViewConfiguration() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		LinearLayout gridViewLayout = (LinearLayout) findViewById(R.id.gridviewlayout);

		if (detailView != null) {
			if (DeviceType.isTabletDevice(this)) {
				LinearLayout bin = (LinearLayout) detailView
						.findViewById(R.id.detail_view_image_details);
				bin.setOrientation(LinearLayout.HORIZONTAL);

				int orientation = LannelorMainActivity.this.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
							width / 2, LayoutParams.FILL_PARENT);
					gridViewLayout.setLayoutParams(relativeParams);

					relativeParams = new RelativeLayout.LayoutParams(width / 2,
							LayoutParams.FILL_PARENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
							1);
					detailView.setLayoutParams(relativeParams);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, height / 2);
					gridViewLayout.setLayoutParams(relativeParams);

					relativeParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, (height / 2) - 120);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
							1);
					detailView.setLayoutParams(relativeParams);
				}

			} else {
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				detailView.setLayoutParams(relativeParams);
			}
		} else {
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			gridViewLayout.setLayoutParams(relativeParams);
		}
	}

	/**
	 * Passing false keeps the shown item and cell so a rotation can rebuild the panel. Passing
	 * true forgets them. The layout is reapplied either way, so the grid regains its full size.
	 */
	private void removeDetailView(boolean remove) {
		if (detailView != null) {
			layout.removeView(detailView);
			detailView = null;
		}
		if (remove) {
			detailViewPDF = null;
			detailViewView = null;
		}
		updateDetailViewConfiguration();
	}

	/**
	 * Linear scan of downloadList that returns true when any entry equals the product id.
	 */
	private boolean downloadingProduct(String productId) {
		boolean downloading = false;
		for (String download : downloadList) {
			if (productId.equals(download)) {
				downloading = true;
				break;
			}
		}
		return downloading;
	}

	/**
	 * Dialog for showing a loading gif when first loading the item's into the
	 * store
	 */
	public void displayShowLoadingGif() {
		try {
			// Only one overlay exists at a time. removeShowLoadingGif clears the field so the
			// overlay can be shown again later.
			if (loadingView == null) {
				loadingView = getInflater().inflate(R.layout.store_loading_dialog, null);
				LoadingView image = (LoadingView) loadingView.findViewById(R.id.storeLoadingGif);
				image.setGIFResource(R.drawable.store_loading);
				Canvas canvas = new Canvas();
				image.draw(canvas);

				layout.addView(loadingView);
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}
	}

	public void removeShowLoadingGif() {
		if (loadingView != null) {
			layout.removeView(loadingView);
			loadingView = null;
		}
	}

	/**
	 * Clears the loading overlay, then installs a new adapter over pdfFiles. Replacing the adapter
	 * loses the scroll position, so the grid scrolls back to the last recorded one. A null
	 * catalogue leaves the grid unchanged.
	 */
	public void updateActivityGridView() {
		removeShowLoadingGif();
		if (null != pdfFiles) {
			getGridView().setAdapter(
					new FileAdapter(this, R.layout.file_entry, getInflater(),
							pdfFiles));
			getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, final View v,
						int position, long id) {
					// The row id is used directly as the index into pdfFiles.
					if (pdfFiles.size() > 0 && id >= 0
							&& id <= pdfFiles.size()) {
						LannelorPDF pdf = pdfFiles.get((int) id);
						/**
						 * If the view is being replaced by the rotation of the device.
						 */
						removeDetailView(true);

						// The old panel is removed and forgotten before the new item and cell are
						// stored, so only one panel is ever open.
						detailViewPDF = pdf;
						detailViewView = v;

						/**
						 * Create the view for the details. If the view is being replaced by the rotation of the device.
						 */
						showDetailView(pdf, v);
					}

				}
			});
			try {
				getGridView().smoothScrollToPosition(gridViewLastScrollPosition);
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// The hard-coded title is replaced when onPrepareOptionsMenu rebuilds the menu.
		if (isUserSignedIn()) {
			MenuItem item = menu.findItem(R.id.sign_in);
			item.setTitle("Sign Out");
		}

		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each call, so every item's visibility comes from the
		// current state alone. The receivers also call this method directly with the menu stored
		// on the application.
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu, menu);

		/**
		 * Set the manage account menu item.
		 */
		try {
			// Manage account is always hidden.
			menu.findItem(R.id.manage_account).setVisible(false);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}

		/**
		 * Set the sign in menu item and title.
		 */
		try {
			if (LannelorApplication.getInstance().getUserManager()
					.isUserSignedIn()) {
				menu.findItem(R.id.sign_in).setTitle(
						R.string.library_menu_sign_out);
				menu.findItem(R.id.sign_in).setIcon(R.drawable.signout_dark);
			} else {
				menu.findItem(R.id.sign_in)
						.setTitle(R.string.library_menu_sign_in);
				menu.findItem(R.id.sign_in).setIcon(R.drawable.signin_dark);
			}
			menu.findItem(R.id.sign_in).setVisible(true);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

		// Collections shows only when the store manager has at least one top-level collection, the
		// one asked for with a null parent.
		try {
			// The collections menu item.
			menu.findItem(R.id.collections).setVisible(
					LannelorApplication.getInstance().getStoreManager()
							.getCollections(null).size() > 0);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

		/**
		 * Enable/disable the restore purchases button.
		 */
		try {
			// Restore purchases shows only when the application mode is "store".
			boolean showRestoreButton = StringUtils.equals(
					LannelorApplication.getInstance().getAppMode(), "store");
			menu.findItem(R.id.restore_purchases).setVisible(showRestoreButton);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

		/**
		 * Set the sync highlights button, based on if highlights is enabled for
		 * the application or not.
		 */
		try {
			// Sync highlights hides when the user is signed out, when the enableHighlightsAndNotes
			// string resource does not parse as true, or when offline. Each check can hide it
			// independently.
			if (!LannelorApplication.getInstance().getUserManager()
					.isUserSignedIn()) {
				menu.findItem(R.id.sync_highlights).setVisible(false);
			} else {
				boolean enableHighlightsAndNotes = Boolean
						.parseBoolean(LannelorApplication.getInstance()
								.getApplicationContext()
								.getString(R.string.enableHighlightsAndNotes));
				if (!enableHighlightsAndNotes) {
					menu.findItem(R.id.sync_highlights).setVisible(false);
				}
			}

			if (!LannelorApplication.getInstance().isNetworkAvailable()) {
				menu.findItem(R.id.sync_highlights).setVisible(false);
			}

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}

		return true;
	}

	/**
	 * Shows the account dialog with an empty user name. Both buttons only close it.
	 */
	private void displayManageAccount() {

		ManageAccountDlg dlg = new ManageAccountDlg(this);
		dlg.getUserName().setText("");
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do Nothing here.
					}
				});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do Nothing here.
					}
				});
		dlg.show();
	}

	/**
	 * Lists the children of the given collection, with "All" first. "All" filters by the parent
	 * itself (the whole library at the top level), a leaf collection becomes the filter, and a
	 * collection with children opens a nested dialog. Either filter choice reloads from page 0.
	 */
	private void displayCollectionsDialog(final Collection parentCollection) {
		final ArrayList<Collection> collectionList = LannelorApplication
				.getInstance().getStoreManager().getCollections(parentCollection);
		ArrayAdapter<CharSequence> collectionAdapter = new ArrayAdapter<CharSequence>(
				LannelorMainActivity.this, android.R.layout.select_dialog_item);
		collectionAdapter.add("All");
		for (Collection collection : collectionList) {
			collectionAdapter.add(collection.getDisplayName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LannelorMainActivity.this);
		builder.setTitle("Collections");

		if (parentCollection != null) {
			builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Back opens the dialog for the parent's own parent, or the top level when
					// there is none.
					if (parentCollection.getParentCollectionId() != null) {
						displayCollectionsDialog(LannelorApplication
								.getInstance().getStoreManager()
								.getCollection(parentCollection.getParentCollectionId()));
					} else {
						displayCollectionsDialog(null);
					}
				}
			});
		}

		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing here.
			}
		});

		builder.setAdapter(collectionAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							currentCollection = parentCollection;
							currentPage = 0;
							loadWebAssets();
						} else {
							// Adapter index 0 is "All", so item n maps to collectionList index n -
							// 1; item 2 is the second collection.
							Collection collection = collectionList.get(item - 1);
							if (collection.getSubCollectionIds().size() == 0) {
								currentCollection = collection;
								currentPage = 0;
								loadWebAssets();
							} else {
								displayCollectionsDialog(collection);
							}
						}
					}
				}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Toggles sign-in. Signing out also replaces the store manager so collections from the
		// previous user are dropped, and the menu is then refreshed if this activity is in front.
		case R.id.sign_in:
			if (!isUserSignedIn()) {
				userSignIn();
			} else {
				userSignOut();
				LannelorApplication.getInstance().setStoreManager(
						new StoreManager());
			}
			if (isFrontActivity()
					&& LannelorApplication.getInstance().getActivityMenu() != null) {
				onPrepareOptionsMenu(LannelorApplication.getInstance()
						.getActivityMenu());
			}
			break;
		case R.id.restore_purchases:
			restoreDatabase();
			break;
		case R.id.sync_highlights:
			LannelorApplication.getInstance().getUserManager()
					.syncAllHighlights(LannelorMainActivity.this);
			LannelorApplication.getInstance().getUserManager()
					.syncAllBookmarks(LannelorMainActivity.this);
			break;
		case R.id.collections:
			displayCollectionsDialog(null);
			break;
		case R.id.app_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			setResult(Activity.RESULT_OK, intent);
			// Settings opens with request code 99. Every menu choice returns true.
			startActivityForResult(intent, 99);
			break;
		}
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		updateShowMoreButtonVisibility();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Shows "load more" only when the last visible position is the final item of the pages loaded
	 * so far. With a limit of 20 on page 1, it shows when position 39, the 40th item, is visible.
	 */
	private void updateShowMoreButtonVisibility() {
		if (gridView.getLastVisiblePosition() + 1 == PlatformApiHelper.assetLimit
				* (currentPage + 1)) {
			showMoreButton.setVisibility(View.VISIBLE);
			gridViewLastScrollPosition = gridView.getLastVisiblePosition();
		} else {
			showMoreButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the asset request on the thread pool and cancels it if it is still running after 120
	 * seconds.
	 */
	private void retrievePDFFilesFromJson(String url) {

		try {
			final RequestAssets requestAssets = new RequestAssets(this);

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				requestAssets.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
			} else {
				requestAssets.execute(new String[] { url });
			}

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// cancel if task not completed
					if (requestAssets.getStatus() == AsyncTask.Status.RUNNING) {
						requestAssets.cancel(true);
					}
				}
			}, 120000);

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

	}

	/**
	 * Alert with a single OK button that only closes it.
	 */
	public void displayUnknownFileSizeAlert() {
		Dialog alert = new AlertDialog.Builder(LannelorMainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.unknown_file_size)
				.setNeutralButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		alert.show();
	}

	/**
	 * Rebuilds the catalogue from the saved XML. Every element named "PDF" at any depth, whatever
	 * its namespace, is mapped into an item, and missing children become null, false or 0. Any
	 * failure, such as a missing file or bad XML, returns null, which setPdfFiles and
	 * updateActivityGridView both accept.
	 */
	public ArrayList<LannelorPDF> getPDFFilesFromDevice() {
		ArrayList<LannelorPDF> pdfs = null;
		try {

			// Initialise the xml string.
			StringBuilder pdfsStr = new StringBuilder();
			// Default file directory.
			File file = new File(
					LannelorApplication.getInstance().getJsonFilesDir());
			file = new File(file, savedAssetsFileName);
			FileInputStream fstream = new FileInputStream(file);
			// Get the object of DataInputStream.
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			// Lines are joined with no separator, so text in an element that spans lines loses its
			// line breaks.
			while ((strLine = br.readLine()) != null) {
				pdfsStr.append(strLine);
			}
			// Close the input stream.
			in.close();

			pdfs = new ArrayList<LannelorPDF>();

			List<Element> elements;

			elements = getElements(pdfsStr.toString(), "PDF");
			if (null != elements) {
				for (Element pdfFileElement : elements) {
					LannelorPDF pdf = new LannelorPDF();

					Element id, product_id, title, asset_url, asset_file_size, asset_sha256, jacket_image, preview_url, preview_jacket_image, authors, category, language, edition, publisher, print_length, copyright, paid_product, google_price, iapId, double_page_mode_on_first_page, search_enabled, magazine_type, description;

					id = pdfFileElement.getChild("id");
					product_id = pdfFileElement.getChild("product_id");
					title = pdfFileElement.getChild("title");
					asset_url = pdfFileElement.getChild("asset_url");
					asset_file_size = pdfFileElement.getChild("asset_file_size");
					asset_sha256 = pdfFileElement.getChild("asset_sha256");
					jacket_image = pdfFileElement.getChild("jacket_image");
					preview_url = pdfFileElement.getChild("preview_url");
					preview_jacket_image = pdfFileElement.getChild("preview_jacket_image");
					authors = pdfFileElement.getChild("authors");
					category = pdfFileElement.getChild("category");
					language = pdfFileElement.getChild("language");
					edition = pdfFileElement.getChild("edition");
					publisher = pdfFileElement.getChild("publisher");
					print_length = pdfFileElement.getChild("print_length");
					copyright = pdfFileElement.getChild("copyright");
					paid_product = pdfFileElement.getChild("paid_product");
					google_price = pdfFileElement.getChild("google_price");
					iapId = pdfFileElement.getChild("iap_id");
					double_page_mode_on_first_page = pdfFileElement.getChild("double_page_mode_on_first_page");
					search_enabled = pdfFileElement.getChild("search_enabled");
					magazine_type = pdfFileElement.getChild("magazine_type");
					description = pdfFileElement.getChild("description");

					try {
						// A non-numeric id is logged, and the item keeps its default id.
						pdf.setId(id != null ? Integer.valueOf(id.getText()) : 0);
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage()))
							Log.e("LannelorMainActivity", e.getMessage());
					}

					pdf.setProduct_id(product_id != null ? product_id.getText() : null);
					pdf.setTitle(title != null ? title.getText() : null);
					pdf.setAsset_url(asset_url != null ? asset_url.getText() : null);
					pdf.setAsset_file_size(asset_file_size != null ? asset_file_size.getText() : null);
					pdf.setAsset_sha256(asset_sha256 != null ? asset_sha256.getText() : null);
					pdf.setJacket_image(jacket_image != null ? jacket_image.getText() : null);
					pdf.setPreview_url(preview_url != null ? preview_url.getText() : null);
					pdf.setPreview_jacket_image(preview_jacket_image != null ? preview_jacket_image.getText() : null);
					pdf.setAuthors(authors != null ? authors.getText() : null);
					pdf.setCategory(category != null ? category.getText() : null);
					pdf.setLanguage(language != null ? language.getText() : null);
					pdf.setEdition(edition != null ? edition.getText() : null);
					pdf.setPublisher(publisher != null ? publisher.getText() : null);
					pdf.setPrint_length(print_length != null ? print_length.getText() : null);
					pdf.setCopyright(copyright != null ? copyright.getText() : null);
					pdf.setPaidProduct(paid_product != null ? Boolean.valueOf(paid_product.getText()) : false);
					// A non-numeric price throws out to the outer catch, so the whole method
					// returns null rather than a partial list.
					pdf.setGoogle_price(google_price != null ? Double.parseDouble(google_price.getText()) : null);
					pdf.setIapId(iapId != null ? iapId.getText() : null);
					pdf.setDouble_page_mode_on_first_page(double_page_mode_on_first_page != null ? Boolean.parseBoolean(double_page_mode_on_first_page.getText()) : false);
					pdf.setSearch_enabled(search_enabled != null ? Boolean.parseBoolean(search_enabled.getText()) : false);
					pdf.setMagazine_type(magazine_type != null ? magazine_type.getText() : null);
					pdf.setDescription(description != null ? description.getText() : null);

					pdf.loadAssets(getApplicationContext());
					if (null != pdf) {
						pdfs.add(pdf);
					}
				}
			}

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
			return null;
		}

		return pdfs;

	}

	/**
	 * A null file only sets RESULT_CANCELED. Otherwise the file becomes the user manager's current
	 * asset, and its extension chooses the viewer: EPUB, PDF, a snap folder holding content.pdf,
	 * or the media player for anything else.
	 */
	protected void openFile(LannelorPDF file) {
		if (file == null) {
			setResult(RESULT_CANCELED);
		} else {
			LannelorApplication.getInstance().getUserManager()
					.setCurrentAsset(file);

			String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);

			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
				setLoadedEpub(file);
				EpubItem epubItem = EpubItem.findItemByProductId(file.getProduct_id());

				// An EPUB seen before has a saved record and opens at once. A new one is first
				// inspected by ProgressTask, which saves the record and then opens it.
				if (epubItem != null) {
					openEpub(epubItem);
				} else {
					final ProgressTask progressTask = new ProgressTask(LannelorMainActivity.this, file.getPdfFile().getAbsolutePath(), file.getProduct_id());
					progressTask.execute();
				}
			}

			else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				String pdfUrl = file.getPdfFile().getAbsolutePath();
				openPdf(pdfUrl, file);
			}

			else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				// A snap asset is a directory on disk, and its content.pdf is what gets opened.
				String pdfUrl = file.getPdfFile().getAbsolutePath() + File.separator + "content.pdf";
				openPdf(pdfUrl, file);
			}

			else {
				String mediaUrl = file.getPdfFile().getAbsolutePath();
				String mediaTitle = file.getTitle();

				Intent myIntent = new Intent(this, MediaPlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mediaUrl", mediaUrl);
				bundle.putString("mediaTitle", mediaTitle);

				myIntent.putExtras(bundle);
				setResult(RESULT_OK, myIntent);
				// Media opens with request code 1 and gets the local path and title as extras.
				startActivityForResult(myIntent, 1);
			}

		}

	}

	/**
	 * Opens a PDF through PDFNet. When it is encrypted and the default security handler fails, a
	 * signed-out user is asked to sign in, and a signed-in user uses a stored licence key or
	 * fetches one first. Otherwise the viewer opens straight away.
	 */
	private void openPdf(String pdfUrl, LannelorPDF file) {
		try {
			PDFNet.initialize(LannelorMainActivity.this, "YOUR_PDFNET_LICENSE_KEY");
			PDFDoc doc = new PDFDoc(pdfUrl);
			if (doc.isEncrypted() && !doc.initSecurityHandler() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				Dialog alert = new AlertDialog.Builder(LannelorMainActivity.this).setTitle(getString(R.string.user_sign_in_encrypt)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								userSignIn();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel.
							}
						}).create();
				alert.show();
			} else if (doc.isEncrypted() && !doc.initSecurityHandler() && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				try {
					LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(file.getProduct_id());
					if (licenceKey == null) {
						final GetPDFLicenceKey getLicenceKey = new GetPDFLicenceKey(LannelorMainActivity.this, null, pdfUrl, file, true);
						// Runs on the UI thread so the AsyncTask and its 20-second watchdog
						// Handler are created there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									getLicenceKey.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { file.getProduct_id() });
								} else {
									getLicenceKey.execute(new String[] { file.getProduct_id() });
								}

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										// cancel if task not completed
										if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
											getLicenceKey.cancel(true);
										}
									}
								}, 20000);
							}
						});
					} else {
						finishLoadingPdf(pdfUrl, file);
					}
				} catch (Exception e) {
				}
			} else {
				finishLoadingPdf(pdfUrl, file);
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorLibraryActivity", e.getMessage());
		}
	}

	/**
	 * Opens ViewPDFCtrlActivity with request code 1, passing the path, magazine type, both product
	 * ids, the title and the double-page flag as extras.
	 */
	public void finishLoadingPdf(String pdfUrl, LannelorPDF file) {
		// Open the PDF viewer.
		Intent myIntent = new Intent(this, ViewPDFCtrlActivity.class);

		String magazineType = file.getMagazine_type();
		boolean doublePageModeOnFirstPage = file.isDouble_page_mode_on_first_page();

		Bundle bundle = new Bundle();
		bundle.putString("pdfUrl", pdfUrl);
		bundle.putString("magazineType", magazineType);
		bundle.putString("productId", file.getProduct_id());
		bundle.putInt("productIntId", file.getId());
		bundle.putString("title", file.getTitle());
		bundle.putBoolean("doublePageModeOnFirstPage", doublePageModeOnFirstPage);

		myIntent.putExtras(bundle);
		setResult(RESULT_OK, myIntent);
		startActivityForResult(myIntent, 1);
	}

	/**
	 * Returns whether the stored file was deleted, and false with RESULT_CANCELED when there is
	 * none. A successful delete also removes the saved product and licence key. Snap assets skip
	 * that step and return true after deleting their directory.
	 */
	public boolean deleteFile(LannelorPDF file) {
		boolean deleted = false;
		if (file.getPdfFile() == null) {
			setResult(RESULT_CANCELED);
		} else {
			String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);

			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
				EpubItem.removeItem(file.getProduct_id());
				// The unpacked directory sits beside the EPUB, named without the extension, so
				// "/files/p1.epub" maps to "/files/p1".
				String unzippingDirectory = file.getPdfFile().getAbsolutePath().substring(0,
						file.getPdfFile().getAbsolutePath().lastIndexOf("."));
				File dir = new File(unzippingDirectory);
				if (dir.exists() && dir.isDirectory()) {
					try {
						FileUtils.deleteDirectory(dir);
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage()))
							Log.e("LannelorMainActivity", e.getMessage());
					}
				}

			} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				PDFItem.removeItem(file.getProduct_id());

			} else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				PDFItem.removeItem(file.getProduct_id());
				File dir = file.getPdfFile();
				if (dir.exists() && dir.isDirectory()) {
					try {
						FileUtils.deleteDirectory(dir);
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage()))
							Log.e("LannelorMainActivity", e.getMessage());
					}
				}

				return true;
			}

			deleted = file.getPdfFile().delete();
			if (deleted) {
				Product.removeProduct(file.getProduct_id());
				LicenceKey.removeLicenceKey(file.getProduct_id());
			}
		}

		return deleted;
	}

	/**
	 * Encrypted EPUBs need a signed-in user. Fixed-layout books open in ContentViewActivity with
	 * their last page number, and reflowable ones open in ReadingActivity, both with request code
	 * 99. Paths come from getLoadedEpub, so setLoadedEpub must have been called first.
	 */
	private void openEpub(EpubItem epubItem) {

		try {
			if (epubItem.isEncrypted() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				Dialog alert = new AlertDialog.Builder(LannelorMainActivity.this)
						.setTitle(getString(R.string.user_sign_in_encrypt))
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										userSignIn();
									}
								})
						.setNegativeButton(
								R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Cancel.
									}
								}).create();
				alert.show();
			} else {
				Intent intent = null;
				if (epubItem.isFixedLayout()) {
					intent = new Intent(this, ContentViewActivity.class);
					intent.setData(Uri
							.parse(getLoadedEpub().getPdfFile()
									.getAbsolutePath()));
					intent.putExtra("epub", new String(getLoadedEpub()
							.getPdfFile().getAbsolutePath()));
					intent.putExtra("lastPageNumber",
							epubItem.getLastPageNumber());
					intent.putExtra("productId",
							getLoadedEpub().getProduct_id());
					intent.putExtra("productIntId", getLoadedEpub().getId());
					intent.putExtra("title", getLoadedEpub().getTitle());
					intent.putExtra("encrypted", epubItem.isEncrypted());
					setResult(RESULT_OK, intent);
					startActivityForResult(intent, 99);
				} else {
					intent = new Intent(this, ReadingActivity.class);
					intent.setData(Uri
							.parse(getLoadedEpub().getPdfFile()
									.getAbsolutePath()));
					intent.putExtra("epub", new String(getLoadedEpub()
							.getPdfFile().getAbsolutePath()));
					intent.putExtra("productId",
							getLoadedEpub().getProduct_id());
					intent.putExtra("productIntId", getLoadedEpub().getId());
					intent.putExtra("title", getLoadedEpub().getTitle());
					intent.putExtra("encrypted", epubItem.isEncrypted());
					setResult(RESULT_OK, intent);
					startActivityForResult(intent, 99);
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}

	}

	/**
	 * Inspects a newly opened EPUB off the UI thread behind a progress dialog. It reads two flags,
	 * fixed layout then encrypted, saves them as an EpubItem starting at page 0, and opens the
	 * book. Later opens of the same product skip this through the saved record.
	 */
	public class ProgressTask extends AsyncTask<Void, Void, List<Boolean>> {

		private LannelorProgressDialog progress;
		private LannelorMainActivity activity;
		private String fileName;
		private String productId;
		private EpubReader epubReader;

		public ProgressTask(LannelorMainActivity activity, String fileName, String productId) {
			super();
			this.activity = activity;
			this.fileName = fileName;
			this.productId = productId;
		}

		@Override
		public void onPreExecute() {
			progress = LannelorProgressDialog.show(activity, null, null, true, false);
			epubReader = new EpubReader();
		}

		@Override
		public List<Boolean> doInBackground(Void... unused) {
			List<Boolean> ePubSettings = new ArrayList<Boolean>();

			try {
				boolean isFixedLayoutEPub = epubReader.isFixedLayout(fileName, "UTF-8");
				ePubSettings.add(isFixedLayoutEPub);
				// The encryption check reads the loaded EPUB's path, while fileName comes from
				// openFile with the same path, so both checks see the same file.
				boolean isEncrypted = new EpubReader().isEncrypted(getLoadedEpub().getPdfFile().getAbsolutePath(), "UTF-8");
				ePubSettings.add(isEncrypted);
				epubReader = null;
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("LannelorMainActivity", e.getMessage());
				}
				// Two false values keep the list at length 2, so onPostExecute can always read
				// indexes 0 and 1.
				ePubSettings.add(false);
				ePubSettings.add(false);
			}

			return ePubSettings;
		}

		@Override
		public void onPostExecute(List<Boolean> ePubSettings) {
			try {
				epubReader = null;
				EpubItem epubItem = new EpubItem();
				epubItem.setProductId(productId);
				epubItem.setLastPageNumber(0);
				// Index 0 is fixed layout and index 1 is encrypted, matching the order
				// doInBackground adds them.
				epubItem.setFixedLayout(ePubSettings.get(0));
				epubItem.setEncrypted(ePubSettings.get(1));
				EpubItem.addItem(epubItem, true);

				activity.openEpub(epubItem);
				progress.dismiss();
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("LannelorMainActivity", e.getMessage());
				}
			}
		}
	}

	/**
	 * The panel is rebuilt for the new orientation. Passing false keeps detailViewPDF and
	 * detailViewView, which showDetailView needs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (detailView != null) {
			removeDetailView(false);
			showDetailView(detailViewPDF, detailViewView);
		}
	}

	/**
	 * @param xml
	 *            The document to perform an xpath query against.
	 * @param elementName
	 *            The local name for the element to match - this is
	 *            potentially not unique.
	 * @return The Element(s) that match the query.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private List<Element> getElements(String xml, String elementName) throws Exception {
		// Parses the XML and selects, with XPath, every element whose local name matches, at any
		// depth and in any namespace. The name is placed inside single quotes in the expression,
		// so it must not contain one. A null string returns null.
		List<Element> elementList = null;
		if (xml != null) {
			SAXBuilder parser = new SAXBuilder();
			Reader stringReader = new StringReader(xml);
			Document document = parser.build(stringReader);
			String pathExpression = "//*[local-name() = '" + elementName + "']";
			JDOMXPath path = new JDOMXPath(pathExpression);
			elementList = (List<Element>) path.selectNodes(document);
		}
		return elementList;
	}

	@Override
	protected void onDestroy() {
		// Both receivers are unregistered from the same manager they were registered with, then
		// references are dropped.
		super.onDestroy();
		try {
			LocalBroadcastManager
					.getInstance(
							LannelorApplication.getInstance()
									.getApplicationContext())
					.unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager
					.getInstance(
							LannelorApplication.getInstance()
									.getApplicationContext())
					.unregisterReceiver(mCollectionsMessageReceiver);
			clearObjects();
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	/**
	 * Drops references held by this instance and unbinds the billing service when one exists.
	 * currentPage becomes null, which loadWebAssets tolerates.
	 */
	private void clearObjects() {
		currentCollection = null;
		currentPage = null;
		CATALOG = null;
		mItemName = null;
		mSku = null;
		mCatalogAdapter = null;
		mHandler = null;
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
		mLannelorPurchaseObserver = null;
		mOwnedItems = null;
		mPayloadContents = null;
		activityResultCallback = null;
		activityResultKeepRunning = null;
		keepRunning = null;
		pdfFiles = null;
		downloadList = null;
		gridView = null;
		inflater = null;
		downloadPDF = null;
		loadedEpub = null;
		detailViewPDF = null;
		detailViewView = null;
		wakeLock = null;
		pdfDownloader = null;
		layout = null;
		showMoreButton = null;
		detailView = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in initBilling.
		ResponseHandler.unregister(mLannelorPurchaseObserver);
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
				&& LannelorApplication.getInstance().isNetworkAvailable()) {
			EasyTracker.getInstance().activityStop(this);
		}
	}

	/**
	 * The first back press closes an open detail panel and keeps the activity. Otherwise the
	 * latest downloader is cancelled and the activity leaves, so backPressed ends true only in
	 * that case.
	 */
	@Override
	public void onBackPressed() {
		backPressed = true;
		if (detailView != null) {
			removeDetailView(true);
			backPressed = false;
		} else {
			if (pdfDownloader != null) {
				pdfDownloader.cancel(true);
			}
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Receives billing callbacks through the handler given in initBilling, and updates the
	 * catalogue, the saved products and the adapter.
	 */
	private class LannelorPurchaseObserver extends PurchaseObserver {
		public LannelorPurchaseObserver(Handler handler) {
			super(LannelorMainActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			// A null or "inapp" type shows the billing dialog when unsupported, "subs" sets the
			// adapter's flag, and any other type shows the subscriptions dialog.
			if (type == null || type.equals("inapp")) {
				if (!supported) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} else if (type.equals("subs")) {
				if (mCatalogAdapter != null) {
					mCatalogAdapter.setSubscriptionsSupported(supported);
				}
			} else {
				showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, long purchaseTime, String developerPayload) {
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			// On a purchase, the SKU is recorded, the first item whose full IAP id equals the
			// lowercased SKU is marked purchased, saved and downloaded from byte 0, and the grid
			// is then refreshed.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				for (LannelorPDF pdf : getPdfFiles()) {
					// Only the SKU is lowercased, so "Book.One" matches an item whose full IAP id
					// is "book.one".
					if (StringUtils.equals(pdf.getFullIapId(), StringUtils.lowerCase(itemId))) {
						pdf.setPurchased(true);
						Product.addProduct(Product
								.createProductFromLannelorPDF(pdf));
						pdfDownloader = new LannelorPDFFilesDownloader(LannelorMainActivity.this, pdf, 0);
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							pdfDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							pdfDownloader.execute(new Void[] {});
						}
						break;
					}
				}
			    Toast.makeText(LannelorMainActivity.this, getString(R.string.transaction_purchased), Toast.LENGTH_LONG).show();
				appendLocalSavedPDFFiles(pdfFiles);
				updateActivityGridView();
				for (CatalogEntry e : CATALOG) {
					if (e.sku.equals(itemId)) {
						if (e.managed.equals(Managed.SUBSCRIPTION)) {
						}
					}
				}
			} else if (purchaseState == Consts.PurchaseState.CANCELED) {
			} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
			}
			// The adapter gets the owned set after every state change, whether a purchase, a
			// cancel or a refund.
			mCatalogAdapter.setOwnedItems(mOwnedItems);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Each outcome of a purchase request only goes to logProductActivity.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			} else {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag makes both receivers skip menu and asset updates while the activity is
		// in the background.
		setFrontActivity(false);
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
				&& LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
			mGaTracker.sendView("Store View");
		}
	}

	@Override
	protected void onResume() {
		// Marks the activity as front, restores user orientation, creates a new billing service
		// whenever a catalogue exists, re-acquires the wake lock, and closes any detail panel.
		super.onResume();
		setFrontActivity(true);
		if (updateOrientationOnResume) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		if (CATALOG != null) {
			initBilling();
		}
		// The lock from onCreate is acquired again once onPause released it, so acquire and
		// release stay paired for each resume.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		removeDetailView(true);

	}

	/**
	 * Bolds the product id through HTML and appends the activity text, then passes the result to
	 * prependLogEntry.
	 */
	private void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		prependLogEntry(contents);
	}

	/**
	 * Asks the billing service to restore previous transactions.
	 */
	private void restoreDatabase() {
		try {
			// mBillingService exists only after initBilling. Before that the call throws, which is
			// caught and logged.
			mBillingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorMainActivity", e.getMessage());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				dialog = createDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
			case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
				dialog = createDialog(R.string.subscriptions_not_supported_title,
						R.string.subscriptions_not_supported_message);
				break;
			case DIALOG_CANNOT_CONNECT_ID:
				dialog = createDialog(R.string.cannot_connect_title,
							R.string.cannot_connect_message);
			break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/**
	 * Builds a non-cancelable warning. OK only closes it, and "learn more" opens the help URL
	 * after locale substitution.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(LannelorMainActivity.this);
		builder.setTitle(titleId)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.learn_more,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
					startActivity(intent);
				}
	    });
	    return builder.create();
	}

	/**
	 * Replaces the language and/or country of the device into the given string.
	 * The pattern "%lang%" will be replaced by the device's language code and
	 * the pattern "%region%" will be replaced with the device's country code.
	 * 
	 * @param str the string to replace the language/country within
	 * @return a string containing the local language and region codes
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			// Both codes are lowercased, so "%lang%-%region%" under an en_US locale becomes
			// "en-us".
			str = str.replace("%lang%", StringUtils.lowerCase(locale.getLanguage()));
			str = str.replace("%region%", StringUtils.lowerCase(locale.getCountry()));
		}
		return str;
	}

	/**
	 * Spinner adapter showing each entry's nameId. isEnabled turns off managed entries already
	 * owned, and subscription entries while subscriptions are unsupported.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
		private List<CatalogEntry> mCatalog;
		private Set<String> mOwnedItems = new HashSet<String>();
		private boolean mIsSubscriptionsSupported = false;
	
		public CatalogAdapter(Context context, List<CatalogEntry> catalog) {
			super(context, android.R.layout.simple_spinner_item);
			mCatalog = catalog;
			for (CatalogEntry element : catalog) {
				// Fills the list from catalog, which must not be null.
				add(element.nameId);
			}
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	
		public void setOwnedItems(Set<String> ownedItems) {
			// Keeps a reference to the given set rather than a copy, then redraws.
			mOwnedItems = ownedItems;
			notifyDataSetChanged();
		}
	
		public void setSubscriptionsSupported(boolean isSupported) {
			mIsSubscriptionsSupported = isSupported;
		}
	
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	
		@Override
		public boolean isEnabled(int position) {
			CatalogEntry entry = mCatalog.get(position);
			if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
				return false;
			}
			if (entry.managed == Managed.SUBSCRIPTION && !mIsSubscriptionsSupported) {
				return false;
			}
			return true;
		}
	
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}

	private void prependLogEntry(CharSequence cs) {
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
		contents.append('\n');
	}

	/**
	 * One purchasable item: its SKU, the name shown in the adapter, and how billing treats it.
	 */
	private static class CatalogEntry {
		public String sku;
		public String nameId;
		public Managed managed;

		public CatalogEntry(String sku, String nameId, Managed managed) {
			this.sku = sku;
			this.nameId = nameId;
			this.managed = managed;
		}
	}

	/**
	 * loadCatalog only creates MANAGED entries.
	 */
	private enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION }

	/**
	 * Builds a catalogue entry for each item with a non-blank full IAP id, all of them managed,
	 * and then starts billing. An empty or all-free list still starts billing with an empty
	 * catalogue.
	 */
	public void loadCatalog(List<LannelorPDF> pdfFiles) {
		CATALOG = new ArrayList<CatalogEntry>();
		try {
			for (LannelorPDF pdf : pdfFiles) {
				if (!StringUtils.isBlank(pdf.getFullIapId())) {
					CATALOG.add(new CatalogEntry(pdf.getFullIapId(), pdf.getTitle(), Managed.MANAGED));
				}
			}
			initBilling();
		} catch (Exception e) {
			Log.e("LannelorMainActivity", e.getMessage() != null ? e.getMessage() : "null");
		}
	}

	@Override
	public void productEntitled(Product product, boolean entitled, boolean success) {
		// Rebuilds the item from the product and runs downloadProduct, so a paid item goes to the
		// purchase flow and a free one downloads.
		downloadProduct(Product.createLannelorPDFFromProduct(LannelorMainActivity.this, product), entitled);
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}

	public void setLoadComplete(boolean loadComplete) {
		this.loadComplete = loadComplete;
	}

	@Override
	public void cancelLoadUrl() {
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	// Plugin to call when activity result is received
	private IPlugin activityResultCallback;
	private Object activityResultKeepRunning;

	private Object keepRunning;

	@Override
	public Context getContext() {
		return null;
	}

	/**
	 * Called when a message is sent to plugin.
	 *
	 * @param id            The message id
	 * @param data          The message data
	 * @return              Object to stop propagation or null
	 */
    @Override
	public Object onMessage(String id, Object data) {
    	// Plugin Messages
        LOG.d(TAG, "onMessage("+id+","+data+")");
    	if ("exit".equals(id)) {
            super.finish();
    	}
    	return null;
    }

	@Override
	public void setActivityResultCallback(IPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
    public void startActivityForResult(IPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}
    	super.startActivityForResult(intent, requestCode);
    }

	public LannelorPDF getLoadedEpub() {
		return loadedEpub;
	}

	public void setLoadedEpub(LannelorPDF loadedEpub) {
		this.loadedEpub = loadedEpub;
	}

	public String getSavedAssetsFileName() {
		return savedAssetsFileName;
	}

	public void setSavedAssetsFileName(String savedAssetsFileName) {
		this.savedAssetsFileName = savedAssetsFileName;
	}

	private Menu activityMenu;

	public Menu getActivityMenu() {
		if (activityMenu == null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_menu, activityMenu);
			return activityMenu;
		} else {
			return activityMenu;
		}
	}

	public void setActivityMenu(Menu activityMenu) {
		this.activityMenu = activityMenu;
	}

	/**
	 * True between onResume and onPause. Both receivers check it before touching the menu.
	 */
	private boolean frontActivity;

	public boolean isFrontActivity() {
		return frontActivity;
	}

	public void setFrontActivity(boolean frontActivity) {
		this.frontActivity = frontActivity;
	}
}
