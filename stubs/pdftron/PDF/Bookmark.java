// Stand-in for the PDF SDK's outline entry (pdftron is not served): a view of a PDFBox outline item.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import pdftron.Common.PDFNetException;

public class Bookmark {
	private final PDFDoc doc;
	// Null past the last entry.
	private final PDOutlineItem item;
	private final int indent;

	Bookmark(PDFDoc doc, PDOutlineItem item, int indent) {
		this.doc = doc;
		this.item = item;
		this.indent = indent;
	}

	public boolean isValid() throws PDFNetException {
		return item != null;
	}

	public boolean hasChildren() throws PDFNetException {
		return item.hasChildren();
	}

	public Bookmark getFirstChild() throws PDFNetException {
		return new Bookmark(doc, item.getFirstChild(), indent + 1);
	}

	public Bookmark getNext() throws PDFNetException {
		return new Bookmark(doc, item.getNextSibling(), indent);
	}

	public String getTitle() throws PDFNetException {
		return item.getTitle();
	}

	/** 1 for a top-level entry, one more for each level below. */
	public int getIndent() throws PDFNetException {
		return indent;
	}

	/** The entry's action, or null when it has none. */
	public Action getAction() throws PDFNetException {
		return Action.of(doc, item.getCOSObject());
	}
}
