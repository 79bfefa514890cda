/*
 * Runs a literal, case-insensitive text search over every spine section of an EPUB book on a
 * background thread. Each section is rendered to plain text through an HtmlSpanner that turns
 * images into placeholder characters, after decrypting it with the supplied cipher if its file is
 * listed as encrypted. A marker is published as each section begins and each hit is published as
 * it is found. The collected hits are returned at the end, or null if the task was cancelled or a
 * section could not be read.
 */
package net.nightwhistler.pageturner.tasks;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.handlers.TableHandler;
import net.nightwhistler.pageturner.epub.PageTurnerSpine;

import nl.siegmann.epublib.domain.Book;

import org.apache.commons.lang.StringUtils;
import org.htmlcleaner.TagNode;

import za.co.lannelor.domain.LannelorHighlight;

public class SearchTextTask
		extends
		AsyncTask<String, SearchTextTask.SearchResult, List<SearchTextTask.SearchResult>> {
	/**
	 * Paths of encrypted resources, compared with spine hrefs by their last path segment alone.
	 */
	private List<String> encryptedFilesList;
	private Cipher cipher;

	private Book book;
	private HtmlSpanner spanner;

	public SearchTextTask(Book book, List<String> encryptedFilesList, Cipher cipher) {
		this.book = book;
		this.encryptedFilesList = encryptedFilesList;
		this.cipher = cipher;
		this.spanner = new HtmlSpanner();

		// A single handler instance serves both image tags, and each image adds one placeholder
		// character to the rendered text.
		DummyHandler dummy = new DummyHandler();

		this.spanner.registerHandler("img", dummy);
		this.spanner.registerHandler("image", dummy);
		this.spanner.registerHandler("table",
				new TableHandler());
	}
	

	@Override
	protected List<SearchResult> doInBackground(String... strings) {

		// Only strings[0] is read, and quoting stops regex characters from acting as operators, so
		// "(x)" matches those three characters.
		String query = strings[0];

		Pattern pattern = Pattern.compile(
				Pattern.quote(query), Pattern.CASE_INSENSITIVE);

		List<SearchResult> result = new ArrayList<SearchResult>();

		try {
			PageTurnerSpine spine = new PageTurnerSpine(this.book);

			for (int i = 0; i < spine.size(); i++) {
				spine.navigateByIndex(i);

				Spanned rawContents;
				
				int percent = spine.getProgressPercentage(i, 0);

				// A marker with a null display tells listeners that section i has begun, carrying
				// the spine's percentage at offset 0.
				publishProgress(new SearchResult(null, i, 0, 0, percent));
				// Decryption needs the list, the cipher and a listed file name together; any other
				// case reads the resource as plain HTML through its reader.
				if (encryptedFilesList != null && cipher != null) {//is encrypted book
					if (isFileEncrypted(spine.getCurrentHref())) {
						String decryptedFile = decryptFile(spine.getCurrentResource().getData());
						rawContents = this.spanner.fromHtml(decryptedFile);
					}
					else {
						rawContents = this.spanner.fromHtml(spine.getCurrentResource().getReader());
					}
				}
				else {
					rawContents = this.spanner.fromHtml(spine.getCurrentResource().getReader());					
				}

				Matcher m = pattern.matcher(rawContents);

				while (m.find()) {
					
					int start = m.start();
					int end = m.end();
				
					// The window is 20 characters on each side, clamped to the text: a match from
					// 30 to 35 in 40 characters gives 10 to 40.
					int displayStart = Math.max(0, start - 20);
					int displayEnd = Math.min(rawContents.length(), end
							+ 20);
					
					// Checked once per hit, so a cancelled task returns null instead of the hits
					// gathered so far.
					if ( isCancelled() ) {
						return null;
					}

					String displayString = rawContents.subSequence(displayStart,
							displayEnd).toString();

					displayString = "... " + displayString.trim() + " ...";

					// Spaces replace the image placeholders, and each run of newlines shrinks to
					// one space, keeping the snippet on one line.
					displayString = displayString.replace("\uFFFC", " ")
							.replaceAll("\\n+", " ");			

					SearchResult searchResult = new SearchResult(
							displayString, i,
							start, end,
							spine.getProgressPercentage(i, start));

					publishProgress(searchResult);
					result.add(searchResult);
				}
				
			}
		} catch (IOException io) {
			// On any read failure the partial list is dropped and null is returned.
			result = null;
		}

		return result;

	}
	
	

	/**
	 * Both names are cut to the text after their last slash before comparing, so "a/b/ch2.html"
	 * matches "b/ch2.html"; the loop stops at the first match.
	 */
	private boolean isFileEncrypted(String currentFileName) {
		boolean result = false;
		//we will compare if the passed href is the same as the one supplied by the list
		if (encryptedFilesList != null) {
			for (String file : encryptedFilesList) {				
				String filePart = file;
				if (StringUtils.contains(file, "/")) {
					filePart = StringUtils.substringAfterLast(file, "/");
				}
				
				String hrefPart = currentFileName;
				if (StringUtils.contains(currentFileName, "/")) {
					hrefPart = StringUtils.substringAfterLast(currentFileName, "/");
				}
				
				if (StringUtils.equals(filePart,  hrefPart)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private String decryptFile(byte[] encryptedBytes) {
		String resultStr = "";
		try {
			// Decrypts with the cipher as passed in. On any exception the message is logged and
			// an empty string comes back, so the section has no matches.
			byte[] decBytes = cipher.doFinal(encryptedBytes);
			resultStr = new String(decBytes, "UTF-8");
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}
		}
		return resultStr;
	}

	private static class DummyHandler extends TagNodeHandler {

		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder,
				int start, int end, SpanStack spanStack) {
			builder.append("\uFFFC");
		}
	}

	/**
	 * One hit, or a section-start marker whose display is null.
	 */
	public static class SearchResult implements
			Comparable<SearchResult> {

		/**
		 * Defaults to false, and the search itself always leaves it false; only the six- and
		 * seven-argument constructors can set it.
		 */
		private boolean shouldNotHighlight = false;		

		private String display;
		private int index;
		private int start;
		private int end;
		private int percentage;
		/**
		 * Null unless it is passed to the seven-argument constructor or set later through
		 * setHighlight; the search never sets it.
		 */
		private LannelorHighlight highlight;

		public SearchResult(String display, int index, int start, int end,
				int percentage, boolean shouldNotHighlight) {
			this(display, index, start, end, percentage, shouldNotHighlight, null);
		}

		/**
		 * Chains to the six-argument form with shouldNotHighlight false, which then passes a null
		 * highlight.
		 */
		public SearchResult(String display, int index, int start, int end,
				int percentage) {
			this(display, index, start, end, percentage, false);
		}
		
		public SearchResult(String display, int index, int start, int end,
				int percentage, boolean shouldNotHighlight, LannelorHighlight highlight) {
			super();
			this.display = display;
			this.index = index;
			this.start = start;
			this.end = end;
			this.percentage = percentage;			
			this.shouldNotHighlight = shouldNotHighlight;
			this.highlight = highlight;
		}

		public String getDisplay() {
			return display;
		}

		public int getIndex() {
			return index;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public int getPercentage() {
			return percentage;
		}

		/**
		 * @return the highlight
		 */
		public LannelorHighlight getHighlight() {
			return highlight;
		}

		/**
		 * @param highlight the highlight to set
		 */
		public void setHighlight(LannelorHighlight highlight) {
			this.highlight = highlight;
		}
		
		public boolean isShouldNotHighlight() {
			return shouldNotHighlight;
		}

		/**
		 * Sorts by section index, then by start offset: a later index or a larger start gives 1,
		 * an equal index and start give 0, and otherwise -1.
		 */
		@Override
		public int compareTo(SearchResult searchResult) {
			int result = -1;

			if (this.getIndex() > searchResult.getIndex()) {
				result = 1;
			} else if (this.getIndex() >= searchResult.getIndex()
					&& this.getStart() >= searchResult.getStart()) {
				result = this.getStart() > searchResult.getStart() ? 1 : 0;
			}

			return result;
		}

	}

}
