/*
 * Builds the app's main tabbed screen. onCreate shows a portrait-locked splash dialog, then adds a
 * library tab, a store or discover tab, the tabs listed in the bottom_toolbar.json asset and a
 * help tab, each hosting an activity chosen by its tab type. A delayed handler removes the splash
 * after five seconds, restores the user's orientation and may start sign-in. Menu callbacks go to
 * the current tab's activity when it is the library or main activity. The menu stored in the
 * application lets a tab switch refresh that activity's menu and data.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.BottomToolBarItem;
import za.co.lannelor.domain.BottomToolBarItem.TabIcon;
import za.co.lannelor.domain.BottomToolBarItem.TabType;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;

@SuppressWarnings("deprecation")
public class TabMain extends TabActivity
{
	/**
	 * Null before showSplashScreen creates it and again after removeSplashScreen dismisses it.
	 */
	private Dialog mSplashDialog;
	private GoogleAnalytics mGaInstance;
	/**
	 * Created only in onCreate when analytics is enabled and the network is available, so it stays
	 * null otherwise.
	 */
	private Tracker mGaTracker;
	/**
	 * False while the splash forces portrait; removeSplashScreen sets it true so onResume hands
	 * orientation back to the user only after the splash is gone.
	 */
	private boolean updateOrientationOnResume = false;
	/**
	 * Read from a string resource in setTabs; true makes tab 0 (library) the start tab, false
	 * makes tab 1 (store or discover) the start tab.
	 */
	private boolean loadLibraryFirst = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
		{
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
		}
		
		// Set before setTabs so the tabs are added to the TabHost in this layout.
		setContentView(R.layout.tab_main);
		
        // Show the splash screen
       showSplashScreen();
       
		setTabs();
	}
	
	public void userSignIn()
	{
		LannelorApplication.getInstance().getUserManager().userSignIn(TabMain.this);
	}
	
	/**
	 * Static tabs are added before the dynamic ones so library and store/discover sit at indices 0
	 * and 1, which setStaticTabs and onPrepareOptionsMenu select by number.
	 */
	private void setTabs()
	{
		/*
		 * Load the static tabs first
		 */
		this.loadLibraryFirst = Boolean.parseBoolean(getString(R.string.load_library_first));
		setStaticTabs();
		
		/*
		 * Then add the tabs defined in the bottom toolbar asset
		 */
		setDynamicTabs();
	}
	
    /**
     * The null check lets this run when no dialog is showing; the orientation reset and sign-in
     * check still happen on every call.
     */
    protected void removeSplashScreen()
	{
		// Close splash screen 
		if (mSplashDialog != null)
		{
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
		
		//Let the user's orientation preference apply again
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		// Lets later onResume calls restore the user's orientation too.
		updateOrientationOnResume = true;
		
		// Only prompt the user to sign in is this is a Lannelor Reader and not a Lannelor Viewer
		if (LannelorApplication.getInstance().isReader() &&
				!LannelorApplication.getInstance().getUserManager().isUserSignedIn() && 
					!LannelorApplication.getInstance().isLannelorViewer())
		{
			// Runs only for a reader app that is not the viewer and has no signed-in user.
			userSignIn();
		}
	}
	
	/**
	 * Called from onCreate on the UI thread, so the posted runnable runs straight away; the
	 * Handler is bound to the same thread's looper.
	 */
	protected void showSplashScreen() 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Force the orientation
				updateOrientationOnResume = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    mSplashDialog = new Dialog(TabMain.this, R.style.SplashScreen);
			    mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    mSplashDialog.setContentView(R.layout.splashscreen);
			    mSplashDialog.setCancelable(false);
			    mSplashDialog.show();
			}
		});
		
		// Set Runnable to remove splash screen just in case
		final Handler handler = new Handler(); 
		// Within this file only this runnable calls removeSplashScreen, five seconds (5000 ms)
		// after the splash is shown.
		handler.postDelayed(new Runnable() 
		{ 
		  @Override 
		  public void run()
		  { 
		    removeSplashScreen();
		  } 
		}, 5000L); 
	}
	
	private void setStaticTabs()
	{	
		//Add Library and Store Tabs
		addTab("library", getString(R.string.libraryTab), null, TabType.TAB_TYPE_LIBRARY, TabIcon.TAB_ICON_LIBRARY);
		
		if(LannelorApplication.getInstance().isStore())
		{
			addTab("store", getString(R.string.storeTab), null, TabType.TAB_TYPE_STORE, TabIcon.TAB_ICON_STORE);
		}
		else
		{	
			// Uses the store tab type and icon with a different label; the icon lookup picks the
			// discover drawable when the app is not a store.
			addTab("discover", getString(R.string.discoverTab), null, TabType.TAB_TYPE_STORE, TabIcon.TAB_ICON_STORE);
		}	
		
		// Index 0 is the library tab and index 1 the store or discover tab, because these are the
		// first two tabs added.
		if (this.loadLibraryFirst)
		{
			getTabHost().setCurrentTab(0);
		}
		else
		{
			getTabHost().setCurrentTab(1);
		}
	}
	
	private void setDynamicTabs()
	{
		//Dynamic Tabs loading
		loadBottomTabBar();
	}
	
	/**
	 * Website and RSS tabs share LannelorWebActivity. An unmatched type returns null, and addTab
	 * then skips the tab.
	 */
	private Class<?> activityClassForTabType(TabType tabType)
	{
		Class<?> activityClass;
		
		switch (tabType)
		{	
			case TAB_TYPE_LIBRARY:
				activityClass = LannelorLibraryActivity.class;
				break;
			case TAB_TYPE_STORE:
				activityClass = LannelorMainActivity.class;
				break;
			case TAB_TYPE_HELP:
				activityClass = HelpActivity.class;
				break;
			case TAB_TYPE_WEBSITE:
				activityClass = LannelorWebActivity.class;
				break;
			case TAB_TYPE_RSS:
				activityClass = LannelorWebActivity.class;
				break;
			case TAB_TYPE_EMAIL:
				activityClass = LannelorEmailActivity.class;
				break;
			default:
				System.out.println("tab type not supported");
				activityClass = null;
		}
		return activityClass;
	}
	
	private int tabIconTypeDrawableIdForTabIcon(TabIcon tabIcon)
	{
		// Starts at the news drawable, so an unmatched icon still gets an image.
		int drawableId = R.drawable.tab_news;
		
		switch (tabIcon)
		{	
			case TAB_ICON_LIBRARY:
				drawableId = R.drawable.tab_library;
				break;
			case TAB_ICON_STORE:
				// Matches the store or discover label chosen in setStaticTabs.
				drawableId = LannelorApplication.getInstance().isStore() ? R.drawable.tab_store : R.drawable.tab_discover;
				break;
			case TAB_ICON_NEWS:
				drawableId = R.drawable.tab_news;
				break;
			case TAB_ICON_TWITTER:
				drawableId = R.drawable.tab_twitter;
				break;
			case TAB_ICON_WEBSITE:
				drawableId = R.drawable.tab_website;
				break;
			case TAB_ICON_HELP:
				drawableId = R.drawable.tab_help;
				break;
			case TAB_ICON_FACEBOOK:
				drawableId = R.drawable.tab_facebook;
				break;
			case TAB_ICON_EMAIL:
				drawableId = R.drawable.tab_contact;
				break;
			default:
				System.out.println("tab icon not supported");
		}
		return drawableId;
	}
	
	private void addTab(BottomToolBarItem bottomToolBarItem)
	{
		addTab(bottomToolBarItem.getId(), bottomToolBarItem.getLabel(), bottomToolBarItem.getTabUrl(), bottomToolBarItem.getTabType(), bottomToolBarItem.getTabIcon());
	}
	
	/**
	 * The tab tag is "tab_" plus the id; for example, id "help" gives "tab_help".
	 */
	private void addTab(String tabItemId, String tabItemlabel, final String linkURL, TabType tabType, TabIcon tabIcon) 
	{
		// Get the Activity Class to Open
		Class<?> tabActivityClass = activityClassForTabType(tabType);

		/*
		 * Once we know what activity we have, present this activity in the tab view
		 */
		if (tabActivityClass != null)
		{
			// Tab Icon drawable id
			int tabIconTypeDrawableId = tabIconTypeDrawableIdForTabIcon(tabIcon);

			/*
			 * Initiate a TabHost
			 */
			TabHost tabHost = getTabHost();
			
			/*
			 * Sets the tab identifier for the tab specification object as an input parameter
			 */
			TabHost.TabSpec spec = tabHost.newTabSpec("tab_" + tabItemId);

			// Get the tab indicator view
			View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);		
			
			// Set up the tab mIndicator
			spec.setIndicator(tabIndicator);

			TextView title = (TextView) tabIndicator.findViewById(R.id.title);
			title.setText(tabItemlabel);

			ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
			icon.setImageResource(tabIconTypeDrawableId);
			
			/*
			 * Create an Intent to launch an Activity for the tab (to be reused)
			 */
			Intent intent = new Intent(this, tabActivityClass);
			
			/*
			 *  Link to a URL if there is one
			 */
			if (linkURL != null)
			{
				// The URL travels as the intent's data for the hosted activity; static and help
				// tabs pass null and carry none.
				intent.setData(Uri.parse(linkURL));
			}
			
			// Set up the Intent for the returned tab
			spec.setContent(intent);
			
			/*
			 * Add the newly constructed tab specification to the set of tabs in host.
			 */
			tabHost.addTab(spec);
			
			// Each addTab call replaces the listener with an identical one, so the result is the
			// same as setting it once.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				public void onTabChanged(String tabId)
				{              
					// Returns the activity of the tab now showing.
					Activity currentActivity = getCurrentActivity();
					
					//remove the menus
					currentActivity.invalidateOptionsMenu();
					
					if (currentActivity.getClass() == LannelorLibraryActivity.class)
					{
						// The stored menu stays null until onCreateOptionsMenu has run, so
						// re-preparing is skipped before then.
						if (LannelorApplication.getInstance().getActivityMenu() != null)
						   ((LannelorLibraryActivity)currentActivity).onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
						
						//load data
						((LannelorLibraryActivity)currentActivity).loadArtifacts();
					}
					else
						if (currentActivity.getClass() == LannelorMainActivity.class)
						{
							if (LannelorApplication.getInstance().getActivityMenu() != null)
								((LannelorMainActivity)currentActivity).onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
							
							// Static flag shared with the product code; it is cleared before the
							// reload so each change triggers one reload.
							if (Product.hasChanges)
							{
								Product.hasChanges = false;
								//reload
								((LannelorMainActivity)currentActivity).loadArtifacts();
							}
						}
				}
			});
		}
	}

	/**
	 * Reads the asset as UTF-8 and adds its tabs in file order. The help tab is added inside the
	 * same try, so a read or parse failure skips it as well. The error is logged only when it has
	 * a non-blank message.
	 */
	private void loadBottomTabBar()
	{
		try
		{		
			InputStream inputstream = getResources().getAssets().open("bottom_toolbar.json");
			String bottomToolBarItemsString = IOUtils.toString(inputstream, "UTF-8");
			inputstream.close();
			
			if(bottomToolBarItemsString != null)
			{
				JSONObject jsonObject = new JSONObject(bottomToolBarItemsString);
				
				ArrayList<BottomToolBarItem> bottomToolBarItems = PlatformApiHelper.parseBottomToolBarJSON(jsonObject);
				setBottomTabBar(bottomToolBarItems);
			}
			
			//Add the Help Tab
			addTab("help", getString(R.string.helpTab), null, TabType.TAB_TYPE_HELP, TabIcon.TAB_ICON_HELP);
		}
		catch(Exception e)
		{
			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("TabMain", e.getMessage());
		}
	}
	

	/**
	 * An empty list adds no tabs; items whose type maps to no activity are skipped inside addTab.
	 */
	public void setBottomTabBar(ArrayList<BottomToolBarItem> bottomToolBarItems)
	{
		// Add dynamic tabs here
        for (BottomToolBarItem bottomToolBarItem : bottomToolBarItems)
	    {
            addTab(bottomToolBarItem);
	    }
	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Stored so the tab change listener can re-prepare this menu for the activity shown next.
		LannelorApplication.getInstance().setActivityMenu(menu);
		
		Activity currentActivity = getCurrentActivity();
		
		if (currentActivity != null)
		{
			// Only the library and main activities supply their own menus; other tabs fall back to
			// the default menu.
			if(currentActivity.getClass() == LannelorMainActivity.class || currentActivity.getClass() == LannelorLibraryActivity.class)
				return currentActivity.onCreateOptionsMenu(menu);
			else
				return super.onCreateOptionsMenu(menu);
		}
		else
			return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Activity activity = getCurrentActivity();
		
		if (activity != null)
		{
			// When the current tab is neither library nor main, the app switches to the start tab
			// before the menu is prepared. The menu is then built by one of those two activities.
			if (activity.getClass() != LannelorLibraryActivity.class && activity.getClass() != LannelorMainActivity.class)
			{
				if (this.loadLibraryFirst)
				{
					getTabHost().setCurrentTab(0);
				}
				else
				{
					getTabHost().setCurrentTab(1);
				}
			}
		}
		
		// Read again because setCurrentTab above may have changed the current activity.
		Activity currentActivity = getCurrentActivity();
		
		if (currentActivity != null)
		{
			if(currentActivity.getClass() == LannelorMainActivity.class  || currentActivity.getClass() == LannelorLibraryActivity.class)
				return currentActivity.onPrepareOptionsMenu(menu);
			else
				return super.onPrepareOptionsMenu(menu);
		}
		else
			return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
			Activity currentActivity = getCurrentActivity();
		
			// Delegates only to the library and main activities, matching the menus they created.
			if(currentActivity.getClass() == LannelorMainActivity.class  || currentActivity.getClass() == LannelorLibraryActivity.class)
				return getCurrentActivity().onOptionsItemSelected(item);
			else
				return super.onOptionsItemSelected(item);
	}
	 
	@Override
	public void onContentChanged() 
	{
	    super.onContentChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The tracker only exists if the network was available in onCreate
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()
				&& mGaTracker != null)
		{
			// Sends the view name "Loading View" on every start while the tracker exists.
			mGaTracker.sendView("Loading View");
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
		{
			// Uses the same two checks as in onCreate, but evaluated at stop time.
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
    @Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // Stays false until the splash has been removed, so a resume during the splash keeps
	    // portrait.
	    if (updateOrientationOnResume)
	    {
	    	//Let the user's orientation preference apply again
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    }  
	}
}
