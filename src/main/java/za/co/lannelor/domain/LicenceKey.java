/*
 * Maps rows of the LICENCE_KEY table in the user database to objects, each linking a user ID and
 * an asset ID to a key string. Each static method gets the database helper from the application
 * instance, runs a query, insert or delete, and then closes the helper. The lookups by user or
 * asset build a single object from the first matching row. insertLicenceKey checks by asset ID
 * before inserting and then reads the new row back the same way.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

public class LicenceKey {
	
	private int userId;
	
	private String assetId;
	
	private String licenceKey;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenceKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}
	
	/**
	 * Returns the key for the given user, or null when the helper is missing, no row matches or
	 * reading fails.
	 */
	public static LicenceKey getLicenceKeyByUserId(int userId) {
		LicenceKey licence;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		// userId is an int, so the literal holds only digits and needs no escaping.
		String queryString = "select * from LICENCE_KEY where USER_ID = '"+userId+"'";
		
		if(dh == null) {
			licence =  null;
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
			try {
				// With no matching row, reading the columns below throws, and the catch block
				// closes both resources and returns null. With several matches, only the first row
				// is used.
				cursor.moveToFirst();
			
				licence = new LicenceKey();
				
				licence.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
				licence.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
				licence.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())) {
					Log.e("LicenceKey", e.getMessage());
				}
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
				
				licence = null;
			}
		}
		
		
		return licence;
	}
	
	/**
	 * Looks up the key for one asset ID and returns null on no match, on failure or without a
	 * helper. insertLicenceKey relies on that null to tell that no key for the asset exists yet.
	 */
	public static LicenceKey getLicenceKeyByAssetId(String assetId) {
		LicenceKey licence;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		// Escape single quotes for the SQL literal
		String queryString = "select * from LICENCE_KEY where ASSET_ID = '"+StringUtils.replace(assetId, "'", "''")+"'";
		
		if(dh == null) {
			licence = null;
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
			try {
				cursor.moveToFirst();
				
				licence = new LicenceKey();
				
				licence.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
				licence.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
				licence.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())) {
					Log.e("LicenceKey", e.getMessage());
				}
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
				
				licence = null;
			}
		}
		
		
		return licence;
	}
	
	/**
	 * Returns the stored row read back by asset ID. Returns null when a key for that asset already
	 * exists, the helper is missing or the insert fails. The user ID plays no part in the
	 * duplicate check.
	 */
	public static LicenceKey insertLicenceKey(LicenceKey licenceKey) {
		LicenceKey insertedKey;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		
		if(dh == null) {
			insertedKey = null;
		} else {
			try {
				LicenceKey existingKey = getLicenceKeyByAssetId(licenceKey.getAssetId());
				
				if(existingKey != null) {
					insertedKey = null;
				} else {
					ContentValues cValues = new ContentValues();
					cValues.put("USER_ID", licenceKey.getUserId());
					cValues.put("ASSET_ID", licenceKey.getAssetId());
					cValues.put("LICENCE_KEY", licenceKey.getLicenceKey());
					
					dh.insertContentValues("LICENCE_KEY", cValues);
					
					// Reading the row back confirms the insert, since a missing row makes this
					// lookup return null.
					insertedKey = getLicenceKeyByAssetId(licenceKey.getAssetId());
					
					if(dh != null) {
						dh.close();
					}
				}
			} catch(Exception e) {
				if(!StringUtils.isBlank(e.getMessage())) {
					Log.e("LicenceKey", e.getMessage());
				}
				
				if(dh != null) {
					dh.close();
				}
				
				insertedKey = null;
			}
		}
		
		return insertedKey;
	}
	
	/**
	 * Deletes every row with the given asset ID. Failures are only logged, so callers cannot tell
	 * whether anything was removed.
	 */
	public static void removeLicenceKey(String assetId) {
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		
		if(dh != null) {
			try {
				// Escape single quotes for the SQL literal
				dh.deleteRow("LICENCE_KEY", "ASSET_ID = '"+StringUtils.replace(assetId, "'", "''")+"'");
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())) {
					Log.e("LicenceKey", e.getMessage());
				}
			}
			
			if(dh != null) {
				dh.close();
			}
		}
	}
	
	/**
	 * The where clause is appended as given, so callers must quote and escape any values
	 * themselves. A null or empty clause selects every row. Returns null, not an empty list, when
	 * the helper is missing or reading fails.
	 */
	private static ArrayList<LicenceKey> findLicenceKeysWhere(String whereClause) {
		ArrayList<LicenceKey> licenceKeyList = new ArrayList<LicenceKey>();
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		String queryString = "select * from LICENCE_KEY";
		
		if(whereClause != null && !whereClause.equals(""))
			queryString += " where "+whereClause;
		
		if(dh == null) {
			licenceKeyList = null;
		} else {
			Cursor cursor = dh.executeQuery(queryString, null);
		
			try {
				cursor.moveToFirst();
				
				// An empty result leaves the cursor after the last row, so the loop runs zero
				// times and an empty list is returned.
				while(!cursor.isAfterLast()) {
					LicenceKey licenceKey = new LicenceKey();
					
					licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
					licenceKey.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
					licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
					
					licenceKeyList.add(licenceKey);
					
					cursor.moveToNext();
				} 
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage())) {
					Log.e("LicenceKey", e.getMessage());
				}
				
				if(cursor != null) {
					cursor.close();
				}
				
				if(dh != null) {
					dh.close();
				}
				
				licenceKeyList = null;
			}
		}
		
		
		
		return licenceKeyList;
	}
	
	/**
	 * Gives an empty list for an empty table but null on failure, so callers must check for both.
	 */
	public static ArrayList<LicenceKey> findAllLicenceKeys() {
		return findLicenceKeysWhere(null);
	}
}
