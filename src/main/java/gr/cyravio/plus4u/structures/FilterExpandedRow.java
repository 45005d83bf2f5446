/*
 * Row of a flattened filter list, holding a filter's title, key and string, its checked state and
 * the category it falls under. A row can also stand for a category heading, marked by isCategory,
 * and every accessor simply reads or writes its field.
 */
package gr.cyravio.plus4u.structures;

public class FilterExpandedRow {
	private String filterTitle;
	private String filterKey;
	private String filterString;
	/**
	 * Primitive, so the row starts unchecked.
	 */
	private boolean isChecked;
	private String underCategory;
	/**
	 * Boxed Boolean starting false; setIsCategory accepts null, and isCategory() then returns
	 * null, which throws NullPointerException if unboxed in a condition.
	 */
	private Boolean isCategory = false;

	// Getters and Setters

	public String getFilterTitle() {
		return filterTitle;
	}

	public void setFilterTitle(String value) {
		filterTitle = value;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(String value) {
		filterKey = value;
	}

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String value) {
		filterString = value;
	}

	public Boolean isCategory() {
		return isCategory;
	}

	public void setIsCategory(Boolean value) {
		isCategory = value;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean value) {
		isChecked = value;
	}

	public String getUnderCategory() {
		return underCategory;
	}

	public void setUnderCategory(String value) {
		this.underCategory = value;
	}
}
