package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

/***
 * Λίστα με ειδοποίηση αποστολής στοιχείων
 */
public class NewsletterObject {
	/**
	 * Text fields start empty rather than null, and Categories starts as an empty list.
	 */
	public String Id = "";
	public String Title = "";
	public String OfferCode = "";
	public String ExpireDate = "";
	public String ExpireLong = "";
	public ArrayList<NewsletterCategoryObject> Categories = new ArrayList<NewsletterCategoryObject>();
}
