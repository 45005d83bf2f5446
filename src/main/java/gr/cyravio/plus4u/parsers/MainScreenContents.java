/*
 * Parses the main-screen XML feed, whose root is a categories element, into this object's public
 * lists and strings and into the shared GlobalStorage lists. parse() first empties the three logo
 * preferences and replaces the six GlobalStorage option lists. It then wires start, end and text
 * listeners onto an android.sax element tree, and Xml.parse fires them while it streams the
 * document. Repeating records (categories, menubar items, banners, push categories, pickup points)
 * are created in a private working field on their start tag, filled by child text listeners and
 * appended on their end tag. Option records read a value attribute on their start tag and are
 * stored only when that value is non-empty.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.Area;
import gr.cyravio.plus4u.structures.CardDose;
import gr.cyravio.plus4u.structures.CatItems;
import gr.cyravio.plus4u.structures.Category;
import gr.cyravio.plus4u.structures.CreditType;
import gr.cyravio.plus4u.structures.DeliveryOption;
import gr.cyravio.plus4u.structures.MainScreenBanner;
import gr.cyravio.plus4u.structures.MainScreenScrollItem;
import gr.cyravio.plus4u.structures.PaymentBank;
import gr.cyravio.plus4u.structures.PaymentOption;
import gr.cyravio.plus4u.structures.PickupPoint;
import gr.cyravio.plus4u.structures.PushCategoryObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The DefaultHandler callbacks are not overridden; all parsing goes through the content handler of
 * the RootElement built in parse, and the listeners below do the work.
 */
public class MainScreenContents extends DefaultHandler
{
	/**
	 * Working objects for the record that is currently open. Each is replaced by the start
	 * listener of its element and read by that element's child text listeners and end listener, so
	 * it holds meaningful data only between a start tag and its matching end tag.
	 */
	private MainScreenBanner bannerItem;
	private MainScreenScrollItem newItem;
	private Category category;
	private CreditType creditType;
	private PaymentBank paymentBank;
	private PaymentOption paymentOption;
	private DeliveryOption deliveryOption;
	private PickupPoint pickup_point;
	/**
	 * Results filled during parse. Nothing in parse clears these lists, so calling parse twice on
	 * the same instance appends the second feed's entries after the first.
	 */
	public CatItems categories = new CatItems();
	public ArrayList<MainScreenBanner> banners = new ArrayList<MainScreenBanner>();
	public ArrayList<MainScreenScrollItem> horizontalScrollItems =	new ArrayList<MainScreenScrollItem>();
	public ArrayList<PushCategoryObject> pushCategories = new ArrayList<PushCategoryObject>();
	public ArrayList<PickupPoint> pickup_points = new ArrayList<PickupPoint>();
	/**
	 * Scalar results keep these defaults when their element is absent from the feed.
	 */
	public String serverMessage = "";
	public boolean requireUpdate = false;
	public String splashUrl = "";
	public String splashId = "";
	public String newsletterId = "";
	public String webOverlayUrl = "";
	private PushCategoryObject pushCategory;
	private Area area;
	private CardDose cardDose;

	/**
	 * Returns this when the whole stream parses as UTF-8, and null after any exception. By then
	 * the lists and GlobalStorage may already hold part of the feed. Application.context is used
	 * before the try block, so a failure there escapes this method instead of returning null.
	 */
	public MainScreenContents parse(InputStream stream)
	{
		// Reset the stored logo settings and the global option lists before parsing
		Application.context.getSharedPreferences("settings", 0).edit().putString("logo_url", "").commit();
		Application.context.getSharedPreferences("settings", 0).edit().putString("logo_url_vertical", "").commit();
		Application.context.getSharedPreferences("settings", 0).edit().putString("logo_color", "").commit();
		// New lists are assigned rather than the old ones being cleared, so any code still holding
		// an old list keeps its previous options, while GlobalStorage reflects only this feed.
		GlobalStorage.DeliveryOptions = new ArrayList<DeliveryOption>();
		GlobalStorage.PaymentOptions = new ArrayList<PaymentOption>();
		GlobalStorage.PaymentBanks = new ArrayList<PaymentBank>();
		GlobalStorage.CreditTypes = new ArrayList<CreditType>();
		GlobalStorage.Areas = new ArrayList<Area>();
		GlobalStorage.CardDoses = new ArrayList<CardDose>();

		// Listeners fire only for the exact nesting built here, for example
		// categories/category/cat. A tag with the same name anywhere else, and any element without
		// a listener, is ignored.
		RootElement element = new RootElement("categories");
		Element categoryElement = element.getChild("category");
		Element subcatsElement = categoryElement.getChild("subcats");
		Element catElement = categoryElement.getChild("cat");
		Element iconElement = categoryElement.getChild("icon");
		Element catnameElement = categoryElement.getChild("catname");
		Element subtitleElement = categoryElement.getChild("subtitle");
		Element imageElement = categoryElement.getChild("image");
		Element imagedateElement = categoryElement.getChild("imagedate");

		Element logoUrlElement = element.getChild("logo_url");
		Element logoUrlVerticalElement = element.getChild("logo_url_vertical");
		Element logoColorElement = element.getChild("logo_color");

		// Each option list is a wrapper element holding repeated children, such as
		// delivery_options/delivery_option; only the inner element gets listeners.
		Element deliveryOptionElement = element.getChild("delivery_options").getChild("delivery_option");
		Element paymentOptionElement = element.getChild("payment_options").getChild("payment_option");
		Element paymentBankElement = element.getChild("payment_banks").getChild("payment_bank");
		Element creditTypeElement = element.getChild("credit_types").getChild("credit_type");
		Element areaElement = element.getChild("areas").getChild("area");
		Element cardDoseElement = element.getChild("card_doses").getChild("card_dose");

		// Menubar items under menubars/item become the entries of horizontalScrollItems.
		Element menubarItemElement = element.getChild("menubars").getChild("item");
		Element menubarTitleElement = menubarItemElement.getChild("title");
		Element menubarSimgurlElement = menubarItemElement.getChild("simgurl");
		Element menubarBimgurlElement = menubarItemElement.getChild("bimgurl");
		Element menubarItemLinkElement = menubarItemElement.getChild("item_link");
		Element menubarBrowserElement = menubarItemElement.getChild("browser");
		Element menubarBarElement = menubarItemElement.getChild("bar");


		Element bannerItemElement = element.getChild("banners").getChild("banner_item");
		Element bannerLinkElement = bannerItemElement.getChild("banner_link");
		Element bannerImageElement = bannerItemElement.getChild("banner_image");
		Element bannerTitleElement = bannerItemElement.getChild("banner_title");

		Element pushCategoryElement = element.getChild("push_categories").getChild("push_category");
		Element pushIdElement = pushCategoryElement.getChild("push_id");
		Element pushTitleElement = pushCategoryElement.getChild("push_title");

		Element serverMessageElement = element.getChild("servermessage");
		Element requireUpdateElement = element.getChild("requireupdate");
		Element splashUrlElement = element.getChild("splash_url");
		Element splashIdElement = element.getChild("splash_id");
		Element newsletterIdElement = element.getChild("newsletter_id");
		Element webOverlayElement = element.getChild("webover");
		
		Element pickupPointElement = element.getChild("pickup_points").getChild("pickup_point");
		Element pickupPointIdElement = pickupPointElement.getChild("pickup_point_id");
		Element pickupPointTitleElement = pickupPointElement.getChild("pickup_point_title");
		Element pickupPointCityElement = pickupPointElement.getChild("pickup_point_city");
		Element pickupPointAddressElement = pickupPointElement.getChild("pickup_point_address");
		Element pickupPointPrefixElement = pickupPointElement.getChild("pickup_point_prefix");
		Element pickupPointAdminShipIdElement = pickupPointElement.getChild("pickup_point_admin_ship_id");
		Element pickupPointCheckoutApostoliElement = pickupPointElement.getChild("pickup_point_checkout_apostoli");
		Element pickupPointPostalElement = pickupPointElement.getChild("pickup_point_postal");
		Element pickupPointMapElement = pickupPointElement.getChild("pickup_point_map");
		
		// Writes into the Category created by the category start listener. The order in which
		// listeners are registered does not matter; only document order does.
		imageElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String subCatImg) {
				category.subCatImg = subCatImg;
			}
		});

		imagedateElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String subCatImgDate) {
				category.subCatImgDate = subCatImgDate;
			}
		});

		// A fresh Category for each category start tag keeps child text from spilling into the
		// previous entry.
		categoryElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				category = new Category();
			}
		});
		// Appends even when some children were missing, leaving those fields at their defaults.
		categoryElement.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				categories.add(category);
			}
		});
		subcatsElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String subcats)
			{
				category.subcats = subcats;
			}
		});
		catElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String cat)
			{
				category.cat = cat;
			}
		});
		iconElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String icon)
			{
				category.icon = icon;
			}
		});
		catnameElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String catName)
			{
				category.catName = catName;
			}
		});
		subtitleElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String subtitle)
			{
				category.subtitle = subtitle;
			}
		});

		// Overwrites the empty value stored at the top of parse. It goes through the current
		// activity's settings preferences, and commit completes the write before the listener
		// returns.
		logoUrlElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				Application.current_activity.getSharedPreferences("settings", 0).edit().putString("logo_url", s).commit();
			}
		});

		logoUrlVerticalElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				Application.current_activity.getSharedPreferences("settings", 0).edit().putString("logo_url_vertical", s).commit();
			}
		});

		logoColorElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				Application.current_activity.getSharedPreferences("settings", 0).edit().putString("logo_color", s).commit();
			}
		});

		menubarItemElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				newItem = new MainScreenScrollItem();
			}
		});
		// Added on the end tag, so the item already carries every child value that appeared.
		menubarItemElement.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				horizontalScrollItems.add(newItem);
			}
		});
		menubarTitleElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				newItem.Title = s;
			}
		});
		menubarSimgurlElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				newItem.ImageUrl = s;
			}
		});
		menubarBimgurlElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				newItem.LandscapeImageURL = s;
			}
		});
		menubarItemLinkElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				newItem.LinkUrl = s;
			}
		});
		menubarBrowserElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				// Only the exact text 1 turns on ExternalBrowser; 0, true or an empty body give
				// false.
				newItem.ExternalBrowser = s.equals("1");
			}
		});
		menubarBarElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				// parseInt throws on empty or non-numeric text such as 2a, which stops the parse
				// and makes parse return null.
				newItem.Bar = Integer.parseInt(s);
			}
		});

		bannerItemElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				bannerItem = new MainScreenBanner();
			}
		});
		bannerItemElement.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				banners.add(bannerItem);
			}
		});
		bannerTitleElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String title)
			{
				bannerItem.title = title;
			}
		});
		bannerLinkElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String link)
			{
				bannerItem.link = link;
			}
		});
		bannerImageElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String image)
			{
				bannerItem.image = image;
			}
		});

		deliveryOptionElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				deliveryOption = new DeliveryOption();
				// delivery is true only for the attribute text 1. The value attribute is run
				// through NullToEmpty, and the end listener drops the option when that value is
				// empty.
				deliveryOption.isDelivery = "1".equals(attributes.getValue("delivery"));
				deliveryOption.value = Strings.NullToEmpty(attributes.getValue("value"));
			}
		});
		// The element's own text becomes the label. The null guard returns when no start listener
		// has run yet.
		deliveryOptionElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (deliveryOption == null)
					return;
				if (deliveryOption.value.equals(""))
					return;
				deliveryOption.text = text;
				// index is the list size before adding, so kept options are numbered 0, 1, 2 in
				// document order. With values a, empty and b, options a and b get indices 0 and 1.
				deliveryOption.index = GlobalStorage.DeliveryOptions.size();
				GlobalStorage.DeliveryOptions.add(deliveryOption);
			}
		});

		paymentOptionElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				paymentOption = new PaymentOption();
				paymentOption.value = Strings.NullToEmpty(attributes.getValue("value"));
			}
		});
		// Same rule as delivery options: an empty value skips the entry, and index is its position
		// in GlobalStorage.PaymentOptions.
		paymentOptionElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (paymentOption == null)
					return;
				if (paymentOption.value.equals(""))
					return;
				paymentOption.text = text;
				paymentOption.index = GlobalStorage.PaymentOptions.size();
				GlobalStorage.PaymentOptions.add(paymentOption);
			}
		});

		paymentBankElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				paymentBank = new PaymentBank();
				paymentBank.value = Strings.NullToEmpty(attributes.getValue("value"));
			}
		});
		// An empty value attribute skips the bank; otherwise it is numbered by its position among
		// the kept banks.
		paymentBankElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (paymentBank == null)
					return;
				if (paymentBank.value.equals(""))
					return;
				paymentBank.text = text;
				paymentBank.index = GlobalStorage.PaymentBanks.size();
				GlobalStorage.PaymentBanks.add(paymentBank);
			}
		});

		creditTypeElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				creditType = new CreditType();
				creditType.value = Strings.NullToEmpty(attributes.getValue("value"));
			}
		});
		// An empty value attribute skips the credit type; otherwise it is numbered by its position
		// among the kept credit types.
		creditTypeElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (creditType == null)
					return;
				if (creditType.value.equals(""))
					return;
				creditType.text = text;
				creditType.index = GlobalStorage.CreditTypes.size();
				GlobalStorage.CreditTypes.add(creditType);
			}
		});

		areaElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				area = new Area();
				area.value = Strings.NullToEmpty(attributes.getValue("value"));
				// -1 is mapped to empty, so that entry is dropped at the end tag just like one
				// with no value. Area values -1, 5 and 7 therefore produce two areas with indices
				// 0 and 1.
				if (area.value.equals("-1"))
					area.value = "";
			}
		});
		areaElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (area == null)
					return;
				if (area.value.equals(""))
					return;
				area.text = text;
				area.index = GlobalStorage.Areas.size();
				GlobalStorage.Areas.add(area);
			}
		});

		cardDoseElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				cardDose = new CardDose();
				cardDose.value = Strings.NullToEmpty(attributes.getValue("value"));
			}
		});
		// Same filtering and numbering as the other option lists, applied to
		// GlobalStorage.CardDoses.
		cardDoseElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String text)
			{
				if (cardDose == null)
					return;
				if (cardDose.value.equals(""))
					return;
				cardDose.text = text;
				cardDose.index = GlobalStorage.CardDoses.size();
				GlobalStorage.CardDoses.add(cardDose);
			}
		});

		pushCategoryElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				pushCategory = new PushCategoryObject();
			}
		});
		// Every push_category is appended, even when push_id or push_title is missing.
		pushCategoryElement.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				pushCategories.add(pushCategory);
			}
		});
		pushIdElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				pushCategory.Id = s;
			}
		});
		pushTitleElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String s)
			{
				pushCategory.Title = s;
			}
		});

		serverMessageElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String serverMessage)
			{
				// The this qualifier is needed because the parameter shadows the field; without it
				// only the parameter would change. The splash, newsletter and overlay listeners
				// below rely on the same form.
				MainScreenContents.this.serverMessage = serverMessage;
			}
		});

		requireUpdateElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String s)
			{
				// requireUpdate is true only for the exact text 1; any other body leaves it false,
				// overwriting an earlier element of the same name.
				requireUpdate = s.equals("1");
			}
		});

		splashUrlElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String splashUrl)
			{
				MainScreenContents.this.splashUrl = splashUrl;
			}
		});
		
		splashIdElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String splashId)
			{
				MainScreenContents.this.splashId = splashId;
			}
		});

		newsletterIdElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String newsletterId)
			{
				MainScreenContents.this.newsletterId = newsletterId;
			}
		});

		webOverlayElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String webOverlayUrl)
			{
				MainScreenContents.this.webOverlayUrl = webOverlayUrl;
			}
		});

		pickupPointElement.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				pickup_point = new PickupPoint();
				// index is taken on the start tag from the current list size, which equals this
				// point's position in pickup_points once the end listener appends it.
				pickup_point.index = pickup_points.size();
			}
		});
		pickupPointElement.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// Unlike the option lists, pickup points are kept even without an id.
				pickup_points.add(pickup_point);
			}
		});
		pickupPointIdElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String id)
			{
				pickup_point.id = id;
			}
		});
		pickupPointTitleElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String title)
			{
				pickup_point.title = title;
			}
		});
		pickupPointCityElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String city)
			{
				pickup_point.city = city;
			}
		});
		pickupPointAddressElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String address)
			{
				pickup_point.address = address;
			}
		});
		pickupPointPrefixElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String prefix)
			{
				pickup_point.prefix = prefix;
			}
		});
		pickupPointAdminShipIdElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String admin_ship_id)
			{
				pickup_point.admin_ship_id = admin_ship_id;
			}
		});
		pickupPointCheckoutApostoliElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String checkout_apostoli)
			{
				pickup_point.checkout_apostoli = checkout_apostoli;
			}
		});
		pickupPointPostalElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String postal)
			{
				pickup_point.postal = postal;
			}
		});
		pickupPointMapElement.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String map)
			{
				pickup_point.map = map;
			}
		});


		try
		{
			// Xml.parse drives the RootElement's content handler, and every listener above runs
			// synchronously inside this call.
			Xml.parse(stream, Xml.Encoding.UTF_8, element.getContentHandler());
			return this;
		} catch (SAXException e)
		{
			// On malformed XML, the saved copy of the feed is read from mainscreen.xml in the
			// files directory and posted with the error. If the file cannot be read or is empty,
			// nothing is posted and the method falls through to return null.
			String s = "";
			try
			{
				s = LocalFiles.ReadFileContents(new File(LocalFiles.FilesDirectory+ "mainscreen.xml"));
			}catch(Exception ex)
			{

			}
			if (s.length() > 0)
				ErrorHandler.PostError(e, s);
		} catch (Exception e)
		{
			// Other failures are only printed before null is returned.
			ErrorHandler.PrintError(e);
			return null;
		}


		// Reached only after a SAXException. Entries gathered before the error remain in the lists
		// and in GlobalStorage.
		return null;
	}
}
