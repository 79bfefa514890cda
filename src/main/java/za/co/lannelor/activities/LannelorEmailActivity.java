/*
 * Opens the system chooser for an email client over a full-screen untitled view, with the
 * launching intent's data string as the only recipient address.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import za.co.lannelor.tajweedquran.R;

public class LannelorEmailActivity extends Activity {
	/**
	 * Stops the chooser from reopening. Coming back from it triggers onResume again, which only
	 * clears this flag, so the resume after that opens it once more.
	 */
	private Boolean emailDialogDisplayed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.email_view);
	}
	
    @Override
    protected void onResume()
    {
		super.onResume();

		if(emailDialogDisplayed == false){
			Intent it = new Intent(Intent.ACTION_SEND); 
			String emailAddress = getIntent().getDataString();
			String[] tos = {emailAddress};
			it.putExtra(Intent.EXTRA_EMAIL, tos);	
			it.setType("plain/text"); 
			startActivity(Intent.createChooser(it, "Choose Email Client")); 
			emailDialogDisplayed = true;
		}else{
			emailDialogDisplayed = false;
		}	
    }
	
}
