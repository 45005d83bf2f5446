/*
 * Category or subcategory record with public String fields, all null by default. The isDummy flag
 * separates filler entries from real ones, and the constructor chosen decides its value.
 */
package gr.cyravio.plus4u.structures;

public class Category {
	public String catName;
	public String icon;
	public String cat;
	public String subCat;
	public String subcats;
	public String sublinks;
	public String subCatImg;
	public String subCatName;
	public String subtitle;
	public String hn;
	public String hs;
	public String hp;
	public String hpdate;
	public String linkId;
	public boolean isDummy = false;

	public String subCatImgDate;
	public String groupName;

	/**
	 * Κατηγορίες, υποκατηγορίες
	 */
	public Category() {
		this.isDummy = false;
	}

	/**
	 * Κατηγορίες, υποκατηγορίες
	 * 
	 * @param isFiller
	 *            add filler item
	 */
	public Category(boolean isFiller) {
		// Passing true creates a filler entry; the no-argument constructor always leaves isDummy
		// false.
		this.isDummy = isFiller;
	}
}
