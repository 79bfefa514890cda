// Replacement for epublib's TOCReference (the subset this app calls): one NCX navPoint.
package nl.siegmann.epublib.domain;

import java.util.List;

public class TOCReference {

	private String title;
	private String completeHref;
	private Resource resource;
	private List<TOCReference> children;

	public TOCReference(String title, String completeHref, Resource resource, List<TOCReference> children) {
		this.title = title;
		this.completeHref = completeHref;
		this.resource = resource;
		this.children = children;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The href with its #fragment as the NCX gives it, that is relative to the NCX.
	 */
	public String getCompleteHref() {
		// epublib builds this from the resource's href instead.
		return completeHref;
	}

	public Resource getResource() {
		return resource;
	}

	public List<TOCReference> getChildren() {
		return children;
	}
}
