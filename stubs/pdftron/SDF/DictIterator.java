// Stand-in for the PDF SDK's dictionary entry (pdftron is not served).
package pdftron.SDF;

public class DictIterator {
	private final Obj value;

	DictIterator(Obj value) {
		this.value = value;
	}

	/** The entry's value, or null when the key is absent. */
	public Obj value() {
		return value;
	}
}
