/*
 * Builds one search result from a JSON hit that has "_id", "_type" and a "_source" object, and
 * maps the type string onto TYPE. Only product hits also read price, old price, availability and
 * image. ViewHolder groups the views of the product, category and developer sections of a list
 * row. ocl_search_item uses the parsed fields to build a Bundle with a URL, an argument and a
 * title, then opens an item page or an item list through ExtendedFragmentManager. Any parsing
 * exception is printed, and the fields set before it keep their values.
 */
package gr.cyravio.plus4u.structures;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galneno.controls.objects.Json;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.plus4u.statics.ExtendedFragmentManager;

import java.net.URLEncoder;

public class SearchItem {
	/**
	 * UNKNOWN is given to every "_type" value that none of the four names match.
	 */
	public enum TYPE {PRODUCT, CATEGORY, SUBCATEGORY, DEVELOPER, UNKNOWN};

	public String id;
	public String title;
	public String category;
	public String subcategory;
	public String link;
	public int category_id;
	public TYPE type;
	
	public double price;
	public double price_old;
	public String availability;
	public String image;
	
	public SearchItem(JsonObject jsonObject) {
		try {
			// All fields except id and type come from _source. If reading it throws, the catch
			// leaves every field at its default and type null.
			JsonObject _source = jsonObject.get("_source").asObject();
			
			this.id = Json.asForceString(jsonObject, "_id");
			this.title = Json.asForceString(_source, "title");
			this.category = Json.asForceString(_source, "category");
			this.subcategory = Json.asForceString(_source, "subcategory");
			this.link = Json.asForceString(_source, "link");
			this.category_id = Json.asForceInt(_source, "category_id");
			
			String _type = Json.asForceString(jsonObject, "_type");
			if (_type.equals("category")) {	// category
				this.type = TYPE.CATEGORY;
				
			} else if (_type.equals("category2")) {	// sub-category
				this.type = TYPE.SUBCATEGORY;

			} else if (_type.equals("developer")) {	// developer
				this.type = TYPE.DEVELOPER;
				
			} else if (_type.equals("item")) {	// product
				this.type = TYPE.PRODUCT;
				
				// Price, old price, availability and image are read only for products. Other types
				// keep 0.0 prices and null strings.
				this.price = Json.asForceDouble(_source, "price");
				
				this.price_old = Json.asForceDouble(_source, "originalprice");
				// The old price is kept only when it is a real discount. With price 10 and
				// originalprice 12 it stays 12. With originalprice 10 or 8 it becomes 0.0, so 0.0
				// means there is no old price.
				if (this.price_old <= 0.0 || this.price_old <= this.price)
					this.price_old = 0.0;
				
				this.availability = Json.asForceString(_source, "avail_text");
				
				// The first non-empty value wins, tried in this order: thumbnail URL, then full
				// URL, then normal URL.
				this.image = Json.asForceString(_source, "image_thumb_url");
				if (Strings.isEmptyOrNull(this.image))
					this.image = Json.asForceString(_source, "image_url");
				if (Strings.isEmptyOrNull(this.image))
					this.image = Json.asForceString(_source, "image_normal_url");
				
			} else {
				this.type = TYPE.UNKNOWN;
				
			}
			
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	
	
	/*** View holder pattern describing data-structures of a ListView item ***/
	public static class ViewHolder {
		
		/**
		 * Views of the product section of a row.
		 */
		public View product_box;
		public ImageView image;
		public nvkTextView title;
		public nvkTextView price;
		public nvkTextView price_old;
		public nvkTextView availability;
		public nvkTextView id;
		
		/**
		 * Views of the category section of a row.
		 */
		public View category_box;
		public nvkTextView category_title;
		public nvkTextView category_category;
		public nvkTextView category;
		
		/**
		 * Views of the developer section of a row.
		 */
		public View developer_box;
		public nvkTextView developer_title;
		public nvkTextView developer_category;
		
	}	
	
	
    /*** Listener for the ONCLICK event of a list-item ***/
    public final transient View.OnClickListener ocl_search_item = (v) -> {
        // The Bundle carries three keys: a full URL, the query part as an argument, and the title.
        Bundle b = new Bundle();
        try {
            // A null type makes the switch throw, and the catch prints it. UNKNOWN matches no
            // case, so a click on it opens nothing.
            switch (type) {
                case PRODUCT:
                    b.putString("passedPreURL", "https://www.plus4u.gr/android/itemx.php?id=" + id);
                    b.putString("passedArgument", id);
                    b.putString("passedFragmentTitle", title);
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b, title);
                    break;
                case CATEGORY:
                    // URLEncoder.encode with a named charset declares a checked exception, which
                    // is one reason for the surrounding try. Non-ASCII title characters become
                    // single-byte ISO-8859-7 escapes.
                    b.putString("passedPreURL", "https://www.plus4u.gr/android/listx.php?Cat=" + category_id + "&SubCat=" + URLEncoder.encode(title, "ISO-8859-7"));
                    b.putString("passedArgument", "Cat=" + category_id + "&SubCat=" + URLEncoder.encode(title, "ISO-8859-7"));
                    b.putString("passedFragmentTitle", title);
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, b, title);
                    break;
                case SUBCATEGORY:
                    // Both Cat and SearchCat get category_id, and the subcategory name is sent
                    // twice. The title is sent uppercased as SearchSubCat2 and lowercased as
                    // sArSearch. A null subcategory or title throws here and ends in the catch.
                    b.putString("passedPreURL", "https://www.plus4u.gr/android/listx.php?Cat=" + category_id + "&SubCat=" + URLEncoder.encode(subcategory, "ISO-8859-7") + "&SearchCat=" + category_id + "&SearchSubCat=" + URLEncoder.encode(subcategory, "ISO-8859-7") + "&SearchSubCat2=" + URLEncoder.encode(title.toUpperCase(), "ISO-8859-7") + "&sArSearch=" + URLEncoder.encode(title.toLowerCase(), "ISO-8859-7"));
                    b.putString("passedArgument", "Cat=" + category_id + "&SubCat=" + URLEncoder.encode(subcategory, "ISO-8859-7") + "&SearchCat=" + category_id + "&SearchSubCat=" + URLEncoder.encode(subcategory, "ISO-8859-7") + "&SearchSubCat2=" + URLEncoder.encode(title.toUpperCase(), "ISO-8859-7") + "&sArSearch=" + URLEncoder.encode(title.toLowerCase(), "ISO-8859-7"));
                    b.putString("passedFragmentTitle", title);
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, b, title);
                    break;
                case DEVELOPER:
                    // The developer title is sent uppercased as SearchDevel, and the subcategory
                    // is sent uppercased as SearchSubCat.
                    b.putString("passedPreURL", "https://www.plus4u.gr/android/listx.php?Cat=" + category_id + "&SearchCat=" + category_id + "&SearchDevel=" + URLEncoder.encode(title.toUpperCase(), "ISO-8859-7") + "&SearchSubCat=" + URLEncoder.encode(subcategory.toUpperCase(), "ISO-8859-7"));
                    b.putString("passedArgument", "?Cat=" + category_id + "&SearchCat=" + category_id + "&SearchDevel=" + URLEncoder.encode(title.toUpperCase(), "ISO-8859-7") + "&SearchSubCat=" + URLEncoder.encode(subcategory.toUpperCase(), "ISO-8859-7"));
                    b.putString("passedFragmentTitle", title);
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, b, title);
                    break;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    };

}
