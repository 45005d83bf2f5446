/*
 * Holds a wizard's id, title, step counters and its WizardStep list, which starts empty.
 */
package gr.cyravio.plus4u.structures;

import java.util.ArrayList;

public class Wizard {
	
	public String Id = "";
	public String Title = "";
	public int TotalSteps = 0;
	public int CurrentStep = 0;
	public ArrayList<WizardStep> Step;
	
	public Wizard() {
		this.Step = new ArrayList<WizardStep>();
	}
	
}
