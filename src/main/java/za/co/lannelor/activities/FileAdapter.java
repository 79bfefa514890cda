/*
 * Supplies the library grid with one cell per PDF entry in the list it shares with the
 * ArrayAdapter base. Each cell hands its PDF to the GridCellView. The cell shows a delete icon
 * only while the owning activity reports delete mode and the entry has a file.
 */
package za.co.lannelor.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.LannelorPDF;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;

class FileAdapter extends ArrayAdapter<LannelorPDF> {

    private LannelorLibraryActivity context;
    private ArrayList<LannelorPDF> mItems;
    private LayoutInflater mInflater;
    DecimalFormat df = new DecimalFormat("0.00");

    public FileAdapter(LannelorLibraryActivity context, int textViewResourceId,
                       LayoutInflater inflater, ArrayList<LannelorPDF> items) {
        super(context, textViewResourceId, items);
        mItems = items;
        mInflater = inflater;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only new cells are inflated, so a recycled cell keeps the tablet or phone layout chosen
        // when it was first made.
        if (v == null) {
            if (DeviceType.isTabletDevice(context)) {
                v = mInflater.inflate(R.layout.book_image_title_display_large, null);
            } else {
                v = mInflater.inflate(R.layout.book_image_title_display, null);
            }
        }
        // the pdf object at this position
        LannelorPDF pdf = mItems.get(position);
        GridCellView gridCell = (GridCellView) v.findViewById(R.id.grid_cell_view);
        gridCell.setLannelorPDF(pdf);
        
        // The icon is hidden first because a recycled cell may still show it from an earlier
        // position.
        v.findViewById(R.id.icon_delete).setVisibility(View.INVISIBLE);

        if (context.isDelete() && pdf.getPdfFile() != null) {
            v.findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
            
        }


        return v;
    }
}
