/*
 * Collects product search results from a products XML document into a SearchItems list. Each p
 * element starts a new SearchResult in the searchResult field, and its child elements' text goes
 * to the matching setters. When the p element closes, the result is added to searchItems.
 * returnResults runs parse and returns the list, while parse itself returns only the last result
 * built.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.structures.SearchItems;
import gr.cyravio.plus4u.structures.SearchResult;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SRParser extends DefaultHandler
{

	private SearchResult searchResult;
	/**
	 * Created once per parser instance, so calling returnResults again on the same instance adds
	 * to the results of earlier calls.
	 */
	private SearchItems searchItems = new SearchItems();

	// Start calling up the parse
	public SearchItems returnResults(InputStream fileStream)
	{	
		parse(fileStream);
		return searchItems;
	}

	public SearchResult parse(InputStream fileStream)
	{
		RootElement root = new RootElement("products");

		Element product = root.getChild("p");
		Element perNumber = product.getChild("k");
		Element title = product.getChild("t");
		Element price = product.getChild("e");
		Element priceOld = product.getChild("o");
		Element category = product.getChild("c");
		Element subCategory = product.getChild("s");
		Element iconUrl = product.getChild("i");
		Element iconUrlDate = product.getChild("idate");

		product.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				searchResult = new SearchResult();
			}
		});

		product.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// Added on </p>, after the text listeners for all of that product's children have
				// run.
				searchItems.add(searchResult);
			}
		});

		perNumber.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setPerNumber(body);
			}
		});

		title.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setTitle(body);
			}
		});

		price.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setPrice(body);
			}
		});

		priceOld.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setPriceOld(body);
			}
		});

		category.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setCategory(body);
			}
		});
		
		subCategory.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setSubCategory(body);
			}
		});
		
		
		iconUrl.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setIconURL(body);					
			}
		});
		
		iconUrlDate.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				searchResult.setIconURLDate(body);
			}
		});
	
		

		try
		{
			Xml.parse(fileStream, Xml.Encoding.UTF_8, root.getContentHandler());
			// Holds the last p element parsed, or null on a new instance if the document had none.
			return searchResult;
		}
		catch (SAXException saxe)
		{
			ErrorHandler.PostError(saxe);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		// After an error, returnResults still returns the list with the results added before the
		// failure.
		return null;
	}
}
