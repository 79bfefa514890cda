// Draws the reader's stored highlights and search hits on the page. A highlight is a link to
// highlight-<id>, which the reader opens as that highlight's menu.
window.drawhighlight = function (id, color, start, end, hasNote) {
	var range = pageText.rangeOf(start, end);
	if (range) {
		pageText.mark(range, "highlight-" + id, "a", {
			className: hasNote ? "highlightNote" : "highlightLink",
			href: "highlight-" + id,
			style: { backgroundColor: "#" + color }
		});
	}
};

// Marks every occurrence of text, ignoring case.
window.highlightsearchresult = function (text, color) {
	var content = document.body.textContent.toLowerCase(), query = text.toLowerCase(), starts = [];
	for (var at = content.indexOf(query); query && at >= 0; at = content.indexOf(query, at + query.length)) {
		starts.push(at);
	}
	starts.forEach(function (start) {
		pageText.mark(pageText.rangeOf(start, start + query.length), "searchResult", "span", { style: { backgroundColor: "#" + color } });
	});
};
