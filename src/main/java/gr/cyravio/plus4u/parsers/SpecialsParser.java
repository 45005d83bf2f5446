/*
 * Reads an items XML document describing special offers into a Special object. A new Special is
 * created in the special field at each item start. Text listeners under item and its nested images
 * element pass each value to the matching setter, converting timeleft and imagecount to integers.
 * Items are not collected into a list, so parse returns the Special for the last item in the
 * document. On a SAX error it also posts the text of a cache file and returns null.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;

import gr.cyravio.plus4u.structures.Special;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SpecialsParser
{
	/**
	 * Replaced at every item start, and the listeners below always write into the most recently
	 * started item.
	 */
	private Special special;
	
	public Special parse(InputStream fileStream)
	{
		// <items>
		RootElement items = new RootElement("items");
		// </items>
		
		// <items>
		// <item>
		Element product = items.getChild("item");
		//	<id>...</id>
		Element id = product.getChild("id");
		//	<title>...</title>
		Element title = product.getChild("title");
		//	<developer> </developer>
		Element developer = product.getChild("developer");
		//	<subcat2> </subcat2>
		Element subcat2 = product.getChild("subcat2");
		//	<price> </price>
		Element price = product.getChild("price");
		//	<price_old> </price_old>
		Element price_old = product.getChild("price_old");
		//	<timeleft> </timeleft>
		Element timeleft = product.getChild("timeleft");
		//	<descr1> </descr1>
		Element descr1 = product.getChild("descr1");
		//	<images>
		Element images = product.getChild("images");
		//		<image> </image>
		Element image = images.getChild("image");
		//		<imagedate> </imagedate>
		Element imagedate = images.getChild("imagedate");
		//		<imagebig> </imagebig>
		Element imagebig = images.getChild("imagebig");
		//		<imagebigdate> </imagebigdate>
		Element imagebigdate = images.getChild("imagebigdate");
		//	</images>
		//	<imagecount> </imagecount>
		Element imagecount = product.getChild("imagecount");
		//	<imageproduct> </imageproduct>
		Element imageproduct = product.getChild("imageproduct");
		//	<imageproductdate> </imageproductdate>
		Element imageproductdate = product.getChild("imageproductdate");
		//	<imageprice> </imageprice>
		Element imageprice = product.getChild("imageprice");
		//	<imagepricedate> </imagepricedate>
		Element imagepricedate = product.getChild("imagepricedate");
		// </item>
		// </items>

		product.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				// Fields of the previous item are discarded here, because only this reference is
				// kept.
				special = new Special();
			}
		});
		id.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setId(body);
			}
		});
		title.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setTitle(body);
			}
		});
		developer.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setDeveloper(body);
			}
		});
		subcat2.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setSubcat2(body);
			}
		});
		price.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setPrice(body);
			}
		});
		price_old.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setPriceOld(body);
			}
		});
		timeleft.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// Unlike the string fields, timeleft goes through Integer.parseInt, so non-numeric
				// or empty text throws instead of being stored.
				special.setTimeLeft(Integer.parseInt(body));
			}
		});
		descr1.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setDescr1(body);
			}
		});
		// image, imagedate, imagebig and imagebigdate are registered as children of images, so
		// these listeners fire only for those tags nested inside images, never directly under
		// item.
		image.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImage(body);
			}
		});
		imagedate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImageDate(body);
			}
		});
		imagebig.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImageBig(body);
			}
		});
		imagebigdate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImageBigDate(body);
			}
		});
		imagecount.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// Uses the same integer conversion as timeleft, with the same throw on non-numeric
				// text.
				special.setImageCount(Integer.parseInt(body));
			}
		});
		imageproduct.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setProductImage(body);
			}
		});
		imageproductdate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setProductImageDate(body);
			}
		});
		imageprice.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImagePrice(body);
			}
		});
		imagepricedate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				special.setImagePriceDate(body);
			}
		});
		
		try
		{
			Xml.parse(fileStream, Xml.Encoding.UTF_8, items.getContentHandler());	
			// Returns whatever special holds after the pass. That is the last item parsed, or the
			// value left from an earlier call if the document had no item, which is null on a new
			// instance.
			return special;
		}
		catch (SAXException saxe)
		{
			// Starts empty so that nothing is posted when the file cannot be read or has no
			// content.
			String xml = "";
			try
			{
				// Reads plus4u_specials.xml from LocalFiles.CacheDirectory so the error report
				// carries that file's text with the SAXException.
				xml = LocalFiles.ReadFileContents(new File(LocalFiles.CacheDirectory+ "plus4u_specials.xml"));		
			}
			catch (Exception exception)
			{
				//No log to post
			}
			if(xml.length() > 0)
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
