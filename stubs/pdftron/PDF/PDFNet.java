// Stand-in for the PDF SDK's start-up (pdftron is not served): takes the key the app passes and does nothing with it.
package pdftron.PDF;

import android.content.Context;

public class PDFNet {

	public static void initialize(Context context, String licenseKey) {
	}
}
