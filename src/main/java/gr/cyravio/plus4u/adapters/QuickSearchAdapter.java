/*
 * Renders quick-search results as list rows by reusing a recycled row or inflating
 * quicksearch_list_item. It then fills the title, a data field, and the old and current prices
 * from the QResult at that position. A row whose result is null keeps what the reused view already
 * showed, apart from the background colour. Any exception during binding is swallowed, so a partly
 * filled row is returned instead of failing the list.
 */
package gr.cyravio.plus4u.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.structures.QResult;

import java.util.ArrayList;

/**
 * The Class QuickSearchAdapter.
 */
public class QuickSearchAdapter extends ArrayAdapter<QResult> {
	
	/** The results. */
	private ArrayList<QResult> results;
	
	/** The context. */
	private Context context;
	
	/**
	 * Instantiates a new quick search adapter.
	 *
	 * @param context The context.
	 * @param textViewResourceId The textViewResourceId.
	 * @param objects The objects.
	 */
	public QuickSearchAdapter(Context context, int textViewResourceId,
									    ArrayList<QResult> objects) {
		super(context, textViewResourceId, objects);

        // This is the same list given to ArrayAdapter, so getView indexes the items that the
        // adapter counts.
        this.results=objects;
        this.context=context;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView= convertView;
        try
        {
	        
	        if (itemView == null) {
	        	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Inflating with a null parent means the layout params of the XML root are not
	            // applied to the row.
	            itemView= inflater.inflate(R.layout.quicksearch_list_item,null);
	        }
	        
	        QResult currentResult=results.get(position);
	        
	        // Every row gets a white background with alpha CC, about 80% opaque.
	        itemView.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
	        
        	if(currentResult!=null)
        	{
        		((LinearLayout)itemView.findViewById(R.id.wrapperCats)).setVisibility(View.GONE);

        		nvkTextView tvTitle=(nvkTextView)itemView.findViewById(R.id.also_title);
        		
        		// A non-blank category is appended in grey brackets, so value "Shoes" with
        		// category "Men" shows Shoes (Men). A null or blank category shows only the value.
        		if(currentResult.getqCategory()!=null && !currentResult.getqCategory().trim().equals(""))
        			tvTitle.SetHtmlText(currentResult.getqValue() + " <font color=#494646>(" + currentResult.getqCategory() + ")</font>");
        		else
        			tvTitle.SetHtmlText(currentResult.getqValue());

        		nvkTextView tvPerNumber=(nvkTextView)itemView.findViewById(R.id.list_item_per_number);
        		// Category rows hide the data field with INVISIBLE, so the row keeps the space for
        		// it.
        		if(currentResult.isCategory())
        			tvPerNumber.setVisibility(View.INVISIBLE);
        		else
        		{
        			tvPerNumber.setVisibility(View.VISIBLE);
        			tvPerNumber.SetHtmlText(currentResult.getqData());
        		}
        		
        		ImageView imageView=(ImageView)itemView.findViewById(R.id.also_item_icon);
        		
        		imageView.setVisibility(View.GONE);
	        	
	        	nvkTextView priceTextView=(nvkTextView)itemView.findViewById(R.id.list_item_price_old);
	        	// A null old price hides the field, and an empty one shows it blank. Anything else
	        	// is parsed, and unparseable text falls back to 0, so "abc" shows as 0.00€.
	        	if(currentResult.getqPriceOld()!=null)
	        	{
	        		priceTextView.setVisibility(View.VISIBLE);
	        		if(!currentResult.getqPriceOld().equals(""))
		        	{
		        		
		        		float priceOld=0.0f;
		        		try
		        		{
		        			priceOld=Float.parseFloat(currentResult.getqPriceOld());
		        		}
		        		catch(Exception ex)
		        		{
		        			priceOld=0.0f;
		        		}
		        		
		        		// %.2f follows the default locale, so 12.5 becomes 12.50€ or 12,50€
		        		// depending on the device.
		        		priceTextView.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + String.format("%.2f", priceOld) + "€");
		        	}
		        	else
		        	{
		        		priceTextView.SetHtmlText("");
		        	}
	        	}
	        	else
	        		priceTextView.setVisibility(View.INVISIBLE);
	        	
	        	priceTextView=(nvkTextView) itemView.findViewById(R.id.list_item_price);
	        	
	        	String price=currentResult.getqPrice();
	        	
	        	// A null price hides the field, but unlike the old price an empty one shows the
	        	// detailed_item_exhausted text.
	        	if(price!=null)
	        	{
	        		priceTextView.setVisibility(View.VISIBLE);
	        		
	        		if(!price.equals(""))
	        		{
	        			float priceNew=0.0f;
			        	try
			        	{
			        		priceNew=Float.parseFloat(price);
			        	}
			        	catch(Exception ex)
			        	{
			        		priceNew=0.0f;
			        	}
			        	
			        	// Zero, negative and unparseable prices all show the
			        	// detailed_item_exhausted text, so "0" and "x" both land here while "9.9"
			        	// shows 9.90€.
			        	if(priceNew<=0.0f)
			        	{
			        		priceTextView.SetHtmlText(context.getResources().getString(R.string.detailed_item_exhausted));
			        	}
			        	else
			        	{
			        		priceTextView.SetHtmlText(String.format("%.2f", priceNew) + "€");
			        	}
	        		}
	        		else
		        	{
		        		priceTextView.SetHtmlText(context.getResources().getString(R.string.detailed_item_exhausted));
		        	}
	        	}
	        	else
	        		priceTextView.setVisibility(View.INVISIBLE);
        	} 

        }
        catch(Exception ex)
        {
        }
        
        // If inflation itself throws, itemView is still null when it is returned here.
        return itemView;
    }
	
}
