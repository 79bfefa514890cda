// Stand-in for the PDF SDK's link annotation (pdftron is not served).
package pdftron.PDF.Annots;

import pdftron.PDF.Action;
import pdftron.PDF.Annot;

public class Link extends Annot {

	public Link(Annot annot) {
		super(annot);
	}

	/** The link's action, or null when it has none. */
	public Action getAction() {
		return getLinkAction();
	}
}
