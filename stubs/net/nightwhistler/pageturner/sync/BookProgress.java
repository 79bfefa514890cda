// Replacement for PageTurner's BookProgress: the type ProgressService names.
package net.nightwhistler.pageturner.sync;

/**
 * Empty here, unlike PageTurner's BookProgress, which carries a book's reading position.
 */
public class BookProgress {
}
