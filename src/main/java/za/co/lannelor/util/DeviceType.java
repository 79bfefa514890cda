package za.co.lannelor.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Picks tablet or phone behaviour from the configured screen size class.
 */
public class DeviceType 
{
	/** 
	 * returns true when the application is running on a tablet and false when the application is running on a phone. 
	 */
	public static boolean isTabletDevice(Context activityContext) 
	{
	    // A screen size of LARGE or bigger is considered a tablet
	    return (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	    					>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}	
}
