/*
 * Parses an items XML stream into a ListItems collection, with one ListItem per item element, plus
 * the page title and a filter flag read from typeid. returnListItems records the source file and
 * then calls parse. The Android SAX listeners in parse create a ListItem at each item start tag,
 * fill it from the child text, and add it at the end tag. On malformed XML the file's contents are
 * posted with the error and the file is deleted.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class LinkxParser{
	public String pageTitle="";
	public boolean hasFilters=false;
	/**
	 * Filled during parsing and returned by returnListItems; never cleared, so a reused instance
	 * keeps its earlier items.
	 */
	private final ListItems listItems = new ListItems();
	private ListItem listItem;
	private File XMLFile;
	public ListItems returnListItems(InputStream stream,File file){
		// Must be set before parse, because the SAX error path reads and deletes this file.
		XMLFile=file;
		parse(stream);
		return listItems;
	}
	/**
	 * Returns the last item parsed, or null when the stream had no item or parsing failed; the
	 * full result is in listItems.
	 */
	public ListItem parse(InputStream stream){
		final RootElement root = new RootElement("items");

		final Element elTypeId = root.getChild("typeid");
		final Element elTitle = root.getChild("pagetitle");
		final Element item = root.getChild("item");
		final Element id = item.getChild("id");
		final Element title = item.getChild("title");
		final Element developer = item.getChild("developer");
		final Element subcat2 = item.getChild("subcat2");
		final Element price = item.getChild("price");
		final Element priceOld = item.getChild("price_old");
		final Element image = item.getChild("image");
		final Element image_normal = item.getChild("image_normal");
		final Element imageDate = item.getChild("imagedate");
		final Element category = item.getChild("category");
		final Element RatingImage = item.getChild("rating_image");
		final Element isSupercode = item.getChild("is_supercode");
		final Element subcode = item.getChild("subcode");
		final Element supercode_list = item.getChild("supercode_list");
		final Element avail = item.getChild("avail");

		item.setStartElementListener(attributes -> listItem = new ListItem());
		item.setEndElementListener(() -> listItems.add(listItem));

		id.setEndTextElementListener(body -> listItem.id=body
		);

		elTitle.setEndTextElementListener(body -> pageTitle=body
		);

		// hasFilters becomes true only when the typeid text is exactly "1"; any other value, e.g.
		// "0" or " 1", gives false.
		elTypeId.setEndTextElementListener(body -> hasFilters= Strings.NullToEmpty(body).equals("1")
		);

		title.setEndTextElementListener(body -> listItem.title=body
		);

		developer.setEndTextElementListener(body -> listItem.developer=body
		);

		subcat2.setEndTextElementListener(body -> listItem.subCat2=body
		);

		price.setEndTextElementListener(body -> listItem.price=body
		);

		priceOld.setEndTextElementListener(body -> listItem.priceOld=body
		);

		image.setEndTextElementListener(body -> listItem.image=body
		);

		image_normal.setEndTextElementListener(body -> listItem.normalImage=body
		);

		imageDate.setEndTextElementListener(body -> listItem.imageDate=body
		);

		category.setEndTextElementListener(body -> listItem.category=body
		);

		RatingImage.setEndTextElementListener(body -> listItem.RatingImage=body
		);

		// Same rule as typeid: only the exact text "1" marks a supercode.
		isSupercode.setEndTextElementListener(body -> listItem.isSupercode = body.equals("1")
		);

		avail.setEndTextElementListener(body -> listItem.availability=body
		);

		subcode.setEndTextElementListener(body -> listItem.subcode=body
		);

		supercode_list.setEndTextElementListener(body -> listItem.supercodeList = body
		);

		try{
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			return listItem;
		}catch(SAXException saxe){

			String error="";
			try{
    			error = LocalFiles.ReadFileContents(XMLFile);
    		}catch(Exception e){}
			if(error.length()>0) ErrorHandler.PostError(saxe, error);

			// The unparseable file is removed after its contents are captured for the report; any
			// failure to delete is ignored.
			try{XMLFile.delete();}catch(Exception e2){}

		}catch(Exception e){
			ErrorHandler.PrintError(e);
		}
		return null;
	}
}
