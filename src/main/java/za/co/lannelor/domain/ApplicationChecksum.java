package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A user's RSA key pair, kept in the user database as Base64 of the PKCS#8 private key and of the
 * X.509 public key. The public key goes with each licence key request; the private key opens the
 * licence keys that come back.
 */
public class ApplicationChecksum {

	private String privateKey;

	private String publicKey;

	public String getPrivateKey() {
		return privateKey;
	}

	/**
	 * Returns the key pair of the user, or null when the user has none.
	 */
	public static ApplicationChecksum getApplicationChecksum(int userId) {
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		ApplicationChecksum applicationChecksum = null;
		// With no user database the result is null, the same as for a user without keys.
		if (dh != null) {
			Cursor cursor = null;
			try {
				cursor = dh.executeQuery("select * from application_checksum where user_id = ?", new String[] { String.valueOf(userId) });
				// If the user has several rows, only the first is read.
				if (cursor.moveToFirst()) {
					applicationChecksum = new ApplicationChecksum();
					applicationChecksum.privateKey = cursor.getString(cursor.getColumnIndex("private_key"));
					applicationChecksum.publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("ApplicationChecksum", e.getMessage());
			}
			// Cursor and database are closed whether or not the query failed, since the exception
			// is caught above.
			if (cursor != null) {
				cursor.close();
			}
			dh.close();
		}
		return applicationChecksum;
	}

	/**
	 * Stores the key pair for the signed-in user.
	 */
	public static void createApplicationChecksum(String privateKey, String publicKey) {
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		if (dh != null) {
			ContentValues cValues = new ContentValues();
			// The row belongs to whoever is signed in when this is called.
			cValues.put("user_id", LannelorApplication.getInstance().getUserManager().getUserId());
			cValues.put("private_key", privateKey);
			cValues.put("public_key", publicKey);
			dh.insertContentValues("application_checksum", cValues);
			dh.close();
		}
	}

	/**
	 * applicationChecksum must be non-null; getApplicationChecksum returns null for a user without
	 * keys.
	 */
	public static String getPublicKey(ApplicationChecksum applicationChecksum) {
		return applicationChecksum.publicKey;
	}
}
