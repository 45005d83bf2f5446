/*
 * Holds the server and third-party addresses the app calls, each built by joining a scheme prefix,
 * a host and a path. The TestServer flag picks the scheme for both prefixes and the host for
 * images; with it false, every address built from the prefixes begins with https. Apart from
 * CONSTANT_CLOSE_WEB, all fields are compile-time constants, so code that reads them has the
 * values copied in and must be recompiled after any change here.
 */
package gr.cyravio.plus4u.statics;

public class RemoteFiles {
	/**
	 * Setting this to true moves both prefixes to plain http and the image base to a different
	 * host; third-party links, written out in full, do not change.
	 */
	public static final boolean TestServer = false;

	public static final String BASE_PROTOCOL = TestServer ? "http://" : "https://";
	/**
	 * Both ternaries yield the same scheme in either mode, so a page built on SECURE_MOBILE and
	 * one built on BASE_MOBILE differ only in their path.
	 */
	public static final String SECURE_PROTOCOL = TestServer ? "http://" : "https://";

	public static final String BASE_URL = BASE_PROTOCOL + "www.shop.example";
	public static final String BASE_MOBILE = BASE_PROTOCOL + "www.shop.example/android";

	public static final String SECURE_URL = SECURE_PROTOCOL + "www.shop.example";
	public static final String SECURE_MOBILE = SECURE_PROTOCOL + "www.shop.example/android";

	/**
	 * The image base carries its own scheme and is not built from BASE_PROTOCOL, so it stays on
	 * http whatever TestServer says.
	 */
	public static final String BASE_AND_URL_IMAGES = TestServer ? "http://medium.shop.example/images" : "http://images.shop.example/images";
	/**
	 * The ### in the file name is kept as literal text; nothing in this class replaces it.
	 */
	public static final String BASE_AND_URL_NOTIFICATION_IMAGES = BASE_PROTOCOL + "www.shop.example/images/push_message_###.png";

	public static final String PAGE_LOGIN_FACEBOOK = BASE_URL + "/social_auth/index.php";
	public static final String PAGE_THIRD_TERMS = BASE_URL + "/android/company/terms.html";
	public static final String PAGE_THIRD_GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=gr.cyravio.plus4u";
	public static final String PAGE_THIRD_TWITTER_LINK = "https://twitter.com/#!/example_shop";
	public static final String PAGE_THIRD_FACEBOOK_LINK = "https://www.facebook.com/pages/exampleshop/000000000000000?ref=ts";
	public static final String PAGE_THIRD_PINTEREST_LINK = "";
	public static final String PAGE_THIRD_YOUTUBE_LINK = "https://www.youtube.com/user/exampleshop";
	public static final String PAGE_THIRD_WORDPRESS_LINK = "https://blog.shop.example/";
	public static final String PAGE_THIRD_FACEBOOK_SHARE = "http://www.facebook.com/share.php";
	public static final String PAGE_THIRD_TWITTER_SHARE = "https://twitter.com/intent/tweet";
	public static final String PAGE_THIRD_WIDGET_DATA = BASE_MOBILE + "/widget.php";

	public static final String PAGE_VERSION_NEWS = BASE_MOBILE + "/app_version_news.php";

	public static final String PAGE_LOGIN = BASE_MOBILE + "/login.php";
	public static final String PAGE_LOGOUT = BASE_MOBILE + "/logout.php";
	public static final String PAGE_REGISTER = BASE_MOBILE + "/register.php";
	public static final String PAGE_WIZARDS = BASE_MOBILE + "/wizard.php";

	public static final String PAGE_CATEGORIES = BASE_MOBILE + "/catsx.php";
	public static final String PAGE_SUBCATEGORIES = BASE_MOBILE + "/subcatsx.php";
	public static final String PAGE_ITEMS_LIST = BASE_MOBILE + "/listx.php";
	public static final String PAGE_ITEM_DETAILS = BASE_MOBILE + "/itemx.php";
	public static final String PAGE_LIST_FILTERS = BASE_MOBILE + "/filtersx.php";
	/**
	 * Quick search sits under the site root, not under the mobile path used by the neighbouring
	 * catalog pages.
	 */
	public static final String PAGE_QUICK_SEARCH = BASE_URL + "/qs/qs.php";
	public static final String PAGE_SEARCH = BASE_MOBILE + "/search.php";
	public static final String PAGE_SHOWCASE = BASE_MOBILE + "/linksx.php";

	public static final String PAGE_BANNERLIST = BASE_MOBILE + "/bannerlist.php";

	public static final String PAGE_NEWSLETTER = BASE_MOBILE + "/newsletter.php";
	public static final String PAGE_NEWSLETTER_SECURE = SECURE_MOBILE + "/newsletter.php";
	public static final String PAGE_CONTACT = BASE_MOBILE + "/company";
	public static final String PAGE_THIRD_CONTACT = BASE_MOBILE + "/contact/index.html";
	public static final String PAGE_COMMENTS = BASE_MOBILE + "/comments.php";
	public static final String PAGE_SEND_RATING = BASE_MOBILE + "/comments_add.php";

	public static final String PAGE_BASKET_VALIDATE = BASE_MOBILE + "/productsx.php";
	
	public static final String PAGE_BASKET_CHECKOUT = SECURE_MOBILE + "/checkout.php";
	public static final String PAGE_WISHLIST = SECURE_MOBILE + "/wishlist.php";
	public static final String PAGE_USER_ACCOUNT_CHANGE = SECURE_MOBILE + "/user_change.php";
	public static final String PAGE_ERRORS = BASE_MOBILE + "/errors.php";
	public static final String PAGE_SPECIALS = SECURE_MOBILE + "/eshopspecials.php";
	public static final String PAGE_ORDERS = SECURE_MOBILE + "/orders.php";
	public static final String PAGE_ORDER_STATUS = SECURE_MOBILE + "/status.php";
	public static final String PAGE_PROMO_ITEMS = SECURE_MOBILE + "/promocheckout.php";
	public static final String PAGE_CRAZY_SUNDAYS = BASE_MOBILE + "/crazysundays.php";
	public static final String PAGE_GCM = BASE_MOBILE + "/mobile_notifications/notification_controller.php";
	public static final String PATH_GCM_IMAGES = BASE_MOBILE + "/mobile_notifications/get_notification_image.php";
	public static final String PAGE_CHECKOUT_WEBPAY = BASE_MOBILE + "/checkout_webpay.php";
	public static final String PAGE_BOX_NOW_LOCKERS = BASE_MOBILE + "/box_now_lockers.php";
	
	/**
	 * Built on the site root with the secure prefix rather than on the mobile path.
	 */
	public static final String PAGE_ACCOUNT_DELETE = SECURE_URL + "/doSendUserDeleteEmail.php";
	
	public static final String PAGE_DESKTOP_ITEM_DETAILS = BASE_URL + "/showitem.php";
	
	public static final String PAGE_THANKYOU_SHARE_EMAIL = BASE_URL + "/suggest.phtml";
	
	/**
	 * Reads the first element of UrlParser.SITE_LINK_URL, so that array must hold at least one
	 * entry when this class is initialized; it is also the one field computed at run time rather
	 * than inlined.
	 */
	public static final String CONSTANT_CLOSE_WEB = UrlParser.SITE_LINK_URL[0] + "close_web";
}
