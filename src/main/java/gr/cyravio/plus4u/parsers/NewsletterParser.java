/*
 * Turns a newsletter XML stream into a NewsletterObject by registering android.sax listeners on
 * the expected element tree and then running one SAX pass. Start listeners on category and item
 * create new objects in the Category and Item fields. Text listeners fill whichever objects are
 * current, and end listeners append each finished item to its category and each category to
 * nlObject. Each category also keeps the largest image and text heights among its items. Any
 * caught failure makes the method return null, and a SAX error also posts the text of a cache
 * file.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.NewsletterCategoryObject;
import gr.cyravio.plus4u.structures.NewsletterItemObject;
import gr.cyravio.plus4u.structures.NewsletterObject;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NewsletterParser
{
	/**
	 * Shared state that the listeners write into during parseStream. Category and Item hold the
	 * objects for the element currently open, so the headerimg and item child listeners rely on
	 * the matching start listener having run first.
	 */
	private NewsletterObject			nlObject		= null;
	private NewsletterCategoryObject	Category		= null;
	private NewsletterItemObject		Item			= null;

	public NewsletterObject parseStream(InputStream fileStream)
	{
		// Recreated on every call, so a second parse does not add to the categories from an
		// earlier one.
		nlObject = new NewsletterObject();
		
		// <newsletter>
		RootElement root = new RootElement("newsletter");
		// </newsletter>
		
		// <newsletter>
		// <newsletter_id> </newsletter_id>
		Element newsletter_id = root.getChild("newsletter_id");
		// </newsletter_id>
		// <newsletter_title> </newsletter_title>
		Element newsletter_title = root.getChild("newsletter_title");
		// </newsletter_title>
		// <offercode> </offercode>
		Element newsletter_offercode = root.getChild("offercode");
		// </offercode>
		// <expiredate> </expiredate>
		Element newsletter_expiredate = root.getChild("expiredate");
		// </expiredate>
		// <expirelong> </expirelong>
		Element newsletter_expirelong = root.getChild("expirelong");
		// </expirelong>
		// <category>
		Element category = root.getChild("category");
		// <headerimg> </headerimg>
		Element category_headerimg = category.getChild("headerimg");
		// </headerimg>
		// <item>
		Element item = category.getChild("item");
		// <id> </id>
		Element item_id = item.getChild("id");
		// </id>
		// <list> </list>
		Element item_list = item.getChild("list");
		// </list>
		// <itemimg> </itemimg>
		Element item_itemimg = item.getChild("itemimg");
		// </itemimg>
		// <width> </width>
		Element item_width = item.getChild("width");
		// </width>
		// <height> </height>
		Element item_height = item.getChild("height");
		// </height>
		// <text_width> </text_width>
		Element item_text_width = item.getChild("text_width");
		// </text_width>
		// <text_height> </text_height>
		Element item_text_height = item.getChild("text_height");
		// </text_height>
		// </item>
		// </category>
		// </newsletter>

		category.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				Category = new NewsletterCategoryObject();
			}
		});
		category.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// The category is appended only when </category> closes, after all of its items
				// have been added to it.
				nlObject.Categories.add(Category);
			}
		});
		newsletter_id.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				nlObject.Id = body;
			}
		});
		newsletter_title.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				nlObject.Title = body;
			}
		});
		newsletter_offercode.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				nlObject.OfferCode = body;
			}
		});
		newsletter_expiredate.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				nlObject.ExpireDate = body;
				// ExpireLong is derived from the same date text, as the string form of the value
				// Strings.ConvertDateToMilliseconds returns, so it always follows expiredate.
				nlObject.ExpireLong = String.valueOf(Strings.ConvertDateToMilliseconds(body));
			}
		});
		category_headerimg.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				Category.HeaderImage = body;
			}
		});
		item.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				Item = new NewsletterItemObject();
			}
		});
		item.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				Category.Items.add(Item);
			}
		});
		item_id.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				Item.Id = body;
			}
		});
		item_list.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				Item.ListParams = body;
			}
		});
		item_itemimg.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				Item.ImageUrl = body;
			}
		});
		item_width.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Non-numeric width text is ignored: the item keeps the width it already had and
				// parsing of the rest of the document continues.
				try
				{
					Item.Width = Integer.parseInt(body);
				}
				catch (Exception ex)
				{
					// malformed
				}
			}
		});
		item_height.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					Item.Height = Integer.parseInt(body);
					// Heights feed running maxima for the current category, and TallestHeight is
					// recomputed after each one. Example: items with (height 100, text_height 20)
					// and then (80, 40) give TallestImageHeight 100, TallestTextHeight 40 and
					// TallestHeight 140.
					if(Category.TallestImageHeight < Item.Height)
					{
						Category.TallestImageHeight = Item.Height;
					}
					Category.TallestHeight = Category.TallestImageHeight + Category.TallestTextHeight;
				}
				catch (Exception ex)
				{
					// malformed
				}
			}
		});
		item_text_width.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					Item.TextWidth = Integer.parseInt(body);
				}
				catch (Exception ex)
				{
					// malformed
				}
			}
		});
		item_text_height.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					Item.TextHeight = Integer.parseInt(body);
					if(Category.TallestTextHeight < Item.TextHeight)
					{
						Category.TallestTextHeight = Item.TextHeight;
					}
					// Same recomputation as for the image height, so the sum is current whichever
					// of height or text_height arrives last.
					Category.TallestHeight = Category.TallestImageHeight + Category.TallestTextHeight;
				}
				catch (Exception ex)
				{
					// malformed
				}
			}
		});

		try
		{
			Xml.parse(fileStream, Xml.Encoding.UTF_8, root.getContentHandler());
			
			return nlObject;
		}
		catch (SAXException saxe)
		{
			// Starts empty so that nothing is posted when the file cannot be read or has no
			// content.
			String xml = "";
			try
			{
				// Reads plus4u_newsletter.xml from LocalFiles.CacheDirectory so the error report
				// carries that file's text alongside the SAXException.
				xml = LocalFiles.ReadFileContents(new File(LocalFiles.CacheDirectory + "plus4u_newsletter.xml"));
			}
			catch (Exception exception)
			{
				//No log to post
			}
			if (xml.length() > 0)
			{
				ErrorHandler.PostError(saxe, xml);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		// Reached after either catch, so callers must handle a null result.
		return null;
	}
}
