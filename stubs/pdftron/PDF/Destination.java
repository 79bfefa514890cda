// Stand-in for the PDF SDK's destination (pdftron is not served): resolves a PDFBox destination to its page.
package pdftron.PDF;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import pdftron.Common.PDFNetException;

public class Destination {
	private final PDFDoc doc;
	private final COSBase dest;

	Destination(PDFDoc doc, COSBase dest) {
		this.doc = doc;
		this.dest = dest;
	}

	/** The page it points to; a page numbered 0 when it points to none. */
	public Page getPage() throws PDFNetException {
		try {
			PDDestination destination = PDDestination.create(dest);
			if (destination instanceof PDNamedDestination) {
				destination = doc.pd.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
			}
			int index = destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
			return new Page(doc, index + 1);
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
