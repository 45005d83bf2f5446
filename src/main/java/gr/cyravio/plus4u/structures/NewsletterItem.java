package gr.cyravio.plus4u.structures;

import java.io.Serializable;

/**
 * An entry of a NewsletterPack. Nothing reads or fills one yet.
 */
public class NewsletterItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
