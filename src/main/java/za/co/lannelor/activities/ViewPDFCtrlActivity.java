/*
 * onCreate reads the extras, wires the contents, previous and next buttons, and opens the PDF. A
 * document that opens without a password is shown at once. Otherwise a stored LicenceKey is
 * applied, or a GetLicenceKey task is started. showDocument loads the document into the view,
 * processes its annotations and bookmarks, and jumps to the saved page. onPause stores the current
 * page in a PDFItem, and onDestroy closes the document. The buttons do nothing until the view
 * holds a document.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import org.apache.commons.lang.StringUtils;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.AnnotationTraverser;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.LannelorPDFViewCtrl;

/**
 * Shows a PDF (or a snap's content.pdf) at the page last read, with its contents, links and
 * pop-ups. An encrypted PDF opens only with the licence key stored for it or fetched from the
 * server.
 */
public class ViewPDFCtrlActivity extends Activity {

	/** The page shown, from 1; LannelorPDFViewCtrl places pop-ups on it. */
	public static int currentPage;

	private LannelorPDFViewCtrl mPDFView;
	private ContentsTabbedDialog notesIndexDialog;
	/**
	 * Opened in onCreate and closed in onDestroy. It stays null if the PDFDoc constructor throws.
	 */
	private PDFDoc doc;
	private String pdfUrl;
	/**
	 * The string id keys the licence key and the saved PDFItem. productIntId keys the highlight
	 * and bookmark queries, and a missing extra gives 0.
	 */
	private String productId;
	private int productIntId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pdfUrl = getIntent().getExtras().getString("pdfUrl");
		productId = getIntent().getExtras().getString("productId");
		productIntId = getIntent().getExtras().getInt("productIntId");
		setTitle(getIntent().getExtras().getString("title"));

		setContentView(R.layout.view_pdf_ctrl);
		mPDFView = (LannelorPDFViewCtrl) findViewById(R.id.pdf_main);
		mPDFView.setViewPDFCtrlActivity(this);
		// Every page change updates the static currentPage.
		mPDFView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
			public void onPageChange(int oldPage, int curPage) {
				currentPage = curPage;
			}
		});

		findViewById(R.id.pdf_toc).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// mPDFView.getDoc() stays null until showDocument succeeds, so this button,
				// previous and next do nothing while a key is awaited.
				if (mPDFView.getDoc() != null) showContents();
			}
		});
		findViewById(R.id.pdf_previous).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// No range check is done here, so on the first page the view is asked for page 0.
				if (mPDFView.getDoc() != null) mPDFView.setCurrentPage(mPDFView.getCurrentPage() - 1);
			}
		});
		findViewById(R.id.pdf_next).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPDFView.getDoc() != null) mPDFView.setCurrentPage(mPDFView.getCurrentPage() + 1);
			}
		});

		try {
			doc = new PDFDoc(pdfUrl);
			// The key lookup and fetch run only when the document is encrypted and
			// initSecurityHandler cannot open it without a password.
			if (doc.isEncrypted() && !doc.initSecurityHandler()) {
				LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
				if (licenceKey != null) {
					applyLicenceKey(licenceKey);
				} else {
					final GetLicenceKey getLicenceKey = new GetLicenceKey(this, null, null, true);
					// The task runs on the shared thread pool rather than the serial AsyncTask
					// queue, so other tasks cannot hold it up.
					getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productId);
					// Cancel the key request if it is still running after 20 seconds.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// A task that has already finished is left alone; only one still
							// running after 20000 ms is cancelled with interruption.
							if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
								getLicenceKey.cancel(true);
							}
						}
					}, 20000);
				}
			} else {
				showDocument();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ViewPDFCtrlActivity", e.getMessage());
			}
		}
	}

	/**
	 * Opens the encrypted document with the key as its password; a key that does not open it
	 * leaves the document closed.
	 */
	public void applyLicenceKey(LicenceKey licenceKey) {
		if (doc.initStdSecurityHandler(licenceKey.getLicenceKey())) {
			showDocument();
		} else {
			// Nothing is retried; the document stays unopened behind the dialog.
			new AlertDialog.Builder(this)
				.setMessage(R.string.alert_dialog_cannot_get_licence_key)
				.setNeutralButton(R.string.alert_dialog_ok, null)
				.create().show();
		}
	}

	private void showDocument() {
		try {
			mPDFView.setDoc(doc);
			AnnotationTraverser.processAnnotations(doc, this, pdfUrl);
			mPDFView.getBookmarkList();
			mPDFView.populateBookmarkList();

			// With no saved item, as on a first open, the view keeps its default page.
			PDFItem pdfItem = PDFItem.findItemByProductId(productId);
			if (pdfItem != null) {
				mPDFView.setCurrentPage(pdfItem.getLastPageNumber());
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ViewPDFCtrlActivity", e.getMessage());
			}
		}
	}

	/** The dialog is built once and kept until setNotesIndexDialog(null) asks for a new one. */
	private void showContents() {
		if (notesIndexDialog == null) {
			// The dialog gets its bookmarks, highlights and stored bookmarks once, when it is
			// built. Later changes show only after setNotesIndexDialog(null) forces a rebuild.
			notesIndexDialog = new ContentsTabbedDialog(this);
			notesIndexDialog.init(null, this, null, null, mPDFView.getBookmarkList(),
					LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false),
					LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false), null);
		}
		notesIndexDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page is saved only when a document is showing. Each pause writes a new PDFItem
		// holding just the product id, page and encrypted flag.
		if (mPDFView.getDoc() != null) {
			PDFItem pdfItem = new PDFItem();
			pdfItem.setProductId(productId);
			pdfItem.setLastPageNumber(mPDFView.getCurrentPage());
			pdfItem.setEncrypted(doc.isEncrypted());
			PDFItem.addItem(pdfItem, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// doc can be null here if opening failed in onCreate.
			if (doc != null) doc.close();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ViewPDFCtrlActivity", e.getMessage());
			}
		}
	}

	public LannelorPDFViewCtrl getmPDFView() {
		return mPDFView;
	}

	public void setNotesIndexDialog(ContentsTabbedDialog notesIndexDialog) {
		this.notesIndexDialog = notesIndexDialog;
	}
}
