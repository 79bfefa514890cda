/*
 * Builds a title-less alert dialog whose only content is a multi-line text box filled with the
 * given note, and getNote reads back whatever text the box holds.
 */
package za.co.lannelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

public class NoteDialog extends AlertDialog {

	private EditText mTextBox;
	
	public NoteDialog(final Context context, String note) {

		super(context);
	
	    mTextBox = new EditText(context);
	    // At least twelve lines tall, with text anchored at the top rather than centred.
	    mTextBox.setMinLines(12);
	    mTextBox.setGravity(Gravity.TOP);
	    if (note != null) mTextBox.append(note);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT);

        mTextBox.setLayoutParams(layout);
        
        if (note != null) mTextBox.setText(note);
                
         // Puts 8 px of spacing on each side of the text box.
         setView(mTextBox, 8, 8, 8, 8);
         
         int textLength = mTextBox.getText().length();	    
         // Places the cursor after the last character so typing continues the note.
         mTextBox.setSelection(textLength, textLength);
	}
	
	public String getNote() {
		return mTextBox.getText().toString();
	}
}
