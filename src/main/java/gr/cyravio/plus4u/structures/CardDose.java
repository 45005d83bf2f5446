/*
 * Option entry with a value and text that start empty; index stays -1 until assigned.
 */
package gr.cyravio.plus4u.structures;

public class CardDose {
	public String value = "";
	public String text = "";
	public int index = -1;
}
