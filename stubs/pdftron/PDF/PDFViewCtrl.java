// Stand-in for the PDF SDK's viewer (pdftron is not served): renders no page, shows which page is current, takes taps and follows GoTo links.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annots.Link;

public class PDFViewCtrl extends View {

	public interface PageChangeListener {
		void onPageChange(int oldPage, int curPage);
	}

	private final GestureDetector gestureDetector;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PDFDoc doc;
	private int currentPage;
	private PageChangeListener pageChangeListener;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(20 * getResources().getDisplayMetrics().density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return PDFViewCtrl.this.onSingleTapConfirmed(e);
			}
		});
	}

	public void setDoc(PDFDoc doc) {
		this.doc = doc;
		setCurrentPage(1);
	}

	public PDFDoc getDoc() {
		return doc;
	}

	public void setPageChangeListener(PageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Pages are numbered from 1; a page outside the document is ignored. */
	public void setCurrentPage(int page) {
		if (page < 1 || page > doc.getPageCount()) return;
		int oldPage = currentPage;
		currentPage = page;
		invalidate();
		if (pageChangeListener != null) pageChangeListener.onPageChange(oldPage, page);
	}

	/** The page is fitted whole and centred in the view; y goes up on the page and down on screen. */
	public double[] convPagePtToScreenPt(double x, double y, int page) {
		// Maps as if the whole crop box were fitted and centred, with no zoom or scroll, whereas
		// the SDK's viewer maps through its current zoom and scroll position.
		PDRectangle box = doc.getPage(page).getPDPage().getCropBox();
		double scale = Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
		double left = (getWidth() - box.getWidth() * scale) / 2;
		double top = (getHeight() - box.getHeight() * scale) / 2;
		return new double[] { left + (x - box.getLowerLeftX()) * scale, top + (box.getUpperRightY() - y) * scale };
	}

	/** The topmost annotation of the current page under the screen point, or an invalid Annot. */
	public Annot getAnnotationAt(int x, int y) throws PDFNetException {
		Page page = doc.getPage(currentPage);
		for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
			Annot annot = page.getAnnot(i);
			Rect rect = annot.getRect();
			double[] topLeft = convPagePtToScreenPt(rect.getX1(), rect.getY2(), currentPage);
			double[] bottomRight = convPagePtToScreenPt(rect.getX2(), rect.getY1(), currentPage);
			if (x >= topLeft[0] && x <= bottomRight[0] && y >= topLeft[1] && y <= bottomRight[1]) {
				return annot;
			}
		}
		return new Annot(doc, null);
	}

	protected boolean onSingleTapConfirmed(MotionEvent event) {
		try {
			Annot annot = getAnnotationAt((int) event.getX(), (int) event.getY());
			Action action = annot.isValid() && annot.getType() == Annot.e_Link ? new Link(annot).getAction() : null;
			if (action != null && action.getType() == Action.e_GoTo) {
				setCurrentPage(action.getDest().getPage().getIndex());
				return true;
			}
		} catch (PDFNetException e) {
		}
		return false;
	}

	protected void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The SDK's viewer renders the page's content; this stub only draws the text "Page n /
		// total" at the centre of the view.
		if (doc != null) {
			canvas.drawText("Page " + currentPage + " / " + doc.getPageCount(), getWidth() / 2f, getHeight() / 2f, paint);
		}
	}
}
