/*
 * Robolectric tests of ViewPDFCtrlActivity started as the library starts it. snap puts content.pdf
 * in a folder under target/pdf-test and returns a LannelorPDF that points at the folder; open
 * passes that to LannelorLibraryActivity.openFile and builds the viewer from the intent the
 * library queued. The tests check the restored and saved page, the outline dialog, and the
 * activities that link taps start. The last test protects a PDF with a password, signs in against
 * a server from TestSupport, and expects no viewer and no licence key; only that test sets server,
 * and stopServer stops it after each test.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PlatformServer;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.SampleCatalogue;
import za.co.lannelor.TestSupport;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.LannelorPDFViewCtrl;
import za.co.lannelor.view.LannelorProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPDFCtrlActivityTest
{
	/**
	 * Stays null unless a test starts it.
	 */
	private PlatformServer server;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** A snap item as the library lists it: a folder holding content.pdf (the sample PDF, or the given file). */
	private LannelorPDF snap(File content) throws Exception
	{
		// A relative path, so the folder is under the working directory, and every call reuses it.
		File dir = new File("target/pdf-test/book.snap");
		dir.mkdirs();
		// Deleting first makes room for the new content, since renameTo can fail when the target
		// already exists.
		new File(dir, "content.pdf").delete();
		if (content == null)
		{
			SampleCatalogue.pdf(new File(dir, "content.pdf"));
		}
		else
		{
			content.renameTo(new File(dir, "content.pdf"));
		}
		LannelorPDF file = new LannelorPDF();
		file.setId(3);
		file.setProduct_id("pdf-book");
		file.setTitle("PDF Book");
		file.setJacket_image("http://127.0.0.1:18080/platform/jacket.png");
		file.setAsset_url("http://127.0.0.1:18080/platform/book.snap");
		// pdfFile is set to the folder, not to content.pdf inside it.
		file.setPdfFile(dir.getAbsoluteFile());
		return file;
	}

	/** The viewer on the sample PDF or the given file, started with the intent the library starts it with. */
	private ActivityController<ViewPDFCtrlActivity> open(File content) throws Exception
	{
		// The library is built on its own just to run openFile and capture the intent it starts.
		LannelorLibraryActivity library = Robolectric.buildActivity(LannelorLibraryActivity.class).setup().get();
		library.openFile(snap(content));
		return Robolectric.buildActivity(ViewPDFCtrlActivity.class, shadowOf(library).getNextStartedActivity()).setup();
	}

	private static void tap(LannelorPDFViewCtrl view, double x, double y)
	{
		// Page coordinates become screen points on the current page. Down and up at the same
		// point, 50 ms apart, form a tap, and the wait ends once the viewer queues an activity
		// start.
		double[] point = view.convPagePtToScreenPt(x, y, view.getCurrentPage());
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) point[0], (float) point[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) point[0], (float) point[1], 0));
		TestSupport.waitFor(() -> shadowOf(view.getViewPDFCtrlActivity()).peekNextStartedActivity() != null);
	}

	@Test
	public void opensAtTheSavedPageAndSavesTheNewPageOnLeaving() throws Exception
	{
		PDFItem saved = new PDFItem();
		saved.setProductId("pdf-book");
		saved.setLastPageNumber(2);
		// A saved record says the book was last on page 2.
		PDFItem.addItem(saved, true);

		ActivityController<ViewPDFCtrlActivity> controller = open(null);
		ViewPDFCtrlActivity viewer = controller.get();
		assertEquals(2, viewer.getmPDFView().getCurrentPage());
		assertEquals(2, ViewPDFCtrlActivity.currentPage);

		viewer.findViewById(R.id.pdf_next).performClick();
		// Page 2 plus one next click is page 3, and pausing is expected to save it.
		controller.pause();
		assertEquals(3, PDFItem.findItemByProductId("pdf-book").getLastPageNumber());
	}

	@Test
	public void contentsListTheOutlineAndAnEntryMovesThePage() throws Exception
	{
		ViewPDFCtrlActivity viewer = open(null).get();
		// With no saved record the viewer opens at page 1.
		assertEquals(1, viewer.getmPDFView().getCurrentPage());

		viewer.findViewById(R.id.pdf_toc).performClick();
		ListView sections = ShadowDialog.getLatestDialog().findViewById(R.id.asset_pdf_sections);
		// The sample's outline is expected to list two entries, Part 1 and Part 3.
		assertEquals(2, sections.getAdapter().getCount());
		String[] titles = new String[2];
		for (int i = 0; i < 2; i++)
		{
			titles[i] = ((TextView) sections.getAdapter().getView(i, null, sections).findViewById(R.id.list_view_01_row_text_view)).getText().toString();
		}
		assertEquals("Part 1", titles[0]);
		assertEquals("Part 3", titles[1]);

		// Choosing the second entry moves to page 3 and closes the dialog.
		sections.performItemClick(null, 1, 1);
		assertEquals(3, viewer.getmPDFView().getCurrentPage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapsOnLinksOpenTheWebPageAndThePopUp() throws Exception
	{
		ViewPDFCtrlActivity viewer = open(null).get();
		LannelorPDFViewCtrl view = viewer.getmPDFView();

		// Taps are in page coordinates; the test expects a web link at 625 and an embedded video
		// at 425 on the sample page.
		tap(view, 172, 625);
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ViewEmbeddedWebPageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/about", web.getStringExtra("za.co.lannelor.FileOpenWebPage"));

		tap(view, 172, 425);
		Intent popUp = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PDFPopupActivity.class.getName(), popUp.getComponent().getClassName());
		assertEquals("VIDEO_OBJECT_ANNOT_POPUP", popUp.getStringExtra("annotationEmbeddedObjectType"));
		// The video's path is resolved inside the snap folder, and the pop-up size comes from the
		// link.
		assertEquals(new File("target/pdf-test/book.snap/video/clip.mp4").getAbsolutePath(), popUp.getStringExtra("url"));
		assertEquals(320, popUp.getIntExtra("width", 0));
		assertEquals(240, popUp.getIntExtra("height", 0));
	}

	/** Web video, audio and image links whose options follow the file name. */
	@Test
	public void webMediaLinksWithOptionsOpenAsTheirType() throws Exception
	{
		File file = new File("target/pdf-test/web-media.pdf");
		String[] names = { "clip.mp4", "song.mp3", "photo.png" };
		// One A4 page with three links placed at y 600, 500 and 400; the taps at 625, 525 and 425
		// sit 25 above each.
		try (PDDocument document = new PDDocument())
		{
			document.addPage(new PDPage(PDRectangle.A4));
			for (int i = 0; i < 3; i++)
			{
				// The options in brackets follow the file name; the expected url has the http
				// scheme in place of embed and drops the options.
				SampleCatalogue.link(document.getPage(0), "embed://127.0.0.1:18080/" + names[i] + "[mode:popover, size:320x240]", 72, 600 - 100 * i);
			}
			document.save(file);
		}
		ViewPDFCtrlActivity viewer = open(file).get();

		String[] types = { "VIDEO_OBJECT_ANNOT_POPUP", "AUDIO_OBJECT_ANNOT_POPUP", "IMAGE_OBJECT_ANNOT_POPUP" };
		for (int i = 0; i < 3; i++)
		{
			tap(viewer.getmPDFView(), 172, 625 - 100 * i);
			Intent popUp = shadowOf(viewer).getNextStartedActivity();
			assertEquals(types[i], popUp.getStringExtra("annotationEmbeddedObjectType"));
			assertEquals("http://127.0.0.1:18080/" + names[i], popUp.getStringExtra("url"));
		}
	}

	@Test
	public void anEncryptedPdfAsksForTheLicenceKeyIsRefusedAndDoesNotOpen() throws Exception
	{
		File encrypted = new File("target/pdf-test/encrypted.pdf");
		SampleCatalogue.pdf(encrypted);
		try (PDDocument document = PDDocument.load(encrypted))
		{
			// Owner and user passwords with a 128-bit key; the protected copy is saved over the
			// same file.
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
			policy.setEncryptionKeyLength(128);
			document.protect(policy);
			document.save(encrypted);
		}
		// The server is started before signIn and openFile so that both can reach it.
		server = TestSupport.startServer();
		LannelorPDF file = snap(encrypted);
		LannelorLibraryActivity library = Robolectric.buildActivity(LannelorLibraryActivity.class).setup().get();
		TestSupport.signIn(library);

		library.openFile(file);
		// openFile shows a progress dialog. Once it closes, no activity is expected to have
		// started and no licence key is stored for pdf-book.
		LannelorProgressDialog progress = (LannelorProgressDialog) ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());

		assertNull(shadowOf(library).getNextStartedActivity());
		assertNull(LicenceKey.getLicenceKeyByAssetId("pdf-book"));
	}
}
