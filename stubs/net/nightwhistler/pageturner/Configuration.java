// Replacement for PageTurner's Configuration: the type ProgressService names.
package net.nightwhistler.pageturner;

/**
 * Empty here, unlike PageTurner's Configuration, which reads and stores the reader's settings.
 */
public class Configuration {
}
