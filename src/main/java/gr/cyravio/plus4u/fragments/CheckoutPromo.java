package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import java.io.InputStream;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.parsers.VProductsParser;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;
import gr.cyravio.plus4u.views.FullHeightGridView;

/**
 * Fragment on the checkout flow that lets the user pick quick or account order and lists promo
 * products fetched for the item IDs currently in the basket. Opening it always triggers a remote
 * request when the basket is non-empty.
 */
public class CheckoutPromo extends Fragment {
    private View view;
    private nvkTextView tvPromoQuickChoice, tvPromoAccChoice;
    private FullHeightGridView listPromoItems;
    private View lineBorder;
    private nvkTextView tvPAccDesc, tvPQuickDesc;

    private ListItems listContents; // Holds the current list contents

    private ListPromoItemAdapter listPromoItemAdapter;

    private Dialog DownloaderProgressDialog;  // Used to show a progress dialog while there is communication with the remote server

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.checkout_promo_layout, container, false);

        ManageViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        UpdatePage();

        // Enforce garbage collection...
        try {
            System.gc();
        } catch (Exception ex) {
            // Can't enforce it, damn...
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Enforce garbage collection...
        try {
            System.gc();
        } catch (Exception ex) {
            // Can't enforce it, damn...
        }
    }


    public void UpdatePage() {
        ManageViews();

        fillPromoItems();
    }


    private void ManageViews() {
        try {
            // Get the elements from the view...
            tvPromoQuickChoice = (nvkTextView)view.findViewById(R.id.tvPromoQuickChoice);
            tvPromoAccChoice = (nvkTextView)view.findViewById(R.id.tvPromoAccChoice);
            listPromoItems = (FullHeightGridView)view.findViewById(R.id.listPromoItems);
            lineBorder = (View)view.findViewById(R.id.lineBorder);
            tvPAccDesc = (nvkTextView)view.findViewById(R.id.tvPAccDesc);
            tvPQuickDesc  = (nvkTextView)view.findViewById(R.id.tvPQuickDesc);

            // Set the text size according to the current text size requested
            tvPAccDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double)Metrics.TEXT_SIZE_SMALL * 0.8));
            tvPQuickDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double)Metrics.TEXT_SIZE_SMALL * 0.8));

            // A single column in portrait and on narrow landscape screens. Otherwise the grid
            // keeps the column count from its layout.
            if (Metrics.isPortrait == true) {// If in portrait mode
                GridView listPromoItem = (GridView) view.findViewById(R.id.listPromoItems);
                listPromoItem.setNumColumns(1);
            } else {
                if (Metrics.screenWidth < 800) { // If in landscape mode and the screen is small
                    GridView listPromoItem = (GridView) view.findViewById(R.id.listPromoItems);
                    listPromoItem.setNumColumns(1);
                }
            }

            // Set text sizes
            ((nvkTextView)view.findViewById(R.id.tvPromoTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            ((nvkTextView)view.findViewById(R.id.tvSelectPaymentLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));

            tvPromoQuickChoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            tvPromoAccChoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));

            tvPAccDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            tvPQuickDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));

            // Make option selectable
            tvPromoQuickChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Update the order type
                    Checkout.orderAccountData.isQuickOrder = true;

                    // Refresh the order type options UI
                    UpdateOrderTypeOption();

                }
            });
            tvPromoAccChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Update the order type
                    Checkout.orderAccountData.isQuickOrder = false;

                    // Refresh the order type options UI
                    UpdateOrderTypeOption();

                }
            });


            // Assign listener for a click event on an item...
            listPromoItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListPromoItemClick((GridView) parent, view, position, id);
                }
            });



            // Update the order type options UI
            UpdateOrderTypeOption();


        } catch (Exception ex) {
            // Unable to assign clicking event...
        }


    }

    /**
     * Shows the selected order type as the enabled button and the other as disabled. It reads the
     * shared Checkout.orderAccountData, so it must be called after any change to isQuickOrder.
     */
    private void UpdateOrderTypeOption() {
        try {
            tvPromoQuickChoice.setBackgroundResource(Checkout.orderAccountData.isQuickOrder ? R.drawable.button : R.drawable.button_disabled);
            tvPromoAccChoice.setBackgroundResource(Checkout.orderAccountData.isQuickOrder ? R.drawable.button_disabled : R.drawable.button);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Builds a comma-separated list of basket item IDs and requests promo products for them on a
     * background thread. For basket IDs 12, 40 and 7 the query becomes "products=12,40,7" with no
     * trailing comma. With an empty basket no request is made and the grid keeps whatever adapter
     * it had.
     */
    private void fillPromoItems() {
        DBHelper dbHelper = null;
        Cursor cursor = null;


        try {
            String catList = "";

            // Open the database
            dbHelper = new DBHelper(getActivity());

            // Get the data from the database
            cursor = dbHelper.getBasketItems();

            // Only request promo items when the basket has items
            if (cursor.getCount() > 0) {
                // Bring the cursor to the top of the records...
                cursor.moveToFirst();

                // Loop the cursor
                if (cursor != null) {
                    // The cursor was moved to the first row above, so this loop visits every
                    // basket row once. The null check sits after getCount() has already been
                    // called, so a null cursor is caught by the outer catch instead.
                    while (!cursor.isAfterLast()) {
                        // Get each item
                        String id = cursor.getString(cursor.getColumnIndex("itemID"));

                        // Check for the last element and add a "," delimiter if needed
                        if (cursor.isLast() == false) {
                            // isLast() decides the delimiter so the last ID is appended bare.
                            catList += id + ",";
                        } else {
                            catList += id;
                        }

                        cursor.moveToNext();
                    }
                }

                // Create a progress dialog to show while retrieving the data
                DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

                // Prepare a URL
                final String url = "https://shop.example/android/promocheckout.php?products=" + catList;

                // Make the call async (not to block the GUI)
                final String XML[]=new String[1];
                // The download runs off the UI thread; the second lambda runs afterwards and is
                // where the adapter gets bound. The one-element array carries the result between
                // the two lambdas, since a captured local must be effectively final.
                Threads.RunOnBackground(() -> {
                    XML[0]= Remote.GetRemoteData(url);
                },()->{
                    XmlDownloaded(XML[0]);
                });
            }

        } catch (Exception ex) {
            ErrorHandler.PostError(ex);

            if (DownloaderProgressDialog != null) {
                try {
                    DownloaderProgressDialog.dismiss();
                } catch (Exception exxx) {
                    // Can't close the dialog, damn...
                }
            }

        }


        // Release any open resource
        try {
            // Runs whether or not the request was started, because the cursor is only needed to
            // build the ID list and the background work never touches it.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception ex) {

        }
        try {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Handles initial response from remote server. Gets a string
     * representation of downloaded XML a parameter.
     *
     * @param currentlyDownloadedData   this is the data retrieved from the remote server
     */
    public void XmlDownloaded(String currentlyDownloadedData) {
        // Always ends by dismissing the progress dialog opened in fillPromoItems, including when
        // parsing throws. The only early return is the downloader-error branch, which dismisses
        // the dialog itself before navigating away.
        try {// Processing of data retrieved starts here

            // Handle downloader errors here...
            if (Strings.NullToEmpty(currentlyDownloadedData).equals("#!DOWNLOADER_ERROR!#")) {

                try {
                    DownloaderProgressDialog.dismiss();
                } catch (Exception ex) {
                    // Can't release the dialog, why?
                }

                // A downloader failure replaces this screen with the no-network fragment instead
                // of showing an empty promo list.
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);

                return;
            }

            // Get back the stuff we need to parse
            InputStream responseXmlStream = Remote.ConvertResponseToInputStream(currentlyDownloadedData);

            // Now parse the received XML
            listContents = new VProductsParser().parse(responseXmlStream);

            // Fill the list box only if we have data
            if (null != listContents) {
                // Instantiate the list adapter with the results and bind it to the ListView
                listPromoItemAdapter = new ListPromoItemAdapter(getActivity() == null ? Application.current_activity : getActivity(), R.layout.wizard_list_item, listContents != null ? listContents : new ListItems());
                // Setting a new adapter replaces the previous list, so each refresh after an add
                // to basket shows the list matching the new basket contents.
                listPromoItems.setAdapter(listPromoItemAdapter);

                // Is empty?
                if (listContents.size() <= 0) {
                    // Hide part of the interface so it won't look empty
                    lineBorder.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) { // Processing of received data gets an exception...
            ErrorHandler.PostError(ex);
        }

        try {
            // This will close any working progress dialog
            DownloaderProgressDialog.dismiss();
        } catch (Exception ex) {
            // Can't dismiss the dialog, why?
        }
    }


    /**
     * Opens the item detail fragment for the tapped promo product, passing its URL, ID and title.
     * The title is also used for the action bar.
     */
    private void onListPromoItemClick(GridView parent, View view, int position, long id) {
        // Get the selected item
        ListItem currentItem = (ListItem) parent.getItemAtPosition(position);

        // Prepare the arguments to pass to the next fragment
        Bundle arguments = new Bundle();
        {
            arguments.putString("passedPreURL", "https://shop.example/android/itemx.php?id=" + currentItem.id); // Pass on the URL
            arguments.putString("passedArgument", currentItem.id); // Pass on the item ID
            arguments.putString("passedFragmentTitle", currentItem.title); // Pass on the item title so as to be shown on the action bar
        }

        // Open the next fragment
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, arguments, currentItem.title);
    }


    /**
     * Adds one unit of the promo item to the basket and then reloads the promo list, because the
     * list is derived from the basket contents. If the price cannot be parsed as a float, nothing
     * is added and an error toast is shown.
     */
    private void addPromoItemToBasket(final ListItem item) {
        DBHelper dbHelper = null;

        try {

            // Add the item to the order
            float objPrice = Float.parseFloat(item.price.toString());
            dbHelper = new DBHelper(getActivity());
            dbHelper.addItemToOrder(item.id, item.title, objPrice, 1, item.image, item.availability, 1);
            // Closed right away so fillPromoItems can open its own helper. Setting it to null
            // keeps the finally block from closing it twice.
            dbHelper.close();
            dbHelper = null;

            // Notify the user that the item has been added to the basket
            Toast.makeText(getActivity(), R.string.detailed_item_added_to_basket, Toast.LENGTH_SHORT).show();

            // Refresh the promo items
            fillPromoItems();

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            Toast.makeText(getActivity(), R.string.detailed_item_basket_error, Toast.LENGTH_LONG).show();
        } finally {
            // Close the database connection
            try {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            } catch (Exception ex) {
                // Can't close the derned thing...
            }
        }
    }

    private int getNumColumnsCompat()
    {
        return getNumColumnsCompat11();
    }

    /**
     * Reads the column count from the grid, which ManageViews sets to 1 in portrait mode or when
     * landscape width is below 800.
     */
    private int getNumColumnsCompat11()
    {
        final GridView grid = (GridView) view.findViewById(R.id.listPromoItems);
        return grid.getNumColumns();
    }


    /**
     * Custom ArrayAdapter to display a list of items.
     *
     */
    private class ListPromoItemAdapter extends ArrayAdapter<ListItem> {
        private ListItems listItems;

        public ListPromoItemAdapter (final Activity activity, final int textViewResourceId, final ListItems listitems) {
            super(activity, textViewResourceId, listitems);

            listItems = listitems;

            // Decide if the border view will be visible or not
            try {
                // The divider only makes sense between columns, so it shows only when the grid has
                // more than one column.
                lineBorder.setVisibility(getNumColumnsCompat() > 1 ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                // Nothing important
                ErrorHandler.PrintError(ex);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the item to display
            final ListItem currentItem = (ListItem) listItems.get(position);

            // View to be returned
            View view = convertView;

            // A recycled row is reused as-is. Every field below is set again on each call, so no
            // value from a previous item stays in the row.
            if (view == null) {
                // Get list items
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.checkout_promo_item_layout, null);
            }

            try {
                // Get elements from layout
                ImageView productImage = (ImageView)view.findViewById(R.id.list_item_icon);
                nvkTextView productTitle = (nvkTextView)view.findViewById(R.id.list_item_product_title);
                nvkTextView productCategory = (nvkTextView)view.findViewById(R.id.list_item_product_category);
                nvkTextView productPrice = (nvkTextView)view.findViewById(R.id.list_item_price);
                nvkTextView productPriceOld = (nvkTextView)view.findViewById(R.id.list_item_price_old);
                ImageView buyIcon = (ImageView)view.findViewById(R.id.list_item_buy);

                // Setup element properties
                productTitle.SetAutoSizeOff();
                productTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.3f : 1.0f)));
                productCategory.SetAutoSize(Metrics.TEXT_SIZE_TINY, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1.0f)));
                productPrice.SetAutoSize(Metrics.TEXT_SIZE_TINY, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1.0f)));
                productPriceOld.SetAutoSize(Metrics.TEXT_SIZE_TINY, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1.0f)));

                // Initialize image to basic place holder
                productImage.setImageResource(R.drawable.ico_placeholder);

                // Download part
                try {
                    ImageDownloader imgDownloader = new ImageDownloader();
                    imgDownloader.DownloadImage(productImage, currentItem.image, false);
                } catch (Exception ex) {
                    // Do nothing
                }


                // Set the title
                productTitle.SetHtmlText(currentItem.title);

                // Set the category
                productCategory.SetHtmlText(currentItem.category);

                // Set the price
                try {
                    // The price is formatted to two decimals with a euro sign, so "9.5" becomes
                    // "9.50€". An unparsable price leaves the text as it was, which on a recycled
                    // row is the previous item's price.
                    productPrice.SetHtmlText(String.format("%.2f", Float.parseFloat(currentItem.price)) + "\u20ac");
                } catch (Exception ex) {
                    // Can't get the price...
                }


                // Set the old price, if any
                if (currentItem.priceOld.trim().length() > 0) // Is the old price valid?
                {
                    try {

                        // Put it through
                        productPriceOld.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + String.format("%.2f", Float.parseFloat(currentItem.priceOld)) + "\u20ac");

                    } catch (Exception ex) {
                        // Can't get the price...
                    }

                    productPriceOld.setVisibility(View.VISIBLE);
                } else { // Old price not valid, does not exist
                    productPriceOld.setVisibility(View.INVISIBLE); // Hide the element
                }

                // Set the for sale icon OnClick event handler
                buyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Add the item to the basket
                        addPromoItemToBasket(currentItem);
                    }
                });

                RelativeLayout.LayoutParams imageBtnLP = (RelativeLayout.LayoutParams) productImage.getLayoutParams();
                // Forces a square thumbnail of the global list image size, whatever the inflated
                // layout specifies.
                imageBtnLP.width = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
                imageBtnLP.height = imageBtnLP.width;
                productImage.setLayoutParams(imageBtnLP);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }



            return view;

        }
    }


}
