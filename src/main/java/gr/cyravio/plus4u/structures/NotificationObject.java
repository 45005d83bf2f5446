/*
 * Holds the text, images, colours, sizes and layout settings for one notification, and fills them
 * from an XML document whose root element is notification. The parse method registers one
 * android.sax text listener per known child element, then runs a single UTF-8 SAX pass. During
 * that pass each listener writes the element's trimmed text straight into this object's public
 * fields, converting colours, integer sizes, gravity keywords, icon names and the type keyword on
 * the way. Two private helpers turn keywords into Gravity flags and drawable resource ids. Fields
 * whose elements are absent keep their declared defaults, so readers see a mix of parsed values
 * and fallbacks.
 */
package gr.cyravio.plus4u.structures;

import android.graphics.Color;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.Gravity;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.R;

import java.io.InputStream;
import java.io.Serializable;

/**
 * parse fills the instance it is called on and returns that same instance, so use a fresh object
 * per document to avoid keeping values from an earlier parse.
 */
public class NotificationObject implements Serializable
{
	/**
	 * Fixed serial id. Java serialization rejects stored instances whose id differs from this one,
	 * so changing it breaks reading objects saved earlier.
	 */
	private static final long serialVersionUID = 7521941952247379030L;

	/**
	 * Chosen by the type element. SIMPLE is both the field default and the fallback for a missing
	 * or unrecognised keyword.
	 */
	public enum NOTIFICATION_TYPE { SIMPLE, IMAGE, INBOX, SHOWCASE }

	public String id;
	public String category;
	public String title;
	public String message;
	public String action;
	public String ticker;
	public NOTIFICATION_TYPE type = NOTIFICATION_TYPE.SIMPLE;

	public String large_icon;
	/**
	 * Both drawable ids start as the eshop icon and change only when a large_icon or small_icon
	 * element is parsed through GetIconResourceId.
	 */
	public int large_icon_resource = R.drawable.notification_eshop;
	public String small_icon;
	public int small_icon_resource = R.drawable.notification_eshop;

	public String image_url;
	public String image_header;
	public String image_text;
	/**
	 * Colour fields hold a packed ARGB int from Color.parseColor. 0 stays when the element is
	 * missing or its text is not a valid colour.
	 */
	public int image_text_background = 0;
	/**
	 * Size fields are boxed, so null means no size was given or the text was not a valid integer.
	 */
	public Integer image_text_size;
	public String image_price_text;
	/**
	 * Unlike the showcase gravities, this starts at 0 and becomes a Gravity value only once an
	 * image_price_gravity element is parsed.
	 */
	public int image_price_gravity;
	public Integer image_price_size;
	public int image_price_background = 0;

	public String summary_text;
	public String inbox_line1;
	public String inbox_line2;
	public String inbox_line3;
	public String inbox_line4;
	public String inbox_line5;

	public String inbox_button_left_text;
	public String inbox_button_center_text;
	public String inbox_button_right_text;

	public String simple_image;

	public String showcase_title;
	public Integer showcase_title_size;

	public String showcase1_image;
	public String showcase1_text;
	public Integer showcase1_text_size;
	public String showcase1_price;
	public Integer showcase1_price_size;
	/**
	 * Showcase price gravities default to CENTER when the element is absent, but a present element
	 * with an unknown keyword gets TOP|LEFT from GetGravity.
	 */
	public int showcase1_price_gravity = Gravity.CENTER;
	public String showcase1_action;

	public String showcase2_image;
	public String showcase2_text;
	public Integer showcase2_text_size;
	public String showcase2_price;
	public Integer showcase2_price_size;
	public int showcase2_price_gravity = Gravity.CENTER;
	public String showcase2_action;

	public String showcase3_image;
	public String showcase3_text;
	public Integer showcase3_text_size;
	public String showcase3_price;
	public Integer showcase3_price_size;
	public int showcase3_price_gravity = Gravity.CENTER;
	public String showcase3_action;

	/**
	 * Listeners fire in document order as each element's text ends, so a repeated element leaves
	 * its last value. Only direct children of the root with the names below are matched, and other
	 * elements are ignored. Returns this on success. If the parse throws, it reports the error and
	 * returns null, and any fields already set stay set.
	 */
	public NotificationObject parse(final InputStream data)
	{
		// Parsers to get the nodes and their data to obj
		RootElement root = new RootElement("notification");

		// getChild only declares which element names to watch. Nothing is read until Xml.parse
		// below drives the root's content handler.
		Element _xml_id = root.getChild("id");
		Element _xml_category = root.getChild("category");
		Element _xml_action = root.getChild("action");
		Element _xml_title = root.getChild("title");
		Element _xml_message = root.getChild("message");
		Element _xml_ticker = root.getChild("ticker");
		Element _xml_large_icon = root.getChild("large_icon");
		Element _xml_small_icon = root.getChild("small_icon");
		Element _xml_type = root.getChild("type");

		Element _xml_image_url = root.getChild("image_url");
		Element _xml_image_header = root.getChild("image_header");
		Element _xml_image_text = root.getChild("image_text");
		Element _xml_image_text_size = root.getChild("image_text_size");
		Element _xml_image_text_background = root.getChild("image_text_background");
		Element _xml_image_price_text = root.getChild("image_price_text");
		Element _xml_image_price_gravity = root.getChild("image_price_gravity");
		Element _xml_image_price_size = root.getChild("image_price_size");
		Element _xml_image_price_background = root.getChild("image_price_background");

		Element _xml_inbox_button_left_text = root.getChild("inbox_button_left_text");
		Element _xml_inbox_button_center_text = root.getChild("inbox_button_center_text");
		Element _xml_inbox_button_right_text = root.getChild("inbox_button_right_text");

		Element _xml_summary_text = root.getChild("summary_text");
		Element _xml_inbox_line1 = root.getChild("inbox_line1");
		Element _xml_inbox_line2 = root.getChild("inbox_line2");
		Element _xml_inbox_line3 = root.getChild("inbox_line3");
		Element _xml_inbox_line4 = root.getChild("inbox_line4");
		Element _xml_inbox_line5 = root.getChild("inbox_line5");

		Element _xml_showcase_title = root.getChild("showcase_title");
		Element _xml_showcase_title_size = root.getChild("showcase_title_size");
		Element _xml_showcase1_image = root.getChild("showcase1_image");
		Element _xml_showcase1_text = root.getChild("showcase1_text");
		Element _xml_showcase1_text_size = root.getChild("showcase1_text_size");
		Element _xml_showcase1_price = root.getChild("showcase1_price");
		Element _xml_showcase1_price_size = root.getChild("showcase1_price_size");
		Element _xml_showcase1_price_gravity = root.getChild("showcase1_price_gravity");
		Element _xml_showcase1_action = root.getChild("showcase1_action");
		Element _xml_showcase2_image = root.getChild("showcase2_image");
		Element _xml_showcase2_text = root.getChild("showcase2_text");
		Element _xml_showcase2_text_size = root.getChild("showcase2_text_size");
		Element _xml_showcase2_price = root.getChild("showcase2_price");
		Element _xml_showcase2_price_size = root.getChild("showcase2_price_size");
		Element _xml_showcase2_price_gravity = root.getChild("showcase2_price_gravity");
		Element _xml_showcase2_action = root.getChild("showcase2_action");
		Element _xml_showcase3_image = root.getChild("showcase3_image");
		Element _xml_showcase3_text = root.getChild("showcase3_text");
		Element _xml_showcase3_text_size = root.getChild("showcase3_text_size");
		Element _xml_showcase3_price = root.getChild("showcase3_price");
		Element _xml_showcase3_price_size = root.getChild("showcase3_price_size");
		Element _xml_showcase3_price_gravity = root.getChild("showcase3_price_gravity");
		Element _xml_showcase3_action = root.getChild("showcase3_action");

		// This listener gets the id node data
		_xml_id.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// As with the other string listeners here, the trimmed body is stored without any
				// format check. An empty element still triggers the listener and overwrites the
				// field.
				id = Strings.Trim(body);
			}
		});

		// This listener gets the category node data
		_xml_category.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				category = Strings.Trim(body);
			}
		});

		// This listener gets the action node data
		_xml_action.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				action = Strings.Trim(body);
			}
		});

		// This listener gets the title node data
		_xml_title.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				title = Strings.Trim(body);
			}
		});

		// This listener gets the message node data
		_xml_message.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				message = Strings.Trim(body);
			}
		});

		// This listener gets the ticker node data
		_xml_ticker.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				ticker = Strings.Trim(body);
			}
		});

		// This listener gets the image_url node data
		_xml_image_url.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				image_url = Strings.Trim(body);
			}
		});

		// This listener gets the image_header node data
		_xml_image_header.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				image_header = Strings.Trim(body);
			}
		});

		// This listener gets the summary_text node data
		_xml_summary_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				summary_text = Strings.Trim(body);
			}
		});

		// This listener gets the image_text node data
		_xml_image_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				image_text = Strings.Trim(body);
			}
		});

		_xml_image_text_background.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB, so "#FF0000"
					// yields 0xFFFF0000. An unrecognised value throws, and the empty catch keeps
					// the previous value, 0 by default.
					image_text_background = Color.parseColor(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		// This listener gets the image_price_text node data
		_xml_image_price_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				image_price_text = Strings.Trim(body);
			}
		});

		_xml_image_price_gravity.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// GetGravity maps the keyword to Gravity flags. For example, "bottom_right" gives
				// BOTTOM|RIGHT.
				image_price_gravity = GetGravity(Strings.Trim(body));
			}
		});

		_xml_image_price_background.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// Same rule as the text background: a bad colour string is ignored and the
					// field keeps its earlier value.
					image_price_background = Color.parseColor(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_inbox_button_left_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_button_left_text = Strings.Trim(body);
			}
		});

		_xml_inbox_button_center_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_button_center_text = Strings.Trim(body);
			}
		});

		_xml_inbox_button_right_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_button_right_text = Strings.Trim(body);
			}
		});

		_xml_image_price_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// Integer.parseInt accepts only an optionally signed decimal integer. "14"
					// stores 14, while "14sp", "14.5" or a null text throws and leaves the field
					// null.
					image_price_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_image_text_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// Same parse-or-ignore rule as image_price_size.
					image_text_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		// This listener gets the inbox_line1 node data
		_xml_inbox_line1.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_line1 = Strings.Trim(body);
			}
		});

		// This listener gets the inbox_line2 node data
		_xml_inbox_line2.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_line2 = Strings.Trim(body);
			}
		});

		// This listener gets the inbox_line3 node data
		_xml_inbox_line3.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_line3 = Strings.Trim(body);
			}
		});

		// This listener gets the inbox_line4 node data
		_xml_inbox_line4.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_line4 = Strings.Trim(body);
			}
		});

		// This listener gets the inbox_line5 node data
		_xml_inbox_line5.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				inbox_line5 = Strings.Trim(body);
			}
		});

		_xml_showcase_title.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase_title = Strings.Trim(body);
			}
		});

		_xml_showcase_title_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// A failed parse leaves showcase_title_size null, which readers must treat as
					// no size given.
					showcase_title_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase1_image.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase1_image = Strings.Trim(body);
			}
		});

		_xml_showcase1_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase1_text = Strings.Trim(body);
			}
		});

		_xml_showcase1_text_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase1_text_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase1_price.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase1_price = Strings.Trim(body);
			}
		});

		_xml_showcase1_price_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase1_price_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase1_action.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase1_action = Strings.Trim(body);
			}
		});

		_xml_showcase1_price_gravity.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Replaces the CENTER default only when this element appears in the document.
				showcase1_price_gravity = GetGravity(Strings.Trim(body));
			}
		});

		_xml_showcase2_image.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase2_image = Strings.Trim(body);
			}
		});

		_xml_showcase2_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase2_text = Strings.Trim(body);
			}
		});

		_xml_showcase2_text_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase2_text_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase2_price.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase2_price = Strings.Trim(body);
			}
		});

		_xml_showcase2_price_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase2_price_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase2_action.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase2_action = Strings.Trim(body);
			}
		});

		_xml_showcase2_price_gravity.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase2_price_gravity = GetGravity(Strings.Trim(body));
			}
		});

		_xml_showcase3_image.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase3_image = Strings.Trim(body);
			}
		});

		_xml_showcase3_text.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase3_text = Strings.Trim(body);
			}
		});

		_xml_showcase3_text_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase3_text_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase3_price.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase3_price = Strings.Trim(body);
			}
		});

		_xml_showcase3_price_size.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					showcase3_price_size = Integer.parseInt(Strings.Trim(body));
				} catch (Exception e)
				{
				}
			}
		});

		_xml_showcase3_action.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase3_action = Strings.Trim(body);
			}
		});

		_xml_showcase3_price_gravity.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				showcase3_price_gravity = GetGravity(Strings.Trim(body));
			}
		});

		// This listener gets the large_icon node data
		_xml_large_icon.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				large_icon = Strings.Trim(body);
				// Both the raw name and its mapped drawable are kept. An unknown name such as
				// "sale" still maps to the eshop drawable.
				large_icon_resource = GetIconResourceId(large_icon);
			}
		});

		// This listener gets the small_icon node data
		_xml_small_icon.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				small_icon = Strings.Trim(body);
				// Same mapping as the large icon. The two icons are resolved independently, so
				// either can be missing.
				small_icon_resource = GetIconResourceId(small_icon);
			}
		});

		// This listener gets the type node data
		_xml_type.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				String value = Strings.Trim(body);

				// Guards against a null result from Strings.Trim, which would otherwise make the
				// replaceAll below throw.
				if (value == null)
				{
					type = NOTIFICATION_TYPE.SIMPLE;
					return;
				}

				// Java's \p{Print} is limited to printable ASCII, so tabs, line breaks and any
				// non-ASCII character are removed before matching. A keyword containing a
				// non-ASCII letter loses that letter and falls through to SIMPLE.
				value = value.replaceAll("[^\\p{Print}]", "");

				// Keywords match case-insensitively, so "Inbox" selects INBOX. Anything else,
				// including empty text, falls back to SIMPLE.
				if (value.equalsIgnoreCase("simple"))
					type = NOTIFICATION_TYPE.SIMPLE;
				else if (value.equalsIgnoreCase("image"))
					type = NOTIFICATION_TYPE.IMAGE;
				else if (value.equalsIgnoreCase("inbox"))
					type = NOTIFICATION_TYPE.INBOX;
				else if (value.equalsIgnoreCase("showcase"))
					type = NOTIFICATION_TYPE.SHOWCASE;
				else
					type = NOTIFICATION_TYPE.SIMPLE;
			}
		});

		// This try to start parsing the input data
		try
		{
			// Decodes the stream as UTF-8 and runs every listener above synchronously on this
			// thread. A document whose root element is not notification makes android.sax throw,
			// which ends in the catch below.
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
			return this;
		} catch (Exception e)
		{
			// I/O errors and malformed XML are both reported here and turned into a null result
			// rather than rethrown.
			ErrorHandler.PrintError(e);
			// Callers must check for null. This object may still hold values from elements read
			// before the error.
			return null;
		}
	}

	/**
	 * Maps a position keyword, compared in lower case, to Gravity flags. The text must match
	 * exactly after lowercasing, so "Top_Left" matches but "top-left" or "top left" does not.
	 */
	private int GetGravity(final String text)
	{
		// A null keyword gives the same TOP|LEFT result as "top_left" and as any unknown keyword.
		if (text == null)
			return Gravity.TOP | Gravity.LEFT;

		if (text.toLowerCase().equals("top_left"))
			return Gravity.TOP | Gravity.LEFT;

		// Side-only keywords centre vertically, so "left" gives CENTER_VERTICAL|LEFT.
		if (text.toLowerCase().equals("left"))
			return Gravity.CENTER_VERTICAL | Gravity.LEFT;

		if (text.toLowerCase().equals("bottom_left"))
			return Gravity.BOTTOM | Gravity.LEFT;

		if (text.toLowerCase().equals("top_right"))
			return Gravity.TOP | Gravity.RIGHT;

		if (text.toLowerCase().equals("right"))
			return Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		if (text.toLowerCase().equals("bottom_right"))
			return Gravity.BOTTOM | Gravity.RIGHT;

		// Edge-only keywords centre horizontally, so "bottom" gives BOTTOM|CENTER_HORIZONTAL.
		if (text.toLowerCase().equals("top"))
			return Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		if (text.toLowerCase().equals("bottom"))
			return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		if (text.toLowerCase().equals("center"))
			return Gravity.CENTER;

		// Fallback for unrecognised keywords, matching the null case above.
		return Gravity.TOP | Gravity.LEFT;
	}

	/**
	 * Maps an icon keyword, compared in lower case, to one of four drawables. For example, "Deals"
	 * gives notification_deals.
	 */
	private int GetIconResourceId(final String name)
	{
		// Null and unrecognised names both fall back to the eshop drawable, which is also the
		// default of both icon resource fields.
		if (name == null)
			return R.drawable.notification_eshop;

		if (name.toLowerCase().equals("crazy"))
			return R.drawable.notification_crazy;
		else if (name.toLowerCase().equals("specials"))
			return R.drawable.notification_specials;
		else if (name.toLowerCase().equals("deals"))
			return R.drawable.notification_deals;

		return R.drawable.notification_eshop;
	}
}
