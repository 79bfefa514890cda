/*
 * Downloads a list of asset records from a URL, parses them into LannelorPDF objects and writes
 * them as XML twice: once on their own, and once after the assets already recorded on the device.
 * On the UI thread it then shows them in the LannelorMainActivity, replacing the list on page 0
 * and appending otherwise, loads the catalog and resumes downloads. When no response arrives, or
 * the task is cancelled, it shows an alert and falls back to the device's assets.
 */
package za.co.lannelor.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;

public class RequestAssets extends RequestJSONTask<String, Void, ArrayList<LannelorPDF>>{
	
	private LannelorMainActivity activity;
	
	/**
	 * Values go into CDATA unescaped; a value that contains "]]>" would end the section early.
	 * Null getters write the text "null". Booleans are written as true or false.
	 */
	private void appendAsset(StringBuilder pdfsXml, LannelorPDF asset){
		pdfsXml.append("<PDF>");
		pdfsXml.append("<id><![CDATA["+asset.getId()+"]]></id>");
		pdfsXml.append("<product_id><![CDATA["+asset.getProduct_id()+"]]></product_id>");
		pdfsXml.append("<title><![CDATA["+asset.getTitle()+"]]></title>");
		pdfsXml.append("<asset_url><![CDATA["+asset.getAsset_url()+"]]></asset_url>");
		pdfsXml.append("<asset_file_size><![CDATA["+asset.getAsset_file_size()+"]]></asset_file_size>");
		pdfsXml.append("<asset_sha256><![CDATA["+asset.getAsset_sha256()+"]]></asset_sha256>");
		pdfsXml.append("<jacket_image><![CDATA["+asset.getJacket_image()+"]]></jacket_image>");
		pdfsXml.append("<preview_url><![CDATA["+asset.getPreview_url()+"]]></preview_url>");
		pdfsXml.append("<preview_jacket_image><![CDATA["+asset.getPreview_jacket_image()+"]]></preview_jacket_image>");
		pdfsXml.append("<authors><![CDATA["+asset.getAuthors()+"]]></authors>");
		pdfsXml.append("<category><![CDATA["+asset.getCategory()+"]]></category>");
		pdfsXml.append("<language><![CDATA["+asset.getLanguage()+"]]></language>");
		pdfsXml.append("<edition><![CDATA["+asset.getEdition()+"]]></edition>");
		pdfsXml.append("<publisher><![CDATA["+asset.getPublisher()+"]]></publisher>");
		pdfsXml.append("<print_length><![CDATA["+asset.getPrint_length()+"]]></print_length>");
		pdfsXml.append("<copyright><![CDATA["+asset.getCopyright()+"]]></copyright>");
		pdfsXml.append("<paid_product><![CDATA["+asset.isPaidProduct()+"]]></paid_product>");
		pdfsXml.append("<google_price><![CDATA["+asset.getGoogle_price()+"]]></google_price>");
		pdfsXml.append("<iap_id><![CDATA["+asset.getIapId()+"]]></iap_id>");
		// These two booleans are written as bare text, without CDATA.
		pdfsXml.append("<double_page_mode_on_first_page>"+asset.isDouble_page_mode_on_first_page()+"</double_page_mode_on_first_page>");
		pdfsXml.append("<search_enabled>"+asset.isSearch_enabled()+"</search_enabled>");
		pdfsXml.append("<magazine_type><![CDATA["+asset.getMagazine_type()+"]]></magazine_type>");
		pdfsXml.append("<description><![CDATA["+asset.getDescription()+"]]></description>");
		pdfsXml.append("</PDF>");
	}
	
	/**
	 * Called from doInBackground, so both files are written on the worker thread, and only after a
	 * successful response.
	 */
	private void saveAssets(ArrayList<LannelorPDF> assets){
		saveNewAssets(assets);
		saveToAllAssets(assets);
	}
	
	/*
	 * Save the newly retrieved assets on their own.
	 */
	private void saveNewAssets(ArrayList<LannelorPDF> assets){
		StringBuilder pdfsXml = new StringBuilder();
		pdfsXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		pdfsXml.append("<pdfxml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		pdfsXml.append("<PDFs>");
		for(LannelorPDF asset : assets){
			appendAsset(pdfsXml, asset);
		}
		pdfsXml.append("</PDFs>");
		pdfsXml.append("</pdfxml>");
		
		// mkdirs creates the folder if missing; FileWriter then replaces any earlier JsonXml.xml
		// rather than appending to it.
		File jsonXmlDir = new File(LannelorApplication.getInstance().getJsonFilesDir());
		jsonXmlDir.mkdirs();
		File jsonXmlFile = new File(jsonXmlDir, "JsonXml.xml");
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(jsonXmlFile));
			try{
				out.write(pdfsXml.toString());
			}finally{
				// close runs even when write throws, and either error is only logged.
				out.close();
			}
		}catch(Exception e){
			if (!StringUtils.isBlank(e.getMessage())) Log.e("RequestAssets - Saving XML Json", e.getMessage());
		}
	}
	
	/*
	 * Save to all assets. The assets already on the device are written first,
	 * followed by the new assets that are not among them.
	 */
	private void saveToAllAssets(ArrayList<LannelorPDF> assets){
		StringBuilder pdfsXml = new StringBuilder();
		pdfsXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		pdfsXml.append("<pdfxml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		pdfsXml.append("<PDFs>");
		ArrayList<LannelorPDF> currentAssets = activity.getPDFFilesFromDevice();
		// A null or empty device list writes nothing here.
		if(currentAssets != null && currentAssets.size() > 0){
			for(LannelorPDF asset : currentAssets){
				appendAsset(pdfsXml, asset);
			}
		}
		for(LannelorPDF asset : assets){
			// New assets absent from the device list are appended after it. contains and indexOf
			// depend on LannelorPDF.equals.
			if(currentAssets != null && !currentAssets.contains(asset)){
				appendAsset(pdfsXml, asset);
			}else if(currentAssets != null && currentAssets.contains(asset)) {
				int index = currentAssets.indexOf(asset);
				currentAssets.add(index, asset);
			}else if(currentAssets == null){
				appendAsset(pdfsXml, asset);
			}
		}
		pdfsXml.append("</PDFs>");
		pdfsXml.append("</pdfxml>");
		
		File jsonXmlDir = new File(LannelorApplication.getInstance().getJsonFilesDir());
		jsonXmlDir.mkdirs();
		// Unlike the first file, the name comes from the activity.
		File jsonXmlFile = new File(jsonXmlDir, activity.getSavedAssetsFileName());
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(jsonXmlFile));
			try{
				out.write(pdfsXml.toString());
			}finally{
				out.close();
			}
		}catch(Exception e){
			if (!StringUtils.isBlank(e.getMessage())) Log.e("RequestAssets - Saving XML Json", e.getMessage());
		}
	}
	
	public RequestAssets(LannelorMainActivity activity){
		this.activity = activity;
	}
	
	@Override
	protected ArrayList<LannelorPDF> doInBackground(String... urls) {
		// Only the first URL is used; further arguments are ignored.
		String url = urls[0];
                
		ArrayList<LannelorPDF> lannelorPDFList = null;
		// A 120000 ms timeout; a null response returns null, which onPostExecute treats like a
		// cancel.
		JSONResponse jsonResponse = retrieveJSON(url, 120000);
		if (jsonResponse == null) {
		    return lannelorPDFList;
		}
		// From here the result is non-null: it stays empty when the body fails to parse or the
		// response is not successful.
		lannelorPDFList = new ArrayList<LannelorPDF>();
		try {
		    // The body is parsed before success is checked, so an unparseable error body throws
		    // and returns the empty list.
		    JSONObject jsonObject = new JSONObject(jsonResponse.getResponseString());
		    if (jsonResponse.getSuccess()) {
			PlatformApiHelper.parseAssetsJSON(jsonObject, lannelorPDFList);
			
			// Reached only when parsing finished without throwing.
			saveAssets(lannelorPDFList);
		    }
		} catch (Exception e) {
		    if (!StringUtils.isBlank(e.getMessage())) Log.e("RequestAssets",  e.getMessage());
		    return lannelorPDFList;
		}
                
		return lannelorPDFList;
	}
	
	@Override
	protected void onPreExecute(){
            // Runs on the UI thread before the request starts.
            activity.displayShowLoadingGif();
	}
        
        @Override
        protected void onCancelled() {
            // Also reached from onPostExecute on a null result, after the loading gif has already
            // been removed there.
            activity.removeShowLoadingGif();
            
            Dialog alert = new AlertDialog.Builder(this.activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.alert_dialog_cannot_load_assets)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // The OK button only closes the alert.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create(); 
        
            alert.show();
            
            // The list shown falls back to the assets stored on the device.
            activity.setPdfFiles(activity.getPDFFilesFromDevice());
            activity.updateActivityGridView();
        }
	
	@Override
	protected void onPostExecute(ArrayList<LannelorPDF> result){
            try{
                activity.removeShowLoadingGif();
                // No response (null) shows the assets already on the device, as a cancel does.
                if(result == null){
                    onCancelled();
                    return;
                }
                // Page 0 replaces the list; later pages append to it.
                if(activity.getCurrentPage() == 0){
                    activity.setPdfFiles(result);			
                }else{
                    activity.getPdfFiles().addAll(result);
                }
                // loadCatalog receives only the assets from this response, not the merged list.
                activity.loadCatalog(result);
                activity.updateActivityGridView();
                activity.resumeDownloads();
            }catch(Exception e){
                // Any exception stops the remaining steps; it is logged and the UI is left as it
                // is.
                if (!StringUtils.isBlank(e.getMessage())) Log.e("RequestAssets",  e.getMessage());
            }
	}
}
