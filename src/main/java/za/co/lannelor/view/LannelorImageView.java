/*
 * Shows a thumbnail for a grid cell, using a copy cached on disk first and fetching a fresh one in
 * the background. setImageUrl stores the image and asset URLs and runs displayImage(true). That
 * call shows a type icon chosen from the asset's extension, then decodes the cached file if one
 * exists. The download task saves into the same cache folder and, when it finishes, calls
 * displayImage(false), which redraws from the cache without starting another download. The
 * optional GridCellView is told through updateCaption whether a real image is showing.
 */
package za.co.lannelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.downloaders.LannelorFileDownloader;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.LannelorAsyncTask;

public class LannelorImageView extends ImageView {
	private String mImageUrl;
	private String mAssetUrl;
	private GridCellView gridCellView;
	/**
	 * Folder under the app's files directory that holds downloaded images; it is public static, so
	 * changing it moves the cache for every instance and for the download task alike.
	 */
	public static String imagesCachePath = "/Downloads/Images";

	public String getImageUrl() {
		return mImageUrl;
	}
	/**
	 * mAssetUrl must be set before displayImage runs, because updateGenericImage reads its
	 * extension first thing.
	 */
	public void setImageUrl(String imageUrl, String assetUrl, GridCellView gridCellView) {
		this.invalidate();
		mImageUrl = imageUrl;
		mAssetUrl = assetUrl;
		this.gridCellView = gridCellView;
		displayImage(true); 
	}

	public LannelorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void displayImage(boolean downloadImage) {
		updateGenericImage();
		
		// The cache file is named after the URL's last path segment, so "images/cover.jpg" is
		// cached as "cover.jpg" and different URLs ending in the same name share one file.
		File cachedImage = new File(LannelorApplication.getInstance().getFilesDir() + imagesCachePath + "/" + mImageUrl.substring(mImageUrl.lastIndexOf("/") + 1));
		if (cachedImage.exists() && cachedImage.length() > 0) {
			// Set the image from the cached file.
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitMap = BitmapFactory.decodeFile(cachedImage.getAbsolutePath(), options);
			
			setImageBitmap(bitMap);
			
			if (gridCellView != null) {
				// Indicate that this is a valid image.
				if (options.outWidth != -1 && options.outHeight != -1) {
					gridCellView.updateCaption(true);
				} else {
					gridCellView.updateCaption(false);
				}
				
				/* 
				 * New versions of the image on the server gets downloaded after the cached version.
				 */
				if(downloadImage && LannelorApplication.getInstance().isNetworkAvailable()) {
					downloadImage(mImageUrl);
				}
			}
		} else {
			// Delete the file as it might've been a corrupted download.
			cachedImage.delete();
			
			// With no usable cache and no download allowed, which is the case after a download has
			// finished, the generic icon stays and the caption is marked invalid.
			if (downloadImage) {
				if(LannelorApplication.getInstance().isNetworkAvailable()) {
					// Download the image.
					downloadImage(mImageUrl);
				}
				
				// Update the image with a generic icon/image until the task has finished.
				updateGenericImage();
			} else {
				if (gridCellView != null) {
					// Indicate that this is not a valid image.
					gridCellView.updateCaption(false);
				}
				
				updateGenericImage();
			}
		}
		
		this.refreshDrawableState();
	}
	
	private void downloadImage(String imageUrl) {
        // Download image
        new LannelorAsyncTask<String, Void, Boolean>(){
        	@Override
        	protected Boolean doInBackground(String... imageUrls){
        		Boolean downloaded;
        		
        		try {
    				String imageURL = imageUrls[0];
    				String fileName=imageURL.substring(imageURL.lastIndexOf("/") + 1);
    				
    				File dir = new File (LannelorApplication.getInstance().getFilesDir() + imagesCachePath);
    				
    				// A density of 1.5 gives 384.
    				int imageWidth = (int)(256 * getResources().getDisplayMetrics().density);
    				// The width query asks the server for an image scaled to the screen density;
    				// at density 2.0 this appends "?w=512".
    				imageURL += "?w=" + imageWidth;
    				
    	            LannelorFileDownloader downloader = new LannelorFileDownloader();
    	            File jacketImage  = downloader.downloadFile(LannelorApplication.getInstance(), imageURL, fileName, dir);
    				
    	            // Success means a non-empty file exists after the download; any exception
    	            // counts as failure and is logged when it has a message.
    	            if (jacketImage != null && jacketImage.exists() && jacketImage.length() > 0){
    	            	downloaded = true;
    	            } else {
    	            	downloaded = false;
    	            }
    			} catch (Exception ex){
    				if (!StringUtils.isBlank(ex.getMessage())){
    					Log.d("LannelorImageView", ex.getMessage());
    				}
    				downloaded = false;
    			}
        		return downloaded;
        	}
        	
        	@Override
        	protected void onPostExecute(Boolean result){
        		try {
        			// Redraws whatever the cache now holds whether or not the download succeeded;
        			// passing false stops the redraw from starting another download.
        			displayImage(false);	
        		}catch(Exception e){
        			if (!StringUtils.isBlank(e.getMessage())){
        				Log.e("LannelorImageView", e.getMessage());
        			}
        		}
        	}
        }.execute(imageUrl);
	}
	
	private void updateGenericImage() {
		// The text after the last dot picks the icon; with no dot, lastIndexOf gives -1 and the
		// whole string is compared.
		String ext = mAssetUrl.substring(mAssetUrl.lastIndexOf(".")+1);
		
		// "epub" is matched exactly, while "pdf", "snap", "mp3" and "mp4" are matched ignoring
		// case. Every path here resets the caption to invalid until a decoded image sets it
		// otherwise.
		if (StringUtils.equals(ext, "epub") || StringUtils.equalsIgnoreCase(ext, "pdf") || StringUtils.equalsIgnoreCase(ext, "snap")) {
			setImageResource(R.drawable.document);
		} else if (StringUtils.equalsIgnoreCase(ext, "mp3")) {
			setImageResource(R.drawable.audio);
		} else if (StringUtils.equalsIgnoreCase(ext, "mp4")) {
			setImageResource(R.drawable.video);
		} else {
			setImageResource(R.drawable.placeholder);
		}
		
		if (gridCellView != null) {
			gridCellView.updateCaption(false);
		}
	}
}
