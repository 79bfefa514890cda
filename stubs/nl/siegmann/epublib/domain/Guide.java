// Replacement for epublib's Guide (the subset this app calls).
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class Guide {

	private List<GuideReference> references;

	public Guide(List<GuideReference> references) {
		this.references = references;
	}

	public List<GuideReference> getGuideReferencesByType(String type) {
		List<GuideReference> result = new ArrayList<GuideReference>();
		for (GuideReference reference : references) {
			if (type.equalsIgnoreCase(reference.getType())) {
				result.add(reference);
			}
		}
		return result;
	}
}
