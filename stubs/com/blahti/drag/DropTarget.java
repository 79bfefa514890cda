// Replacement for the com.blahti.drag library (not served): a view that takes the dragged view.
package com.blahti.drag;

public interface DropTarget {

	/**
	 * The dragged thing (dragInfo) is over this target with its top-left corner at x, y in the
	 * target's coordinates.
	 */
	void onDragOver(DragSource source, int x, int y, Object dragInfo);
}
