/*
 * One wizard step, holding its id, title and item count, the chosen value in plain and encoded
 * form, the selection text, an open flag and its option list, which starts empty.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class WizardStep {
	
	public String Id = "";
	public String Title = "";
	public int TotalItems = 0;
	public String Value = "";
	public String ValueEncoded = "";
	public String Selection = "";
	public boolean Opened = false;
	public ArrayList<WizardListItem> ListItems;
	
	public WizardStep() {
		this.ListItems = new ArrayList<WizardListItem>();
	}
	
}
