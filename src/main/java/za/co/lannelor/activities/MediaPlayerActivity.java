/*
 * onCreate reads the extras, wires the play/pause button and seek bar, and picks video or audio
 * playback by the file's extension. Both kinds report prepare and completion to this activity.
 * onPrepared stores the player that is ready in mediaPlayer, and the button, seek bar and timer
 * task all act through that field. mUpdateTimeTask keeps the display current only while playback
 * runs. stopPlayback cancels the timer and frees the player, and back and onDestroy both call it.
 */
package za.co.lannelor.activities;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.LANNELOR_CONSTANTS;
import za.co.lannelor.util.MediaUtilities;

/**
 * Plays a downloaded audio or video file (extras mediaUrl, a local path, and mediaTitle) with
 * play/pause, a seek bar and elapsed/total time. Video plays in a VideoView, audio in a
 * MediaPlayer of its own. Back stops the playback.
 */
public class MediaPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Null until onPrepared runs and again after stopPlayback, so the button and seek handlers
	 * check it before use.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The audio player belongs to this activity and is released in stopPlayback. For video the
	 * player belongs to the VideoView and is stopped through it.
	 */
	private MediaPlayer audioPlayer;
	private VideoView videoView;
	private boolean isVideo;
	private Button playPauseButton;
	private SeekBar songProgressBar;
	private TextView timerDisplay;
	private Handler mHandler = new Handler();
	private MediaUtilities utils = new MediaUtilities();

	/**
	 * Each tick redraws the time and progress, then posts itself again after 100 ms only while
	 * playing. The chain therefore ends by itself on pause or completion, and removeCallbacks ends
	 * it early.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			long totalDuration = mediaPlayer.getDuration();
			long currentDuration = mediaPlayer.getCurrentPosition();
			timerDisplay.setText(utils.milliSecondsToTimer(currentDuration) + " / " + utils.milliSecondsToTimer(totalDuration));
			songProgressBar.setProgress(utils.getProgressPercentage(currentDuration, totalDuration));
			if (mediaPlayer.isPlaying()) {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_player);

		String mediaUrl = getIntent().getStringExtra("mediaUrl");
		((TextView) findViewById(R.id.songTitle)).setText(getIntent().getStringExtra("mediaTitle"));
		playPauseButton = (Button) findViewById(R.id.playPauseButton);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		timerDisplay = (TextView) findViewById(R.id.timerDisplay);
		videoView = (VideoView) findViewById(R.id.videoContainer);

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before preparation there is nothing to start or pause, so a tap does nothing.
				if (mediaPlayer == null) {
					return;
				}
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playPauseButton.setText(R.string.play);
					// Removing the pending tick stops the updates while paused.
					mHandler.removeCallbacks(mUpdateTimeTask);
				} else {
					mediaPlayer.start();
					playPauseButton.setText(R.string.media_pause);
					// Posting the task restarts the chain of ticks that start() needs.
					mHandler.post(mUpdateTimeTask);
				}
			}
		});
		songProgressBar.setOnSeekBarChangeListener(this);

		// A path ending in "." plus the video asset type, in any case, plays as video; any other
		// path plays as audio.
		isVideo = StringUtils.endsWithIgnoreCase(mediaUrl, "." + LANNELOR_CONSTANTS.ASSET_TYPE_VIDEO);
		if (isVideo) {
			videoView.setVisibility(View.VISIBLE);
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setVideoPath(mediaUrl);
		} else {
			audioPlayer = new MediaPlayer();
			audioPlayer.setOnPreparedListener(this);
			audioPlayer.setOnCompletionListener(this);
			try {
				audioPlayer.setDataSource(mediaUrl);
				// prepareAsync returns at once, and onPrepared starts playback later. If
				// setDataSource throws, the error is only logged and nothing plays.
				audioPlayer.prepareAsync();
			} catch (IOException e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("MediaPlayerActivity", e.getMessage());
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Play/pause and seeking use the player only once it is prepared; for video it is the
		// VideoView's own player.
		mediaPlayer = mp;
		mediaPlayer.start();
		playPauseButton.setText(R.string.media_pause);
		mHandler.post(mUpdateTimeTask);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playPauseButton.setText(R.string.play);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Ticks stop while the thumb is dragged so they cannot move it under the finger.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer != null) {
			// The bar's progress is turned into a position from the duration. One tick is then
			// posted, and it keeps repeating only if the player is playing.
			mediaPlayer.seekTo(utils.progressToTimer(seekBar.getProgress(), mediaPlayer.getDuration()));
			mHandler.post(mUpdateTimeTask);
		}
	}

	@Override
	public void onBackPressed() {
		// Playback stops before the activity finishes. A second call from onDestroy does no harm,
		// because audioPlayer is already null by then.
		stopPlayback();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	private void stopPlayback() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (isVideo) {
			videoView.stopPlayback();
		} else if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		mediaPlayer = null;
	}
}
