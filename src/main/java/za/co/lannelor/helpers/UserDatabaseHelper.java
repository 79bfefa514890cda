package za.co.lannelor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The signed-in user's database: highlights, notes, their locations, bookmarks, licence keys and
 * the user's key pair.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Name and version come from the caller; a version above the file's runs onUpgrade, which
	 * changes nothing.
	 */
	public UserDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Text primary keys here and in note, location and bookmark are what let the replacing
		// insert overwrite a row with the same id.
		db.execSQL("CREATE TABLE highlight (id TEXT PRIMARY KEY, content TEXT, color TEXT, createdDate INTEGER, updatedDate INTEGER, "
				+ "location_id TEXT, user_id INTEGER, asset_id INTEGER, version INTEGER, modified INTEGER, deleted INTEGER)");
		db.execSQL("CREATE TABLE note (id TEXT PRIMARY KEY, content TEXT, createdDate INTEGER, updatedDate INTEGER, highlight_id TEXT, "
				+ "user_id INTEGER, version INTEGER)");
		db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY, preText TEXT, text TEXT, postText TEXT, startIndex INTEGER, "
				+ "endIndex INTEGER, file TEXT, page INTEGER, position TEXT)");
		db.execSQL("CREATE TABLE bookmark (id TEXT PRIMARY KEY, page INTEGER, createdDate INTEGER, updatedDate INTEGER, file TEXT, "
				+ "version INTEGER, chapter INTEGER, user_id INTEGER, asset_id INTEGER, deleted INTEGER)");
		// LICENCE_KEY and application_checksum have no primary key, so the replacing insert
		// appends rows to them rather than replacing.
		db.execSQL("CREATE TABLE LICENCE_KEY (USER_ID INTEGER, ASSET_ID TEXT, LICENCE_KEY TEXT)");
		db.execSQL("CREATE TABLE application_checksum (user_id INTEGER, private_key TEXT, public_key TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no earlier schema to upgrade from.
	}

	public Cursor executeQuery(String sql, String[] selectionArgs) {
		return getWritableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * A row whose id is already stored replaces that row, which is how an overwriting add saves.
	 */
	public void insertContentValues(String table, ContentValues contentValues) {
		getWritableDatabase().insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateContentValues(String table, ContentValues contentValues, String id) {
		// The id is matched as text; only tables with an id column can be updated this way.
		getWritableDatabase().update(table, contentValues, "id = ?", new String[] { id });
	}

	public void deleteRow(String table, String whereClause, String... whereArgs) {
		getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * A null where clause removes every row of the table.
	 */
	public void deleteAll(String table) {
		getWritableDatabase().delete(table, null, null);
	}

	/**
	 * Callers close the helper after each operation and use it again at once, sometimes while one
	 * of its cursors is still being read, so the database stays open for the helper's life.
	 */
	@Override
	public synchronized void close() {
	}
}
