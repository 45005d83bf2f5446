/*
 * Shows the last checkout step: a read-only summary of the customer, delivery and invoice details
 * held in Checkout.orderAccountData, plus the basket rows read from the local database and a
 * total. UpdatePage runs on creation and on every resume, always in the same order. ManageViews
 * looks up the views and sizes their text, FillViews copies the account data into them, and
 * FillProducts rebuilds the product list and total. The edit button opens AccountScreen; when it
 * reports a save, accountSaved swaps in the new account data and runs UpdatePage again.
 */
package gr.cyravio.plus4u.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.structures.ItemX;

import java.util.ArrayList;

public class CheckoutValidate extends Fragment {
	
	private View view;
	
	private LinearLayout wrapperInvoice, wrapperItems;
	private Button btnEditAccount;
	private nvkTextView tvTotalCost, tvOnoma, tvKinito, tvTilefono, tvEmail, tvDieuthinsi, tvPoli, tvTk, tvEponimia, tvEpaggelma, tvDieuthinsiEtairias, tvAfm, tvDoi,
			tvTilefonoEtairias, view_payment_method, view_shipping_cost;
	
	/**
	 * Rebuilt from scratch on each FillProducts call with one ItemX per basket row, where Price
	 * holds the line total and Description the quantity. Being static, it is shared by every
	 * instance and outlives the fragment.
	 */
	public static ArrayList<ItemX> basketList;
	
	public CheckoutValidate() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.checkout_validate_layout, container, false);
		// UpdatePage needs view to be set first, since ManageViews looks everything up through it.
		UpdatePage();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs the whole refresh again so changes made while the fragment was paused, such as
		// basket or account edits, show on return. The first showing is therefore filled twice,
		// once in onCreateView and once here.
		UpdatePage();
		try {System.gc();} catch (Exception e1) {} 
	}
	
	@Override
	public void onPause() {
		try {System.gc();} catch (Exception e1) {} 
		super.onPause();
	}
	
	/**
	 * The order matters: FillViews and FillProducts write to the fields that ManageViews assigns.
	 */
	public void UpdatePage() {
		ManageViews();
		
		FillViews();
		
		FillProducts();
	}
	
	/**
	 * Every text size is in pixels, scaled by 1.4 on tablets and cast down to int, so a base size
	 * of 20 px becomes 28 px. Any failure, such as a view that is not found, stops the remaining
	 * lookups and is passed to ErrorHandler.PrintError.
	 */
	private void ManageViews() {
		try {
			wrapperInvoice = (LinearLayout) view.findViewById(R.id.wrapperInvoice);
			btnEditAccount = (Button) view.findViewById(R.id.btnEditAccount);

			wrapperItems = (LinearLayout) view.findViewById(R.id.wrapperItems);
			tvTotalCost = (nvkTextView) view.findViewById(R.id.tvTotalCost);
			view_shipping_cost = (nvkTextView) view.findViewById(R.id.shipping_cost);
			tvOnoma = (nvkTextView) view.findViewById(R.id.tvOnoma);
			tvKinito = (nvkTextView) view.findViewById(R.id.tvKinito);
			tvTilefono = (nvkTextView) view.findViewById(R.id.tvTilefono);
			tvEmail = (nvkTextView) view.findViewById(R.id.tvEmail);
			tvDieuthinsi = (nvkTextView) view.findViewById(R.id.tvDieuthinsi);
			tvPoli = (nvkTextView) view.findViewById(R.id.tvPoli);
			tvTk = (nvkTextView) view.findViewById(R.id.tvTk);
			tvEponimia = (nvkTextView) view.findViewById(R.id.tvEponimia);
			tvEpaggelma = (nvkTextView) view.findViewById(R.id.tvEpaggelma);
			tvDieuthinsiEtairias = (nvkTextView) view.findViewById(R.id.tvDieuthinsiEtairias);
			tvAfm = (nvkTextView) view.findViewById(R.id.tvAfm);
			tvDoi = (nvkTextView) view.findViewById(R.id.tvDoi);
			tvTilefonoEtairias = (nvkTextView) view.findViewById(R.id.tvTilefonoEtairias);
			view_payment_method = (nvkTextView) view.findViewById(R.id.validate_payment_method);
			

			((nvkTextView) view.findViewById(R.id.tvValidateTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
			((nvkTextView) view.findViewById(R.id.tvValidateDeliveryTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
			((nvkTextView) view.findViewById(R.id.tvValidateTimologioTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
			tvOnoma.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvKinito.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvTilefono.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvDieuthinsi.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvPoli.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvTk.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvEponimia.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvEpaggelma.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvDieuthinsiEtairias.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvAfm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvDoi.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvTilefonoEtairias.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			btnEditAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));

			((nvkTextView) view.findViewById(R.id.tvValidatePrTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
			((nvkTextView) view.findViewById(R.id.tvValidateSumTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvTotalCost.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			view_shipping_cost.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			((TextView) view.findViewById(R.id.shipping_cost_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			view_payment_method.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));

			// EVENTS
			btnEditAccount.setOnClickListener(v -> performEditAccount());

		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
	
	public void FillViews() {
		try {
			// The invoice block follows isInvoice alone, while its inner fields below also need a
			// selected invoice. A null orderAccountData throws here, and the catch leaves every
			// view as it was and reports through ErrorHandler.PostError.
			wrapperInvoice.setVisibility(Checkout.orderAccountData.isInvoice ? View.VISIBLE : View.GONE);
			
			tvOnoma.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.firstName) + " " + Strings.NullToEmpty(Checkout.orderAccountData.lastName));
			tvKinito.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.mobile));
			tvTilefono.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.phone));
			tvEmail.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.email));
			// Unlike the lines above, this one guards against a null account or payment option and
			// then shows an empty bold value.
			view_payment_method.SetHtmlText(getString(R.string.accountscreen_payment_title) + ": <b>" + Strings.NullToEmpty(Checkout.orderAccountData != null && Checkout.orderAccountData.paymentOption != null ? Checkout.orderAccountData.paymentOption.text : "") + "</b>");
			
			// There are three cases. Home delivery that is not a locker shows the customer's
			// street and number, city and postal code. A locker delivery shows a fixed label with
			// the locker address and postal code kept in Checkout, yet still requires a selected
			// address. Anything else, including no delivery option, hides all three rows.
			if ((Checkout.orderAccountData.selectedAddress != null) && (Checkout.orderAccountData.deliveryOption != null) && (Checkout.orderAccountData.deliveryOption.isDelivery) && (!Checkout.orderAccountData.deliveryOption.box_now)) {
				tvDieuthinsi.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedAddress.address) + " " + Strings.NullToEmpty(Checkout.orderAccountData.selectedAddress.addressno));
				tvPoli.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedAddress.city));
				tvTk.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedAddress.tk));
						
				tvDieuthinsi.setVisibility(View.VISIBLE);
				tvPoli.setVisibility(View.VISIBLE);
				tvTk.setVisibility(View.VISIBLE);
			} else if ((Checkout.orderAccountData.selectedAddress != null) && (Checkout.orderAccountData.deliveryOption != null) && (Checkout.orderAccountData.deliveryOption.box_now)) {
				tvDieuthinsi.SetHtmlText(getString(R.string.checkout_step_validate_box_now_locker));
				tvPoli.SetHtmlText(Strings.NullToEmpty(Checkout.box_now_locker_address));
				tvTk.SetHtmlText(Strings.NullToEmpty(Checkout.box_now_locker_postal));			
				tvDieuthinsi.setVisibility(View.VISIBLE);
				tvPoli.setVisibility(View.VISIBLE);
				tvTk.setVisibility(View.VISIBLE);
			} else {
				tvDieuthinsi.setVisibility(View.GONE);
				tvPoli.setVisibility(View.GONE);
				tvTk.setVisibility(View.GONE);				
			}
			
			// The invoice rows are filled only when invoicing is on and an invoice is selected;
			// otherwise they are hidden, so text from an earlier refresh is not left visible.
			if ((Checkout.orderAccountData.isInvoice) && (Checkout.orderAccountData.selectedInvoice != null)) {
				tvEponimia.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.company));
				tvEpaggelma.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.profession));
				tvDieuthinsiEtairias.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.address));
				tvAfm.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.afm));
				tvDoi.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.doy));
				tvTilefonoEtairias.SetHtmlText(Strings.NullToEmpty(Checkout.orderAccountData.selectedInvoice.phone));
				
				tvEponimia.setVisibility(View.VISIBLE);
				tvEpaggelma.setVisibility(View.VISIBLE);
				tvDieuthinsiEtairias.setVisibility(View.VISIBLE);
				tvAfm.setVisibility(View.VISIBLE);
				tvDoi.setVisibility(View.VISIBLE);
				tvTilefonoEtairias.setVisibility(View.VISIBLE);
			} else {
				tvEponimia.setVisibility(View.GONE);
				tvEpaggelma.setVisibility(View.GONE);
				tvDieuthinsiEtairias.setVisibility(View.GONE);
				tvAfm.setVisibility(View.GONE);
				tvDoi.setVisibility(View.GONE);
				tvTilefonoEtairias.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ErrorHandler.PostError(ex);
		}
	}
	
	public void FillProducts() {
		Cursor cursor = null;
		DBHelper myDb = null;
		try {
			// Clears rows from the previous refresh first, so repeated calls do not stack
			// duplicate products.
			wrapperItems.removeAllViews();
			
			myDb = new DBHelper(getActivity());
			cursor = myDb.getBasketItems();

			float costTotal = 0.0F;

			// The total starts from the shipping cost, so shipping is already included before any
			// product is added; without account data it starts at zero.
			if (Checkout.orderAccountData != null) {
				costTotal = Checkout.orderAccountData.shipping_cost;
			}
			
			basketList = new ArrayList<>();

			// Price and quantity are read as text. A value that does not parse throws, which skips
			// the remaining rows and the total line while the rows already added stay on screen.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Calculate
				float itemDouPrice = Float.parseFloat(cursor.getString(cursor.getColumnIndex("itemPrice"))) * 100.0F;
				int itemQty = Integer.parseInt(cursor.getString(cursor.getColumnIndex("itemQuantity")));
				float objectCost = itemQty * itemDouPrice / 100.0F;

				costTotal += objectCost;

				// Get Data
				ItemX objItem = new ItemX();
				objItem.Price = String.valueOf(objectCost);
				objItem.Description = String.valueOf(itemQty);
				objItem.Title = cursor.getString(cursor.getColumnIndex("itemTitle"));
				objItem.Id = cursor.getString(cursor.getColumnIndex("itemID"));
				objItem.Availability = cursor.getString(cursor.getColumnIndex("itemAvailability"));
				objItem.imageUrls.add(cursor.getString(cursor.getColumnIndex("itemImage")));
				// Even cursor positions (0, 2, 4…) pass 0 and so get the shaded background in
				// addProductToView; odd ones keep the layout default.
				addProductToView(objItem, cursor.getPosition() % 2);
				
				basketList.add(objItem);
			}

			// With a shipping cost of 3.0 and the 7.5 row above, this shows 10.50€. String.format
			// uses the default locale, so the decimal separator may be a comma.
			tvTotalCost.SetHtmlText(String.format("%.2f", costTotal) + "\u20ac");

		} catch (Exception ex) {
			ErrorHandler.PostError(ex);
		} finally {
			// Each close has its own catch, so a null cursor left by a failed database call does
			// not stop the helper from closing.
			try { cursor.close();  } catch (Exception ignored) { }
			try { myDb.close(); } catch (Exception ignored) { }
		}

		try {

			View component  = view.findViewById(R.id.shipping_cost_row);

			// The shipping row is shown only for a positive cost, so a zero or missing cost hides
			// it.
			if (Checkout.orderAccountData != null && Checkout.orderAccountData.shipping_cost > 0) {
				component.setVisibility(View.VISIBLE);
			} else {
				component.setVisibility(View.GONE);
			}
		} catch (Exception ignored) { }

		try {
			// Shows the shipping amount in the same two-decimal euro format as the total, or empty
			// text when there is no account data.
			view_shipping_cost.setText(Checkout.orderAccountData != null ? String.format("%.2f", Checkout.orderAccountData.shipping_cost) + "\u20ac" : "");
		} catch (Exception ignored) {}
	}
    
    // Edit Account
    private void performEditAccount(){
		try {
			AccountScreen myAccountScreen = new AccountScreen();
			// Opens the account dialog on the current order data and passes this fragment along
			// with the string "accountSaved", which matches the name of the method below.
			myAccountScreen.ShowDialog(getActivity(), this, Checkout.orderAccountData, Checkout.orderAccountData.isQuickOrder, false, false, false, "accountSaved", true);
		} catch (Exception ignored) {}
    }
	
	public void accountSaved() {
		// Only a save replaces the order data; closing the dialog without saving keeps the current
		// values and skips the refresh.
		if(AccountScreen.thisAccountData.savePressed) {
			Checkout.orderAccountData = AccountScreen.thisAccountData;
			if(Checkout.orderAccountData != null) UpdatePage();
		}
	}

    /**
     * Inflates one summary row showing "quantity x title" and the line total, then appends it to
     * wrapperItems. A pos of 0 gives the row the checkout border colour as background, so rows
     * alternate in shading.
     */
    private void addProductToView(ItemX item, int pos)
    {
		try {
			LayoutInflater vinf = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = vinf.inflate(R.layout.checkout_validate_pr_item_layout, null);
	    
			nvkTextView tvTitle = (nvkTextView) itemView.findViewById(R.id.tvTitle);
			nvkTextView tvPrice = (nvkTextView) itemView.findViewById(R.id.tvPrice);
			
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1.0)));
			
			tvTitle.SetHtmlText(item.Description + " x " + item.Title);
			
			try {
				// Price was written by FillProducts with String.valueOf, so it parses back. A
				// failure here only leaves the price blank, and the row is still added.
				tvPrice.SetHtmlText(String.format("%.2f", Float.parseFloat(item.Price)) + "\u20ac");
			} catch (Exception ignored) {} 

			if (pos == 0) itemView.setBackgroundColor(getResources().getColor(R.color.checkout_border));
			wrapperItems.addView(itemView);			
		} catch (Exception ex){
			ErrorHandler.PrintError(ex);
		}
    }
}
