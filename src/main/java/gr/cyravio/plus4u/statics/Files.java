/*
 * Holds file-name constants only: names of cached XML and image files, most of them starting with
 * the plus4u_ prefix, and names of SharedPreferences files; nothing here reads or writes files.
 */
package gr.cyravio.plus4u.statics;

/**
 * Contains the names of the cached local files and the shared preferences files.
 */
public class Files
{

	//Prefix of the cached local files
	public static final String FILES_PREFIX					= "plus4u_";

	//Cached local xml files
	public static final String XML_MAINSCREEN_CONTENTS			= "mainscreen.xml";
	/**
	 * Except for the main screen file above, every cached XML name carries FILES_PREFIX.
	 */
	public static final String XML_WISHLIST						= FILES_PREFIX + "wishlist.xml";
	public static final String XML_NEWSLETTER					= FILES_PREFIX + "newsletter.xml";
	public static final String XML_CRAZY_SUNDAYS				= FILES_PREFIX + "crazy.xml";
	public static final String XML_POINTS						= FILES_PREFIX + "points.kml";
	public static final String XML_SPECIALS						= FILES_PREFIX + "specials.xml";
	public static final String XML_WIZARD_DATA					= FILES_PREFIX + "wizarddata.xml";
	/**
	 * Names containing ### are patterns; this class does no substitution, so they are not yet
	 * finished file names.
	 */
	public static final String XML_LINKS_LIST					= FILES_PREFIX + "linksx###.xml";
	public static final String XML_LIST_FILTERS					= FILES_PREFIX + "filtersx###.xml";
	public static final String XML_WIZARDS						= FILES_PREFIX + "wizards.xml";
	public static final String XML_SUBCATEGORY					= FILES_PREFIX + "subcat###.xml";
	public static final String XML_ITEM_DETAILS					= FILES_PREFIX + "item_details###.xml";
	public static final String XML_ITEMS_LIST_FILTER			= FILES_PREFIX + "filter-listx###.xml";
	public static final String XML_ITEMS_LIST					= FILES_PREFIX + "listx###.xml";
	public static final String XML_SPECIFIC_ORDER = FILES_PREFIX + "order###.xml";

	//Cached local temp images
	public static final String IMAGE_SPLASH = "splash_image.png";
	public static final String NOTIFICATION_IMAGE = FILES_PREFIX + "notification_image";

	//Shared Preferences files
	public static final String SP_HISTORY = "history";
	public static final String SP_ACCOUNT_DATA = "accountdata";
	public static final String SP_RATING = "rating";
	/**
	 * The messaging service reads extra_post_params from this file.
	 */
	public static final String SP_SETTINGS = "settings";
	/**
	 * Holds the notification_<category> switches that the messaging service checks before showing
	 * a message.
	 */
	public static final String SP_PREFERENCES = "preferences_data";
	public static final String SP_QRECENT_SEARCHES = "qrecent_searches_data";
}
