// Replacement for htmlspanner's TableHandler: a table as text, one line a row, cells apart by tabs.
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

public class TableHandler extends TagNodeHandler {

	@Override
	public boolean rendersContent() {
		return true;
	}

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder,
			int start, int end, SpanStack spanStack) {
		// Each row becomes a tab-separated text line here, while htmlspanner's TableHandler draws
		// every row as an image.
		for (TagNode row : node.getElementListByName("tr", true)) {
			String separator = "";
			for (TagNode cell : row.getChildTagList()) {
				if (cell.getName().equals("td") || cell.getName().equals("th")) {
					builder.append(separator).append(cell.getText().toString().replaceAll("\\s+", " ").trim());
					separator = "\t";
				}
			}
			builder.append('\n');
		}
	}
}
