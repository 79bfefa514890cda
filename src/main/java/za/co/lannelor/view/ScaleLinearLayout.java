/*
 * A LinearLayout that passes touches to a pinch-scale detector and toggles the content's zoom on a
 * double tap in landscape. setup must run before any touch arrives, since onInterceptTouchEvent
 * uses the detector it creates and onDoubleTap uses the activity it stores.
 */
package za.co.lannelor.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.nightwhistler.pageturner.view.WebViewScaleGestureDetector;

import za.co.lannelor.activities.ContentViewActivity;

public class ScaleLinearLayout extends LinearLayout implements GestureDetector.OnDoubleTapListener {

	protected ContentViewActivity contentViewActivity;
	
	protected ScaleGestureDetector scaleDetector;
	
	/**
	 * Static, so all instances share one zoom state. It alternates between 2.0 and 0.5, so two
	 * landscape double taps scale by 2 and then by 0.5, returning to the starting size.
	 */
	private static float scaleFactor = 2.0f;
	
	public ScaleLinearLayout(Context context) {
		super(context);		
	}
	
	public ScaleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	 
	public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	    
	public void setup(ContentViewActivity context) {
		contentViewActivity = context;
		scaleDetector = new ScaleGestureDetector(contentViewActivity,new WebViewScaleGestureDetector(contentViewActivity));	
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		// Every event goes to the scale detector, and returning false lets the child views still
		// receive the touch.
		scaleDetector.onTouchEvent(ev);
		return false;
	}
 	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent ev) {		
		return false;		
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent ev) {
		boolean eventConsumed = false;
		// Landscape double-tap events are consumed; portrait and any other orientation leave them
		// unconsumed.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT){		
			eventConsumed = false;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			eventConsumed = true;
		}
		return eventConsumed;
	}

	 @Override
	 public boolean onDoubleTap(MotionEvent e) {
		 boolean eventConsumed = false;
		 // In portrait nothing is scaled and false is returned.
		 int orientation = getResources().getConfiguration().orientation;
		 if (orientation == Configuration.ORIENTATION_PORTRAIT){
		 } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){				
			 contentViewActivity.scaleContent(scaleFactor);					 
			 if (scaleFactor == 2.0f) {
				 scaleFactor = 0.5f;
			 } else if (scaleFactor == 0.5f) {
				scaleFactor = 2.0f;
			 }
			 // After 100 ms the layout moves back to the origin and, when the web view holder is
			 // wider than the display, scrolls to half the display width. With a 1280-pixel
			 // display and a 2560-pixel holder it scrolls to x = 640.
			 final Handler handler = new Handler();
			 handler.postDelayed(new Runnable() {
				 @Override
				 public void run() {
					FrameLayout.LayoutParams paramsHolder = (FrameLayout.LayoutParams) contentViewActivity.getWebViewHolder().getLayoutParams();        	
					int width = paramsHolder.width;
					Display mDisplay = contentViewActivity.getWindowManager().getDefaultDisplay();
					int deviceWidth = mDisplay.getWidth();
					setX(0);
					setY(0);
					if (width > deviceWidth) {
						contentViewActivity.getWebViewScrollHolder().scrollTo(deviceWidth / 2, 0);
					}
				}
			  }, 100);
			 eventConsumed = true;
		 }
		 return eventConsumed;
	 }   
}
