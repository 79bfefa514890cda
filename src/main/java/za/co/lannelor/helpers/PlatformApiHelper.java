/*
 * Builds request URLs for a content platform's listing API and a notes service, and turns the
 * platform's JSON listing replies into the app's domain objects. Every URL builder reads endpoint
 * bases, the application id, the app version and user state from the LannelorApplication
 * singleton, so that singleton must be set up before any call. Asset, collection and toolbar
 * replies share one shape: an "entities" array whose items carry a "properties" array. The asset
 * and toolbar parsers read typed values from that array through one lookup helper. The ETag
 * helpers store and replay cache validators in the app settings under a caller-chosen key, and the
 * encode helpers rewrite highlight and location text in place.
 */
package za.co.lannelor.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.domain.BottomToolBarItem;
import za.co.lannelor.domain.Collection;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.tajweedquran.R;

public class PlatformApiHelper {
	/**
	 * Page size for asset listings; it is sent as the limit parameter and also sets the width of
	 * each entitlement slice when paid products are listed.
	 */
	public static final Integer assetLimit = 36;
    
    /**
     * Result is the assetsPath resource, then "/library/", then the bundle id, so bundle id "a.b"
     * gives "<assetsPath>/library/a.b"; every platform listing URL below starts from this base.
     */
    public static String generatePlatformURL(String applicationBundleId){
    	String url = LannelorApplication.getInstance().getString(R.string.assetsPath)+"/library/"+applicationBundleId;
    	return url;
    }
    
    /**
     * Base is the notesApiEndpoint resource plus the applicationId resource; the trailing slash
     * stays, so this collection URL differs from the single-item URL only by the missing id.
     */
    public static String generateSyncAllHighlightsUrl(String applicationBundleId){
    	// /applications/{applicationId}/highlights/
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/highlights/";
    	return endpointUrl;
    }
    
    
    /**
     * page and size are appended as given with no range check, so page 2 and size 20 end the URL
     * with "?page.page=2&page.size=20".
     */
    public static String generateGetAllHighlightsUrl(String applicationBundleId, int page, int size){
    	// /applications/{applicationId}/highlights/?page.page={page}&page.size={size}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/highlights/?page.page="+page+"&page.size="+size;
    	return endpointUrl;
    }
    
    /**
     * highlightId is appended as given; by Java string concatenation a null id ends the path with
     * the text "null".
     */
    public static String generateSyncHighlightUrl(String applicationBundleId, String highlightId){
    	// /applications/{applicationId}/highlights/{highlightId}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/highlights/"+highlightId;
    	return endpointUrl;
    }
    
    /**
     * Notes use the same notes API base as highlights and bookmarks, but only a single-item URL is
     * built for them here.
     */
    public static String generateSyncNoteUrl(String applicationBundleId, String noteId){
    	// /applications/{applicationId}/notes/{noteId}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/notes/"+noteId;
    	return endpointUrl;
    }
    
    public static String generateSyncAllBookmarksUrl(String applicationBundleId){
    	// /applications/{applicationId}/bookmarks/
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/bookmarks/";
    	return endpointUrl;
    }
    
    /**
     * Paged read of all bookmarks; page and size go into the query unchecked, as in the highlight
     * version above.
     */
    public static String generateGetAllBookmarksUrl(String applicationBundleId, int page, int size){
    	// /applications/{applicationId}/bookmarks/?page.page={page}&page.size={size}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/bookmarks/?page.page="+page+"&page.size="+size;
    	return endpointUrl;
    }
    
    public static String generateSyncBookmarkUrl(String applicationBundleId, String bookmarkId){
    	// /applications/{applicationId}/bookmarks/{bookmarkId}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/bookmarks/"+bookmarkId;
    	return endpointUrl;
    }
    
    /**
     * Yields the same string as generateSyncAllHighlightsUrl; the asset scope shows up only in the
     * paged read URL further down.
     */
    public static String generateSyncAssetHighlightsUrl(String applicationBundleId){
    	// /applications/{applicationId}/highlights/
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/highlights/";
    	return endpointUrl;
    }

    /**
     * Yields the same string as generateSyncAllBookmarksUrl; only the paged read below is scoped
     * to an asset.
     */
    public static String generateSyncAssetBookmarksUrl(String applicationBundleId){
    	// /applications/{applicationId}/bookmarks/
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/bookmarks/";
    	return endpointUrl;
    }
    
    /**
     * productId fills the {assetId} slot, so reads are limited to one asset while writes use the
     * application-wide highlight URL.
     */
    public static String generateGetAssetHighlightsUrl(String applicationBundleId, String productId, int page, int size){
    	//applications/{applicationId}/assets/{assetId}/highlights/?page.page={page}&page.size={size}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/assets/"+productId+"/highlights/"+"?page.page="+page+"&page.size="+size;
    	return endpointUrl;
    }

    public static String generateGetAssetBookmarksUrl(String applicationBundleId, String productId, int page, int size){
    	//applications/{applicationId}/assets/{assetId}/bookmarks/?page.page={page}&page.size={size}
    	String endpointUrl = LannelorApplication.getInstance().getString(R.string.notesApiEndpoint)+"/applications/"+LannelorApplication.getInstance().getString(R.string.applicationId)+"/assets/"+productId+"/bookmarks/"+"?page.page="+page+"&page.size="+size;
    	return endpointUrl;
    }
    
        
    /**
     * This URL is the licenceKeyApiEndpoint resource used whole, with no path segments or query
     * added.
     */
    public static String generateGetLicenceKeyUrl(){
    	return LannelorApplication.getInstance().getString(R.string.licenceKeyApiEndpoint);
    }

    /**
     * The URL is built in layers: base query, optional start, a relation filter for either a
     * collection or the whole application, then a name filter of owned products or a free-price
     * filter. Which last layer is added depends on reader, viewer and sign-in state.
     */
    public static String generateRetrieveAssetsURL(String applicationBundleId, String collectionId, ArrayList<String> productIds, Boolean freeProductsOnly, Integer startIndex, String propertyFilterString){
    	//CREATE ASSET URL
    	StringBuilder url = new StringBuilder();
        		
		// True only for a signed-in user in reader mode who is not in viewer mode; it moves paging
		// from the server's start parameter to slicing the local entitlement list.
		boolean paidEntitledProducts = false;

    	if(LannelorApplication.getInstance().isReader() && LannelorApplication.getInstance().getUserManager().isUserSignedIn() && !LannelorApplication.getInstance().isLannelorViewer()){
    		paidEntitledProducts = true;
    	}
    	
    	// The base asks for content products with children and containers, at most assetLimit
    	// items, and no relationships, and tags the request with the Android app type and version.
    	url.append(PlatformApiHelper.generatePlatformURL(applicationBundleId)+"/index.php?format=json&action=listentities&entitytype=contentproduct&includechildren=true&retrieve_containers=1&limit="+PlatformApiHelper.assetLimit.toString()+"&appType=android&appVersion="+LannelorApplication.getInstance().getApplicationVersion()+"&retrieve_relationships=0");
    	
    	// A null startIndex means the first page, so no start parameter is sent at all.
    	if(startIndex!=null){
    		if(!paidEntitledProducts){//disable paging when viewing paid entitled products
    			url.append("&start="+startIndex.toString());
    		}
    	}
    	
    	// With a collection the filter matches assets of this application that also sit in that
    	// asset group; without one it matches every asset of the application.
    	if(collectionId!=null){
    		url.append("&relationfilters=asset:"+applicationBundleId+";REVERSE_asset:"+collectionId+";&relationtypes=asset:application;REVERSE_asset:assetgroup;&nestedrelationship=assetgroup");
        }else{
        	url.append("&relationfilters=asset:"+applicationBundleId+";&relationtypes=asset:application;");
        }
    	
    	//if paid viewer (only limit namefilter to enforced entitlements when viewing paid entitled products)
    	if(paidEntitledProducts && !LannelorApplication.getInstance().isLannelorViewer()){
    		// Owned product ids come from the user manager, and their order in this list decides
    		// which ids land on each page.
    		ArrayList<String> entitlements = LannelorApplication.getInstance().getUserManager().getEntitledProductIds();
    		url.append("&namefilters=");
    		
    		//paging logic; no start index pages from the first entitlement
    		int start = startIndex != null ? startIndex : 0;
    		// Worked case: start 36 with 50 entitlements gives tempEnd 72, which is above 50, so
    		// end becomes 50 and the slice holds ids 36 to 49.
    		int tempEnd = start + PlatformApiHelper.assetLimit;
    		int end = 0;
    		if(tempEnd > entitlements.size()){
    			end = entitlements.size();
    		}else{
    			end = tempEnd;
    		}
    		
    		// A start past the end of the list gives an empty slice.
    		try{
    			// Math.min keeps fromIndex at or below toIndex, so start 60 with 50 entitlements
    			// becomes subList(50, 50) instead of an invalid range; the ids are joined with
    			// commas.
    			String subEntitlements = StringUtils.join(entitlements.subList(Math.min(start, end), end), ",");
        		if(StringUtils.isBlank(subEntitlements)){
        			// A placeholder name keeps the namefilters value non-empty when the slice has
        			// no ids.
        			subEntitlements = "no-entitlements-found";
        		}
        		url.append(subEntitlements);
    		}catch(Exception e){
    			// A failure while slicing, such as a negative startIndex, is logged, and the URL
    			// is returned ending in "&namefilters=".
    			if(!StringUtils.isBlank(e.getMessage())){
                	Log.e("PlatformApiHelper", e.getMessage());
                }
    		}
    		
    	}else if(LannelorApplication.getInstance().isReader() && !LannelorApplication.getInstance().isLannelorViewer()){//if not viewer only load free products	    	    	
    		//Gets products with price 0.00 only
    		url.append("&propertyfilters=price:0.00;");
    	}
    	
    	return url.toString();
    }

    /**
     * In viewer mode, for a signed-in user with a non-blank user name and no API URL of their own,
     * the bundle id is swapped for a per-user library id. The swapped id is used both in the path
     * and in the name property filter.
     */
    public static String generateRetrieveApplicationPropertiesURL(String applicationBundleId){
      	if(LannelorApplication.getInstance().isLannelorViewer() && LannelorApplication.getInstance().getUserManager().isUserSignedIn() && !StringUtils.isBlank(LannelorApplication.getInstance().getUserManager().getUserName()) && !LannelorApplication.getInstance().getUserManager().hasApiUrl()){
    		// The library id is a fixed prefix followed by the user name; this rewrite happens
    		// before the URL is built, so the base path uses it too.
    		applicationBundleId = "com.lannelor.snapplifylibrary."+LannelorApplication.getInstance().getUserManager().getUserName();
    	}
    	
    	//CREATE APPLICATION PROPERTIES URL
    	String url = generatePlatformURL(applicationBundleId)+"/index.php?format=json&action=listentities&entitytype=application&retrieve_containers=1&appType=android&appVersion="+LannelorApplication.getInstance().getApplicationVersion()+"&retrieve_relationships=0&propertyfilters=name:"+applicationBundleId+";";    	
    	return url;
    }
    
    public static String generateRetrieveBottomToolBarURL(String applicationBundleId,String toolBarId){
      	// Same per-user library substitution as for application properties, applied before the
      	// base URL is built.
      	if(LannelorApplication.getInstance().isLannelorViewer() && LannelorApplication.getInstance().getUserManager().isUserSignedIn() && !StringUtils.isBlank(LannelorApplication.getInstance().getUserManager().getUserName()) && !LannelorApplication.getInstance().getUserManager().hasApiUrl()){
    		applicationBundleId = "com.lannelor.snapplifylibrary."+LannelorApplication.getInstance().getUserManager().getUserName();
    	}
    	
    	// toolBarId becomes a relation filter, so only tools linked to that toolbar are listed.
    	String url = generatePlatformURL(applicationBundleId)+"/index.php?format=json&action=listentities&entitytype=applicationTool&retrieve_containers=1&appType=android&appVersion="+LannelorApplication.getInstance().getApplicationVersion()+"&relationfilters=applicationTool:"+toolBarId+";&relationtypes=applicationTool:applicationToolbar;";    	
    	return url;
    }
    
    /**
     * Uses the same per-user library substitution as the other builders. It asks for up to 500
     * asset groups in one request and sends no start parameter, so this listing is not paged.
     */
    public static String generateRetrieveCollectionsURL(String applicationBundleId){
    	if(LannelorApplication.getInstance().isLannelorViewer() && LannelorApplication.getInstance().getUserManager().isUserSignedIn() && !StringUtils.isBlank(LannelorApplication.getInstance().getUserManager().getUserName()) && !LannelorApplication.getInstance().getUserManager().hasApiUrl()){
    		applicationBundleId = "com.lannelor.snapplifylibrary."+LannelorApplication.getInstance().getUserManager().getUserName();
    	}
    	
    	//CREATE COLLECTIONS URL
    	String url = generatePlatformURL(applicationBundleId)+"/index.php?format=json&action=listentities&entitytype=assetGroup&retrieve_containers=1&sort=product_label"+"&limit=500&"+"order=group_label&selection=newest&appType=android&appVersion="+LannelorApplication.getInstance().getApplicationVersion();    	
    	return url;
    }
    
	/**
	 * Appends to the caller's list instead of returning a new one. A missing required field throws
	 * JSONException out of the method; entities parsed before it stay in the list.
	 */
	public static void parseAssetsJSON(JSONObject assetsJSONObject, ArrayList<LannelorPDF> lannelorPDFList) throws JSONException{
		JSONArray entitiesArray = assetsJSONObject.getJSONArray("entities");
    	
		if(entitiesArray!=null){
			for(int entityIndex=0; entityIndex<entitiesArray.length(); entityIndex++){
				//Entities
        		JSONObject entityObject = entitiesArray.getJSONObject(entityIndex);
        		JSONArray propertiesArray = entityObject.getJSONArray("properties");
        		
        		LannelorPDF lannelorPDF = new LannelorPDF();
			
        		try{
        			// A missing or non-numeric id is logged and the item keeps its default id,
        			// while parsing of the entity goes on.
        			lannelorPDF.setId(Integer.valueOf(entityObject.getString("id")));
				}catch(Exception e){
					if(!StringUtils.isBlank(e.getMessage())){
						Log.e("PlatformApiHelper", e.getMessage());
	                }
				}
				// These top-level fields are read with getString, so any absent key stops the
				// whole parse with a JSONException.
				lannelorPDF.setProduct_id(entityObject.getString("name"));
				lannelorPDF.setTitle(entityObject.getString("displayname"));
				lannelorPDF.setAsset_url(entityObject.getString("asset_url"));
				lannelorPDF.setAsset_file_size(entityObject.getString("asset_file_size"));
				lannelorPDF.setJacket_image(entityObject.getString("jacket_image"));
				// Properties absent from the array come back as an empty string, not null.
				lannelorPDF.setAuthors((String)propertyValueByName("authors", propertiesArray));
				lannelorPDF.setCategory((String)propertyValueByName("category", propertiesArray));
				lannelorPDF.setLanguage((String)propertyValueByName("lang", propertiesArray));	
				lannelorPDF.setEdition((String)propertyValueByName("edition", propertiesArray));
				lannelorPDF.setPrint_length((String)propertyValueByName("print_length", propertiesArray));
				lannelorPDF.setCopyright((String)propertyValueByName("copyright", propertiesArray));
				
				try{
					// A missing property comes back as "", and the Boolean cast then throws
					// ClassCastException, which turns it into false.
					lannelorPDF.setDouble_page_mode_on_first_page((Boolean)propertyValueByName("double_page_mode_on_first_page", propertiesArray));
				}catch(ClassCastException e){
					lannelorPDF.setDouble_page_mode_on_first_page(false);
				}
				
				try{
					lannelorPDF.setSearch_enabled((Boolean)propertyValueByName("search_enabled", propertiesArray));
				}catch(ClassCastException e){
					lannelorPDF.setSearch_enabled(false);
				}
				
				lannelorPDF.setMagazine_type((String)propertyValueByName("magazine_type", propertiesArray));
				lannelorPDF.setDescription((String)propertyValueByName("product_desc", propertiesArray));
				lannelorPDF.setPaidProduct((Boolean)propertyValueByName("android_paid", propertiesArray));
				lannelorPDF.setIapId((String)propertyValueByName("iap_id", propertiesArray));
				
				try{
					// The price arrives as text, so "4.99" becomes 4.99; an absent property gives
					// "" and a NumberFormatException, which falls back to 0.0.
					lannelorPDF.setGoogle_price(Double.parseDouble((String)propertyValueByName("google_price", propertiesArray)));
				}catch(Exception e){
					lannelorPDF.setGoogle_price(0.0);
				}
						
				// Each item loads its local assets with the application context before it is added
				// to the list.
				lannelorPDF.loadAssets(LannelorApplication.getInstance().getApplicationContext());
				
				lannelorPDFList.add(lannelorPDF);
        	}
		}
	}
    
	/**
	 * Linear scan for the first property whose "name" matches; it returns a Boolean for properties
	 * typed "boolean" and a String for every other type.
	 */
	private static Object propertyValueByName(String propertyName, JSONArray propertiesArray) {
		// Empty-string default, returned when no entry matches or a matching entry cannot be read.
		Object propertyValue = "";
		for(int propertyIndex = 0; propertyIndex<propertiesArray.length(); propertyIndex++){
			try{
				JSONObject propertyObject = propertiesArray.getJSONObject(propertyIndex);
				// Returns on the first match, so any later entries with the same name are ignored.
				if(propertyObject.getString("name").equals(propertyName)){
					String propertyType = propertyObject.getString("type");			    				
					propertyValue = propertyObject.getString("value");
					
					if(propertyType.equals("boolean")){
						// Only the text "1" counts as true; any other value, including "true",
						// gives false.
						if(propertyValue.equals("1")){
							return true;
						}else{
							return false;
						}
					}else{
						return propertyValue;
					}
				}
			}catch(JSONException e){
				// A malformed entry is logged and skipped, and the scan moves on to the next
				// entry.
				if(!StringUtils.isBlank(e.getMessage())){
                	Log.e("PlatformApiHelper", e.getMessage());
                }
			}
		}
		return propertyValue;
	}
    
    /**
     * Builds a new list of collections; each one takes its parent and child group ids from its
     * "relationships" array.
     */
    public static ArrayList<Collection> parseCollectionsJSON(JSONObject collectionsJSONObject) throws JSONException{
    	ArrayList<Collection> collections = new ArrayList<Collection>();
    	
    	JSONArray entitiesArray = collectionsJSONObject.getJSONArray("entities");
    	
    	if(entitiesArray!=null){
			for(int entityIndex=0; entityIndex<entitiesArray.length(); entityIndex++){
		    	JSONObject entityObject = entitiesArray.getJSONObject(entityIndex);
		    	
		    	Collection collection = new Collection();
    			// The collection is added before its fields are set, but a JSONException thrown
    			// later discards the whole local list anyway.
    			collections.add(collection);
		    	collection.setCollectionId(entityObject.getString("id"));
		    	collection.setCollectionName(entityObject.getString("name"));
		    	collection.setDisplayName(entityObject.getString("displayname"));
		    	
		    	JSONArray relationshipsArray = entityObject.getJSONArray("relationships");
		    	for(int relationshipIndex=0; relationshipIndex<relationshipsArray.length(); relationshipIndex++){
		    		JSONObject relationshipObject = relationshipsArray.getJSONObject(relationshipIndex);
		    	    JSONArray relatedArray = relationshipObject.getJSONArray("related");
		    	    
		    	    // Relationship types other than these two are ignored.
		    	    if(relationshipObject.getString("relation_type").equals("REVERSE_assetgroup")){ 		
		    	    	//parent collection
		    	    	if(relatedArray.length() > 0){
		    	    		// Only the first related id becomes the parent; an empty related array
		    	    		// sets the parent to null.
		    	    		collection.setParentCollectionId(relatedArray.getString(0));
		    	    	}else{
		    	    		collection.setParentCollectionId(null);
		    	    	}
		    	    }else if(relationshipObject.getString("relation_type").equals("assetgroup")){ 
		    	    	//sub collection
			    	    ArrayList<String> subCollectionIdList = new ArrayList<String>();
			    	    for(int collectionIndex=0; collectionIndex<relatedArray.length(); collectionIndex++){
			    	    	subCollectionIdList.add(relatedArray.getString(collectionIndex));
			    	    }
			    	    // Each "assetgroup" relationship replaces the list, so if there are
			    	    // several, the last one wins.
			    	    collection.setSubCollectionIds(subCollectionIdList);
		    	    } 
		    	}
				
			}
    	}
    	
    	return collections;
    }
   
    /**
     * Builds one toolbar item per entity, mapping the text properties tooltype and icontype onto
     * enum values.
     */
    public static ArrayList<BottomToolBarItem> parseBottomToolBarJSON(JSONObject bottomToolBarJSONObject) throws JSONException{        
    	ArrayList<BottomToolBarItem> bottomToolBarItemArrayList = new ArrayList<BottomToolBarItem>();
    	
    	JSONArray entitiesArray = bottomToolBarJSONObject.getJSONArray("entities");
    	
    	if(entitiesArray!=null){
			for(int entityIndex=0; entityIndex<entitiesArray.length(); entityIndex++){
				BottomToolBarItem toolBarItem = new BottomToolBarItem();		
        		JSONObject entityObject = entitiesArray.getJSONObject(entityIndex);
        		JSONArray propertiesArray = entityObject.getJSONArray("properties");
        		
        		toolBarItem.setId((String)propertyValueByName("entity_id",propertiesArray));
        		toolBarItem.setLabel((String)propertyValueByName("label",propertiesArray));
        		toolBarItem.setTabUrl((String)propertyValueByName("link",propertiesArray));
        		   	
        		//TabType 
        		String tabTypeString = (String)propertyValueByName("tooltype",propertiesArray);

        		// Any other tooltype, including a missing one read as "", maps to a website tab.
        		if(tabTypeString.equals("email")){
        			toolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_EMAIL);
        		}else if(tabTypeString.equals("rss")){
        			toolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_RSS);
        		}else{
        			toolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_WEBSITE);
        		}
        
        		//TabIcon
        		String iconTypeString = (String)propertyValueByName("icontype",propertiesArray);

        		// Unknown or missing icon types fall back to the news icon.
        		if(iconTypeString.equals("email")){
        			toolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_EMAIL);
        		}else if(iconTypeString.equals("facebook")){
        			toolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_FACEBOOK);
        		}else if(iconTypeString.equals("twitter")){
        			toolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_TWITTER);
        		}else if(iconTypeString.equals("website")){
        			toolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_WEBSITE);
        		}else{
        			toolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_NEWS);
        		}
        		
        		bottomToolBarItemArrayList.add(toolBarItem);
			}
    	}
    	
    	return bottomToolBarItemArrayList;
    }
    
    /**
     * Reads the ETag stored under tagIdentifier by persistETag and sends it as If-None-Match, so a
     * matching server copy can be answered without a body. No header is added when the stored
     * value is absent or blank.
     */
    public static HttpURLConnection addETagHeaderToRequest(HttpURLConnection httpUrlConnection, String tagIdentifier){
    	String eTag = LannelorApplication.getInstance().getSettings().getString(tagIdentifier, null); 

    	if(!StringUtils.isBlank(eTag)){
    		httpUrlConnection.setRequestProperty("If-None-Match", eTag);
    	}
    	
    	return httpUrlConnection;
    }
    
    /**
     * Same behaviour as the HttpURLConnection overload, for Apache HttpGet requests.
     */
    public static HttpGet addETagHeaderToRequest(HttpGet httpGet, String tagIdentifier){
    	String eTag = LannelorApplication.getInstance().getSettings().getString(tagIdentifier, null); 

    	if(!StringUtils.isBlank(eTag)){
    		httpGet.setHeader("If-None-Match", eTag);
    	}
    	
    	return httpGet;
    }
    
    public static void persistETag(String tagIdentifier, String eTag){
    	SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
    	editor.putString(tagIdentifier, eTag);
    	// commit writes synchronously, so the stored tag is in place before the next request reads
    	// it.
    	editor.commit();
    }
    
    /**
     * Changes the passed highlight in place and returns that same object.
     */
    public static LannelorHighlight encodeHighlightContent(LannelorHighlight lannelorHighlight){
    	lannelorHighlight.setContent(encodeString(lannelorHighlight.getContent()));
    	return lannelorHighlight;
    }
    
    /**
     * Rewrites all three text fields of the passed location in place and returns that same object.
     */
    public static Location encodeLocationText(Location location){
    	location.setText(encodeString(location.getText()));
    	location.setPreText(encodeString(location.getPreText()));
    	location.setPostText(encodeString(location.getPostText()));
    	return location;
    }
    
    /**
     * Turns the string into bytes in the platform default charset and decodes those bytes as
     * UTF-8, so with a UTF-8 default the text is unchanged. Any exception, including one from a
     * null input, gives "".
     */
    public static String encodeString(String s){
    	String encoded = "";
		try {
			byte[] plainText = s.getBytes();
			encoded = new String(plainText , "UTF-8"); 
		} catch (Exception e) {}
    	return encoded;
    }
}
