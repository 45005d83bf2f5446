/*
 * Serializable summary row for a product list. It holds title, category, codes, availability,
 * prices and image URLs with a date as public fields; all are null by default except isSupercode,
 * which is false.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;

public class ListItem implements Serializable {
	private static final long serialVersionUID = 1776387545128086084L;
	public String RatingImage;
	public String title;
	public String category;
	public String subCat2;
	public String subcode;
	public String supercodeList;
	public boolean isSupercode;
	public String availability;
	public String id;
	public String price;
	public String priceOld;
	public String image;
	public String normalImage;
	public String imageDate;
	public String developer;
}
