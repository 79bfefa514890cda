/*
 * Extends the PDF library's PDFViewCtrl so that taps on link annotations open web pages, email or
 * in-app popups, and collects the document's bookmarks into a flat list. onSingleTapConfirmed
 * reads the annotation under the tap and routes it to showWebPage, sendEmail or showPopUp, passing
 * other taps to the base control. Those handlers start activities through the ViewPDFCtrlActivity
 * given to setViewPDFCtrlActivity, so it must be set before a link is tapped.
 */
package za.co.lannelor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Bookmark;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

import za.co.lannelor.activities.PDFPopupActivity;
import za.co.lannelor.activities.ViewEmbeddedWebPageActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.AnnotationTraverser;

public class LannelorPDFViewCtrl extends PDFViewCtrl {
	/**
	 * Holds bookmarks in depth-first order; it is created lazily by getBookmarkList or supplied by
	 * setBookmarkList, and must exist before populateBookmarkList runs.
	 */
	private ArrayList<Bookmark> bookmarkList = null;
	private Context context = null;
	private ViewPDFCtrlActivity viewPDFCtrlActivity;
	
	public LannelorPDFViewCtrl(Context context) {
	    super(context, null);
		this.context = context;
	}
	
	public LannelorPDFViewCtrl(Context context, AttributeSet attrs) {
	    super(context, attrs);
		this.context = context;
	}
	
	public LannelorPDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
	    super (context, attrs, defStyle);
		this.context = context;
	}
	
	public void setViewPDFCtrlActivity(ViewPDFCtrlActivity viewPDFCtrlActivity) {
		this.viewPDFCtrlActivity = viewPDFCtrlActivity;
	}
	
	public ViewPDFCtrlActivity getViewPDFCtrlActivity() {
		return viewPDFCtrlActivity;
	}
	
	/**
	 * Walks siblings starting at firstChild, adding each valid bookmark and recursing into its
	 * children before moving on, so a parent always precedes its descendants. A PDFNetException
	 * ends the walk at the current level only; outer levels carry on.
	 */
	private void addBookmarksToList(Bookmark firstChild) {
		try {
			Bookmark bm = firstChild;
			
			while (bm!=null && bm.isValid()) {
				bookmarkList.add(bm);
				if (bm.hasChildren()) {
					addBookmarksToList(bm.getFirstChild());
				}
				
				bm = bm.getNext();
			}
		} catch (PDFNetException e) {
			if (!StringUtils.isBlank(e.getMessage())){
				Log.e("LannelorPDFViewCtrl", e.getMessage());
			}
		}
	}
	
	public void populateBookmarkList() {
		try {
			// Appends to the current list without clearing it, so a second call lists each
			// bookmark again.
			addBookmarksToList(getDoc().getFirstBookmark());
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())){
				Log.e("LannelorPDFViewCtrl", e.getMessage());
			}
		}
	}
	
	public ArrayList<Bookmark> getBookmarkList() {
		if (bookmarkList == null) {
			bookmarkList = new ArrayList<Bookmark>();
		}
		return bookmarkList;
	}
	
	public void setBookmarkList(ArrayList<Bookmark> theList) {
		this.bookmarkList = theList;
	}
	
	@Override
	protected void onLongPress(MotionEvent event) {
		super.onLongPress(event);
	}

	@Override
	protected boolean onSingleTapConfirmed(MotionEvent event) {
		// Starts true, so a link handled here, or any exception, reports the tap as consumed; only
		// the fall-through branches defer to the base control.
		boolean eventConsumed = true;
		try {
			Annot annot = getAnnotationAt((int) event.getX(), (int) event.getY());
			if (annot.isValid()){
				// Detect URL Link.
				if (annot.getType() == Annot.e_Link) {
					Link link = new Link(annot);
					Action action = link.getAction();
					
					if (action != null){
						// Plain URI links with no AnnotObjectType entry open as mail or web pages;
						// links carrying that entry are handled as embedded-object popups.
						if (action.getType() == Action.e_URI && link.getSDFObj().findObj("AnnotObjectType") == null) {
							String uri = action.getSDFObj().get("URI").value().getAsPDFText();
							if (!uri.startsWith("mailto:")) {
								showWebPage(uri);	
							}else if (uri.startsWith("mailto:")) {
								sendEmail(uri);	
							}
						} else if (action.getType() == Action.e_URI && link.getSDFObj().findObj("AnnotObjectType") != null) {	
								String uri = action.getSDFObj().get("URI").value().getAsPDFText();
								if (AnnotationTraverser.hasURIOptions(uri)){
									Obj annotObjectType = link.getSDFObj().findObj("AnnotObjectType");
									// The stored number is mapped to an embedded object type by
									// ordinal, and each of the four popup types in the switch goes
									// to showPopUp with the annotation's URL entry.
									if (annotObjectType != null && annotObjectType.getNumber() >= 0) {
										AnnotationTraverser.AnnotationEmbeddedObjectType annotationEmbeddedObjectType = AnnotationTraverser.AnnotationEmbeddedObjectTypeFromOrdinalValue((int)annotObjectType.getNumber());
							    		String url = annot.getSDFObj().findObj("URL").getName();
							    		switch (annotationEmbeddedObjectType) {
							    			case AUDIO_OBJECT_ANNOT_POPUP: {
							    				showPopUp(annot, annotationEmbeddedObjectType, url);
							    				break;
							    			}
							    			case VIDEO_OBJECT_ANNOT_POPUP: {
							    				showPopUp(annot, annotationEmbeddedObjectType, url);
							    				break;
							    			}
							    			case IMAGE_OBJECT_ANNOT_POPUP: {			    				 
							    				showPopUp(annot, annotationEmbeddedObjectType, url);
							    				break;
							    			}
							    			case WEB_OBJECT_ANNOT_POPUP: {
							    				showPopUp(annot, annotationEmbeddedObjectType, url);
							    				break;
							    			}
								    	} 				
									}
								}
						} else {
							eventConsumed = super.onSingleTapConfirmed(event);
						}
					}else {
						eventConsumed = super.onSingleTapConfirmed(event);
					}
				} else {
					eventConsumed = super.onSingleTapConfirmed(event);
				}
			}else {
				eventConsumed = super.onSingleTapConfirmed(event);
			}
		} catch (Exception ex) {
			if (!StringUtils.isBlank(ex.getMessage())){
				Log.e("LannelorPDFViewCtrl", ex.getMessage());
			}
		}	
		return eventConsumed;
	}	
	
	/**
	 * A null url only sets RESULT_CANCELED. Otherwise the open_links_in_app string resource
	 * decides: Boolean.parseBoolean treats only "true", in any case, as true, which opens the page
	 * in ViewEmbeddedWebPageActivity with request code 5. Any other value hands the URI to
	 * whichever app handles ACTION_VIEW.
	 */
	protected void showWebPage(String url) {
		if (url == null){
			viewPDFCtrlActivity.setResult(Activity.RESULT_CANCELED);
		}else {
			boolean openLinksInApp = Boolean.parseBoolean(viewPDFCtrlActivity.getString(R.string.open_links_in_app));
            if (openLinksInApp) {
            	Intent myIntent = new Intent(context, ViewEmbeddedWebPageActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("za.co.lannelor.FileOpenWebPage", url);
    			myIntent.putExtras(bundle);
    			viewPDFCtrlActivity.setResult(Activity.RESULT_OK, myIntent);
    			viewPDFCtrlActivity.startActivityForResult(myIntent, 5);
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                viewPDFCtrlActivity.startActivity(intent);
            }
		}
	}
	
	/**
	 * Only the recipient from the mailto URI is copied into the intent; the user then picks a mail
	 * app from a chooser.
	 */
	protected void sendEmail(String uri) {
		MailTo mt = MailTo.parse(uri);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
		context.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));		
	}
	
	/**
	 * Converts the link's rectangle to screen coordinates on ViewPDFCtrlActivity.currentPage and
	 * sends the position, size, object type and URL to PDFPopupActivity with request code 1. Any
	 * failure is logged and no popup opens.
	 */
	protected void showPopUp(Annot annot, AnnotationTraverser.AnnotationEmbeddedObjectType annotationEmbeddedObjectType, String url) {
		try {
			Link link = new Link(annot);
			Rect rect = link.getRect();
			Rect popUpRect = new Rect();
			popUpRect.set((float)rect.getX1(), (float)rect.getY1(), (float)rect.getX2(), (float)rect.getY2());
			// PDF page space has y pointing up, so (x1, y2) maps to the top-left screen corner and
			// (x2, y1) to the bottom-right.
			double[] clientPts1 = convPagePtToScreenPt(popUpRect.getX1(), popUpRect.getY2(), ViewPDFCtrlActivity.currentPage);
			double[] clientPts2 = convPagePtToScreenPt(popUpRect.getX2(), popUpRect.getY1(), ViewPDFCtrlActivity.currentPage);
			int width = (int)(clientPts2[0] - clientPts1[0]);
			int height = (int)(clientPts2[1] - clientPts1[1]);
			int xCoord = (int)clientPts1[0];
			// For corners (100, 300) and (250, 420), width is 150, height is 120, x is 100, and y
			// stays 300 because 300 >= 120. With a top of 80, y becomes 420, the link's bottom
			// edge.
			int yCoord = (int)clientPts1[1] >= height ? (int)clientPts1[1] : (int)clientPts2[1];
						
			Intent myIntent = new Intent(context, PDFPopupActivity.class);				
			Bundle bundle = new Bundle();
			bundle.putString("annotationEmbeddedObjectType", annotationEmbeddedObjectType.toString());
			// Drops everything from the last '?' on; a URL without one is kept whole.
			bundle.putString("url", StringUtils.substringBeforeLast(url, "?"));
			
			try {
				// An optional size entry such as "640x480" replaces the on-screen size with width
				// 640 and height 480. If the entry is missing or cannot be parsed, the computed
				// size is kept.
				String size = annot.getSDFObj().findObj("size").getName();
				if (!StringUtils.isBlank(size)) {
					String[] dims= StringUtils.split(size, "x");
					int sizeWidth = Integer.parseInt(dims[0]);
					height = Integer.parseInt(dims[1]);
					width = sizeWidth;
				}
			} catch (Exception ex) {
				if (!StringUtils.isBlank(ex.getMessage())){
					Log.e("LannelorPDFViewCtrl", ex.getMessage());
				}				
			}

			bundle.putInt("width", width);
			bundle.putInt("height", height);
			
			bundle.putInt("xCoord", xCoord);
			bundle.putInt("yCoord", yCoord);
			myIntent.putExtras(bundle);
			
			viewPDFCtrlActivity.setResult(Activity.RESULT_OK, myIntent);
     		viewPDFCtrlActivity.startActivityForResult(myIntent, 1);
		} catch (Exception ex) {
			if (!StringUtils.isBlank(ex.getMessage())){
				Log.e("LannelorPDFViewCtrl", ex.getMessage());
			}
		}
		
	}

	public void clearHighlightsIndex() {
		viewPDFCtrlActivity.setNotesIndexDialog(null);
	}
}
