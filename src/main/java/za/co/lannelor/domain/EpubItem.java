package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.DatabaseHelper;

/**
 * A class that represents the EPUB_ATTRIBUTES table in the
 * local databases.
 */
public class EpubItem {

	/* The ID of the product the user was reading.
	 */
	private String productId;
	/**
	 * The last page number the user was reading in the product.
	 */
	private int lastPageNumber;
	/**
	 * A boolean that indicates whether the book is a fixed
	 * layout or not.
	 */
	private boolean fixedLayout;
	
	private boolean encrypted;
	
	/**
	 * Constructor.
	 */
	public EpubItem() {
		
	}

	/**
	 * The ID for the product the user was reading.
	 * 
	 * @return String
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * Set the product ID for the product the user was reading.
	 * 
	 * @param productId
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * The last page the user was reading in the product.
	 * 
	 * @return int
	 */
	public int getLastPageNumber() {
		return lastPageNumber;
	}

	/**
	 * Set the last page the user was reading in the product.
	 * 
	 * @param lastPageNumber
	 */
	public void setLastPageNumber(int lastPageNumber) {
		this.lastPageNumber = lastPageNumber;
	}

	/**
	 * A boolean that indicates whether the book is a fixed
	 * layout or not.
	 * 
	 * @return boolean
	 */
	public boolean isFixedLayout() {
		return fixedLayout;
	}

	/**
	 * Set the fixed layout boolean.
	 * 
	 * @param fixedLayout
	 */
	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}

	/**
	 * Return all the EPUB items in the EPUB_ATTRIBUTES table in
	 * the local database.
	 * 
	 * @return ArrayList<EpubItem>
	 */
	public static ArrayList<EpubItem> findAllItems() {
		return findItemsWhere(null);
	}

	/**
	 * Return a single EPUB Item based on the product ID.
	 * 
	 * @param productId
	 * @return EpubItem
	 */
	public static EpubItem findItemByProductId(String productId) {
		EpubItem item;
		
		try {
			// Escape single quotes for the SQL literal
			item = findItemsWhere("product_id = '"+StringUtils.replace(productId, "'", "''")+"'").get(0);
		} catch (Exception e) {
			item = null;
			// Exceptions with a blank message are not logged; the lookup still returns null.
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("EpubItem", e.getMessage());
		}
		
		return item;
	}

	/**
	 * Return a list of EPUB items from the EPUB_ATTRIBUTES table in
	 * the local database.
	 * 
	 * @param whereClause
	 * @return ArrayList<EpubItem>
	 */
	private static ArrayList<EpubItem> findItemsWhere(String whereClause) {
		ArrayList<EpubItem> itemList = new ArrayList<EpubItem>();
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		
		String queryString = "SELECT * FROM epub_attributes";
		
		if(whereClause != null && !whereClause.equals(""))
			queryString += " WHERE "+whereClause;
		
		if(dh == null) {
			itemList = new ArrayList<EpubItem>();
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
			try {
				if(cursor != null) {
					cursor.moveToFirst();
					
					while(!cursor.isAfterLast()) {
						EpubItem item = new EpubItem();
						
						item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
						item.setLastPageNumber(cursor.getInt(cursor.getColumnIndex("last_page_number")));
						
						// Only a stored value of exactly 1 counts as fixed layout; 0 or any other
						// number reads as false.
						item.setFixedLayout(StringUtils.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("fixed_layout"))), "1"));
						
						// Reading this column is guarded on its own, so a row whose encrypted
						// value cannot be read still loads, with encrypted set to false.
						try {
							item.setEncrypted(StringUtils.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("encrypted"))), "1"));
						} catch(Exception e) {
							item.setEncrypted(false);
							
							if(!StringUtils.isBlank(e.getMessage()))
								Log.e("EpubItem", e.getMessage());
						}
						
						itemList.add(item);
						
						cursor.moveToNext();
					}
					
					if(cursor != null) {
						cursor.close();
					}
					
					if(dh != null) {
						dh.close();
					}
					
				} else {
					itemList = new ArrayList<EpubItem>();
				}
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage()))
					Log.e("EpubItem", e.getMessage());
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
				
				itemList = new ArrayList<EpubItem>();
			}
		}
		
		return itemList;
	}
	
	/**
	 * Add the EPUB Item to the EPUB_ATTRIBUTES 
	 * table in the local database if it is not
	 * already in the table.
	 * 
	 * @param item
	 */
	public static void addItem(EpubItem item) {
		addItem(item, false);
	}

	/**
	 * Add the EPUB Item to the EPUB_ATTRIBUTES
	 * table in the local database. The overWrite
	 * parameter indicates whether the item should
	 * be overwritten if it already exists in the
	 * table.
	 * 
	 * @param item
	 * @param overWrite
	 */
	public static void addItem(EpubItem item, boolean overWrite) {
		ArrayList<EpubItem> savedItemList = findAllItems();
		
		for(EpubItem savedItem : savedItemList) {
			if(StringUtils.equalsIgnoreCase(savedItem.getProductId(), item.getProductId())) {
				if(!overWrite)
					return;
			}
		}
		
		ArrayList<EpubItem> itemList = new ArrayList<EpubItem>();
		itemList.add(item);
		
		addItemList(itemList);
	}
	
	/**
	 * Add a list of items to the EPUB_ATTRIBUTES
	 * table in the local database.
	 * 
	 * @param itemList
	 */
	public static void addItemList(ArrayList<EpubItem> itemList){

		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		try{    
			if(dh != null && !itemList.isEmpty()) {
				ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
				
				for(EpubItem item : itemList) {
					// The delete matches product ID exactly, while addItem compares ignoring case.
					removeItem(item.getProductId());
					
					ContentValues cValues = new ContentValues();
					
					cValues.put("product_id", item.getProductId());
					cValues.put("last_page_number", item.getLastPageNumber());
					// Booleans are stored as 1 or 0, which is what findItemsWhere tests for.
					cValues.put("fixed_layout", item.isFixedLayout());
					cValues.put("encrypted", item.isEncrypted());
					
					contentValuesList.add(cValues);
				}
				
				dh.insertContentValues("epub_attributes", contentValuesList);
			}
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("EpubItem", e.getMessage());
		}
		
		if(dh != null)
			dh.close();
	}
	
	/**
	 * Remove the EPUB Item from the EPUB_ATTRIBUTES
	 * table in the local database.
	 * 
	 * @param itemProductId
	 */
	public static void removeItem(String itemProductId) {
		ArrayList<String> itemProductIdList = new ArrayList<String>();
		itemProductIdList.add(itemProductId);
		
		removeItems(itemProductIdList);
	}
	
	/**
	 * Remove a list of EPUB Items from the
	 * EPUB_ATTRIBUTES table in the local
	 * database.
	 * 
	 * @param itemProductIdList
	 */
	public static void removeItems(ArrayList<String> itemProductIdList) {
		DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
		
		try {
			if(dh != null) {
				for(String itemProductId : itemProductIdList) {
					String[] whereArgs = {itemProductId};
					dh.deleteRows("epub_attributes", "product_id = ?", whereArgs);
				}
			}
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("EpubItem", e.getMessage());
		}
		
		if(dh != null)
			dh.close();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if (this.getClass() == o.getClass()) {
		    final EpubItem epubItem = (EpubItem) o;

		    isEqual = StringUtils.equalsIgnoreCase(getProductId(), epubItem.getProductId());
		}
		
		return isEqual;
	}

	@Override
	public int hashCode() {
		return StringUtils.defaultString(StringUtils.lowerCase(getProductId())).hashCode();
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
