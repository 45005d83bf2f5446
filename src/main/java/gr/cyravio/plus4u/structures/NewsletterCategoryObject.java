package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

/**
 * Newsletter category holding a header image and its items. The constructor creates the item list
 * empty, and isExpanded starts false.
 */
public class NewsletterCategoryObject {
	public String HeaderImage;
	public ArrayList<NewsletterItemObject> Items;
	public boolean isExpanded = false;

	/**
	 * Height fields start at 0, and nothing here updates them.
	 */
	public int TallestImageHeight = 0;
	public int TallestTextHeight = 0;
	public int TallestHeight = 0;

	public NewsletterCategoryObject() {
		Items = new ArrayList<NewsletterItemObject>();
	};
}
