// Replacement for epublib's MediaType (the subset this app calls).
package nl.siegmann.epublib.domain;

public class MediaType {

	private String name;

	public MediaType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
