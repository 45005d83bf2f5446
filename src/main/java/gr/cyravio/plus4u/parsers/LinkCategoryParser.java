/*
 * Reads a linkcategories XML stream into three lists (link categories, slides and suggested
 * products) plus a page title, all held as public fields of the parser instance. parse first
 * attaches Android SAX listeners to an element tree and then runs a single UTF-8 pass. For each
 * item element, the start listener creates a fresh object in a private cursor field, the child
 * text listeners fill that object's fields, and the end listener appends it to the matching list.
 * After parsing, the first category is moved out of Categories into CurrentCategory. A failed
 * parse returns null, and for malformed XML the contents of the given file are posted with the
 * error.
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

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LinkCategoryParser extends DefaultHandler{
	/**
	 * One linkcategory element; each field holds the text of the like-named child element and
	 * stays null when that child is absent.
	 */
	public class CategoryItem{
		public String linkId;
		public String linkName;
		public String linkImg;
		public String linkImgDate;
		public String linkType;
		public String linkGroup;
	}
	/**
	 * One slide_item under slide: the image to show and the URL it points to.
	 */
	public class SlideItem{
		public String ImageUrl;
		public String TargetUrl;
	}
	/**
	 * One item under vitrina_products; prices and dates are kept as raw text, not converted.
	 */
	public class SuggestedItem{
		public String Id;
		public String Title;
		public String Developer;
		public String Category;
		public String Subcat2;
		public String Price;
		public String PriceOld;
		public String Image;
		public String ImageDate;
	}
	/**
	 * Stays empty when the stream has no pagetitle element directly under the root.
	 */
	public String pageTitle="";
	/**
	 * Set only after a successful parse with at least one category; that category is then no
	 * longer in Categories.
	 */
	public CategoryItem CurrentCategory = null;
	/**
	 * parse never clears these lists, so calling it again on the same instance appends to the
	 * earlier results.
	 */
	public ArrayList<CategoryItem> Categories = new ArrayList<CategoryItem>();
	public ArrayList<SlideItem> Slides = new ArrayList<SlideItem>();
	public ArrayList<SuggestedItem> SuggestedItems = new ArrayList<SuggestedItem>();
	/**
	 * Used only while parsing: each cursor is replaced at an item's start tag and then read by
	 * that item's child and end listeners.
	 */
	private SlideItem curSlideItem;
	private SuggestedItem curSuggestedItem;
	private CategoryItem curCategory;
	public LinkCategoryParser parse(InputStream stream,final File file){
		// Listeners fire only for exact paths from this root, e.g.
		// linkcategories/linkcategory/linkid; matching names nested anywhere else are ignored.
		final RootElement root = new RootElement("linkcategories");
		final Element elTitle = root.getChild("pagetitle");
		final Element elCategory = root.getChild("linkcategory");
		final Element elId = elCategory.getChild("linkid");
		final Element elName = elCategory.getChild("linkname");
		final Element elImg = elCategory.getChild("linkimg");
		final Element elDate = elCategory.getChild("linkimgdate");
		final Element elType = elCategory.getChild("linktype");
		final Element elGroup = elCategory.getChild("linkgroup");
		final Element elSlide = root.getChild("slide");
		// Slides sit two levels deep (slide/slide_item), so each slide_item, not slide, produces
		// one SlideItem.
		final Element slideElItem = elSlide.getChild("slide_item");
		final Element slideElItemImageUrl = slideElItem.getChild("slide_image_url");
		final Element slideElItemTargetUrl = slideElItem.getChild("slide_target_url");
		final Element elSuggested = root.getChild("vitrina_products");
		final Element suggestedElItem = elSuggested.getChild("item");
		final Element suggestedElItemId = suggestedElItem.getChild("id");
		final Element suggestedElItemTitle = suggestedElItem.getChild("title");
		final Element suggestedElItemDeveloper = suggestedElItem.getChild("developer");
		final Element suggestedElItemCategory = suggestedElItem.getChild("category");
		final Element suggestedElItemSubcat2 = suggestedElItem.getChild("subcat2");
		final Element suggestedElItemPrice = suggestedElItem.getChild("price");
		final Element suggestedElItemPriceOld = suggestedElItem.getChild("price_old");
		final Element suggestedElItemImage = suggestedElItem.getChild("image");
		final Element suggestedElItemImageDate = suggestedElItem.getChild("imagedate");
		elTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String title) {
				pageTitle=title;
			}
		});
		//category
		{
			elCategory.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					curCategory = new LinkCategoryParser.CategoryItem();
				}
			});
			elCategory.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// Runs after every child text listener of this element, so the item added here
					// is already filled.
					Categories.add(curCategory);
				}
			});
			elId.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linkid) {
					curCategory.linkId=linkid;
				}
			});
			elName.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linkname) {
					curCategory.linkName=linkname;
				}
			});
			elImg.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linkimg) {
					curCategory.linkImg=linkimg;
				}
			});
			elDate.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linkimgdate) {
					curCategory.linkImgDate=linkimgdate;
				}
			});
			elType.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linktype) {
					curCategory.linkType=linktype;
				}
			});
			elGroup.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String linkgroup) {
					curCategory.linkGroup=linkgroup;
				}
			});
		}
		//slides
		{
			slideElItem.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					curSlideItem = new LinkCategoryParser.SlideItem();
				}
			});
			slideElItem.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					Slides.add(curSlideItem);
				}
			});
			slideElItemImageUrl.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSlideItem.ImageUrl=body;
				}
			});
			slideElItemTargetUrl.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSlideItem.TargetUrl=body;
				}
			});
		}
		//suggested items
		{
			suggestedElItem.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					curSuggestedItem = new SuggestedItem();
				}
			});
			suggestedElItem.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					SuggestedItems.add(curSuggestedItem);
				}
			});
			suggestedElItemId.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Id=body;
				}
			});
			suggestedElItemTitle.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Title=body;
				}
			});
			suggestedElItemDeveloper.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Developer=body;
				}
			});
			suggestedElItemCategory.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Category=body;
				}
			});
			suggestedElItemSubcat2.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Subcat2=body;
				}
			});
			suggestedElItemPrice.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Price=body;
				}
			});
			suggestedElItemPriceOld.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.PriceOld=body;
				}
			});
			suggestedElItemImage.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.Image=body;
				}
			});
			suggestedElItemImageDate.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					curSuggestedItem.ImageDate=body;
				}
			});
		}
		try{
			// Blocks until the whole stream is consumed; every listener above runs on this thread
			// during this call.
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			//set current to first
			if(Categories.size()>0){
				CurrentCategory = Categories.get(0);
				Categories.remove(0);
			}
			return this;
		}catch(SAXException saxe){
			// Malformed XML: the file is read back so the raw payload goes with the error report;
			// nothing is posted if reading fails or the file is empty.
			String error="";
			try{
				error = LocalFiles.ReadFileContents(file);
			}catch(Exception e){}
			if(error.length()>0) ErrorHandler.PostError(saxe, error);
		}
		catch(Exception e){
			// Any other failure, such as an I/O error on the stream, is only printed.
			ErrorHandler.PrintError(e);
		}
		// Reached only after a caught exception; callers must treat null as a failed parse, though
		// the lists may already hold items added before the failure.
		return null;
	}
}
