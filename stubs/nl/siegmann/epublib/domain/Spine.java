// Replacement for epublib's Spine (the subset this app calls), keeping the page-progression-direction.
package nl.siegmann.epublib.domain;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Spine {

	private List<Resource> resources;
	private Resource tocResource;
	private String pageProgressionDirection;

	public Spine(List<Resource> resources, Resource tocResource, String pageProgressionDirection) {
		this.resources = resources;
		this.tocResource = tocResource;
		this.pageProgressionDirection = pageProgressionDirection;
	}

	/**
	 * Null when the index is out of range.
	 */
	public Resource getResource(int index) {
		return index < 0 || index >= resources.size() ? null : resources.get(index);
	}

	public int size() {
		return resources.size();
	}

	/**
	 * The index of the first spine item with this href (any #fragment ignored), or -1.
	 */
	public int getResourceIndex(String href) {
		String path = StringUtils.substringBefore(href, "#");
		for (int i = 0; i < resources.size(); i++) {
			if (StringUtils.equals(resources.get(i).getHref(), path)) {
				return i;
			}
		}
		return -1;
	}

	public int getResourceIndex(Resource resource) {
		return resource == null ? -1 : getResourceIndex(resource.getHref());
	}

	/**
	 * The NCX named by the spine's toc attribute, or null.
	 */
	public Resource getTocResource() {
		return tocResource;
	}

	/**
	 * "ltr", "rtl", or "" when the spine does not say.
	 */
	public String getPageProgressionDirection() {
		return pageProgressionDirection;
	}
}
