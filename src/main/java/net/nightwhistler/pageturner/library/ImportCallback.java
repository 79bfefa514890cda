/*
 * Callback contract for reporting an import's progress messages and its failure, completion or
 * cancellation.
 */
package net.nightwhistler.pageturner.library;

import java.util.List;

public interface ImportCallback {

    public void importStatusUpdate(String message);
    public void importFailed(String reason);
    public void importComplete( int booksImported, List<String> booksToScan );
    public void importCancelled();
}
