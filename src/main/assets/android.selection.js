// Text selection driven by the reader (BTWebView): a long press selects the word last touched,
// dragged handles move the selection's ends, and every change is reported to the app's
// TextSelection interface. Points come in CSS pixels of the viewport; bounds go back as JSON
// {left, top, right, bottom} in CSS pixels of the page.
window.android = {
	selection: {
		x: 0,
		y: 0,

		startTouch: function (x, y) {
			this.x = x;
			this.y = y;
		},

		longTouch: function () {
			try {
				var caret = document.caretRangeFromPoint(this.x, this.y), selection = window.getSelection();
				if (caret) {
					selection.collapse(caret.startContainer, caret.startOffset);
					selection.modify("move", "forward", "word");
					selection.modify("move", "backward", "word");
					selection.modify("extend", "forward", "word");
					this.report();
				}
			} catch (e) {
				TextSelection.jsError(String(e));
			}
		},

		setStartPos: function (x, y) {
			this.moveEnd(x, y, true);
		},

		setEndPos: function (x, y) {
			this.moveEnd(x, y, false);
		},

		clearSelection: function () {
			window.getSelection().removeAllRanges();
		},

		// Moves one end of the selection to the text at (x, y); the ends swap if they cross.
		moveEnd: function (x, y, isStart) {
			try {
				var selection = window.getSelection(), caret = document.caretRangeFromPoint(x, y);
				if (selection.rangeCount && caret) {
					var current = selection.getRangeAt(0);
					var node = isStart ? current.endContainer : current.startContainer;
					var offset = isStart ? current.endOffset : current.startOffset;
					var range = document.createRange();
					range.setStart(caret.startContainer, caret.startOffset);
					if (range.comparePoint(node, offset) >= 0) {
						range.setEnd(node, offset);
					} else {
						range.setStart(node, offset);
					}
					selection.removeAllRanges();
					selection.addRange(range);
					this.report();
				}
			} catch (e) {
				TextSelection.jsError(String(e));
			}
		},

		report: function () {
			var selection = window.getSelection();
			if (!selection.rangeCount || !selection.toString().trim()) {
				return;
			}
			var range = selection.getRangeAt(0), text = range.toString(), rects = range.getClientRects();
			var start = pageText.offsetOf(range.startContainer, range.startOffset), end = start + text.length;
			var content = document.body.textContent;
			rangy.init();
			TextSelection.setContentWidth(document.body.scrollWidth);
			TextSelection.selectionChanged(rangy.serializeRange(rangy.getSelection().getRangeAt(0), true), text,
					content.substring(Math.max(0, start - 20), start), content.substring(end, end + 20),
					this.bounds(rects[0], rects[rects.length - 1]), this.bounds(range.getBoundingClientRect(), range.getBoundingClientRect()),
					start, end);
		},

		// The box from first's top-left corner to last's bottom-right corner, in page coordinates.
		bounds: function (first, last) {
			return JSON.stringify({
				left: Math.round(first.left + window.pageXOffset),
				top: Math.round(first.top + window.pageYOffset),
				right: Math.round(last.right + window.pageXOffset),
				bottom: Math.round(last.bottom + window.pageYOffset)
			});
		}
	}
};
