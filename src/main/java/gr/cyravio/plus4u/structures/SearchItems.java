/*
 * A serializable list type for SearchResult entries that adds no behaviour.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class SearchItems extends ArrayList<SearchResult> {

	private static final long serialVersionUID = 1L;

}
