package za.co.lannelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import standin.PlatformServer;
import za.co.lannelor.dialogs.SignInDlg;

/** What the tests share: the platform stand-in on the sample catalogue, waiting for the app's tasks, signing in. */
public class TestSupport
{
	public static PlatformServer startServer() throws Exception
	{
		// Port 18080 is fixed, so each test must stop its server before the next one starts.
		return PlatformServer.start(SampleCatalogue.write(new File("target/test-catalogue")), 18080);
	}

	/** Runs the main looper (and so the app's AsyncTask results and timers) until done says so. */
	public static void waitFor(BooleanSupplier done)
	{
		// Allows up to 400 × 50 ms = 20 s of looper time, plus 10 s of real sleep for worker
		// threads.
		for (int i = 0; i < 400; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is checked only after the looper has run, so waitFor(() -> true) runs
			// the looper exactly once.
			if (done.getAsBoolean())
			{
				return;
			}
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Fills the app's own sign-in dialog and presses OK, as a user would. */
	public static SignInDlg signIn(Activity activity, String user, String password)
	{
		// The cast assumes userSignIn showed a SignInDlg as the latest dialog.
		LannelorApplication.getInstance().getUserManager().userSignIn(activity);
		SignInDlg dialog = (SignInDlg) ShadowDialog.getLatestDialog();
		dialog.getUserName().setText(user);
		dialog.getUserPassword().setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	public static void signIn(Activity activity)
	{
		signIn(activity, SampleCatalogue.USER, SampleCatalogue.PASSWORD);
		// The OK press only starts the sign-in; this waits until it succeeds or times out.
		waitFor(() -> LannelorApplication.getInstance().getUserManager().isUserSignedIn());
	}
}
