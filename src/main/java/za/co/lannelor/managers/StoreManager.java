/*
 * Keeps the store's collection tree in memory, loading it first from a JSON string saved in the
 * app settings and then, when the network is up, refreshing that string in the background from the
 * URL PlatformApiHelper builds for this app id. Each successful parse replaces the in-memory list
 * and sends a local broadcast announcing the load. Lookups filter the list by parent id or by
 * collection id, and the entitlement check asks the UserManager for the signed-in user's product
 * ids.
 */
package za.co.lannelor.managers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Collection;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tasks.RequestJSONTask;

public class StoreManager {

    /**
     * Never null once the constructor returns, because LoadCollections falls back to an empty
     * list.
     */
    private ArrayList<Collection> mCollections;

    private static final String sCollectionsJSONStringSetting = "collections_json_string";

    public StoreManager() {
        mCollections = null;

        // Runs during construction, so the saved collections are usable at once while the network
        // refresh is still pending.
        RetrieveCollections();
    }

    /**
     * A null parent returns the top-level collections, those with no parent id; otherwise it
     * returns the children whose parent id equals the given collection's id, and a parent without
     * an id yields an empty list.
     */
    public ArrayList<Collection> getCollections(Collection parentCollection) {
        ArrayList<Collection> collections = new ArrayList<Collection>();
        for (Collection collection : mCollections) {
            if (parentCollection == null && collection.getParentCollectionId() == null
                        || parentCollection != null && parentCollection.getCollectionId() != null && collection.getParentCollectionId() != null
                                 && collection.getParentCollectionId().equals(parentCollection.getCollectionId())) {
                collections.add(collection);
            }
        }

        return collections;
    }

    /**
     * Returns the first collection whose id matches, or null when none does.
     */
    public Collection getCollection(String collectionId) {
        for (Collection collection : mCollections) {
            if (collection.getCollectionId().equals(collectionId)) {
                return collection;
            }
        }

        return null;
    }

    private void RetrieveCollections() {
        LoadCollections();

        // With no network only the saved copy is used and nothing is fetched.
        if (LannelorApplication.getInstance().isNetworkAvailable()) {
            new RequestJSONTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... args) {
                    String collectionJSONString = null;
                    JSONResponse jsonResponse = retrieveJSON(PlatformApiHelper.generateRetrieveCollectionsURL(LannelorApplication.getInstance().getApplicationId()));
                    if (jsonResponse != null) {
                        try {
                            if (jsonResponse.getSuccess()) {
                                collectionJSONString = jsonResponse.getResponseString();
                            }
                        } catch (Exception e) {
                            if (!StringUtils.isBlank(e.getMessage())) {
                                Log.e("StoreManager", e.getMessage());
                            }
                        }
                    }

                    return collectionJSONString;
                }

                @Override
                protected void onPostExecute(String collectionJSONString) {
                    // Runs on the UI thread; a null string means the request got no response or
                    // was not successful, and the saved copy stays as it was.
                    if (collectionJSONString != null) {
                        try {
                            // The new JSON is saved before it is parsed, so it is what the next
                            // load reads even if this parse fails.
                            LannelorApplication.getInstance().getSettings().edit().putString(sCollectionsJSONStringSetting, collectionJSONString).commit();

                            LoadCollections();
                        } catch (Exception e) {
                            if (!StringUtils.isBlank(e.getMessage())) {
                                Log.e("StoreManager", e.getMessage());
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    private void LoadCollections() {
        String collectionsPropertiesString = LannelorApplication.getInstance().getSettings().getString(sCollectionsJSONStringSetting, null);
        // If parsing throws, the previous list is kept and no broadcast is sent.
        if (collectionsPropertiesString != null) {
            try {
                JSONObject jsonObject = new JSONObject(collectionsPropertiesString);
                mCollections = PlatformApiHelper.parseCollectionsJSON(jsonObject);

                Intent collectionsCompleteIntent = new Intent();
                collectionsCompleteIntent.setAction("com.lannelor.collections.load.complete");

                LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(collectionsCompleteIntent);
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("StoreManager", e.getMessage());
                }
            }
        }

        // Covers a missing setting and a first parse that failed.
        if (mCollections == null) {
            mCollections = new ArrayList<Collection>();
        }
    }

    /**
     * True only for a signed-in user whose entitled product ids contain the id; a signed-out user
     * is never entitled.
     */
    public boolean haveEntitledProduct(String product_id) {
        UserManager userManager = LannelorApplication.getInstance().getUserManager();
        if (userManager.isUserSignedIn() && userManager.getEntitledProductIds().contains(product_id)) {
            return true;
        }

        return false;
    }

}
