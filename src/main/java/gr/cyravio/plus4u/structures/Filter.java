package gr.cyravio.plus4u.structures;

import java.io.Serializable;

/***
 * Ένα φίλτρο μιας ομάδας φίλτρων (FilterGroup)
 */
public class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The row text (HTML).
	 */
	private String filterName;
	/**
	 * The value sent in the list URL when the filter is checked.
	 */
	private String filterKey;
	private boolean filterIsChecked = false;

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String value) {
		filterName = value;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(String value) {
		filterKey = value;
	}

	public boolean getFilterIsChecked() {
		return filterIsChecked;
	}

	public void setFilterIsChecked(boolean value) {
		filterIsChecked = value;
	}

	public void switchCheck() {
		filterIsChecked = !filterIsChecked;
	}
}
