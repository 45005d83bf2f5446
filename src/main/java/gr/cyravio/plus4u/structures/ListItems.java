package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

/**
 * List of ListItem rows that declares only a serialVersionUID.
 */
public class ListItems extends ArrayList<ListItem> {
	private static final long serialVersionUID = 1L;
}
