// Replacement for epublib's Book (the subset this app calls).
package nl.siegmann.epublib.domain;

import java.util.List;

public class Book {

	private Spine spine;
	private TableOfContents tableOfContents;
	private Guide guide;
	private Resource coverImage;

	/**
	 * epublib's Book starts empty and is filled by setters; this one takes its parts at
	 * construction.
	 */
	public Book(Spine spine, TableOfContents tableOfContents, Guide guide, Resource coverImage) {
		this.spine = spine;
		this.tableOfContents = tableOfContents;
		this.guide = guide;
		this.coverImage = coverImage;
	}

	public Spine getSpine() {
		return spine;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	public Guide getGuide() {
		return guide;
	}

	/**
	 * The manifest's cover image, or null.
	 */
	public Resource getCoverImage() {
		return coverImage;
	}

	/**
	 * The guide's cover page, or null.
	 */
	public Resource getCoverPage() {
		List<GuideReference> covers = guide.getGuideReferencesByType(GuideReference.COVER);
		return covers.isEmpty() ? null : covers.get(0).getResource();
	}
}
