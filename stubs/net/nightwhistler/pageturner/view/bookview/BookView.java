// Replacement for PageTurner's BookView (the subset this app calls): one section of the book at a time, as scrolling spanned text.
package net.nightwhistler.pageturner.view.bookview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URI;
import java.util.List;

import javax.crypto.Cipher;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.handlers.TableHandler;
import net.nightwhistler.pageturner.epub.PageTurnerSpine;
import net.nightwhistler.pageturner.tasks.SearchTextTask;
import net.nightwhistler.pageturner.view.NavGestureDetector;

import nl.siegmann.epublib.domain.Book;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.view.SelectableTextView;

/**
 * Shows the entries of a PageTurnerSpine from 1 on (0 is the generated cover), with the user's
 * highlights of the book; the same text, offsets and indexes as SearchTextTask's.
 */
public class BookView extends ScrollView {

	private InnerView innerView;
	private HtmlSpanner spanner = new HtmlSpanner();
	private PageTurnerSpine spine;
	private List<String> encryptedFilesList;
	private Cipher cipher;
	private int productIntId;
	private int index;

	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (spine != null) {
				render(index);
			}
		}
	};

	public BookView(Context context) {
		super(context);
		innerView = new InnerView(context);
		innerView.setPadding(24, 24, 24, 24);
		innerView.setDefaultSelectionColor(0x663399FF);
		addView(innerView);
		setFillViewport(true);
		spanner.registerHandler("table", new TableHandler());
	}

	public void setBookViewListener(BookViewListener listener) {
		innerView.gestureDetector = new GestureDetector(getContext(),
				new NavGestureDetector(this, listener, getResources().getDisplayMetrics()));
	}

	/**
	 * Spine files named in encryptedFilesList are decrypted with the cipher before they show.
	 */
	public void setBook(Book book, List<String> encryptedFilesList, Cipher cipher, int productIntId) {
		this.spine = new PageTurnerSpine(book);
		this.encryptedFilesList = encryptedFilesList;
		this.cipher = cipher;
		this.productIntId = productIntId;
		showSection(1);
	}

	public InnerView getInnerView() {
		return innerView;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Shows entry index from its top; false when there is no such entry.
	 */
	public boolean showSection(int index) {
		if (index < 1 || index >= spine.size()) {
			return false;
		}
		render(index);
		scrollTo(0, 0);
		return true;
	}

	public ClickableSpan[] getLinkAt(float x, float y) {
		Layout layout = innerView.getLayout();
		if (layout == null) {
			return null;
		}
		int line = layout.getLineForVertical((int) y - innerView.getTotalPaddingTop());
		int offset = layout.getOffsetForHorizontal(line, x - innerView.getTotalPaddingLeft());
		return ((Spanned) innerView.getText()).getSpans(offset, offset, ClickableSpan.class);
	}

	/**
	 * Goes to the entry with this href; a #fragment is not looked for.
	 */
	public void navigateTo(String href) {
		String path = StringUtils.substringBefore(href, "#");
		for (int i = 1; i < spine.size(); i++) {
			spine.navigateByIndex(i);
			if (StringUtils.equals(spine.getCurrentHref(), path)) {
				showSection(i);
				return;
			}
		}
	}

	/**
	 * Shows the result's entry scrolled to its text, marked in yellow unless it should not be.
	 */
	public void navigateBySearchResult(SearchTextTask.SearchResult result) {
		if (!showSection(result.getIndex())) {
			return;
		}
		if (!result.isShouldNotHighlight()) {
			((Spannable) innerView.getText()).setSpan(new BackgroundColorSpan(Color.YELLOW),
					result.getStart(), result.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		final int offset = result.getStart();
		post(new Runnable() {
			public void run() {
				Layout layout = innerView.getLayout();
				if (layout != null) {
					scrollTo(0, layout.getLineTop(layout.getLineForOffset(offset)));
				}
			}
		});
	}

	/**
	 * Lays out one whole spine entry as a single scrolling text on the calling thread, while
	 * PageTurner's BookView splits text into screen pages in a background task.
	 */
	private void render(int index) {
		this.index = index;
		spine.navigateByIndex(index);
		final String href = spine.getCurrentHref();

		try {
			SpannableStringBuilder text;
			if (isFileEncrypted(href)) {
				text = new SpannableStringBuilder(spanner.fromHtml(
						new String(cipher.doFinal(spine.getCurrentResource().getData()), "UTF-8")));
			} else {
				text = new SpannableStringBuilder(spanner.fromHtml(spine.getCurrentResource().getReader()));
			}

			// links into the book turn to their entry
			for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
				if (!link.getURL().contains(":")) {
					text.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							navigateTo(URI.create(href).resolve(link.getURL()).toString());
						}
					}, text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.removeSpan(link);
				}
			}

			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				for (LannelorHighlight highlight : LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false)) {
					Location location = highlight.getLocation();
					if (location != null && location.getPage() == index && location.getEnd() <= text.length()) {
						text.setSpan(new HighlightSpan(highlight.getId(), Color.parseColor("#" + highlight.getColor())),
								location.getStart(), location.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			innerView.setText(text, TextView.BufferType.SPANNABLE);
			innerView.initialiseParams(href, productIntId, text, index);
		} catch (Exception exception) {
			if (!StringUtils.isBlank(exception.getMessage())) {
				Log.e("BookView", exception.getMessage());
			}
		}
	}

	private boolean isFileEncrypted(String href) {
		if (cipher != null && encryptedFilesList != null) {
			for (String file : encryptedFilesList) {
				if (StringUtils.equals(file.substring(file.lastIndexOf('/') + 1), href.substring(href.lastIndexOf('/') + 1))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver,
				new IntentFilter("com.lannelor.reload.page"));
	}

	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
		super.onDetachedFromWindow();
	}

	/**
	 * A stored highlight: drawn in its colour, a tap opens its Note / Color / Delete menu.
	 */
	private class HighlightSpan extends ClickableSpan {

		private String highlightId;
		private int color;

		HighlightSpan(String highlightId, int color) {
			this.highlightId = highlightId;
			this.color = color;
		}

		@Override
		public void onClick(View widget) {
			innerView.showContextMenu(highlightId, true);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.bgColor = color;
		}
	}

	/**
	 * The text, with selection and highlighting; touches go to the NavGestureDetector.
	 */
	public static class InnerView extends SelectableTextView {

		private GestureDetector gestureDetector;

		public InnerView(Context context) {
			super(context, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			mTouchX = (int) event.getX();
			mTouchY = (int) event.getY();
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}
			super.onTouchEvent(event);
			return true;
		}

		/**
		 * Selects the word under the last touch, which opens the Note / Highlight menu.
		 */
		public void showSelectionCursors() {
			CharSequence text = getText();
			int offset = getOffset(mTouchX - getTotalPaddingLeft(), mTouchY - getTotalPaddingTop());
			if (offset < 0 || offset >= text.length()) {
				return;
			}
			int start = offset;
			int end = offset;
			while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
				start--;
			}
			while (end < text.length() - 1 && Character.isLetterOrDigit(text.charAt(end))) {
				end++;
			}
			if (end > start) {
				showSelectionControls(start, end);
			}
		}
	}
}
