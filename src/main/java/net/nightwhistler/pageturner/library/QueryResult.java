/*
 * Wraps a database cursor so that a subclass's convertRow can turn rows, read by position, into
 * objects. Construction moves the cursor to its first row, and close releases the cursor.
 */
package net.nightwhistler.pageturner.library;

import android.database.Cursor;

public abstract class QueryResult<T> {

    private int limit = -1;

    private Cursor wrappedCursor;

    public QueryResult( Cursor cursor ) {
        this.wrappedCursor = cursor;
        cursor.moveToFirst();
    }

    public void setLimit( int limit ) {
        this.limit = limit;
    }

    public int getSize() {

        int size = wrappedCursor.getCount();
        // A limit of -1 means no cap, so 50 rows with a limit of 10 report a size of 10.
        if ( limit != -1 && size > limit ) {
            size = limit;
        }
        return size;
    }

    public T getItemAt( int position ) {
        wrappedCursor.moveToPosition(position);
        return convertRow(wrappedCursor);
    }

    public abstract T convertRow( Cursor toConvert );

    public boolean hasNext() {
        return ! wrappedCursor.isAfterLast();
    }

    public void close() {
        wrappedCursor.close();
    }

}
