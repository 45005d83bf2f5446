/*
 * Serializable list of FilterExpandedRow entries that declares only a serialVersionUID.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterExpandedBundle extends ArrayList<FilterExpandedRow>
		implements Serializable {
	private static final long serialVersionUID = 1L;
}
