/*
 * Parses a wishlist XML response rooted at "data" into one WishlistDataObject. The top-level
 * message, total and result texts set the object's status, item count and success flag. Each
 * product element becomes a WishlistItemObject, created when the product starts, filled by its
 * child text listeners and added to the data object when the product ends. Returns null when
 * parsing throws.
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

import gr.cyravio.plus4u.structures.WishlistDataObject;
import gr.cyravio.plus4u.structures.WishlistItemObject;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WishlistParser extends DefaultHandler
{
    /**
     * Created once per parser instance and never reset, so reusing the instance adds products to
     * the same object.
     */
    private WishlistDataObject wishlistDataObject = new WishlistDataObject();
    /**
     * The product currently being read. It is null until the first product starts, so product
     * child tags outside a product would fail.
     */
    private WishlistItemObject wishlistItemObject;

    public WishlistDataObject parse(InputStream _is)
    {
        RootElement root = new RootElement("data");

        Element message = root.getChild("message");
        Element total = root.getChild("total");
	    Element result = root.getChild("result");

        Element products = root.getChild("products");
        Element product = products.getChild("product");
        Element id = product.getChild("id");
        Element pTitle = product.getChild("ptitle");
        Element developer = product.getChild("developer");
        Element cat = product.getChild("category");
        Element subCat2 = product.getChild("subcat2");
        Element price = product.getChild("price");
        Element quantity = product.getChild("quantity");
        Element avail = product.getChild("avail");

        avail.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Like the other product child listeners, this one writes into the item created by
                // the product start listener.
                wishlistItemObject.availability = body;
            }
        });

        message.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistDataObject.status = body;
            }
        });

        total.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Integer.valueOf throws on empty or non-numeric text. That ends the parse through
                // one of the catch blocks, and parse returns null.
                wishlistDataObject.totalItems = Integer.valueOf(body);
            }
        });

	    result.setEndTextElementListener(new EndTextElementListener()
	    {
		    @Override
		    public void end(String body)
		    {
			    // Only the exact text "1" counts as success. Any other or empty text gives false.
			    wishlistDataObject.isResultOK = Strings.NullToEmpty(body).equals("1");
		    }
	    });

        product.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                WishlistParser.this.wishlistItemObject = new WishlistItemObject();
            }
        });

        product.setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                // The item joins the data object only when its product element closes, after all
                // its child texts are set.
                wishlistDataObject.addItem(WishlistParser.this.wishlistItemObject);
            }
        });

        id.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // The id goes through setId, unlike the other fields, which are assigned directly.
                wishlistItemObject.setId(body);
            }
        });

        pTitle.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.title = body;
            }
        });

        developer.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.developer = body;
            }
        });

        cat.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.category = body;
            }
        });

        subCat2.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.subCat2 = body;
            }
        });

        price.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.price = body;
            }
        });

        quantity.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                wishlistItemObject.quantity = body;
            }
        });

        try
        {
            Xml.parse(_is, Xml.Encoding.UTF_8, root.getContentHandler());
            // Returns the object built by this instance, including items from earlier parse calls.
            return wishlistDataObject;
        }
        catch (SAXException ex)
        {
            // SAX errors are posted, while other exceptions are only printed. Both end with null
            // below.
            ErrorHandler.PostError(ex);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }
}
