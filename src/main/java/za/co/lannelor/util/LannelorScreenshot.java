package za.co.lannelor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.tajweedquran.R;

/**
 * 	Desc: Lannelor Screenshot
 *  
 *  Details: This class provides the functionality for users to generate and send a screenshot of an
 *  application.
 */
public class LannelorScreenshot {

	/**
	 * Takes a screenshot from an android view.
	 * @param v
	 * @param context
	 */
	public static void takeScreenshot(View v, Context context, String asset_title) {
		try {
			// create bitmap screen capture
			Bitmap bitmap;

			// create the pictures directory if needed
			File pictureDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			if (!pictureDirectory.exists()) {
				pictureDirectory.mkdirs();
			}
			v.setDrawingCacheEnabled(true);
			// The drawing cache is copied before it is disabled, because disabling it may release
			// the cached bitmap.
			bitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);

			// The millisecond timestamp keeps each screenshot's file name distinct.
			File screenshotFile = new File(pictureDirectory, "Screenshot_"+System.currentTimeMillis()+".png");
			FileOutputStream fos = new FileOutputStream(screenshotFile);

			// compress the image into the file, closed before the email is sent
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");

			// subject and text
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.email_screenshot_subject), context.getString(R.string.app_name)));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(context.getString(R.string.email_screenshot_text), context.getString(R.string.app_name)));

			// here we add the image
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshotFile));

			// start sending the email
			context.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
		} catch (Exception ex) {
			if(!StringUtils.isBlank(ex.getMessage())) {
				Log.e("LannelorScreenshot", ex.getMessage());
			}
		}
	}
}
