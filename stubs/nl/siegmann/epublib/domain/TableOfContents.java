// Replacement for epublib's TableOfContents (the subset this app calls).
package nl.siegmann.epublib.domain;

import java.util.List;

public class TableOfContents {

	private List<TOCReference> tocReferences;

	public TableOfContents(List<TOCReference> tocReferences) {
		this.tocReferences = tocReferences;
	}

	public List<TOCReference> getTocReferences() {
		return tocReferences;
	}
}
