/*
 * Serializable list of Category entries that declares only a serialVersionUID.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class CatItems extends ArrayList<Category> implements Serializable {
	private static final long serialVersionUID = 1L;
}
