// Stand-in for the PDF SDK's document (pdftron is not served): hands on to PDFBox.
package pdftron.PDF;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

import pdftron.Common.PDFNetException;

public class PDFDoc {
	private final File file;
	// Null while the document is encrypted and no password has opened it.
	PDDocument pd;

	public PDFDoc(String filepath) throws PDFNetException {
		file = new File(filepath);
		try {
			pd = PDDocument.load(file);
		} catch (InvalidPasswordException e) {
			pd = null;
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}

	public boolean isEncrypted() {
		return pd == null || pd.isEncrypted();
	}

	/** True when the document opened without a password. */
	public boolean initSecurityHandler() {
		return pd != null;
	}

	/** Opens an encrypted document with the given password; false when the password does not open it. */
	public boolean initStdSecurityHandler(String password) {
		try {
			pd = PDDocument.load(file, password);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int getPageCount() {
		return pd.getNumberOfPages();
	}

	/** Pages are numbered from 1. */
	Page getPage(int pageNumber) {
		return new Page(this, pageNumber);
	}

	public PageIterator getPageIterator() {
		return new PageIterator(this);
	}

	public Bookmark getFirstBookmark() {
		PDDocumentOutline outline = pd.getDocumentCatalog().getDocumentOutline();
		return new Bookmark(this, outline == null ? null : outline.getFirstChild(), 1);
	}

	public void close() throws PDFNetException {
		try {
			if (pd != null) pd.close();
		} catch (IOException e) {
			throw new PDFNetException(e);
		}
	}
}
