package za.co.lannelor.domain;

import nl.siegmann.epublib.domain.Resource;

/**
 * One line of a flattened table of contents: its title (indented by level), the resolved href, its
 * resource and the spine index the entry opens.
 */
public class TocEntry {

	private String title;

	private String href;

	/**
	 * Has no getter; only title, href and position can be read from an entry.
	 */
	private Resource resource;

	private int position;

	public TocEntry(String title, String href, Resource resource, int position) {
		this.title = title;
		this.href = href;
		this.resource = resource;
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public int getPosition() {
		return position;
	}
}
