package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * Bookmark class for syncing Bookmarks to Platform. Jackson skips the deleted flag, so it stays
 * local sync state and never appears in the JSON for a bookmark.
 */
@JsonIgnoreProperties({"deleted"})
public class LannelorBookmark {

	// Primary key of the bookmark row; addBookmark gives a random UUID when it is blank.
	private String id;

	private int page;

	private Date createdDate;

	private Date updatedDate;

	private String file;

	private int version;

	private int chapter;

	private User createdBy;

	private Product asset;

	// Kept only locally; most queries select on it rather than returning deleted rows.
	private boolean deleted;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Product getAsset() {
		return asset;
	}

	public void setAsset(Product asset) {
		this.asset = asset;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	//UserData SQLite Methods

	private static LannelorBookmark readBookmark(Cursor cur, User createdBy) {
		LannelorBookmark bookmark = new LannelorBookmark();
		bookmark.setId(cur.getString(cur.getColumnIndex("id")));
		bookmark.setPage(cur.getInt(cur.getColumnIndex("page")));
		// Dates are stored as epoch milliseconds.
		bookmark.setCreatedDate(new Date(cur.getLong(cur.getColumnIndex("createdDate"))));
		bookmark.setUpdatedDate(new Date(cur.getLong(cur.getColumnIndex("updatedDate"))));
		bookmark.setFile(cur.getString(cur.getColumnIndex("file")));
		bookmark.setVersion(cur.getInt(cur.getColumnIndex("version")));
		bookmark.setChapter(cur.getInt(cur.getColumnIndex("chapter")));
		// Booleans are stored as 1/0
		bookmark.setDeleted(cur.getInt(cur.getColumnIndex("deleted")) == 1);
		bookmark.setCreatedBy(createdBy);
		// A product not stored locally is stood in for by a Product holding only the asset id.
		Product tempProd = Product.findProductById(cur.getInt(cur.getColumnIndex("asset_id")));
		if (tempProd == null) {
			tempProd = new Product();
			tempProd.setId(cur.getInt(cur.getColumnIndex("asset_id")));
		}
		bookmark.setAsset(tempProd);
		return bookmark;
	}

	/**
	 * Returns the current user's bookmarks matching the where clause, whose values are bound from
	 * whereArgs. A null clause selects all of them.
	 */
	private static ArrayList<LannelorBookmark> findBookmarksWhere(String where, String[] whereArgs) {
		ArrayList<LannelorBookmark> result = new ArrayList<LannelorBookmark>();
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();
		String sql = "select * from bookmark";
		if (where != null) {
			sql += " where " + where;
		}
		if (db != null) {
			// The user filter runs in Java: every row the where clause matches is read, and only
			// those whose user_id equals new User().getId() are kept.
			User me = new User();
			Cursor cur = null;
			try {
				cur = db.executeQuery(sql, whereArgs);
				// On an empty result the cursor is already after the last row, so the loop body
				// never runs.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					if (cur.getInt(cur.getColumnIndex("user_id")) == me.getId()) {
						result.add(readBookmark(cur, me));
					}
				}
			} catch (Exception e) {
				// A failed query is logged, and the rows read up to then are still returned.
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorBookmark", e.getMessage());
			}
			if (cur != null) {
				cur.close();
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	/**
	 * The current user's bookmarks not marked deleted: what a full sync uploads, since the JSON
	 * leaves the deleted flag out.
	 */
	public static List<LannelorBookmark> findAllBookmarks() {
		return findBookmarksWhere("deleted = 0", null);
	}

	public static List<LannelorBookmark> findBookmarksForProductByDeleted(int id, boolean deleted) {
		// The flag is bound as the text 1 or 0, the form the column holds booleans in.
		return findBookmarksWhere("asset_id = ? AND deleted = ?", new String[] { String.valueOf(id), deleted ? "1" : "0" });
	}

	/**
	 * Returns the bookmark of a page that is not marked deleted, or null.
	 */
	public static LannelorBookmark findBookmarkByProductPage(int id, int page) {
		List<LannelorBookmark> result = findBookmarksWhere("asset_id = ? AND page = ? AND deleted = 0",
				new String[] { String.valueOf(id), String.valueOf(page) });
		// If several bookmarks match the page, the first row returned is used.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Returns the bookmark with this id, whoever created it, or null.
	 */
	public static LannelorBookmark findBookmarkById(String id) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();
		LannelorBookmark result = null;
		if (db != null) {
			Cursor cur = null;
			try {
				cur = db.executeQuery("select * from bookmark where id = ?", new String[] { id });
				if (cur.moveToFirst()) {
					// The creator is built from the row's own user_id, not from the signed-in
					// user.
					result = readBookmark(cur, new User(cur.getInt(cur.getColumnIndex("user_id"))));
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorBookmark", e.getMessage());
			}
			if (cur != null) {
				cur.close();
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	public static LannelorBookmark addBookmark(LannelorBookmark bookmark) {
		// By default an existing bookmark with the same id is not overwritten.
		return addBookmark(bookmark, false);
	}

	/**
	 * Saves the bookmark and returns the stored row. A blank id gets a random UUID. If the id is
	 * already among the current user's bookmarks and overwrite is false, nothing is written and
	 * null is returned.
	 */
	public static LannelorBookmark addBookmark(LannelorBookmark bookmark, boolean overwrite) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		LannelorBookmark result = null;
		if (db != null) {
			try {
				// Only the current user's bookmarks not marked deleted are checked; with overwrite
				// true this loop never returns.
				for (LannelorBookmark savedBookmark : findAllBookmarks()) {
					if (StringUtils.equals(savedBookmark.getId(), bookmark.getId()) && !overwrite) {
						// Returns null without writing anything.
						return result;
					}
				}

				// The id is set before the insert so the stored row can be read back by it.
				if (StringUtils.isBlank(bookmark.getId())) {
					bookmark.setId(UUID.randomUUID().toString());
				}

				db.insertContentValues("bookmark", toContentValues(bookmark));

				// Read back so the caller gets the stored values, with the asset as found locally.
				result = findBookmarkById(bookmark.getId());
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorBookmark", e.getMessage());
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	public static LannelorBookmark updateLannelorBookmark(LannelorBookmark bookmark) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		LannelorBookmark result = null;
		if (db != null) {
			try {
				// The row to update is matched by the bookmark's id.
				db.updateContentValues("bookmark", toContentValues(bookmark), bookmark.getId());

				result = findBookmarkById(bookmark.getId());
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorBookmark", e.getMessage());
			}
			db.close(); // Closing database connection
		}
		return result;
	}

	/**
	 * The dates, creator and asset must all be non-null.
	 */
	private static ContentValues toContentValues(LannelorBookmark bookmark) {
		ContentValues newRowValues = new ContentValues();
		newRowValues.put("id", bookmark.getId());
		newRowValues.put("page", bookmark.getPage());
		// Dates go in as epoch milliseconds, matching readBookmark.
		newRowValues.put("createdDate", bookmark.getCreatedDate().getTime());
		newRowValues.put("updatedDate", bookmark.getUpdatedDate().getTime());
		newRowValues.put("file", bookmark.getFile());
		newRowValues.put("version", bookmark.getVersion());
		newRowValues.put("chapter", bookmark.getChapter());
		// user_id comes from the creator, so a bookmark saved for another user is left out of the
		// current user's queries.
		newRowValues.put("user_id", bookmark.getCreatedBy().getId());
		newRowValues.put("asset_id", bookmark.getAsset().getId());
		// The boolean is stored by SQLite as 1 or 0, which readBookmark expects.
		newRowValues.put("deleted", bookmark.isDeleted());
		return newRowValues;
	}

	/**
	 * Deletes every bookmark row for all users.
	 */
	public static void clearTable() {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			// Unlike clearAssetRecords, this removes the rows of every user.
			db.deleteAll("bookmark");
		}
	}

	/**
	 * Removes the current user's bookmarks of an asset.
	 */
	public static void clearAssetRecords(int assetId) {
		UserDatabaseHelper db = LannelorApplication.getInstance().getUserDatabaseHelper();

		if (db != null) {
			try {
				// Removes the rows outright rather than setting their deleted flag.
				db.deleteRow("bookmark", "asset_id = ? AND user_id = ?", String.valueOf(assetId), String.valueOf(new User().getId()));
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("LannelorBookmark", e.getMessage());
			}
			db.close(); // Closing database connection
		}
	}
	//UserData SQLite Methods
}
