// Stand-in for the PDF SDK's annotation (pdftron is not served): a view of a PDFBox annotation dictionary.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.SDF.Obj;

public class Annot {
	public static final int e_Link = 1;

	final PDFDoc doc;
	// Null for "no annotation".
	final COSDictionary dict;

	Annot(PDFDoc doc, COSDictionary dict) {
		this.doc = doc;
		this.dict = dict;
	}

	protected Annot(Annot annot) {
		this(annot.doc, annot.dict);
	}

	public boolean isValid() {
		return dict != null;
	}

	/** e_Link for a link; other kinds are not told apart (-1). */
	public int getType() {
		return "Link".equals(dict.getNameAsString(COSName.SUBTYPE)) ? e_Link : -1;
	}

	public Obj getSDFObj() {
		return new Obj(dict);
	}

	public Rect getRect() {
		PDRectangle box = new PDRectangle((COSArray) dict.getDictionaryObject(COSName.RECT));
		Rect rect = new Rect();
		rect.set(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
		return rect;
	}

	protected Action getLinkAction() {
		return Action.of(doc, dict);
	}
}
