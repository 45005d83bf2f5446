/*
 * Reads a wizards XML feed from a stream into a Wizards list, using Android SAX listeners bound to
 * the path data/wizards/wizard. The start of each wizard element creates a Wizard in a static
 * field, its child elements fill in the id, title and steps, and the end of the element appends it
 * to the static Wizards list. Both fields are shared by every call, so returnWizardData clears the
 * list before parsing and returns that same instance, while parse on its own keeps appending to
 * whatever the list already holds.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.structures.Wizard;
import gr.cyravio.plus4u.structures.WizardStep;
import gr.cyravio.plus4u.structures.Wizards;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WizardsParser 
{
	/**
	 * The wizard being filled; every child-element listener writes into it, so it only makes sense
	 * between the start and end of a wizard element.
	 */
	private static Wizard wizard;
	/**
	 * One result list reused across calls; callers get this instance, so a later parse changes
	 * what an earlier caller holds.
	 */
	private static Wizards wizards = new Wizards();
	
	public static Wizards returnWizardData(InputStream input) 
	{
		wizards.clear();
		// The return value of parse is ignored, so this returns the shared list even when parse
		// caught an exception and returned null.
		parse(input);
		return wizards;
	}

	public static Wizards parse(InputStream input) 
	{
		RootElement root = new RootElement("data");
		
		Element wizardsElement = root.getChild("wizards");
		Element wizardElement = wizardsElement.getChild("wizard");
		Element wizardId = wizardElement.getChild("id");
		Element wizardTitle = wizardElement.getChild("title");
		Element wizardSteps = wizardElement.getChild("steps");
		Element wizardStep_title1 = wizardElement.getChild("stept1");
		Element wizardStep_title2 = wizardElement.getChild("stept2");
		Element wizardStep_title3 = wizardElement.getChild("stept3");
		Element wizardStep_title4 = wizardElement.getChild("stept4");
		Element wizardStep_title5 = wizardElement.getChild("stept5");
		Element wizardStep_title6 = wizardElement.getChild("stept6");
		Element wizardStep_title7 = wizardElement.getChild("stept7");
		Element wizardStep_title8 = wizardElement.getChild("stept8");
		Element wizardStep_title9 = wizardElement.getChild("stept9");

		wizardElement.setStartElementListener(new StartElementListener() 
		{
			public void start(Attributes attributes) 
			{
				wizard = new Wizard();
			}
		});
		
		wizardElement.setEndElementListener(new EndElementListener() 
		{
			public void end() 
			{
				wizards.add(wizard);
			}
		});

		wizardId.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Id = body;
			}
		});

		wizardTitle.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Title = body;
			}
		});
		
		// The steps count builds the step list: a body of 3 sets TotalSteps to 3 and creates four
		// steps with ids "0" to "3", so step n sits at index n and index 0 holds no title.
		wizardSteps.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.TotalSteps = Integer.parseInt(body);
				wizard.Step.clear();
				for(int i = 0; i <= wizard.TotalSteps; ++i)
				{
					WizardStep step = new WizardStep();
					step.Id = String.valueOf(i);
					wizard.Step.add(step);
				}
			}
		});
		
		// Each steptN title writes into index N of the list built from steps, so inside a wizard
		// the steps element must come before the step titles; only stept1 to stept9 are read.
		wizardStep_title1.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(1).Title = body;
			}
		});
		
		wizardStep_title2.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(2).Title = body;
			}
		});
		
		wizardStep_title3.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(3).Title = body;
			}
		});
		
		wizardStep_title4.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(4).Title = body;
			}
		});

		wizardStep_title5.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(5).Title = body;
			}
		});
		
		wizardStep_title6.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(6).Title = body;
			}
		});

		wizardStep_title7.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(7).Title = body;
			}
		});

		wizardStep_title8.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(8).Title = body;
			}
		});
		
		wizardStep_title9.setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				wizard.Step.get(9).Title = body;
			}
		});
		
		// A SAXException is posted and any other exception only printed, and both cases end in
		// null.
		try 
		{
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
			return wizards;
		} 		
		catch (SAXException e) 
		{
			ErrorHandler.PostError(e);
		} 
		catch (Exception e) 
		{
			ErrorHandler.PrintError(e);
		}
		return null;
	}
}
