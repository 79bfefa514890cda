/*
 * Robolectric tests for the library tab as TabMain hosts it. putDownloads writes book files and a
 * cached catalogue XML under the application's directories and records downloads through the user
 * manager. openLibrary then builds TabMain and switches to the library tab, and the tests check
 * which items the grid lists, which viewer each item starts, the sign-in prompt for an encrypted
 * book, and the delete flow. Call putDownloads before openLibrary when a test needs the grid
 * filled at start; the first test opens empty and fills it later by broadcasting
 * DOWNLOAD_PROGRESS_COMPLETE. After item clicks and broadcasts the tests poll with
 * TestSupport.waitFor before asserting.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.nightwhistler.pageturner.activity.ReadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.SampleCatalogue;
import za.co.lannelor.TestSupport;
import za.co.lannelor.dialogs.SignInDlg;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.tajweedquran.R;

@RunWith(RobolectricTestRunner.class)
public class LannelorLibraryActivityTest
{
	/**
	 * Set by openLibrary; the delete tests click the options menu on this host rather than on the
	 * library activity.
	 */
	private TabMain tabMain;

	/**
	 * Leaves five books where the downloader leaves them (the last, encrypted and fixed-layout, as
	 * the folder it unzips to) and records them as the user's downloads, one on the device that the
	 * user did not download, and writes the cached catalogue XML as the Store writes it, with one
	 * that is not on the device.
	 */
	private void putDownloads() throws Exception
	{
		// Every fixture goes in the internal files directory, which is also where entry measures
		// file sizes.
		File pdfs = new File(LannelorApplication.getInstance().getInternalFilesDir());
		pdfs.mkdirs();
		SampleCatalogue.epub(new File(pdfs, "Fixed Book.epub"), true, "Page one");
		SampleCatalogue.epub(new File(pdfs, "Reflowable Book.epub"), false, "Chapter one");
		SampleCatalogue.pdf(new File(pdfs, "PDF Book.pdf"));
		// The audio file is 2048 zero bytes; only its presence and length are used.
		Files.write(new File(pdfs, "Audio Book.mp3").toPath(), new byte[2048]);
		SampleCatalogue.epub(new File(pdfs, "Other Book.epub"), false, "Not mine");
		// Locked Book is a folder, not an .epub file: META-INF holds a container pointing at
		// content.opf and an encryption.xml with one cipher reference, and content.opf declares
		// pre-paginated layout.
		File locked = new File(pdfs, "Locked Book/META-INF");
		locked.mkdirs();
		Files.write(new File(locked, "container.xml").toPath(), "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>".getBytes());
		Files.write(new File(locked, "encryption.xml").toPath(), "<encryption><CipherReference URI=\"page1.xhtml\"/></encryption>".getBytes());
		Files.write(new File(locked.getParentFile(), "content.opf").toPath(), "<package><meta property=\"rendition:layout\">pre-paginated</meta></package>".getBytes());
		// The catalogue has seven entries. Priced Book has no file on the device and Other Book is
		// not among the user's downloads, so the grid is expected to list the other five, in
		// catalogue order.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><pdfxml><PDFs>"
				+ entry(1, "fixed-book", "Fixed Book", "epub") + entry(2, "reflow-book", "Reflowable Book", "epub")
				+ entry(3, "pdf-book", "PDF Book", "pdf") + entry(4, "audio-book", "Audio Book", "mp3")
				+ entry(5, "paid-book", "Priced Book", "epub") + entry(6, "other-book", "Other Book", "epub")
				+ entry(7, "locked-book", "Locked Book", "epub") + "</PDFs></pdfxml>";
		File json = new File(LannelorApplication.getInstance().getJsonFilesDir());
		json.mkdirs();
		Files.write(new File(json, "tajweedquranJsonXml.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Each product except other-book is recorded, including paid-book, which still does not
		// appear because it has no file.
		for (String productId : new String[] { "fixed-book", "reflow-book", "pdf-book", "audio-book", "paid-book", "locked-book" })
		{
			LannelorApplication.getInstance().getUserManager().addDownload(productId);
		}
	}

	/**
	 * asset_file_size is the current length of title.ext, so call this only after the file is
	 * written; for Priced Book no file exists and File.length gives 0.
	 */
	private static String entry(int id, String productId, String title, String ext)
	{
		File file = new File(LannelorApplication.getInstance().getInternalFilesDir(), title + "." + ext);
		return "<PDF><id>" + id + "</id><product_id>" + productId + "</product_id><title>" + title + "</title><asset_url>"
				+ "http://127.0.0.1:18080/platform/" + productId + "." + ext + "</asset_url><asset_file_size>" + file.length()
				+ "</asset_file_size><jacket_image>http://127.0.0.1:18080/platform/jacket.png</jacket_image><paid_product>false</paid_product><google_price>0.0</google_price>"
				+ "<double_page_mode_on_first_page>0</double_page_mode_on_first_page><search_enabled>1</search_enabled></PDF>";
	}

	/**
	 * setup runs the host through create, start and resume before the switch; the cast assumes the
	 * library tab's activity is current.
	 */
	private LannelorLibraryActivity openLibrary()
	{
		tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
		tabMain.getTabHost().setCurrentTabByTag("tab_library");
		return (LannelorLibraryActivity) tabMain.getCurrentActivity();
	}

	private static GridView grid(LannelorLibraryActivity library)
	{
		// The grid is found by view id 1, not by a resource id.
		return (GridView) library.findViewById(1);
	}

	@Test
	public void showsTheEmptyViewUntilADownloadCompletes() throws Exception
	{
		LannelorLibraryActivity library = openLibrary();
		ImageView empty = (ImageView) library.findViewById(R.id.library_empty_image);
		// Before any download the empty view shows the store drawable.
		assertEquals(R.drawable.library_empty_store, shadowOf(empty.getDrawable()).getCreatedFromResId());

		putDownloads();
		// The broadcast alone must make the library reload, since no new activity is built after
		// the files appear.
		LocalBroadcastManager.getInstance(library).sendBroadcast(new Intent(LannelorLibraryActivity.DOWNLOAD_PROGRESS_COMPLETE));
		TestSupport.waitFor(() -> grid(library).getAdapter() != null);
		assertNull(library.findViewById(R.id.library_empty_image));
		// Five items, and the empty image is no longer in the view tree.
		assertEquals(5, grid(library).getAdapter().getCount());
	}

	@Test
	public void listsOnlyTheUsersDownloadsOnTheDevice() throws Exception
	{
		putDownloads();
		GridView grid = grid(openLibrary());

		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			titles.append(((LannelorPDF) grid.getAdapter().getItem(i)).getTitle()).append(';');
		}
		// Seven catalogue entries minus Priced Book (no file) and Other Book (not the user's)
		// leave these five.
		assertEquals("Fixed Book;Reflowable Book;PDF Book;Audio Book;Locked Book;", titles.toString());
	}

	/**
	 * Positions 0 to 3 follow the listing order: fixed-layout EPUB, reflowable EPUB, PDF, MP3,
	 * each with its own viewer and extras.
	 */
	@Test
	public void opensEachKindInItsViewer() throws Exception
	{
		putDownloads();
		LannelorLibraryActivity library = openLibrary();
		String dir = LannelorApplication.getInstance().getInternalFilesDir() + "/";

		Intent fixed = open(library, 0);
		assertEquals(ContentViewActivity.class.getName(), fixed.getComponent().getClassName());
		assertEquals(dir + "Fixed Book.epub", fixed.getStringExtra("epub"));
		assertEquals("fixed-book", fixed.getStringExtra("productId"));
		// productIntId comes from the catalogue id, 1 here and 3 for the PDF.
		assertEquals(1, fixed.getIntExtra("productIntId", 0));
		assertEquals("Fixed Book", fixed.getStringExtra("title"));
		assertFalse(fixed.getBooleanExtra("encrypted", true));
		// Opening the fixed book leaves an EpubItem for it marked as fixed layout.
		assertTrue(EpubItem.findItemByProductId("fixed-book").isFixedLayout());

		Intent reflow = open(library, 1);
		assertEquals(ReadingActivity.class.getName(), reflow.getComponent().getClassName());
		// The reflowable viewer gets the path as the intent data URI rather than as an extra.
		assertEquals(Uri.parse(dir + "Reflowable Book.epub"), reflow.getData());
		assertEquals("reflow-book", reflow.getStringExtra("productId"));
		assertEquals("Reflowable Book", reflow.getStringExtra("title"));

		Intent pdf = open(library, 2);
		assertEquals(ViewPDFCtrlActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(dir + "PDF Book.pdf", pdf.getStringExtra("pdfUrl"));
		assertEquals("pdf-book", pdf.getStringExtra("productId"));
		assertEquals(3, pdf.getIntExtra("productIntId", 0));
		assertEquals("PDF Book", pdf.getStringExtra("title"));

		Intent media = open(library, 3);
		assertEquals(MediaPlayerActivity.class.getName(), media.getComponent().getClassName());
		assertEquals(dir + "Audio Book.mp3", media.getStringExtra("mediaUrl"));
		assertEquals("Audio Book", media.getStringExtra("mediaTitle"));
	}

	/**
	 * Position 4 is Locked Book. The wait ends once its EpubItem exists; then a sign-in prompt is
	 * expected and no activity started.
	 */
	@Test
	public void anEncryptedBookAsksASignedOutUserToSignInInsteadOfOpening() throws Exception
	{
		putDownloads();
		LannelorLibraryActivity library = openLibrary();
		shadowOf(grid(library)).performItemClick(4);
		TestSupport.waitFor(() -> EpubItem.findItemByProductId("locked-book") != null);

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(library.getString(R.string.user_sign_in_encrypt), shadowOf(ask).getTitle().toString());
		assertNull(shadowOf(library).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button is expected to lead to a SignInDlg.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignInDlg);
	}

	/**
	 * Waits until a start is queued, then takes it with getNextStartedActivity so the next call to
	 * open sees only its own start.
	 */
	private Intent open(LannelorLibraryActivity library, int position)
	{
		shadowOf(grid(library)).performItemClick(position);
		TestSupport.waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
		return shadowOf(library).getNextStartedActivity();
	}

	/**
	 * Position 3 is Audio Book. A Product row is added first so the test can check that yes
	 * removes it.
	 */
	@Test
	public void deleteAsksAndOnlyYesRemovesTheFileAndItsRows() throws Exception
	{
		putDownloads();
		LannelorLibraryActivity library = openLibrary();
		LannelorPDF audio = (LannelorPDF) grid(library).getAdapter().getItem(3);
		Product.addProduct(Product.createProductFromLannelorPDF(audio));
		// The delete menu item makes later item taps ask before deleting, which answer relies on.
		shadowOf((Activity) tabMain).clickMenuItem(R.id.delete);

		// No leaves the file, the Product row and all five grid items.
		answer(library, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(audio.getPdfFile().exists());
		assertNotNull(Product.findProductByProductId("audio-book"));
		assertEquals(5, grid(library).getAdapter().getCount());

		// Yes removes the file, the Product row and the user's download record, drops the grid to
		// four, and ends with a dialog titled with the book's name and the completion text.
		answer(library, DialogInterface.BUTTON_POSITIVE);
		assertFalse(audio.getPdfFile().exists());
		assertNull(Product.findProductByProductId("audio-book"));
		assertFalse(LannelorApplication.getInstance().getUserManager().isUserDownload("audio-book"));
		assertEquals(4, grid(library).getAdapter().getCount());
		assertEquals("Audio Book: " + library.getString(R.string.alert_dialog_delete_complete),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void deleteKeepsAFileThatAnotherUserOnTheDeviceDownloaded() throws Exception
	{
		putDownloads();
		// Another entry in the downloaded-products settings, under key 9, lists audio-book as a
		// JSON array, so another user still holds the file.
		LannelorApplication.getInstance().getDownloadedProductsSettings().edit().putString("9", "[\"audio-book\"]").commit();
		LannelorLibraryActivity library = openLibrary();
		File file = ((LannelorPDF) grid(library).getAdapter().getItem(3)).getPdfFile();
		shadowOf((Activity) tabMain).clickMenuItem(R.id.delete);

		answer(library, DialogInterface.BUTTON_POSITIVE);
		// The file stays; only this user's record and grid item go.
		assertTrue(file.exists());
		assertFalse(LannelorApplication.getInstance().getUserManager().isUserDownload("audio-book"));
		assertEquals(4, grid(library).getAdapter().getCount());
	}

	@Test
	public void deleteRemovesTheBookNamedEvenIfADownloadReloadsTheList() throws Exception
	{
		putDownloads();
		// Without fixed-book the list is Reflowable, PDF, Audio, Locked, so position 2 is Audio
		// Book.
		LannelorApplication.getInstance().getUserManager().deleteUserDownload("fixed-book");
		LannelorLibraryActivity library = openLibrary();
		File audio = ((LannelorPDF) grid(library).getAdapter().getItem(2)).getPdfFile();
		shadowOf((Activity) tabMain).clickMenuItem(R.id.delete);
		shadowOf(grid(library)).performItemClick(2);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

		// a download completes while the prompt is open, and the list gains an item before the tapped one
		LannelorApplication.getInstance().getUserManager().addDownload("fixed-book");
		// Putting fixed-book back moves Audio Book to position 3 and PDF Book to position 2 while
		// the prompt tapped at position 2 is still open.
		LocalBroadcastManager.getInstance(library).sendBroadcast(new Intent(LannelorLibraryActivity.DOWNLOAD_PROGRESS_COMPLETE));
		TestSupport.waitFor(() -> grid(library).getAdapter().getCount() == 5);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wait whose condition already holds, used as a pause before checking the files.
		TestSupport.waitFor(() -> true);
		assertFalse(audio.exists());
		// The book asked about is deleted and PDF Book, now at the tapped position, is kept.
		assertTrue(new File(LannelorApplication.getInstance().getInternalFilesDir(), "PDF Book.pdf").exists());
	}

	@Test
	public void aClosedLibraryHearsNoMoreBroadcasts() throws Exception
	{
		putDownloads();
		// The library is built on its own, outside TabMain, and destroyed before the broadcast.
		ActivityController<LannelorLibraryActivity> controller = Robolectric.buildActivity(LannelorLibraryActivity.class).setup();
		controller.pause().stop().destroy();
		// sendBroadcastSync delivers at once, so if a receiver were still registered it would have
		// run before the assert; getPdfFiles is expected to stay null.
		LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent(LannelorLibraryActivity.DOWNLOAD_PROGRESS_COMPLETE));
		assertNull(controller.get().getPdfFiles());
	}

	/** Taps the audio book in delete mode and answers the prompt. */
	private static void answer(LannelorLibraryActivity library, int button)
	{
		// Position 3 is Audio Book when all five books are listed.
		shadowOf(grid(library)).performItemClick(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestSupport.waitFor(() -> true);
	}
}
