package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * A small AsyncTask look-alike: each execute runs doInBackground at once on the shared thread pool,
 * rather than queueing behind the app's other tasks, and hands the result to onPostExecute on the
 * UI thread.
 */
public abstract class LannelorAsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final void execute(final Params... params) {
		// Bound to the main looper, so execute may be called from any thread and onPostExecute
		// still runs on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// An exception thrown here is not caught, so onPostExecute is never called for
				// that run; there is no way to cancel.
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
