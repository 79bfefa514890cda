// Replacement for epublib's GuideReference (the subset this app calls): one OPF guide reference.
package nl.siegmann.epublib.domain;

public class GuideReference {

	public static final String COVER = "cover";
	public static final String TITLE_PAGE = "title-page";

	private Resource resource;
	private String type;

	public GuideReference(Resource resource, String type) {
		this.resource = resource;
		this.type = type;
	}

	public Resource getResource() {
		return resource;
	}

	public String getType() {
		return type;
	}
}
