// Positions in a page for the reader's selections and highlights: a position is a character offset
// into the text of document.body (its text nodes in document order), so it survives reloading the
// page and the marks drawn on it.
window.pageText = {

	// Offset of the boundary (node, offset).
	offsetOf: function (node, offset) {
		var range = document.createRange();
		range.setStart(document.body, 0);
		range.setEnd(node, offset);
		return range.toString().length;
	},

	// The rangy range covering the offsets start..end, or null when the page is shorter.
	rangeOf: function (start, end) {
		rangy.init();
		var range = rangy.createRange(), walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
		var node, position = 0, started = false;
		while ((node = walker.nextNode())) {
			var next = position + node.length;
			if (!started && start < next) {
				range.setStart(node, start - position);
				started = true;
			}
			if (started && end <= next) {
				range.setEnd(node, end - position);
				return range;
			}
			position = next;
		}
		return null;
	},

	// Wraps the text of range in tagName elements of class className with the given properties.
	mark: function (range, className, tagName, properties) {
		rangy.createClassApplier(className, { elementTagName: tagName, elementProperties: properties, useExistingElements: false }).applyToRange(range);
	}
};
