// Replacement for the com.blahti.drag library (not served): the layer its children are dragged
// across. It hands touches to its DragController while a drag runs and moves the dragged child.
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragLayer extends MyAbsoluteLayout implements DragSource, DropTarget {

	private DragController mDragController;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, Object dragInfo) {
		View view = (View) dragInfo;
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		params.x = x;
		params.y = y;
		view.setLayoutParams(params);
	}
}
