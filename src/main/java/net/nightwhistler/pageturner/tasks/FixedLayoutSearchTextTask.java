/*
 * Searches each spine section of an EPUB book in the background for a literal, case-insensitive
 * query. Each hit carries a short snippet, its section, its offsets, the resource and a progress
 * percentage. The HtmlSpanner built in the constructor renders every section to text, and sections
 * listed as encrypted are decrypted with the given cipher first. The start of each section and
 * every hit are published as progress, and the full list is returned, or null on cancellation or a
 * read error.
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
import nl.siegmann.epublib.domain.Resource;

import org.apache.commons.lang.StringUtils;
import org.htmlcleaner.TagNode;

public class FixedLayoutSearchTextTask
		extends
		AsyncTask<String, FixedLayoutSearchTextTask.SearchResult, List<FixedLayoutSearchTextTask.SearchResult>> {
	/**
	 * Paths of resources stored encrypted; they are matched to spine hrefs by file name only.
	 */
	private List<String> encryptedFilesList;
	private Cipher cipher;

	private Book book;
	private HtmlSpanner spanner;

	public FixedLayoutSearchTextTask(Book book, List<String> encryptedFilesList, Cipher cipher) {
		this.book = book;
		this.encryptedFilesList = encryptedFilesList;
		this.cipher = cipher;
		this.spanner = new HtmlSpanner();

		// One shared handler serves both img and image tags, so each image becomes one placeholder
		// character in the searched text.
		DummyHandler dummy = new DummyHandler();

		this.spanner.registerHandler("img", dummy);
		this.spanner.registerHandler("image", dummy);
		this.spanner.registerHandler("table",
				new TableHandler());
	}

	@Override
	protected List<SearchResult> doInBackground(String... strings) {

		// Only the first argument is used, and Pattern.quote makes regex characters match
		// literally, so "a.b" does not match "axb".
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

				// A result with null query, display and resource only marks that section i has
				// started, with the spine's percentage at offset 0.
				publishProgress(new SearchResult(null, null, null, i, 0, 0, percent));
				// Decryption happens only when both the list and the cipher are set and the
				// current href's file name is listed; all other sections are read as plain HTML
				// from the resource's reader.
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

					// The snippet takes up to 20 characters on either side of the match, clamped
					// to the text, so a match from 5 to 9 in 100 characters gives 0 to 29.
					int displayStart = Math.max(0, start - 20);
					int displayEnd = Math.min(rawContents.length(), end
							+ 20);

					// Cancellation is checked before each hit is built, and a cancelled run
					// returns null instead of the partial list.
					if (isCancelled()) {
						return null;
					}

					String displayString = rawContents.subSequence(displayStart,
							displayEnd).toString();

					displayString = "... " + displayString.trim() + " ...";

					// Image placeholders become spaces and runs of newlines collapse to one space,
					// so the snippet reads as a single line.
					displayString = displayString.replace("\uFFFC", " ")
							.replaceAll("\\n+", " ");

					SearchResult searchResult = new SearchResult(
							query,
							displayString,
							spine.getCurrentResource(), i, start, end,
							spine.getProgressPercentage(i, start));

					publishProgress(searchResult);
					result.add(searchResult);
				}

			}
		} catch (IOException io) {
			// A read error throws away every hit found so far, and the task returns null.
			result = null;
		}

		return result;

	}
	
	

	/**
	 * Only the part after the last slash is compared on both sides, so "OEBPS/Text/ch1.xhtml" in
	 * the list matches the href "Text/ch1.xhtml". The first match ends the scan.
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
			// Uses the cipher in whatever state it was handed over. Any failure is logged and an
			// empty string is returned, so the section is searched as empty.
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
	 * One hit, or a progress marker with null text, display and resource; text holds the query
	 * that found it.
	 */
	public static class SearchResult implements
			Comparable<SearchResult> {
		
		private String text;
		private String display;
		private Resource resource;
		private int index;
		private int start;
		private int end;
		private int percentage;
		
		public SearchResult(String text, String display, Resource resource, int index,
				int start, int end, int percentage) {
			super();
			this.text = text;
			this.display = display;
			this.resource = resource;
			this.index = index;
			this.start = start;
			this.end = end;
			this.percentage = percentage;
		}

		public String getDisplay() {
			return display;
		}

		public String getText() {
			return text;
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
		
		public Resource getResource() {
			return resource;
		}

		/**
		 * Orders by section index, then by start offset: a later section or a larger start gives
		 * 1, an equal index and start give 0, and anything else gives -1.
		 */
		@Override
		public int compareTo(FixedLayoutSearchTextTask.SearchResult searchResult) {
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
