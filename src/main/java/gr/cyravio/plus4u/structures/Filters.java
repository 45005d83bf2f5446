/*
 * Ordered list of FilterGroup entries; it is serializable through ArrayList and declares only a
 * serialVersionUID.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class Filters extends ArrayList<FilterGroup> {
	private static final long serialVersionUID = 1L;
}
