/*
 * Checks that highlights, notes and bookmarks made as the reader makes them survive the app's sync
 * with a local platform server. Each test signs in and builds rows through the helper methods at
 * the end. It then syncs either by clicking the main activity's sync menu item or by calling
 * UserManager's per-book and download methods directly. Results are read back from the local
 * tables and, through onServer, from the notes service's item lists. settle, borrowed from
 * UserManagerTest, waits for the counted AsyncTasks and the main looper, so every sync step is
 * followed by it before anything is asserted.
 */
package za.co.lannelor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestSupport;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.User;
import za.co.lannelor.tajweedquran.R;

@RunWith(RobolectricTestRunner.class)
public class HighlightSyncTest
{
	private PlatformServer server;
	private LannelorMainActivity main;
	private UserManager users;

	@Before
	public void signIn() throws Exception
	{
		server = TestSupport.startServer();
		// Installed before the activity is built, so the AsyncTasks started while it sets up and
		// signs in are counted and settle waits for them.
		UserManagerTest.watchTasks();
		// The activity TabMain currently shows is the one the tests click menu items on and read
		// string resources from.
		main = (LannelorMainActivity) Robolectric.buildActivity(TabMain.class).setup().get().getCurrentActivity();
		users = LannelorApplication.getInstance().getUserManager();
		TestSupport.signIn(main);
		// Lets the sign-in's background work finish before the products are stored and any test
		// step runs.
		UserManagerTest.settle();
		// The two books as the library stores them once downloaded.
		Product.addProduct(UserManagerTest.product(1, "fixed-book", false));
		// Ids 1 and 2 are the productIntId values the helpers pass to Product.findProductById, and
		// the per-book sync calls pair id 2 with the name reflow-book.
		Product.addProduct(UserManagerTest.product(2, "reflow-book", false));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void aHighlightWithANoteAndABookmarkComeBackIntoAnEmptiedDatabase()
	{
		// Everything is uploaded by the first menu sync, then the local tables are wiped and the
		// second sync must bring it all back from the server.
		LannelorHighlight made = highlight(2, "patience");
		note(made, "Remember this");
		bookmark(2, 3);
		syncFromTheMenu();

		LannelorHighlight.clearTable();
		Note.clearTable();
		Location.clearTable();
		LannelorBookmark.clearTable();
		// Dropping the saved ETags makes the next download unconditional; with them kept, the next
		// test shows the sync comes back not modified and leaves the tables as they are, here
		// empty.
		LannelorApplication.getInstance().getSettings().edit().remove("GET_ALL_HIGHLIGHTS_ETAG").remove("GET_ALL_BOOKMARKS_ETAG").commit();
		syncFromTheMenu();

		// The id given when the highlight was added locally is the one the download restores, so
		// the row is found by it.
		LannelorHighlight back = LannelorHighlight.findLannelorHighlightById(made.getId());
		assertEquals("patience", back.getContent());
		assertEquals("patience", back.getLocation().getText());
		// The asset is reattached by id: 2 is reflow-book from signIn.
		assertEquals(2, back.getAsset().getId());
		assertEquals("Remember this", Note.findNotesByHighlightId(made.getId()).get(0).getContent());
		assertNotNull(LannelorBookmark.findBookmarkByProductPage(2, 3));
	}

	@Test
	public void aSecondSyncWithNothingChangedIsNotModifiedAndKeepsTheRows()
	{
		note(highlight(2, "patience"), "Remember this");
		bookmark(2, 3);
		syncFromTheMenu();
		// Read after the first sync so they can be compared with the tags after the second.
		String highlightsTag = LannelorApplication.getInstance().getSettings().getString("GET_ALL_HIGHLIGHTS_ETAG", null);
		String bookmarksTag = LannelorApplication.getInstance().getSettings().getString("GET_ALL_BOOKMARKS_ETAG", null);
		// Removed in the reader: the local row keeps the removal until the book's own sync, and a
		// download would bring the bookmark back.
		removeBookmark(2, 3);

		syncFromTheMenu();

		// Without this, two missing tags would compare equal and the checks below would pass
		// without any ETag being kept.
		assertNotNull(highlightsTag);
		assertEquals(highlightsTag, LannelorApplication.getInstance().getSettings().getString("GET_ALL_HIGHLIGHTS_ETAG", null));
		assertEquals(bookmarksTag, LannelorApplication.getInstance().getSettings().getString("GET_ALL_BOOKMARKS_ETAG", null));
		assertEquals(1, LannelorHighlight.findAllLannelorHighlights().size());
		assertEquals(1, Note.findAllNotes().size());
		// One row flagged deleted for product 2 shows the removal was neither overwritten by a
		// download nor purged by the menu sync.
		assertEquals(1, LannelorBookmark.findBookmarksForProductByDeleted(2, true).size());
	}

	@Test
	public void removingABookmarkInTheReaderDeletesItOnTheServer() throws Exception
	{
		bookmark(2, 3);
		// The per-book sync uploads the local bookmark, after which the service holds exactly one
		// item.
		users.syncAssetBookmarks("reflow-book", 2);
		UserManagerTest.settle();
		assertEquals(1, onServer("bookmarks").length());

		removeBookmark(2, 3);
		// After the removal, the same per-book sync deletes the bookmark on the service and drops
		// the local row flagged deleted.
		users.syncAssetBookmarks("reflow-book", 2);
		UserManagerTest.settle();
		assertEquals(0, onServer("bookmarks").length());
		assertTrue(LannelorBookmark.findBookmarksForProductByDeleted(2, true).isEmpty());

		// One removed before it was ever synced is not uploaded, as if live, by the menu's sync.
		bookmark(2, 5);
		removeBookmark(2, 5);
		syncFromTheMenu();
		assertEquals(0, onServer("bookmarks").length());
		// The removed, never-synced row is gone locally as well as absent from the service.
		assertNull(LannelorBookmark.findBookmarkByProductPage(2, 5));
	}

	@Test
	public void oneBooksSyncTouchesOnlyThatBook() throws Exception
	{
		// Book 1 gets a highlight and a bookmark that the sync for book 2 must leave alone, both
		// on the service and locally.
		LannelorHighlight other = highlight(1, "Page one");
		LannelorHighlight mine = highlight(2, "patience");
		Note noted = note(mine, "Remember this");
		bookmark(1, 1);
		bookmark(2, 1);

		users.syncAssetHighlights("reflow-book", 2);
		users.syncAssetBookmarks("reflow-book", 2);
		UserManagerTest.settle();

		// Only book 2's highlight was uploaded; ids keeps the service's order, so any extra item
		// fails the list comparison.
		assertEquals(Arrays.asList(mine.getId()), ids(onServer("highlights")));
		// The single bookmark on the service is book 2's, read through its asset object.
		assertEquals(2, onServer("bookmarks").getJSONObject(0).getJSONObject("asset").getInt("id"));
		assertEquals(1, onServer("bookmarks").length());
		// Book 1's local highlight is kept by a sync limited to book 2.
		assertNotNull(LannelorHighlight.findLannelorHighlightById(other.getId()));
		// The book's rows came back from the server as they were.
		assertEquals(noted.getCreatedDate(), Note.findNotesByHighlightId(mine.getId()).get(0).getCreatedDate());
		// Book 1's bookmark stays locally although it was never uploaded.
		assertNotNull(LannelorBookmark.findBookmarkByProductPage(1, 1));
		assertNotNull(LannelorBookmark.findBookmarkByProductPage(2, 1));
	}

	@Test
	public void aHighlightWhoseLocationIsNotStoredIsStillRemoved()
	{
		LannelorHighlight made = highlight(2, "patience");
		LannelorHighlight other = highlight(1, "Page one");
		// Deleting both Location rows first leaves highlights that point at locations the table no
		// longer has.
		Location.removeLocation(made.getLocation().getId());
		Location.removeLocation(other.getLocation().getId());

		// Both ways of removing are tried: one highlight by id, the other through
		// clearAssetRecords for product 1.
		LannelorHighlight.removeLannelorHighlight(made.getId());
		LannelorHighlight.clearAssetRecords(1);

		// Neither removal may stop at the missing location; the table must end empty.
		assertTrue(LannelorHighlight.findAllLannelorHighlights().isEmpty());
	}

	@Test
	public void aServerErrorOnTheDownloadKeepsTheLocalRows()
	{
		note(highlight(2, "patience"), "Remember this");
		bookmark(2, 3);
		// A token the notes service no longer knows: it answers 401.
		LannelorApplication.getInstance().getSettings().edit().putString("auth_token", "expired").commit();

		// The two downloads are called directly, so no upload runs before them and only their
		// failing answer is tested.
		users.getAllHighlights(main);
		users.getAllBookmarks(main);
		UserManagerTest.settle();

		// Reading the location text checks that the highlight's Location row also survived the
		// failed download, not just the highlight.
		assertEquals("patience", LannelorHighlight.findAllLannelorHighlights().get(0).getLocation().getText());
		assertEquals(1, Note.findAllNotes().size());
		assertNotNull(LannelorBookmark.findBookmarkByProductPage(2, 3));
	}

	@Test
	public void aHighlightWhoseDateTheAppCannotReadLosesNoOther() throws Exception
	{
		// Saved by another client, with its date in a form the app does not parse.
		toServer("highlights", "[{\"id\":\"elsewhere\",\"content\":\"mercy\",\"createdDate\":\"2014-03-05T10:15:30Z\",\"asset\":{\"name\":\"reflow-book\"}}]");
		LannelorHighlight mine = highlight(2, "patience");

		// The menu sync downloads the other client's item alongside the local highlight, which
		// must not be lost over that item's date.
		syncFromTheMenu();
		assertNotNull(LannelorHighlight.findLannelorHighlightById(mine.getId()));

		// The per-book sync for reflow-book, the asset the item names, must also keep the local
		// highlight.
		users.syncAssetHighlights("reflow-book", 2);
		UserManagerTest.settle();
		assertNotNull(LannelorHighlight.findLannelorHighlightById(mine.getId()));
	}

	private void syncFromTheMenu()
	{
		// The same menu item a user taps; settle then waits for the whole sync to finish before
		// the caller asserts.
		shadowOf(main).clickMenuItem(R.id.sync_highlights);
		UserManagerTest.settle();
	}

	/** As the reader saves a highlighted selection (SelectableTextView.addHighlight). */
	private static LannelorHighlight highlight(int productIntId, String text)
	{
		// The selection starts at offset 4 and ends after the text, so "patience" (8 characters)
		// spans 4 to 12 on page 1 of page1.xhtml.
		Location location = new Location();
		location.setFile("page1.xhtml");
		location.setText(text);
		location.setPreText("");
		location.setPostText("");
		location.setStart(4);
		location.setEnd(4 + text.length());
		location.setPosition("");
		location.setPage(1);
		LannelorHighlight highlight = new LannelorHighlight();
		highlight.setContent(text);
		highlight.setCreatedDate(new Date());
		highlight.setUpdatedDate(new Date());
		// The Location is stored first and the stored one is attached to the highlight.
		highlight.setLocation(Location.addLocation(location));
		highlight.setCreatedBy(new User());
		highlight.setColor("yellow");
		highlight.setVersion(1);
		// productIntId must be one of the ids stored in signIn, 1 or 2.
		highlight.setAsset(Product.findProductById(productIntId));
		return LannelorHighlight.addLannelorHighlight(highlight, true);
	}

	/** As the reader adds a note to a highlight. */
	private static Note note(LannelorHighlight highlight, String text)
	{
		Note note = new Note();
		note.setContent(text);
		note.setCreatedDate(new Date());
		note.setUpdatedDate(new Date());
		note.setHighlight(highlight);
		note.setCreatedBy(new User());
		note.setVersion(1);
		// The stored note is returned so a test can compare its created date after a sync.
		return Note.addNote(note, true);
	}

	/** As the reader's bookmark button adds one (ContentViewActivity.toggleBookmark). */
	private static void bookmark(int productIntId, int page)
	{
		LannelorBookmark bookmark = new LannelorBookmark();
		bookmark.setAsset(Product.findProductById(productIntId));
		bookmark.setCreatedBy(new User());
		bookmark.setPage(page);
		bookmark.setCreatedDate(new Date());
		bookmark.setUpdatedDate(new Date());
		bookmark.setFile("");
		bookmark.setVersion(1);
		bookmark.setChapter(0);
		LannelorBookmark.addBookmark(bookmark);
	}

	/** As the reader's bookmark button removes one. */
	private static void removeBookmark(int productIntId, int page)
	{
		// If no bookmark is stored for that product and page, the lookup gives null and the next
		// line throws.
		LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId, page);
		// Only the deleted flag is set and saved; the row stays until a sync deals with it, as the
		// tests check.
		bookmark.setDeleted(true);
		LannelorBookmark.updateLannelorBookmark(bookmark);
	}

	/** The signed-in user's highlights or bookmarks as the notes service holds them. */
	private JSONArray onServer(String kind) throws Exception
	{
		// Built as in toServer: the endpoint and application id from string resources, then
		// /applications/<id>/<kind>/, where kind is "highlights" or "bookmarks".
		URL url = new URL(main.getString(R.string.notesApiEndpoint) + "/applications/" + main.getString(R.string.applicationId) + "/" + kind + "/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The signed-in user's token, so the service lists that user's items.
		connection.setRequestProperty("Token", users.getAuthToken());
		try (InputStream in = connection.getInputStream())
		{
			// The body is a JSON object whose items array holds the entries; an error status makes
			// getInputStream throw, failing the test.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
		}
	}

	/** Adds items to the signed-in user's highlights or bookmarks on the notes service. */
	private void toServer(String kind, String items) throws Exception
	{
		URL url = new URL(main.getString(R.string.notesApiEndpoint) + "/applications/" + main.getString(R.string.applicationId) + "/" + kind + "/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Token", users.getAuthToken());
		connection.getOutputStream().write(items.getBytes(StandardCharsets.UTF_8));
		// Reading the response code completes the request; anything but 200 fails the test before
		// the sync under test runs.
		assertEquals(200, connection.getResponseCode());
	}

	private static List<String> ids(JSONArray items) throws Exception
	{
		List<String> ids = new ArrayList<>();
		// Keeps the service's order, so comparing with a list checks order and count too.
		for (int i = 0; i < items.length(); i++)
		{
			ids.add(items.getJSONObject(i).getString("id"));
		}
		return ids;
	}
}
