/*
 * Keeps the signed-in user's session: auth token, user id and name, the entitled product list, and
 * a download list for each user, all stored in the application's SharedPreferences, with changes
 * announced through local broadcasts. The constructor reads the API and account URLs from string
 * resources and restores cached entitlements. If a token is already stored, it then refreshes
 * those entitlements from the server's RetrieveEntitlements endpoint. Sign-in starts from a dialog
 * that posts credentials to a SignIn task, and processAuthenticatedUser stores the resulting user
 * id and token. Storing the token triggers an entitlement refresh, user database setup and
 * per-user key creation, then moves downloads made while signed out to that user. Highlight,
 * bookmark, purchase and sign-in work runs as background tasks that a Handler cancels if they are
 * still running after a fixed delay, and single-product entitlement checks report to registered
 * delegates.
 */
package za.co.lannelor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDlg;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.domain.Product;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.RequestJSONTask;
import za.co.lannelor.tasks.SignIn;
import za.co.lannelor.tasks.SyncPurchases;
import za.co.lannelor.tasks.highlights.GetAllBookmarks;
import za.co.lannelor.tasks.highlights.GetAllHighlights;
import za.co.lannelor.tasks.highlights.GetAssetBookmarks;
import za.co.lannelor.tasks.highlights.GetAssetHighlights;
import za.co.lannelor.tasks.highlights.SyncAllBookmarks;
import za.co.lannelor.tasks.highlights.SyncAllHighlights;
import za.co.lannelor.tasks.highlights.SyncAssetBookmarks;
import za.co.lannelor.tasks.highlights.SyncAssetHighlights;

/**
 * Most state lives outside this object and is read through LannelorApplication.getInstance().
 * Token, user id and user name are in getSettings(), and download lists are in
 * getDownloadedProductsSettings() under the user id as a string key. Only entitlements, downloads,
 * delegates and the current asset are cached in fields.
 */
public class UserManager {
	/**
	 * Listeners for verifyEntitlement results. Being a plain ArrayList, the same delegate can be
	 * added twice and is then called twice per check.
	 */
	private ArrayList<UserManagerDelegate> mUserManagerDelegates = new ArrayList<UserManagerDelegate>();
	/**
	 * Broadcast action sent every time setEntitledProductIds runs, including when the list is
	 * cleared on sign-out.
	 */
	public static final String ENTITLEMENTS_UPDATED_ACTION = "com.lannelor.usermanager.entitlements_updated";
	/**
	 * loadEntitledProducts reads through this name, while the writers use the same text as a
	 * literal, so both must be changed together.
	 */
	private static String entitledProductIdsSettingName = "entitled_product_ids";
	/**
	 * Null when the resource is empty; every network call then falls back to
	 * PlatformApiHelper.generatePlatformURL with the application id.
	 */
	private String mApiUrl;
	private String mManagementAccountUrl;
	/**
	 * Never null once the constructor has run, because loadEntitledProducts and both branches of
	 * setEntitledProductIds assign a new or given list.
	 */
	private ArrayList<String> mEntitledProductIds;
	/**
	 * Null until loadDownloadProductIds first runs; each download method reloads it from
	 * preferences before use.
	 */
	private ArrayList<String> mDownloadProductIds;
	/**
	 * Set by callers and reset to null by userSignOut.
	 */
	private LannelorPDF currentAsset;
	/**
	 * Defaults to true when the resource is empty.
	 */
	private boolean mValidateThirdpartyEntitlements;
	
	/**
	 * Carries a check result from the background step to onPostExecute. A false
	 * entitlementCheckSuccess means the request failed or lacked an "entitled" field, and
	 * productEntitled is then also false.
	 */
	private class EntitlementResponse {
		private Product mProduct;
		private boolean mProductEntitled;
		private boolean mEntitlementCheckSuccess;
		
		public EntitlementResponse(Product product, boolean productEntitled, boolean entitlementCheckSuccess) {
			this.mProduct = product;
			this.mProductEntitled = productEntitled;
			this.mEntitlementCheckSuccess = entitlementCheckSuccess;
		}
		
		public Product getProduct() { return mProduct; }
		public boolean isProductEntitled() { return mProductEntitled; }
		public boolean isEntitlementCheckSuccess() { return mEntitlementCheckSuccess; }
	}
	
	/**
	 * Receives one call per registered delegate for each verifyEntitlement. A false
	 * productEntitled only means "not entitled" when entitlementCheckSuccess is true.
	 */
	public interface UserManagerDelegate {
		public void productEntitled(final Product product, final boolean productEntitled, boolean entitlementCheckSuccess);
	}
	
	/**
	 * Order matters: the URLs are set before retrieveUserEntitlements can read getApiUrl, and the
	 * cached list loads first so entitlements are available before the network reply arrives.
	 */
	public UserManager() {
		mApiUrl = (!LannelorApplication.getInstance().getString(R.string.apiURL).equals("")) ? LannelorApplication.getInstance().getString(R.string.apiURL) : null;
		mManagementAccountUrl = (!LannelorApplication.getInstance().getString(R.string.manageAccountURL).equals("")) ? LannelorApplication.getInstance().getString(R.string.manageAccountURL) : null;
		// Empty resource gives true. Otherwise Boolean.parseBoolean applies, so "TRUE" gives true
		// and "false" or "yes" give false.
		this.mValidateThirdpartyEntitlements = (!LannelorApplication.getInstance().getString(R.string.validateThirdpartyEntitlements).equals("")) ? Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.validateThirdpartyEntitlements)) : true;
		
		loadEntitledProducts();
		
		if (isUserSignedIn())
			retrieveUserEntitlements();
	}
    /**
     * Returns the ManagementAccountURL String
     * @return Management Account URL String or null
     */
    public String getManagementAccountUrl() { return mManagementAccountUrl; }
    
    /**
     * Gets the ApiURL for the the application
     * @return String value of ApiUrl or null
     */
    public String getApiUrl() { 
        return this.mApiUrl;
    }
    
    /**
     * Checks the application's shared UserManager rather than this instance, and treats null,
     * empty and whitespace-only URLs as absent.
     */
    public boolean hasApiUrl() {
    	return (StringUtils.isBlank(LannelorApplication.getInstance().getUserManager().getApiUrl()) ? false : true);
    }
    
    /**
     * Parses the stored JSON array of product id strings. A missing key leaves the list empty;
     * unparsable JSON is logged and also leaves the list empty.
     */
    private void loadEntitledProducts() {
    	String entitledProductIdsString = LannelorApplication.getInstance().getSettings().getString(entitledProductIdsSettingName, null);
    	mEntitledProductIds = new ArrayList<String>();
    	
    	if (entitledProductIdsString != null) {
            try {
                JSONArray entitledProductArray = new JSONArray(LannelorApplication.getInstance().getSettings().getString("entitled_product_ids", ""));

                for (int i=0; i<entitledProductArray.length(); i++)
                	mEntitledProductIds.add(entitledProductArray.getString(i));
            }
            catch (JSONException e) {
                if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());  
            }
    	}
    }
    
    /**
     * Returns the cached list itself, so changes made by callers are seen here but are not saved
     * until setEntitledProductIds runs.
     */
    public ArrayList<String> getEntitledProductIds() {
    	return mEntitledProductIds;
    }
    
    /**
     * Saves the list as a JSON array string with commit(), which writes synchronously. Null
     * empties both the cache and the stored key; either way the entitlements-updated broadcast
     * follows.
     */
    private void setEntitledProductIds(ArrayList<String> entitledProductIds) {
    	if (entitledProductIds != null) {
    		mEntitledProductIds = entitledProductIds;
    		LannelorApplication.getInstance().getSettings().edit().putString("entitled_product_ids", new JSONArray(entitledProductIds).toString()).commit();
    	} else {
    		mEntitledProductIds = new ArrayList<String>();
    		LannelorApplication.getInstance().getSettings().edit().remove("entitled_product_ids").commit();
    	}
    	
    	userEntitlementsUpdated();
    }
    
    public ArrayList<String> getDownloadProductIds() {
    	return mDownloadProductIds;
    }
    
    /**
     * Reads the list under the current user id, where 0 is the signed-out user. A missing key
     * yields "", which fails to parse, so the list stays empty and the parse error is logged.
     */
    public void loadDownloadProductIds() {
    	String downloadedProductsIds = LannelorApplication.getInstance().getDownloadedProductsSettings().getString("" + getUserId(), "");
    	mDownloadProductIds = new ArrayList<String>();
    	
    	if (downloadedProductsIds != null) {
            try {
                JSONArray downloadedProductsArray = new JSONArray(downloadedProductsIds);

                for (int i=0; i<downloadedProductsArray.length(); i++)
                	mDownloadProductIds.add(downloadedProductsArray.getString(i));
            }
            catch (JSONException e) {
                if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());  
            }
    	}
    }
    
    /**
     * No duplicate check: adding "a" to ["a"] stores ["a","a"], and deleteUserDownload later
     * removes only one of them.
     */
    public void addDownload(String productId) {
    	loadDownloadProductIds();
   		getDownloadProductIds().add(productId);
    	this.setDownloadProductIds(getDownloadProductIds());
    }
    
    /**
     * Writes under whatever getUserId returns at call time, so the user id must already be set
     * when saving a merged list.
     */
    private void setDownloadProductIds(ArrayList<String> downloadedProductIds) {
    	if (downloadedProductIds != null) {
    		mDownloadProductIds = downloadedProductIds;
    		LannelorApplication.getInstance().getDownloadedProductsSettings().edit().putString("" + getUserId(), new JSONArray(downloadedProductIds).toString()).commit();
    	} else {
    		mDownloadProductIds = new ArrayList<String>();
    		LannelorApplication.getInstance().getDownloadedProductsSettings().edit().remove("" + getUserId());
    	}
    }
    
    /**
     * Reloads from preferences on each call, so it reflects writes made under the current user id
     * only.
     */
    public boolean isUserDownload(String productId) {
    	loadDownloadProductIds();
    	return LannelorApplication.getInstance().getUserManager().getDownloadProductIds().contains(productId);
    }
    
    /**
     * Removes only the first matching entry, then saves the list back under the current user id.
     */
    public void deleteUserDownload(String productId) {
    	loadDownloadProductIds();
    	if (LannelorApplication.getInstance().getUserManager().getDownloadProductIds().contains(productId)) {
    		int index = LannelorApplication.getInstance().getUserManager().getDownloadProductIds().indexOf(productId);		
			LannelorApplication.getInstance().getUserManager().getDownloadProductIds().remove(index);
			this.setDownloadProductIds(getDownloadProductIds());
    	}
    }
    
    /**
     * Scans every user's stored list, including user 0, and returns false as soon as any list
     * still names the product, so a file shared between users is kept until its last owner deletes
     * it. An entry that fails to parse, such as the "" left after anonymous downloads are merged,
     * is logged and skipped.
     */
    public boolean canDeleteAsset(String productId) {
    	String[] userDownloads = LannelorApplication.getInstance().getDownloadedProductsSettings().getAll().values().toArray(new String[0]);
    	
    	for (String downloadString : userDownloads) {
    		try {
    			JSONArray downloadedProductsArray = new JSONArray(downloadString);
    			ArrayList<String> downloadProductIds = new ArrayList<String>();
    			
           		for (int i=0; i<downloadedProductsArray.length(); i++)
           			downloadProductIds.add(downloadedProductsArray.getString(i));
           		
    			if (downloadProductIds.contains(productId))
    				return false;
    		} catch (Exception e) {
    			if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());   
    		}         		
    	}
    	
    	return true;
    }

    public boolean validateThirdpartyEntitlements() { return mValidateThirdpartyEntitlements; }
    
    /**
     * ArrayList.add always returns true, so the result carries no information.
     */
    public boolean addUserManagerDelegate(UserManagerDelegate userManagerDelegate) { 
    	return mUserManagerDelegates.add(userManagerDelegate);
    }
    
    public boolean removeUserManagerDelegate(UserManagerDelegate userManagerDelegate) {
    	return mUserManagerDelegates.remove(userManagerDelegate);
    }
    
    /**
     * On Honeycomb and later the task runs on the thread pool, so it does not queue behind other
     * serial tasks. The Handler posts to the calling thread's Looper, so this must be called from
     * a thread that has one.
     */
    public void syncPurchases() {
        final SyncPurchases syncPurchases = new SyncPurchases();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	syncPurchases.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	syncPurchases.execute();
        
        // Timeout the sync after 60 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                // The status check makes the timeout a no-op once the task has finished;
                // cancel(true) interrupts the worker thread if it is still running.
                if (syncPurchases.getStatus() == AsyncTask.Status.RUNNING)
                	syncPurchases.cancel(true);
            }      
        }, 60000);  
    }    
   
    /**
     * Does nothing without a network connection, with no retry. Any exception while starting the
     * task is logged and swallowed.
     */
    public void getAllHighlights(Activity activity) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAllHighlights syncHighlights = new GetAllHighlights(activity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncHighlights.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncHighlights.getStatus() == AsyncTask.Status.RUNNING)
                        	syncHighlights.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
        }
    }    
    
    
    /**
     * Same start-and-timeout pattern as getAllHighlights, but it runs the task that sends the
     * user's highlights, tied to the given activity.
     */
    public void syncAllHighlights(Activity activity) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAllHighlights syncHighlights = new SyncAllHighlights(activity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncHighlights.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncHighlights.getStatus() == AsyncTask.Status.RUNNING)
                        	syncHighlights.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
        }
    }    

    /**
     * Runs the bookmark fetch for all assets; it is skipped when offline and cancelled after ten
     * minutes if still running.
     */
    public void getAllBookmarks(Activity activity) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAllBookmarks syncBookmarks = new GetAllBookmarks(activity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncBookmarks.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncBookmarks.getStatus() == AsyncTask.Status.RUNNING)
                        	syncBookmarks.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
        }
    }  
    
    /**
     * Bookmark counterpart of syncAllHighlights, with the same network gate and ten-minute cancel.
     */
    public void syncAllBookmarks(Activity activity) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAllBookmarks syncBookmarks = new SyncAllBookmarks(activity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncBookmarks.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncBookmarks.getStatus() == AsyncTask.Status.RUNNING)
                        	syncBookmarks.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
        }
    }    

    /**
     * Scoped to one asset, which is passed both as its string id and its integer id; no activity
     * is involved.
     */
    public void getAssetHighlights(String productId, int productIntId) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAssetHighlights getAssetHighlights = new GetAssetHighlights(productId, productIntId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	getAssetHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	getAssetHighlights.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (getAssetHighlights.getStatus() == AsyncTask.Status.RUNNING)
                        	getAssetHighlights.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
        }
    }            
    
    /**
     * Per-asset highlight sync; each call starts a separate task, so repeated calls can run
     * several at once on the thread pool.
     */
    public void syncAssetHighlights(String productId, int productIntId) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAssetHighlights syncAssetHighlights = new SyncAssetHighlights(productId, productIntId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncAssetHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncAssetHighlights.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncAssetHighlights.getStatus() == AsyncTask.Status.RUNNING)
                        	syncAssetHighlights.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());   
        }
    }        
    
    /**
     * Per-asset bookmark fetch, gated on network availability like the other tasks.
     */
    public void getAssetBookmarks(String productId, int productIntId) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAssetBookmarks getAssetBookmarks = new GetAssetBookmarks(productId, productIntId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	getAssetBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	getAssetBookmarks.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (getAssetBookmarks.getStatus() == AsyncTask.Status.RUNNING)
                        	getAssetBookmarks.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());   
        }
    }            
    
    /**
     * Per-asset bookmark sync, started and timed out the same way as syncAssetHighlights.
     */
    public void syncAssetBookmarks(String productId, int productIntId) {
        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAssetBookmarks syncAssetBookmarks = new SyncAssetBookmarks(productId, productIntId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	syncAssetBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                	syncAssetBookmarks.execute();
                
                // Timeout the sync after 10 minutes
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (syncAssetBookmarks.getStatus() == AsyncTask.Status.RUNNING)
                        	syncAssetBookmarks.cancel(true);
                    }      
                }, 600000);  
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());   
        }
    }              
    
    /**
     * "Signed in" depends only on a stored token; the user id is not consulted.
     */
    public boolean isUserSignedIn() { 
    	return (getAuthToken() != null && getAuthToken() != "") ? true : false;
    }
    
    /**
     * The signed-in state is read before the token is cleared, because it decides the broadcasts
     * at the end. Clearing the token and then the id each empty the entitlement list, so two
     * entitlements-updated broadcasts go out.
     */
    public void userSignOut() {
    	boolean authenticated = isUserSignedIn();
        setAuthToken(null, null);
        setUserId(0);
        setCurrentAsset(null);
        
        // Closes the user's database and drops the reference, so the next sign-in's
        // initialiseUserDatabase opens a fresh one.
        if (LannelorApplication.getInstance().getUserDatabaseHelper() != null) {
        	LannelorApplication.getInstance().getUserDatabaseHelper().close();
        	LannelorApplication.getInstance().setUserDatabaseHelper(null);
        }
        
        // Listeners for the sign-in-complete actions are told to refresh for the signed-out state.
        // This happens in viewer or non-reader builds, or whenever a user was actually signed in.
        if (LannelorApplication.getInstance().isLannelorViewer() || !LannelorApplication.getInstance().isReader() || authenticated) {
	    	Intent signinCompleteIntent = new Intent();
	    	signinCompleteIntent.setAction("com.lannelor.user.signin.complete");
	    	LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(signinCompleteIntent);
	    	
	    	Intent libraryCompleteIntent = new Intent();
	    	libraryCompleteIntent.setAction("com.lannelor.library.signin.complete");
	    	LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(libraryCompleteIntent);
        }
    }
    
    public String getAuthToken() { return LannelorApplication.getInstance().getSettings().getString("auth_token", null); }
    /**
     * Commits first so that isUserSignedIn below sees the new token. getUserId should already hold
     * the new user's id, because the database and checksum steps use it.
     */
    public void setAuthToken(String authToken, Activity activity) { 
    	SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putString("auth_token", authToken);
        editor.commit();
        
        if (isUserSignedIn()) {
        	retrieveUserEntitlements();
        	
        	LannelorApplication.getInstance().initialiseUserDatabase(LannelorApplication.getInstance().getUserManager().getUserId());
        	
        	// Key material is created only the first time a given user id signs in on this
        	// install; later sign-ins reuse the stored checksum.
        	ApplicationChecksum applicationChecksum = ApplicationChecksum.getApplicationChecksum(LannelorApplication.getInstance().getUserManager().getUserId());
        	
        	if (applicationChecksum == null) {   	
            	try {
            		// A failure here is logged and the checksum is skipped, but sign-in continues.
            		KeyPair keyPair = EncryptionUtils.generateRsaKeyPair(1024);
            		Base64 base64 = new Base64();

            		final byte[] publicKey = base64.encode(keyPair.getPublic().getEncoded());
            		final byte[] privateKey = base64.encode(keyPair.getPrivate().getEncoded());

            		// Base64 output is plain ASCII, so decoding it as UTF-8 keeps every byte.
            		String publicKeyString = new String(publicKey, "UTF-8");
            		String privateKeyString = new String(privateKey, "UTF-8");

            		ApplicationChecksum.createApplicationChecksum(privateKeyString, publicKeyString);
            	} catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
            	}
        	}
        	
        	// Static flag marking product data as changed for other code to act on.
        	Product.hasChanges = true;
        } else setEntitledProductIds(null);
    }
    
    /**
     * 0 means no user; it is also the key for downloads made while signed out.
     */
    public int getUserId() { return LannelorApplication.getInstance().getSettings().getInt("user_id", 0); }
    /**
     * If a token is already stored this starts an entitlement fetch, and setAuthToken starts
     * another, so a sign-in that sets both can fetch twice.
     */
    public void setUserId(int userId) { 
    	SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putInt("user_id", userId);
        editor.commit();
        
        if (isUserSignedIn()) retrieveUserEntitlements();
        else setEntitledProductIds(null);
    }
    
    public String getUserName() { return LannelorApplication.getInstance().getSettings().getString("user_name", null); }
    public void setUserName(String userName) { 
    	SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putString("user_name", userName);
        editor.commit();
    }
    
    /**
     * Runs in the background; the result reaches delegates through onPostExecute rather than a
     * return value. The product's name is sent as the productId parameter.
     */
    public void verifyEntitlement(Product product) {   	
    	new RequestJSONTask<Product, Void, EntitlementResponse>() {
    		@Override
    		protected EntitlementResponse doInBackground(Product... productParam) {
    			Product product = productParam[0];
    			String apiUrl = UserManager.this.getApiUrl();
    			
    			if (apiUrl == null)
    				apiUrl = PlatformApiHelper.generatePlatformURL(LannelorApplication.getInstance().getApplicationId());
    			
    			JSONResponse jsonResponse = this.retrieveJSON(apiUrl +  "/VerifyEntitlement?" + 
    					"uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + 
                        "&authToken=" + UserManager.this.getAuthToken() + 
                        "&productId=" + product.getName() + 
                        "&appId=" + LannelorApplication.getInstance().getApplicationId() +
                        "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() +
                        "&appType=" + "android"
                	);

                try {
                	// Only a successful response with an "entitled" field gives a success result.
                	// For example, {"entitled":true} yields (true, true), while {"error":"x"}, a
                	// parse error or a null response yield (false, false).
                	if (jsonResponse != null && jsonResponse.getSuccess() == true) {
                		JSONObject responseObject = new JSONObject(jsonResponse.getResponseString());
                		
                		if (responseObject.has("entitled"))
                			return new EntitlementResponse(product, responseObject.getBoolean("entitled"), true);
                	}
                } 
                catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
                }
    			
    			return new EntitlementResponse(product, false, false);
    		}
    		
    		@Override
    		protected void onPostExecute(EntitlementResponse entitlementResponse) {  
    			try {    				
    				for (UserManagerDelegate userManagerDelegate : mUserManagerDelegates)
    					userManagerDelegate.productEntitled(entitlementResponse.getProduct(), entitlementResponse.isProductEntitled(), entitlementResponse.isEntitlementCheckSuccess());
    			}
	            catch (Exception e) {
	                if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());
	            }
    		}
    	}.execute(product);
    }
    
    /**
     * Returns null on any failure, so the cached entitlements and their stored copy stay unchanged
     * until a later call succeeds.
     */
    private void retrieveUserEntitlements() {		
		new RequestJSONTask<Void, Void, ArrayList<String>>() {
			protected ArrayList<String> doInBackground(Void... params) {
	            String apiUrl = UserManager.this.getApiUrl();
	            
	            if (apiUrl == null) 
	            	apiUrl = PlatformApiHelper.generatePlatformURL(LannelorApplication.getInstance().getApplicationId());
	            
	            JSONResponse jsonResponse = this.retrieveJSON(apiUrl +  "/RetrieveEntitlements?" + 
                        "uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + 
                        "&authToken=" + UserManager.this.getAuthToken() + 
                        "&appId=" + LannelorApplication.getInstance().getApplicationId() +
                        "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() +
                        "&appType=" + "android"
                	);

	            try {
	            	if (jsonResponse != null && jsonResponse.getSuccess() == true) {
	            		JSONObject responseObject;
	            		
	            		// The response may be an array wrapping the object or the object itself
	            		try {
	            			// Accepts both shapes: [{"entitled":["p1"]}] uses its first element,
	            			// while {"entitled":["p1"]} fails as an array and is parsed as an
	            			// object. A missing "entitled" field throws, is logged, and gives
	            			// null.
	            			responseObject = new JSONArray(jsonResponse.getResponseString()).getJSONObject(0);
	            		} catch (Exception e){
	            			responseObject = new JSONObject(jsonResponse.getResponseString());
	            		}
	            		                
	            		JSONArray entitledArray = responseObject.getJSONArray("entitled");
	            		
	            		if (entitledArray != null) {
	            			ArrayList<String> entitledProductIds = new ArrayList<String>();
	            			
	            			for (int i=0; i<entitledArray.length(); i++)
	            				entitledProductIds.add(entitledArray.getString(i));
	            			
	            			return entitledProductIds;
	            		}
	            	}
	            }
	            catch (Exception e) {
	                if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());  
	            }
	            
	            return null;
            }
			
			// On success, setEntitledProductIds saves the list and sends the entitlements-updated
			// broadcast before the two sign-in-complete broadcasts. A failed fetch sends nothing.
			protected void onPostExecute(ArrayList<String> entitledProductIds) {
	            try {
	            	if (entitledProductIds != null) {
	            		setEntitledProductIds(entitledProductIds);
	            		
	            		Intent signinCompleteIntent = new Intent();
	            		signinCompleteIntent.setAction("com.lannelor.user.signin.complete");
	            		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(signinCompleteIntent);
	            		
	    		    	Intent libraryCompleteIntent = new Intent();
	    		    	libraryCompleteIntent.setAction("com.lannelor.library.signin.complete");
	    		    	LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(libraryCompleteIntent);
	            	}
                }
                catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());  
                }
			}
		}.execute();
    }
    
    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void userEntitlementsUpdated() {
    	Intent userEntitlementsUpdatedIntent = new Intent();
    	userEntitlementsUpdatedIntent.setAction(ENTITLEMENTS_UPDATED_ACTION);
    	LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(userEntitlementsUpdatedIntent);
    }  
    
    /**
     * Launch User Sign In Dialog Box
     * @param activity the activity showing the dialog
     */
    public void userSignIn(final Activity activity) {
		// On TabMain the dialog cannot be dismissed with back or an outside touch, so the user
		// must either sign in or press Cancel, which finishes the activity.
		final SignInDlg signInDlg = new SignInDlg(activity);
		
	    if (activity.getClass() == TabMain.class) {
			signInDlg.setCancelable(false);
			signInDlg.setCanceledOnTouchOutside(false);
	    }
		
		signInDlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_dialog_ok),
	        new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    try {
						String userName = signInDlg.getUserName().getText().toString();
						String password = signInDlg.getUserPassword().getText().toString();
					
						// A blank user name or password shows an error alert whose OK button
						// builds a fresh sign-in dialog.
						if (!StringUtils.isBlank(userName) && !StringUtils.isBlank(password))
						{							
							// Saved before the request so the next dialog is prefilled even if
							// authentication fails.
							setUserName(userName);
                            
                            String apiUrl = LannelorApplication.getInstance().getUserManager().getApiUrl();
                            
                            if (apiUrl == null)
                            	apiUrl = PlatformApiHelper.generatePlatformURL(LannelorApplication.getInstance().getApplicationId());           

	                        // The query carries only the app id and installation uuid. The form
	                        // encodes each value as UTF-8 so that characters such as & and =
	                        // cannot split fields; for example, "a&b" becomes "a%26b".
	                        final String signInUrl = apiUrl + "/AuthenticateUser?" + 
	                                "appId=" + LannelorApplication.getInstance().getApplicationId() +
	                                "&uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID();
	                        // The credentials go in the POST body, so the password stays out of the URL
	                        final String signInForm = "userId=" + URLEncoder.encode(userName, "UTF-8") +
	                                "&password=" + URLEncoder.encode(password, "UTF-8");
	
	 	                    // SignIn is given the URL and the form body as its two string
	 	                    // parameters, in that order.
	 	                    final SignIn signIn = new SignIn(activity);
	 	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	                        	signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, signInUrl, signInForm);
	 	                    else
	 	                    	signIn.execute(signInUrl, signInForm);
	 	                    
	                        // Timeout the sign in after 60 seconds
	                        Handler handler = new Handler();
	                        handler.postDelayed(new Runnable(){
	                            public void run() {
	                                if (signIn.getStatus() == AsyncTask.Status.RUNNING)
	                                {
	                                	signIn.cancel(true);
	                                }
	                            }      
	                        }, 60000);
						}
						else
						{
					     	Dialog alert = new AlertDialog.Builder(activity)
					        .setIcon(android.R.drawable.ic_dialog_alert)
					        .setTitle(R.string.user_signing_in_error_title)
					        .setMessage(R.string.alert_dialog_cannot_signin_missing_info)
					        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
					            @Override
					            public void onClick(DialogInterface dialog, int whichButton){
					            	userSignIn(activity);
					            }
					        })
					        .create();
					     	alert.show();
						}
				    } 
				    catch (Exception e) {
				        if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorMainActivity",  e.getMessage());  
				    } 
				}
		    });		
		// Cancel only finishes TabMain; elsewhere it just closes the dialog.
		signInDlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.alert_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (activity.getClass() == TabMain.class) {
                    		activity.finish();
                    	}
                    }
                });
		
		// The Account button appears only when a manage-account URL is configured, and it opens
		// that URL with an ACTION_VIEW intent.
		if (LannelorApplication.getInstance().getUserManager().hasManageAccountUrl()) {
			signInDlg.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.account),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Uri uriUrl = Uri.parse(LannelorApplication.getInstance().getUserManager().getManagementAccountUrl());
	                    	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	                    	activity.startActivity(launchBrowser);  	
	                    }
	                });
		}
		
		// Prefills the last user name saved by setUserName, which may be null.
		signInDlg.getUserName().setText(this.getUserName());
		signInDlg.show();
    }
    
    /**
     * Stores the user id before the token, so that setAuthToken sets up the database and checksum
     * for the new user. An id of 0 or below leaves the stored id unchanged.
     */
    public void processAuthenticatedUser(AuthenticatedUser authenticatedUser, Activity activity) {
    	try {
    		if (authenticatedUser.isUserAuthenticated()) {
    			if (authenticatedUser.getUserId() > 0)
    				this.setUserId(authenticatedUser.getUserId());
    			
            	// On both paths the returned token is stored and a purchase sync is started.
            	if (authenticatedUser.isUserAuthenticated() && authenticatedUser.getAuthenticationToken() != "") {
                	LannelorApplication.getInstance().getUserManager().setAuthToken(authenticatedUser.getAuthenticationToken(), activity);
                	LannelorApplication.getInstance().getUserManager().syncPurchases();
            	} else {
            		LannelorApplication.getInstance().getUserManager().setAuthToken(authenticatedUser.getAuthenticationToken(), activity);
            		LannelorApplication.getInstance().getUserManager().syncPurchases();
            	}
            	
            	if (LannelorApplication.getInstance().isStore()) {
            		// Move downloads made while signed out to the signed-in user
            		String anonymousProductIdsString = LannelorApplication.getInstance().getDownloadedProductsSettings().getString("0", "");
        	    	// Reads the signed-out user's list under key "0"; a missing or empty value
        	    	// fails to parse and leaves this list empty.
        	    	ArrayList<String> anonymousProductIds = new ArrayList<String>();
        	    	
        	    	if (anonymousProductIdsString != null) {
        	            try {
        	                JSONArray downloadedProductsArray = new JSONArray(anonymousProductIdsString);

        	                for (int i=0; i<downloadedProductsArray.length(); i++)
        	                	anonymousProductIds.add(downloadedProductsArray.getString(i));
        	            }
        	            catch (JSONException e) {
        	                if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage());  
        	            }
        	    	}
        	    	
					// Loads under the new user id, which is why setUserId had to run first. For
					// example, anonymous ["x"] and user 42's ["y"] become ["y","x"] for user 42,
					// with no duplicate removal.
					loadDownloadProductIds();
					
					for (String productId : anonymousProductIds)
						getDownloadProductIds().add(productId);
					this.setDownloadProductIds(getDownloadProductIds());
					// Key "0" is set to "" rather than removed; later reads of it fail to parse
					// and give an empty list.
					LannelorApplication.getInstance().getDownloadedProductsSettings().edit().putString("0", "").commit();
           	} 
        	} else {
            	// Signs out first, which clears any half-set token and id, then shows an error
            	// alert. Only on TabMain does OK reopen the sign-in dialog.
            	this.userSignOut();
            	
        		Dialog alert = new AlertDialog.Builder(activity)
    	        .setIcon(android.R.drawable.ic_dialog_alert)
    	        .setTitle(R.string.user_signing_in_error_title)
    	        .setMessage(R.string.alert_dialog_sign_in_unsuccessful)
    	        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
    	            @Override
    	            public void onClick(DialogInterface dialog, int whichButton){                            	
    	                if (activity.getClass() == TabMain.class) {
    	                	userSignIn(activity);
    	                }
    	            }
    	        })
    	        .create();
        		alert.show();
        	}
    	} catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("UserManager",  e.getMessage()); 
    	}
    	
    }

    /**
     * Also reads through the application's shared UserManager instead of this instance.
     */
    public boolean hasManageAccountUrl() { 
        return ((LannelorApplication.getInstance().getUserManager().getManagementAccountUrl() != null && LannelorApplication.getInstance().getUserManager().getManagementAccountUrl() != "") ? true : false);
    }
    
    /**
     * The asset currently set by callers; null after sign-out.
     */
    public LannelorPDF getCurrentAsset() {
		return currentAsset;
	}

	public void setCurrentAsset(LannelorPDF currentAsset) {
		this.currentAsset = currentAsset;
	}

}
