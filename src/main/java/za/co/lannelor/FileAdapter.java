/*
 * Supplies grid cells for a list of LannelorPDF items. Each cell is either a recycled view or a
 * freshly inflated layout, with a larger layout used on tablets. Its GridCellView is bound to the
 * item at that position, and its delete icon is hidden.
 */
package za.co.lannelor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;

class FileAdapter extends ArrayAdapter<LannelorPDF>
{    
    DecimalFormat df = new DecimalFormat("0.00");
    private ArrayList<LannelorPDF> mItems;
    private LayoutInflater mInflater;
	private LannelorMainActivity context;
    
    public FileAdapter(LannelorMainActivity context, int textViewResourceId, LayoutInflater inflater, ArrayList<LannelorPDF> items) 
    {
        super(context, textViewResourceId, items);

        this.mItems = items;
        this.mInflater = inflater;
        this.context = context;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
	    // A layout is inflated only when no recycled view is offered, so a reused cell keeps the
	    // layout picked when it was first inflated and the tablet check affects new cells only.
	    if (v == null) 
	    {
	        if (DeviceType.isTabletDevice(this.context))
	        {
	        	v = mInflater.inflate(R.layout.book_image_title_display_large, null);
	        }
	        else
	        {
                v = mInflater.inflate(R.layout.book_image_title_display, null);
	        }
	    }
	    
	    LannelorPDF pdf = mItems.get(position);
	    
	    GridCellView gridCell = (GridCellView)v.findViewById(R.id.grid_cell_view);
	    gridCell.setLannelorPDF(pdf);
	    ImageView iconDelete = (ImageView)v.findViewById(R.id.icon_delete);
	    // The delete icon is set invisible on every bind, so a recycled cell never keeps it shown.
	    iconDelete.setVisibility(View.INVISIBLE);
	    
	    return v;
	}
}
