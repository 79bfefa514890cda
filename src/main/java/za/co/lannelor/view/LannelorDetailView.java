/*
 * A plain View that keeps the main activity and a LannelorPDF passed in at construction. It adds
 * no drawing or behaviour of its own.
 */
package za.co.lannelor.view;

import android.util.AttributeSet;
import android.view.View;

import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;

public class LannelorDetailView extends View {
	private LannelorPDF pdfFile;
	private LannelorMainActivity context;
		
	/**
	 * Each constructor stores both references after the matching View super call; the AttributeSet
	 * forms pass styling on to View.
	 */
	public LannelorDetailView (LannelorMainActivity context, LannelorPDF pdfFile) {
		super (context);
		this.pdfFile = pdfFile;
		this.context = context;
	}
	
	public LannelorDetailView(LannelorMainActivity context, LannelorPDF pdfFile, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.pdfFile = pdfFile;
	    this.context = context;
	}

	public LannelorDetailView(LannelorMainActivity context, LannelorPDF pdfFile, AttributeSet attrs) {
	    super(context, attrs);
	    this.pdfFile = pdfFile;
	    this.context = context;
	}	
}
