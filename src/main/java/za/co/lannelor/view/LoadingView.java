/*
 * Decodes a raw GIF resource into a Movie and then redraws it frame by frame. Each onDraw picks
 * the frame from the time since the first draw and requests the next frame at once. Until
 * setGIFResource is called, the view measures like a plain View and draws nothing.
 */
package za.co.lannelor.view;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF resource in a loop, sized to the GIF.
 */
public class LoadingView extends View {
	private Movie mMovie;
	/**
	 * Zero means not started; set on the first draw.
	 */
	private long mMovieStart;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie only draws on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setGIFResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
		}
		// A new GIF may have a different size, so the view is measured again.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			// Ignores the measure specs, so the view takes the GIF's own size whatever the parent
			// offers.
			setMeasuredDimension(mMovie.width(), mMovie.height());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		// Elapsed time modulo the duration loops the animation: 2500 ms into a 1000 ms GIF shows
		// the frame at 500 ms. A duration of 0 always shows time 0.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
		mMovie.draw(canvas, 0, 0);
		// Schedules the next draw at once, so the view keeps redrawing for as long as it is shown.
		invalidate();
	}
}
