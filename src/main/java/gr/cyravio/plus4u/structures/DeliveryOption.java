/*
 * Delivery choice with a value and a text; isDelivery and box_now start false and index starts at
 * -1.
 */
package gr.cyravio.plus4u.structures;

public class DeliveryOption {
	public boolean isDelivery = false;
	public boolean box_now = false;
	public String value = "";
	public String text = "";
	public int index = -1;
}
