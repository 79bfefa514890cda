/*
 * Each test drives ContentViewActivity under Robolectric as a reader would, with a PlatformServer
 * running on the sample catalogue and a four-page fixed-layout ePub that setUp writes into the
 * app's files folder. A test may first reshape that book with rewrite, then calls open. open
 * stores the EpubItem, builds the activity from matching extras and waits for the book to reach
 * the CacheManager cache; tearDown empties that cache so the next test's wait is real. The page
 * shown is read back through page, from the last loadDataWithBaseURL each WebView received. The
 * saved position comes from lastPageSaved and is zero-based: index 2 is page3.xhtml.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrito.androidwebviewselection.BTWebView;
import com.lanrito.androidwebviewselection.TextSelectionJavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.PlatformServer;
import za.co.lannelor.SampleCatalogue;
import za.co.lannelor.TestSupport;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.User;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.SelectableTextView;

/** The fixed-layout reader, started as the library starts it, on a four-page fixed-layout ePub. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewActivityTest
{
	/**
	 * Started fresh for each test and stopped in tearDown, so each test has its own server on port
	 * 18080.
	 */
	private PlatformServer server;
	/**
	 * The book lives in the application's files folder; setUp writes it anew before every test,
	 * undoing any earlier rewrite.
	 */
	private File epub;

	@Before
	public void setUp() throws Exception
	{
		server = TestSupport.startServer();
		epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fixed-book.epub");
		// The second page links to page3.xhtml, the third holds the word hills and the fourth the
		// word closes; the search tests look for these words.
		SampleCatalogue.epub(epub, true, "Page one opens the book", "Page two tells of rivers <a href=\"page3.xhtml\">on</a>",
				"Page three speaks of hills", "Page four closes it");
	}

	@After
	public void tearDown()
	{
		server.stop();
		// open waits for a fixed-book cache entry, and one left over from an earlier test would
		// end that wait before the new reader had loaded anything.
		CacheManager.cacheManager().getCache().evictAll();
	}

	/**
	 * Gives each page the viewport a fixed-layout page carries, the spine a direction, and adds the named files (name, text, ...).
	 */
	private void rewrite(String spineDirection, String... added) throws Exception
	{
		// The old zip is renamed aside and read from while a new zip is written at the original
		// path, so the book keeps its file name.
		File copy = new File(epub.getPath() + ".old");
		epub.renameTo(copy);
		try (ZipFile in = new ZipFile(copy); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub)))
		{
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				// Every entry is read and written back as UTF-8 text, which holds for the
				// text-only entries SampleCatalogue writes.
				String text = new String(IOUtils.toByteArray(in.getInputStream(entry)), StandardCharsets.UTF_8);
				out.putNextEntry(new ZipEntry(entry.getName()));
				// Only the XHTML pages contain <head>; toc.ncx has <head/> and is left as it was.
				// The 600 by 800 viewport gives each page a fixed size, and the spine attribute
				// lands in content.opf alone.
				out.write(text.replace("<head>", "<head><meta name=\"viewport\" content=\"width=600, height=800\"/>")
						.replace("<spine ", "<spine page-progression-direction=\"" + spineDirection + "\" ").getBytes(StandardCharsets.UTF_8));
			}
			// added holds names and texts in turn, so its length must be even: rewrite("ltr",
			// "OEBPS/sound/bell.mp3", "ding") adds one entry. Added files are not listed in the
			// manifest.
			for (int i = 0; i < added.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(added[i]));
				out.write(added[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Starts the reader as LannelorLibraryActivity.openEpub does, once its ProgressTask stored the EpubItem. */
	private ContentViewActivity open(int lastPageNumber, boolean encrypted)
	{
		// setup() runs create, start and resume, so the reader has begun loading the book before
		// the wait below.
		ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class, intent(lastPageNumber, encrypted)).setup().get();
		// the book is cached as the reader's LoadBookTask ends
		TestSupport.waitFor(() -> encrypted || CacheManager.cacheManager().getFromCache("fixed-book") != null);
		return reader;
	}

	private Intent intent(int lastPageNumber, boolean encrypted)
	{
		// The stored item and the intent extras carry the same product id and last page;
		// lastPageSaved reads the page back from this stored item.
		EpubItem item = new EpubItem();
		item.setProductId("fixed-book");
		item.setLastPageNumber(lastPageNumber);
		item.setFixedLayout(true);
		item.setEncrypted(encrypted);
		EpubItem.addItem(item, true);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentViewActivity.class);
		intent.setData(Uri.parse(epub.getAbsolutePath()));
		intent.putExtra("epub", epub.getAbsolutePath());
		intent.putExtra("lastPageNumber", lastPageNumber);
		intent.putExtra("productId", "fixed-book");
		// productIntId 1 is the product id under which the bookmark and highlight tests look
		// records up.
		intent.putExtra("productIntId", 1);
		intent.putExtra("title", "Fixed Book");
		intent.putExtra("encrypted", encrypted);
		return intent;
	}

	/** The file name and the XHTML last loaded in a page view, or "" for none. */
	private static String page(BTWebView webView)
	{
		// A null load, a missing base URL or one that does not start with file: all give "", which
		// is also how a blank page in a spread reads. Otherwise the result is the base URL's last
		// path segment, a space, then the XHTML. A base URL ending in /page3.xhtml gives
		// "page3.xhtml <?xml ...", so tests match the name followed by a space.
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
		return load == null || load.baseUrl == null || !load.baseUrl.startsWith("file:") ? ""
				: load.baseUrl.substring(load.baseUrl.lastIndexOf('/') + 1) + " " + load.data;
	}

	private static int lastPageSaved()
	{
		return EpubItem.findItemByProductId("fixed-book").getLastPageNumber();
	}

	/** Signs in on the app's dialog and stores the book as its download does. */
	private static void signInWithTheBookDownloaded()
	{
		// The sign-in dialog needs an activity, so a plain one is built just for it;
		// TestSupport.signIn returns once the user is signed in.
		TestSupport.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		Product product = new Product();
		product.setId(1);
		product.setName("fixed-book");
		product.setLabel("Fixed Book");
		Product.addProduct(product);
	}

	/** A finger along xs at mid height, 10 ms a step. */
	private static void drag(View view, float... xs)
	{
		// All events share one down time, and event i is stamped 10 ms × i after it.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++)
		{
			// The first point presses, the last lifts and those between move. Two points, as for
			// the seek bar, give only a press and a lift.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xs[i], view.getHeight() / 2f, 0));
		}
		// The condition is already true, so this is a single 50 ms idle of the main looper; work
		// posted by the touch handlers runs before the asserts.
		TestSupport.waitFor(() -> true);
	}

	@Test
	public void opensAtTheLastPageReadWithThePageScripts()
	{
		// Index 2 is the third page; the second WebView already holds the page after it.
		ContentViewActivity reader = open(2, false);

		assertTrue(page(reader.getWebView()).startsWith("page3.xhtml "));
		assertTrue(page(reader.getWebView()).contains("Page three speaks of hills"));
		// The page's XHTML as loaded refers to the selection script, and the reader has copied
		// that script and the highlight stylesheet into its files folder.
		assertTrue(page(reader.getWebView()).contains("textjs/android.selection.js"));
		assertTrue(page(reader.getWebViewSecondPage()).startsWith("page4.xhtml "));
		assertTrue(new File(reader.getFileDir(), "textjs/android.selection.js").isFile());
		assertTrue(new File(reader.getFileDir(), "textcss/highlight-selection.css").isFile());
		// The cached book is the very object the reader holds.
		assertTrue(CacheManager.cacheManager().getFromCache("fixed-book") == reader.getBook());
	}

	@Test
	public void swipesAndTheSeekBarTurnPagesAndSaveThem()
	{
		ContentViewActivity reader = open(1, false);
		BTWebView webView = reader.getWebView();

		// A leftward swipe moves forward a page, from index 1 to 2, and the new index is saved at
		// once.
		drag(webView, 300, 200, 100);
		assertTrue(page(webView).startsWith("page3.xhtml "));
		assertEquals(2, lastPageSaved());

		// A rightward swipe goes back to index 1.
		drag(webView, 20, 120, 220);
		assertTrue(page(webView).startsWith("page2.xhtml "));
		assertEquals(1, lastPageSaved());

		View seekBar = reader.findViewById(R.id.titleProgress);
		// Touching the seek bar at x 0, its left end, jumps to the first page and saves index 0.
		drag(seekBar, 0, 0);
		assertTrue(page(webView).startsWith("page1.xhtml "));
		assertEquals(0, lastPageSaved());
	}

	@Test
	public void aRightToLeftBookTurnsTheOtherWay() throws Exception
	{
		// With page-progression-direction rtl the same gestures reverse. From index 1 a leftward
		// swipe goes back to page1, then a rightward swipe moves forward to page2.
		rewrite("rtl");
		ContentViewActivity reader = open(1, false);

		drag(reader.getWebView(), 300, 200, 100);
		assertTrue(page(reader.getWebView()).startsWith("page1.xhtml "));
		drag(reader.getWebView(), 20, 120, 220);
		assertTrue(page(reader.getWebView()).startsWith("page2.xhtml "));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreadsWithTheFirstPageBesideABlankOne()
	{
		// In landscape the left view holds the blank slot beside the first page, so its base URL
		// is the empty string rather than a file URL. page() would give "" in either case, hence
		// the direct check.
		ContentViewActivity reader = open(0, false);
		assertEquals("", shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page(reader.getWebViewSecondPage()).startsWith("page1.xhtml "));

		// A forward swipe then shows page2 and page3 side by side, and going back brings back the
		// blank beside page1.
		drag(reader.getWebView(), 300, 200, 100);
		assertTrue(page(reader.getWebView()).startsWith("page2.xhtml "));
		assertTrue(page(reader.getWebViewSecondPage()).startsWith("page3.xhtml "));

		drag(reader.getWebView(), 20, 120, 220);
		assertEquals("", shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page(reader.getWebViewSecondPage()).startsWith("page1.xhtml "));
	}

	@Test
	public void theScreenshotButtonMailsAPictureOfThePage()
	{
		ContentViewActivity reader = open(1, false);

		reader.findViewById(R.id.fixed_screenshot).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.myTitleBarLayout).getVisibility());
		// The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does; the
		// mail's EXTRA_STREAM must point at a non-empty file.
		Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(picture.getPath()).length() > 0);
	}

	@Test
	public void theContentsListTheChaptersAndJumpToOne()
	{
		ContentViewActivity reader = open(1, false);

		reader.findViewById(R.id.fixed_toc).performClick();
		Dialog contents = ShadowDialog.getLatestDialog();
		ListView toc = (ListView) contents.findViewById(R.id.asset_table_of_contents);
		// One row per navPoint, four in all; row 2 carries the third label.
		assertEquals(4, toc.getAdapter().getCount());
		assertEquals("Chapter 3", ((TextView) toc.getAdapter().getView(2, null, toc).findViewById(R.id.list_view_01_row_text_view)).getText().toString());

		// Clicking row 2 closes the dialog, shows page3 and saves index 2.
		toc.performItemClick(null, 2, 2);
		assertFalse(contents.isShowing());
		assertTrue(page(reader.getWebView()).startsWith("page3.xhtml "));
		assertEquals(2, lastPageSaved());

		// Back returns to the page shown before the jump, not out of the reader.
		reader.onBackPressed();
		assertTrue(page(reader.getWebView()).startsWith("page2.xhtml "));
	}

	@Test
	public void searchFindsAWordAndShowsItsPage() throws Exception
	{
		rewrite("ltr");
		ContentViewActivity reader = open(0, false);

		// The query dialog's own view is the EditText. The results come in a second alert dialog,
		// so waitFor ends once the latest alert dialog is no longer the query.
		reader.findViewById(R.id.fixed_text_search).performClick();
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(query).getView()).setText("hills");
		query.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != query);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = results.getListView();
		// Only page three contains hills, so there is one row, and its text shows the words around
		// the hit.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.deviceName)).getText().toString().contains("speaks of hills"));

		// the page loads and, once the WebView reports it loaded, marks the word
		shadowOf(reader.getWebView()).performSuccessfulPageLoadClientCallbacks();
		shadowOf(results).clickOnItem(0);
		shadowOf(reader.getWebView()).performNoPageLoadClientCallbacks();
		assertTrue(page(reader.getWebView()).startsWith("page3.xhtml "));
		assertEquals(2, lastPageSaved());
		// One idle lets the posted search-mark call run; it passes the term and the colour FFFF00
		// to the page's script.
		TestSupport.waitFor(() -> true);
		assertEquals("javascript:window.highlightsearchresult(\"hills\", \"FFFF00\");", shadowOf(reader.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void theLastPageOpensFromTheContentsAndFromSearch()
	{
		ContentViewActivity reader = open(1, false);

		reader.findViewById(R.id.fixed_toc).performClick();
		ListView toc = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.asset_table_of_contents);
		// Row 3 is the last row: page4.xhtml, saved as index 3.
		toc.performItemClick(null, 3, 3);
		assertTrue(page(reader.getWebView()).startsWith("page4.xhtml "));
		assertEquals(3, lastPageSaved());

		// Back first moves the reader to another page, so the search jump below has to move it to
		// page4 again.
		reader.onBackPressed();
		reader.findViewById(R.id.fixed_text_search).performClick();
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(query).getView()).setText("closes");
		query.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != query);
		// The first and only hit for closes is on page four.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(page(reader.getWebView()).startsWith("page4.xhtml "));
		assertEquals(3, lastPageSaved());
	}

	@Test
	public void searchHitsOnOnePageSortByTheirStart()
	{
		// The two hits differ only in the fifth and sixth arguments, 5 and 6 against 9 and 10. The
		// one with 5 and 6 sorts first, and a hit compares equal to itself.
		FixedLayoutSearchTextTask.SearchResult first = new FixedLayoutSearchTextTask.SearchResult("o", "", null, 1, 5, 6, 0);
		FixedLayoutSearchTextTask.SearchResult second = new FixedLayoutSearchTextTask.SearchResult("o", "", null, 1, 9, 10, 0);
		assertTrue(first.compareTo(second) < 0);
		assertTrue(second.compareTo(first) > 0);
		assertEquals(0, first.compareTo(first));
	}

	@Test
	public void searchGoesOnPastAPageThatDoesNotDecrypt() throws Exception
	{
		ContentViewActivity reader = open(0, false);
		// The task gets this cipher and a list naming only page1.xhtml as encrypted. execute runs
		// it as an AsyncTask, and get blocks until its list of hits is ready.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));

		// page one is listed as encrypted but is plain, so it does not decrypt with this cipher
		List<FixedLayoutSearchTextTask.SearchResult> hits = new FixedLayoutSearchTextTask(reader.getBook(),
				Arrays.asList("OEBPS/page1.xhtml"), cipher).execute("closes").get();
		// The failure on page one does not stop the search. The single hit is on page four, and
		// its index reads 4, one above the zero-based index the reader saves for that page.
		assertEquals(1, hits.size());
		assertEquals(4, hits.get(0).getIndex());
	}

	@Test
	public void aBookmarkIsSavedAndToggledOff()
	{
		// Signing in and storing product 1 come before opening, so the reader starts with a user
		// and with the product the bookmark is saved under.
		signInWithTheBookDownloaded();
		ContentViewActivity reader = open(1, false);
		View button = reader.findViewById(R.id.fixed_bookmark);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		// The bookmark is found by product id 1 and page index 1, the page that is open.
		assertEquals(1, LannelorBookmark.findBookmarkByProductPage(1, 1).getPage());
		assertEquals(R.drawable.icon_bookmark_selected, shadowOf(button.getBackground()).getCreatedFromResId());

		// A second click removes it, and the button shows the unselected drawable again.
		button.performClick();
		assertNull(LannelorBookmark.findBookmarkByProductPage(1, 1));
		assertEquals(R.drawable.icon_bookmark, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aSelectionIsHighlightedAndDrawnOnItsPage() throws Exception
	{
		rewrite("ltr");
		signInWithTheBookDownloaded();
		ContentViewActivity reader = open(1, false);
		BTWebView webView = reader.getWebView();

		// what android.selection.js reports through the TextSelection interface when text is selected
		TextSelectionJavascriptInterface selection = (TextSelectionJavascriptInterface) shadowOf(webView).getJavascriptInterface("TextSelection");
		// The same rectangle is reported for both ends of the selection.
		String bounds = "{\"left\":40,\"top\":60,\"right\":120,\"bottom\":80}";
		// Offsets count into the page's text. The text before the word is 18 characters long, so
		// rivers runs from 18 to 24.
		selection.selectionChanged("range", "rivers", "Page two tells of ", " on", bounds, bounds, 18, 24);
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Highlight", ((TextView) menu.getChildAt(1)).getText().toString());
		menu.getChildAt(1).performClick();
		TestSupport.waitFor(() -> true);

		// the page reloads and, once the WebView reports it loaded, draws the highlights
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		// color2 picks COLOR2, which the drawn highlight below passes to the script as d4f28b.
		ShadowDialog.getLatestDialog().findViewById(R.id.color2).performClick();
		shadowOf(webView).performNoPageLoadClientCallbacks();
		TestSupport.waitFor(() -> true);

		// Exactly one undeleted highlight for product 1: created by the signed-in user, on
		// page2.xhtml at index 1, offsets 18 to 24.
		List<LannelorHighlight> highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(1, false);
		assertEquals(1, highlights.size());
		LannelorHighlight highlight = highlights.get(0);
		assertEquals("rivers", highlight.getContent());
		assertEquals(LannelorHighlight.HighlightColor.COLOR2.getCode(), highlight.getColor());
		assertEquals(SampleCatalogue.USER_ID, highlight.getCreatedBy().getId());
		Location location = Location.findLocationById(highlight.getLocation().getId());
		assertEquals("page2.xhtml", location.getFile());
		assertEquals(1, location.getPage());
		assertEquals(18, location.getStart());
		assertEquals(24, location.getEnd());
		assertEquals("javascript:window.drawhighlight(\"" + highlight.getId() + "\", \"d4f28b\", 18, 24, false);", shadowOf(webView).getLastLoadedUrl());

		// the drawn highlight is a link to highlight-<id>: tapping it offers Note, Color and Delete
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file://" + reader.getFileDir() + "highlight-" + highlight.getId());
		// Delete is the menu's third child, and it asks for confirmation before the highlight
		// goes.
		menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Delete", ((TextView) menu.getChildAt(2)).getText().toString());
		menu.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByDeleted(1, false).isEmpty());
	}

	/** A text view made in code: a blank selection opens no menu, then its end handle is let go at the page's last character. */
	@Test
	public void aSelectionDraggedToThePageEndIsHighlightedWithItsOwnContext()
	{
		signInWithTheBookDownloaded();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SelectableTextView view = new SelectableTextView(activity);
		// Eighteen characters long. Index 11 is the space after and, so 11 to 12 selects only that
		// space, a blank selection.
		SpannableString text = new SpannableString("rivers, and rivers");
		view.setText(text, TextView.BufferType.SPANNABLE);
		view.initialiseParams("page2.xhtml", 1, text, 1);
		activity.setContentView(view);
		view.showSelectionControls(11, 12);
		View endHandle = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// 18 is the text length, so the selection becomes 11 to 18: the space plus the last
		// rivers, ending at the page's last character.
		view.getSelection().setEnd(18);
		long now = SystemClock.uptimeMillis();
		// Lifting the end handle is what offers the menu for the new selection.
		endHandle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Highlight", ((TextView) menu.getChildAt(1)).getText().toString());
		menu.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.color2).performClick();
		LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightsForProductByDeleted(1, false).get(0);
		Location location = Location.findLocationById(highlight.getLocation().getId());
		// The context before is the 11 characters ahead of the selection. Nothing follows it, so
		// the context after is empty.
		assertEquals(" rivers", highlight.getContent());
		assertEquals("rivers, and", location.getPreText());
		assertEquals("", location.getPostText());
	}

	/** Rows are recycled: the noted highlight's row is reused for one without a note. */
	@Test
	public void theNotesListShowsNoNoteForAHighlightWithout()
	{
		signInWithTheBookDownloaded();
		String[] contents = { "rivers", "hills" };
		// The first highlight, on page2.xhtml, gets a note; the second, on page3.xhtml, gets none.
		for (int i = 0; i < 2; i++)
		{
			Location location = new Location();
			location.setFile("page" + (i + 2) + ".xhtml");
			location.setText(contents[i]);
			location.setPage(i + 1);
			LannelorHighlight highlight = new LannelorHighlight();
			highlight.setContent(contents[i]);
			highlight.setCreatedDate(new Date());
			highlight.setUpdatedDate(new Date());
			highlight.setLocation(Location.addLocation(location));
			highlight.setCreatedBy(new User());
			highlight.setColor("yellow");
			highlight.setAsset(Product.findProductById(1));
			// The note must refer to the saved highlight, so the returned object replaces the
			// local one.
			highlight = LannelorHighlight.addLannelorHighlight(highlight, true);
			if (i == 0)
			{
				Note note = new Note();
				note.setContent("where they run");
				note.setCreatedDate(new Date());
				note.setUpdatedDate(new Date());
				note.setHighlight(highlight);
				note.setCreatedBy(new User());
				Note.addNote(note, true);
			}
		}
		ContentViewActivity reader = open(1, false);

		reader.findViewById(R.id.fixed_toc).performClick();
		ListView notes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.asset_notes_highlights);
		// Row 0 is made fresh, then passed back as the recycled view for row 1, so a note left
		// over from row 0 would still show.
		View row = notes.getAdapter().getView(0, null, notes);
		assertEquals("Note:\nwhere they run", ((TextView) row.findViewById(R.id.note_content)).getText().toString());
		row = notes.getAdapter().getView(1, row, notes);
		assertEquals("Highlight:\nhills", ((TextView) row.findViewById(R.id.highlight_content)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.note_content)).getText().toString());
	}

	@Test
	public void linksTurnToTheirPageGoBackAndOpenWebPagesInTheApp()
	{
		ContentViewActivity reader = open(1, false);
		BTWebView webView = reader.getWebView();

		// A link to page3.xhtml inside the book turns the reader to that page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file://" + reader.getFileDir() + "page3.xhtml");
		assertTrue(page(webView).startsWith("page3.xhtml "));
		// The back menu item returns to page2, the page before the link.
		shadowOf(reader).clickMenuItem(R.id.back);
		assertTrue(page(webView).startsWith("page2.xhtml "));

		// the web page opens in its own screen, and the page read stays in the reader
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:18080/about"));
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(ViewEmbeddedWebPageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/about", web.getStringExtra("za.co.lannelor.FileOpenWebPage"));
		// A secure link also returns true, but it starts an ACTION_VIEW intent instead of the
		// in-app screen.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://127.0.0.1:18080/about"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
	}

	/** A page whose viewport gives no size is scaled once its script reports the size; the reader does not wait for it. */
	@Test
	public void aPageWithoutAViewportSizeIsScaledWhenItsScriptReportsIt() throws Exception
	{
		ContentViewActivity reader = open(1, false);
		BTWebView webView = reader.getWebView();

		// Finishing the page load makes the reader ask the page's script for its content height.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file://" + reader.getFileDir() + "page2.xhtml");
		assertEquals("javascript:window.HTMLOUT.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);", shadowOf(webView).getLastLoadedUrl());

		// the page's script answers on the WebView's own thread
		ContentViewActivity.JavaScriptInterface htmlOut = (ContentViewActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
		// join waits until both calls have run before the main looper is checked.
		Thread bridge = new Thread(() -> { htmlOut.getContentWidth("600"); htmlOut.getContentHeight("800"); });
		bridge.start();
		bridge.join();
		// The expected height scales 800 by the display width over the reported width 600,
		// truncated by the cast: a display 480 pixels wide gives 640.
		int height = (int) (800 * ((double) reader.getWindowManager().getDefaultDisplay().getWidth() / 600));
		TestSupport.waitFor(() -> webView.getLayoutParams().height == height);
	}

	/** The book that is not yet cached is read in the background, and its first page is shown from the UI thread only. */
	@Test
	public void theFirstPageIsShownOnceTheBookIsRead() throws Exception
	{
		// The reader's background reading runs on AsyncTask's shared pool. The pool's completed
		// count before create shows when a new task has finished.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long tasksDone = pool.getCompletedTaskCount();
		// Only create(), without start or resume.
		ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class, intent(1, false)).create().get();
		// Spins until at least one more task has completed and none is running. The background
		// read is then over, while its main-thread result still waits for the looper.
		while (pool.getCompletedTaskCount() == tasksDone || pool.getActiveCount() > 0)
		{
			Thread.sleep(10);
		}
		// Robolectric runs posted main-thread work only when the looper is idled, so nothing is
		// shown yet.
		assertEquals("", page(reader.getWebView()));

		// Idling the looper delivers the result: the book is cached and index 1, page2.xhtml, is
		// loaded.
		TestSupport.waitFor(() -> CacheManager.cacheManager().getFromCache("fixed-book") != null);
		assertTrue(page(reader.getWebView()).startsWith("page2.xhtml "));
	}

	@Test
	public void mediaLinksAreServedByTheAppsProvider() throws Exception
	{
		// This two-page book replaces the one setUp wrote. Page one's audio refers to
		// sound/bell.mp3 relative to the page, which rewrite adds as OEBPS/sound/bell.mp3 holding
		// the text ding.
		SampleCatalogue.epub(epub, true, "Page one <audio src=\"sound/bell.mp3\" controls=\"controls\"></audio>", "Page two");
		rewrite("ltr", "OEBPS/sound/bell.mp3", "ding");
		ContentViewActivity reader = open(0, false);

		Matcher link = Pattern.compile("src=\"(content://[^\"]*)\"").matcher(page(reader.getWebView()));
		assertTrue(page(reader.getWebView()), link.find());
		try (InputStream in = reader.getContentResolver().openInputStream(Uri.parse(link.group(1))))
		{
			assertEquals("ding", IOUtils.toString(in, "UTF-8"));
		}
	}

	@Test
	public void anEncryptedBookDoesNotOpenWithoutALicenceKey() throws Exception
	{
		// encryption.xml lists page1.xhtml as encrypted, though its bytes stay plain.
		rewrite("ltr", "META-INF/encryption.xml", "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\">"
				+ "<enc:EncryptedData><enc:CipherData><enc:CipherReference URI=\"OEBPS/page1.xhtml\"/></enc:CipherData></enc:EncryptedData></encryption>");

		// Signed out, the encrypted book is refused with a sign-in alert, and the alert's neutral
		// button finishes the reader.
		ContentViewActivity signedOut = open(0, true);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(signedOut.getString(R.string.user_sign_in_encrypt), shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(signedOut::isFinishing);

		TestSupport.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		ContentViewActivity reader = open(0, true);
		// Signed in, the reader shows a dialog first. Once it closes, no key is stored for
		// fixed-book, no book is loaded and no page is shown.
		Dialog licenceProgress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !licenceProgress.isShowing());
		assertNull(LicenceKey.getLicenceKeyByAssetId("fixed-book"));
		assertNull(reader.getBook());
		assertEquals("", page(reader.getWebView()));
	}
}
