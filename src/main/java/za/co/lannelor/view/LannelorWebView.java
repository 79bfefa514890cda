/*
 * A WebView whose long press also tries to copy the current text selection to the clipboard by
 * calling the platform's copySelection through reflection.
 */
package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class LannelorWebView extends WebView {
	private Context context;
	
	public LannelorWebView (Context context) {
		super (context);
		this.context = context;
	}
	
	public LannelorWebView (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.context = context;
	}
	
	public LannelorWebView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		this.context = context;
	}

    /**
     * The base long-click handling runs first; returning true regardless of its result marks every
     * long press as handled.
     */
    @Override
    public boolean performLongClick() {
        super.performLongClick();
        copySelection();
        return true;
    }
    
    private void copySelection(){
    	try {
    	        // WebView's own copySelection; where the platform has none, the error is only
    	        // logged.
    	        Method method = WebView.class.getDeclaredMethod("copySelection");
    	        method.invoke(this);        
    	        // Logged at error level even when the copy succeeds.
    	        Log.e("Activity","Copied selection into clipboard");
    	} catch(Exception e){
    		if (!StringUtils.isBlank(e.getMessage())){
    			Log.e("LannelorWebView", e.getMessage());
    		}
    	}
    }
}
