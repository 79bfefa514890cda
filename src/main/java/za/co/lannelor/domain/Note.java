/*
 * Stores notes attached to highlights in the user database's note table and maps rows back into
 * Note objects. Reads build a select as a string, with ids escaped by doubling single quotes, and
 * each database helper taken from the application is closed once the work ends. addNote and
 * updateNote re-read the row through findNoteById, so callers get back what was stored.
 * findNotesForProduct filters and sorts in memory using compareTo, and syncNote hands a note id to
 * a background SyncNote task that is cancelled if it is still running after a delay.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;
import za.co.lannelor.tasks.highlights.SyncNote;

/**
 * Jackson skips the highlight property both when reading and when writing JSON, so a serialized
 * note carries no nested highlight object.
 */
@JsonIgnoreProperties("highlight")
public class Note implements Comparable<Note> {

	private String                          id;
	private String                          content;
	private Date                            createdDate;
	private Date                            updatedDate;
	private LannelorHighlight              highlight;
	private User                            createdBy;
	private int                             version;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
	/**
	 * This is a relationship.
	 */
	public LannelorHighlight getHighlight() {
		return highlight;
	}
	public void setHighlight(LannelorHighlight highlight) {
		this.highlight = highlight;
	}
	/**
	 * This is a relationship.
	 */
	public User getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * Builds one Note per row, optionally filtered by a raw SQL condition that is appended as
	 * given, so callers must escape any values in it. A null or empty condition selects every row,
	 * and a missing helper gives an empty list.
	 */
	private static ArrayList<Note> findNotesWhere(String whereClause) {
		
		ArrayList<Note> noteList = new ArrayList<Note>();
		Cursor cursor  = null;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		String queryString = "select * from note";
		
		if(null != whereClause && !whereClause.equals("")) {
			queryString = queryString + " where " + whereClause;
		}
		
		if(null == dh) {
			return noteList;
		}
		cursor = dh.executeQuery(queryString, null);
		
		try {
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				Note note = new Note();
				note.setId(cursor.getString(cursor.getColumnIndex("id")));
				note.setContent(cursor.getString(cursor.getColumnIndex("content")));
				note.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));
				note.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndex("updatedDate"))));
				note.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
				// The highlight is resolved by a separate lookup for every row, and the note holds
				// whatever that lookup returns, including null.
				LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(cursor.getString(cursor.getColumnIndex("highlight_id")));
				note.setHighlight(highlight);
				// Only the user id comes from the row, and a User is always created, so loaded
				// notes never have a null creator; findNotesForProduct relies on this.
				User user = new User(cursor.getInt(cursor.getColumnIndex("user_id")));
				note.setCreatedBy(user);
				noteList.add(note);
				cursor.moveToNext(); 
			}
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
			// Clearing the list means a failure partway through the rows returns an empty list
			// rather than some of them.
			noteList.clear();
		} finally {
			if(null != cursor)
				cursor.close();
			if(null != dh)
				dh.close();
		}
			
		return noteList;
	}
	
	public static ArrayList<Note> findAllNotes() {	
		return Note.findNotesWhere(null);
	}
	
	public static List<Note> findNotesByHighlightId(String id) {
		
		// Quotes are doubled so the id stays inside the SQL string literal
		String whereClause = "highlight_id = '" + StringUtils.replace(id, "'", "''") + "'";
		return Note.findNotesWhere(whereClause);
	}
	/**
	 * Loads every note, then keeps those whose highlight's asset id equals productId and whose
	 * creator id matches the current user id; notes with no highlight or asset are dropped.
	 */
	public static List<Note> findNotesForProduct(int productId) {
		List<Note> allNotes = Note.findAllNotes();
		List<Note> productNotes = new ArrayList<Note>();
		for(Note note : allNotes) {
			if(note.getHighlight() != null 
					&& note.getHighlight().getAsset() != null 
					&& note.getHighlight().getAsset().getId() == productId
					&& note.getCreatedBy().getId() == LannelorApplication.getInstance().getUserManager().getUserId()) {
				productNotes.add(note);
			}
		}
		Collections.sort(productNotes);
		return productNotes;
	}
	
	/**
	 * Returns the note with this id, or null if there is no helper or reading fails. With no
	 * matching row, reading the empty cursor throws and the catch returns null; if several rows
	 * share the id, the first is used.
	 */
	public static Note findNoteById(String id) {
		
		Note note = null;
		Cursor cursor  = null;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		String queryString = "select * from note where id = '" + StringUtils.replace(id, "'", "''") + "'";
		
		if(null == dh) {
			return null;
		}
		cursor = dh.executeQuery(queryString, null);
		
		try {
			cursor.moveToFirst();	
			note = new Note();
			note.setId(cursor.getString(cursor.getColumnIndex("id")));
			note.setContent(cursor.getString(cursor.getColumnIndex("content")));
			note.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));
			note.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndex("updatedDate"))));
			note.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
			LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(cursor.getString(cursor.getColumnIndex("highlight_id")));
			note.setHighlight(highlight);
			User user = new User(cursor.getInt(cursor.getColumnIndex("user_id")));
			note.setCreatedBy(user);
			
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
			note = null;
		} finally {
			if(null != cursor)
				cursor.close();
			if(null != dh)
				dh.close();
		}
			
		return note;
	}
	
	public static void removeNote(String id) {
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
	
		if(null == dh) {
			return;
		}
		try {
			dh.deleteRow("note", "id = '" + StringUtils.replace(id, "'", "''") + "'");
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
		}
		if(null != dh)
			dh.close();
	}
	
	public static Note addNote(Note note) {
		return addNote(note, false);
	}
	
	/**
	 * Inserts the note and returns it as re-read from the table, or null on any failure. With
	 * overwrite false, an existing id makes it return null without writing; with overwrite true
	 * the insert is attempted anyway. Highlight, creator and both dates are read without null
	 * checks, so a null there lands in the catch and returns null.
	 */
	public static Note addNote(Note note, boolean overwrite) {
		
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		
		if(null == dh) {
			return null;
		}
		
		try {
			ArrayList<Note> savedNoteList = findAllNotes();
			
			for(Note savedNote : savedNoteList) {
				if(StringUtils.equals(savedNote.getId(), note.getId())) {
					if(!overwrite)
						return null;
				}
			}
		
			ContentValues initialValues = new ContentValues();
			
			// A blank id is replaced by a random UUID on the caller's own object, so the caller
			// also sees the new id.
			if(StringUtils.isBlank(note.getId()))
				note.setId(UUID.randomUUID().toString());
			
			initialValues.put("id", note.getId());
			initialValues.put("content", note.getContent());
			initialValues.put("createdDate", note.getCreatedDate().getTime());
			initialValues.put("updatedDate", note.getUpdatedDate().getTime());
			initialValues.put("highlight_id", note.getHighlight().getId());
			initialValues.put("user_id", note.getCreatedBy().getId());
			initialValues.put("version", note.getVersion());
			
			dh.insertContentValues("note", initialValues);
			Note addedNote = findNoteById(note.getId());
			if(null != dh)
				dh.close();
			return addedNote;
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
			if(null != dh)
				dh.close();
			return null;
		}
	}

	/**
	 * Writes every column under the note's id and returns the note as re-read, or null if an
	 * exception is logged; it needs the same non-null fields as addNote.
	 */
	public static Note updateNote(Note note) {
		
		Note updatedNote = null;
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		
		if(null == dh) {
			return null;
		}
		
		try {
		
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("id", note.getId());
			initialValues.put("content", note.getContent());
			initialValues.put("createdDate", note.getCreatedDate().getTime());
			initialValues.put("updatedDate", note.getUpdatedDate().getTime());
			initialValues.put("highlight_id", note.getHighlight().getId());
			initialValues.put("user_id", note.getCreatedBy().getId());
			initialValues.put("version", note.getVersion());
			
			dh.updateContentValues("note", initialValues, note.getId());
			updatedNote = findNoteById(note.getId());
			
		} catch(Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
		} 
		if(null != dh)
			dh.close();
		
		return updatedNote;
	}
	
	/**
	 * Does nothing unless the network is available. The Handler binds to the calling thread's
	 * Looper, so this must run on a thread that has one, such as the main thread.
	 */
	public static void syncNote(final String id) {
		try {
			if(LannelorApplication.getInstance().isNetworkAvailable()) {
				final SyncNote syncNote = new SyncNote();
				// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
				// executor, so the thread pool lets this sync run beside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        syncNote.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
			    } else {
			        syncNote.execute(id);
			    }
				// Set a timer to see if the task is stuck.
				final Handler handler = new Handler();
				// If the task is still running after 20 seconds, cancel it.
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        // cancel(true) also interrupts the worker thread; a task that has finished
				        // or is still pending is left alone.
				        if(syncNote.getStatus() == AsyncTask.Status.RUNNING)
				            syncNote.cancel(true);
				    }
				}, 20000);
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
		}
	}
	
	public static void clearTable() {
		UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
		
		if(null == dh) {
			return;
		}
		
		dh.deleteAll("note");
		dh.close();
	}
	
	/**
	 * Notes are equal when they are the same class and have the same id, including both ids being
	 * null; content and version are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (this.getClass() == o.getClass()) {
			Note n = (Note) o;
			if (StringUtils.equals(n.getId(), this.getId()))
				equals = true;
		}
		return equals;
	}
	
	/**
	 * Orders by the highlight's page, then by content ignoring case. For example, a note on page 3
	 * gives -1 against one on page 5, and two notes on page 4 put "apple" before "Banana". The
	 * result is 0 when the other note, its highlight or its location is null, or when any
	 * exception occurs, for example when this note has no highlight.
	 */
	@Override
	public int compareTo(Note n) {
		int compare = 0;
		try {
			if(null != n && null != n.getHighlight() && null != n.getHighlight().getLocation()) {
				if (this.getHighlight().getLocation().getPage() > n.getHighlight().getLocation().getPage()) {
					compare = 1;
				} else if(this.getHighlight().getLocation().getPage() < n.getHighlight().getLocation().getPage()) {
					compare = -1;
				} else {
					compare = this.getContent().compareToIgnoreCase(n.getContent());
				}
			}
		} catch (Exception e) {
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("Note", e.getMessage());
		}
		return compare;
	}
}
