/*
 * Binds the wishlist items of an order into rows inflated from the resource id passed to the
 * constructor. Each item's price and status are formatted, and every field is passed to
 * LayoutManager.ApplyListItemLayout.
 */
package gr.cyravio.plus4u.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.structures.WishlistItemObject;

import java.util.ArrayList;

/**
 * The Class SpecificOrderProductListAdapter.
 */
public class SpecificOrderProductListAdapter extends ArrayAdapter<WishlistItemObject> {
	
	/** The list items. */
	private	ArrayList<WishlistItemObject>	listItems;
	
	/** The context. */
	private Context							context;
	
	/** The layout resource id. */
	private int								layoutResourceId;
	
	/**
	 * Instantiates a new specific order product list adapter.
	 *
	 * @param context The context.
	 * @param textViewResourceId The textViewResourceId.
	 * @param objects The objects.
	 */
	public SpecificOrderProductListAdapter(Context context, final int textViewResourceId, final ArrayList<WishlistItemObject> objects) {
		
		super(context, textViewResourceId, objects);
		
		listItems=objects;
		
		this.context=context;
		// The id given to ArrayAdapter is also used here as the whole row layout to inflate.
		layoutResourceId=textViewResourceId;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View 					itemView= convertView;
        
        if (itemView == null) {
        	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView= inflater.inflate(layoutResourceId,null);
        }
        
        WishlistItemObject item=listItems.get(position);
        
        try
        {	
        	String	price=item.price;
        	// Null, empty or exactly "0" shows the detailed_item_exhausted string. "0.00" is not
        	// caught here, so it is parsed and shown as 0.00€.
        	if(price==null || price.equals("") || price.equals("0"))
        		price=itemView.getResources().getString(R.string.detailed_item_exhausted);
        	else
        	{
        		// Unparseable text throws here and skips the layout call, so the row keeps
        		// whatever the reused view held.
        		float	priceAsFloat=Float.parseFloat(price);
        		price=String.format("%.2f", priceAsFloat) + "€";
        	}
        	
        	String	statusStr="";
        	if(item.productStatus!=null)
        		statusStr=itemView.getResources().getString(R.string.specific_status_label) + ": " + item.productStatus;
        	
        	// Quantity gets an "x " prefix, so 3 shows as x 3. A null status gives an empty label.
        	LayoutManager.ApplyListItemLayout((ViewGroup)itemView, item.image, item.title, null, statusStr, item.id, price, null, "x " + item.quantity);
        }
        catch(Exception ex)
        {
        	ErrorHandler.PrintError(ex);
        	
        }
        
        return itemView;
    }
}
