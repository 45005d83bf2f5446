/*
 * Drives a checkout step where the user picks delivery, pickup point, document type, payment
 * method and payment bank, and, for quick orders, types personal, address and invoice details.
 * Every choice is kept in the static Checkout.orderAccountData, so the fragment binds both ways:
 * FillViews copies that shared object into the views, while ExtendedSpinner_SelectionChanged and
 * getSelectedOptions copy view state back into it. ManageViews must run first, because it looks up
 * every view from the inflated layout, builds the spinner items from the lists held in
 * GlobalStorage and sets which containers are shown. onCreateView and UpdatePage run ManageViews
 * then FillViews; onResume refills the views and onPause writes them back.
 */
package gr.cyravio.plus4u.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.dialogs.WebDialog;
import gr.cyravio.plus4u.objects.ExtendedSpinnerContent;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.structures.DeliveryOption;
import gr.cyravio.plus4u.structures.PickupPoint;
import gr.cyravio.plus4u.views.ExtendedSpinner;

import java.util.ArrayList;

public class CheckoutBasic extends Fragment
{
	/**
	 * Option values compared against an option's value string: a payment option equal to
	 * PAYMENT_OPTION_BANK shows the bank form, and a delivery option equal to DELIVERY_OPTION_SHOP
	 * skips the address fields in both getSelectedOptions and FillViews.
	 */
	public static String PAYMENT_OPTION_BANK = "2";
	public static String PAYMENT_OPTION_CARD = "0";
	public static String DELIVERY_OPTION_SHOP = "0";

	/**
	 * Root of the inflated layout; every findViewById in ManageViews goes through it, so
	 * ManageViews can only run after onCreateView has assigned it.
	 */
	private View view;
	private ExtendedSpinner spDelivery;
    private ExtendedSpinner spPickupPoint;
	private ExtendedSpinner spParastatiko;
	private ExtendedSpinner spPayment;
	private ExtendedSpinner spPaymentBank;
	private LinearLayout wrapperBank;
	private LinearLayout wrapperDelivery;
    private LinearLayout wrapperPickupPoint;
	private LinearLayout wrapperInvoice;
	private LinearLayout wrapperPersonal;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etEmail;
	private EditText etPhone;
	private EditText etAddress;
	private EditText etAddressNo;
	private EditText etCity;
	private EditText etTK;
	private EditText etComment;
	private EditText etCompany;
	private EditText etProfession;
	private EditText etInvoiceAddress;
	private EditText etAFM;
	private EditText etDoy;
	private EditText etInvoicePhone;
	private nvkTextView box_now_button;

	/**
	 * ManageViews has to come before FillViews, since FillViews reads the spinner and text fields
	 * that ManageViews assigns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.checkout_basic_layout, container, false);
		ManageViews();
		FillViews();
		return view;
	}

	/**
	 * Refills the views from the shared order data each time the fragment comes back, so the
	 * screen shows whatever that object now holds; the garbage collection request swallows any
	 * exception.
	 */
	@Override
	public void onResume()
	{
        super.onResume();
		FillViews();

		try
		{
			System.gc();
		} catch (Exception ex) {}
	}

	/**
	 * getSelectedOptions runs after super.onPause, so the typed text and spinner positions are
	 * saved into the shared order data before the user leaves this step.
	 */
	@Override
	public void onPause()
	{
		try
		{
			System.gc();
		} catch (Exception ex) {}

		super.onPause();
		getSelectedOptions();
	}

	@Override
	public void onDestroy()
	{
		try
		{
			System.gc();
		} catch (Exception ex) {}

		super.onDestroy();
	}

	/**
	 * Rebuilds the whole page, rerunning view lookup, spinner contents and visibility before
	 * refilling; the basket validation callback in ExtendedSpinner_SelectionChanged calls it after
	 * a delivery change.
	 */
	public void UpdatePage()
	{
		ManageViews();
		FillViews();
	}

	/**
	 * A single try wraps the whole setup, so the first exception stops every later step, for
	 * example leaving later spinners uninitialised, and is reported through
	 * ErrorHandler.PostError.
	 */
	private void ManageViews()
	{
		try
		{
			spDelivery = view.findViewById(R.id.spDelivery);

            spPickupPoint = view.findViewById(R.id.spPickupPoint);

			spParastatiko = view.findViewById(R.id.spParastatiko);

			spPayment = view.findViewById(R.id.spPayment);

			spPaymentBank = view.findViewById(R.id.accountscreen_bank_spinner);

			wrapperBank = view.findViewById(R.id.checkoutbasic_bank_form);

			wrapperDelivery = view.findViewById(R.id.checkoutbasic_delivery_container);

            wrapperPickupPoint = view.findViewById(R.id.checkoutbasic_pickup_points_container);

			wrapperInvoice = view.findViewById(R.id.checkoutbasic_invoice_container);

			wrapperPersonal = view.findViewById(R.id.checkout_basic_personal_container);

			etFirstName = view.findViewById(R.id.accountscreen_firstname);
			etLastName = view.findViewById(R.id.accountscreen_lastname);
			etEmail = view.findViewById(R.id.accountscreen_email);
			etPhone = view.findViewById(R.id.accountscreen_phone);
			etAddress = view.findViewById(R.id.accountaddress_address);
			etAddressNo = view.findViewById(R.id.accountaddress_addressno);
			etCity = view.findViewById(R.id.accountaddress_city);
			etTK = view.findViewById(R.id.accountaddress_tk);
			etComment = view.findViewById(R.id.accountaddress_comment);
			etCompany = view.findViewById(R.id.accountinvoice_company);
			etProfession = view.findViewById(R.id.accountinvoice_profession);
			etInvoiceAddress = view.findViewById(R.id.accountinvoice_address);
			etAFM = view.findViewById(R.id.accountinvoice_afm);
			etDoy = view.findViewById(R.id.accountinvoice_doy);
			etInvoicePhone = view.findViewById(R.id.accountinvoice_phone);
			box_now_button = view.findViewById(R.id.box_now_button);

			// Shared by all fifteen text fields: when an EditText loses focus it is passed to
			// GlobalStorage.FixViewText, and any exception from that is ignored.
			View.OnFocusChangeListener fixFocus = (v, hasFocus) ->
			{
				try
				{
					if (!hasFocus && v instanceof EditText)
						GlobalStorage.FixViewText((EditText) v);
				}
				catch (Exception ex) {}
			};

			etFirstName.setOnFocusChangeListener(fixFocus);
			etLastName.setOnFocusChangeListener(fixFocus);
			etEmail.setOnFocusChangeListener(fixFocus);
			etPhone.setOnFocusChangeListener(fixFocus);
			etAddress.setOnFocusChangeListener(fixFocus);
			etAddressNo.setOnFocusChangeListener(fixFocus);
			etCity.setOnFocusChangeListener(fixFocus);
			etTK.setOnFocusChangeListener(fixFocus);
			etComment.setOnFocusChangeListener(fixFocus);
			etCompany.setOnFocusChangeListener(fixFocus);
			etProfession.setOnFocusChangeListener(fixFocus);
			etInvoiceAddress.setOnFocusChangeListener(fixFocus);
			etAFM.setOnFocusChangeListener(fixFocus);
			etDoy.setOnFocusChangeListener(fixFocus);
			etInvoicePhone.setOnFocusChangeListener(fixFocus);

			// This line sits outside the inner try blocks, so a null Checkout.orderAccountData
			// throws here and the outer catch skips all spinner setup below.
			wrapperPersonal.setVisibility(Checkout.orderAccountData.isQuickOrder ? View.VISIBLE : View.GONE);
			// The address container shows only for a quick order whose delivery option is a
			// delivery and not box_now; for example isQuickOrder true, isDelivery true and box_now
			// false gives VISIBLE, while box_now true gives GONE.
			try { wrapperDelivery.setVisibility(Checkout.orderAccountData.isQuickOrder
					&& Checkout.orderAccountData.deliveryOption != null
                    && Checkout.orderAccountData.deliveryOption.isDelivery
					&& !Checkout.orderAccountData.deliveryOption.box_now ? View.VISIBLE : View.GONE); } catch (Exception ex) {}
            // The pickup container shows for any stored delivery option that is not a delivery.
            try { wrapperPickupPoint.setVisibility(Checkout.orderAccountData.deliveryOption != null
                    && !Checkout.orderAccountData.deliveryOption.isDelivery ? View.VISIBLE : View.GONE); } catch (Exception ex) {}
			try { wrapperInvoice.setVisibility(Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice ? View.VISIBLE : View.GONE); } catch (Exception ex) {}

			// Payment items are added in the same order as GlobalStorage.PaymentOptions, which
			// lets ExtendedSpinner_SelectionChanged and getSelectedOptions map a spinner position
			// straight back with get(SelectedPosition).
			ArrayList<ExtendedSpinnerContent> paymentsContents = new ArrayList<>();

			for (int i = 0; i < GlobalStorage.PaymentOptions.size(); i++)
			{
				ExtendedSpinnerContent esc = new ExtendedSpinnerContent();

				esc.Text = GlobalStorage.PaymentOptions.get(i).text;
				esc.Tag = GlobalStorage.PaymentOptions.get(i).value;

				paymentsContents.add(esc);
			}

			spPayment.Initialize(getActivity(), this, "", paymentsContents, false);

			ArrayList<ExtendedSpinnerContent> creditTypesContents = new ArrayList<>();

			for (int i = 0; i < GlobalStorage.CreditTypes.size(); i++)
			{
				ExtendedSpinnerContent esc = new ExtendedSpinnerContent();

				esc.Text = GlobalStorage.CreditTypes.get(i).text;
				esc.Tag = GlobalStorage.CreditTypes.get(i).value;

				creditTypesContents.add(esc);
			}

			// Bank items follow GlobalStorage.PaymentBanks order for the same position-to-index
			// mapping used in getSelectedOptions.
			ArrayList<ExtendedSpinnerContent> paymentBanksContents = new ArrayList<>();

			for (int i = 0; i < GlobalStorage.PaymentBanks.size(); i++)
			{
				ExtendedSpinnerContent esc = new ExtendedSpinnerContent();

				esc.Text = GlobalStorage.PaymentBanks.get(i).text;
				esc.Tag = GlobalStorage.PaymentBanks.get(i).value;

				paymentBanksContents.add(esc);
			}

			spPaymentBank.Initialize(getActivity(), this, "", paymentBanksContents, false);
			// Its items come from a string array; elsewhere position 1 is read as an invoice and
			// any other position as not an invoice.
			spParastatiko.Initialize(getActivity(), this, getString(R.string.checkout_step_basic_paras_label), R.array.parastatiko_type, false);

			// Delivery items keep the option's index and parse its value with Integer.valueOf; a
			// non-numeric value throws NumberFormatException, which the outer catch reports,
			// skipping everything after it.
			ArrayList<ExtendedSpinnerContent> deliveryContents = new ArrayList<>();

			for (int i = 0; i < GlobalStorage.DeliveryOptions.size(); i++)
			{
				DeliveryOption dOption = GlobalStorage.DeliveryOptions.get(i);
				ExtendedSpinnerContent esc = new ExtendedSpinnerContent();

				esc.Text = dOption.text;
				esc.booleanValue1 = dOption.isDelivery;
				esc.intValue1 = dOption.index;
				esc.intValue2 = Integer.valueOf(dOption.value);

				deliveryContents.add(esc);
			}

			spDelivery.Initialize(getActivity(), this, "", deliveryContents, false);

            // Each pickup item carries its PickupPoint object, so the selection handler reads the
            // chosen point back from the item instead of from a list index.
            ArrayList<ExtendedSpinnerContent> pickupContents = new ArrayList<>();

            for (PickupPoint pOption : GlobalStorage.pickup_points)
            {
                ExtendedSpinnerContent esc = new ExtendedSpinnerContent();

                esc.Text = pOption.title;
                esc.object = pOption;

                pickupContents.add(esc);
            }

            spPickupPoint.Initialize(getActivity(), this, "", pickupContents, false);

			((nvkTextView) view.findViewById(R.id.tvBasicTitle))
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            ((nvkTextView) view.findViewById(R.id.tvSelectPaymTitle))
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            ((nvkTextView) view.findViewById(R.id.tvSelectDelivTitle))
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            ((nvkTextView) view.findViewById(R.id.tvSelectParasTitle))
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            // Sizes are in pixels: TEXT_SIZE_SMALL is scaled by 1.4 on tablets and truncated to
            // int, so 20 px becomes 28 px on a tablet and stays 20 px otherwise.
            spParastatiko.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            spPayment.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            spDelivery.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            spPickupPoint.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
            spPaymentBank.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1.0)));
		}
		catch (Exception ex)
		{
			ErrorHandler.PostError(ex);
		}
	}

	/**
	 * Called back by the spinners, which were initialised with this fragment, and dispatches on
	 * view id; each branch writes into the shared order data only when that object exists.
	 */
	public void ExtendedSpinner_SelectionChanged(ExtendedSpinner spinner)
	{
		if (spinner.getId() == spDelivery.getId())
		{
			if (Checkout.orderAccountData != null)
			{
				// The spinner position indexes GlobalStorage.DeliveryOptions directly because
				// ManageViews added the delivery items in that list's order.
				Checkout.orderAccountData.deliveryOption = GlobalStorage.DeliveryOptions.get(spinner.SelectedPosition);
				wrapperDelivery.setVisibility(Checkout.orderAccountData.isQuickOrder
						&& Checkout.orderAccountData.deliveryOption != null
                        && Checkout.orderAccountData.deliveryOption.isDelivery
						&& !Checkout.orderAccountData.deliveryOption.box_now ? View.VISIBLE : View.GONE);
                try
                {
                    wrapperPickupPoint.setVisibility(Checkout.orderAccountData.deliveryOption != null
                            && !Checkout.orderAccountData.deliveryOption.isDelivery
                            && !Checkout.orderAccountData.deliveryOption.box_now ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {}

				// The locker button shows only for box_now options, which also hide both the
				// address and pickup containers above.
				box_now_button.setVisibility(Checkout.orderAccountData.deliveryOption != null
						&& Checkout.orderAccountData.deliveryOption.box_now ? View.VISIBLE : View.GONE);
				// When a basket instance exists, basket products are revalidated; the callback
				// first saves the fields and then rebuilds the page, and that order matters
				// because UpdatePage's FillViews overwrites the text fields from the shared data.
				if(null != Basket.instance)
					Basket.instance.validateBasketProducts(0, () ->
					{
						getSelectedOptions();
						UpdatePage();
					}, true);
			}
		}
		else if (spinner.getId() == spPayment.getId())
		{
			if (Checkout.orderAccountData != null)
			{
				Checkout.orderAccountData.paymentOption = GlobalStorage.PaymentOptions.get(spinner.SelectedPosition);
				// The bank form shows only when the chosen payment option's value equals
				// PAYMENT_OPTION_BANK.
				wrapperBank.setVisibility(Checkout.orderAccountData.paymentOption.value.equals(PAYMENT_OPTION_BANK) ? View.VISIBLE : View.GONE);
			}
		}
		else if (spinner.getId() == spParastatiko.getId())
		{
			if (Checkout.orderAccountData != null)
			{
				// Position 1 means an invoice; any other position clears isInvoice, and the
				// invoice container then shows only for quick orders.
				Checkout.orderAccountData.isInvoice = (spinner.SelectedPosition == 1);
				wrapperInvoice.setVisibility(Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice ? View.VISIBLE : View.GONE);
			}

		}
		else if (spinner.getId() == spPickupPoint.getId())
        {
            if (Checkout.orderAccountData != null)
            {
                Checkout.orderAccountData.pickup_point = (PickupPoint) spinner.SelectedItem.object;
            }
        }
	}

	/**
	 * Copies view state into the shared order data in this order: personal fields, document type,
	 * payment, bank, address, invoice. Every exception is swallowed, so a failure partway leaves
	 * the earlier values written and the later ones untouched.
	 */
	public void getSelectedOptions()
	{
		try
		{
			if (Checkout.orderAccountData == null)
			{
				return;
			}

			if (Checkout.orderAccountData.isQuickOrder)
			{
				Checkout.orderAccountData.firstName = etFirstName.getText().toString();
				Checkout.orderAccountData.lastName = etLastName.getText().toString();
				Checkout.orderAccountData.email = etEmail.getText().toString();
				Checkout.orderAccountData.phone = etPhone.getText().toString();
			}

			Checkout.orderAccountData.isInvoice = (spParastatiko.SelectedPosition == 1);

			// Cleared first, so a position the lookup rejects leaves paymentOption null rather
			// than keeping an earlier choice.
			Checkout.orderAccountData.paymentOption = null;

			try
			{
				Checkout.orderAccountData.paymentOption = GlobalStorage.PaymentOptions.get(spPayment.SelectedPosition);
			}
			catch (Exception e)
			{
			}

			// The bank is read only when a payment option exists; an out-of-range bank position
			// sets it to null, while with no payment option the stored bank is left as it was.
			if (Checkout.orderAccountData.paymentOption != null)
			{
				try
				{
					Checkout.orderAccountData.paymentBank = GlobalStorage.PaymentBanks.get(spPaymentBank.SelectedPosition);
				}
				catch (Exception ex)
				{
					Checkout.orderAccountData.paymentBank = null;
				}
			}

			// Uses the same condition as the address block in FillViews, so address text is saved
			// to and restored from the first entry of addresses under identical rules; an empty
			// addresses list throws here and the invoice copy below is skipped.
			if (Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.deliveryOption != null && !Checkout.orderAccountData.deliveryOption.value.equals(DELIVERY_OPTION_SHOP)
					&& !Checkout.orderAccountData.deliveryOption.box_now)
			{
				Checkout.orderAccountData.addresses.get(0).address = etAddress.getText().toString();
				Checkout.orderAccountData.addresses.get(0).addressno = etAddressNo.getText().toString();
				Checkout.orderAccountData.addresses.get(0).city = etCity.getText().toString();
				Checkout.orderAccountData.addresses.get(0).tk = etTK.getText().toString();
				Checkout.orderAccountData.addresses.get(0).comment = etComment.getText().toString();
			}

			// Invoice text goes into the first entry of invoices only for quick orders that chose
			// an invoice, matching the visibility rule for the invoice container.
			if (Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice)
			{
				Checkout.orderAccountData.invoices.get(0).company = etCompany.getText().toString();
				Checkout.orderAccountData.invoices.get(0).address = etInvoiceAddress.getText().toString();
				Checkout.orderAccountData.invoices.get(0).profession = etProfession.getText().toString();
				Checkout.orderAccountData.invoices.get(0).afm = etAFM.getText().toString();
				Checkout.orderAccountData.invoices.get(0).doy = etDoy.getText().toString();
				Checkout.orderAccountData.invoices.get(0).phone = etInvoicePhone.getText().toString();
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Spinners are moved only when their position differs from the stored index, and a null choice
	 * shows a prompt text instead of a selection.
	 */
	public void FillViews()
	{
		try
		{
			if (Checkout.orderAccountData != null)
			{
				if (Checkout.orderAccountData.deliveryOption != null)
				{
					// The stored index doubles as the spinner position, matching the order in
					// which ManageViews added the delivery items.
					if (spDelivery.SelectedPosition != Checkout.orderAccountData.deliveryOption.index)
					{
						spDelivery.SetSelectedPosition(Checkout.orderAccountData.deliveryOption.index);
					}
				}
				else
				{
					spDelivery.setText(R.string.accountscreen_select_delivery_option);
				}

                if (Checkout.orderAccountData.pickup_point != null)
                {
                    if (spPickupPoint.SelectedPosition != Checkout.orderAccountData.pickup_point.index)
                    {
                        spPickupPoint.SetSelectedPosition(Checkout.orderAccountData.pickup_point.index);
                    }
                }
                else
                {
                    // With no stored pickup point, the first pickup item is selected.
                    spPickupPoint.SetSelectedPosition(0);
                }

				if (Checkout.orderAccountData.paymentOption != null)
				{
					if (spPayment.SelectedPosition != Checkout.orderAccountData.paymentOption.index)
					{
						spPayment.SetSelectedPosition(Checkout.orderAccountData.paymentOption.index);
					}
				}
				else
				{
					spPayment.setText(R.string.accountscreen_select_payment_option);
				}

				if (Checkout.orderAccountData.paymentBank != null)
				{
					if (spPaymentBank.SelectedPosition != Checkout.orderAccountData.paymentBank.index)
					{
						spPaymentBank.SetSelectedPosition(Checkout.orderAccountData.paymentBank.index);
					}
				}
				else
				{
					spPaymentBank.setText(R.string.accountscreen_select_payment_bank);
				}

				// The document type spinner is synced with isInvoice whether or not a payment bank
				// is set.
				if (Checkout.orderAccountData != null)
				{
					// isInvoice true maps to position 1 and false to 0, the inverse of the read in
					// getSelectedOptions.
					if (spParastatiko.SelectedPosition != (Checkout.orderAccountData.isInvoice ? 1 : 0))
					{
						spParastatiko.SetSelectedPosition(Checkout.orderAccountData.isInvoice ? 1 : 0);
					}
				}

				// Each setText has its own try, so one failing field does not stop the others from
				// being filled.
				if (Checkout.orderAccountData.isQuickOrder)
				{
					try
					{
						etFirstName.setText(Checkout.orderAccountData.firstName);
					}
					catch (Exception ex) {}

					try
					{
						etLastName.setText(Checkout.orderAccountData.lastName);
					}
					catch (Exception ex) {}

					try
					{
						etEmail.setText(Checkout.orderAccountData.email);
					}
					catch (Exception ex) {}

					try
					{
						etPhone.setText(Checkout.orderAccountData.phone);
					}
					catch (Exception ex) {}
				}

				if (Checkout.orderAccountData.paymentOption != null)
				{
					Checkout.orderAccountData.paymentOption.value.equals(PAYMENT_OPTION_CARD);
				}

				// Same condition as the address copy in getSelectedOptions, so the address fields
				// are filled only when they would also be saved.
				if (Checkout.orderAccountData.deliveryOption != null && Checkout.orderAccountData.isQuickOrder &&
						!Checkout.orderAccountData.deliveryOption.value.equals(DELIVERY_OPTION_SHOP)
						&& !Checkout.orderAccountData.deliveryOption.box_now)
				{
					try
					{
						etAddress.setText(Checkout.orderAccountData.addresses.get(0).address);
					}
					catch (Exception ex) {}

					try
					{
						etAddressNo.setText(Checkout.orderAccountData.addresses.get(0).addressno);
					}
					catch (Exception ex) {}

					try
					{
						etCity.setText(Checkout.orderAccountData.addresses.get(0).city);
					}
					catch (Exception ex) {}

					try
					{
						etTK.setText(Checkout.orderAccountData.addresses.get(0).tk);
					}
					catch (Exception ex) {}

					try
					{
						etComment.setText(Checkout.orderAccountData.addresses.get(0).comment);
					}
					catch (Exception ex) {}
				}

				if (Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice)
				{
					try
					{
						etCompany.setText(Checkout.orderAccountData.invoices.get(0).company);
					}
					catch (Exception ex) {}

					try
					{
						etProfession.setText(Checkout.orderAccountData.invoices.get(0).profession);
					}
					catch (Exception ex) {}

					try
					{
						etInvoiceAddress.setText(Checkout.orderAccountData.invoices.get(0).address);
					}
					catch (Exception ex) {}

					try
					{
						etAFM.setText(Checkout.orderAccountData.invoices.get(0).afm);
					}
					catch (Exception ex) {}

					try
					{
						etDoy.setText(Checkout.orderAccountData.invoices.get(0).doy);
					}
					catch (Exception ex) {}

					try
					{
						etInvoicePhone.setText(Checkout.orderAccountData.invoices.get(0).phone);
					}
					catch (Exception ex) {}
				}
			}
			else
			{
				// Without shared order data, every spinner shows its prompt text.
				spDelivery.setText(R.string.accountscreen_select_delivery_option);
				spPickupPoint.setText(R.string.accountscreen_select_pickup_point);
				spPayment.setText(R.string.accountscreen_select_payment_option);
				spPaymentBank.setText(R.string.accountscreen_select_payment_bank);
			}

			// The locker button shows only for a box_now delivery option.
			box_now_button.setVisibility(Checkout.orderAccountData.deliveryOption == null || !Checkout.orderAccountData.deliveryOption.box_now ? View.GONE : View.VISIBLE);
			// Shows Checkout.box_now_locker_message when it is non-empty, otherwise the default
			// prompt to select a locker.
			box_now_button.setText(Strings.isEmptyOrNull(Checkout.box_now_locker_message) ?
					getString(R.string.accountscreen_box_now_select_locker) : Strings.NullToEmpty(Checkout.box_now_locker_message));
			// A click opens a WebDialog on the lockers page.
			box_now_button.setOnClickListener(view -> new WebDialog(getActivity(), false, true)
					.ShowUrl("https://www.shop.example/android/box_now_lockers.php"));
		}
		catch (Exception ex)
		{
			ErrorHandler.PostError(ex);
		}
	}
}
