/*
 * Bean for an offer item. It holds an id, a title, availability, three Float prices, an offer
 * image URL with its date, and UI state: whether the image has loaded, the Drawable itself and the
 * View it is assigned to. Each field is private, and its getter and setter store and return the
 * value with no checks or copies.
 */
package gr.cyravio.plus4u.structures;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CrazyItem {
	private String id;

	public String getId() {
		return id;
	};

	public void setId(String value) {
		this.id = value;
	};

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	/**
	 * Boxed Float, so it stays null until set; unboxing an unset price to float throws
	 * NullPointerException, and the same holds for priceOld and priceCrazy.
	 */
	private Float price;

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float value) {
		price = value;
	}

	private Float priceOld;

	public Float getPriceOld() {
		return priceOld;
	}

	public void setPriceOld(Float value) {
		priceOld = value;
	}

	private String offerImage;

	public String getOfferImage() {
		return offerImage;
	}

	public void setOfferImage(String value) {
		offerImage = value;
	}

	private Float priceCrazy;

	public Float getPriceCrazy() {
		return priceCrazy;
	}

	public void setPriceCrazy(Float value) {
		priceCrazy = value;
	}

	/**
	 * Starts false and changes only through setIsImageLoaded, so the item itself never learns when
	 * a load finishes.
	 */
	private boolean isImageLoaded = false;

	public boolean getIsImageLoaded() {
		return isImageLoaded;
	}

	public void setIsImageLoaded(boolean value) {
		isImageLoaded = value;
	}

	private Drawable imageOffer;

	public Drawable getImageOffer() {
		return imageOffer;
	}

	public void setImageOffer(Drawable value) {
		imageOffer = value;
	}

	/**
	 * Holds a direct View reference, which stays reachable through this item until set to null.
	 */
	private View assignedImageView;

	public View getAssignedImageView() {
		return assignedImageView;
	}

	public void setAssignedImageView(View value) {
		assignedImageView = value;
	}

	private String offerImageDate;

	public String getOfferImageDate() {
		return offerImageDate;
	}

	/**
	 * Writes offerImageDate even though its name reads setImageOfferDate; it pairs with
	 * getOfferImageDate.
	 */
	public void setImageOfferDate(String value) {
		offerImageDate = value;
	}

	private String availability;

	/**
	 * @return the availability
	 */
	public String getAvailability() {
		return availability;
	}

	/**
	 * @param availability
	 *            the availability to set
	 */
	public void setAvailability(String availability) {
		this.availability = availability;
	}
}
