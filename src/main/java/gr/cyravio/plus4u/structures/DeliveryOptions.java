/*
 * Wraps the DeliveryOption entries in a public list that is created empty, so it is not null
 * unless reassigned.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class DeliveryOptions {
	public ArrayList<DeliveryOption> ListItems = new ArrayList<DeliveryOption>();
}
