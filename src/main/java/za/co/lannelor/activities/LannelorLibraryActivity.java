/*
 * Shows the user's locally saved library items in a grid and opens or deletes them. loadArtifacts
 * reads the saved library XML through getPDFFilesFromDevice and getElements, and keeps only
 * entries that have a local file and, outside viewer mode, are the user's downloads. setPdfFiles
 * then syncs the Product table, and updateActivityGridView builds the adapter and tap handling. A
 * tap opens the item by its asset URL extension: EPUB through openEpub or ProgressTask, PDF and
 * snap through openPdf, anything else in the media player. In delete mode a tap asks for
 * confirmation and then calls deleteFile instead. Local broadcasts for a finished download or a
 * sign-in change trigger the same reload, and the pdfFiles, delete and loadedEpub fields are
 * shared across these paths.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.List;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.downloaders.LannelorPDFFilesDownloader;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.encryption.GetPDFLicenceKey;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.LannelorProgressDialog;

/**
 * Implements CordovaInterface so Cordova plugins can use this activity as their host. It
 * implements the scroll listener only to register itself on the grid; both scroll callbacks do
 * nothing.
 */
public class LannelorLibraryActivity extends Activity implements CordovaInterface, AbsListView.OnScrollListener {

	/**
	 * Used as the tag only by onMessage; the other log calls use literal tags.
	 */
	private String TAG = "MainActivity-ActionBarTest";
	private boolean backPressed = false;

	/**
	 * Backing list for the grid, so a grid position is an index into it. It is null until a load
	 * finds at least one stored entry, is replaced as a whole on each reload, and is nulled in
	 * clearObjects.
	 */
	private ArrayList<LannelorPDF> pdfFiles = null;
	
	/**
	 * Only read and written through its getter and setter here; clearObjects sets it to null on
	 * destroy.
	 */
	private ArrayList<String> downloadList = new ArrayList<String>();

	private GridView gridView;
	private LayoutInflater inflater;
	/**
	 * When true, grid taps prompt for deletion instead of opening the file. The delete menu item
	 * toggles it, and loadArtifacts forces it off whenever the library turns out empty.
	 */
	private boolean delete = false;
	/**
	 * The entry being opened as an EPUB. openFile sets it before openEpub or ProgressTask read its
	 * file path, so those two must not run before openFile.
	 */
	private LannelorPDF loadedEpub = null;
	/**
	 * Created and acquired in onCreate, released in onPause, acquired again in onResume, and
	 * nulled in clearObjects.
	 */
	private PowerManager.WakeLock wakeLock;
	private LannelorPDFFilesDownloader pdfDownloader;
	private RelativeLayout layout;
	private View libraryEmptyView = null;
	private Menu activityMenu;
	/**
	 * True between onResume and onPause. The sign-in receiver and the delete menu action refresh
	 * the menu only while it is true.
	 */
	private boolean frontActivity;
	private boolean lannelorViewer;
	private String applicationId;
	/**
	 * File name of the saved library XML inside the application's JSON files directory; it is
	 * built in onCreate from the applicationId resource.
	 */
	private String savedAssetsFileName;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	
	/**
	 * Action strings for the two local broadcasts that the receivers registered in onCreate filter
	 * on.
	 */
	public static final String DOWNLOAD_PROGRESS_COMPLETE = "com.lannelor.download.complete";
	public static final String LIBRARY_SIGNIN_COMPLETE = "com.lannelor.library.signin.complete";
	
	public boolean isLannelorViewer() {
		return lannelorViewer;
	}
	
	public String getApiURL() {
		return LannelorApplication.getInstance().getUserManager().getApiUrl();
	}

	public String getManageAccountURL() {
		return LannelorApplication.getInstance().getUserManager().getManagementAccountUrl();
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getApplicationInstallationUUID() {
		return LannelorApplication.getInstance().getApplicationInstallationUUID();
	}
	
	public String getAuthToken() {
		return LannelorApplication.getInstance().getUserManager().getAuthToken();
	}

	public void setAuthToken(String authToken) {
		LannelorApplication.getInstance().getUserManager().setAuthToken(authToken, this);
	}

	public String getUserName() {
		return LannelorApplication.getInstance().getUserManager().getUserName();
	}

	public void setUserName(String userName) {
		LannelorApplication.getInstance().getUserManager().setUserName(userName);
	}

	public ArrayList<LannelorPDF> getPdfFiles() {
		return pdfFiles;
	}

	/**
	 * Every list passed in also goes through appendLocalSavedPDFFiles, so each reload in
	 * loadArtifacts updates the Product table as a side effect.
	 */
	public void setPdfFiles(ArrayList<LannelorPDF> pdfFiles) {
		this.pdfFiles = pdfFiles;
		appendLocalSavedPDFFiles(this.pdfFiles);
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
	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	public boolean isBackPressed() {
		return backPressed;
	}

	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}
	
	/**
	 * The property is set for the whole process, so it affects every later HttpURLConnection in
	 * the app and not just this activity's connections.
	 */
	private void disableConnectionReuseIfNecessary() {
	    // Work around HTTP connection reuse bugs on Froyo and earlier.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	protected Boolean isUserSignedIn() {
		return LannelorApplication.getInstance().getUserManager().isUserSignedIn();
	}
	
	private void userSignOut() {
		LannelorApplication.getInstance().getUserManager().userSignOut();
	}

	private void userSignIn() {
        LannelorApplication.getInstance().getUserManager().userSignIn(this);
    }		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Google Analytics instance.
		if( LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
	        mGaInstance = GoogleAnalytics.getInstance(this);
		    mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
		}
		
		// An empty applicationId resource leaves the field null rather than holding an empty
		// string.
		applicationId = null;
		if(!getString(R.string.applicationId).equals("")) {
			applicationId = getString(R.string.applicationId);
		}

		// Takes the text after the last dot of the application id and appends a fixed suffix. For
		// example "a.b.reader" gives "readerJsonXml.xml"; an id with no dot gives "JsonXml.xml",
		// because substringAfterLast returns an empty string.
		savedAssetsFileName = new StringBuilder(StringUtils.substringAfterLast(getString(R.string.applicationId), ".")).append("JsonXml.xml").toString();

		// parseBoolean gives true only for "true" in any letter case; any other resource text
		// means false.
		lannelorViewer = Boolean.parseBoolean(getString(R.string.lannelorViewer));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-dim wake locks are reference-counted by default, so each acquire needs a matching
		// release; onResume checks isHeld before acquiring again.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
		// This wake lock keeps the screen dimmed but on. It is released in onPause and acquired
		// again in onResume.
		wakeLock.acquire();

		disableConnectionReuseIfNecessary();

		try {
			
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			int content_view = R.layout.file_entry;
			
			// Tablets get the larger entry layout; both layouts must contain the gridview id that
			// is looked up below.
			if( DeviceType.isTabletDevice(this)) {
				content_view = R.layout.file_entry_large;	
			}

			layout = (RelativeLayout) inflater.inflate(content_view, null);
			setContentView(layout);

			gridView = (GridView) findViewById(R.id.gridview);
			// Fixed view ids set here and on the empty-library view so the two can be told apart
			// in the shared RelativeLayout.
			gridView.setId(1);
			gridView.setOnScrollListener(this);

			// Must run after layout, inflater and gridView are set, because it builds the grid
			// adapter from them and may add the empty view to the layout.
			loadArtifacts();
			
			// register a receiver to reload the library when a download completes
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter(DOWNLOAD_PROGRESS_COMPLETE));

			// register a receiver to handle signin
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mSignInMessageReceiver, new IntentFilter(LIBRARY_SIGNIN_COMPLETE));
		
		} catch (Exception e) {
			// Any setup failure is logged only when it has a message, and the activity keeps
			// whatever fields were set before the failure.
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}

	/**
	 * Overlays a full-size empty-library view on the layout. The image depends on whether the app
	 * is a reader or a store; if it is neither, the layout's own image is kept. loadArtifacts
	 * removes any earlier copy first, so at most one is shown.
	 */
	private void showLibraryEmptyView() {
		
		// This new View is replaced at once by the inflated layout on the next line.
		libraryEmptyView = new View(this);
		libraryEmptyView = getInflater().inflate(R.layout.library_empty, null);
		libraryEmptyView.setId(2);
		ImageView image = (ImageView) libraryEmptyView.findViewById(R.id.library_empty_image);
		if(LannelorApplication.getInstance().isReader()) {
			image.setImageResource(R.drawable.library_empty_reader);
		} else if(LannelorApplication.getInstance().isStore()) {
			image.setImageResource(R.drawable.library_empty_store);
		}
		
		layout.addView(libraryEmptyView);
		
		RelativeLayout.LayoutParams libraryEmptyViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		libraryEmptyView.setLayoutParams(libraryEmptyViewParams);
	}

	/**
	 * Safe to call repeatedly: the null check and the reset to null make a second call do nothing.
	 */
	private void removeLibraryEmptyView() {
		if(libraryEmptyView != null) {
			layout.removeView(libraryEmptyView);
			libraryEmptyView = null;
		}
	}

	/**
	 * Receive notification that a download has completed
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction() == DOWNLOAD_PROGRESS_COMPLETE) {
				// A completed download reloads the list from the saved XML so the new item
				// appears.
				loadArtifacts();	
			}
		}
	};

	/**
	 * Receive notification that Sign in state has changed
	 */
	private BroadcastReceiver mSignInMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == LIBRARY_SIGNIN_COMPLETE) {
				// Only the visible activity, and only once the application holds a menu, reloads
				// the list and redraws that menu to match the new sign-in state.
				if(isFrontActivity() && LannelorApplication.getInstance().getActivityMenu() != null) {
					loadArtifacts();
					onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
					
					//Fix Reader Sign in and out events
					if(LannelorApplication.getInstance().isReader() && !isUserSignedIn() && !LannelorApplication.getInstance().isLannelorViewer()) {
						Activity parent = getParent();
						if(parent != null && parent.getClass() == TabMain.class) {
							((TabMain)parent).userSignIn();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Linear search over pdfFiles that compares product ids case-insensitively and returns the
	 * first match, or null when none matches.
	 */
	private LannelorPDF findPDFFileListByID(String pdfFileId) {

		LannelorPDF result = null;
		for (LannelorPDF pdfFile : getPdfFiles()) {
			if (pdfFile.getProduct_id().equalsIgnoreCase(pdfFileId)) {
				result = pdfFile;
				break;
			}
		}
		return result;
	}

	/**
	 * Store the loaded file data for every saved product whose stored data differs from it.
	 * @param pdfFileList
	 */
	private void appendLocalSavedPDFFiles(ArrayList<LannelorPDF> pdfFileList) {

		if(pdfFileList == null) {
			return;
		}
		ArrayList<Product> productList = Product.findAllProducts();
		for (Product product : productList) {
				Product.createLannelorPDFFromProduct(getApplicationContext(), product);
				// The product's name is used as the product id to find the matching loaded entry.
				LannelorPDF existingPdf = findPDFFileListByID(product.getName());
				if(existingPdf != null) {
					Product productFromLannelorPdf = Product.createProductFromLannelorPDF(existingPdf);
					// The row is written only when the loaded data differs, so unchanged products
					// are not rewritten on every reload.
					if(!product.equals(productFromLannelorPdf)) {
						Product.addProduct(productFromLannelorPdf);
					}
				}
		}
	}

	/**
	 * Rebuilds the adapter on each call so grid positions always match the current pdfFiles. The
	 * click listener reads the delete field when a tap happens, so toggling delete mode takes
	 * effect for the next tap.
	 */
	public void updateActivityGridView() {
		try {
		
			if (pdfFiles != null) {

				getGridView().setAdapter(new FileAdapter(this, R.layout.file_entry,
						getInflater(), pdfFiles));

				getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						// in delete mode, confirm before removing the selected file
	
						if (delete) {
							// The tapped entry is captured here, before the dialog opens.
							final LannelorPDF tapped = pdfFiles.get((int) id);
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            switch (which){
						            case DialogInterface.BUTTON_POSITIVE:
						                //Yes button clicked
						            	
										if (pdfFiles.size() > 0 && id >= 0 && id <= pdfFiles.size()) {
											LannelorPDF pdf = tapped;
	
											if (pdf.getPdfFile() != null) {
												
												// The user's download record is removed before any
												// files are touched. When canDeleteAsset is false
												// the files are kept but deleted stays true, so the
												// success message shows and the entry drops out of
												// the filtered list on reload.
												LannelorApplication.getInstance().getUserManager().deleteUserDownload(pdf.getProduct_id());
												
												boolean deleted = true;
												if(LannelorApplication.getInstance().getUserManager().canDeleteAsset(pdf.getProduct_id()))
												{
													deleted = LannelorLibraryActivity.this.deleteFile(tapped);
												}
		
												if (deleted) {
													// Flags the Product data as changed after a
													// successful delete.
													Product.hasChanges = true;
													String msg = new StringBuilder(String.valueOf(tapped.getTitle())).append(": ").append(getString(R.string.alert_dialog_delete_complete)).toString();
													Dialog alert = new AlertDialog.Builder(LannelorLibraryActivity.this)
															.setIcon(
																	android.R.drawable.ic_dialog_alert)
															.setTitle(
																	msg)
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
													String msg = new StringBuilder(String.valueOf(tapped.getTitle())).append(": ").append(getString(R.string.alert_dialog_cannot_delete)).toString();
	
													Dialog alert = new AlertDialog.Builder(LannelorLibraryActivity.this)
															.setIcon(
																	android.R.drawable.ic_dialog_alert)
															.setTitle(
																	msg)
															.setNeutralButton(
																	R.string.alert_dialog_ok,
																	new DialogInterface.OnClickListener() {
	
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
	
																		}
	
																	}).create();
	
													alert.show();
												}
	
											}
	
										}
						            	// After Yes the list is always reloaded and the grid
						            	// rebuilt, whatever the delete result.
						            	loadArtifacts();
										updateActivityGridView();
						                break;

						            case DialogInterface.BUTTON_NEGATIVE:
						                //No button clicked
						                break;
						            }
						        }
						    };
						
						   // The prompt and the deletion both take the item tapped, even if the
						   // list reloads while the prompt is open.
						   String msg = new StringBuilder(getString(R.string.alert_dialog_delete_prompt)).append(" ").append(tapped.getTitle()).append("?").toString();

						    AlertDialog.Builder builder = new AlertDialog.Builder(LannelorLibraryActivity.this);
						    builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_dialog_delete_prompt_title).setMessage(msg).setPositiveButton("Yes", dialogClickListener)
						        .setNegativeButton("No", dialogClickListener).show();
						    
						} else {
							// have the user selected a file that has been previously downloaded
							if (pdfFiles.size() > 0 && id >= 0 && id <= pdfFiles.size()) {
								LannelorPDF pdf = pdfFiles.get((int) id);
	
								if (pdf.getPdfFile() != null) {
									openFile(pdfFiles.get((int) id));
								}
	
							}
	
	
						}
	
					}
	
				});
			}
			
		} catch (Exception e) {
			// Any failure while building the grid is shown to the user as a long toast and logged.
			Toast.makeText(
					LannelorLibraryActivity.this,
					"Oops! Something has gone wrong. Please restart the app.",
					Toast.LENGTH_LONG).show();
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sign-in item's title reflects the sign-in state when the menu is first created;
		// onPrepareOptionsMenu redraws it later.
		getMenuInflater().inflate(R.menu.lannelor_library_menu, menu);
		if(isUserSignedIn()) {
			MenuItem item = menu.findItem(R.id.sign_in);
			item.setTitle("Sign Out");
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears and re-inflates the menu so it can also be called directly with the application's
		// menu to redraw it. Each section has its own try block, so a missing item in one section
		// does not stop the others.
		menu.clear();
		getMenuInflater().inflate(R.menu.lannelor_library_menu, menu);
		try {
			if(LannelorApplication.getInstance().getUserManager().isUserSignedIn()){
				menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_out);
				menu.findItem(R.id.sign_in).setIcon(R.drawable.signout_dark);
			} else {
				menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_in);
				menu.findItem(R.id.sign_in).setIcon(R.drawable.signin_dark);
			}
			menu.findItem(R.id.sign_in).setVisible(true);
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorMainActivity", e.getMessage());
			}
		}
		try{
			if (delete) {
				menu.findItem(R.id.delete).setTitle(R.string.menu_delete_complete);
			} else {
				menu.findItem(R.id.delete).setTitle(R.string.menu_delete);
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
		try{
			// Sync is hidden when the user is signed out, when the enableHighlightsAndNotes
			// resource is not "true", or when no network is available; it shows only when all
			// three checks pass.
			if (!LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
					menu.findItem(R.id.sync_highlights).setVisible(false);
			} else {
				boolean enableHighlightsAndNotes = Boolean.parseBoolean(LannelorApplication.getInstance().getApplicationContext().getString(R.string.enableHighlightsAndNotes));
				if(!enableHighlightsAndNotes) {
					menu.findItem(R.id.sync_highlights).setVisible(false);
				}
			}
			
			if(!LannelorApplication.getInstance().isNetworkAvailable()) {
				menu.findItem(R.id.sync_highlights).setVisible(false);
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
		case R.id.sign_in:
			if (!isUserSignedIn()) {
				// One menu item both signs in and signs out, depending on the current state.
				userSignIn();
			} else {
				userSignOut();
			}
			if(LannelorApplication.getInstance().getActivityMenu() != null ) {
				onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
			}

			// Set store manager state forcing reload of store when next selected.
			LannelorApplication.getInstance().setStoreManager(new StoreManager());
			break;
		case R.id.sync_highlights:
			
			// Highlights are synced first, then bookmarks, both for the signed-in user.
			LannelorApplication.getInstance().getUserManager().syncAllHighlights(this);
			LannelorApplication.getInstance().getUserManager().syncAllBookmarks(this);

			break;
		case R.id.app_settings:	
			Intent intent = new Intent(this, SettingsActivity.class);
			this.setResult(RESULT_OK, intent);	
			// Request code 99, the same code used for the EPUB viewers.
			startActivityForResult(intent, 99);
			break;

		case R.id.delete:
			// Flips delete mode, then updates the menu title and rebuilds the grid so the next tap
			// follows the new mode.
			delete = !delete;

			if (isFrontActivity() && LannelorApplication.getInstance().getActivityMenu() != null) {
				onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
			}

			updateActivityGridView();
			break;
		}

		return true;
	}
	
	/**
	 * Reads the saved library XML and turns each PDF element into a LannelorPDF. Returns null
	 * when the file is missing or any read or parse step throws, and an empty list when the file
	 * holds no PDF elements. Callers treat both cases as an empty library.
	 */
	private ArrayList<LannelorPDF> getPDFFilesFromDevice() {

		ArrayList<LannelorPDF> pdfs = null;
		try {

			// Open the saved assets file
			File file = new File(LannelorApplication.getInstance().getJsonFilesDir());
			// The XML is expected at getJsonFilesDir()/savedAssetsFileName; if it is missing, the
			// FileInputStream throws and the method returns null.
			file = new File(file, savedAssetsFileName);

			FileInputStream fstream = new FileInputStream(file);
			// Convert our input stream to a BufferedReader
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder pdfsStr = new StringBuilder();
			String line;
			// Continue to read lines while there are still some left to read
			while ((line = reader.readLine()) != null) {
				pdfsStr.append(line);
			}
			in.close();

			pdfs = new ArrayList<LannelorPDF>();
			// Matches PDF elements at any depth, with or without a namespace, through getElements'
			// local-name query.
			List<Element> pdfElements = getElements(pdfsStr.toString(), "PDF");
			if (pdfElements != null) {
				for (Element pdfElement : pdfElements) {
					LannelorPDF pdf = new LannelorPDF();

					Element id = pdfElement.getChild("id");
					Element product_id = pdfElement.getChild("product_id");
					Element title = pdfElement.getChild("title");
					Element asset_url = pdfElement.getChild("asset_url");
					Element asset_file_size = pdfElement.getChild("asset_file_size");
					Element asset_sha256 = pdfElement
							.getChild("asset_sha256");
					Element jacket_image = pdfElement
							.getChild("jacket_image");
					Element preview_url = pdfElement
							.getChild("preview_url");
					Element preview_jacket_image = pdfElement
							.getChild("preview_jacket_image");
					Element authors = pdfElement.getChild("authors");
					Element category = pdfElement.getChild("category");
					Element language = pdfElement.getChild("language");
					Element edition = pdfElement.getChild("edition");
					Element publisher = pdfElement.getChild("publisher");
					Element print_length = pdfElement
							.getChild("print_length");
					Element copyright = pdfElement.getChild("copyright");
					Element paid_product = pdfElement
							.getChild("paid_product");
					Element google_price = pdfElement
							.getChild("google_price");
					Element iap_id = pdfElement.getChild("iap_id");
					Element double_page_mode_on_first_page = pdfElement
							.getChild("double_page_mode_on_first_page");
					Element search_enabled = pdfElement
							.getChild("search_enabled");
					Element magazine_type = pdfElement
							.getChild("magazine_type");
					Element description = pdfElement
							.getChild("description");

					try {
						// An id that is not numeric is logged, and the entry keeps its default id
						// instead of stopping the whole read.
						pdf.setId(id != null? Integer.valueOf(id.getText()) : 0);
					} catch (Exception e) {
						if(!StringUtils.isBlank(e.getMessage())){
						 	Log.e("LannelorLibraryActivity", e.getMessage());
						}
					}
					pdf.setProduct_id(product_id != null ? product_id
							.getText() : null);
					pdf.setTitle(title != null ? title.getText()
							: null);
					pdf.setAsset_url(asset_url != null ? asset_url
							.getText() : null);
					pdf.setAsset_file_size(asset_file_size != null ? asset_file_size
							.getText() : null);
					pdf.setAsset_sha256(asset_sha256 != null ? asset_sha256
							.getText() : null);
					pdf.setJacket_image(jacket_image != null ? jacket_image
							.getText() : null);
					pdf.setPreview_url(preview_url != null ? preview_url
							.getText() : null);
					pdf.setPreview_jacket_image(preview_jacket_image != null ? preview_jacket_image
							.getText() : null);
					pdf.setAuthors(authors != null ? authors.getText()
							: null);
					pdf.setCategory(category != null ? category.getText()
							: null);
					pdf.setLanguage(language != null ? language.getText()
							: null);
					pdf.setEdition(edition != null ? edition.getText()
							: null);
					pdf.setPublisher(publisher != null ? publisher
							.getText() : null);
					pdf.setPrint_length(print_length != null ? print_length
							.getText() : null);
					pdf.setCopyright(copyright != null ? copyright
							.getText() : null);
					pdf.setPaidProduct(paid_product != null ? Boolean.valueOf(paid_product
							.getText()) : false);
					// Unlike id, a google_price that is not numeric is not caught here, so it
					// sends the whole read to the outer catch and the method returns null.
					pdf.setGoogle_price(google_price != null ? Double.parseDouble(google_price.getText()) : null);
					pdf.setIapId(iap_id != null ? iap_id.getText() : null);
					pdf.setDouble_page_mode_on_first_page(double_page_mode_on_first_page != null ? Boolean.parseBoolean(double_page_mode_on_first_page.getText()) : false);                                                               
					pdf.setSearch_enabled(search_enabled != null ? Boolean.parseBoolean(search_enabled.getText()) : false);			
					pdf.setMagazine_type(magazine_type != null ? magazine_type.getText()	: null);	
					pdf.setDescription(description != null ? description.getText() : null);

					// Entries are added whether or not this resolves a local file; loadArtifacts
					// later drops those whose getPdfFile() is null.
					pdf.loadAssets(getApplicationContext());
					if (pdf != null) {
						pdfs.add(pdf);
					}
				}
			}

		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
			// Any failure discards entries parsed so far, so callers get either the full list or
			// null.
			pdfs = null;
		}
		return pdfs;
	}
	
	/**
	 * Return all elements in the supplied xml document with the supplied local name.
	 * @param xml
	 * @param elementName
	 * @return List<Element>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private List<Element> getElements(String xml, String elementName)
			throws Exception {
		// Returns null for null XML and passes parse and XPath errors on to the caller.
		List<Element> elements = null;

		if (xml != null) {

			SAXBuilder parser = new SAXBuilder();
			// never load external entities
			parser.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty input, so the parser never fetches
					// anything outside the given string.
					return new InputSource(new StringReader(""));
				}
			});
			Reader xmlReader = new StringReader(xml);

			Document doc = parser.build(xmlReader);

			String query = "//*[local-name() = '" + elementName + "']";

			JDOMXPath xpath = new JDOMXPath(query);

			elements = xpath.selectNodes(doc);
		}

		return elements;
	}
	
	
	
	protected void openFile(LannelorPDF file) {
		if (file == null) {
			setResult(RESULT_CANCELED);
		} else {
			LannelorApplication.getInstance().getUserManager().setCurrentAsset(file);
			String fileExt = file.getAsset_url().substring(
					file.getAsset_url().lastIndexOf(".") + 1);

			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {

				// first try and load epub properties from local DB
				setLoadedEpub(file);
				// A saved EpubItem skips reopening the EPUB. Otherwise ProgressTask reads its
				// layout and encryption in the background, stores them, and then calls openEpub.
				EpubItem item = EpubItem.findItemByProductId(file.getProduct_id());
				if(item != null) {
					openEpub(item);
				} else {
					// or from the epub
					ProgressTask progressTask = new ProgressTask(
							LannelorLibraryActivity.this, file.getPdfFile()
									.getAbsolutePath(), file.getProduct_id());
					progressTask.execute();
				}


			} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				String pdfUrl = file.getPdfFile().getAbsolutePath();
				openPdf(pdfUrl, file);
			} else 	if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				// A snap asset is a directory, and the PDF shown is its content.pdf file.
				String pdfUrl = new StringBuilder(file.getPdfFile().getAbsolutePath()).append(File.separator).append("content.pdf").toString();
				openPdf(pdfUrl, file);
			} else {

					String mediaUrl = file.getPdfFile().getAbsolutePath();
					String mediaTitle = file.getTitle();

					// Every extension other than epub, pdf and snap is handed to the media player
					// with the file path and title, using request code 1.
					Intent myIntent = new Intent(LannelorLibraryActivity.this, MediaPlayerActivity.class);
					Bundle bundle = new Bundle();
					
					bundle.putString("mediaUrl", mediaUrl);
					bundle.putString("mediaTitle", mediaTitle);
					myIntent.putExtras(bundle);
					
					LannelorLibraryActivity.this.setResult(RESULT_OK, myIntent);
					LannelorLibraryActivity.this.startActivityForResult(myIntent, 1);

			}
		}
	}
	
	private void openPdf(String pdfUrl, LannelorPDF file) {
		
		try {
		
			// PDFNet is initialized on every open, before any PDFDoc is created.
			PDFNet.initialize(this,"YOUR_PDFTRON_LICENSE_KEY");

			PDFDoc doc = new PDFDoc(pdfUrl);
			// An encrypted document whose security handler cannot be set up needs a licence key. A
			// signed-out user is asked to sign in, and nothing is opened.
			if(doc.isEncrypted() && !doc.initSecurityHandler() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				Dialog alert = new AlertDialog.Builder(LannelorLibraryActivity.this)
				.setTitle(
						getString(R.string.user_sign_in_encrypt)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								LannelorLibraryActivity.this.userSignIn();
							}

						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							
								public void onClick(DialogInterface dialog,
											int whichButton) {
			
								}
			
						}).create();
			
				alert.show();
			} else if(doc.isEncrypted() && !doc.initSecurityHandler() && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				// need to do this in a background thread.
				try {
				
					// A licence key already stored for this product lets the viewer open at once;
					// otherwise GetPDFLicenceKey fetches one.
					LicenceKey lk = LicenceKey.getLicenceKeyByAssetId(file.getProduct_id());
					if(lk == null) {
						
						// download the licence key.
						final GetPDFLicenceKey getLicenceKey = new GetPDFLicenceKey(null, LannelorLibraryActivity.this, pdfUrl, file, true);
						this.runOnUiThread(new Runnable() {
							
							public void run() {
								// From Honeycomb on, the thread pool executor lets this task run
								// alongside other AsyncTasks instead of waiting its turn.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getProduct_id());
								} else {
									getLicenceKey.execute(file.getProduct_id());
								}
					
					
								// cancel the getLicenceKey task if still running after 20 seconds
								Handler handler = new Handler();
								// The Handler is created on the UI thread, so the check runs there
								// 20,000 ms later and cancels the task only if it is still
								// running.
								handler.postDelayed(new Runnable(){
									public void run(){
									  if(getLicenceKey.getStatus() == AsyncTask.Status.RUNNING){
										  getLicenceKey.cancel(true);
										}
									}
								}, 20000);
							}
							
						});
				
					} else {
						// pdf can be loaded with licence key loaded to db already
						finishLoadingPdf(pdfUrl, file);
					}
				} catch (Exception e) {
				}
			} else {
				// pdf can be loaded as is
				finishLoadingPdf(pdfUrl, file);
			}
			// This doc is only used to check encryption; the viewer gets the file path and opens
			// the document itself.
			doc.close();
			
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
	
	/**
	 * Passes the path and the entry's metadata to ViewPDFCtrlActivity with request code 1. The
	 * magazine type and first-page double-page flag come from the saved XML fields.
	 */
	public void finishLoadingPdf(String pdfUrl, LannelorPDF file) {
		Intent myIntent = new Intent(LannelorLibraryActivity.this, ViewPDFCtrlActivity.class);
		
		String magazineType = file.getMagazine_type();
		boolean doublePageModeOnFirstPage = file.isDouble_page_mode_on_first_page();
		
		Bundle bundle = new Bundle();					
		bundle.putString("pdfUrl", pdfUrl);
		bundle.putString("magazineType", magazineType);
		bundle.putString("productId", file.getProduct_id());
		bundle.putInt("productIntId",  file.getId());
		bundle.putString("title", file.getTitle());
		bundle.putBoolean("doublePageModeOnFirstPage", doublePageModeOnFirstPage);
		
		myIntent.putExtras(bundle);
		LannelorLibraryActivity.this.setResult(RESULT_OK, myIntent);
		LannelorLibraryActivity.this.startActivityForResult(myIntent, 1);
	}
	
	/**
	 * Returns false and sets RESULT_CANCELED when the entry has no local file. Otherwise it
	 * removes the local data according to the asset URL extension, which is worked out the same
	 * way as in openFile.
	 */
	public boolean deleteFile(LannelorPDF file) {
		boolean result = false;

		if (file.getPdfFile() == null) {
			setResult(RESULT_CANCELED);
		} else {
			String fileExt = file.getAsset_url().substring(
					file.getAsset_url().lastIndexOf(".") + 1);

			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {

				File epub = file.getPdfFile();

				// Remove unzipped epub cached files
				if(epub.isDirectory()) {
					
					// delete epub unzipped directory
	
					if(epub.exists() && epub.isDirectory()) {
	
						try {
							FileUtils.deleteDirectory(epub);
						} catch (Exception e) {
							if(!StringUtils.isBlank(e.getMessage())){
							 	Log.e("LannelorLibraryActivity", e.getMessage());
							}
						}
					}
					
					EpubItem.removeItem(file.getProduct_id());
					// Remove the Product data from the Product table
					Product.removeProduct(file.getProduct_id());
					LicenceKey.removeLicenceKey(file.getProduct_id());
	
					// we can return immediately here becuase there is no filename to 
					// fall back on for laster steps
					return true;
					
				} else {
					
					// Build the directory path
					String dirPath = file.getPdfFile()
							.getAbsolutePath().substring(
									0,
									file.getPdfFile()
											.getAbsolutePath()
											.lastIndexOf("."));
	
					// Open the cache directory (will be a zip file name directory)
					File dir = new File(dirPath);
	
					if (dir.exists() && dir.isDirectory()) {
	
						
	
						// Clear the cache files
						try {
							FileUtils.deleteDirectory(dir);
						} catch (Exception e) {
							if(!StringUtils.isBlank(e.getMessage())){
							 	Log.e("LannelorLibraryActivity", e.getMessage());
							}
						}
	
					}
					
					// Only the EpubItem row is removed here; the Product and LicenceKey rows go
					// only after the file delete below succeeds.
					EpubItem.removeItem(file.getProduct_id());
				}

			} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				// For a PDF, the PDFItem row is removed first, and the remaining rows go only if
				// the file delete below succeeds.
				PDFItem.removeItem(file.getProduct_id());
			} else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				// A snap directory is handled like an EPUB directory: its rows are removed and the
				// method returns true whether or not the directory delete succeeded.
				PDFItem.removeItem(file.getProduct_id());
				
				File dir = file.getPdfFile();
				if (dir.exists() && dir.isDirectory()) {
					// Clear the cache files
					try {
						FileUtils.deleteDirectory(dir);
					} catch (Exception e) {
						if(!StringUtils.isBlank(e.getMessage())){
						 	Log.e("LannelorLibraryActivity", e.getMessage());
						}
					}	
				}
				
				// Remove the Product data from the Product table
				Product.removeProduct(file.getProduct_id());
				LicenceKey.removeLicenceKey(file.getProduct_id());
				
				// we can return immediately here becuase there is no filename to 
				// fall back on for laster steps
				return true;	
			}

			// Delete the actual file
			if (file.getPdfFile().delete()) {

				// Remove the Product data from the Product table
				Product.removeProduct(file.getProduct_id());
				LicenceKey.removeLicenceKey(file.getProduct_id());
				
				result = true;
			}
		}

		return result;
	}

	/**
	 * Requires loadedEpub to be set, because the intents take its path and metadata. An encrypted
	 * EPUB for a signed-out user only offers sign-in. Otherwise fixed-layout books open in
	 * ContentViewActivity at the saved page, and reflowable books open in ReadingActivity; both
	 * use request code 99.
	 */
	private void openEpub(EpubItem epubItem) {
		
		try {

			if (epubItem.isEncrypted() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn() ) {
				Dialog alert = new AlertDialog.Builder(LannelorLibraryActivity.this)
				.setTitle(
						getString(R.string.user_sign_in_encrypt))
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								LannelorLibraryActivity.this.userSignIn();

							}

						})

						.setNegativeButton(
								R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}

								}).create();
		
						alert.show();
			} else {
				if (epubItem.isFixedLayout()) {

					
					Intent intent = new Intent(this, ContentViewActivity.class);
					intent.setData(Uri.parse((getLoadedEpub().getPdfFile().getAbsolutePath())));
					intent.putExtra("epub", new String(getLoadedEpub().getPdfFile().getAbsolutePath()));
					intent.putExtra("lastPageNumber", epubItem.getLastPageNumber());
					intent.putExtra("productId", getLoadedEpub().getProduct_id());
					intent.putExtra("productIntId", getLoadedEpub().getId());
					intent.putExtra("title", getLoadedEpub().getTitle());
					intent.putExtra("encrypted", epubItem.isEncrypted());
					this.setResult(RESULT_OK, intent);	
					
					this.startActivityForResult(intent, 99);
				
					
				} else {
					Intent intent = new Intent(this, ReadingActivity.class);
					intent.setData(Uri.parse((getLoadedEpub().getPdfFile().getAbsolutePath())));
					intent.putExtra("epub", new String(getLoadedEpub().getPdfFile().getAbsolutePath()));
					intent.putExtra("productId", getLoadedEpub().getProduct_id());
					intent.putExtra("productIntId", getLoadedEpub().getId());
					intent.putExtra("title", getLoadedEpub().getTitle());
					intent.putExtra("encrypted", epubItem.isEncrypted());
					this.setResult(RESULT_OK, intent);	
					this.startActivityForResult(intent, 99);
				}
			}

		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first, so broadcasts handled while paused skip the menu refresh.
		setFrontActivity(false);
		try {
			if (wakeLock != null) {
				// A reference-counted wake lock throws if it is released while not held; that is
				// caught and logged here.
				wakeLock.release();
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			// Receivers are unregistered before clearObjects nulls the fields that their reload
			// path uses.
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mSignInMessageReceiver);
			clearObjects();
		    Runtime.getRuntime().gc();
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
	
	/**
	 * Drops references to views, lists and the wake lock so they can be collected after destroy;
	 * nothing here reads these fields again.
	 */
	private void clearObjects() {

		applicationId = null;

		pdfFiles = null;

		downloadList = null;

		gridView = null;
		inflater = null;

		loadedEpub = null;

		wakeLock = null;

		pdfDownloader = null;

		layout = null;
		libraryEmptyView = null;

	}

	@Override
	protected void onStop() {
        super.onStop();
        if( LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
        	// Analytics stop is reported under the same enabled-and-online check used when the
        	// tracker was set up.
        	EasyTracker.getInstance().activityStop(this);
        }
    }

	
	@Override
	public void onBackPressed () {
		// The flag is recorded before any download is cancelled and before the default back
		// handling finishes the activity.
		backPressed  = true;
		
		if(pdfDownloader != null) {
			pdfDownloader.cancel(true);
		}

		super.onBackPressed ();

	}

	// Cordova Methods
	@Override
	public void cancelLoadUrl() {

	}

	@Override
    public Activity getActivity() {
        return this;
    }

	@Override
    public Context getContext() {
        return null;
    }
	
	// Cordova Methods
	@Override
	public Object onMessage(String id, Object data) {
		LOG.d(TAG, "onMessage(" + id + "," + data + ")");
		// An "exit" message from Cordova finishes the activity; every message returns null.
		if ("exit".equals(id)) {
			super.finish();
		}
		return null;
	}

	@Override
	public void setActivityResultCallback(IPlugin plugin) {
	}

	// Cordova Methods
	@Override
	public void startActivityForResult(IPlugin command, Intent intent,
			int requestCode) {
		// The plugin argument is ignored, and the intent starts as an ordinary request on this
		// activity.
		super.startActivityForResult(intent, requestCode);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		setFrontActivity(true);
		// The lock from onCreate is acquired again once onPause released it.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
	
	public LannelorPDF getLoadedEpub() {
		return loadedEpub;
	}

	public void setLoadedEpub(LannelorPDF loadedEpub) {
		this.loadedEpub = loadedEpub;
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	
	/**
	 * Reloads the library from disk. The empty view is removed first, and entries without a local
	 * file are dropped. In viewer mode every remaining entry is kept; otherwise only the user's
	 * downloads are. For example, with three entries where one has no file and one of the other
	 * two is a download, the grid shows one item.
	 */
	void loadArtifacts() {
		try {
			List<LannelorPDF> files = getPDFFilesFromDevice();
			removeLibraryEmptyView();
			
			if (files != null && files.size() > 0) {
				ArrayList<LannelorPDF> pdfFilesList = new ArrayList<LannelorPDF>();
				for (LannelorPDF file : files) {
					if (file.getPdfFile() != null) {
						// The Lannelor Viewer lists every local file, otherwise only the user's downloads are listed
						if(LannelorApplication.getInstance().isLannelorViewer()) {
							pdfFilesList.add(file);
						} else {
							if(LannelorApplication.getInstance().getUserManager().isUserDownload(file.getProduct_id())) {
								pdfFilesList.add(file);
							}
						}
					}
				}
				
			// Entries were found but none survived the filter, so the empty view is shown, delete
			// mode is turned off, and an empty list is still passed to setPdfFiles.
			if (pdfFilesList != null && (pdfFilesList.size() == 0)) {
				showLibraryEmptyView();
				delete = false;
			}
				setPdfFiles(pdfFilesList);
			} else {
				// No readable entries: the empty view is shown and delete mode is turned off.
				showLibraryEmptyView();
				delete = false;
			}
			updateActivityGridView();
		} catch(Exception e) {
			e.printStackTrace();
			if(!StringUtils.isBlank(e.getMessage())){
			 	Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
	
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The null check on mGaTracker covers the case where analytics was turned off or the
		// network was down in onCreate.
		if( LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()
				&& mGaTracker != null) {
			// Send a screen view when the Library Screen is displayed to the user.
			mGaTracker.sendView("Library View");
		}
	}

	/**
	 * Returns the activity menu, inflating the main menu into it when none has been set.
	 */
	public Menu getActivityMenu() {
		if(activityMenu == null) {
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

	public boolean isFrontActivity() {
		return frontActivity;
	}

	public void setFrontActivity(boolean frontActivity) {
		this.frontActivity = frontActivity;
	}
	
	/**
	 * Shows a progress dialog, reads an EPUB's layout and encryption on a background thread, then
	 * saves them as an EpubItem and opens it. It depends on the outer activity's loadedEpub being
	 * the same file as fileName.
	 */
	public class ProgressTask extends
			AsyncTask<Void, Void, List<Boolean>> {
		private LannelorProgressDialog progress;
		private String productId;
		private LannelorLibraryActivity activity;
		private String fileName;
		private EpubReader epubReader;

		public ProgressTask(LannelorLibraryActivity activity, String fileName, String productId) {
			super();
			this.activity = activity;
			this.fileName = fileName;
			this.productId = productId;
		}

		@Override
		public void onPreExecute() {
			progress = LannelorProgressDialog.show(activity, null,
					null, true, false);
			epubReader = new EpubReader();
		}

		@Override
		public List<Boolean> doInBackground(Void... arg0) {
			// The list always holds two values: fixed layout first, then encryption; onPostExecute
			// reads them by these positions.
			List<Boolean> ePubSettings = new ArrayList<Boolean>();
			try {
				boolean isFixedLayout = epubReader.isFixedLayout(fileName,
						"UTF-8");
				
				ePubSettings.add(isFixedLayout);
				
				// The encryption check reads the path from loadedEpub, which openFile set to the
				// same file as fileName.
				boolean isEncrypted = new EpubReader().isEncrypted(LannelorLibraryActivity.this
						.getLoadedEpub().getPdfFile().getAbsolutePath(), "UTF-8");
				
				ePubSettings.add(isEncrypted);
				
				epubReader = null;

			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())){
				 	Log.e("LannelorMainActivity", e.getMessage());
				}
				// fall back to the default settings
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
				// New items start at page 0, which is passed as lastPageNumber if the book has a
				// fixed layout.
				epubItem.setLastPageNumber(0);		
				epubItem.setFixedLayout(ePubSettings.get(0));
				epubItem.setEncrypted(ePubSettings.get(1));
				
				// The saved item lets later opens of this product skip this task and go straight
				// to openEpub.
				EpubItem.addItem(epubItem, true);
				activity.openEpub(epubItem);

				// The dialog is dismissed only after openEpub returns; if anything before this
				// throws, the exception is logged and the dialog stays open.
				progress.dismiss();

			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())){
				 	Log.e("LannelorMainActivity", e.getMessage());
				}
			}
		}

	}
}
