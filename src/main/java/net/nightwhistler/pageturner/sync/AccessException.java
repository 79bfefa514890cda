/*
 * Checked exception with a message, thrown by progress service calls.
 */
package net.nightwhistler.pageturner.sync;

public class AccessException extends Exception {

	private static final long serialVersionUID = 4712242407202301724L;

	public AccessException(String message) {
		super(message);
	}
	
}
