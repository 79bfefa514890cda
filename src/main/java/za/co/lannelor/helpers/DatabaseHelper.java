package za.co.lannelor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The application database: the stored products and the last page of each PDF and ePub.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "lannelor";

	/**
	 * Raising this calls onUpgrade, which changes no table, so a schema change needs its own steps
	 * there.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// products has no primary key, so nothing stops two rows from sharing an id.
		db.execSQL("CREATE TABLE products (id INTEGER, product_id TEXT, title TEXT, description TEXT, download_status INTEGER, "
				+ "download_hash TEXT, download_size INTEGER, product_image_url TEXT, product_download_url TEXT, magazine_type TEXT, "
				+ "double_page_mode_on_first_page INTEGER, paid_product INTEGER, google_price REAL, app_site_synced INTEGER)");
		db.execSQL("CREATE TABLE pdf_attributes (product_id TEXT, last_page_number INTEGER, encrypted INTEGER)");
		db.execSQL("CREATE TABLE epub_attributes (product_id TEXT, last_page_number INTEGER, fixed_layout INTEGER, encrypted INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no earlier schema to upgrade from.
	}

	/**
	 * The caller closes the cursor; the database itself stays open, as close() keeps it.
	 */
	public Cursor executeQuery(String sql, String[] selectionArgs) {
		return getWritableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * Rows go in one by one with no transaction; a row that fails to insert is skipped and the
	 * rest still go in.
	 */
	public void insertContentValues(String table, ArrayList<ContentValues> contentValuesList) {
		SQLiteDatabase db = getWritableDatabase();
		for (ContentValues contentValues : contentValuesList) {
			db.insert(table, null, contentValues);
		}
	}

	public void updateContentValues(String table, ContentValues contentValues, int id) {
		// Matches on id, so every row sharing that id is updated.
		getWritableDatabase().update(table, contentValues, "id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteRows(String table, String whereClause, String[] whereArgs) {
		getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * Callers close the helper after each operation and use it again at once, sometimes while one
	 * of its cursors is still being read, so the database stays open for the helper's life.
	 */
	@Override
	public synchronized void close() {
	}
}
