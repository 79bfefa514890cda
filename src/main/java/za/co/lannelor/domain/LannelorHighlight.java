package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.UserDatabaseHelper;
import za.co.lannelor.tasks.highlights.DeleteHighlight;
import za.co.lannelor.tasks.highlights.SyncHighlight;

/**
 * Jackson skips the modified and deleted flags, so they stay local sync state and never appear in
 * the JSON for a highlight.
 */
@JsonIgnoreProperties({"modified", "deleted"})
/**
 * Highlight class for syncing Highlights to Platform.
 */
public class LannelorHighlight implements Comparable<LannelorHighlight>{
	
	/** The Enum HighlightColor. */
	public enum HighlightColor {
		COLOR1("eee28b"), COLOR2("d4f28b"), COLOR3("adcaf5"), COLOR4("c69adb"), COLOR5("f89fc9");
		
		/** The code. */
		private String code;

		private HighlightColor(String code) {
			this.code = code;
		}

		/**
		 * Gets the code.
		 *
		 * @return code
		 */
		public String getCode() {
			return code;
		}
	}
	
	/** The id. */
	private String id;
	
	/** The content. */
	private String content;
	
	/** The created date. */
	private Date createdDate;
	
	/** The updated date. */
	private Date updatedDate;
	
	/** The created by. */
	private User createdBy;
	
	/** The location. */
	private Location location;
	
	/** The asset. */
	private Product asset;
	
	/** The color. */
	private String color;
	
	/** The notes. */
	private List<Note> notes;
	
	/** The version. */
	private int version;
	
	/** The modified. */
	private boolean modified;
	
	/** The deleted. */
	private boolean deleted;

	/**
	 * Gets the id.
	 *
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the content.
	 *
	 * @return content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Sets the content.
	 *
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Gets the created date.
	 *
	 * @return createdDate
	 */
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Sets the created date.
	 *
	 * @param createdDate
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * Gets the updated date.
	 *
	 * @return updatedDate
	 */
	public Date getUpdatedDate() {
		return updatedDate;
	}

	/**
	 * Sets the updated date.
	 *
	 * @param updatedDate
	 */
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	/**
	 * Gets the created by.
	 *
	 * @return createdBy
	 */
	public User getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the created by.
	 *
	 * @param createdBy
	 */
	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Gets the location.
	 *
	 * @return location
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Sets the location.
	 *
	 * @param location
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Gets the asset.
	 *
	 * @return asset
	 */
	public Product getAsset() {
		return asset;
	}

	/**
	 * Sets the asset.
	 *
	 * @param asset
	 */
	public void setAsset(Product asset) {
		this.asset = asset;
	}

	/**
	 * Gets the color.
	 *
	 * @return color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Sets the color.
	 *
	 * @param color
	 */
	public void setColor(String color) {
		this.color = color;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Gets the notes.
	 *
	 * @return notes
	 */
	public List<Note> getNotes() {
		return notes;
	}

	/**
	 * Sets the notes.
	 *
	 * @param notes
	 */
	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}
	
	//UserData SQLite Methods

	/**
	 * Find lannelor highlights where.
	 *
	 * @param where
	 *            the where; id = 'blah'
	 * @return the highlights of the current user matching the where clause
	 */
	private static ArrayList<LannelorHighlight> findLannelorHighlightsWhere(
			String where) {
		ArrayList<LannelorHighlight> result = new ArrayList<LannelorHighlight>();
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();
		String sql = "select * from highlight";
		// A null or empty clause selects every row, which is still filtered by user below.
		if (null != where && !where.equals("")) {
			sql += " where " + where;
		}
		if (db != null) {
			// The User built with no argument is compared against each row's user_id. Rows whose
			// user_id differs are skipped, so every list lookup returns only that user's
			// highlights.
			User me = new User();
			Cursor cur = db.executeQuery(sql, null);
			try {
				
				// Reads the data in a dataStucture
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					int uid = cur.getInt(cur.getColumnIndex("user_id"));
					if (uid == me.getId()) {
						// Each row is read in its own try block. A row that fails is logged and
						// skipped, and the remaining rows are still returned.
						try {
							LannelorHighlight highlight = new LannelorHighlight();
							highlight.setId(cur.getString(cur.getColumnIndex("id")));
							highlight.setContent(cur.getString(cur.getColumnIndex("content")));
							highlight.setColor(cur.getString(cur.getColumnIndex("color")));
							// Dates are stored as epoch milliseconds.
							highlight.setCreatedDate(new Date(cur.getLong(cur.getColumnIndex("createdDate"))));
							highlight.setUpdatedDate(new Date(cur.getLong(cur.getColumnIndex("updatedDate"))));
							highlight.setVersion(cur.getInt(cur.getColumnIndex("version")));
							// Booleans are stored as 1/0
							highlight.setModified(cur.getInt(cur.getColumnIndex("modified")) == 1);
							highlight.setDeleted(cur.getInt(cur.getColumnIndex("deleted")) == 1);
							highlight.setCreatedBy(me);
							// When the product is not stored locally, a bare Product carrying only
							// the asset id is used, so the highlight never loses its asset
							// reference.
							Product tempProd = Product.findProductById(cur.getInt(cur.getColumnIndex("asset_id")));
							if(tempProd == null){
								tempProd = new Product();
								tempProd.setId(cur.getInt(cur.getColumnIndex("asset_id")));
							}
							highlight.setAsset(tempProd);
							Location tempLoc = Location.findLocationById(cur.getString(cur.getColumnIndex("location_id")));
							highlight.setLocation(tempLoc);
							result.add(highlight);
						} catch (Exception e) {
							if(!StringUtils.isBlank(e.getMessage()))
								Log.e("LannelorHighlight", e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				if(!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorHighlight", e.getMessage());
			}
			// The catch above swallows any loop failure, so the cursor and the database are closed
			// on both paths.
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close(); // Closing database connection
			}
		} else {
			// With no database helper, callers get an empty list, never null.
			result = new ArrayList<LannelorHighlight>();
		}
		
		
		return result;
	}

	public static List<LannelorHighlight> findAllLannelorHighlights() {
		String where = null;
		return findLannelorHighlightsWhere(where);
	}
	
	/**
	 * Find lannelor highlights for product.
	 *
	 * @param id
	 *            the id
	 * @return list of highlights based on product
	 */
	public static List<LannelorHighlight> findLannelorHighlightsForProduct(int id) {
		String where = "asset_id = '" + id + "'";
		ArrayList<LannelorHighlight> result = findLannelorHighlightsWhere(where);
		return result;
	}
	
	/**
	 * Find lannelor highlights for product by modified flag.
	 *
	 * @param id
	 *            the id
	 * @return list of highlights based on product
	 */
	public static List<LannelorHighlight> findLannelorHighlightsForProductByModified(int id, boolean modified) {
		// The modified flag is stored as 1 or 0, so it is matched against those literals.
		String where = "asset_id = '" + id + "' AND " + "modified" + " = " + (modified ? "1" : "0");
		ArrayList<LannelorHighlight> result = findLannelorHighlightsWhere(where);
		return result;
	}
	
	/**
	 * Find lannelor highlights for product by deleted flag.
	 *
	 * @param id
	 *            the id
	 * @return list of highlights based on product
	 */
	public static List<LannelorHighlight> findLannelorHighlightsForProductByDeleted(int id, boolean deleted) {
		// The deleted flag is stored as 1 or 0, so it is matched against those literals.
		String where = "asset_id = '" + id + "' AND " + "deleted" + " = " + (deleted ? "1" : "0");
		ArrayList<LannelorHighlight> result = findLannelorHighlightsWhere(where);
		return result;
	}
	
	/**
	 * Find lannelor highlight by id.
	 *
	 * @param id
	 *            the id
	 * @return the highlight, or null if it could not be read
	 */
	public static LannelorHighlight findLannelorHighlightById(String id) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();
		// Single quotes in the id are doubled so the value stays inside the SQL literal. For
		// example, a'b becomes 'a''b'.
		String sql = "select * from highlight where id = '" + StringUtils.replace(id, "'", "''") + "'";
		LannelorHighlight result = null;
		if (db != null) {
			Cursor cur = db.executeQuery(sql, null);
			try {
				// Unlike the list lookups, this does not filter by user. The creator is rebuilt
				// from the row's own user_id. If there is no matching row, reading the cursor
				// throws, and the catch returns null.
				cur.moveToFirst();
				int uid = cur.getInt(cur.getColumnIndex("user_id"));
				User me = new User(uid);
				result = new LannelorHighlight();
				result.setId(cur.getString(cur.getColumnIndex("id")));
				result.setContent(cur.getString(cur.getColumnIndex("content")));
				result.setColor(cur.getString(cur.getColumnIndex("color")));
				result.setCreatedDate(new Date(cur.getLong(cur.getColumnIndex("createdDate"))));
				result.setUpdatedDate(new Date(cur.getLong(cur.getColumnIndex("updatedDate"))));
				result.setVersion(cur.getInt(cur.getColumnIndex("version")));
				// Booleans are stored as 1/0
				result.setModified(cur.getInt(cur.getColumnIndex("modified")) == 1);
				result.setDeleted(cur.getInt(cur.getColumnIndex("deleted")) == 1);
				result.setCreatedBy(me);
				
				Product tempProd = Product.findProductById(cur.getInt(cur.getColumnIndex("asset_id")));
				if(tempProd == null){
					tempProd = new Product();
					tempProd.setId(cur.getInt(cur.getColumnIndex("asset_id")));
				}
				result.setAsset(tempProd);
				Location tempLoc = Location.findLocationById(cur.getString(cur.getColumnIndex("location_id")));
				result.setLocation(tempLoc);
				
				// The cursor and the database are closed once on the success path and once in the
				// catch, so every exit closes them.
				if (cur != null) {
					cur.close();
				}
				if (db != null) {
					db.close(); // Closing database connection
				}
			} catch (Exception ex) {
				if(!StringUtils.isBlank(ex.getMessage()))
					Log.e("LannelorHighlight", ex.getMessage());
				if (cur != null) {
					cur.close();
				}
				if (db != null) {
					db.close(); // Closing database connection
				}
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Removes the lannelor highlight.
	 *
	 * @param id
	 *            the id
	 */
	public static void removeLannelorHighlight(String id) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			try {
				
				// Only the first note that points at this highlight is removed. Any further notes
				// linked to it are left in place.
				String tempNoteID = "";
				//Find the note:
				List<Note> noteList = Note.findAllNotes();
				for(Note tNote : noteList){
					if(tNote.getHighlight() != null && StringUtils.equals(tNote.getHighlight().getId(), id)){
						tempNoteID = tNote.getId();
						break;
					}
				}
				if(!StringUtils.isBlank(tempNoteID))
					Note.removeNote(tempNoteID);
				
				//REMOVE LOCATION TOO:
				LannelorHighlight tempHigh = LannelorHighlight.findLannelorHighlightById(id);
				if(tempHigh.getLocation() != null)
					Location.removeLocation(tempHigh.getLocation().getId());
				
				//REMOVE HIGHLIGHT ID
				String where = "id = '" + StringUtils.replace(id, "'", "''") + "'";
				db.deleteRow("highlight", where);
				
			} catch (Exception ex) {
				if(!StringUtils.isBlank(ex.getMessage()))
					Log.e("LannelorHighlight", ex.getMessage());
			}
			if (db != null) {
				db.close(); // Closing database connection
			}
		}
	}
	
	/**
	 * Sync the api to delete this highlight.
	 *
	 * @param id the id
	 */
	public static void syncDeleteHighlight(final String id){
		try{
			// Without a network nothing is sent or queued here. The delete reaches the server only
			// when this is called again while online.
			if(LannelorApplication.getInstance().isNetworkAvailable()){
				final DeleteHighlight deleteHigh = new DeleteHighlight();
				// From Honeycomb on, execute runs tasks one at a time. Passing the thread pool
				// executor lets this task run alongside other tasks. Before Honeycomb, execute
				// already ran tasks in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					deleteHigh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
				} else {
					deleteHigh.execute(id);
				}
				
				//Cancel the task if it is still running after the timeout
				final Handler deleteHighAsyncHandler = new Handler();
				deleteHighAsyncHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only a task that is still RUNNING after 20000 ms, which is 20 seconds,
						// is cancelled. A task still pending is left alone.
						if(deleteHigh.getStatus() == AsyncTask.Status.RUNNING)
							deleteHigh.cancel(true);
					}
			    }, 20000);//20seconds to wait...
			}
		} catch (Exception ex) {
			if(!StringUtils.isBlank(ex.getMessage()))
				Log.e("LannelorHighlight", ex.getMessage());
		}
	}
	
	/**
	 * Adds the lannelor highlight.
	 *
	 * @param highlight
	 *            the highlight
	 * @return the saved highlight
	 */
	public static LannelorHighlight addLannelorHighlight(LannelorHighlight highlight) {
		// By default an existing highlight with the same id is not overwritten.
		return addLannelorHighlight(highlight, false);
	}
	
	/**
	 * Adds the lannelor highlight.
	 *
	 * @param highlight
	 *            the highlight
	 * @return the saved highlight
	 */
	public static LannelorHighlight addLannelorHighlight(LannelorHighlight highlight, boolean overwrite) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		LannelorHighlight result = null;
		if (db != null) {
			try {
				// If the id already exists among the current user's highlights and overwrite is
				// false, this returns null without writing anything.
				List<LannelorHighlight> savedLannelorHighlightList = LannelorHighlight.findAllLannelorHighlights();
				for (LannelorHighlight savedHighlight : savedLannelorHighlightList) {
					if (StringUtils.equals(savedHighlight.getId(), highlight.getId())) {
						if(!overwrite)
							return result;//just leave for now.
					}
				}
					
				ContentValues newRowValues = new ContentValues();					
				
				// A blank id gets a random UUID, so the row always has a key before it is
				// inserted.
				if(StringUtils.isBlank(highlight.getId())){
					UUID uuid = UUID.randomUUID();
					highlight.setId(uuid.toString());
				}
				
				//Encode the highlight content
				highlight = PlatformApiHelper.encodeHighlightContent(highlight);
				
				// Every local save marks the highlight as modified.
				highlight.setModified(true);
				
				newRowValues.put("id", highlight.getId());
				newRowValues.put("content", highlight.getContent());
				newRowValues.put("color", highlight.getColor());
				// The dates, location, creator and asset must all be non-null. Otherwise the
				// NullPointerException is caught and null is returned.
				newRowValues.put("createdDate", highlight.getCreatedDate().getTime());
				newRowValues.put("updatedDate", highlight.getUpdatedDate().getTime());
				newRowValues.put("location_id", highlight.getLocation().getId());
				newRowValues.put("user_id", highlight.getCreatedBy().getId());
				newRowValues.put("asset_id", highlight.getAsset().getId());
				newRowValues.put("version", highlight.getVersion());
				newRowValues.put("modified", highlight.isModified());
				newRowValues.put("deleted", highlight.isDeleted());
				// Insert the row into your table
				db.insertContentValues("highlight", newRowValues);
				
				result = LannelorHighlight.findLannelorHighlightById(highlight.getId());
				
			} catch (Exception ex) {
				if(!StringUtils.isBlank(ex.getMessage()))
					Log.e("LannelorHighlight", ex.getMessage());
			}
			if (db != null) {
				db.close(); // Closing database connection
			}
		}

		return result;
	}
	
	/**
	 * Update lannelor highlight.
	 *
	 * @param highlight
	 *            the highlight
	 */
	public static LannelorHighlight updateLannelorHighlight(LannelorHighlight highlight) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		LannelorHighlight result = null;
		if (db != null) {
			try {
				//Encode the highlight content
				highlight = PlatformApiHelper.encodeHighlightContent(highlight);
				highlight.setModified(true);
					
				ContentValues newRowValues = new ContentValues();					
				
				newRowValues.put("id", highlight.getId());
				newRowValues.put("content", highlight.getContent());
				newRowValues.put("color", highlight.getColor());
				// The dates, location, creator and asset must all be non-null. Otherwise the
				// update is skipped and null is returned.
				newRowValues.put("createdDate", highlight.getCreatedDate().getTime());
				newRowValues.put("updatedDate", highlight.getUpdatedDate().getTime());
				newRowValues.put("location_id", highlight.getLocation().getId());
				newRowValues.put("user_id", highlight.getCreatedBy().getId());
				newRowValues.put("asset_id", highlight.getAsset().getId());
				newRowValues.put("version", highlight.getVersion());
				newRowValues.put("modified", highlight.isModified());
				newRowValues.put("deleted", highlight.isDeleted());
				// Update the row in the table
				db.updateContentValues("highlight", newRowValues, highlight.getId());
				
				result = LannelorHighlight.findLannelorHighlightById(highlight.getId());
				
			} catch (Exception ex) {
				if(!StringUtils.isBlank(ex.getMessage()))
					Log.e("LannelorHighlight", ex.getMessage());
			}
			if (db != null) {
				db.close(); // Closing database connection
			}
		}

		return result;
	}
	
	/**
	 * Syncs the highlight to Platform in the background.
	 *
	 * @param id the id
	 */
	public static void syncHighlight(final String id){
		try{
			// Without a network nothing is sent or queued here. The sync runs only when this is
			// called again while online.
			if(LannelorApplication.getInstance().isNetworkAvailable()){
				final SyncHighlight syncHigh = new SyncHighlight();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					syncHigh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
				} else {
					syncHigh.execute(id);
				}
				
				//Cancel the task if it is still running after the timeout
				final Handler syncHighAsyncHandler = new Handler();
				syncHighAsyncHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only a task that is still RUNNING after 20000 ms is cancelled. A task
						// still pending is left alone.
						if(syncHigh.getStatus() == AsyncTask.Status.RUNNING)
							syncHigh.cancel(true);
					}
			    }, 20000);//20seconds to wait...
			}
		} catch (Exception ex) {
			if(!StringUtils.isBlank(ex.getMessage()))
				Log.e("LannelorHighlight", ex.getMessage());
		}
	}
	
	/**
	 * Clear table.
	 */
	public static void clearTable() {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			// This deletes every highlight row for all users. Notes and locations are not touched,
			// and the connection is not closed here.
			db.deleteAll("highlight");
		}
	}
	
	/**
	 * Removes all highlights of an asset, with their notes and locations.
	 */
	public static void clearAssetRecords(int assetId) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			try {
				// Only the current user's highlights for this asset are found, so other users'
				// rows for the asset stay.
				List<LannelorHighlight> highList = findLannelorHighlightsForProduct(assetId);
				
				for(LannelorHighlight high : highList){
					//Find the note:
					String tempNoteID = "";
					List<Note> noteList = Note.findAllNotes();
					for(Note tNote : noteList){
						if(tNote.getHighlight() != null && StringUtils.equals(tNote.getHighlight().getId(), high.getId())){
							tempNoteID = tNote.getId();
							break;
						}
					}
					if(!StringUtils.isBlank(tempNoteID))
						Note.removeNote(tempNoteID);
					
					//REMOVE LOCATION TOO:
					if(high.getLocation() != null)
						Location.removeLocation(high.getLocation().getId());
					
					//REMOVE HIGHLIGHT ID
					String where = "id = '" + StringUtils.replace(high.getId(), "'", "''") + "'";
					db.deleteRow("highlight", where);
				}
			} catch (Exception ex) {
				if(!StringUtils.isBlank(ex.getMessage()))
					Log.e("LannelorHighlight", ex.getMessage());
			}
			if (db != null) {
				db.close(); // Closing database connection
			}
		}
	}
	//UserData SQLite Methods
	
	@Override
	public boolean equals(Object o) {		
		// Equality depends only on the id. Passing null throws a NullPointerException.
		if (this.getClass() == o.getClass()) {
			LannelorHighlight highlight = (LannelorHighlight) o;
			if(StringUtils.equals(highlight.getId(), this.getId()))
				return true;
		}
		return false;
	}

	@Override
	public int compareTo(LannelorHighlight another) {
		//Compare by page and then by content
		int result = 0;
		try {
			// Highlights are ordered by page number, then by content ignoring case. A null
			// argument, a null location, or any exception leaves the result at 0, meaning equal.
			if(another!= null && another.getLocation() != null){
				result = this.getLocation().getPage() > another.getLocation().getPage() ? 1 : this.getLocation().getPage() < another.getLocation().getPage() ? -1 : this.getContent().compareToIgnoreCase(another.getContent());			
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("LannelorHighlight", e.getMessage());
		}
		return result;
	}
}
