/*
 * Mutable value and text pair, with an index that stays -1 until assigned.
 */
package gr.cyravio.plus4u.structures;

public class PaymentBank {
    public String value = "";
    public String text = "";
    public int index = -1;
}
