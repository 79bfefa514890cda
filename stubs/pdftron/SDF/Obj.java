// Stand-in for the PDF SDK's object (pdftron is not served): a view of a PDFBox COS object; puts change the document in memory only.
package pdftron.SDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class Obj {
	private final COSBase base;

	public Obj(COSBase base) {
		this.base = base instanceof COSObject ? ((COSObject) base).getObject() : base;
	}

	/** The dictionary's value for key, or null when there is none. */
	public Obj findObj(String key) {
		COSBase value = ((COSDictionary) base).getDictionaryObject(key);
		return value == null ? null : new Obj(value);
	}

	public DictIterator get(String key) {
		return new DictIterator(findObj(key));
	}

	public String getAsPDFText() {
		return ((COSString) base).getString();
	}

	public String getName() {
		return ((COSName) base).getName();
	}

	public double getNumber() {
		return ((COSNumber) base).floatValue();
	}

	/**
	 * The value is stored as a 32-bit float, so it loses precision; PDFTron keeps the double.
	 */
	public void putNumber(String key, double value) {
		((COSDictionary) base).setItem(key, new COSFloat((float) value));
	}

	public void putName(String key, String name) {
		((COSDictionary) base).setName(key, name);
	}
}
