/*
 * Parses an "items" XML response into a ListItems list of products. The same pass also reads the
 * shipping cost, payment cost and box-now flag into public fields, and replaces the delivery and
 * payment option lists held in GlobalStorage. It also collects per-delivery charges in a local
 * map. Once the parse succeeds, that map may update the shipping cost of the order in Checkout.
 * Single-element arrays carry per-option state between the start and end listeners, because the
 * lambdas can only capture effectively final locals.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.DeliveryOption;
import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;
import gr.cyravio.plus4u.structures.PaymentOption;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VProductsParser extends DefaultHandler
{
    public boolean box_now_available = false;
    /**
     * -1 remains when the tag is absent or its text is not a valid float.
     */
    public float shipping_cost = -1;
    public float payment_cost = -1;
    /**
     * Never reset by parse, so a second parse on the same instance appends to the first result.
     */
    private ListItems vItems = new ListItems();
    private ListItem item;

    public ListItems parse(InputStream _is)
    {
        RootElement xml = new RootElement("items");
        Element item = xml.getChild("item");
        Element id = item.getChild("id");
        Element title = item.getChild("title");
        Element developer = item.getChild("developer");
        Element category = item.getChild("cat");
        Element price = item.getChild("price");
        Element oldPrice = item.getChild("price_old");
        Element image = item.getChild("image");
	    Element availability = item.getChild("avail");
	    Element chargeElement = xml.getChild("charge");
        Element shipping_cost = xml.getChild("shipping_cost");
        Element payment_cost = xml.getChild("payment_cost");
        Element box_now_available = xml.getChild("box_now_available");

        Element delivery_options = xml.getChild("delivery_options");
        Element delivery_option = delivery_options.getChild("delivery_option");
        Element payment_options = xml.getChild("payment_options");
        Element payment_option = payment_options.getChild("payment_option");

        // Maps a charge's delivery attribute to its parsed amount. The map is local to this call
        // and only used after the parse finishes.
        final Map<String, Float> costs = new HashMap<>();
        final String[] delivery_name = new String[1];
        final DeliveryOption[] deliveryOption = new DeliveryOption[1];
        final PaymentOption[] paymentOption = new PaymentOption[1];

        shipping_cost.setEndTextElementListener(value->{
            try
            {
                // A text that does not parse is ignored and the field keeps its earlier value,
                // initially -1.
                VProductsParser.this.shipping_cost = Float.parseFloat(value);
            }
            catch (Exception ex){}
        });

        payment_cost.setEndTextElementListener(value->{
            try
            {
                VProductsParser.this.payment_cost = Float.parseFloat(value);
            }
            catch (Exception ex){}
        });

        // Only the exact text "1" gives true. Any other text, or an empty one, gives false.
        box_now_available.setEndTextElementListener(value->VProductsParser.this.box_now_available = Strings.isEqual(value, "1"));

        // The global list is cleared when the container opens, so a new response replaces the
        // options rather than adding to them. If the container is absent, the old options stay.
        delivery_options.setStartElementListener(attributes -> GlobalStorage.DeliveryOptions.clear());

        delivery_option.setStartElementListener(attributes -> {
            deliveryOption[0] = new DeliveryOption();
            // getValue returns null when an attribute is missing, so the delivery, value and
            // box_now attributes are all guarded by NullToEmpty.
            deliveryOption[0].isDelivery = Strings.NullToEmpty(attributes.getValue("delivery")).equals("1");
            deliveryOption[0].value = Strings.NullToEmpty(attributes.getValue("value"));
            deliveryOption[0].box_now = Strings.NullToEmpty(attributes.getValue("box_now")).equals("1");
        });

        // Options with no value attribute are skipped and never reach the global list. index is
        // the option's position in that list, so the first kept option gets 0 even if skipped ones
        // came before it.
        delivery_option.setEndTextElementListener(body -> {
            if(deliveryOption[0] == null) return;
            if(Strings.isEmptyOrNull(deliveryOption[0].value)) return;
            deliveryOption[0].text = body;
            deliveryOption[0].index = GlobalStorage.DeliveryOptions.size();
            GlobalStorage.DeliveryOptions.add(deliveryOption[0]);
        });

        // Same replace-on-open rule as for delivery options.
        payment_options.setStartElementListener(attributes -> GlobalStorage.PaymentOptions.clear());

        payment_option.setStartElementListener(attributes -> {
            paymentOption[0] = new PaymentOption();
            paymentOption[0].value = Strings.NullToEmpty(attributes.getValue("value"));
        });

        // Payment options follow the delivery option rules: an empty value skips the option, and
        // index is its position in GlobalStorage.PaymentOptions.
        payment_option.setEndTextElementListener(body -> {
            if(paymentOption[0] == null) return;
            if(Strings.isEmptyOrNull(paymentOption[0].value)) return;
            paymentOption[0].text = body;
            paymentOption[0].index = GlobalStorage.PaymentOptions.size();
            GlobalStorage.PaymentOptions.add(paymentOption[0]);
        });

	    chargeElement.setStartElementListener(attributes -> {
		    try
		    {
			    // A missing delivery attribute gives null, and HashMap accepts null as a key.
			    delivery_name[0] = attributes.getValue("delivery");
		    }
		    catch (Exception ex){}
	    });

	    chargeElement.setEndTextElementListener(body -> {
		    try
		    {
			    // Example: a charge element with delivery "x" and text "3.5" stores 3.5 under "x".
			    // A body that fails to parse adds nothing, and a later charge with the same
			    // delivery overwrites an earlier one.
			    costs.put(delivery_name[0], Float.parseFloat(body));
		    }
		    catch (Exception ex){}
	    });

        // Each item element starts a new ListItem. The child listeners below write into it, and
        // the end listener appends it to vItems.
        item.setStartElementListener(attributes -> VProductsParser.this.item = new ListItem());

        item.setEndElementListener(() -> vItems.add(VProductsParser.this.item));

        id.setEndTextElementListener(body -> VProductsParser.this.item.id = body);

        title.setEndTextElementListener(body -> VProductsParser.this.item.title = body);

        developer.setEndTextElementListener(body -> VProductsParser.this.item.developer = body);

        category.setEndTextElementListener(body -> VProductsParser.this.item.category = body);

        price.setEndTextElementListener(body -> VProductsParser.this.item.price = body);

        oldPrice.setEndTextElementListener(body -> VProductsParser.this.item.priceOld = body);

        image.setEndTextElementListener(body -> VProductsParser.this.item.image = body);

        availability.setEndTextElementListener(body -> VProductsParser.this.item.availability = body);

        try
        {
            Xml.parse(_is, Xml.Encoding.UTF_8, xml.getContentHandler());
            //	if any - update order account data
            if(Checkout.orderAccountData != null && Checkout.orderAccountData.deliveryOption != null
                && Checkout.orderAccountData.deliveryOption.isDelivery && costs.containsKey(Checkout.orderAccountData.deliveryOption.value))
	            Checkout.orderAccountData.shipping_cost = costs.get(Checkout.orderAccountData.deliveryOption.value);

	        // Returns the list even when it is empty. Both error paths below return null instead.
	        return vItems;
        }
        catch (SAXException ex)
        {
            // SAX errors are posted, while other exceptions, such as from the listeners, are only
            // printed.
            ErrorHandler.PostError(ex);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }
}
