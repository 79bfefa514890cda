/*
 * Handles pinch gestures on the activity's web-view content, which can be zoomed only in
 * landscape. In portrait `onScale` returns false, so the detector keeps accumulating the factor
 * and no scaling is applied. In landscape each scale step asks the activity to scale content.
 * Shortly after, a posted task moves the holder back to the origin and scrolls the scroll holder
 * to the pinch focus when the holder is wider than the display. `onScaleEnd` repeats that reset
 * after a longer delay.
 */
package net.nightwhistler.pageturner.view;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.Display;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import za.co.lannelor.activities.ContentViewActivity;

public class WebViewScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private ContentViewActivity activity;

    public WebViewScaleGestureDetector(ContentViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {

        boolean onScaleResponse = true;

        int iOrientation = this.activity.getResources().getConfiguration().orientation;

        if(iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            onScaleResponse = false;
        } else {

            // Orientations other than portrait or landscape skip scaling here but still post the
            // reset and return true.
            if(iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.scaleContent(detector.getScaleFactor());
            }

            // The handler is bound to the looper of the thread delivering the gesture, so the task
            // runs on that same thread.
            Handler handler = new Handler();
            // Shortly after scaling, reset the holder position and scroll to the focus point.
            handler.postDelayed(new Runnable() {
                public void run() {

                    FrameLayout.LayoutParams paramsHolder = (FrameLayout.LayoutParams)activity.getWebViewHolder().getLayoutParams();
                    // If the holder width is a layout constant such as MATCH_PARENT (-1), it never
                    // exceeds the device width and no scroll happens.
                    int width = paramsHolder.width;

                    Display mDisplay = activity.getWindowManager().getDefaultDisplay();
                    int deviceWidth = mDisplay.getWidth();

                    activity.getWebViewHolder().setX(0);
                    activity.getWebViewHolder().setY(0);

                    //If content is large than screen size, scroll the content.
                    if(width > deviceWidth) {
                        // The focus point is read when the task runs, not when it was posted, so
                        // it reflects the detector's state at that moment.
                        activity.getWebViewScrollHolder().scrollTo((int) detector.getFocusX(),
                                (int) detector.getFocusY());
                    }
                }
            }, 5);
        }

        return onScaleResponse;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // This defers to the base listener, which accepts the gesture so scaling can begin.
        return super.onScaleBegin(detector);
    }


    public void onScaleEnd(final ScaleGestureDetector detector) {
        super.onScaleEnd(detector);

        int iOrientation = this.activity.getResources().getConfiguration().orientation;

        // Only a landscape pinch gets the final reset, posted 100 ms later so it runs after the
        // last 5 ms reset from `onScale`.
        if(iOrientation == Configuration.ORIENTATION_LANDSCAPE) {

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {

                    FrameLayout.LayoutParams paramsHolder = (FrameLayout.LayoutParams)activity.getWebViewHolder().getLayoutParams();
                    int width = paramsHolder.width;

                    Display mDisplay = activity.getWindowManager().getDefaultDisplay();
                    int deviceWidth = mDisplay.getWidth();

                    activity.getWebViewHolder().setX(0);
                    activity.getWebViewHolder().setY(0);

                    //If content is large than screen size, scroll the content.
                    if(width > deviceWidth) {
                        activity.getWebViewScrollHolder().scrollTo((int) detector.getFocusX(),
                                (int) detector.getFocusY());
                    }

                }
            }, 100);
        }
    }
}
