package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;

import gr.cyravio.plus4u.structures.ItemX;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Parses a product's details (and, with the same format, a page of its user comments) into an
 * ItemX.
 *
 * <pre>
 * &lt;items&gt;
 *   &lt;item&gt;
 *     &lt;id/&gt; &lt;title/&gt; &lt;developer/&gt; &lt;category/&gt; &lt;subcat2/&gt;
 *     &lt;price/&gt; &lt;price_old/&gt; &lt;discount/&gt; &lt;avail/&gt; &lt;avail_image/&gt;
 *     &lt;rating_image/&gt; &lt;rating_count/&gt; &lt;rating_number/&gt; &lt;warranty/&gt; (1 = shown)
 *     &lt;descr/&gt; (HTML) &lt;imagecount/&gt;
 *     &lt;images&gt; &lt;image/&gt; &lt;imagedate/&gt; &lt;imagebig/&gt; &lt;imagebigdate/&gt; &lt;/images&gt; (one per picture)
 *     &lt;subcode/&gt; &lt;supercode/&gt; &lt;is_supercode/&gt; &lt;supercode_list/&gt;
 *     &lt;combo_title/&gt;
 *     &lt;combo&gt; &lt;option id="..." available="1"&gt;text&lt;/option&gt; &lt;/combo&gt;
 *     &lt;user_rating_header/&gt;
 *     &lt;comments&gt; &lt;comment/&gt; &lt;/comments&gt;
 *     &lt;also&gt;
 *       &lt;item&gt; &lt;id/&gt; &lt;title/&gt; &lt;category/&gt; &lt;price/&gt; &lt;price_old/&gt; &lt;image/&gt;
 *             &lt;is_supercode/&gt; &lt;supercode_list/&gt; &lt;/item&gt;
 *     &lt;/also&gt;
 *   &lt;/item&gt;
 * &lt;/items&gt;
 * </pre>
 */
public class ItemXParser {
	private ItemX item;
	private ItemX alsoItem;
	private ItemX.ComboItem comboItem;
	private File XMLFile;

	/**
	 * file is the cached copy of the stream (null when the data did not come from a file); a
	 * copy that cannot be parsed is reported and deleted.
	 */
	public ItemX returnItem(InputStream stream, File file) {
		XMLFile = file;
		return parse(stream);
	}

	/**
	 * Returns the product, or null when parsing fails.
	 */
	public ItemX parse(InputStream stream) {
		final RootElement root = new RootElement("items");

		final Element product = root.getChild("item");
		final Element id = product.getChild("id");
		final Element title = product.getChild("title");
		final Element developer = product.getChild("developer");
		final Element category = product.getChild("category");
		final Element subcat2 = product.getChild("subcat2");
		final Element price = product.getChild("price");
		final Element priceOld = product.getChild("price_old");
		final Element discount = product.getChild("discount");
		final Element avail = product.getChild("avail");
		final Element availImage = product.getChild("avail_image");
		final Element ratingImage = product.getChild("rating_image");
		final Element ratingCount = product.getChild("rating_count");
		final Element ratingNumber = product.getChild("rating_number");
		final Element warranty = product.getChild("warranty");
		final Element descr = product.getChild("descr");
		final Element imageCount = product.getChild("imagecount");
		final Element images = product.getChild("images");
		final Element image = images.getChild("image");
		final Element imageDate = images.getChild("imagedate");
		final Element imageBig = images.getChild("imagebig");
		final Element imageBigDate = images.getChild("imagebigdate");
		final Element subcode = product.getChild("subcode");
		final Element supercode = product.getChild("supercode");
		final Element isSupercode = product.getChild("is_supercode");
		final Element supercodeList = product.getChild("supercode_list");
		final Element comboTitle = product.getChild("combo_title");
		final Element combo = product.getChild("combo");
		final Element comboOption = combo.getChild("option");
		final Element userRatingHeader = product.getChild("user_rating_header");
		final Element comments = product.getChild("comments");
		final Element comment = comments.getChild("comment");
		final Element also = product.getChild("also");
		final Element alsoProduct = also.getChild("item");
		final Element alsoId = alsoProduct.getChild("id");
		final Element alsoTitle = alsoProduct.getChild("title");
		final Element alsoCategory = alsoProduct.getChild("category");
		final Element alsoPrice = alsoProduct.getChild("price");
		final Element alsoPriceOld = alsoProduct.getChild("price_old");
		final Element alsoImage = alsoProduct.getChild("image");
		final Element alsoIsSupercode = alsoProduct.getChild("is_supercode");
		final Element alsoSupercodeList = alsoProduct.getChild("supercode_list");

		product.setStartElementListener(attributes -> item = new ItemX());

		id.setEndTextElementListener(body -> item.Id = body);
		title.setEndTextElementListener(body -> item.Title = body);
		developer.setEndTextElementListener(body -> item.Developer = body);
		category.setEndTextElementListener(body -> item.Category = body);
		subcat2.setEndTextElementListener(body -> item.Subcat2 = body);
		price.setEndTextElementListener(body -> item.Price = body);
		priceOld.setEndTextElementListener(body -> item.PriceOld = body);
		discount.setEndTextElementListener(body -> item.Discount = body);
		avail.setEndTextElementListener(body -> item.Availability = body);
		availImage.setEndTextElementListener(body -> item.AvailabilityImage = body);
		ratingImage.setEndTextElementListener(body -> item.RatingImage = body);
		ratingCount.setEndTextElementListener(body -> item.RatingCount = body);
		ratingNumber.setEndTextElementListener(body -> item.RatingNumber = body);
		// Only the exact text "1" shows the warranty bar.
		warranty.setEndTextElementListener(body -> item.WarrantyBanner = body.equals("1"));
		descr.setEndTextElementListener(body -> item.Description = body);
		// Must be an integer: the number of pages of the image pager.
		imageCount.setEndTextElementListener(body -> item.imageCount = Integer.valueOf(body));

		// Each <images> block is one picture; the four lists stay index for index.
		image.setEndTextElementListener(body -> item.imageUrls.add(body));
		imageDate.setEndTextElementListener(body -> item.imageUrlsDates.add(body));
		imageBig.setEndTextElementListener(body -> item.imageBigUrls.add(body));
		imageBigDate.setEndTextElementListener(body -> item.imageBigUrlsDates.add(body));

		subcode.setEndTextElementListener(body -> item.subcode = body);
		supercode.setEndTextElementListener(body -> item.supercode = body);
		isSupercode.setEndTextElementListener(body -> item.isSupercode = body.equals("1"));
		supercodeList.setEndTextElementListener(body -> item.supercodeList = body);

		comboTitle.setEndTextElementListener(body -> item.comboTitle = body);
		combo.setStartElementListener(attributes -> item.comboList = new ArrayList<ItemX.ComboItem>());
		comboOption.setStartElementListener(attributes -> {
			comboItem = item.new ComboItem();
			comboItem.id = attributes.getValue("id");
			comboItem.isAvailable = "1".equals(attributes.getValue("available"));
		});
		comboOption.setEndTextElementListener(body -> {
			comboItem.text = body;
			item.comboList.add(comboItem);
		});

		userRatingHeader.setEndTextElementListener(body -> item.UserRatingHeader = body);
		comment.setEndTextElementListener(body -> item.userComments.add(body));

		alsoProduct.setStartElementListener(attributes -> alsoItem = new ItemX());
		alsoProduct.setEndElementListener(() -> item.AlsoItems.add(alsoItem));
		alsoId.setEndTextElementListener(body -> alsoItem.Id = body);
		alsoTitle.setEndTextElementListener(body -> alsoItem.Title = body);
		alsoCategory.setEndTextElementListener(body -> alsoItem.Category = body);
		alsoPrice.setEndTextElementListener(body -> alsoItem.Price = body);
		alsoPriceOld.setEndTextElementListener(body -> alsoItem.PriceOld = body);
		alsoImage.setEndTextElementListener(body -> alsoItem.imageUrls.add(body));
		alsoIsSupercode.setEndTextElementListener(body -> alsoItem.isSupercode = body.equals("1"));
		alsoSupercodeList.setEndTextElementListener(body -> alsoItem.supercodeList = body);

		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			return item;
		} catch (SAXException saxe) {
			if (XMLFile != null) {
				// Only a non-empty file is posted with the parse error.
				String error = "";
				try {
					error = LocalFiles.ReadFileContents(XMLFile);
				} catch (Exception e) {
				}
				if (error.length() > 0) ErrorHandler.PostError(saxe, error);

				// The malformed copy is removed so the next visit downloads it again.
				try {
					XMLFile.delete();
				} catch (Exception e2) {
				}
			} else {
				ErrorHandler.PostError(saxe);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return null;
	}
}
