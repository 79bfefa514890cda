// Replacement for PageTurner's PageTurnerSpine (the subset this app calls): the book's spine after one leading cover entry.
package net.nightwhistler.pageturner.epub;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

/**
 * Entry 0 is a generated page showing the cover image (empty without one); entry i is the book's
 * spine item i - 1.
 */
public class PageTurnerSpine {

	private Book book;
	private List<Resource> entries = new ArrayList<Resource>();
	private int position;
	private int[] sizes;

	public PageTurnerSpine(Book book) {
		this.book = book;

		Resource coverImage = book.getCoverImage();
		String cover = "<html><body>" + (coverImage == null ? "" : "<img src=\"" + coverImage.getHref() + "\"/>") + "</body></html>";
		entries.add(new Resource("#cover", cover.getBytes(), null, "UTF-8"));

		for (int i = 0; i < book.getSpine().size(); i++) {
			entries.add(book.getSpine().getResource(i));
		}
	}

	public int size() {
		return entries.size();
	}

	public boolean navigateByIndex(int index) {
		if (index < 0 || index >= entries.size()) {
			return false;
		}
		position = index;
		return true;
	}

	public String getCurrentHref() {
		return entries.get(position).getHref();
	}

	public Resource getCurrentResource() {
		return entries.get(position);
	}

	public boolean isRightToLeft() {
		return "rtl".equals(book.getSpine().getPageProgressionDirection());
	}

	/**
	 * A TOC href (relative to the NCX) as an href of the book, like the spine items' hrefs.
	 */
	public String resolveTocHref(String href) {
		Resource toc = book.getSpine().getTocResource();
		return toc == null ? href : URI.create(toc.getHref()).resolve(href).toString();
	}

	/**
	 * How far through the book the offset in entry index lies, weighing each entry by its size.
	 */
	public int getProgressPercentage(int index, int offset) throws IOException {
		if (sizes == null) {
			int[] entrySizes = new int[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				entrySizes[i] = entries.get(i).getData().length;
			}
			sizes = entrySizes;
		}

		long total = 0;
		long before = 0;
		for (int i = 0; i < sizes.length; i++) {
			if (i < index) {
				before += sizes[i];
			}
			total += sizes[i];
		}
		before += Math.min(offset, sizes[index]);

		return total == 0 ? 0 : (int) (before * 100 / total);
	}
}
