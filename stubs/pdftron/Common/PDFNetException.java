// Stand-in for the PDF SDK's exception (pdftron is not served): wraps PDFBox's IOExceptions.
package pdftron.Common;

public class PDFNetException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFNetException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
