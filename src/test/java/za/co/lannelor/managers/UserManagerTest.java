/*
 * Exercises UserManager's account flows against a local PlatformServer: signing in through the
 * menu and the sign-in dialog, blank and failed sign-ins, signing out, requesting a new password,
 * the account dialogs, entitlement checks, and how products are stored and validated. startStore
 * writes the sample catalogue and edits it so the sample user is entitled to paid-book and
 * audio-book is priced. It then starts the server before the activity is built. watchTasks, settle
 * and product are package-visible because HighlightSyncTest uses them too. watchTasks counts the
 * app's AsyncTasks and settle waits for that count and the main looper, so tests settle before
 * reading state.
 */
package za.co.lannelor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.SampleCatalogue;
import za.co.lannelor.TestSupport;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.ForgotPasswordDlg;
import za.co.lannelor.dialogs.ManageAccountDlg;
import za.co.lannelor.dialogs.RegisterDlg;
import za.co.lannelor.dialogs.SignInDlg;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.Product;
import za.co.lannelor.tajweedquran.R;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest
{
	private PlatformServer server;
	private LannelorMainActivity main;
	private UserManager users;

	@Before
	public void startStore() throws Exception
	{
		// The sample user, entitled to the priced book; the audio book is priced here, and not theirs.
		File catalogue = SampleCatalogue.write(new File("target/accounts-catalogue"));
		// The edits act on the file text: the empty entitled list becomes ["paid-book"], and the
		// first android_paid:false after "audio-book" with no } between them, so inside
		// audio-book's object, becomes true; $1 restores everything matched before false.
		File json = new File(catalogue, "catalogue.json");
		Files.writeString(json.toPath(), Files.readString(json.toPath()).replace("\"entitled\":[]", "\"entitled\":[\"paid-book\"]")
				.replaceFirst("(\"audio-book\"[^}]*\"android_paid\":)false", "$1true"));
		server = PlatformServer.start(catalogue, 18080);
		watchTasks();
		// Built after watchTasks so the tasks the activity starts are counted.
		main = (LannelorMainActivity) Robolectric.buildActivity(TabMain.class).setup().get().getCurrentActivity();
		users = LannelorApplication.getInstance().getUserManager();
	}

	@After
	public void stopServer()
	{
		// server stays null when startStore fails before starting it, and @After still runs.
		if (server != null)
		{
			server.stop();
		}
	}

	/**
	 * Shared by every test and by HighlightSyncTest; it is zero only once all counted tasks have
	 * finished.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	/** Counts the app's AsyncTasks from here on, so that settle() can wait for them. */
	static void watchTasks()
	{
		// Each task the app submits is counted on submission, before it reaches a thread, so
		// settle cannot see zero while it is still queued.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			// The task runs on the real thread pool, leaving the test thread free to poll while it
			// works.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try
				{
					task.run();
				}
				finally
				{
					// In finally so a task that throws still lowers the count; otherwise settle
					// would not see zero.
					running.decrementAndGet();
				}
			});
		});
	}

	/** Waits until the app's tasks and the messages they posted are done. */
	static void settle()
	{
		// Both are checked because an AsyncTask's background part can be done while its result is
		// still posted to the main looper, waiting to run.
		TestSupport.waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static String latestAlertMessage()
	{
		// String.valueOf turns a null message into "null", so a comparison with expected text
		// fails instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void signInFromTheMenuStoresTheUserOpensTheirDatabaseAndFetchesEntitlements()
	{
		shadowOf(main).clickMenuItem(R.id.sign_in);
		SignInDlg dialog = (SignInDlg) ShadowDialog.getLatestDialog();
		dialog.getUserName().setText(SampleCatalogue.USER);
		dialog.getUserPassword().setText(SampleCatalogue.PASSWORD);
		// Pressing the positive button sends the sign-in; settle waits for it and for the
		// entitlement fetch it leads to.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertTrue(users.isUserSignedIn());
		assertEquals(SampleCatalogue.USER_ID, users.getUserId());
		assertEquals(SampleCatalogue.USER, users.getUserName());
		assertNotNull(LannelorApplication.getInstance().getUserDatabaseHelper());
		// A checksum is stored under the signed-in user's id and its public key can be read back.
		assertNotNull(ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(SampleCatalogue.USER_ID)));
		assertEquals(Arrays.asList("paid-book"), users.getEntitledProductIds());
		// The entitlements are also kept in settings, as a JSON array string.
		assertEquals("[\"paid-book\"]", LannelorApplication.getInstance().getSettings().getString("entitled_product_ids", null));
	}

	@Test
	public void signInKeepsThePasswordOutOfTheRequestURL()
	{
		TestSupport.signIn(main);
		// The recorded request URIs include path and query; the sign-in must have gone to
		// AuthenticateUser.
		assertTrue(server.requests().stream().anyMatch(uri -> uri.startsWith("/api/AuthenticateUser?")));
		// The password appears in none of the recorded URIs.
		assertFalse(server.requests().toString().contains(SampleCatalogue.PASSWORD));
	}

	@Test
	public void blankFieldsAskAgainAndAWrongPasswordSignsNobodyIn()
	{
		SignInDlg first = TestSupport.signIn(main, "", "");
		settle();
		assertEquals(main.getString(R.string.alert_dialog_cannot_signin_missing_info), latestAlertMessage());
		// The neutral button of the missing-information alert reopens sign-in with a new dialog,
		// which assertNotSame confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		SignInDlg again = (SignInDlg) ShadowDialog.getLatestDialog();
		assertNotSame(first, again);

		again.getUserName().setText(SampleCatalogue.USER);
		again.getUserPassword().setText("wrong");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String unsuccessful = main.getString(R.string.alert_dialog_sign_in_unsuccessful);
		// Polls until the unsuccessful alert is the latest one, then checks that nobody is signed
		// in.
		TestSupport.waitFor(() -> unsuccessful.equals(latestAlertMessage()));
		assertFalse(users.isUserSignedIn());
		// 0 is the user id when nobody is signed in, as the sign-out test also shows.
		assertEquals(0, users.getUserId());
		assertNull(LannelorApplication.getInstance().getUserDatabaseHelper());
	}

	@Test
	public void signOutFromTheMenuForgetsTheUserAndTellsTheScreens()
	{
		TestSupport.signIn(main);
		settle();
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.lannelor.user.signin.complete");
		filter.addAction("com.lannelor.library.signin.complete");
		// Registered after sign-in has settled, so only broadcasts sent by the sign-out are
		// recorded.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent.getAction());
			}
		}, filter);

		// With a user signed in, the sign_in menu item signs out.
		shadowOf(main).clickMenuItem(R.id.sign_in);
		settle();

		assertNull(users.getAuthToken());
		assertEquals(0, users.getUserId());
		assertNull(LannelorApplication.getInstance().getUserDatabaseHelper());
		assertTrue(users.getEntitledProductIds().isEmpty());
		// containsAll checks only that both actions arrived, not their order or whether others
		// came too.
		assertTrue(heard.containsAll(Arrays.asList("com.lannelor.user.signin.complete", "com.lannelor.library.signin.complete")));
	}

	@Test
	public void forgotPasswordToastsWhetherANewPasswordWasSent()
	{
		requestNewPassword("reader@example.org");
		assertEquals("New password has been emailed to you.", ShadowToast.getTextOfLatestToast());
		requestNewPassword("nobody@example.org");
		assertEquals("Unable to send new password, check network connection.", ShadowToast.getTextOfLatestToast());
	}

	private void requestNewPassword(String email)
	{
		// Clearing old toasts makes the wait below see only this request's toast; otherwise the
		// second request would match the first one's at once.
		ShadowToast.reset();
		users.userSignIn(main);
		SignInDlg dialog = (SignInDlg) ShadowDialog.getLatestDialog();
		// The forgot-password link is found by its text in the dialog's view tree.
		withText(dialog.getWindow().getDecorView(), main.getString(R.string.sign_in_dlg_forgot_password)).performClick();
		settle();
		ForgotPasswordDlg forgot = (ForgotPasswordDlg) ShadowDialog.getLatestDialog();
		forgot.getUserEmailAddress().setText(email);
		forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Depth-first search for the first TextView, buttons included, whose text equals text exactly;
	 * null when none matches, so a caller clicking the result throws.
	 */
	private static View withText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return view;
		}
		// The loop condition skips views that are not groups, which have no children to search.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The callers compare the passwords and see the change request, as the dialogs ask them to. */
	@Test
	public void theAccountDialogsHandTheConfirmationAndTheChangeRequestToTheCaller()
	{
		RegisterDlg register = new RegisterDlg(main);
		register.show();
		assertEquals(main.getString(R.string.register_dlg_confirm_password), register.getUserConfirmPassword().getHint().toString());
		ManageAccountDlg account = new ManageAccountDlg(main);
		account.show();
		// Clicking the change-password text ticks update password and shows the confirm field.
		withText(account.getWindow().getDecorView(), "Change your Password").performClick();
		assertTrue(account.getUpdatePassword().isChecked());
		assertTrue(account.getUserConfirmPassword().isShown());
	}

	@Test
	public void verifyEntitlementTellsTheDelegates()
	{
		TestSupport.signIn(main);
		// Synchronized because the answers may be added on another thread while the test thread
		// polls its size.
		List<String> answers = Collections.synchronizedList(new ArrayList<>());
		// main stops being a delegate for this test; the lambda records product name, entitled and
		// checked for each answer.
		users.removeUserManagerDelegate(main);
		users.addUserManagerDelegate((product, entitled, checked) -> answers.add(product.getName() + " " + entitled + " " + checked));

		// Each wait lets one answer in before the next request, so the list's order matches the
		// calls.
		users.verifyEntitlement(product(5, "paid-book", false));
		TestSupport.waitFor(() -> answers.size() == 1);
		users.verifyEntitlement(product(1, "fixed-book", false));
		TestSupport.waitFor(() -> answers.size() == 2);

		// paid-book is entitled for the sample user and fixed-book is not; both answers come back
		// checked.
		assertEquals(Arrays.asList("paid-book true true", "fixed-book false true"), answers);
	}

	@Test
	public void signInRecordsTheDownloadsAndTheStoreValidatesTheFreeAndEntitledOnes()
	{
		// Stored unsynced before sign-in, so the sign-in can record and validate them.
		Product.addProduct(product(1, "fixed-book", false));
		Product.addProduct(product(5, "paid-book", false));
		Product.addProduct(product(4, "audio-book", false));

		TestSupport.signIn(main);
		settle();

		// Only audio-book, priced and not entitled after the catalogue edit, is still unsynced;
		// the free and the entitled book were validated.
		assertEquals(1, Product.findUnsyncedProducts().size());
		assertEquals("audio-book", Product.findUnsyncedProducts().get(0).getName());
	}

	@Test
	public void aSavedProductsFlagsComeBackSet()
	{
		Product saved = product(5, "paid-book", true);
		saved.setPaidProduct(true);
		saved.setDoublePageModeOnFirstPage(true);
		Product.addProduct(saved);

		// All three lookups, from the full list, by int id and by product id, must return every
		// flag set.
		for (Product back : Arrays.asList(Product.findAllProducts().get(0), Product.findProductById(5), Product.findProductByProductId("paid-book")))
		{
			assertTrue(back.isPaidProduct() && back.isAppSiteSynced() && back.isDoublePageModeOnFirstPage());
		}
	}

	/**
	 * Builds an unsaved Product with only id, name and the app-site synced flag; callers store it
	 * with Product.addProduct or pass it on directly.
	 */
	static Product product(int id, String name, boolean synced)
	{
		Product product = new Product();
		product.setId(id);
		product.setName(name);
		product.setAppSiteSynced(synced);
		return product;
	}
}
