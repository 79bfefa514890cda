/*
 * Shows one PDF item as a grid cell with its jacket image, caption, price label and download
 * progress bar. Setting a different item refreshes all four. While the cell is attached, one local
 * broadcast receiver handles two kinds of event. Download progress events are matched to the item
 * by product id, ignoring case, and redraw the progress bar. Entitlement updates redraw the price.
 * The caption appears only when no non-empty cached copy of the jacket image exists.
 */
package za.co.lannelor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.tajweedquran.R;

public class GridCellView extends LinearLayout {

	private LannelorPDF mLannelorPDF = null;
    private ProgressBar mDownloadProgressBar = null;

	public LannelorPDF getmLannelorPDF() {
		return mLannelorPDF;
	}

	public void setmLannelorPDF(LannelorPDF mLannelorPDF) {
		this.mLannelorPDF = mLannelorPDF;
	}
	
	private Context context;

	public GridCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
	}

	/**
	 * The receiver is registered with the application-wide broadcast manager only while the cell
	 * is in a window, so a cell of a closed screen is not kept by it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        // Unregistering first drops any registrations left from an earlier attach, so the two
        // filters below are not stacked on top of old ones.
        LocalBroadcastManager.getInstance(
                LannelorApplication.getInstance().getApplicationContext()).
                unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(
                LannelorApplication.getInstance().getApplicationContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter("com.lannelor.download.progress"));
        // The same receiver gets a second filter; onReceive tells the two events apart by action.
        LocalBroadcastManager.getInstance(
                LannelorApplication.getInstance().getApplicationContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter("com.lannelor.usermanager.entitlements_updated"));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(
                LannelorApplication.getInstance().getApplicationContext()).
                unregisterReceiver(mMessageReceiver);
	}
	
	public LannelorPDF getLannelorPDF() {
		return mLannelorPDF;
	}

	public void setLannelorPDF(LannelorPDF lannelorPDF) {
		// The comparison is by reference, so setting the same object again does nothing. The final
		// call resets the bar, because progress 0 hides it.
		if (lannelorPDF != mLannelorPDF) {
			mLannelorPDF = lannelorPDF;
			updateImage();
			updateCaption();
            updatePrice();
            updateDownloadProgress(0,true);
		}
	}

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lannelor.download.progress".equals(intent.getAction())){
                // A missing percent extra defaults to 0, which hides the bar. A missing size flag
                // defaults to true.
                if (mLannelorPDF!=null && intent.
                        getStringExtra("com.lannelor.download.progress.product_id").
                        equalsIgnoreCase(mLannelorPDF.getProduct_id()))
                    updateDownloadProgress(intent.getIntExtra(
                            "com.lannelor.download.progress.percent",0),
                            intent.getBooleanExtra("com.lannelor.download.progress.file.size",true));
            }else if ("com.lannelor.usermanager.entitlements_updated".equals(intent.getAction()))
                updatePrice();
        }
    };

	private void updateDownloadProgress(int progressPercent, boolean hasFileSize)
    {
        // The bar is looked up once and cached. It starts hidden, with a maximum of 100 so a
        // percent can be passed to it unchanged.
        if (mDownloadProgressBar==null)
        {
            mDownloadProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar_download_pdf);
            mDownloadProgressBar.setIndeterminate(false);
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
            mDownloadProgressBar.setMax(100);
        }
        // Only values strictly between 0 and 100 show the bar. For example, 45 with a known size
        // shows 45 of 100, while 0 and 100 hide it.
        if (progressPercent>0 && progressPercent<100) {
            // Without a known file size the bar switches to indeterminate until progress with a
            // size comes.
            if (hasFileSize) {
                mDownloadProgressBar.setIndeterminate(false);
                mDownloadProgressBar.setProgress(progressPercent);
            } else
                mDownloadProgressBar.setIndeterminate(true);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
        }else {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
        }

    }
    private void updatePrice(){
        try{
            TextView tvprice=(TextView)this.findViewById(R.id.icon_price);
            // The label shows only in store mode and when the cell's context is the main activity;
            // otherwise it is hidden.
            if (LannelorApplication.getInstance().isStore() && context instanceof LannelorMainActivity) {
                tvprice.setVisibility(View.VISIBLE);
                if (mLannelorPDF.isShowPrice()) {
                    // The price arrives as a string. For example, "1.99" shows "$1.99", "2" shows
                    // "$2.0" through Double.toString, and "0" shows the buy text.
                    double price=Double.valueOf(mLannelorPDF.getGoogle_price());
                    if (price>0)
                        tvprice.setText("$" + Double.toString(price));
                    else
                        tvprice.setText(R.string.price_buy);
                }
                else
                    tvprice.setText(R.string.price_free);
            }
            else tvprice.setVisibility(View.INVISIBLE);
        }catch(Exception e){
            // Any failure, such as a price that won't parse, is only logged, and the label keeps
            // its earlier text.
            Log.i("exception",e.getLocalizedMessage());
        }
    }
    private void updateImage() {
        LannelorImageView iv = (LannelorImageView) this.findViewById(R.id.icon_image);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.draw(new Canvas());
        // The cell passes itself to the image view along with both image addresses.
        iv.setImageUrl(mLannelorPDF.getJacket_image(), mLannelorPDF.getAsset_url(), this);
    }

	private void updateCaption() {
        File cachedImage;

            // cached copy of the jacket image, named after the last URL segment
            cachedImage = new File(LannelorApplication.getInstance().getFilesDir() + LannelorImageView.imagesCachePath + "/" + mLannelorPDF.getJacket_image().substring(mLannelorPDF.getJacket_image().lastIndexOf("/")+1));

            // A zero-length cached file counts as no image, so the title caption stays visible.
            if (cachedImage.exists() && cachedImage.length() > 0)
                updateCaption(true);
            else
                updateCaption(false);

    }

	/**
	 * Public, so the caller can state directly whether an image is present instead of checking the
	 * cache.
	 */
	public void updateCaption(boolean hasImage) {
		TextView captionTextView = (TextView) this.findViewById(R.id.icon_text);

        if (!hasImage) {
            if (mLannelorPDF!=null) {
                final float scale = this.getContext().getResources().getDisplayMetrics().density;
                // Converts 30 dp to pixels, rounding to nearest; a density of 2.0 gives 60 px.
                int height = (int) (30 * scale + 0.5f);

                captionTextView.setVisibility(View.VISIBLE);
                captionTextView.setHeight(height);
                captionTextView.setText(mLannelorPDF.getTitle());
            }else {
                captionTextView.setText("");
            }
        } else {
            // Height 0 stops the invisible caption from still taking up room under the image.
            captionTextView.setVisibility(View.INVISIBLE);
            captionTextView.setHeight(0);
        }

    }


	@Override
	protected void finalize() throws Throwable {
	}
}
