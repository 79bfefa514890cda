/*
 * Shows an annotation's embedded media or web content in a small window placed over the page.
 * onCreate reads the object type, url, size and position from the intent extras and clamps them to
 * the display. It then sizes the window with resizeDialogSize and adds a WebView: video and audio
 * get a generated HTML5 video page, while web and image types load the url directly. For video,
 * the chrome client can swap in a full-screen custom view, which resizeFullScreen expands and
 * onHideCustomView undoes by restoring the popup geometry. finish blanks the page and stops any
 * playback before closing.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

import ru.denivip.android.video.MediaController;
import ru.denivip.android.video.VideoView;

import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.AnnotationTraverser.AnnotationEmbeddedObjectType;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.util.LocalFileContentProvider;

public class PDFPopupActivity extends Activity {

    private RelativeLayout layout;
    private String url;
    /**
     * Compared against the string form of AnnotationEmbeddedObjectType values to choose both the
     * content and the window padding.
     */
    private String annotationEmbeddedObjectType;
    /**
     * Window offset from the top-left corner, already forced to 0 on any axis where the requested
     * size does not fit the display.
     */
    private int xCoord;
    private int yCoord;
    /**
     * Requested content size clamped to the display; the layouts and the generated video page all
     * use these.
     */
    private int width;
    private int height;

    private LayoutInflater inflater;
    private WebView webView;
    /**
     * Replaced by whichever WebView builder runs last; only the video one handles custom views.
     */
    private WebChromeClient webChromeClient;
    private VideoView videoView;

    /**
     * Holds the full-screen view that a video element hands over. mCustomView is non-null exactly
     * while that view is shown, and mCustomViewCallback must be told when it is removed.
     */
    private RelativeLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;

    @Override
    public void finish() {
        // Loading a blank page replaces the current one, so its media stops before the window
        // closes.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // While a full-screen video view is up, Back only leaves full screen instead of closing
        // the popup.
        if (mCustomView != null && webChromeClient != null) {
            webChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();  
        }
    }  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.pdf_popup, null);
        setContentView(layout);
        mCustomViewContainer = (RelativeLayout) findViewById(R.id.fullscreen_custom_content);
        webChromeClient = new WebChromeClient();

        // The launching intent must carry extras, since getExtras() is used directly; the keys
        // read here and below define the popup.
        annotationEmbeddedObjectType = getIntent().getExtras().getString("annotationEmbeddedObjectType");
        url = getIntent().getExtras().getString("url");

        Display mDisplay = getWindowManager().getDefaultDisplay(); 
        final int deviceHeight = mDisplay.getHeight();
        final int deviceWidth = mDisplay.getWidth();

        // Example: on an 800x480 display, a requested 1000x300 gives width 800 and height 300.
        // Since 800 is not greater than 1000, the x offset becomes 0, while 480 > 300 keeps the
        // supplied yCoord.
        width = Math.min(getIntent().getExtras().getInt("width"), deviceWidth);
        height = Math.min(getIntent().getExtras().getInt("height"), deviceHeight);
        xCoord = (deviceWidth > getIntent().getExtras().getInt("width")) ? getIntent().getExtras().getInt("xCoord") : 0;
        yCoord = (deviceHeight > getIntent().getExtras().getInt("height"))? getIntent().getExtras().getInt("yCoord") : 0;

        // If sizing fails, the message is logged and the popup still builds its content.
        try {
            resizeDialogSize();
        } catch(Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("PDFPopupActivity", e.getMessage());
            }
        }

        // Audio uses the same video-tag page as video; any other type leaves the layout empty.
        if (StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP.toString())
                || StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP.toString())) {
            layout.setGravity(Gravity.CENTER);
            layout.addView(getVideoWebView(url));
        } else if (StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP.toString())
                || StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP.toString())) {
            layout.addView(getWebView(url));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView getWebView(String url) {
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webChromeClient = new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            // WebView progress runs from 0 to 100 while Activity.setProgress expects 0 to 10000,
            // hence the factor of 100.
            setProgress(newProgress * 100);
          }
        };

        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // The page fills the popup, whose own size comes from resizeDialogSize.
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        webView.loadUrl(url);
        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView getVideoWebView(String url) {
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second custom view that arrives while one is shown is rejected through its
                // callback. Otherwise it takes over the container and the window goes full screen.
                webView.setVisibility(View.GONE);

                if (mCustomView != null) {
                   callback.onCustomViewHidden();
                    return;
                }

                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;

                mCustomViewContainer.setVisibility(View.VISIBLE);
                resizeFullScreen();
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: it drops the view, tells the callback, shows the page
                // again and restores the popup geometry. It does nothing when no view is shown.
                if (mCustomView != null) {
                    mCustomView.setVisibility(View.GONE);
                    mCustomViewContainer.removeView(mCustomView);
                    mCustomView = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    mCustomViewCallback.onCustomViewHidden();
                    webView.setVisibility(View.VISIBLE);
                    resizeDialogSize();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                setProgress(newProgress * 100);
            }
        };

        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Unlike the plain page, the video WebView takes the exact clamped size, so the generated
        // page fits it.
        LayoutParams params = new FrameLayout.LayoutParams(width, height);
        webView.setLayoutParams(params);

        if(!url.contains("http")) {
            String fileLocation = url.replace("file://", "");
            url = "content://"+getString(R.string.applicationId)+fileLocation;
        }

        // The page's viewport and body use the same width and height as the view, so the
        // autoplaying video fills the WebView.
        String html = "<!doctype html>" +
                "\t<head>" +
                    "\t\t<meta charset='utf-8'>" +
                    "\t\t<meta name=\"viewport\" content=\"width="+width+", height="+height+"\" />" +
                    "\t</head>" +
                    "\t<body style=\"padding:0; margin:0 auto; width:"+width+"px; height:"+height+"px; background-color:#737373;\">" +
                        "\t\t<video id='video' controls='controls' autoplay='autoplay' height="+height+" width="+width+"><source src='"+url+"' /></video>" +
                    "\t</body>" +
                "</html>";
        // Loaded as data with an empty base URL; the video source is the absolute url built above.
        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        return webView;
    }

    /**
     * Builds a native VideoView instead. http sources are passed as a URI, and anything else is
     * opened read-only through LocalFileContentProvider and handed over as a file descriptor.
     */
    protected VideoView getVideoView(String url)
    {
        videoView = new VideoView(this);

        if(StringUtils.contains(url, "http")) {
               
            Uri video = Uri.parse(url);
            videoView.setVideoURI(video);
            
        } else {
            try {
                Uri video = Uri.parse(url);
                LocalFileContentProvider pdfContentProvider = new LocalFileContentProvider();
                ParcelFileDescriptor parcel = pdfContentProvider.openFile(video, "r");
                videoView.setVideoFD(parcel.getFileDescriptor());

            } catch (Exception e) {
            }            
        }

        videoView.requestFocus();

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoView.setLayoutParams(params);

        videoView.start();
        // The media controller is attached only once the player reports a video size, which
        // happens after preparation.
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        MediaController mediaController = new MediaController(PDFPopupActivity.this);
                        mediaController.setAnchorView(videoView);
                        videoView.setMediaController(mediaController);
                    }
                });
            }
        });
        return videoView;
    }

    /**
     * Fetches the url's body by reading it line by line and joining the lines without separators.
     * It returns null if opening or reading fails, after logging any message.
     */
    private String getHtmlString(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            URL pageUrl = new URL(url);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(pageUrl.openStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
            in.close();
            return sb.toString();
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("PDFPopupActivity", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Places the window at the top-left, offset by xCoord and yCoord, with a height of height plus
     * 24. On tablets the width grows by 12 for video or audio and by 24 for web or image, and the
     * layout gets the exact content size; on phones the layout fills the window. Example: a
     * 400x300 video on a tablet gives a 412x324 window.
     */
    private void resizeDialogSize() {
        LayoutParams params;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.gravity = (Gravity.TOP | Gravity.LEFT);

        lp.width = width;
        lp.height = height+24;

        if (DeviceType.isTabletDevice(this)) {
            if (StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP.toString())
                    || StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP.toString())) {
                lp.width = width+12;
            } else if (StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP.toString())
                        || StringUtils.equals(annotationEmbeddedObjectType, AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP.toString())) {
                lp.width = width+24;
            }
            params = new FrameLayout.LayoutParams(width, height);
            layout.setLayoutParams(params);
        } else {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
        }
        
        lp.x = xCoord;
        lp.y = yCoord;

        getWindow().setAttributes(lp);
    }

    /**
     * Used when a video goes full screen: the window and the layout both fill the display and the
     * full-screen flag is set. onHideCustomView later calls resizeDialogSize to return to the
     * popup size.
     */
    private void resizeFullScreen() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
    }
}
