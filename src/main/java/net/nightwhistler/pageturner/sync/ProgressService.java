package net.nightwhistler.pageturner.sync;

import java.util.List;

import net.nightwhistler.pageturner.Configuration;

/**
 * Interface to a Remote Progress Service.
 *
 */
public interface ProgressService {
	
	public void setConfig( Configuration config );
	
	/**
	 * Stores the reading position for the book identified by guid.
	 */
	public void storeProgress( String guid, int chapter, int highlight, int percentage ) throws AccessException;
	
	/**
	 * Retrieves all known Progress items for this particular guid.
	 */
	public List<BookProgress> getProgress(String guid) throws AccessException;

}
