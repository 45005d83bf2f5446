/*
 * A serializable list of WizardListItem entries that adds no behaviour.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class WizardListItems extends ArrayList<WizardListItem> {

	private static final long serialVersionUID = 1L;

}
