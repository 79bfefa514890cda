/*
 * Lets a person see the app run on its own, against either the catalogue folder named by the
 * catalogue system property or the sample written to target/catalogue. The server starts first and
 * is stopped in finally. The launcher activity is then driven by hand through the main looper.
 * What it shows is reported twice: as text through printTexts and as a PNG picture.
 */
package za.co.lannelor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;

/**
 * Not a test: the README's start command runs it (mvn test -Dtest=StartApp). It starts the platform
 * stand-in on a catalogue folder, starts the launcher TabMain in Robolectric, lets the splash pass,
 * prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// -Dcatalogue=<folder> swaps in another catalogue; without it the sample is rewritten on
		// each run.
		String catalogue = System.getProperty("catalogue");
		File folder = catalogue != null ? new File(catalogue) : SampleCatalogue.write(new File("target/catalogue"));
		PlatformServer server = PlatformServer.start(folder, 18080);
		try
		{
			TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
			// 80 rounds advance the main looper 100 ms each, 8 seconds of app time. The 50 ms
			// sleeps give background threads about 4 real seconds to finish.
			for (int i = 0; i < 80; i++)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			View screen = tabMain.getWindow().getDecorView();
			System.out.println("On screen:");
			printTexts(screen);
			// Bitmap.createBitmap rejects a zero width or height, so this relies on the decor view
			// having been laid out.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png"))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		}
		finally
		{
			// Stopping in finally frees port 18080 even when the activity fails.
			server.stop();
		}
	}

	/**
	 * Walks depth-first, each parent before its children. A view that is not VISIBLE is skipped
	 * along with its whole subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
