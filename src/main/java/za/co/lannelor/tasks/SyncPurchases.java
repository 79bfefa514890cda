/*
 * Reports each locally recorded purchase not yet synced to the platform's RecordPurchase endpoint,
 * one request per product, and marks a product synced only when the server confirms it. Nothing is
 * sent unless a user is signed in.
 */
package za.co.lannelor.tasks;

import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;

public class SyncPurchases extends RequestJSONTask<Void, Void, Void> {

    public SyncPurchases() {
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
    
    @Override
    protected Void doInBackground(Void... params) {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                    ArrayList<Product> unSyncedProductList = Product.findUnsyncedProducts();
                    String apiUrl;
                    for (Product product : unSyncedProductList) {
                            // The user's API URL is read for each product; when it is null, the
                            // platform URL for this application id is used.
                            apiUrl = LannelorApplication.getInstance().getUserManager().getApiUrl();
                            if (apiUrl == null)
                                    apiUrl = PlatformApiHelper.generatePlatformURL(LannelorApplication.getInstance().getApplicationId());
                                // The product's name is sent as productId, along with the install
                                // UUID, auth token, app id, version and the fixed appType=android
                                // and priceTier=0.
                                String syncPurchasesUrl = new StringBuilder(String.valueOf(apiUrl)).append("/RecordPurchase?uuid=").append(LannelorApplication.getInstance().getApplicationInstallationUUID()).append("&authToken=").append(LannelorApplication.getInstance().getUserManager().getAuthToken()).append("&productId=").append(product.getName()).append("&appId=").append(LannelorApplication.getInstance().getApplicationId()).append("&appVersion=").append(LannelorApplication.getInstance().getApplicationVersion()).append("&appType=android&priceTier=0").toString();
                            JSONResponse jsonResponse = retrieveJSON(syncPurchasesUrl, 60000);
                            // No response leaves the product unsynced for a later run.
                            if (jsonResponse == null) {
                                    continue;
                            }
                            try {
                                    if (jsonResponse.getSuccess()) {
                                            JSONObject jsonObject = new JSONObject(jsonResponse.getResponseString());
                                            // A success without purchaseValidated set to true also
                                            // leaves the product unsynced.
                                            if (jsonObject.has("purchaseValidated") && jsonObject.getBoolean("purchaseValidated")) {
                                                    product.setAppSiteSynced(true);
                                                    // Stores the product with its synced flag set.
                                                    Product.updateProduct(product);
                                            }
                                    }
                            } catch (Exception e) {
                                    // A failure for one product is logged and the loop moves on to
                                    // the next.
                                    if (!StringUtils.isBlank(e.getMessage())) Log.e("SyncPurchases", e.getMessage());
                            }
                    }
                    return null;
            } else {
                    return null;
            }
    }
}
