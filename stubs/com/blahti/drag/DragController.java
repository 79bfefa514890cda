// Replacement for the com.blahti.drag library (not served): runs one drag at a time. A drag starts
// from a view pressed inside a DragLayer and follows the finger until it lifts.
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener mListener;

	private List<DropTarget> mDropTargets = new ArrayList<DropTarget>();

	private boolean mDragging;

	private DragSource mDragSource;

	private Object mDragInfo;

	private float mDownX;

	private float mDownY;

	// Where in the dragged view the finger holds it.
	private int mOffsetX;

	private int mOffsetY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	/**
	 * Called while the press that starts the drag is delivered to v, which the layer saw go down.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		mDragging = true;
		mDragSource = source;
		mDragInfo = dragInfo;
		mOffsetX = (int) mDownX - v.getLeft();
		mOffsetY = (int) mDownY - v.getTop();
		if (mListener != null)
			mListener.onDragStart(source, dragInfo, dragAction);
	}

	/**
	 * Takes every event from the layer's children once a drag runs; the event taken over is
	 * handled here, since it never reaches onTouchEvent.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		return onTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging)
			return false;

		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			for (DropTarget target : mDropTargets)
				target.onDragOver(mDragSource, (int) ev.getX() - mOffsetX, (int) ev.getY() - mOffsetY, mDragInfo);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			if (mListener != null)
				mListener.onDragEnd();
		}
		return true;
	}
}
