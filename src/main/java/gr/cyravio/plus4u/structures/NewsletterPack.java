package gr.cyravio.plus4u.structures;

import java.io.Serializable;
import java.util.ArrayList;

/***
 * Κλάση λίστας με ειδοποίηση αποστολής στοιχείων
 */
public class NewsletterPack extends ArrayList<NewsletterItem> implements
		Serializable {
	/**
	 * NewsletterItem is a separate type from NewsletterItemObject.
	 */
	private static final long serialVersionUID = -2861474026200714735L;
}
