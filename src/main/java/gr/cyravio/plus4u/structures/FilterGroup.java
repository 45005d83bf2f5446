/*
 * Group of filters under one key that converts their checked state to and from URL query text. The
 * group's own isChecked flag starts true, and while it is true, returnSelectedFilters returns an
 * empty string. SetCheckedByUrl clears that flag when it finds a matching child, after which the
 * checked children are written back as one parameter. Children keep insertion order in a private
 * list and are reached by index.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;

/***
 * Ομάδα φίλτρων της Φιλτρογραμμής
 */
public class FilterGroup implements Serializable {
	private static final long serialVersionUID = 5359739704367312192L;
	private String filterTitle;
	private String filterKey;
	private boolean isChecked = true;

	private ArrayList<Filter> childFilters = new ArrayList<Filter>();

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

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean value) {
		isChecked = value;
	}

	// Methods

	/**
	 * Προσθήκη φίλτρου
	 */
	public void addFilter(Filter value) {
		// Accepts duplicates and null; a null child makes the later loops throw.
		childFilters.add(value);
	}

	/**
	 * Επιστρέφει το φίλτρο της δοσμένης θέσης
	 */
	public Filter getFilter(int value) {
		// Throws IndexOutOfBoundsException outside 0 to filterCount() - 1.
		return childFilters.get(value);
	}

	/**
	 * Πλήθος φίλτρων
	 */
	public int filterCount() {
		return childFilters.size();
	}

	/**
	 * Αποεπιλογή όλων των φίλτρων
	 */
	public void uncheckFilters() {
		// Clears only the children; the group's own isChecked flag is left as it is.
		for (int i = 0; i < childFilters.size(); i++)
			childFilters.get(i).setFilterIsChecked(false);
	}

	/**
	 * Ορισμός του φίλτρου από το Url
	 */
	public void SetCheckedByUrl(String value) {
		try {
			// Example: with value "a=1&fid-7=12", filterKey "fid-7" and a child keyed "12", the
			// group is unchecked and that child checked. Only parts starting with "fid-" are
			// examined, so a group whose key lacks that prefix never matches.
			String[] parts = value.split("&");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("fid-")) {
					String[] subparts = parts[i].split("=");

					// The length check skips parts such as "fid-7" or "fid-7=1=2".
					if (subparts.length == 2 && subparts[0].equals(filterKey)) {
						for (int j = 0; j < childFilters.size(); j++) {
							if (childFilters.get(j).getFilterKey()
									.equals(subparts[1])) {
								// Other children keep their state. The method stops at the first
								// match, and any exception, such as one from a null value or child
								// key, is swallowed and leaves the state partly set.
								setChecked(false); // Unselect All
								childFilters.get(j).setFilterIsChecked(true);
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Λήψη σχετικού με το φίλτρο url.
	 */
	public String returnSelectedFilters() {
		// Example: key "fid-7" with children "12" and "15" checked gives "&fid-7=12|15"; with no
		// child checked the result is "".
		if (!isChecked) {
			String value = "";
			for (int i = 0; i < filterCount(); i++) {
				if (childFilters.get(i).getFilterIsChecked()) {
					// The first selected child adds the "&key=" prefix, and each later one adds a
					// "|" separator.
					if (!value.equals(""))
						value += "|";
					else
						value += "&" + getFilterKey() + "=";
					value += childFilters.get(i).getFilterKey();
				}
			}
			return value;
		}
		return "";
	}
}
