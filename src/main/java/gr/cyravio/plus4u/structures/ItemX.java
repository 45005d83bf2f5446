/*
 * Serializable product detail record with public fields. It holds text values for price, rating,
 * availability and description; lists of image URLs, their dates and user comments; related items;
 * and combo options. Serializing an item also serializes each AlsoItems entry, each a full ItemX
 * with its own lists.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemX implements Serializable {
	private static final long serialVersionUID = -5789113233485659068L;

	public String Id;
	public String Category;
	public String Subcat2;
	public String RatingImage;
	public String Availability;
	public String AvailabilityImage;
	public String Title;
	public String Price;
	public String PriceOld;
	public String Discount;
	public String Description;
	public String RatingCount;
	public String RatingNumber;
	public boolean WarrantyBanner;
	public String Developer;
	/**
	 * The four image lists start empty, and nothing here keeps their lengths in step.
	 */
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public ArrayList<String> imageUrlsDates = new ArrayList<String>();
	public ArrayList<String> imageBigUrls = new ArrayList<String>();
	public ArrayList<String> imageBigUrlsDates = new ArrayList<String>();
	public ArrayList<String> userComments = new ArrayList<String>();
	/**
	 * Each related item is a full ItemX and can hold its own AlsoItems.
	 */
	public ArrayList<ItemX> AlsoItems = new ArrayList<ItemX>();
	public String UserRatingHeader;
	/**
	 * Boxed Integer that stays null until assigned.
	 */
	public Integer imageCount;
	public String subcode;
	public String supercode;
	public boolean isSupercode;
	public String supercodeList;
	public String comboTitle;
	/**
	 * Starts null, unlike the list fields above that start empty; iterating it before assignment
	 * throws NullPointerException.
	 */
	public List<ComboItem> comboList;

	/**
	 * This is an inner (non-static) class, so each ComboItem needs an enclosing ItemX to
	 * construct. It is Serializable, so an ItemX with a non-empty comboList can be serialized.
	 */
	public class ComboItem implements Serializable {
		public String id;
		public String text;
		public boolean isAvailable = false;
	}
}
