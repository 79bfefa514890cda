/*
 * Drives ReadingActivity under Robolectric on a two-chapter ePub written into a temporary folder,
 * with a local platform server started before and stopped after each test. Each test builds the
 * activity from the same intent the Library uses. Most tests then wait until the text view shows
 * "Chapter 1" and work the reader through its options menu, dialogs or touch events. They check
 * the shown text and its spans, the stored highlight rows or the licence record. The encrypted
 * case does not wait for the chapter; it waits for the progress dialog to close.
 */
package net.nightwhistler.pageturner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.pageturner.activity.ReadingActivity;
import net.nightwhistler.pageturner.view.bookview.BookView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.PlatformServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.SampleCatalogue;
import za.co.lannelor.TestSupport;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.LannelorProgressDialog;

/** The reflowable reader on a two-chapter ePub, started as the Library starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest
{
	// ReadingFragment's options menu items
	private static final int MENU_CONTENTS = 1;
	private static final int MENU_SEARCH = 2;

	/**
	 * Each test gets a fresh folder that is deleted after it, so the ePub written in setUp never
	 * carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PlatformServer server;
	private File epub;

	@Before
	public void setUp() throws Exception
	{
		// The server is running before any activity is built; tearDown stops it after every test.
		server = TestSupport.startServer();
		epub = folder.newFile("reflow-book.epub");
		// The two texts become the chapter bodies the tests look for: "patience" only in the
		// first, "mercy" only in the second.
		SampleCatalogue.epub(epub, false, "The first chapter speaks of patience", "The second chapter speaks of mercy");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Started as LannelorLibraryActivity.openEpub starts it for a book that is not fixed-layout. */
	private ReadingActivity open(boolean encrypted)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class);
		intent.setData(Uri.parse(epub.getAbsolutePath()));
		intent.putExtra("epub", new String(epub.getAbsolutePath()));
		intent.putExtra("productId", "reflow-book");
		// 2 is the same id the highlight test gives its Product row and later expects in the
		// highlight table's asset_id column.
		intent.putExtra("productIntId", 2);
		intent.putExtra("title", "Reflowable Book");
		intent.putExtra("encrypted", encrypted);
		// setup() runs create, start, postCreate, resume and visible, so the activity is in front
		// when returned, though its chapter may still be loading.
		return Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
	}

	private static BookView.InnerView text(ReadingActivity activity)
	{
		// The BookView is the first child of the content frame, and its inner view is the text
		// view that holds the shown chapter.
		return ((BookView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getInnerView();
	}

	private static ReadingActivity opened(ReadingActivity activity)
	{
		// Every test that reads or touches the text starts from this state.
		TestSupport.waitFor(() -> text(activity).getText().toString().contains("Chapter 1"));
		return activity;
	}

	@Test
	public void showsTheFirstChapter()
	{
		ReadingActivity activity = opened(open(false));

		assertTrue(text(activity).getText().toString().contains("The first chapter speaks of patience"));
		// "mercy" occurs only in the second chapter, so its absence shows that the second chapter
		// was not shown along with the first.
		assertTrue(!text(activity).getText().toString().contains("mercy"));
	}

	@Test
	public void theContentsGoToAChapter()
	{
		ReadingActivity activity = opened(open(false));

		shadowOf(activity).clickMenuItem(MENU_CONTENTS);
		ListView toc = ShadowDialog.getLatestDialog().findViewById(R.id.asset_table_of_contents);
		// Position 1 is the second entry in the contents list, since 0 is the first chapter; the
		// click goes through the list's item click listener as a tap would.
		toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, 1);

		assertTrue(text(activity).getText().toString().contains("The second chapter speaks of mercy"));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void searchFindsAWordAndGoesToIt()
	{
		ReadingActivity activity = opened(open(false));

		shadowOf(activity).clickMenuItem(MENU_SEARCH);
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(query).getView()).setText("MERCY");
		query.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The results list is a new AlertDialog, so the wait ends once the latest dialog is no
		// longer the query dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != query);

		ShadowAlertDialog results = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, results.getItems().length);
		results.clickOnItem(0);

		Spanned shown = (Spanned) text(activity).getText();
		assertTrue(shown.toString().contains("The second chapter speaks of mercy"));
		int start = shown.toString().indexOf("mercy");
		// The search mark is taken as the last BackgroundColorSpan over the word, and it must
		// cover exactly its five letters, start to start + 5.
		BackgroundColorSpan[] marks = shown.getSpans(start, start + 5, BackgroundColorSpan.class);
		assertEquals(start, shown.getSpanStart(marks[marks.length - 1]));
		assertEquals(start + 5, shown.getSpanEnd(marks[marks.length - 1]));
	}

	/**
	 * Native graphics give real text measurement, so the Layout positions used below match where
	 * the word is drawn.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongPressedWordSavedAsAHighlightIsStoredForTheBookAndTheUser()
	{
		// The sign-in comes before the reader opens, so the saved highlight belongs to the user
		// whose id the test reads back from the highlight row.
		TestSupport.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		ReadingActivity activity = opened(open(false));
		// the row the Store keeps for a downloaded book
		Product product = new Product();
		product.setId(2);
		product.setName("reflow-book");
		product.setLabel("Reflowable Book");
		// The product row is added after the book opens but before the highlight is saved, which
		// is when the lookup by product id 2 needs it.
		Product.addProduct(product);

		BookView.InnerView view = text(activity);
		int start = view.getText().toString().indexOf("patience");
		Layout layout = view.getLayout();
		// x is the left padding plus the position of the third letter of "patience" (start + 2),
		// and y is 2 pixels below the top of that word's line, so the touch lands inside the word
		// rather than on its edge.
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start + 2);
		float y = view.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(start)) + 2;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second passes on the main looper between down and up, which makes the touch a long
		// press and brings up the QuickMenu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

		popupItem("Highlight").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.color1).performClick();
		// The condition is already true, so any effect here comes from waitFor itself rather than
		// from a state it waits on.
		TestSupport.waitFor(() -> true);

		List<LannelorHighlight> highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(2, false);
		assertEquals(1, highlights.size());
		assertEquals("patience", highlights.get(0).getContent());
		assertEquals(1, highlights.get(0).getLocation().getPage());
		assertEquals(start, highlights.get(0).getLocation().getStart());
		Cursor row = LannelorApplication.getInstance().getUserDatabaseHelper().executeQuery("select user_id, asset_id from highlight", null);
		row.moveToFirst();
		assertEquals(SampleCatalogue.USER_ID, row.getInt(0));
		assertEquals(2, row.getInt(1));
		// Exactly one ClickableSpan lies over the eight letters of "patience", so the saved
		// highlight is also applied to the shown text.
		assertEquals(1, ((Spanned) text(activity).getText()).getSpans(start, start + 8, ClickableSpan.class).length);
	}

	/** The QuickMenu's item with this title, from the windows on screen. */
	private static View popupItem(String title)
	{
		// The QuickMenu is a PopupWindow, which is a separate window outside the activity's view
		// tree, so every root view the window manager holds is searched.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
		{
			ArrayList<View> found = new ArrayList<>();
			WindowManagerGlobal.getInstance().getRootView(name).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty())
			{
				return found.get(0);
			}
		}
		// Failing with the title in the message makes a missing item show up as "no Highlight".
		throw new AssertionError("no " + title);
	}

	@Test
	public void anEncryptedBookDoesNotOpenWhenTheLicenceServerRefuses()
	{
		TestSupport.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		ReadingActivity activity = open(true);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof LannelorProgressDialog);
		// The encrypted path shows a LannelorProgressDialog first; the checks run only after it
		// has closed.
		TestSupport.waitFor(() -> !progress.isShowing());

		assertEquals("", text(activity).getText().toString());
		// No text is shown and no licence key is stored for the asset id.
		assertEquals(null, LicenceKey.getLicenceKeyByAssetId("reflow-book"));
	}
}
