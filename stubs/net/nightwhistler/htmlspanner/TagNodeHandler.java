// Replacement for htmlspanner's TagNodeHandler (the subset this app calls).
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/**
 * Handles one tag. It is called after the tag's children were added to the builder, from start to
 * end, unless rendersContent() says that the handler adds them itself.
 */
public abstract class TagNodeHandler {

	public boolean rendersContent() {
		return false;
	}

	public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder,
			int start, int end, SpanStack spanStack);
}
