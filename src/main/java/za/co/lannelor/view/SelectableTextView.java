/*
 * Lets the user pick a passage with two draggable handles, then save it as a coloured highlight,
 * attach a note, recolour it or delete it. Selection starts in showSelectionControls, which places
 * the handles and calls setSelection. setSelection captures the selected text, finds it in
 * currentSpanned to record its offsets and the surrounding context, and opens the quick menu.
 * Dragging a handle moves one end of the selection through the hysteresis offset logic; releasing
 * it re-runs the capture and reopens the menu. The menu choice becomes actionId and goes through
 * an optional colour picker into performMenuFunction, which saves through the domain classes and
 * then broadcasts a page reload. initialiseParams must run first, since the capture and the saved
 * records read chapter, product id, spanned text and page index.
 */
package za.co.lannelor.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.QuickAction;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.User;
import za.co.lannelor.tajweedquran.R;

public class SelectableTextView extends TextView {

	/**
	 * One scratch array shared by the handles and the coordinate helpers; every use overwrites
	 * both slots, so a value must be read before the next call.
	 */
	private final int[] mTempCoords = new int[2];

	private SelectionInfo mSelection;
	private QuickAction mContextMenu;
	private int mDefaultSelectionColor;
	/**
	 * Selection state written by setSelection and snapToSelection and read by addHighlight when it
	 * builds the Location record.
	 */
	private String selectedText = "";
	private String chapter;
	private int productIntId;
	/**
	 * Up to 20 characters of currentSpanned on either side of the matched selection, stored with
	 * the Location.
	 */
	private String preText = "";
	private String postText = "";
	private Spanned currentSpanned;

	private int currentResourceIndex;
	private Context context;
	/**
	 * Offsets of the matched selection in currentSpanned, not in the displayed text; the two can
	 * differ.
	 */
	private int indexStart;
	private int indexEnd;
	/**
	 * Set on each showContextMenu call; an empty id means the menu actions create a new highlight
	 * instead of editing one.
	 */
	private String currentHighlightId;
	private Dialog colorPickerDialog;
	/**
	 * The existing note found for the highlight; when set, the note dialog's OK updates it instead
	 * of adding a new note.
	 */
	private Note currentNote;
	/**
	 * Menu action code: 1 Note, 2 Highlight, 3 Color, 4 Delete, and 0 when nothing was chosen.
	 */
	protected int actionId;

	public SelectableTextView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public SelectableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Supplies the context that later selections and saved records depend on; call it before any
	 * selection is made.
	 */
	public void initialiseParams(String chapter, int productIntId, Spanned currentSpanned, int currentResourceIndex){
		setChapter(chapter);
		setProductIntId(productIntId);
		setCurrentSpanned(currentSpanned);
		setCurrentResourceIndex(currentResourceIndex);
	}
	
	/**
	 * Other parts of the app listen for the local broadcast action and rebuild the page. The
	 * selection handles are hidden afterwards so they don't stay over the redrawn text.
	 */
	public void reloadPage(){
		Intent reloadPageIntent = new Intent();
		reloadPageIntent.setAction("com.lannelor.reload.page");
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(reloadPageIntent);
		hideCursor();
	}

	/**
	 * Resets the per-menu state so no note or action from an earlier menu leaks into this one. An
	 * empty highlightId together with editMode false gives "Note" and "Highlight"; edit mode gives
	 * "Note", "Color" and "Delete".
	 */
	public void showContextMenu(final String highlightId, final boolean editMode){
		currentHighlightId = null;
		currentNote = null;
		actionId = 0;
		currentHighlightId = highlightId;
		
		mMenuTitles = new LinkedList<String>();
		mMenuTitles.add("Note");
		if(!editMode){
			mMenuTitles.add("Highlight");
		}
		else{
			mMenuTitles.add("Color");
			mMenuTitles.add("Delete");
		}

		int aLeft = 0;
		int aTop = 0;

		// The menu is pushed 72 pixels away from the left and top edges when the touch is near
		// them. For example, mTouchX 30 gives aLeft 102, and mTouchX 100 stays 100. The anchor
		// rectangle is 48 by 48.
		if (mTouchX > 72) {
			aLeft = mTouchX;
		} else {
			aLeft = mTouchX + 72;
		}

		if (mTouchY > 72) {
			aTop = mTouchY;
		} else {
			aTop = mTouchY + 72;
		}
		mQuickMenu = new QuickMenu(SelectableTextView.this, aTop, aLeft, aTop + 48, aLeft + 48, mMenuTitles, 
				
				new PopupWindow.OnDismissListener() {
			// The choice is read when the popup is dismissed. A negative id means the menu closed
			// with nothing selected, so no action runs.
			public void onDismiss() {

				if (mQuickMenu != null) {

					int id = mQuickMenu.getSelectedId();

					if (id >= 0) {
						String title = mQuickMenu.getSelectedTitle(id);

						if (StringUtils.equalsIgnoreCase(title, "Note")) {
							actionId = 1;
						} else if (StringUtils.equalsIgnoreCase(title, "Highlight")) {
							actionId = 2;
						} else if (StringUtils.equalsIgnoreCase(title, "Color")) {
							actionId = 3;
						} else if (StringUtils.equalsIgnoreCase(title, "Delete")) {
							actionId = 4;
						}

						// Note, Highlight and Color normally need a colour, so the picker dialog
						// opens first and each swatch passes its colour code on. Delete skips the
						// picker and runs with a null colour.
						if (StringUtils.equalsIgnoreCase(title, "Note")
								|| StringUtils.equalsIgnoreCase(title, "Highlight")
								|| StringUtils.equalsIgnoreCase(title, "Color")) {

							// Editing a note needs no colour; everything else picks one first
							if (editMode && StringUtils.equalsIgnoreCase(title, "Note")) {
								performMenuFunction(actionId, editMode, highlightId);
							} else {
								colorPickerDialog = new Dialog(context);
								colorPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								colorPickerDialog.setContentView(R.layout.color_picker);
								colorPickerDialog.setCancelable(true);
								colorPickerDialog.show();

								// The five buttons can only be found after show(), because
								// setContentView inflated the layout into the dialog.
								Button color1 = (Button) colorPickerDialog.findViewById(R.id.color1);
								Button color2 = (Button) colorPickerDialog.findViewById(R.id.color2);
								Button color3 = (Button) colorPickerDialog.findViewById(R.id.color3);
								Button color4 = (Button) colorPickerDialog.findViewById(R.id.color4);
								Button color5 = (Button) colorPickerDialog.findViewById(R.id.color5);

								color1.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();
										performMenuFunction(LannelorHighlight.HighlightColor.COLOR1.getCode(), actionId, editMode,
												highlightId);

									}
								});

								color2.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {

										colorPickerDialog.hide();
										colorPickerDialog.dismiss();

										performMenuFunction(LannelorHighlight.HighlightColor.COLOR2.getCode(), actionId, editMode,
												highlightId);

									}
								});

								color3.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();

										performMenuFunction(LannelorHighlight.HighlightColor.COLOR3.getCode(), actionId, editMode,
												highlightId);

									}
								});

								color4.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();

										performMenuFunction(LannelorHighlight.HighlightColor.COLOR4.getCode(), actionId, editMode,
												highlightId);

									}
								});

								color5.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {
										colorPickerDialog.hide();
										colorPickerDialog.dismiss();

										performMenuFunction(LannelorHighlight.HighlightColor.COLOR5.getCode(), actionId, editMode,
												highlightId);

									}
								});

							}
						} else {
							performMenuFunction(actionId, editMode, highlightId);
						}
					}
				}
			}
		}, true);

		mQuickMenu.show();

		
	}
	
	/**
	 * Runs an action that needs no colour. If it ends up creating a highlight, that highlight is
	 * saved with a null colour.
	 */
	private void performMenuFunction(int actionId, boolean editMode, String highlightId){
		performMenuFunction(null, actionId, editMode, highlightId);
	}

	@SuppressLint("NewApi")
	private void performMenuFunction(String color, int actionId, boolean editMode, String highlightId){
		if(actionId == 1){
			// Scans every note for the one linked to this highlight, stopping at the first match.
			// Its text pre-fills the dialog and it becomes currentNote so OK edits it in place.
			List<Note> notes = Note.findAllNotes();
			String savedNote = "";
			for(Note n: notes){
				if(n.getHighlight() != null && StringUtils.equals(n.getHighlight().getId(), highlightId)){
					currentNote = n;
					savedNote = n.getContent();
					break;
				}
			}
			
			final NoteDialog noteDialog = new NoteDialog(context, savedNote);
			noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String noteText;
						noteText = noteDialog.getNote();
						LannelorHighlight highlight;

						// A non-blank currentHighlightId means the note belongs to an existing
						// highlight. Otherwise the current selection is first saved as a new
						// highlight in the chosen colour.
						if (!StringUtils.isBlank(currentHighlightId)) {
							highlight = LannelorHighlight.findLannelorHighlightById(currentHighlightId);
						}
						else{
							highlight = addHighlight(color);
						}
						if (highlight != null) {
							// Either way the highlight is flagged modified and saved again after
							// the note changes.
							if (currentNote != null) {

								currentNote.setContent(noteDialog.getNote());
								Note.updateNote(currentNote);
								highlight.setModified(true);
								LannelorHighlight.updateLannelorHighlight(highlight);
							} else {
								Note note = new Note();
								note.setContent(noteText);
								note.setCreatedDate(new Date());
								note.setUpdatedDate(new Date());
								note.setHighlight(highlight);
								note.setCreatedBy(new User());
								note.setVersion(1);
								Note.addNote(note, true);
								highlight.setModified(true);
								LannelorHighlight.updateLannelorHighlight(highlight);
							}
						}
					} catch (Exception e) {
						System.out.println("Error");
					}

					// The reload runs even when saving failed or no highlight was available.
					reloadPage();
				}
			});
			
			noteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					noteDialog.dismiss();
				}
			});
			noteDialog.show();
			
			// The buttons are looked up after show() and null-checked before their padding is set.
			// On Jelly Bean and later, the relative padding then overrides the top padding with 1.
			Button ok = noteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button cancel = noteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (ok != null) {
				ok.setPadding(10, 10, 10, 10);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					ok.setPaddingRelative(10, 1, 10, 10);
			}

			if (cancel != null) {
				cancel.setPadding(10, 10, 10, 10);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					cancel.setPaddingRelative(10, 1, 10, 10);
			}
		}
		else if(actionId == 2){
			// If the selection is blank or the save fails, addHighlight returns null and nothing
			// is stored, but the page still reloads.
			addHighlight(color);
			reloadPage();
		}
		else if(actionId == 3){
			try {
				// Recolouring needs an existing highlight id; with a blank id nothing changes, but
				// the page still reloads.
				if (!StringUtils.isBlank(currentHighlightId)) {
					LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(currentHighlightId);
					if(highlight != null){
						highlight.setColor(color);
						LannelorHighlight.updateLannelorHighlight(highlight);
					}
				}
				reloadPage();
			} catch (Exception e) {
				System.out.println("error");
			}
		}
		else if(actionId == 4){
			Dialog alert = 
					new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert) 
					.setMessage(R.string.alert_dialog_delete_highlight)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletion is a soft delete: the highlight is flagged and saved, not
							// removed.
							if (!StringUtils.isBlank(currentHighlightId)) {
								removeHighlight(currentHighlightId);
								reloadPage();
							}
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}	
					})
					.create();

			alert.show();
		}
	}
	
	/**
	 * Builds and saves a highlight from the stored selection state. The Location (chapter, text,
	 * 20-character context, match offsets and page index) is saved first, and the highlight then
	 * points to that saved location and to the product looked up by productIntId. Returns null
	 * when selectedText is blank or the highlight save throws.
	 */
	public LannelorHighlight addHighlight(String color){
		if (!StringUtils.isBlank(selectedText)) {
			Location location = new Location();
			location.setFile(getChapter());
			location.setText(selectedText);
			location.setPreText(preText);
			location.setPostText(postText);
			location.setStart(indexStart);
			location.setEnd(indexEnd);
			location.setPosition("");
			location.setPage(getCurrentResourceIndex());
			
			Location savedLocation = Location.addLocation(location);
			
			LannelorHighlight highlight = new LannelorHighlight();
			highlight.setContent(selectedText);
			highlight.setCreatedDate(new Date());
			highlight.setUpdatedDate(new Date());
			highlight.setLocation(savedLocation);
			highlight.setCreatedBy(new User());
			highlight.setColor(color);
			highlight.setVersion(1);
			Product product = Product.findProductById(getProductIntId());
			highlight.setAsset(product);
			try {
				return LannelorHighlight.addLannelorHighlight(highlight, true);
			} catch (Exception e) {
				Log.e("","Error");
			}

		}
		return null;
	}
	
	public void removeHighlight(String highlightId){
		LannelorHighlight highlight = LannelorHighlight.findLannelorHighlightById(highlightId);
		highlight.setDeleted(true);
		LannelorHighlight.updateLannelorHighlight(highlight);
	}
	
	/**
	 * The controller builds both handle popups right away. Registering it as a touch-mode listener
	 * hides the handles once the device leaves touch mode.
	 */
	private void init() {
		mSelection = new SelectionInfo();
		mSelectionController = new SelectionCursorController();
		ViewTreeObserver observer = getViewTreeObserver();
		if (observer != null) {
			observer.addOnTouchModeChangeListener(mSelectionController);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void setDefaultSelectionColor(int color) {
		mDefaultSelectionColor = color;
	}

	/**
	 * The end is clamped when start + length reaches the text length. For a 10-character text,
	 * start 8 and length 2 give end 9; start 2 and length 3 give end 5. The body runs only when
	 * the range fits and is non-empty.
	 */
	public void setSelection(int color, int start, int length, int duration) {
		int end = 0;
		if ((start + length) >= getText().length()) {
			end = getText().length() - 1;
		} else {
			end = start + length;
		}

		if ((start + length <= getText().length()) && (end > start)) {
			selectedText = StringUtils.substring(getText().toString(), start, end);
			try {
				// The selected text is searched literally and case-insensitively in
				// currentSpanned. The loop overwrites the offsets and context on each match, so
				// the last occurrence wins. If there is no match, the earlier values remain.
				Pattern pattern = Pattern.compile(Pattern.quote(selectedText), Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(getCurrentSpanned());

				while (matcher.find()) {
					indexStart = matcher.start();
					indexEnd = matcher.end();
					// Context is clipped at the text bounds. For example, a match at indexStart 5
					// gives preText from offset 0 to 5.
					int startPre = Math.max(0, indexStart - 20);
					int endPost = Math.min(getCurrentSpanned().length(), indexEnd + 20);

					CharSequence spannedPreText = getCurrentSpanned().subSequence(startPre, indexStart);
					CharSequence spannedPostText = getCurrentSpanned().subSequence(indexEnd, endPost);

					preText = spannedPreText.toString();
					postText = spannedPostText.toString();
				}

			} catch (Exception e) {
				Log.e("setSelection", "Error");
			}

			// A fresh SelectionInfo replaces the previous one. Its removal is scheduled only when
			// duration is zero or more; a negative duration keeps it on screen.
			mSelection = new SelectionInfo(getText(), new BackgroundColorSpan(color), start, end);
			mSelection.select();
			removeSelection(duration);

			// Opening the menu with an empty highlight id means its actions work on a new
			// highlight.
			if (!StringUtils.isBlank(selectedText)) {
				showContextMenu("",false);
			}
		}
	}

	public int getIndexStart() {
		return indexStart;
	}

	public void setIndexStart(int indexStart) {
		this.indexStart = indexStart;
	}

	public int getIndexEnd() {
		return indexEnd;
	}

	public void setIndexEnd(int indexEnd) {
		this.indexEnd = indexEnd;
	}

	public void setSelection(int start, int length, int duration) {
		setSelection(mDefaultSelectionColor, start, length, duration);
	}

	public void setSelection(int start, int length) {
		// A duration of -1 keeps the selection until it is removed explicitly.
		setSelection(start, length, -1);
	}


	public void removeSelection() {
		mSelection.remove();
	}

	public void removeSelection(int delay) {
		removeSelection(mSelection, delay);
	}

	/**
	 * A negative delay does nothing. Otherwise the given selection, not whichever is current
	 * later, is removed after the delay.
	 */
	public void removeSelection(SelectionInfo selection, int delay) {
		if (delay >= 0) {
			Runnable runnable = new Runnable() {
				public void run() {
					selection.remove();
				}
			};
			postDelayed(runnable, delay);
		}
	}

	/**
	 * The asserts only run when assertions are enabled; the offsets must lie inside the text.
	 */
	public void showSelectionControls(int start, int end) {
		assert start >= 0;
		assert end >= 0;

		assert start < getText().length();
		assert end < getText().length();

		mSelectionController.show(start, end);
	}


	public SelectionInfo getSelection() {
		return mSelection;
	}

	/**
	 * Converts from the parent ScrollView's window frame into layout coordinates by adding its
	 * scroll and subtracting its window y position.
	 */
	private int getScrollYInternal() {
		int y = getScrollY();

		if (getParent() instanceof ScrollView) {
			y += ((ScrollView) getParent()).getScrollY();
			final int[] coords = mTempCoords;

			((ScrollView) getParent()).getLocationInWindow(coords);
			y -= coords[1];
		}

		return y;
	}

	private int getScrollXInternal() {
		int x = getScrollX();
		if (getParent() instanceof ScrollView) {
			x += ((ScrollView) getParent()).getScrollX();
		}
		return x;
	}

	/**
	 * Returns -1 when there is no layout yet. The coordinates are used as layout coordinates, with
	 * no padding or scroll adjustment.
	 */
	public int getOffset(int x, int y) {
		int offset = -1;

		Layout layout = getLayout();

		if (layout != null) {
			int topVisibleLine = layout.getLineForVertical(y);
			offset = layout.getOffsetForHorizontal(topVisibleLine, x);

		}

		return offset;
	}

	/**
	 * Steps one character left when the found character starts to the right of x, so the result
	 * never lies past the touch point. Without a layout it falls back to getOffset, which returns
	 * -1.
	 */
	public int getPreciseOffset(int x, int y) {
		Layout layout = getLayout();

		if (layout != null) {
			int topVisibleLine = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(topVisibleLine, x);

			int offset_x = (int) layout.getPrimaryHorizontal(offset);
			if (offset_x > x) {
				offset = layout.getOffsetToLeftOf(offset);
			}

			return offset;
		}

		return getOffset(x, y);
	}

	/**
	 * Clamps y into the padded content area, adds the view's and parent ScrollView's scroll,
	 * removes the ScrollView's window offset, and then maps the line and x to a character offset.
	 */
	public int getOffsetFromRaw(int x, int y) {
		Layout layout = getLayout();
		int scrollY;
		if (layout == null) {
			return -1;
		}
		y = Math.max(0, y - getTotalPaddingTop());
		y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
		scrollY = getScrollY() + y;
		if (getParent() instanceof ScrollView) {
			ScrollView scrollView = (ScrollView) getParent();
			scrollY += scrollView.getScrollY();
			final int[] coords = mTempCoords;
			scrollView.getLocationInWindow(coords);
			scrollY -= coords[1];
		}
		int line = getLayout().getLineForVertical(scrollY);
		int offset = getOffsetForHorizontal(line, x);

		return offset;
	}

	/**
	 * Maps a dragged handle position to an offset while resisting jitter. The result stays near
	 * the handle's previous offset unless the finger clearly moves away.
	 */
	private int getHysteresisOffset(int x, int y, int prevOffset) {
		Layout layout = getLayout();
		if (layout == null) {
			return -1;
		}

		y = Math.max(0, y - getTotalPaddingTop());
		y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
		y += getScrollYInternal();
		int line = getLayout().getLineForVertical(y);
		int offset;

		// If the previous offset starts a new line, it is pulled back one character when the
		// finger is in the right half of the gap between that character and the line's right edge.
		// For example, with left 200 and right 300, midway is 50, so any x above 250 pulls it
		// back.
		if (isEndOfLineOffset(prevOffset)) {
			int left = (int) layout.getPrimaryHorizontal(prevOffset - 1);
			int right = (int) layout.getLineRight(line);

			int midway = (right - left) / 2;
			if (x > right - midway) {
				prevOffset -= 1;
			}
		}

		int prevLine = layout.getLineForOffset(prevOffset);
		int top = layout.getLineTop(prevLine);
		int bottom = layout.getLineBottom(prevLine);

		// Stay on the previous line until the touch is half a line past it
		int hysteresis = (bottom - top) / 2;
		if (line == prevLine + 1) {
			if (y - bottom < hysteresis) {
				line = prevLine;
			}
		} else if (line == prevLine - 1) {
			if (top - y < hysteresis) {
				line = prevLine;
			}
		}

		offset = getOffsetForHorizontal(line, x);
		// The same right-half rule moves the offset onto a line-start offset, so the handle can
		// reach the very end of a line.
		if (offset < getText().length() - 1 && isEndOfLineOffset(offset + 1)) {
			int left = (int) layout.getPrimaryHorizontal(offset);
			int right = (int) layout.getLineRight(line);

			int midway = (right - left) / 2;
			if (x > right - midway) {
				offset += 1;
			}
		}
		return offset;
	}

	/**
	 * True when offset is the first character of a wrapped line, that is, its line is one past the
	 * line of the character before it. Offset 0 is never an end of line.
	 */
	private boolean isEndOfLineOffset(int offset) {
		return offset > 0 && getLayout().getLineForOffset(offset) == getLayout().getLineForOffset(offset - 1) + 1;
	}

	/**
	 * Clamps x into the padded content width, then adds the view's and parent ScrollView's
	 * horizontal scroll before asking the layout.
	 */
	private int getOffsetForHorizontal(int line, int x) {
		x = Math.max(0, x - getTotalPaddingLeft());
		x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
		x = x + getScrollX();
		if(getParent() instanceof ScrollView){
			ScrollView scrollView = (ScrollView) getParent();
			x += scrollView.getScrollX();
		}
		return getLayout().getOffsetForHorizontal(line, x);
	}

	/**
	 * Puts the x of the offset and the bottom of its line, minus scroll_y, into coord, so handles
	 * hang below the text. Without a layout both values are -1.
	 */
	private void getXY(int offset, int scroll_y, int[] coord) {
		assert (coord.length >= 2);

		coord[0] = coord[1] = -1;

		Layout layout = getLayout();

		if (layout != null) {
			int line = layout.getLineForOffset(offset);

			int baseline = layout.getLineBottom(line);

			coord[0] = (int) layout.getPrimaryHorizontal(offset);
			coord[1] = baseline - scroll_y;
		}
	}

	/**
	 * An offset whose glyph sits exactly at its line's right edge, just before a wrap, is moved
	 * forward one character. The start handle is then drawn at the start of the next line.
	 */
	private void getAdjustedStartXY(int offset, int scroll_y, int[] coord) {
		if (offset < getText().length()) {
			Layout layout = getLayout();

			if (layout != null) {
				/*
				 * An offset sitting at the right edge of its line is moved
				 * to the start of the next line.
				 */
				if (isEndOfLineOffset(offset + 1)) {
					float pos = layout.getPrimaryHorizontal(offset);
					float rightX = layout.getLineRight(layout.getLineForOffset(offset));
					if (pos == rightX)
						++offset;
				}
			}
		}
		getXY(offset, scroll_y, coord);
	}

	/**
	 * When the end offset begins a new line, the end handle is placed at the right edge of the
	 * previous line, so it follows the last selected character.
	 */
	private void getAdjustedEndXY(int offset, int scroll_y, int[] coord) {
		if (offset <= 0) {
			getXY(offset, scroll_y, coord);
			return;
		}
		Layout layout = getLayout();
		if (layout == null || !isEndOfLineOffset(offset)) {
			getXY(offset, scroll_y, coord);
			return;
		}
		int prev_line = layout.getLineForOffset(offset - 1);
		float rightX = layout.getLineRight(prev_line);
		int baseline = layout.getLineBottom(prev_line);
		coord[0] = (int) rightX;
		coord[1] = baseline - scroll_y;
	}

	public void hideCursor() {
		mSelectionController.hide();
	}

	public void hideContextMenu(){
		if(mContextMenu != null){
			mContextMenu = null;
		}
	}

	private SelectionCursorController mSelectionController;

	/**
	 * Last touch coordinates, read by showContextMenu to place the quick menu.
	 */
	public int mTouchX;

	public int mTouchY;

	@SuppressWarnings("unused")
	private class CursorHandle extends View {
		private final PopupWindow mContainer;
		private Drawable mDrawable;
		private int mHotspotX;
		private int mHotspotY;
		private int mWidth;
		private int mHeight;

		private int mAdjustX;
		private int mAdjustY;
		private int mOldX;
		private int mOldY;
		private boolean mIsDragging;
		private SelectionCursorController mController;

		public CursorHandle(SelectionCursorController controller) {
			super(SelectableTextView.this.getContext());
			mController = controller;
			mDrawable = getResources().getDrawable(R.drawable.selection_handle);
			mContainer = new PopupWindow(this);
			mContainer.setClippingEnabled(false);

			mHeight = mDrawable.getIntrinsicHeight();
			mWidth = mDrawable.getIntrinsicWidth();

			mContainer.setWidth(mWidth);
			mContainer.setHeight(mHeight);

			mHotspotX = mWidth / 2;
			mHotspotY = 0;
			
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mWidth, mHeight);
		}

		@Override
		protected void onDraw(Canvas c) {
			mDrawable.setBounds(0, 0, mWidth, mHeight);
			mDrawable.draw(c);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			int rawX = (int) ev.getRawX();
			int rawY = (int) ev.getRawY();

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Records the gap between the finger and the hotspot, so while dragging the
				// hotspot stays where it was, not where the finger landed.
				mAdjustX = mHotspotX - (int) ev.getX();
				mAdjustY = mHotspotY - (int) ev.getY();

				mOldX = rawX + mAdjustX;
				mOldY = rawY + mAdjustY;
				mIsDragging = true;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int x = rawX + mAdjustX;
				int y = rawY + mAdjustY;
				// The controller converts each move into a new selection end; lifting or
				// cancelling snaps the handles back and re-runs the capture.
				mController.updatePosition(this, x, y, mOldX, mOldY);
				mOldX = x;
				mOldY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				mIsDragging = false;
				mController.snapToSelection();
				break;
			}
			}
			return true;
		}

		public boolean isShowing() {
			return mContainer.isShowing();
		}

		/**
		 * Converts view-relative coordinates to window coordinates and shifts them by the hotspot
		 * before showing the popup.
		 */
		public void show(int offset_x, int offset_y) {
			final int[] coords = mTempCoords;
			SelectableTextView.this.getLocationInWindow(coords);
			coords[0] += offset_x - mHotspotX;
			coords[1] += offset_y - mHotspotY;

			mContainer.showAtLocation(SelectableTextView.this, Gravity.NO_GRAVITY, coords[0], coords[1]);
		}

		/**
		 * Moves an already visible popup without changing its size (-1 keeps width and height); a
		 * hidden handle is left alone.
		 */
		private void pointTo(int offset_x, int offset_y) {
			if (isShowing()) {
				mContainer.update(offset_x - mHotspotX, offset_y - mHotspotY, -1, -1);
			}
		}

		public void hide() {
			mIsDragging = false;
			mContainer.dismiss();
		}
	}

	/**
	 * Owns the two handles and the showing flag. The flow is show → drag (updatePosition) →
	 * release (snapToSelection) → hide.
	 */
	private class SelectionCursorController implements ViewTreeObserver.OnTouchModeChangeListener {
		private CursorHandle mStartHandle;
		private CursorHandle mEndHandle;
		private boolean mIsShowing;

		public SelectionCursorController() {
			mStartHandle = new CursorHandle(this);
			mEndHandle = new CursorHandle(this);
		}

		/**
		 * The handles may have crossed while dragging, so the lower offset always gets the
		 * start-style placement. For example, start 12 and end 4 give newStart 4, and the end
		 * handle is used as the start.
		 */
		public void snapToSelection() {
			if (mIsShowing) {
				int start = getSelection().getStart();
				int end = getSelection().getEnd();
				int newStart = Math.min(start, end);
				int newEnd = Math.max(start, end);
				CursorHandle handleStart = newStart == start ? mStartHandle : mEndHandle;
				CursorHandle handleEnd = newEnd == end ? mEndHandle : mStartHandle;
	
				final int[] coords = SelectableTextView.this.mTempCoords;
	
				int scroll_y = SelectableTextView.this.getScrollYInternal();
				SelectableTextView.this.getAdjustedStartXY(newStart, scroll_y, coords);
				handleStart.pointTo(coords[0], coords[1]);
				SelectableTextView.this.getAdjustedEndXY(newEnd, scroll_y, coords);
				handleEnd.pointTo(coords[0], coords[1]);

				// Repeats setSelection's capture for the dragged range: text, last match offsets
				// in currentSpanned, and the 20-character context. It then reopens the menu for a
				// new highlight.
				selectedText = StringUtils
						.substring(SelectableTextView.this.getText().toString(), newStart, newEnd);
				try {
					Pattern pattern = Pattern.compile(Pattern.quote(selectedText), Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(getCurrentSpanned());

					while (matcher.find()) {
						indexStart = matcher.start();
						indexEnd = matcher.end();
						int startPre = Math.max(0, indexStart - 20);
						int endPost = Math.min(getCurrentSpanned().length(), indexEnd + 20);

						CharSequence spannedPreText = getCurrentSpanned().subSequence(startPre, indexStart);
						CharSequence spannedPostText = getCurrentSpanned().subSequence(indexEnd, endPost);

						preText = spannedPreText.toString();
						postText = spannedPostText.toString();
					}

				} catch (Exception e) {
					Log.e("setSelection", "Error");
				}

				if (!StringUtils.isBlank(selectedText)) {
					showContextMenu("", false);
				}
			}
		}

		/**
		 * Handles are placed first, then select applies the highlight and opens the menu through
		 * setSelection.
		 */
		public void show(int start, int end) {
			int newStart = Math.min(start, end);
			int newEnd = Math.max(start, end);

			final int[] coords = SelectableTextView.this.mTempCoords;
			int scroll_y = SelectableTextView.this.getScrollY();
			SelectableTextView.this.getAdjustedStartXY(newStart, scroll_y, coords);
			mStartHandle.show(coords[0], coords[1]);
			SelectableTextView.this.getAdjustedEndXY(newEnd, scroll_y, coords);
			mEndHandle.show(coords[0], coords[1]);
			mIsShowing = true;
			select(newStart, newEnd);
		}

		/**
		 * Hiding also removes the current selection span, but only while the handles are showing.
		 */
		public void hide() {
			if (mIsShowing) {
				removeSelection();

				mStartHandle.hide();
				mEndHandle.hide();
				mIsShowing = false;
			}
		}

		public void onTouchModeChanged(boolean isInTouchMode) {
			if (!isInTouchMode) {
				hide();
			}
		}

		/**
		 * Moves only the end that belongs to the dragged handle. The selection is re-applied only
		 * when the offset actually changed, but the handle always follows the finger.
		 */
		public void updatePosition(CursorHandle cursorHandle, int x, int y, int oldx, int oldy) {
			if (!mIsShowing)
				return;

			int old_offset;
			if (cursorHandle == mStartHandle)
				old_offset = getSelection().getStart();
			else
				old_offset = getSelection().getEnd();

			int offset = getHysteresisOffset(x, y, old_offset);

			if (offset != old_offset) {
				if (cursorHandle == mStartHandle)
					getSelection().setStart(offset);
				else
					getSelection().setEnd(offset);
				getSelection().select();
			}

			cursorHandle.pointTo(x, y);
		}

		private void select(int start, int end) {
			int newStart = Math.min(start, end);
			int newEnd = Math.max(start, end);

			// Goes through the two-argument setSelection, so the default colour is used and the
			// selection is not removed on a timer.
			SelectableTextView.this.setSelection(newStart, Math.abs(newEnd - newStart));
		}

		public boolean isShowing() {
			return mIsShowing;
		}
	};

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public int getProductIntId() {
		return productIntId;
	}

	public void setProductIntId(int productIntId) {
		this.productIntId = productIntId;
	}

	public Spanned getCurrentSpanned() {
		return currentSpanned;
	}

	public void setCurrentSpanned(Spanned currentSpanned) {
		this.currentSpanned = currentSpanned;
	}

	public int getCurrentResourceIndex() {
		return currentResourceIndex;
	}

	public void setCurrentResourceIndex(int currentResourceIndex) {
		this.currentResourceIndex = currentResourceIndex;
	}

	/**
	 * The menu currently open; showContextMenu replaces it each time, and its dismiss listener
	 * reads the selected item from it.
	 */
	protected QuickMenu mQuickMenu;
	protected List<String> mMenuTitles; 
}
