/*
 * Adapter that turns a list of recent quick-search strings into styled text rows. getView reuses
 * the row it is offered or inflates a new one, then applies a base style and overrides it by
 * position. The first and last rows become centered gray rows without an icon, and every row in
 * between gets a leading icon.
 */
package gr.cyravio.plus4u.structures;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;

import java.util.ArrayList;

public class QuickSearchRecentQueries extends ArrayAdapter<String> {

	/**
	 * The same list handed to the superclass; getView reads items and the size from this
	 * reference, not through getItem.
	 */
	private ArrayList<String> data;
	private Context context;
	
    public QuickSearchRecentQueries(Context context, int textViewResourceId, ArrayList<String> data) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.data = data;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
    	String item = this.data.get(position);
    	
    	// A new row is inflated only when none is offered for reuse; a reused row is restyled
    	// below.
    	if (convertView == null) {
    		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		convertView = vi.inflate(R.layout.quicksearch_recent_list_item, null);
    	}
    	
    	if (item != null) {
            // The base style is applied on every call, so a reused row that was last shown as a
            // first or last row loses its centered gray look. Each branch below also sets the
            // compound drawable, so the icon never carries over either.
            nvkTextView text = (nvkTextView) convertView.findViewById(R.id.tvRecentItem);
            text.SetHtmlText(item);
            text.setPadding(0, Metrics.ConvertDipToPixels(3), 0, Metrics.ConvertDipToPixels(3));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setBackgroundColor(context.getResources().getColor(R.color.white));
            text.setTextColor(context.getResources().getColor(R.color.black));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_SMALL);

            // The first row wins over the last-row test, so a one-item list shows its only row in
            // this style. With three items, row 0 and row 2 are centered gray rows and row 1 gets
            // the icon.
            if (position == 0) {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, Metrics.DIPS_05, 0, Metrics.DIPS_05);

                text.setBackgroundColor(context.getResources().getColor(R.color.gray_thankyou_share));
                text.setTextColor(context.getResources().getColor(R.color.app_secondary_color));
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_SMALL);

            } else if (position != this.data.size() - 1) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quicksearch_recent_icon, 0, 0, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, Metrics.DIPS_05, 0, Metrics.DIPS_05);

                text.setBackgroundColor(context.getResources().getColor(R.color.gray_thankyou_share));
                text.setTextColor(context.getResources().getColor(R.color.app_secondary_color));
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_SMALL);
            }
        }
        return convertView;
    }

}
