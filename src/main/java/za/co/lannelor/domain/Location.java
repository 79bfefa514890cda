package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * Where a highlight sits in a book: the selected text with the text around it, its offsets, and
 * the file and page that hold it.
 */
public class Location {

	/**
	 * Primary key; addLocation gives a random UUID when it is blank.
	 */
	private String id;

	private String preText;

	private String text;

	private String postText;

	/**
	 * start and end are stored in the columns startIndex and endIndex.
	 */
	private int start;

	private int end;

	private String file;

	private int page;

	private String position;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPreText() {
		return preText;
	}

	public void setPreText(String preText) {
		this.preText = preText;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPostText() {
		return postText;
	}

	public void setPostText(String postText) {
		this.postText = postText;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	//UserData SQLite Methods

	/**
	 * Returns the stored location, or null when there is none.
	 */
	public static Location findLocationById(String id) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();
		Location result = null;
		if (db != null) {
			Cursor cur = null;
			try {
				// Text fields come back as stored, after encodeLocationText; nothing here reverses
				// that encoding.
				cur = db.executeQuery("select * from location where id = ?", new String[] { id });
				if (cur.moveToFirst()) {
					result = new Location();
					result.setId(cur.getString(cur.getColumnIndex("id")));
					result.setPreText(cur.getString(cur.getColumnIndex("preText")));
					result.setText(cur.getString(cur.getColumnIndex("text")));
					result.setPostText(cur.getString(cur.getColumnIndex("postText")));
					result.setStart(cur.getInt(cur.getColumnIndex("startIndex")));
					result.setEnd(cur.getInt(cur.getColumnIndex("endIndex")));
					result.setFile(cur.getString(cur.getColumnIndex("file")));
					result.setPage(cur.getInt(cur.getColumnIndex("page")));
					result.setPosition(cur.getString(cur.getColumnIndex("position")));
				}
			} catch (Exception ex) {
				if (!StringUtils.isBlank(ex.getMessage()))
					Log.e("Location", ex.getMessage());
			}
			if (cur != null) {
				cur.close();
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	/**
	 * Adds the location without overwriting a stored one with the same id.
	 */
	public static Location addLocation(Location location) {
		return addLocation(location, false);
	}

	/**
	 * Saves the location, giving it a random UUID when its id is blank, and returns the stored
	 * row. When the id is already stored and overwrite is false, the stored row is returned as it
	 * is.
	 */
	public static Location addLocation(Location location, boolean overwrite) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		Location result = null;
		if (db != null) {
			try {
				// The id is filled in first, because both the existence check and the final read
				// use it.
				if (StringUtils.isBlank(location.getId())) {
					location.setId(UUID.randomUUID().toString());
				}

				// With overwrite true the row is inserted whether or not one with this id exists.
				if (overwrite || findLocationById(location.getId()) == null) {
					//Encode the location text
					location = PlatformApiHelper.encodeLocationText(location);

					ContentValues newRowValues = new ContentValues();
					newRowValues.put("id", location.getId());
					newRowValues.put("preText", location.getPreText());
					newRowValues.put("text", location.getText());
					newRowValues.put("postText", location.getPostText());
					newRowValues.put("startIndex", location.getStart());
					newRowValues.put("endIndex", location.getEnd());
					newRowValues.put("file", location.getFile());
					newRowValues.put("page", location.getPage());
					newRowValues.put("position", location.getPosition());
					db.insertContentValues("location", newRowValues);
				}

				// Read back in both cases so the caller gets the stored row, or null if the insert
				// or the query failed.
				result = findLocationById(location.getId());
			} catch (Exception ex) {
				if (!StringUtils.isBlank(ex.getMessage()))
					Log.e("Location", ex.getMessage());
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	public static void removeLocation(String id) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			try {
				// Deletes by id alone, with no user check.
				db.deleteRow("location", "id = ?", id);
			} catch (Exception ex) {
				if (!StringUtils.isBlank(ex.getMessage()))
					Log.e("Location", ex.getMessage());
			}
			db.close(); // Closing database connection
		}
	}

	/**
	 * Deletes every location.
	 */
	public static void clearTable() {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			// Removes every location, with no user filter.
			db.deleteAll("location");
		}
	}
	//UserData SQLite Methods
}
