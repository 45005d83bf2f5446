/*
 * Fills a Wizard from XML rooted at "data". The wizard element carries the id, title, step count
 * and up to ten fixed step titles. Top-level step, steptitle, selection and items describe the
 * step currently shown. Steps are stored by number: index 0 of Wizard.Step is an unused
 * placeholder, and steps 1..TotalSteps follow. Listeners index the list by CurrentStep or by fixed
 * numbers, so steps must appear before any stept tag, and step before steptitle, selection and
 * items.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.Wizard;
import gr.cyravio.plus4u.structures.WizardListItem;
import gr.cyravio.plus4u.structures.WizardStep;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WizardParser
{
	/**
	 * The wizard being filled. returnWizardData seeds it, and the wizard start listener replaces
	 * it.
	 */
	private Wizard wizard;
	/**
	 * The list entry between an i start and i end, filled by the k and v listeners.
	 */
	private WizardListItem wizardItem;

	/**
	 * Seeds the field with the caller's wizard. If the document contains a wizard element, that
	 * object is replaced by a new Wizard, so the returned object may not be the one passed in.
	 * Returns the field even when parse fails.
	 */
	public Wizard returnWizardData(Wizard _wizard, InputStream _is)
	{
		wizard = _wizard;
		parse(_is);
		return wizard;
	}

	public Wizard parse(InputStream _is)
	{
		RootElement root = new RootElement("data");
		Element wizardTag = root.getChild("wizard");

		Element id = wizardTag.getChild("id");
		Element title = wizardTag.getChild("title");
		Element steps = wizardTag.getChild("steps");

		Element stepT1 = wizardTag.getChild("stept1");
		Element stepT2 = wizardTag.getChild("stept2");
		Element stepT3 = wizardTag.getChild("stept3");
		Element stepT4 = wizardTag.getChild("stept4");
		Element stepT5 = wizardTag.getChild("stept5");
		Element stepT6 = wizardTag.getChild("stept6");
		Element stepT7 = wizardTag.getChild("stept7");
		Element stepT8 = wizardTag.getChild("stept8");
		Element stepT9 = wizardTag.getChild("stept9");
		Element stepT10 = wizardTag.getChild("stept10");

		Element step = root.getChild("step");
		Element stepTitle = root.getChild("steptitle");
		Element selection = root.getChild("selection");
		Element items = root.getChild("items");
		Element i = items.getChild("i");
			Element k = i.getChild("k");
			Element v = i.getChild("v");

		wizardTag.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				// Discards any wizard seeded by returnWizardData. Everything after this builds on
				// the fresh object.
				WizardParser.this.wizard = new Wizard();
			}
		});

		items.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				// Each items element gives the current step a new list, so items from an earlier
				// response are replaced, not merged.
				WizardParser.this.wizard.Step.get(WizardParser.this.wizard.CurrentStep).ListItems = new ArrayList<>();
			}
		});

		i.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				wizardItem = new WizardListItem();
			}
		});

		i.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// The item is added to whichever step CurrentStep points to when the i element
				// closes.
				WizardParser.this.wizard.Step.get(WizardParser.this.wizard.CurrentStep).ListItems.add(wizardItem);
			}
		});

		step.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// parseInt throws on non-numeric text, which ends the parse and makes parse return
				// null.
				wizard.CurrentStep = Integer.parseInt(body);
			}
		});

		stepTitle.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(wizard.CurrentStep).Title = body;
			}
		});

		selection.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// The raw selection is stored first. Its URL-decoded form, read as iso-8859-7,
				// holds the chosen values of the earlier steps separated by "|".
				wizard.Step.get(wizard.CurrentStep).Selection = body;
				String decoded = Strings.DecodeUrl(body, "iso-8859-7");
				if(decoded.length() > 0)
				{
					String[] decodedSelections = decoded.split("\\|");
					// Example: decoded "a|b" has 2 parts and applies only when CurrentStep is 3.
					// Step 1 gets Value "a", step 2 gets "b", and steps 4..TotalSteps get an empty
					// selection and Opened set to false. Any other part count leaves the values
					// untouched.
					if(wizard.CurrentStep == decodedSelections.length + 1)
					{
						for(int k = 0; k < decodedSelections.length; k++) wizard.Step.get(k + 1).Value = decodedSelections[k];
						for(int l = wizard.CurrentStep + 1; l <= wizard.TotalSteps; l++)
						{
							wizard.Step.get(l).Selection = "";
							wizard.Step.get(l).Opened = false;
						}
					}
				}
			}
		});

		k.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizardItem.Key = body;
			}
		});

		v.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizardItem.Value = body;
				// Example: "Name|Desc|12.5" sets Title, Description and Price. String.split drops
				// trailing empty parts, so "Name||" yields only Title, and missing parts leave the
				// fields unchanged.
				String[] t = body.split("\\|");
				if(t.length >= 1) wizardItem.Title = t[0];
				if(t.length >= 2) wizardItem.Description = t[1];
				if(t.length >= 3) wizardItem.Price = t[2];
			}
		});




		id.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Id = body;
			}
		});

		title.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Title = body;
			}
		});

		steps.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Example: steps 4 needs a list of 5 entries, index 0 plus steps with Id "1" to
				// "4". If the list already has that size, the existing steps keep their titles,
				// values and items.
				wizard.TotalSteps = Integer.valueOf(body);
				if(wizard.Step.size() != wizard.TotalSteps + 1)//meaning we need to re-create
				{
					wizard.Step.clear();
					wizard.Step.add(new WizardStep());
					for(int i = 1; i <= wizard.TotalSteps; i++)
					{
						WizardStep step = new WizardStep();
						step.Id = String.valueOf(i);
						wizard.Step.add(step);
					}
				}
			}
		});

		stepT1.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Each stepT listener writes a fixed index, so stept N needs a steps value of at
				// least N read earlier. Otherwise get throws and the parse fails.
				wizard.Step.get(1).Title = body;
			}
		});

		stepT2.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(2).Title = body;
			}
		});

		stepT3.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(3).Title = body;
			}
		});

		stepT4.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(4).Title = body;
			}
		});

		stepT5.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(5).Title = body;
			}
		});

		stepT6.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(6).Title = body;
			}
		});

		stepT7.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(7).Title = body;
			}
		});

		stepT8.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(8).Title = body;
			}
		});

		stepT9.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(9).Title = body;
			}
		});

		stepT10.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				wizard.Step.get(10).Title = body;
			}
		});

		try
		{
			Xml.parse(_is, Xml.Encoding.UTF_8, root.getContentHandler());
			// Returns the field, which is the Wizard created by the wizard start listener when
			// that element was present.
			return wizard;
		}
		catch (SAXException ex)
		{
			// SAX errors are posted, while other exceptions, such as number format or index errors
			// from the listeners, are only printed.
			ErrorHandler.PostError(ex);
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return null;
	}
}
