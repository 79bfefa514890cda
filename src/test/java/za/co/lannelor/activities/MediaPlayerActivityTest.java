/*
 * Plays a 2048-byte dummy MP3 that ShadowMediaPlayer is told lasts 10 s, through
 * MediaPlayerActivity started with the mediaUrl and mediaTitle extras. The test advances the main
 * looper by fixed times and checks the title, the timer text, the seek bar and the play/pause
 * label across play, pause and resume.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import za.co.lannelor.tajweedquran.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest
{
	@Test
	public void playsTheFileWithItsTitleAndTotalTimeAndPauseStopsTheProgress() throws Exception
	{
		// The file sits under the application's files directory, in the Downloads/PDFs folder.
		File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads/PDFs/Audio Book.mp3");
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), new byte[2048]);
		// Robolectric's player decodes nothing: it is told the file's length (10 s, ready at once).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new MediaInfo(10000, 0));
		Bundle bundle = new Bundle();
		bundle.putString("mediaUrl", audio.getAbsolutePath());
		bundle.putString("mediaTitle", "Audio Book");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtras(bundle);
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();

		// After 4500 ms of looper time the timer reads 0:04 of 0:10 and the bar 40, which is 4 of
		// 10 seconds as a percentage.
		idle(4500);
		assertEquals("Audio Book", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
		assertEquals("0:04 / 0:10", ((TextView) player.findViewById(R.id.timerDisplay)).getText().toString());
		SeekBar progress = (SeekBar) player.findViewById(R.id.songProgressBar);
		assertEquals(40, progress.getProgress());

		Button playPause = (Button) player.findViewById(R.id.playPauseButton);
		assertEquals(player.getString(R.string.media_pause), playPause.getText().toString());
		// Pausing, then 3 s more, leaves the bar and the timer where they were and switches the
		// label to play.
		playPause.performClick();
		idle(3000);
		assertEquals(40, progress.getProgress());
		assertEquals("0:04 / 0:10", ((TextView) player.findViewById(R.id.timerDisplay)).getText().toString());
		assertEquals(player.getString(R.string.play), playPause.getText().toString());

		// Resuming for 1 s moves the bar from 40 to 50, one more second of ten.
		playPause.performClick();
		idle(1000);
		assertEquals(50, progress.getProgress());
	}

	private static void idle(long millis)
	{
		// Runs the main-looper tasks that fall due within the given time while advancing the
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
