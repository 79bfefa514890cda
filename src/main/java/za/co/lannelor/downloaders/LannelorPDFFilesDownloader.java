/*
 * Background task that downloads a product asset, resuming from a byte offset with a Range header
 * when one is given, and reports progress as local broadcasts. doInBackground writes the bytes,
 * then for epubs reads layout and encryption, unzips fixed-layout books and records an EpubItem.
 * onPostExecute unzips .snap archives, decides which file or folder the product points to, saves
 * the product and broadcasts completion. The activity's download list holds the product id while
 * bytes flow; it is added on the first read and removed on cancel or completion.
 */
package za.co.lannelor.downloaders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.tajweedquran.R;

public class LannelorPDFFilesDownloader extends AsyncTask<Void, Integer, File> {
	/**
	 * Action and extra keys of the progress broadcast built by updateDownloadProgress: product id,
	 * a percent from 0 to 100 (fixed at 50 when the size is unknown) and whether the size was
	 * known.
	 */
	public static final String DOWNLOAD_PROGRESS_ACTION="com.lannelor.download.progress";
	public static final String DOWNLOAD_PROGRESS_EXTRA_PERCENT="com.lannelor.download.progress.percent";
	public static final String DOWNLOAD_PROGRESS_EXTRA_PRODUCT_ID="com.lannelor.download.progress.product_id";
	public static final String DOWNLOAD_PROGRESS_EXTRA_HAS_FILE_SIZE="com.lannelor.download.progress.file.size";

	private File downloadedFile;
	private LannelorMainActivity activity;
	private LannelorPDF mLannelorPDF;
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	/**
	 * Lower-cased text after the URL's last dot; it picks the storage directory, the naming rule
	 * and the post-processing branch.
	 */
	private String fileExt="pdf";
	private String fileName="";
	private File dir;
	/**
	 * Cleared when asset_file_size does not parse; progress then stays at 50 and a single alert is
	 * shown.
	 */
	private boolean hasFileSize=true;
	private boolean alertShown=false;
	/**
	 * Ensures the product id is added to the download list only once.
	 */
	private boolean downloadStarted=false;
	String fileURL;
	/**
	 * Bytes already on disk when the task starts; it sets the Range header and grows by each
	 * chunk, so percentages cover the whole file.
	 */
	private long downloadedSize;
	/**
	 * Path of the file minus its extension plus "/", e.g. ".../42.epub" gives ".../42/".
	 */
	private String fileDir;
	private boolean useGATracking;
	
	//Constructor
	public LannelorPDFFilesDownloader(LannelorMainActivity activity,LannelorPDF lannelorPDF,long downloadedSize) {
		this.activity = activity;
		this.mLannelorPDF = lannelorPDF;
		this.downloadedSize=downloadedSize;
		fileURL=mLannelorPDF.getAsset_url();
		// Example: a URL ending "files/Book.EPUB" gives "epub"; a URL without a dot gives the
		// whole URL lower-cased.
		fileExt=StringUtils.lowerCase(fileURL.substring(fileURL.lastIndexOf(".")+1));
        // This test must match the naming test in doInBackground, so external epubs are named by
        // product id in the external directory.
        if (LannelorApplication.getInstance().saveEpubsToExternalStorage() && StringUtils.equals(fileExt,"epub") ) {
		   this.dir = new File(LannelorApplication.getInstance().getExternalEpubsDir());
        }
        else {
            this.dir = new File(LannelorApplication.getInstance().getInternalFilesDir());
        }
	}

	public LannelorMainActivity getActivity() {
		return activity;
	}

	public void setActivity(LannelorMainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onCancelled() {
		// Removing the id lets the activity treat the product as no longer downloading.
		super.onCancelled();
		//Remove product Id from downloadList
		getActivity().getDownloadList().remove(mLannelorPDF.getProduct_id());
	}
	
	@Override
	public File doInBackground(Void... params) {
		if (activity.isBackPressed()) {
			// A null result makes onPostExecute show the cannot-download dialog.
			return null;
		}

        // External epubs are named by product id, everything else by title
        if (LannelorApplication.getInstance().saveEpubsToExternalStorage() && StringUtils.equals(fileExt,"epub")  ) {
            fileName = String.valueOf(mLannelorPDF.getProduct_id()) + "." + fileExt;
        } else {
		   fileName = String.valueOf(mLannelorPDF.getTitle()) + "." + fileExt;
        }

		//Handle titles with / in them
		fileName=fileName.replaceAll("/", "fs_");
		//Get asset file size
		double fileSize=0;
		try {
			// Parsed as a double so the percentage division below is floating point; a null or
			// non-numeric size throws and clears hasFileSize.
			fileSize=Double.parseDouble(mLannelorPDF.getAsset_file_size());
		}catch(Exception ex) {
			hasFileSize=false;
		}
		if ( fileURL != null && fileURL.length() != 0 && 
			 fileName  != null && fileName.length() != 0) {
			try {
			    dir.mkdirs();
			    downloadedFile = new File(dir, fileName);
			    URL url = new URL(fileURL);
			    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    if (downloadedSize>0) {
			     	// Example: 1000 bytes on disk sends "bytes=1000-", asking only for the rest.
			     	urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
			    }
			    urlConnection.setRequestProperty("Accept", "*/*");
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setUseCaches(false);
			    urlConnection.setDoInput(true);
			    urlConnection.setDoOutput(false);
			    urlConnection.connect();
			
			    // A server that ignores the range answers 200 with the whole file, which then
			    // replaces the stored bytes instead of being appended to them.
			    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			    	downloadedSize = 0;
			    }
			    //Append to any partially downloaded file
			    FileOutputStream fos = new FileOutputStream(downloadedFile, urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK);
			    InputStream is = urlConnection.getInputStream();

			    byte[] buffer = new byte[8192];
			    int bufferLength = 0;
			    
			    //Add product Id to downloadList
			    if (!downloadStarted) {
			    	// Added only once the stream is open, so failures before this point leave the
			    	// list unchanged.
			    	getActivity().getDownloadList().add(mLannelorPDF.getProduct_id());
			    	downloadStarted=true;
			    }
			    while ((bufferLength = is.read(buffer)) > 0) {
			    	// Cancellation is checked once per chunk; the chunk just read is neither
			    	// counted nor written.
			    	if (isCancelled()) {
			    		fos.close();
			    		break;
			    	}
			    	else {
			        	downloadedSize += bufferLength;
			        	if (hasFileSize) {
				        	// Example: 512000 of 1024000 bytes gives 50; after a resume the count
				        	// starts from the resumed offset.
				        	int percentage = (int) (downloadedSize/fileSize*100);
				        	publishProgress(percentage);
						}
						else {
							publishProgress(50);//Could not find fileSize, so assume to be 50%, just as visual indicator that it has started
						}
			        	fos.write(buffer, 0, bufferLength);
			    	}
			    }
			    is.close();
			    fos.close();
			    // A cancelled download is not post-processed; its bytes stay for a later resume.
			    if (isCancelled()) {
			    	return downloadedFile;
			    }
                // Check for encryption and fixed layout
                if (StringUtils.equals(fileExt,"epub") ) {
                    EpubReader reader = new EpubReader();
                    // Both checks read the downloaded epub at its absolute path with UTF-8.
                    boolean isFixedLayout=reader.isFixedLayout(downloadedFile.getAbsolutePath(), "UTF-8");
                    boolean isEncrypted=reader.isEncrypted(downloadedFile.getAbsolutePath(), "UTF-8");
                    if (isFixedLayout) {
                        fileDir = downloadedFile.getAbsolutePath().substring(0,
                                downloadedFile.getAbsolutePath().lastIndexOf("."))
                                + "/";
                        try {
                            // On success the product points at the folder and the epub is deleted;
                            // if unzipping throws, the epub is kept and the error is logged.
                            doUnzip(downloadedFile.getAbsolutePath(),fileDir);
                            File outputFile=new File(fileDir);
                            if (outputFile.exists())
                                mLannelorPDF.setPdfFile(outputFile);
                            //Delete original file
                            downloadedFile.delete();
                        } catch (Exception e) {
                            if (!StringUtils.isBlank(e.getMessage())) {
                                Log.e("LannelorPDFFilesDownloader",e.getMessage());
                            }
                        }
                    }
                    //Store the epub's layout and encryption info
                    EpubItem epubItem=new EpubItem();
                    epubItem.setProductId(mLannelorPDF.getProduct_id());
                    epubItem.setLastPageNumber(0);
                    epubItem.setFixedLayout(isFixedLayout);
                    epubItem.setEncrypted(isEncrypted);
                    EpubItem.addItem(epubItem,true);
                }

			}catch (Exception e) {
				// Any failure in the download or the epub steps gives null, which leads to the
				// failure dialog.
				downloadedFile=null;
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("LannelorPDFFilesDownloader",e.getMessage());
				}
			}
		}	
		return downloadedFile;
	}

	@Override
	protected void onPreExecute() {
		//Init GA
		if (useGATracking) {
			mGaInstance = GoogleAnalytics.getInstance(activity);
	    	mGaTracker = mGaInstance.getTracker(activity.getString(R.string.ga_trackingId));
			mGaTracker.sendEvent("Asset Actions", "Asset Download", mLannelorPDF.getTitle(), null);
		}
		// An initial 0 percent broadcast is sent before the background work starts.
		updateDownloadProgress(0);
	}

	@Override
	protected void onPostExecute(File result) {
		try {
			//Remove product Id from downloadList
			getActivity().getDownloadList().remove(mLannelorPDF.getProduct_id());		
			// Null comes from a back press, a blank URL or name, or any exception in
			// doInBackground.
			if (result == null) {
				//Show message
				Dialog dialog = new AlertDialog.Builder(this.activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.cannot_download_file)
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {			            
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				
				.create();
				dialog.show();			
			}
			else  {
				//Check if this is a .snap file
				if (StringUtils.equals(fileExt,"snap") ) {
					// Unlike fixed-layout epubs, .snap archives are unzipped here, on the main
					// thread.
					fileDir = result.getAbsolutePath().substring(0,
							result.getAbsolutePath().lastIndexOf("."))
							+ "/";
					//Unzip file and set path to it
					try {
						doUnzip(result.getAbsolutePath(),fileDir);
						File outputFile=new File(fileDir);
						if (outputFile.exists())
						  mLannelorPDF.setPdfFile(outputFile);
						//Delete original file
						result.delete();
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage())) {
							Log.e("LannelorPDFFilesDownloader",e.getMessage());
						}
					}
					
				}
				else if (StringUtils.equals(fileExt,"epub") ) {
					//Check if this is an epub3 (fixed layout) ebook
					EpubItem item=EpubItem.findItemByProductId(mLannelorPDF.getProduct_id());
					// The same derivation as in doInBackground, so this path matches the folder
					// the epub was unzipped into.
					fileDir = result.getAbsolutePath().substring(0,
							result.getAbsolutePath().lastIndexOf("."))
							+ "/";
					File outputFile=new File(fileDir);
					//Only set the fileDir if fixed layout, else set .epub file
					if (item.isFixedLayout()) {
						mLannelorPDF.setPdfFile(outputFile);
					}
					else {
						mLannelorPDF.setPdfFile(result);
					}
				}
				else {
					// Other extensions are used as downloaded.
					mLannelorPDF.setPdfFile(result);
				}
				//Send progress update
				updateDownloadProgress(100);
				//Remove product Id from downloadList
				getActivity().getDownloadList().remove(mLannelorPDF.getProduct_id());
				//Save product in database
				Product.addProduct(Product.createProductFromLannelorPDF(mLannelorPDF));
				
				if (!LannelorApplication.getInstance().isLannelorViewer()) {
					// Skipped when isLannelorViewer returns true.
					LannelorApplication.getInstance().getUserManager().addDownload(mLannelorPDF.getProduct_id());
				}
				//Send update on content
				Intent i=new Intent();
				// Completion uses its own action, separate from DOWNLOAD_PROGRESS_ACTION.
				i.setAction("com.lannelor.download.complete");
				LocalBroadcastManager.getInstance(LannelorApplication.getInstance()
						.getApplicationContext()).sendBroadcast(i);

				//Show message
				String msg=mLannelorPDF.getTitle()+": "+activity.getString(R.string.alert_dialog_download_complete);
				Dialog dialog = new AlertDialog.Builder(this.activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(msg)
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {			            
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
				
				.create();
				dialog.show();	
			}	
		}catch(Exception ex) {
			// A failure here is only logged; no dialog is shown.
			if (!StringUtils.isBlank(ex.getMessage())) {
				Log.e("LannelorPDFFilesDownloader",ex.getMessage());
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		updateDownloadProgress(progress[0]);
		// The unknown-size alert appears on the first progress update and never again.
		if (!hasFileSize && !alertShown) {
			//Show message
			Dialog dialog = new AlertDialog.Builder(this.activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.unknown_file_size)
				.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {			            
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			
			.create();
			dialog.show();
			alertShown=true;
		}
		
	}

	/**
	 * Called from onPreExecute, onProgressUpdate and onPostExecute, so broadcasts go out from the
	 * main thread and stay within the app.
	 */
	private void updateDownloadProgress(int progress) {
		Intent i=new Intent();
   		i.setAction(DOWNLOAD_PROGRESS_ACTION);
		i.putExtra(DOWNLOAD_PROGRESS_EXTRA_PRODUCT_ID, mLannelorPDF.getProduct_id());
		i.putExtra(DOWNLOAD_PROGRESS_EXTRA_PERCENT, progress);
		i.putExtra(DOWNLOAD_PROGRESS_EXTRA_HAS_FILE_SIZE, hasFileSize);
		LocalBroadcastManager.getInstance(LannelorApplication
				.getInstance().getApplicationContext())
				.sendBroadcast(i);
	}

	/**
	 * Extracts every entry into the destination, skipping entries that resolve outside it, then
	 * recursively extracts each nested .zip into a folder beside it. An IO error on one entry is
	 * logged and only that entry is skipped; failing to open the archive throws to the caller.
	 */
	private void doUnzip(String inputZip, String destinationDirectory) throws IOException {
		int BUFFER_SIZE = 4096;
		List<String> zipFiles = new ArrayList<String>();
		File sourceZipFile = new File(inputZip);
		File unzipDestinationDirectory = new File(destinationDirectory);
		// mkdir creates only the last level; here the parent is the folder that holds the archive.
		unzipDestinationDirectory.mkdir();
		// The trailing separator makes a sibling such as ".../Book2/x" fail the prefix test for
		// ".../Book/".
		String destinationRoot = unzipDestinationDirectory.getCanonicalPath() + File.separator;
		
		ZipFile zipFile;
		// Open Zip file for reading
		zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
		
		// Create an enumeration of the entries in the zip file
		Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
			
		// Process each entry
		while (zipFileEntries.hasMoreElements())
		{
		// grab a zip file entry
			ZipEntry entry = zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			// Example: an entry "../x" resolves beside the destination and is skipped below.
			File destFile = new File(unzipDestinationDirectory, currentEntry);

			// skip entries that would land outside the destination directory
			if (!destFile.getCanonicalPath().startsWith(destinationRoot)) {
				continue;
			}
		
			if (currentEntry.endsWith(".zip")) {
				// A nested zip is also written out as a file in this loop; its recorded path is
				// extracted after the loop.
				zipFiles.add(destFile.getAbsolutePath());
			}
			
			File destinationParent = destFile.getParentFile();
			
			// create the parent directory structure if needed
			try {
				// Parent folders are created even when the archive lists no directory entries, or
				// lists them after their files.
				destinationParent.mkdirs();
			
				if (!entry.isDirectory())
				{
					BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER_SIZE];
					
					// write the current file to disk
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
					
					// read and write until last byte is encountered
					while ((currentByte = is.read(data, 0, BUFFER_SIZE)) != -1) {
					  dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
				}
			
			} catch (IOException ex) {
				if (!StringUtils.isBlank(ex.getMessage())) {
					Log.e("LannelorPDFFilesDownloader",ex.getMessage());
				}
			}
		}

		// Closed before recursion, since the nested archives are separate files on disk.
		zipFile.close();

		// Unzip any nested zip files
		for (Iterator<String> iter = zipFiles.iterator(); iter.hasNext();) {
			// Nested archive files stay on disk after their contents are extracted.
			String zipName = iter.next();
			// The subfolder is the absolute path of the nested zip without ".zip", beside it.
			doUnzip(
					zipName,
					zipName.substring(0,zipName.lastIndexOf(".zip")));
		}
	}
		
	
}
