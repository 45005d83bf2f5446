/*
 * Serializable list of CrazyItem entries that adds only a serialVersionUID.
 */
package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class CrazyStuff extends ArrayList<CrazyItem> implements Serializable {
	private static final long serialVersionUID = -5116011949177678640L;
}
