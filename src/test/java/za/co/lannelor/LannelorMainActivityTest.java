/*
 * Exercises the Store tab hosted in TabMain under Robolectric, against a local platform server
 * started once for the class on port 18080. The server serves a catalogue written to
 * target/store-catalogue with 35 free items added. Most tests open the Store through TabMain and
 * wait for its grid to fill. They then tap cells, menu items and the detail button, checking
 * titles, detail fields, files under Downloads/PDFs, Product rows, toasts and broadcasts.
 * Byte-level download behaviour uses a separate JDK HttpServer whose body after the first 4000
 * bytes can be held back by a latch. Other tests build LannelorMainActivity directly to drive its
 * lifecycle. One test stops the shared server and restarts it in a finally block, so later tests
 * still find it.
 */
package za.co.lannelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.nightwhistler.pageturner.activity.ReadingActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;
import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.MediaPlayerActivity;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.billing.Consts;
import za.co.lannelor.billing.ResponseHandler;
import za.co.lannelor.downloaders.LannelorPDFFilesDownloader;
import za.co.lannelor.domain.Product;
import za.co.lannelor.tajweedquran.R;

/** The Store tab as TabMain hosts it, against the platform stand-in on the sample catalogue and 35 more items. */
@RunWith(RobolectricTestRunner.class)
public class LannelorMainActivityTest
{
	/**
	 * Shared by every test; anUnreachableServerShowsTheCachedList replaces it with a new server on
	 * the same directory and port.
	 */
	private static PlatformServer server;
	private static File dir;
	private TabMain tabMain;
	private LannelorMainActivity store;

	@BeforeClass
	public static void startServer() throws Exception
	{
		dir = SampleCatalogue.write(new File("target/store-catalogue"));
		File json = new File(dir, "catalogue.json");
		StringBuilder extras = new StringBuilder();
		// Ids 6 to 40 give 35 free items, all reusing pdf-book.pdf and jacket.png; with the five
		// sample items the catalogue holds 40 items.
		for (int i = 6; i <= 40; i++)
		{
			extras.append(",{\"id\":" + i + ",\"productId\":\"extra-" + i + "\",\"title\":\"Extra " + i
					+ "\",\"file\":\"pdf-book.pdf\",\"jacket\":\"jacket.png\",\"properties\":{\"price\":\"0.00\",\"android_paid\":false}}");
		}
		// The first replace puts the extras just before the end of the product array; each entry
		// starts with its own comma, so it joins the list after the last sample item. The second
		// replace gives every paid item the iap_id that the purchase test's response refers to.
		String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)
				.replace("],\"collections\"", extras + "],\"collections\"")
				.replace("\"android_paid\":true", "\"android_paid\":true,\"iap_id\":\"paid_book\"");
		Files.write(json.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The fixed port lets the restart in anUnreachableServerShowsTheCachedList come back at
		// the same address.
		server = PlatformServer.start(dir, 18080);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	private void openStore()
	{
		tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
		// The Store is the activity of TabMain's shown tab, not an activity the test builds
		// itself.
		store = (LannelorMainActivity) tabMain.getCurrentActivity();
		// Both checks are needed: an adapter may be set before any cell has been laid out.
		TestSupport.waitFor(() -> store.getGridView().getAdapter() != null && store.getGridView().getChildCount() > 0);
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		// Titles come from the adapter, not from the views, so the count includes cells that are
		// not on screen.
		for (int i = 0; i < store.getGridView().getAdapter().getCount(); i++)
		{
			titles.add(((LannelorPDF) store.getGridView().getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private void tap(String title)
	{
		GridView grid = store.getGridView();
		int position = titles().indexOf(title);
		// The child index equals the adapter position only while the first cell is at the top of
		// the grid, which holds for the freshly opened Store these tests tap.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private TextView detail(int id)
	{
		return (TextView) store.findViewById(id);
	}

	private void download(String title, String productId)
	{
		tap(title);
		// The label check makes the helper fail on an item that was already downloaded, rather
		// than clicking View.
		assertEquals("Download", detail(R.id.detail_view_download_button).getText().toString());
		detail(R.id.detail_view_download_button).performClick();
		// The download counts as done once a Product row exists for the product id.
		TestSupport.waitFor(() -> Product.findProductByProductId(productId) != null);
	}

	private File downloads()
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads/PDFs");
	}

	@Test
	public void listsTheFirstPageOfTheCatalogueWithPrices()
	{
		openStore();

		List<String> titles = titles();
		// The first page holds 36 of the 40 items: the five sample items in catalogue order, then
		// Extra 6 onward.
		assertEquals(36, titles.size());
		assertEquals(List.of("Fixed Book", "Reflowable Book", "PDF Book", "Audio Book", "Priced Book", "Extra 6"), titles.subList(0, 6));
		GridView grid = store.getGridView();
		assertEquals("Free", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_price)).getText().toString());
		// Position 4 is Priced Book, the only paid item on this page; position 0 is free.
		assertEquals("$1.99", ((TextView) grid.getAdapter().getView(4, null, grid).findViewById(R.id.icon_price)).getText().toString());
		// On the default screen the last cell of the page is out of view, and the load-more button
		// stays gone.
		assertEquals(View.GONE, store.findViewById(R.id.loadmore).getVisibility());
	}

	/** A screen tall enough for the whole first page, so its last cell is in view without scrolling. */
	@Test
	@Config(qualifiers = "w360dp-h3000dp")
	public void loadMoreBringsTheNextPage()
	{
		openStore();
		// The button becomes visible only after the grid has laid out the page, so the test waits
		// for it rather than checking at once.
		TestSupport.waitFor(() -> store.findViewById(R.id.loadmore).getVisibility() == View.VISIBLE);

		store.findViewById(R.id.loadmore).performClick();
		TestSupport.waitFor(() -> titles().size() == 40);
		assertEquals("Extra 40", titles().get(39));
		// After the second page all 40 items are listed, and with no further page the button is
		// gone again.
		assertEquals(View.GONE, store.findViewById(R.id.loadmore).getVisibility());
	}

	@Test
	public void aCollectionFiltersTheList()
	{
		openStore();
		shadowOf((Activity) tabMain).clickMenuItem(R.id.collections);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 0 is not checked; entry 1 is the "Books" collection.
		assertEquals("Books", dialog.getListView().getAdapter().getItem(1).toString());

		shadowOf(dialog).clickOnItem(1);
		TestSupport.waitFor(() -> titles().size() == 3);
		// The filter keeps only the three book items, in catalogue order.
		assertEquals(List.of("Fixed Book", "Reflowable Book", "PDF Book"), titles());
	}

	@Test
	public void detailsShowTheItemsFieldsAndHideEmptyOnes()
	{
		openStore();
		tap("PDF Book");

		assertEquals("PDF Book", detail(R.id.detail_view_title).getText().toString());
		assertEquals("A. Writer", detail(R.id.detail_view_authors).getText().toString());
		assertEquals("About PDF Book", detail(R.id.detail_view_description).getText().toString());
		assertTrue(detail(R.id.detail_view_size).getText().toString().endsWith(" MB"));
		// PDF Book has no category, so both the value and its label are made invisible rather than
		// shown empty.
		assertEquals(View.INVISIBLE, detail(R.id.detail_view_category).getVisibility());
		assertEquals(View.INVISIBLE, detail(R.id.detail_view_category_label).getVisibility());
		assertEquals("Download", detail(R.id.detail_view_download_button).getText().toString());
	}

	@Test
	public void aFreeItemDownloadsAndIsRecorded()
	{
		openStore();
		List<String> completed = new ArrayList<>();
		// The receiver is registered before the download starts, so it cannot miss the completion
		// broadcast.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				completed.add(intent.getAction());
			}
		}, new IntentFilter("com.lannelor.download.complete"));

		download("Fixed Book", "fixed-book");
		TestSupport.waitFor(() -> !completed.isEmpty());

		// The ePub is unpacked into a folder named by its title, and the downloaded .epub is not
		// kept next to it.
		assertTrue(new File(downloads(), "Fixed Book/OEBPS/content.opf").isFile());
		assertFalse(new File(downloads(), "Fixed Book.epub").exists());
		assertTrue(LannelorApplication.getInstance().getUserManager().isUserDownload("fixed-book"));
		assertEquals("Fixed Book: download complete.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap("Fixed Book");
		// A downloaded item's button reads View instead of Download.
		assertEquals("View", detail(R.id.detail_view_download_button).getText().toString());
	}

	/** Billing answers unpaid: Buy and Restore purchases download nothing; only a completed purchase does. */
	@Test
	public void aPricedItemIsBoughtNotDownloaded()
	{
		openStore();
		shadowOf((Activity) tabMain).clickMenuItem(R.id.restore_purchases);
		assertEquals("Restoring purchases…", ShadowToast.getTextOfLatestToast());
		tap("Priced Book");
		assertEquals("Buy", detail(R.id.detail_view_download_button).getText().toString());
		detail(R.id.detail_view_download_button).performClick();
		// The entitlement check and the billing stand-in's answer arrive; no purchase follows them.
		int[] rounds = { 0 };
		TestSupport.waitFor(() -> ++rounds[0] > 40);

		assertNull(Product.findProductByProductId("paid-book"));
		// Neither a Product row nor a file shows that Buy alone downloads nothing.
		assertFalse(new File(downloads(), "Priced Book.epub").exists());

		// This is the answer of a completed purchase; its id ends with the iap_id added to the
		// catalogue, which ties it to Priced Book.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "za.co.lannelor.tajweedquran.nciap.paid_book", 0, null);
		// A completed purchase both writes the file and records the Product row, so the wait needs
		// both.
		TestSupport.waitFor(() -> new File(downloads(), "Priced Book.epub").isFile() && Product.findProductByProductId("paid-book") != null);
		assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The list saved by an earlier start, with its flags. With the network back, the details open
	 * and the Store comes back from the background (the Store itself, so that it is restarted).
	 */
	@Test
	public void offlineShowsTheCachedList()
	{
		openStore();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be put back; null means no network at all.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// A new Store is built directly while offline, so its list can only come from the copy
		// saved when openStore ran.
		ActivityController<LannelorMainActivity> offline = Robolectric.buildActivity(LannelorMainActivity.class).setup();
		store = offline.get();
		TestSupport.waitFor(() -> store.getGridView().getChildCount() > 0);
		assertEquals(36, titles().size());
		LannelorPDF cached = store.getPdfFiles().get(0);
		assertEquals("Fixed Book", cached.getTitle());
		// Flags such as search_enabled are kept in the saved copy, not only the titles.
		assertTrue(cached.isSearch_enabled());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		tap("Fixed Book");
		assertEquals("Fixed Book", detail(R.id.detail_view_title).getText().toString());
		// This runs the return-from-background path on the network again; with no assertion after
		// it, the test passes as long as nothing throws.
		offline.pause().stop().restart().resume();
	}

	/** With the server out of reach, the Store shows the list saved by an earlier start. */
	@Test
	public void anUnreachableServerShowsTheCachedList()
	{
		openStore();
		server.stop();
		try
		{
			store = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
			TestSupport.waitFor(() -> store.getGridView().getChildCount() > 0);
			assertEquals(36, titles().size());
		}
		finally
		{
			// Restarted in finally so later tests find the server even when an assertion above
			// fails.
			server = PlatformServer.start(dir, 18080);
		}
	}

	/** Serves body with 200 whatever range is asked, holding back all but its first 4000 bytes until gate opens. */
	private static HttpServer serve(byte[] body, CountDownLatch gate) throws IOException
	{
		// Port 0 lets the system choose a free port, which plainBook reads back into the asset
		// URL.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", exchange -> {
			// The status is always 200 with the full length, whatever Range header the request
			// carries.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, 4000);
			exchange.getResponseBody().flush();
			try
			{
				// The first 4000 bytes are already flushed, so the client sees a download in
				// progress while the handler waits here; a latch of 0 never blocks.
				gate.await();
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
			exchange.getResponseBody().write(body, 4000, body.length - 4000);
			exchange.close();
		});
		plain.start();
		return plain;
	}

	private static LannelorPDF plainBook(HttpServer plain, byte[] body)
	{
		LannelorPDF pdf = new LannelorPDF();
		pdf.setProduct_id("plain-book");
		pdf.setTitle("Plain Book");
		pdf.setAsset_url("http://127.0.0.1:" + plain.getAddress().getPort() + "/plain-book.pdf");
		// The expected size is the full body length, written as a string.
		pdf.setAsset_file_size(String.valueOf(body.length));
		return pdf;
	}

	@Test
	public void aResumedDownloadSentWholeReplacesThePartialFile() throws Exception
	{
		openStore();
		byte[] body = "0123456789".repeat(1000).getBytes(StandardCharsets.UTF_8);
		HttpServer plain = serve(body, new CountDownLatch(0));
		File file = new File(downloads(), "Plain Book.pdf");
		file.getParentFile().mkdirs();
		// A partial file holding the first 4000 bytes is in place, as if an earlier download had
		// stopped there.
		Files.write(file.toPath(), Arrays.copyOf(body, 4000));

		// The download resumes from byte 4000, but the server sends the whole 10000-byte body; the
		// file must end up equal to the body, not 4000 + 10000 = 14000 bytes.
		new LannelorPDFFilesDownloader(store, plainBook(plain, body), 4000).execute();
		TestSupport.waitFor(() -> Product.findProductByProductId("plain-book") != null);
		plain.stop(0);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aCancelledDownloadLeavesTheDownloadList() throws Exception
	{
		openStore();
		byte[] body = new byte[10000];
		// The closed latch keeps the transfer stopped after its first 4000 bytes, so the product
		// is still in the download list when cancel is called.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer plain = serve(body, gate);

		LannelorPDFFilesDownloader downloader = new LannelorPDFFilesDownloader(store, plainBook(plain, body), 0);
		downloader.execute();
		TestSupport.waitFor(() -> store.getDownloadList().contains("plain-book"));
		downloader.cancel(true);
		// Opening the latch lets the handler finish, so the server can be stopped.
		gate.countDown();
		TestSupport.waitFor(() -> !store.getDownloadList().contains("plain-book"));
		plain.stop(0);
		// A cancelled download records no Product row.
		assertNull(Product.findProductByProductId("plain-book"));
	}

	@Test
	public void itemsWithTheSameProductIdAreOneKey()
	{
		LannelorPDF first = new LannelorPDF();
		first.setProduct_id("Fixed-Book");
		LannelorPDF second = new LannelorPDF();
		second.setProduct_id("fixed-book");
		// Product ids that differ only in case make equal keys, so the set keeps one item.
		assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
	}

	/** A store shown again (as after a rotation): only the new screen's cells show a download's progress. */
	@Test
	public void onlyTheShownStoresCellsTakeTheDownloadProgress()
	{
		View[] bars = new View[2];
		for (int i = 0; i < 2; i++)
		{
			ActivityController<LannelorMainActivity> controller = Robolectric.buildActivity(LannelorMainActivity.class).setup();
			store = controller.get();
			TestSupport.waitFor(() -> store.getGridView().getChildCount() > 0);
			bars[i] = store.getGridView().getChildAt(0).findViewById(R.id.progress_bar_download_pdf);
			if (i == 0)
			{
				// The first Store is destroyed before the broadcast, as the old screen is after a
				// rotation.
				controller.pause().stop().destroy();
			}
		}
		// sendBroadcastSync delivers on this thread, so the visibilities can be checked straight
		// after; cell 0 is Fixed Book, the product the broadcast names.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent("com.lannelor.download.progress")
				.putExtra("com.lannelor.download.progress.product_id", "fixed-book").putExtra("com.lannelor.download.progress.percent", 50));
		assertEquals(View.INVISIBLE, bars[0].getVisibility());
		assertEquals(View.VISIBLE, bars[1].getVisibility());
	}

	/** The screen is kept on while the Store is in front only, and a closed Store hears no more broadcasts. */
	@Test
	public void theScreenLockAndTheReceiversFollowTheStoresLife()
	{
		ActivityController<LannelorMainActivity> controller = Robolectric.buildActivity(LannelorMainActivity.class).create();
		// The wake lock is taken at create, before start and resume.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		controller.start().resume();
		// Held while resumed, released on pause, and taken again on the next resume.
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());

		controller.pause().stop().destroy();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent(LannelorMainActivity.USER_SIGNIN_COMPLETE));
		// After destroy, the sign-in broadcast reaches no receiver, so the current page stays
		// null.
		assertNull(controller.get().getCurrentPage());
	}

	@Test
	public void openingADownloadedItemStartsItsViewer()
	{
		openStore();
		// The three arrays run in parallel: item i opens in viewer i, and extra i holds the path
		// of its downloaded file.
		String[][] items = { { "Fixed Book", "fixed-book" }, { "Reflowable Book", "reflow-book" }, { "PDF Book", "pdf-book" }, { "Audio Book", "audio-book" } };
		Class<?>[] viewers = { ContentViewActivity.class, ReadingActivity.class, ViewPDFCtrlActivity.class, MediaPlayerActivity.class };
		String[] files = { "epub", "epub", "pdfUrl", "mediaUrl" };
		for (int i = 0; i < items.length; i++)
		{
			download(items[i][0], items[i][1]);
			tap(items[i][0]);
			detail(R.id.detail_view_download_button).performClick();
			// The viewer is started through the tab host, so the intent is recorded on TabMain
			// rather than on the Store.
			Intent started = shadowOf((Activity) tabMain).getNextStartedActivity();
			assertNotNull(items[i][0], started);
			assertEquals(viewers[i].getName(), started.getComponent().getClassName());
			assertTrue(new File(started.getStringExtra(files[i])).exists());
		}
	}
}
