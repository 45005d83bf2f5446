/*
 * Holds app-wide static state: tablet scaling factors, option lists used at checkout, millisecond
 * constants and per-screen caching intervals, list item sizes and an optional metrics callback.
 * Each lookup method scans one list from the start and returns the first entry whose key equals
 * the argument. When there is no match, or the list is still null, it returns null instead,
 * because any exception is swallowed. FixViewText cleans the text held in an EditText.
 */
package gr.cyravio.plus4u.statics;

import android.widget.EditText;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.Area;
import gr.cyravio.plus4u.structures.CardDose;
import gr.cyravio.plus4u.structures.CreditType;
import gr.cyravio.plus4u.structures.DeliveryOption;
import gr.cyravio.plus4u.structures.PaymentBank;
import gr.cyravio.plus4u.structures.PaymentOption;
import gr.cyravio.plus4u.structures.PickupPoint;
import gr.cyravio.plus4u.structures.PushCategoryObject;

import java.util.ArrayList;

public class GlobalStorage {
	public static final float TABLET_IMAGE_SIZE_FACTOR = 2f;
	public static final float TABLET_TEXT_TITLE_FACTOR = 1.3f;
	public static final float TABLET_TEXT_PRICE_FACTOR = 1.5f;
	public static final float TABLET_TEXT_CODE_FACTOR = 1.5f;
	public static final float TABLET_TEXT_QUANTITY_FACTOR = 1.5f;
	public static final float TABLET_TEXT_CATEGORY_FACTOR = 1.3f;
	public static final float TABLET_TEXT_AVAILABILITY_FACTOR = 1.3f;

	public static ArrayList<PushCategoryObject> pushCategories = new ArrayList<PushCategoryObject>();
	
	/**
	 * These lists start out null, unlike pushCategories and pickup_points, so their lookups return
	 * null until something assigns them.
	 */
	public static ArrayList<DeliveryOption> DeliveryOptions;
	public static ArrayList<PickupPoint> pickup_points = new ArrayList<PickupPoint>();
	public static ArrayList<PaymentOption> PaymentOptions;
	public static ArrayList<PaymentBank> PaymentBanks;
	public static ArrayList<CreditType> CreditTypes;
	public static ArrayList<CardDose> CardDoses;
	public static ArrayList<Area> Areas;

	//minutes and hours to milliseconds for convenience
	public static final long msec30mins = 1000L*60L*30L;
	public static final long msec15mins = 1000L*60L*15L;
	public static final long msecOneHour = 1000L*60L*60L;
	public static final long msecTwoHours = 1000L*60L*60L*2L;
	public static final long msecThreeHours = 1000L*60L*60L*3L;
	public static final long msecFourHours = 1000L*60L*60L*4L;
	public static final long msecFiveHours = 1000L*60L*60L*5L;
	public static final long msecSixHours = 1000L*60L*60L*6L;
	public static final long msecTwelveHours = 1000L*60L*60L*12L;
	public static final long msecOneDay = 1000L*60L*60L*24L;
	public static final long msecTwoDays = 1000L*60L*60L*24L*2L;
	/**
	 * The L suffixes keep the arithmetic in long: a month is 1000*60*60*24*30 = 2,592,000,000 ms,
	 * which is above the int maximum of 2,147,483,647.
	 */
	public static final long msecOneMonth = 1000L*60L*60L*24L*30L;

	//screen caching intervals
	public static final long lastModified_MainScreen = msec15mins;
	public static final long lastModified_SubcategoryScreen = msecOneDay;
	public static final long lastModified_ItemsListScreen = msecOneHour;
	public static final long lastModified_ShowcaseScreen = msecOneHour;
	public static final long lastModified_DetailedItemXScreen = msecOneHour;

	public static final long lastModified_CrazyScreen = msecOneHour;
	public static final long lastModified_NewsLetterScreen = msecOneHour;
	public static final long lastModified_Points = msecTwoDays;
	public static final long lastModified_WizardScreen = msecOneDay;
	
	/**
	 * Both heights stay 0 until something assigns them, so GetListItemHeight returns 0 before
	 * then.
	 */
	public static int LIST_ITEM_HEIGHT_PORTRAIT = 0;
	public static int LIST_ITEM_HEIGHT_LANDSCAPE = 0;

	/**
	 * Chooses by Metrics.isPortrait at the moment of the call, so the result follows the current
	 * orientation.
	 */
	public static int GetListItemHeight() {
		return Metrics.isPortrait ? LIST_ITEM_HEIGHT_PORTRAIT : LIST_ITEM_HEIGHT_LANDSCAPE;
	}

	public static int LIST_ITEM_IMAGE_SIZE = 0;

	public static Runnable EXTRA_METRICS_RUNNABLE = null;

	public static void RunExtraMetricsRunnable() {
		// Reading the field once into a local means a reassignment to null between the check and
		// the call cannot cause a NullPointerException.
		Runnable runnable = EXTRA_METRICS_RUNNABLE;
		if(runnable != null) {
			try {
				runnable.run();
			} catch (Exception e) {
				// A failing callback is logged and not rethrown, so callers keep running.
				ErrorHandler.PrintError(e);
			}
		}
	}

	/**
	 * A null argument never matches, because equals(null) is false. An entry whose value field is
	 * null throws inside the loop, so the method returns null even if a later entry would match.
	 */
	public static DeliveryOption getDeliveryOptionByValue(String value) {
		try {
			for(int i = 0; i < DeliveryOptions.size(); i++) {
				if(DeliveryOptions.get(i).value.equals(value))
					return DeliveryOptions.get(i);
			}
		} catch (Exception e) {}
		return null;
	}

	public static PickupPoint getPickupPointByValue(String value) {
		try {
			for(int i = 0; i < pickup_points.size(); i++) {
				// Pickup points are matched on their id field, while the other lookups use value.
				if(pickup_points.get(i).id.equals(value))
					return pickup_points.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static PaymentOption getPaymentOptionByValue(String value) {
		try {
			for(int i = 0; i < PaymentOptions.size(); i++) {
				if(PaymentOptions.get(i).value.equals(value))
					return PaymentOptions.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static PaymentBank getPaymentBankByValue(String value) {
		try {
			for(int i = 0; i < PaymentBanks.size(); i++) {
				if(PaymentBanks.get(i).value.equals(value))
					return PaymentBanks.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static CreditType getCreditTypeByValue(String value) {
		try {
			for(int i = 0; i < CreditTypes.size(); i++) {
				if(CreditTypes.get(i).value.equals(value))
					return CreditTypes.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Works like the other lookups: a linear scan on value, with null for no match, a null list or
	 * any exception.
	 */
	public static CardDose getCardDosesByValue(String value) {
		try {
			for(int i = 0; i < CardDoses.size(); i++) {
				if(CardDoses.get(i).value.equals(value))
					return CardDoses.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static Area getAreaByValue(String value) {
		try {
			for(int i = 0; i < Areas.size(); i++) {
				if(Areas.get(i).value.equals(value))
					return Areas.get(i);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static void FixViewText(EditText et) {
		try {
			// Replaces the whole text with the ReplaceInvalidSymbols result. A null EditText or
			// any failure is ignored and the text stays as it was.
			et.setText(Strings.ReplaceInvalidSymbols(et.getText().toString()));
		} catch (Exception e) {}
	}
}
