/*
 * Shows search hits as dialog rows and, when a row is tapped, opens the hit's spine resource in
 * the first web view and the next spine resource in the second. The click path reads each
 * resource's bytes, decrypts them if the activity reports the view's file as encrypted, rewrites
 * page links, measures dimensions, appends scripts and the highlight style, then loads both views.
 * It shares reading state with the activity by moving its current resource, resource index and
 * link history. A hit's index is one above its spine position, so hit 3 opens spine items 2 and 3.
 */
package net.nightwhistler.pageturner.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrito.androidwebviewselection.BTWebView;

import java.io.IOException;
import java.util.List;

import net.nightwhistler.pageturner.PlatformUtil;
import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask.SearchResult;

import nl.siegmann.epublib.domain.Resource;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.tajweedquran.R;

public class FixedLayoutSearchResultAdapter extends ArrayAdapter<SearchResult> implements
        DialogInterface.OnClickListener {

    private List<SearchResult> results;

    private BTWebView webView;
    private BTWebView webViewSecondPage;
    private ContentViewActivity activity;

    public FixedLayoutSearchResultAdapter(final ContentViewActivity activity,
            BTWebView webView,
            BTWebView webViewSecondPage,
            List<SearchResult> results,
            String fileDir) {

        super(activity, R.id.deviceName, results);
        this.results = results;
        this.webView = webView;
        this.webViewSecondPage = webViewSecondPage;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {

            // The dialog's `which` is the tapped row, which is also this hit's position in the
            // results list.
            SearchResult searchResult = results.get(which);
            activity.setSearchResult(searchResult);
            Resource resource = searchResult.getResource();
            // The old index goes into the link history only when the jump lands on a different
            // resource, so opening a hit on the page already shown adds no repeat back-entry.
            if (activity.getResourceIndex() != searchResult.getIndex()-1) {
                activity.getLinksHistory().add(activity.getResourceIndex());
            }
            activity.setCurrentResource(resource);
            activity.setResourceIndex(searchResult.getIndex()-1);
            // The chapter href is set on this view before `isFileEncrypted` is called with the
            // same view.
            webView.setChapter(searchResult.getResource().getHref());

            String displayString = "";
            String displayStringSecondPage = "";

            boolean isFileEncrypted = activity.isFileEncrypted(webView);
            if(isFileEncrypted) {
                displayString = activity.decryptFile(resource.getData());
            } else {

                // Unencrypted bytes are decoded with the platform default charset.
                displayString = new String(resource.getData());
            }

            // The second page is the next spine item. If the hit is on the last item (for example,
            // index 9 in a 10-item spine), 10 is not less than 10. The second string then stays
            // empty and is never loaded, though it still passes through the dimension and script
            // steps.
            int resourceIndexSecondPage = activity.getResourceIndex()+1;
            if(resourceIndexSecondPage < activity.getBook().getSpine().size()) {

                webViewSecondPage.setChapter(activity.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());
                boolean isSecondFileEncrypted = activity.isFileEncrypted(webViewSecondPage);
                if(isSecondFileEncrypted) {
                    displayStringSecondPage = activity.decryptFile(activity.getBook().getSpine().getResource(resourceIndexSecondPage).getData());
                } else {
                    displayStringSecondPage = new String (activity.getBook().getSpine().getResource(resourceIndexSecondPage).getData());
                }
            }

            displayString = activity.updatePageLinks(displayString, activity.getBook().getSpine().getResource(activity.getResourceIndex()).getPath());
            if(resourceIndexSecondPage < activity.getBook().getSpine().size())
            displayStringSecondPage = activity.updatePageLinks(displayStringSecondPage, activity.getBook().getSpine().getResource(resourceIndexSecondPage).getPath());

            // Dimensions are measured from the link-rewritten HTML before any script or style is
            // added.
            activity.getWebViewDimensions(displayString);
            activity.getWebViewSecondPageDimensions(displayStringSecondPage);

            displayString = activity.appendJavascript(displayString);
            displayStringSecondPage = activity.appendJavascript(displayStringSecondPage);

            //inject highlight
            displayString = displayString.replace("<head>", "<head>" + activity.getHighlightStyle());
            // `String.replace` matches the literal, case-sensitive tag. A head tag carrying
            // attributes gets no highlight style.
            displayStringSecondPage = displayStringSecondPage.replace("<head>", "<head>" + activity.getHighlightStyle());

            // Each resource's path is the base URL, so relative links and images resolve against
            // that resource.
            webView.loadDataWithBaseURL(activity.getBook().getSpine().getResource(activity.getResourceIndex()).getPath(), displayString, "text/html", "utf-8", "");
            if(resourceIndexSecondPage < activity.getBook().getSpine().size())
            webViewSecondPage.loadDataWithBaseURL(activity.getBook().getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");

            // These follow-up steps run only after both loads succeed.
            activity.progressUpdate();
            activity.resizeLayout();
            activity.saveLastPageNumber();
            activity.updateBookmark();

        } catch (IOException ioe) {
            // If reading or decrypting fails, the search result, history entry, current resource
            // and index already set above stay changed.
            Log.e("FixedLayoutSearchResultAdapter", ioe.getMessage());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            // A row is inflated only when no recycled view is offered; later calls reuse and
            // overwrite it.
            LayoutInflater inflater = PlatformUtil.getLayoutInflater(getContext());
            rowView = inflater.inflate(R.layout.progress_row, parent, false);
        }

        TextView deviceView = (TextView) rowView.findViewById(R.id.deviceName);
        TextView percentageView = (TextView) rowView.findViewById(R.id.timeStamp);
        // Before Honeycomb both texts are forced to black.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
                deviceView.setTextColor(Color.BLACK);
                percentageView.setTextColor(Color.BLACK);
        }

        SearchResult searchResult = results.get(position);
        deviceView.setText(searchResult.getDisplay());

        // A string resource decides between a percentage and a page label, and it is read on each
        // row bind.
        boolean showPercentage = Boolean.parseBoolean(activity.getString(R.string.show_search_result_percentage));

        if(showPercentage) {
            percentageView.setText(searchResult.getPercentage() + "%");
        } else {
            // An index of 0 or less is shown as "Cover Page"; index 4 shows "Page: 4".
            if(searchResult.getIndex() > 0) {
                percentageView.setText("Page: " + searchResult.getIndex());
            } else {
                percentageView.setText("Cover Page");
            }
        }
        return rowView;
    }
}
