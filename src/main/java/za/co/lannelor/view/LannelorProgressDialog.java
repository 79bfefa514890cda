/*
 * Builds and shows a full-screen dialog that holds only a spinning ProgressBar, styled by
 * LannelorDialogTheme. The shorter show overloads fill in indeterminate false, cancelable false
 * and a null cancel listener, then delegate to the six-argument version. That version does all the
 * work and returns the dialog already showing.
 */
package za.co.lannelor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import za.co.lannelor.tajweedquran.R;

public class LannelorProgressDialog extends Dialog {

	public static LannelorProgressDialog show (Context context, CharSequence title, CharSequence message) {
	    return show(context, title, message, false);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
	    return show(context, title, message, indeterminate, false, null);
	}
	
	public static LannelorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
	    return show(context, title, message, indeterminate, cancelable, null);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
	   LannelorProgressDialog dialog = new LannelorProgressDialog(context);
	    
	   dialog.setTitle(title);
	   dialog.setCancelable(cancelable);
	   dialog.setOnCancelListener(cancelListener);
	    
	   LinearLayout progressBarContainer = new LinearLayout(context);
	   // This 300 by 200 pixel size is replaced when addContentView applies the match-parent
	   // params below, so the container fills the dialog.
	   ViewGroup.LayoutParams paramsProgressBarContainer = new ViewGroup.LayoutParams(300, 200);
	    
	   progressBarContainer.setLayoutParams(paramsProgressBarContainer);

	   ProgressBar progressBar = new ProgressBar(context);

	   progressBarContainer.addView(progressBar); // adding ProgressBar to LinearLayout
	    
	   // setting layout_gravity of progressBar to center
	   LinearLayout.LayoutParams paramsProgressBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	   paramsProgressBar.gravity = Gravity.CENTER;
	    
	   // The same match-parent params, with centre gravity, become the container's layout inside
	   // the dialog's content area.
	   dialog.addContentView(progressBarContainer, paramsProgressBar);
	    
	   // Centres the ProgressBar within the container both horizontally and vertically.
	   progressBarContainer.setGravity(Gravity.CENTER);
	    
	   dialog.show();
	   
	   Window window = dialog.getWindow();	   
	   // The window is sized after show() so the dialog covers the whole screen instead of
	   // wrapping its content.
	   window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    
	   return dialog;
	}
	
	public LannelorProgressDialog(Context context) {
	   super(context, R.style.LannelorDialogTheme);
	}
}
