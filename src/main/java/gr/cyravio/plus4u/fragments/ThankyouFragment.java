/*
 * Shows the confirmation after an order: the order number from the fragment arguments, a link to
 * that order's details, an optional extra message, and the ordered products with share actions for
 * each item. The products, buyer name, email and message come from public static fields, so the
 * screen shows whatever they last held. onAttach logs an analytics event when an order id is
 * present, onCreateView binds the content through initViews, and onResume attaches click listeners
 * each time the fragment resumes.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GAnalytics;
import gr.cyravio.plus4u.structures.ItemX;
import gr.cyravio.plus4u.views.FullHeightListView;

import java.util.ArrayList;

public class ThankyouFragment extends subFragment {

	/**
	 * Shown below the order text only when it is non-empty.
	 */
	public static String extra_message = "";
	public static String MY_NAME = "";
	public static String MY_EMAIL = "";
	/**
	 * The products listed on this screen and in the share-all email; when it is null the list gets
	 * no adapter.
	 */
	public static ArrayList<ItemX> basketList;

	private View view;
	private LinearLayout wrapperOrderEkseliksi;
	private nvkTextView tvThankYouOrderEkseliksi;

	private ListItemAdapter listItemAdapter;
	private FullHeightListView listProducts;
	private String orderID = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle args = getArguments();
		try {
			// Missing arguments throw here and leave orderID null, which skips the analytics
			// event.
			this.orderID = args.getString("orderID");
		} catch (Exception ignored){ }
  	  /* Track this event */
		if (this.orderID!=null){
			GAnalytics.SendEvent(getActivity(), "Ολοκλήρωση παραγγελίας", "Checked out", this.orderID, System.currentTimeMillis());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, savedInstanceState);

	    //on create view create the parent view and the individual views
	    view         = inflater.inflate(R.layout.thankyou_base, container, false);
	    initViews();
	    	
	    return view;
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
	    // Listeners are attached on every resume; setting them again replaces the earlier ones.
	    assignViewListeners();
	}
	
	
	private void initViews(){
		wrapperOrderEkseliksi = view.findViewById(R.id.wrapperOrderEkseliksi);
		tvThankYouOrderEkseliksi = view.findViewById(R.id.tvThankYouOrderEkseliksi);
		listProducts = view.findViewById(R.id.thankyouListProducts);
		final nvkTextView tvThankYouOrderNumber = view.findViewById(R.id.tvThankYouOrderNumber);
		nvkTextView tvThankYouExtraMessage = view.findViewById(R.id.thank_you_extra_message);

		// Builds a comma-separated list of id or id:price entries from basketList and opens the
		// email dialog only if the list is non-empty. Example: A1 priced "12.50" and B2 priced
		// "n/a" give "A1:12.5,B2", because each price is parsed as a float and dropped when
		// parsing fails.
		view.findViewById(R.id.thankyoufragment_share_all).setOnClickListener(v -> {
      /* Send the list of products to the email */
			String productList = "";
			// A null basketList throws inside this try and is only printed.
			try {
				for (int k = 0; k < basketList.size(); k++) {
					String katastash = "";
					try {
						katastash = String.valueOf(Float.parseFloat(basketList.get(k).Price));
					} catch (Exception ignored){ }
					productList += (k > 0 ? "," : "") + basketList.get(k).Id + (katastash.length() > 0 ? ":" + katastash : "");
				}
				if (productList.length() > 0) {
					SendEmailDialog m = new SendEmailDialog("checkout", productList, ThankyouFragment.MY_NAME, ThankyouFragment.MY_EMAIL, null);
					m.show(ExtendedFragmentManager.fragmentManager, "send_email");
				}
			} catch (Exception ex) {
				ErrorHandler.PrintError(ex);
			}


		});
		
		//set html message to text views
	   	tvThankYouOrderNumber.SetHtmlText(orderID);

	   	// The ### placeholder in the info text becomes the bold label in the old-price color.
	   	tvThankYouOrderEkseliksi.SetHtmlText(getString(R.string.thankyou_info4).replace("###", "<strong><font color='" + getResources().getColor(R.color.product_price_old) + "'>" +  getString(R.string.thankyou_ekseliksi_label) + "</font></strong>"));
	   	
	   	//fill the list
	    if (basketList != null){
	    
	    	listItemAdapter = new ListItemAdapter(getActivity().getApplicationContext(), R.layout.thankyou_item_list, basketList);
	        listProducts.setAdapter(listItemAdapter);
	    }
		tvThankYouExtraMessage.SetHtmlText(Strings.NullToEmpty(extra_message));						
		// Hidden entirely when the message is null or empty, so it takes no space.
		tvThankYouExtraMessage.setVisibility(Strings.isEmptyOrNull(extra_message)? View.GONE : View.VISIBLE);
	}
	

	private void assignViewListeners(){
		// Tapping the wrapper opens the detail screen for this order id.
		wrapperOrderEkseliksi.setOnClickListener(v->{
			try {
				Bundle b = new Bundle();
				b.putString("passedArgument" , orderID);
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, b, null);

			} catch (Exception e){
				ErrorHandler.PrintError(e);
			}

		});
		
		listProducts.setOnItemClickListener((parent, v, position, id) -> onListItemClick((ListView)parent, v, position,id));
		

	}

	private void sendMailToFriend(String productId){
		try{
			// productId is either an id or id:price, the same entry format the share-all list
			// uses.
			SendEmailDialog m = new SendEmailDialog("checkout", productId, MY_NAME, MY_EMAIL, null);
			m.show(ExtendedFragmentManager.fragmentManager, "send_email");
		} catch (Exception e){
			ErrorHandler.PrintError(e);
		}

	}

	//if a list item is clicked
	public void onListItemClick(ListView parent, View v, int position, long id){
		//clicked item
		ItemX item = (ItemX)parent.getAdapter().getItem(position);
		
		try{
			Bundle b = new Bundle();
  		  	// Opens the item screen for the tapped product, with its id as the argument and its
  		  	// title as the fragment title.
  		  	b.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + item.Id);	 
  		  	b.putString("passedArgument" , item.Id);
  		  	b.putString("passedFragmentTitle" , item.Title);
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b, item.Title);

				
			} catch (Exception e){
				ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Binds each ItemX to a row with an image, id, title, price and two share buttons.
	 */
	private class ListItemAdapter extends ArrayAdapter<ItemX> {
        private java.util.ArrayList<ItemX> listItems = new java.util.ArrayList<>();
		private LayoutInflater vi;
		
        public ListItemAdapter(Context context, int textViewResourceId, java.util.ArrayList<ItemX> objects) {
                super(context, textViewResourceId, objects);
                this.listItems = objects;
	    		vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

       public View getView(int position, View convertView, ViewGroup parent) {
    	   
    		ViewHolder holder;
    		// A recycled row brings its holder as its tag; a new row gets an empty holder, which
    		// is filled after inflation.
    		if(convertView == null){ holder = new ViewHolder(); }
    		else { holder = (ViewHolder)convertView.getTag(); }      		   
            if (convertView == null) { 
                convertView = vi.inflate(R.layout.thankyou_item_list, parent, false);

				holder.viewImage             = convertView.findViewById(R.id.ivItemImage);
				holder.viewCode              = convertView.findViewById(R.id.tvItemPer);
         	    holder.viewTitle             = convertView.findViewById(R.id.tvItemTitle);
         	    holder.viewPrice             = convertView.findViewById(R.id.tvPrice);
				holder.viewFacebookContanier = convertView.findViewById(R.id.wrapperShareFacebook);
				holder.viewEmailContainer    = convertView.findViewById(R.id.wrapperShareMail);
				holder.viewFacebook          = convertView.findViewById(R.id.wrapperShareFacebook);
				holder.viewEmail             = convertView.findViewById(R.id.wrapperShareMail);

				convertView.setTag(holder);
            }
            
            try{
            	ItemX item = listItems.get(position);
            	if (item != null) {
          				
            		try{
            			ImageDownloader imageDownloader = new ImageDownloader();
            			// Only the first image URL is shown; a null or empty image list throws
            			// here and is ignored, leaving the image view unchanged.
            			imageDownloader.DownloadImage(holder.viewImage, item.imageUrls.get(0), false);
            		} catch(Exception e){ }
            		holder.viewCode.SetHtmlText(item.Id);
	           	    holder.viewTitle.SetHtmlText(item.Title);   

              		try{
						// The price string is parsed as a float and printed with two decimals and
						// a euro sign, e.g. "12.5" becomes 12.50€ in a locale with a decimal
						// point; unparseable prices show as empty.
						holder.viewPrice.SetHtmlText(String.format("%.2f", Float.valueOf(item.Price)) + "€");
              		} catch(Exception e){ 
              			holder.viewPrice.SetHtmlText("");
            	    }
              		//add click listeners to share buttons
              		holder.viewFacebook.setOnClickListener(view -> {
				try {
					// start the native facebook app
					Intent shareRecIntent = new Intent(Intent.ACTION_SEND);
					shareRecIntent.setType("text/plain");
					// Targets the share component of the native app named by this package; if it
					// cannot start, the catch opens the web share page in WebViewScreen with the
					// product id.
					shareRecIntent.setPackage("com.facebook.katana");
					shareRecIntent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler"));
					shareRecIntent.putExtra(Intent.EXTRA_TEXT, "https://www.shop.example/product?id=" + item.Id);
					shareRecIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://www.shop.example/product?id=" + item.Id);
					shareRecIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareRecIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					view.getContext().startActivity(shareRecIntent);
				} catch (Exception e) {
					//could not start native app, start web app
					try{
						WebViewScreen.Show("http://www.facebook.com/share.php?u=https://www.shop.example/showitem.php?id=" + item.Id);
					} catch(Exception e2){ }
				}
			});

             		holder.viewEmail.setOnClickListener(view -> {
					String katastash = "";
					try {
						katastash = String.valueOf(Float.parseFloat(item.Price));
					} catch (Exception ignored) { }
					// Same id:price format as the share-all list, e.g. A1 priced "12.50" gives
					// A1:12.5.
					String productId = item.Id + (katastash.length() > 0 ? ":" + katastash : "");
					sendMailToFriend(productId);
				});
				        		
              		// Both share buttons are hidden on portrait screens 480 wide or narrower and
              		// shown otherwise.
              		holder.viewFacebook.setVisibility(Metrics.isPortrait && Metrics.screenWidth <= 480? View.GONE : View.VISIBLE);
              		holder.viewEmail   .setVisibility(Metrics.isPortrait && Metrics.screenWidth <= 480? View.GONE : View.VISIBLE);

            	}//if item exists
            } 
            catch (Exception e) { }
            return convertView;
       }

	
	}

	/** holds the per row views to allow easier recycling */
	private static class ViewHolder {
		ImageView viewImage;
		nvkTextView viewCode;
         nvkTextView viewTitle;
		nvkTextView viewPrice;
		View viewFacebookContanier;
		View viewEmailContainer;
		View viewFacebook;
		View viewEmail;
		
	}



}
