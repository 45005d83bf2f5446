/*
 * A serializable list of Wizard objects that adds nothing to ArrayList.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class Wizards extends ArrayList<Wizard> {

	private static final long serialVersionUID = 1L;

}
