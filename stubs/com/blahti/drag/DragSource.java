// Replacement for the com.blahti.drag library (not served): a view a drag can start from.
package com.blahti.drag;

public interface DragSource {
}
