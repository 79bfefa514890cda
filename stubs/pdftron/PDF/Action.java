// Stand-in for the PDF SDK's action (pdftron is not served): a view of a PDFBox action dictionary.
package pdftron.PDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import pdftron.SDF.Obj;

public class Action {
	public static final int e_GoTo = 1;
	public static final int e_URI = 2;

	private final PDFDoc doc;
	private final COSDictionary dict;

	private Action(PDFDoc doc, COSDictionary dict) {
		this.doc = doc;
		this.dict = dict;
	}

	/** The /A action of a link or outline item; a bare /Dest counts as a GoTo action. Null when it has neither. */
	static Action of(PDFDoc doc, COSDictionary owner) {
		COSBase action = owner.getDictionaryObject(COSName.A);
		if (action instanceof COSDictionary) {
			return new Action(doc, (COSDictionary) action);
		}
		COSBase dest = owner.getDictionaryObject(COSName.DEST);
		if (dest == null) {
			return null;
		}
		COSDictionary goTo = new COSDictionary();
		goTo.setName(COSName.S, "GoTo");
		goTo.setItem(COSName.D, dest);
		return new Action(doc, goTo);
	}

	public boolean isValid() {
		return dict != null;
	}

	/** e_URI or e_GoTo; other kinds are not told apart (-1). */
	public int getType() {
		String type = dict.getNameAsString(COSName.S);
		return "URI".equals(type) ? e_URI : "GoTo".equals(type) ? e_GoTo : -1;
	}

	public Obj getSDFObj() {
		return new Obj(dict);
	}

	public Destination getDest() {
		return new Destination(doc, dict.getDictionaryObject(COSName.D));
	}
}
