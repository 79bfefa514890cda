/*
 * Lets a signed-in reader select text in the loaded page, save it as a colored highlight, attach
 * notes, recolor or delete highlights, and passes taps, scrolls, flings and double taps on to the
 * hosting reading activity. Selection work is split in two: page script is driven through
 * "javascript:" URLs (startTouch, longTouch, setStartPos, setEndPos, clearSelection), and the two
 * JavaScript interfaces call back with the range, text and bounds, which handleSelection stores.
 * setup must run once before use, because it installs the touch listener, the gesture detectors,
 * both interfaces and the drag layer holding the two selection handles. Coordinates move between
 * screen pixels and page units by dividing by the density factor and the page scale, and are
 * multiplied back the same way. Menu choices become action ids (1 note, 2 highlight, 3 color, 4
 * delete); performMenuFunction turns them into highlight and note records and then reloads the
 * page so the highlights are redrawn.
 */
package com.lanrito.androidwebviewselection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.QuickAction;
import net.nightwhistler.pageturner.view.WebViewScaleGestureDetector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.User;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.view.NoteDialog;
import za.co.lannelor.view.QuickMenu;

/**
 * Implements both JavaScript bridge listeners, its own long click, quick action dismissal, handle
 * drags and double taps, so one object receives every event the selection feature needs.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class BTWebView extends WebView implements TextSelectionJavascriptInterfaceListener, PopUpWindowJavascriptInterfaceListener,
																View.OnLongClickListener, QuickAction.OnDismissListener, DragListener, GestureDetector.OnDoubleTapListener {
	
	private static final String TAG = "BTWebView";
	
	// Stored without any directory part (see setChapter) and saved as the file of each new
	// highlight's Location.
	private String chapter;
	
	// Selection
	protected Rect mSelectionBounds = null;	
	
	// setup sets this to an empty region.
	protected Region mLastSelectedRegion = null;
	// Selection state as last reported by page script; written only inside handleSelection's
	// UI-thread runnable and read by persistHighlight.
	protected String mSelectedRange = "";
	protected String mSelectedText = "";
	protected String mPreText = "";
	protected String mPostText = "";
	
	// Start and end positions reported with the selection, saved unchanged into the Location of a
	// new highlight.
	private int mStart;
	private int mEnd;
	
	protected Context mContext;
	
	// Quickaction
	protected QuickAction mContextMenu;
	// Rebuilt on every showContextMenu; the dismiss listener matches these exact labels, ignoring
	// case, so a label and its match must change together.
	protected List<String> mMenuTitles;
	protected QuickMenu mQuickMenu;
	
	
	// Javascript interfaces
	protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;
	// Each interface is registered under the name it supplies through getInterfaceName.
	protected PopUpWindowJavascriptInterface mPopUpWindowJavascriptInterface = null;
	
	// Drag Drop
	protected DragController mDragController;
	// Inflated once in createSelectionLayer, added as a child of this view while selecting and
	// removed when selection ends; whether it is attached is the selection mode test.
	protected DragLayer mSelectionDragLayer;
	// The handle tags hold SELECTION_START_HANDLE or SELECTION_END_HANDLE, so the shared touch
	// listener can record which handle was grabbed.
	protected ImageView mStartSelectionHandle;
	protected ImageView mEndSelectionHandle;
	protected boolean mInSelectionMode = false;
	// Cleared by onDismiss; endSelectionMode dismisses mContextMenu only while this is true.
	protected boolean mContextMenuVisible = false;
	
	// Width in physical pixels from tsjiSetContentWidth, used as the drag layer width.
	protected int mContentWidth = 0;
	protected float mCurrentScale = 1.0f;
	// Page scale divided by the density factor, refreshed by getContextMenuBounds before it builds
	// the menu rectangle.
	private float scale = 1.0f;
	// Alternates between 2.0 and 0.5 on landscape double taps, so each double tap undoes the
	// previous zoom; it is static, so all instances share it, and setup resets it to 2.0.
	private static float scaleFactor = 2.0f;
	
	protected final int SELECTION_START_HANDLE = 0;
	protected final int SELECTION_END_HANDLE = 1;
	// -1 means no handle has been grabbed; onDragEnd sends a position only when this matches one
	// of the two handle constants.
	protected int mLastTouchedSelectionHandle = -1;
	
	// In landscape it decides which edge tap turns the page, and it picks the resource index a new
	// highlight is stored with.
	private boolean secondPage = false;
	
	// Gestures
	protected ContentViewActivity contentViewActivity;
	protected GestureDetector gestureDetector;
	protected ScaleGestureDetector scaleDetector;

	private Dialog colorPickerDialog;

	// Set by showContextMenu; null for a fresh selection and the highlight's id when an existing
	// highlight was tapped.
	private String currentHighlightId;

	// Set when the note action finds a note for the highlight; the OK button updates this note
	// instead of creating a new one.
	private Note currentNote;

	// 0 until a menu item is chosen, then 1 note, 2 highlight, 3 color, 4 delete.
	protected int actionId;
	
	// True once a gesture has moved more than 10 page units, or after a long press started a
	// selection; while true, ACTION_UP does not end selection mode.
	private boolean mScrolling = false;
 	// Movement since the last ACTION_UP and the previous touch point, all in page units; the last
 	// touch point also anchors the quick menu.
 	private float mScrollDiffY = 0f;
	private float mLastTouchY = 0f;
	private float mScrollDiffX = 0f;
	private float mLastTouchX = 0f;

	public boolean ismScrolling() {
		return mScrolling;
	}

	public void setmScrolling(boolean mScrolling) {
		this.mScrolling = mScrolling;
	}
	
	public float getmCurrentScale() {
		return mCurrentScale;
	}

	public void setmCurrentScale(float mCurrentScale) {
		this.mCurrentScale = mCurrentScale;
	}

	// The constructors only keep the context; touch handling, the interfaces and the selection
	// layer exist only after setup.
	public BTWebView(Context context) {
		super(context);
		
		mContext = context;
	}
	
	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}
	
	public BTWebView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		mContext = context;
	}	
	

	// Only hides the handles; the drag layer stays attached and the selection in the page is kept.
	public void hideCursor() {
		if(mStartSelectionHandle != null)
			mStartSelectionHandle.setVisibility(View.GONE);
		if(mEndSelectionHandle != null)
			mEndSelectionHandle.setVisibility(View.GONE);
	}

	@Override
	public boolean onLongClick(View v) {
		// The feature flag comes from a string resource; parseBoolean gives true only for "true"
		// in any case, so any other text disables selection.
		boolean enableHighlightsAndNotes = Boolean.parseBoolean(LannelorApplication.getInstance().getApplicationContext().
				getString(R.string.enableHighlightsAndNotes));
		if (enableHighlightsAndNotes && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			// Starts a selection in page script; mScrolling is set so the ACTION_UP that ends this
			// press does not clear the new selection right away.
			loadUrl("javascript:android.selection.longTouch();");
			mScrolling = true;
		}

		// Returning true consumes every long click, even when the feature is off, so the WebView's
		// default long-press behaviour never runs.
		return true;
	}
	
	// Must be called with the host activity before any touch arrives: it fixes the shared zoom
	// toggle, builds the gesture detectors (the navigation detector reads contentViewActivity, so
	// that field is assigned first), installs the touch listener, registers both JavaScript
	// interfaces and builds the selection layer.
	public void setup(final ContentViewActivity context) {

		scaleFactor = 2.0f;
		
		contentViewActivity = context;

		setOnLongClickListener(this);

		scaleDetector = new ScaleGestureDetector(contentViewActivity, new WebViewScaleGestureDetector(contentViewActivity));
		gestureDetector = new GestureDetector(mContext, new WebViewNavGestureDetector());

		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@SuppressLint("DefaultLocale")
			public boolean onTouch(View v, MotionEvent event) {
				boolean val = false;

				// Touch pixels become page units by dividing by the density factor and by the page
				// scale, itself divided by density. Example: densityDpi 320 gives factor 2 and
				// getScale 2.0 gives 1.0, so x 400 px becomes 200 / 1.0 = 200.
				float xPoint = getDensityIndependentValue(event.getX(), mContext) / getDensityIndependentValue( getScale(), mContext);
				float yPoint = getDensityIndependentValue(event.getY(), mContext) / getDensityIndependentValue( getScale(), mContext);
				
				// A lift with no drag ends selection mode, so a plain tap clears any selection;
				// the drag totals are reset for the next gesture.
				if((event.getAction() == MotionEvent.ACTION_UP)) {
					if (!mScrolling)
						endSelectionMode();
					
					// reset scrolling on touch exit
					mScrollDiffX = 0f;
					mScrollDiffY = 0f;
					mScrolling = false;
				
				}else if((event.getAction() == MotionEvent.ACTION_DOWN)){
					// Locale.US keeps '.' as the decimal separator, so the script gets a number
					// whatever the device locale.
					String startTouchUrl = String.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);", xPoint, yPoint);
					mLastTouchX = xPoint;
					mLastTouchY = yPoint;
					loadUrl(startTouchUrl);
					
				} else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Moves add up since the last lift; for example steps of 4, 4 and 3 units give
					// 11, which passes 10 and marks the gesture as scrolling.
					mScrollDiffX += (xPoint - mLastTouchX);
					mScrollDiffY += (yPoint - mLastTouchY);
					mLastTouchX = xPoint;
					mLastTouchY = yPoint;
					
					if(Math.abs(mScrollDiffX) > 10 || Math.abs(mScrollDiffY) > 10)
						mScrolling = true;
				}
	           	// Every event also reaches the navigation detector; when it returns true, the
	           	// WebView's own touch handling is skipped for that event.
	           	val = gestureDetector.onTouchEvent(event);
	           	
	           	return val;
			}
		};

		// Double taps go to this class's onDoubleTap and onDoubleTapEvent, while taps, scrolls and
		// flings stay with WebViewNavGestureDetector.
		gestureDetector.setOnDoubleTapListener(this);
		setOnTouchListener(gestureListener);
		
		mTextSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
		addJavascriptInterface(mTextSelectionJSInterface, mTextSelectionJSInterface.getInterfaceName());
		
		mPopUpWindowJavascriptInterface = new PopUpWindowJavascriptInterface(context, this);
		addJavascriptInterface(mPopUpWindowJavascriptInterface, mPopUpWindowJavascriptInterface.getInterfaceName());
		
		// Builds the drag layer and handles that later selection callbacks position and show.
		createSelectionLayer(context);
		
		// Initialize the first region to make things easier
		Region region = new Region();
		region.setEmpty();
		mLastSelectedRegion = region;
	}
	
	@SuppressLint("UseValueOf")
	protected void createSelectionLayer(Context context) {
		mSelectionDragLayer = (DragLayer) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selection_drag_layer, null);
		mDragController = new DragController(context);
		mDragController.setDragListener(this);
		mDragController.addDropTarget(mSelectionDragLayer);
		mSelectionDragLayer.setDragController(mDragController);
		
		mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.startHandle);
		mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));
		mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.endHandle);
		mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));
		
		View.OnTouchListener handleTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handledHere = false;
				
				final int action = event.getAction();
				// Only ACTION_DOWN starts a drag, and the controller then follows the finger;
				// every other action returns false.
				if(action == MotionEvent.ACTION_DOWN){
					handledHere = startDrag(v);
					mLastTouchedSelectionHandle = (Integer) v.getTag();
				}
				return handledHere;
			}
		};
		
		mStartSelectionHandle.setOnTouchListener(handleTouchListener);
		mEndSelectionHandle.setOnTouchListener(handleTouchListener);
	}

	// Posts a message instead of touching views here, because the handler belongs to the looper of
	// the thread that built this view, and callbacks from page script can arrive on other threads.
	public void startSelectionMode() {
		startSelectionModeHandler.sendEmptyMessage(0);
	}
	
	private Handler startSelectionModeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Without bounds no selection has been reported, so nothing is shown.
			if(mSelectionBounds != null){
				addView(mSelectionDragLayer);
				drawSelectionHandles();
				// getContentHeight is in CSS pixels; multiplying by the density factor gives the
				// layer height in pixels, e.g. 1000 at 240 dpi gives 1500.
				int height = (int) Math.ceil(getDensityDependentValue(getContentHeight(), mContext));
				ViewGroup.LayoutParams params = mSelectionDragLayer.getLayoutParams();
				params.height = height;
				params.width = mContentWidth;
				mSelectionDragLayer.setLayoutParams(params);
			}
		}
	};
	
	// Also posted to the view's handler, like startSelectionMode.
	public void endSelectionMode() {
		endSelectionModeHandler.sendEmptyMessage(0);
	}
	
	private Handler endSelectionModeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The menu is dismissed only while this view is attached, the menu exists and is
			// marked visible; any exception from dismiss is ignored.
			if(BTWebView.this.getParent() != null && mContextMenu != null && mContextMenuVisible){
				try{
					mContextMenu.dismiss();
				}catch(Exception e){
					// do nothing
				}
			}
			// With no bounds, startSelectionMode does nothing until the next selection report.
			mSelectionBounds = null;
			mLastTouchedSelectionHandle = -1;
			
			loadUrl("javascript: android.selection.clearSelection();");
			
			// Detaching the layer makes isInSelectionMode return false.
			removeView(mSelectionDragLayer);
		}
	};
	
	// Posted so positioning runs on the view's thread and reads mSelectionBounds when the message
	// is handled, not when it is posted.
	private void drawSelectionHandles() {
		drawSelectionHandlesHandler.sendEmptyMessage(0);
	}
	
	private Handler drawSelectionHandlesHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			mStartSelectionHandle.setVisibility(View.VISIBLE);
			mEndSelectionHandle.setVisibility(View.VISIBLE);
			MyAbsoluteLayout.LayoutParams params = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
			// The start handle sits above and to the left, so its bottom-right corner meets the
			// selection's top-left; coordinates are clamped at 0, e.g. left 10 with a 30 px wide
			// handle gives -20, which becomes 0.
			params.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth();
			params.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();
			params.x = params.x < 0 ? 0 : params.x;
			params.y = params.y < 0 ? 0 : params.y;
			mStartSelectionHandle.setLayoutParams(params);

			params = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
			// The end handle's top-left corner sits at the selection's bottom-right corner.
			params.x = mSelectionBounds.right;
			params.y = mSelectionBounds.bottom;
			params.x = params.x < 0 ? 0 : params.x;
			params.y = params.y < 0 ? 0 : params.y;
			mEndSelectionHandle.setLayoutParams(params);
		}
	};
	
	// Needs the layer from createSelectionLayer, so it can be called only after setup.
	public boolean isInSelectionMode(){
		boolean inSelectionMode = false;
		if(mSelectionDragLayer.getParent() != null)
			inSelectionMode = true;
		
		return inSelectionMode;
	}
	
	private boolean startDrag(View v){
		// The handle view is both the drag source and the drag info, and it is moved rather than
		// copied.
		mDragController.startDrag(v, mSelectionDragLayer, v, DragController.DRAG_ACTION_MOVE);
		
		return true;
	}
	
	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		
	}

	// Handle positions are in layer coordinates; the scroll offset is removed and the result is
	// converted to page units the same way as touches. Example: x 500 with scrollX 100, factor 2
	// and scale 1 gives 200.
	@Override
	public void onDragEnd() {
		MyAbsoluteLayout.LayoutParams startHandleParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
		MyAbsoluteLayout.LayoutParams endHandleParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
		
		float scale = getDensityIndependentValue(getScale(), mContext);

		float startX = startHandleParams.x - getScrollX();
		float startY = startHandleParams.y - getScrollY();
		float endX = endHandleParams.x - getScrollX();
		float endY = endHandleParams.y - getScrollY();

		startX = getDensityIndependentValue(startX, mContext) / scale;
		startY = getDensityIndependentValue(startY, mContext) / scale;
		endX = getDensityIndependentValue(endX, mContext) / scale;
		endY = getDensityIndependentValue(endY, mContext) / scale;
		
		// Only the handle last grabbed is sent, and only with positive coordinates.
		if(mLastTouchedSelectionHandle == SELECTION_START_HANDLE && startX > 0 && startY > 0){
			String saveStartString = String.format(Locale.US, "javascript: android.selection.setStartPos(%f, %f);", startX, startY);
			loadUrl(saveStartString);
		}
		
		if(mLastTouchedSelectionHandle == SELECTION_END_HANDLE && endX > 0 && endY > 0){
			String saveEndString = String.format(Locale.US, "javascript: android.selection.setEndPos(%f, %f);", endX, endY);
			loadUrl(saveEndString);
		}
	}
	
	// Builds a Note plus Highlight menu for a fresh selection, or Note, Color and Delete for an
	// existing highlight. It anchors a 48-unit box at the last touch point, and does all work in
	// the dismiss listener once the user picks an item or closes the menu.
	public void showContextMenu(Rect displayRect, final boolean editMode, final String highlightId) {
	
		// Clears what a previous menu left behind before storing this menu's highlight id.
		currentHighlightId = null;
		currentNote = null;
		actionId = 0;

		currentHighlightId = highlightId;

		mMenuTitles = new LinkedList<String>();
		mMenuTitles.add("Note");

		if (!editMode){
			mMenuTitles.add("Highlight");
		}
		else {
			mMenuTitles.add("Color");
			mMenuTitles.add("Delete");
		}

		int aLeft = (int) mLastTouchX;
		int aTop = (int) mLastTouchY;
		
		mQuickMenu = new QuickMenu(BTWebView.this, aTop, aLeft, aTop+48, aLeft+48, mMenuTitles, new PopupWindow.OnDismissListener() {
		    public void onDismiss() {
		    	
		    	if (mQuickMenu != null){
		    	
			        int selectedItem = mQuickMenu.getSelectedId();
			        
			        // A negative id means the menu closed without a choice, so no action runs.
			        if (selectedItem >= 0){
				        
			        	String menuTitle = mQuickMenu.getSelectedTitle(selectedItem);
			        	
			        	if (StringUtils.equalsIgnoreCase(menuTitle, "Note"))
			        		actionId = 1;
			        	else if (StringUtils.equalsIgnoreCase(menuTitle, "Highlight"))
			        		actionId = 2;
			        	else if (StringUtils.equalsIgnoreCase(menuTitle, "Color"))
			        		actionId = 3;
			        	else if (StringUtils.equalsIgnoreCase(menuTitle, "Delete"))
			        		actionId = 4;
			        	
			        	if (StringUtils.equalsIgnoreCase(menuTitle, "Note") || StringUtils.equalsIgnoreCase(menuTitle, "Highlight") || StringUtils.equalsIgnoreCase(menuTitle, "Color") ){
			        		
			        		// An existing highlight's note needs no colour; everything else picks one first
			        		if (!editMode || !(editMode && StringUtils.equalsIgnoreCase(menuTitle, "Note"))) {
			        			// Color menu function
								colorPickerDialog = new Dialog(contentViewActivity);
								colorPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								colorPickerDialog.setContentView(R.layout.color_picker);
								
								colorPickerDialog.setCancelable(true);
								
								// Each of the five buttons closes the dialog and passes its own
								// color code together with the actionId field as it stands at
								// click time.
								colorPickerDialog.show();
								
								// add button listeners
								Button color1 = (Button) colorPickerDialog.findViewById(R.id.color1);
								Button color2 = (Button) colorPickerDialog.findViewById(R.id.color2);
								Button color3 = (Button) colorPickerDialog.findViewById(R.id.color3);
								Button color4 = (Button) colorPickerDialog.findViewById(R.id.color4);
								Button color5 = (Button) colorPickerDialog.findViewById(R.id.color5);
								
								color1.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR1.getCode(), actionId, editMode, highlightId);
										
									}
								});
								color2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR2.getCode(), actionId, editMode, highlightId);

									}
								});
								color3.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR3.getCode(), actionId, editMode, highlightId);
									}
								});
								color4.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR4.getCode(), actionId, editMode, highlightId);
									}
								});
								color5.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR5.getCode(), actionId, editMode, highlightId);
									}
								});
							}
			        		else{
			        			// Note on an existing highlight runs with a null color.
			        			performMenuFunction(actionId, editMode, highlightId);
			        		}
			        	}
			        	else {
			        		// Delete needs no color.
			        		performMenuFunction(actionId, editMode, highlightId);
			        	}
			        }
		    	}
		    }
		}, true);

		mQuickMenu.show();
	}
	
	private void performMenuFunction(int actionId, final boolean editMode, final String highlightId) {
		
		// Overload for actions that take no color.
		performMenuFunction(null, actionId, editMode, highlightId);
	}
	
	@SuppressLint("NewApi")
	private void performMenuFunction(final String color, int actionId, final boolean editMode, final String highlightId) {
		
		if (actionId == 1){
			
			// note dialog, prefilled with the highlight's saved note
			List<Note> notes = Note.findAllNotes();
			String savedNote = "";
			
			for (Note note : notes)
				if (note.getHighlight() != null && StringUtils.equals(note.getHighlight().getId(), highlightId)){
					currentNote = note;
					savedNote = note.getContent();
					break;
				}
			
			final NoteDialog noteDialog = new NoteDialog(contentViewActivity, savedNote);
			
			noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try{
						String noteText = noteDialog.getNote();	
						
						LannelorHighlight highlight;
						// With an id, the existing highlight is loaded; otherwise one is created
						// from the current selection, and addHighlight returns null when no text
						// is selected, which saves nothing.
						if (!StringUtils.isBlank(currentHighlightId))
							highlight = LannelorHighlight.findLannelorHighlightById(BTWebView.this.currentHighlightId);
						else
							highlight = addHighlight(color);
						
						if (highlight != null){
							
							// Either path marks the highlight modified and stores it again.
							if (currentNote != null){
								//update
								currentNote.setContent(noteDialog.getNote());
								
								Note.updateNote(currentNote);
								
								highlight.setModified(true);
								
								LannelorHighlight.updateLannelorHighlight(highlight);
							}
							else{
								//new note
								Note newNote = new Note();
								newNote.setContent(noteText);
								newNote.setCreatedDate(new Date());
								newNote.setUpdatedDate(new Date());
								
								newNote.setHighlight(highlight);
								newNote.setCreatedBy(new User());	
								newNote.setVersion(1);

	 							Note.addNote(newNote, true);
	 							
	 							highlight.setModified(true);
								
								LannelorHighlight.updateLannelorHighlight(highlight);
							}
						}
					}
					catch(Exception e){
						System.out.println("Error");
					}
					
					reloadPage();
				}
			});
			
			noteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					noteDialog.dismiss();
				}
			});
	
			noteDialog.show();
			
			// Buttons are looked up after show, and a null button is skipped.
			Button ok = noteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button cancel = noteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			
			if(ok != null){
				ok.setPadding(10, 10, 10, 10);
				// On Jelly Bean and later, the relative padding call replaces the plain one and
				// leaves the top padding at 1.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					ok.setPaddingRelative(10, 1, 10, 10);
				}
			}

			if(cancel != null){
				cancel.setPadding(10, 10, 10, 10);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					cancel.setPaddingRelative(10, 1, 10, 10);
				}
			}
	        
		}
		else if (actionId == 2){
			// A null result, when no text is selected, still reloads the page.
			addHighlight(color);
	
			reloadPage();
			
		}
		else if (actionId == 3){ //color menu
			
			try{
				// Without a highlight id nothing is recolored, but the page still reloads.
				if (!StringUtils.isBlank(currentHighlightId)) {
					LannelorHighlight currentHighlight = LannelorHighlight.findLannelorHighlightById(currentHighlightId);
					if (currentHighlight != null){
						currentHighlight.setColor(color);
						
						LannelorHighlight.updateLannelorHighlight(currentHighlight);
					}
				}
				
				reloadPage();
			}
			catch (Exception e){
				System.out.println ("error");
			}
		}
		else if (actionId == 4) { //remove highlight
			// Deletion waits for confirmation; only the positive button removes the highlight and
			// reloads.
			Dialog alert = new AlertDialog.Builder(contentViewActivity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.alert_dialog_delete_highlight)
			
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					if(!StringUtils.isBlank(currentHighlightId)){
						removeHighlight(currentHighlightId);
						reloadPage();
					}
				}
			})
			
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing 
				}
			})
			.create();
			
			alert.show();
			
		}
	}

	// Reloads the highlight list on the caller's thread, then re-renders the current resource on
	// the UI thread so the new highlights are drawn.
	private void reloadPage(){
		contentViewActivity.loadHighlights();
		
		contentViewActivity.runOnUiThread(new Runnable() {				
			@Override
			public void run() {

				contentViewActivity.readTo(contentViewActivity.getResourceIndex(), false);
			}
		});
	}

	// Blank selected text (null, empty or whitespace) returns null without saving anything.
	public LannelorHighlight addHighlight(String color){
		if (!StringUtils.isBlank(mSelectedText))
			return persistHighlight(color);
		
		return null;
	}
	
	// The Location is saved first, and the instance it returns is attached to the highlight. Its
	// page is the second-page resource index when this view shows the second page; the asset is
	// the product found by the activity's product id.
	private LannelorHighlight persistHighlight(String color){
		
		Location location = new Location();
		location.setFile(getChapter());
		location.setText(mSelectedText);
		
		location.setPreText(mPreText);
		location.setPostText(mPostText);
		
		location.setStart(mStart);
		location.setEnd(mEnd);
		
		location.setPosition("");
		
		location.setPage(!isSecondPage() ? contentViewActivity.getResourceIndex() : contentViewActivity.getResourceIndexSecondPage());
		
		Location savedLocation = Location.addLocation(location);
			
		LannelorHighlight highlight = new LannelorHighlight();

		highlight.setContent(mSelectedText);
		highlight.setCreatedDate(new Date());
		highlight.setUpdatedDate(new Date());
		
		highlight.setLocation(savedLocation);
		highlight.setCreatedBy(new User());	
		highlight.setColor(color);
		highlight.setVersion(1);

		Product product = Product.findProductById(contentViewActivity.getProductIntId());
		
		highlight.setAsset(product);
		
		LannelorHighlight savedHighlight = LannelorHighlight.addLannelorHighlight(highlight, true);
					
		return savedHighlight;
	}
	
	// Flags the highlight as deleted and updates it rather than removing the record, then
	// re-renders the current resource the same way reloadPage does.
	public void removeHighlight(String highlightId){
		
		LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(highlightId);
		highlight.setDeleted(true);
		LannelorHighlight.updateLannelorHighlight(highlight);
		

		contentViewActivity.loadHighlights();
		
		contentViewActivity.runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				contentViewActivity.readTo(contentViewActivity.getResourceIndex(), false);
			}
		});
	}
	
	// Keeps endSelectionMode from dismissing a menu that is already closed.
	@Override
	public void onDismiss() {
		mContextMenuVisible = false;
	}

	// Errors from page script are only logged.
	@Override
	public void tsjiJSError(String error) {
		Log.e("BTWebView", "JSError: " + error);
		
	}

	@Override
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}

	@Override
	public void tsjiEndSelectionMode() {
		endSelectionMode();
		
	}

	// Selection state is stored asynchronously on the UI thread, while the menu rectangle is
	// computed here; a fresh-selection menu opens only when the menu bounds parse.
	@Override
	public void tsjiSelectionChanged(String range, String text, String preText, String postText, String handleBounds,  String menuBounds, int startPos, int endPos) {
		
		handleSelection(range, text, preText, postText, handleBounds, startPos, endPos);
		Rect displayRect = getContextMenuBounds(menuBounds);
		
		if (displayRect != null)
			showContextMenu(displayRect, false, null);
	}

	@Override
	public void tsjiSetContentWidth(float width) {
		// CSS pixels to physical pixels, e.g. 360 at 480 dpi gives 1080.
		mContentWidth = (int) getDensityDependentValue(width, mContext);
	}

	// Copies the arguments into finals for the runnable, so every selection field changes on the
	// UI thread only.
	protected void handleSelection(String range, String text, String preText, String postText, String handleBounds, int startPos, int endPos) {
		final String selectionRange = range;
		final String selectionText = text;
		final String selectionPreText = preText;
		final String selectionPostText = postText;
		final String selectionHandleBounds = handleBounds;
		final int start = startPos;
		final int end = endPos;
		
		contentViewActivity.runOnUiThread(new Runnable () {

			@Override
			public void run() {
				try {
					// Bounds arrive as JSON with left, top, right and bottom in page units, and
					// are scaled by the density factor and the page scale. Example: left 100 with
					// factor 2 and scale 1 gives 200 px.
					JSONObject jsonBoundsObject = new JSONObject(selectionHandleBounds);
					float scale = getDensityIndependentValue(BTWebView.this.getScale(), mContext);
					Rect handleBounds = new Rect();
					handleBounds.left = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("left"), BTWebView.this.getContext()));
					handleBounds.top = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("top"), BTWebView.this.getContext()));
					handleBounds.right = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("right"), BTWebView.this.getContext()));
					handleBounds.bottom = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("bottom"), BTWebView.this.getContext()));
					
					mSelectionBounds = handleBounds;
					mSelectedRange = selectionRange;	
					mSelectedText = selectionText;
					mPreText = selectionPreText;
					mPostText = selectionPostText;
					
					mStart = start;
					mEnd = end;
					
					// The layer is added only when detached, but the handles are redrawn on every
					// change so they follow the selection.
					if(!isInSelectionMode())
						startSelectionMode();
					drawSelectionHandles();
				}
				catch(JSONException e) {
					Log.e("BTWebView", e.getMessage());
				}
			}
			
		});
	}
	
	// Pads the selection 25 page units above and below before scaling, leaving room for the menu;
	// returns null when the JSON cannot be parsed.
	protected Rect getContextMenuBounds(String bounds) {
		Rect displayRect = null;
		
		try {
			JSONObject jsonBoundsObject = new JSONObject(bounds);
			
			contentViewActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// runOnUiThread runs this at once when already on the UI thread, and otherwise
					// queues it.
					scale =  getDensityIndependentValue(BTWebView.this.getScale(), mContext);
				}
			});
			
			displayRect = new Rect();
			displayRect.left = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("left"), BTWebView.this.getContext()));
			displayRect.top = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("top") - 25, BTWebView.this.getContext()));
			displayRect.right = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("right"), BTWebView.this.getContext()));
			displayRect.bottom = (int) (scale * getDensityDependentValue(jsonBoundsObject.getInt("bottom") + 25, BTWebView.this.getContext()));
		}
		catch(JSONException e) {
			Log.e("BTWebView", e.getMessage());
			displayRect = null;
		}
		
		return displayRect;
	}
	
	// densityDpi / 160 is the ratio to the 160 dpi baseline, so 320 dpi gives 2 and 10 becomes 20;
	// the display is queried on every call.
	public float getDensityDependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		return val * (displayMetrics.densityDpi / 160f);
	}
	
	// Inverse of getDensityDependentValue: at 320 dpi, 20 becomes 10.
	public float getDensityIndependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		return val /(displayMetrics.densityDpi / 160f);
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		// Keeps the last path segment, so "a/b/c.html" becomes "c.html"; a value with no slash, or
		// null, is kept as it is.
		this.chapter = StringUtils.contains(chapter, "/") ? StringUtils.substringAfterLast(chapter, "/") : chapter;
	}

	// Acts only in landscape: it scales the content by the current factor and flips the factor so
	// the next double tap reverses it (2.0 zooms in, then 0.5 undoes it). In portrait it returns
	// false and the event passes on.
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean handled = false;
		int orientation = getResources().getConfiguration().orientation;

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				break;

			case Configuration.ORIENTATION_LANDSCAPE:

				contentViewActivity.scaleContent(scaleFactor);

				if (scaleFactor == 2.0f)
					scaleFactor = .5f;
				else if (scaleFactor == .5f)
					scaleFactor = 2.0f;

				Handler handler = new Handler();
				// After 100 ms the holder is moved back to the origin, and when it is wider than
				// the display it is scrolled to half the display width, e.g. 640 on a 1280 px
				// display.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						FrameLayout.LayoutParams paramsHolder = (FrameLayout.LayoutParams) contentViewActivity.getWebViewHolder().getLayoutParams();
						int width = paramsHolder.width;

						Display mDisplay = contentViewActivity.getWindowManager().getDefaultDisplay();
						int deviceWidth = mDisplay.getWidth();

						contentViewActivity.getWebViewHolder().setX(0f);
						contentViewActivity.getWebViewHolder().setY(0f);

						if (width > deviceWidth)
							contentViewActivity.getWebViewScrollHolder().scrollTo(deviceWidth / 2, 0);
					}
				}, 100);

				handled = true;
				break;

			default:
				break;
		}

		return handled;
	}

	// Consumes the events inside a double tap in landscape only, matching onDoubleTap.
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		boolean handled = false;

		int orientation = getResources().getConfiguration().orientation;

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				handled = true;
				break;

			default:
				break;
		}

		return handled;
	}

	// Always false; single taps are handled by the navigation detector's onSingleTapUp.
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean handled = false;


		return handled;
	}
	
	// Inner, not static, so it uses this view's width and the host activity; its constructor reads
	// contentViewActivity, so it can be built only after setup assigns it.
	class WebViewNavGestureDetector extends GestureDetector.SimpleOnGestureListener {

	    private static final int SCROLL_FACTOR = 50;

	    private DisplayMetrics metrics;	    

	    public WebViewNavGestureDetector() {
	        DisplayMetrics metrics = new DisplayMetrics();
	        contentViewActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        this.metrics = metrics;
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent event) {

	        // Edge strips are a twentieth of the width, e.g. 54 px on a 1080 px view. In portrait
	        // both edges turn pages; in landscape the first page reacts only to the left edge and
	        // the second only to the right. Other taps reach onScreenTap and return false.
	        int TAP_RANGE_H = getWidth() / 20;

	        int orientation = contentViewActivity.getResources().getConfiguration().orientation;

	        switch (orientation) {
	            case Configuration.ORIENTATION_PORTRAIT:
	                if (event.getX() < TAP_RANGE_H) {
	                    return contentViewActivity.onTapLeftEdge();
	                } else if (event.getX() > (getWidth() - TAP_RANGE_H)) {
	                    return contentViewActivity.onTapRightEdge();
	                }

	                break;
	            case Configuration.ORIENTATION_LANDSCAPE:
	                if (!BTWebView.this.isSecondPage()) {
	                    if (event.getX() < TAP_RANGE_H) {
	                        return contentViewActivity.onTapLeftEdge();
	                    }
	                } else if (event.getX() > (getWidth() - TAP_RANGE_H)) {
	                    return contentViewActivity.onTapRightEdge();
	                }
	                break;
	            default:
	                break;
	        }

	        contentViewActivity.onScreenTap();

	        return false;
	    }

	    /**
	     * Strokes that start in an edge strip become slides by a whole number of units; elsewhere
	     * portrait uses the default handling and landscape scrolls the holder by the raw distances
	     * and returns false.
	     */
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	            float distanceY) {
	        // e1 and e2 refer as the first and the second event of the motion
	        // applied to calculate the environment ( speed, size and orientation )

	        int scrollCount = 0;

	        // The scroll unit size is defined as 50 dp.
	        float scrollUnitSize = SCROLL_FACTOR * metrics.density;

	        int TAP_RANGE_H = contentViewActivity.getWebView().getWidth() / 20;

	        boolean success = false;

	        // Positive when the finger moved up; with density 3 a unit is 150 px, so 400 px up
	        // gives 2 and 400 px down gives -2.
	        float difference = e1.getY() - e2.getY();

	        // Truncate to whole scroll units.
	        scrollCount = (int) (difference / scrollUnitSize);

	        if (e1.getX() < TAP_RANGE_H) {
	            success = contentViewActivity.onLeftEdgeSlide(scrollCount);
	        } else if (e1.getX() > (contentViewActivity.getWebView().getWidth() - TAP_RANGE_H)) {
	            success = contentViewActivity.onRightEdgeSlide(scrollCount);
	        } else {
	            int orientation = contentViewActivity.getResources().getConfiguration().orientation;


	            switch (orientation) {
	                case Configuration.ORIENTATION_PORTRAIT:
	                    success = super.onScroll(e1, e2, distanceX, distanceY);
	                    break;
	                case Configuration.ORIENTATION_LANDSCAPE:

	                    contentViewActivity.getWebViewScrollHolder().scrollBy((int) distanceX, (int) distanceY);
	                    break;
	                default:
	                    success = super.onScroll(e1, e2, distanceX, distanceY);
	                    break;
	            }

	        }
	        return success;

	    }

	    /**
	     * The dominant axis picks the swipe: a rightward drag calls onSwipeRight and a downward
	     * drag calls onSwipeUp. Equal distances on both axes call nothing and return false.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

	        float distanceX = e2.getX() - e1.getX();
	        float distanceY = e2.getY() - e1.getY();
	        boolean success = false;

	        if (Math.abs(distanceX) > Math.abs(distanceY)) {
	            if (distanceX > 0)
	                success = contentViewActivity.onSwipeRight();
	            else
	                success = contentViewActivity.onSwipeLeft();
	        } else if (Math.abs(distanceY) > Math.abs(distanceX)) {
	            if (distanceY > 0)
	                success = contentViewActivity.onSwipeUp();
	            else
	                success = contentViewActivity.onSwipeDown();
	        }

	        return success;
	    }

	    /**
	     * Left to the default; long-press selection starts from onLongClick instead.
	     */
	    @Override
	    public void onLongPress(MotionEvent e) {

	        // Ignore it
	        super.onLongPress(e);
	    }
	}

	// Switches the web view to a software layer and clears the popup flag; hideOtherContent
	// reverses both.
	@Override
	public void showOtherContent() {
		contentViewActivity.setWebViewLayerType(View.LAYER_TYPE_SOFTWARE);
		contentViewActivity.setWindowPopup(false);
	}

	@Override
	public void hideOtherContent() {
		contentViewActivity.setWebViewLayerType(View.LAYER_TYPE_NONE);
		contentViewActivity.setWindowPopup(true);
	}

	// Read by the landscape tap handling and by persistHighlight when choosing the page index.
	public boolean isSecondPage() {
		return secondPage;
	}

	public void setSecondPage(boolean secondPage) {
		this.secondPage = secondPage;
	}
	
}
