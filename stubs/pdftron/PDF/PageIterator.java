// Stand-in for the PDF SDK's page iterator (pdftron is not served).
package pdftron.PDF;

public class PageIterator {
	private final PDFDoc doc;
	private int next = 1;

	PageIterator(PDFDoc doc) {
		this.doc = doc;
	}

	public boolean hasNext() {
		return next <= doc.getPageCount();
	}

	public Page next() {
		return doc.getPage(next++);
	}
}
