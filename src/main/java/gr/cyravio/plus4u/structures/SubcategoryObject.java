/*
 * Holds a subcategory's name and image and its child Category list, which starts empty.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class SubcategoryObject {

	public String subCatName;
	public String subCatImage;
	public ArrayList<Category> subcats = new ArrayList<Category>();
}
