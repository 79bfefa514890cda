package za.co.lannelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.helpers.DatabaseHelper;
import za.co.lannelor.helpers.UserDatabaseHelper;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.tajweedquran.R;

public class LannelorApplication extends Application
{
    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static LannelorApplication sInstance;
    
    // Shared Preferences
    
    /**
     * A named SharedPreferences that contains various settings
     */
    private SharedPreferences mSettings;
    
    /**
     * A named SharedPreferences that contains downloaded products
     */
    private SharedPreferences downloadedProductsSettings;
    
    // Managers
    
    /**
     * A reference for the UserManager 
     */
    private UserManager mUserManager;
    
    /**
     * A reference for the StoreManager
     */
    private StoreManager mStoreManager;
    
    // Database Helpers
    
    /**
     * A reference for the DatabaseHelper
     */
    private DatabaseHelper mDatabaseHelper;
    
    /**
     * A reference for the UserDatabaseHelper
     */
    private UserDatabaseHelper mUserDatabaseHelper;
    
    private Menu activityMenu;
    
    public static LannelorApplication getInstance() 
    {
        return sInstance;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // initialize the singleton
        sInstance = this;
        sInstance.initializeInstance();
        
        // Get Shared Preferences
        mSettings = this.getSharedPreferences("lannelor_prefs", MODE_PRIVATE);
        // Settings and downloaded products are kept in two separate private preference files.
        downloadedProductsSettings = this.getSharedPreferences("downloaded_products", MODE_PRIVATE);
        // Instantiate Managers
        mUserManager = new UserManager();
        mStoreManager = new StoreManager();
        // Instantiate Database Helpers
        mDatabaseHelper = new DatabaseHelper(this);
        
        // Only instantiate User Database Helper if a user is logged in
        if (getUserManager().isUserSignedIn())
        {
            initialiseUserDatabase(getUserManager().getUserId());
        }
    }
    
    protected void initializeInstance() 
    {
    // do all your initialization here
    }
    
    public String getApplicationVersion()
    {
        String version = "";
        try
        {
            // Returns an empty string when the package lookup fails, because NameNotFoundException
            // is swallowed.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return version;
    }
    
    public String getApplicationInstallationUUID() {
        String applicationInstallationUUID = getSettings().getString("application_uuid", null);
        // The UUID is generated on the first request and stored with a synchronous commit. Later
        // calls return the same value until the settings are cleared.
        if(applicationInstallationUUID == null) {
            applicationInstallationUUID = UUID.randomUUID().toString();
            setApplicationInstallationUUID(applicationInstallationUUID);
        }
        return applicationInstallationUUID;
    }

    public void setApplicationInstallationUUID(String applicationInstallationUUID) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString("application_uuid", applicationInstallationUUID);
        editor.commit();
    }

    public String getApplicationId() {
        return getString(za.co.lannelor.tajweedquran.R.string.applicationId);
    }

    public String getInternalFilesDir()
    {
        return this.getApplicationContext().getFilesDir() + "/Downloads/PDFs";
    }

    public String getExternalEpubsDir()
    {//TODO:check the saving of epubs to the external
        // This is built from the shared external storage root, while the PDF and JSON directories
        // live under the app-private files directory.
        return Environment.getExternalStorageDirectory().getPath() + "/Lannelor/ePubs";
    }

    public String getJsonFilesDir()
    {
        return this.getApplicationContext().getFilesDir() + "/Downloads/Json";
    }
    
    public boolean isLannelorViewer()
    {
        // parseBoolean yields true only for "true" in any case; a missing or other value gives
        // false.
        return Boolean.parseBoolean(getString(za.co.lannelor.tajweedquran.R.string.lannelorViewer));
    }
    
    public boolean saveEpubsToExternalStorage()
    {
        return Boolean.parseBoolean(getString(za.co.lannelor.tajweedquran.R.string.save_epubs_to_external_storage));
    }
    
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // This only checks that an active network is reported; its connected state is not
        // examined.
        return activeNetworkInfo != null;
    }
    
    /**
     * Initialize the User Database Helper when a user logs in
     * @param userId
     */
    public void initialiseUserDatabase(int userId)
    {
        // The database name is a fixed prefix followed by the user id read from the UserManager,
        // so each signed-in user gets a separate database.
        mUserDatabaseHelper = new UserDatabaseHelper(this, "5n@ppl1fy_U5er_" + getInstance().getUserManager().getUserId(), null, 10);
    }
    
    /* GETTERS/SETTERS AND OTHER METHODS */
    
    /**
     * @return the settings
     */
    public SharedPreferences getSettings()
    {
        return mSettings;
    }
    
    /**
     * @return the downloadedProductsSettings
     */
    public SharedPreferences getDownloadedProductsSettings()
    {
        return downloadedProductsSettings;
    }
    
    /**
     * @return the mUserManager
     */
    public UserManager getUserManager()
    {
        return mUserManager;
    }
    
    /**
     * @return the mDatabaseHelper
     */
    public DatabaseHelper getDatabaseHelper()
    {
        return mDatabaseHelper;
    }
    
    /**
     * @return the mUserDatabaseHelper
     */
    public UserDatabaseHelper getUserDatabaseHelper()
    {
        return mUserDatabaseHelper;
    }
    
    /**
     * @param mUserDatabaseHelper the mUserDatabaseHelper to set
     */
    public void setUserDatabaseHelper(UserDatabaseHelper mUserDatabaseHelper)
    {
        this.mUserDatabaseHelper = mUserDatabaseHelper;
    }
    
    /**
     * @return the mStoreManager
     */
    public StoreManager getStoreManager()
    {
        return mStoreManager;
    }
    
    /**
     * @param mStoreManager the mStoreManager to set
     */
    public void setStoreManager(StoreManager mStoreManager)
    {
        this.mStoreManager = mStoreManager;
    }
    
    public boolean isGoogleAnalyticsEnabled()
    {
        // This reads the default SharedPreferences, not lannelor_prefs, and counts as enabled
        // when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("google_analytics_enabled", true);
    }
    
    public boolean isEmailingScreenshotsEnabled()
    {
        return Boolean.parseBoolean(getString(R.string.enableEmailingScreenshots));
    }

    /**
     * @return the activityMenu
     */
    public Menu getActivityMenu()
    {
        return activityMenu;
    }

    /**
     * @param activityMenu the activityMenu to set
     */
    public void setActivityMenu(Menu activityMenu)
    {
        this.activityMenu = activityMenu;
    }

    public String getAppMode()
    {
        return getString(R.string.app_mode);
    }
    
    public boolean isStore()
    {
        // The app mode is compared case-sensitively and null-safely. A mode other than "store" or
        // "reader" makes both isStore and isReader false.
        return StringUtils.equals(getInstance().getAppMode(), "store");
    }
    
    public boolean isReader()
    {
        return StringUtils.equals(getInstance().getAppMode(), "reader");
    }
}
