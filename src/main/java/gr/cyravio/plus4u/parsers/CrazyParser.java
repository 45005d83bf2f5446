package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.CrazyItem;
import gr.cyravio.plus4u.structures.CrazyStuff;

import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Parses the crazy-sundays offers feed into CrazyStuff.
 *
 * <pre>
 * &lt;items&gt;
 *   &lt;item&gt;
 *     &lt;id/&gt; &lt;title/&gt; &lt;price/&gt; &lt;price_crazy/&gt; &lt;price_old/&gt;
 *     &lt;image/&gt; &lt;imagedate/&gt; &lt;avail/&gt;
 *   &lt;/item&gt;
 * &lt;/items&gt;
 * </pre>
 */
public class CrazyParser {
	private final CrazyStuff crazyStuff = new CrazyStuff();
	private CrazyItem crazyItem;

	/**
	 * All items read, in feed order; after a parse error, the items read before it.
	 */
	public CrazyStuff returnCrazyStuff(InputStream stream) {
		parse(stream);
		return crazyStuff;
	}

	/**
	 * Returns the last item parsed, or null when there is none or parsing fails.
	 */
	public CrazyItem parse(InputStream stream) {
		final RootElement root = new RootElement("items");

		final Element item = root.getChild("item");
		final Element id = item.getChild("id");
		final Element title = item.getChild("title");
		final Element price = item.getChild("price");
		final Element priceCrazy = item.getChild("price_crazy");
		final Element priceOld = item.getChild("price_old");
		final Element image = item.getChild("image");
		final Element imageDate = item.getChild("imagedate");
		final Element avail = item.getChild("avail");

		item.setStartElementListener(attributes -> crazyItem = new CrazyItem());
		item.setEndElementListener(() -> crazyStuff.add(crazyItem));

		id.setEndTextElementListener(body -> crazyItem.setId(body));

		title.setEndTextElementListener(body -> crazyItem.setTitle(body));

		// An empty price leaves it unset (null), which the screen shows as 0.
		price.setEndTextElementListener(body -> crazyItem.setPrice(toFloat(body)));

		priceCrazy.setEndTextElementListener(body -> crazyItem.setPriceCrazy(toFloat(body)));

		priceOld.setEndTextElementListener(body -> crazyItem.setPriceOld(toFloat(body)));

		image.setEndTextElementListener(body -> crazyItem.setOfferImage(body));

		imageDate.setEndTextElementListener(body -> crazyItem.setImageOfferDate(body));

		avail.setEndTextElementListener(body -> crazyItem.setAvailability(body));

		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			return crazyItem;
		} catch (SAXException saxe) {
			ErrorHandler.PostError(saxe);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return null;
	}

	private static Float toFloat(String body) {
		return Strings.isEmptyOrNull(body) ? null : Float.valueOf(body);
	}
}
