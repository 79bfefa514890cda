// Stand-in for the PDF SDK's page (pdftron is not served): a PDFBox page and its annotations.
package pdftron.PDF;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import pdftron.Common.PDFNetException;

public class Page {
	private final PDFDoc doc;
	private final int index;

	Page(PDFDoc doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	/** The page number, from 1. */
	public int getIndex() {
		return index;
	}

	PDPage getPDPage() {
		return doc.pd.getPage(index - 1);
	}

	private List<PDAnnotation> annotations() throws PDFNetException {
		try {
			return getPDPage().getAnnotations();
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	public int getNumAnnots() throws PDFNetException {
		return annotations().size();
	}

	public Annot getAnnot(int index) throws PDFNetException {
		return new Annot(doc, annotations().get(index).getCOSObject());
	}
}
