// Replacement for htmlspanner's HtmlSpanner (the subset this app calls): HTML to spanned text, on htmlcleaner.
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Block tags start and end a line, text runs collapse to single spaces (except in pre), b/strong,
 * i/em, headings and links get spans, img/image become U+FFFC. A registered handler replaces the
 * default for its tag.
 */
public class HtmlSpanner {

	private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "h1", "h2", "h3",
			"h4", "h5", "h6", "li", "ul", "ol", "dl", "dt", "dd", "blockquote", "pre", "table", "tr", "hr",
			"section", "article", "header", "footer", "aside", "nav", "figure", "figcaption"));

	private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("head", "script", "style"));

	private HtmlCleaner cleaner = new HtmlCleaner();

	private Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();

	public HtmlSpanner() {
		// text comes out with its entities as characters
		cleaner.getProperties().setDeserializeEntities(true);
	}

	public void registerHandler(String tagName, TagNodeHandler handler) {
		handlers.put(tagName, handler);
	}

	public Spanned fromHtml(String html) {
		return fromTagNode(cleaner.clean(html));
	}

	public Spanned fromHtml(Reader reader) throws IOException {
		return fromTagNode(cleaner.clean(reader));
	}

	private Spanned fromTagNode(TagNode node) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpanStack spanStack = new SpanStack();
		handle(node, builder, spanStack, false);
		spanStack.applySpans(builder);
		return builder;
	}

	private void handle(TagNode node, SpannableStringBuilder builder, SpanStack spanStack, boolean pre) {
		String name = node.getName();
		TagNodeHandler handler = handlers.get(name);

		if (SKIPPED.contains(name)) {
			return;
		}
		if (BLOCKS.contains(name)) {
			newLine(builder);
		}

		int start = builder.length();

		if (handler == null || !handler.rendersContent()) {
			for (Object child : node.getAllChildren()) {
				if (child instanceof TagNode) {
					handle((TagNode) child, builder, spanStack, pre || name.equals("pre"));
				} else if (child instanceof ContentNode) {
					appendText(((ContentNode) child).getContent(), builder, pre || name.equals("pre"));
				}
			}
		}

		if (handler != null) {
			handler.handleTagNode(node, builder, start, builder.length(), spanStack);
		} else {
			handleDefault(node, builder, start, builder.length(), spanStack);
		}

		if (BLOCKS.contains(name)) {
			newLine(builder);
		}
	}

	private void handleDefault(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		String name = node.getName();

		if (name.equals("b") || name.equals("strong")) {
			spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
		} else if (name.equals("i") || name.equals("em")) {
			spanStack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
		} else if (name.matches("h[1-6]")) {
			spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
			spanStack.pushSpan(new RelativeSizeSpan(1.6f - 0.1f * (name.charAt(1) - '0')), start, end);
		} else if (name.equals("a") && node.getAttributeByName("href") != null) {
			spanStack.pushSpan(new URLSpan(node.getAttributeByName("href")), start, end);
		} else if (name.equals("img") || name.equals("image")) {
			// Only U+FFFC is appended, with no image loaded and no span; htmlspanner's own image
			// handler loads the picture named by src and puts an ImageSpan over that character.
			builder.append('\uFFFC');
		} else if (name.equals("br")) {
			builder.append('\n');
		}
	}

	private void appendText(String text, SpannableStringBuilder builder, boolean pre) {
		if (!pre) {
			text = text.replaceAll("\\s+", " ");
			if (text.startsWith(" ") && (builder.length() == 0 || Character.isWhitespace(builder.charAt(builder.length() - 1)))) {
				text = text.substring(1);
			}
		}
		builder.append(text);
	}

	private void newLine(SpannableStringBuilder builder) {
		if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
			builder.append('\n');
		}
	}
}
