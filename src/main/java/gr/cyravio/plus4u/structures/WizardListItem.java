/*
 * One option within a wizard step, holding display texts, a key, a value and a checked flag.
 */
package gr.cyravio.plus4u.structures;

public class WizardListItem {
	
	public String ImageUrl = "";
	public String Title;
	public String Price;
	public String Description;
	public String Value;
	public String Key;
	public boolean Checked = false;
	
}
