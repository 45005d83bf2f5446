/*
 * Routes the app's screen navigation through one shared set of static fields. The constructor
 * stores the host activity and its support FragmentManager, and hooks a back-stack listener that
 * refreshes an on-screen debug text view. ShowFragment turns a FRAGMENT constant plus optional
 * arguments into a tag, then either reuses a fragment already held under that tag or builds a new
 * screen, and swaps it into the single fragment container on the back stack while recording it in
 * currentFragment. ShowFragmentByIntent turns incoming link data into an intent through UrlParser
 * and starts it. The other static methods translate between tags, enum constants, fragment
 * classes, titles, history icons and page addresses, so they must agree on the same tag spellings,
 * and the constructor must run before any navigation call.
 */
package gr.cyravio.plus4u.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.Basket;
import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.fragments.ContactFragment;
import gr.cyravio.plus4u.fragments.CrazyScreen;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.NetworkUnavailable;
import gr.cyravio.plus4u.fragments.NewsLetterScreen;
import gr.cyravio.plus4u.fragments.OrdersScreen;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.fragments.QuickSearchFragment;
import gr.cyravio.plus4u.fragments.ShowcaseScreen;
import gr.cyravio.plus4u.fragments.SpecialScreen;
import gr.cyravio.plus4u.fragments.SpecificOrder;
import gr.cyravio.plus4u.fragments.SubcategoryScreen;
import gr.cyravio.plus4u.fragments.ThankyouFragment;
import gr.cyravio.plus4u.fragments.WebViewScreen;
import gr.cyravio.plus4u.fragments.WishlistFragment;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.net.URLEncoder;

public class ExtendedFragmentManager
{
	/**
	 * Identifies the screens known to the fragment manager.
	 */
	public enum FRAGMENT
	{
		/**
		 * Each constant has a tag in GetTagByFragmentEnum, and getFragmentByTag maps each of those
		 * tags back to the same constant; AttachOnMemoryError depends on that round trip.
		 */
		ABOUT,
		ACCOUNT,
		NO_NETWORK,
		HOME,
		NEWSLETTER,
		SPECIALS,
		CRAZY,
		ORDERS,
		LOGIN,
		SUBCATEGORY,
		SHOWCASE,
		ITEMS_LIST,
		DEBUG,
		ITEM,
		SEARCH,
		PREFERENCES,
		CONTACT,
		HISTORY,
		SPECIFIC_ORDER,
		BASKET,
		WIZARDS,
		WISHLIST,
		WEB,
		CHECKOUT,
		THANK_YOU,
		EXIT_APPLICATION,
		REGISTER
	}
	
	//
	// Fragment Tags
	//
	
	public static final String TAG_ABOUT = "about";
	/**
	 * ShowFragment uses most of these as fixed tags for the screens it reuses. The six screens
	 * that keep a composite tag start it with one of these strings, so the prefix checks in the
	 * lookup methods below depend on these spellings. TAG_POINTS, TAG_COMMAND and TAG_BANNERLIST
	 * are returned for no FRAGMENT constant in GetTagByFragmentEnum.
	 */
	public static final String TAG_ACCOUNT = "account";
	public static final String TAG_BASKET = "basket";
	public static final String TAG_CHECKOUT = "checkout";
	public static final String TAG_COMMAND = "command";
	public static final String TAG_CONTACT = "contact";
	public static final String TAG_CRAZY = "crazy";
	public static final String TAG_DEBUG = "debug";
	public static final String TAG_EXIT_APPLICATION = "exit";
	public static final String TAG_HOME = "home";
	public static final String TAG_ITEM = "item";
	public static final String TAG_ITEMS_LIST = "linkx";
	public static final String TAG_LOGIN = "login";
	public static final String TAG_NEWSLETTER = "newsletter";
	public static final String TAG_NO_NETWORK = "network";
	public static final String TAG_ORDERS = "orders";
	public static final String TAG_POINTS = "points";
	public static final String TAG_PREFERENCES = "preferences";
	public static final String TAG_REGISTER = "register";
	public static final String TAG_SEARCH = "search";
	public static final String TAG_SHOWCASE = "showcase";
	public static final String TAG_BANNERLIST = "bannerlist";
	public static final String TAG_SPECIALS = "specials";
	public static final String TAG_SPECIFIC_ORDER = "order";
	public static final String TAG_SUBCATEGORY = "subcategory";
	public static final String TAG_HISTORY = "history";
	public static final String TAG_THANK_YOU = "thankyou";
	public static final String TAG_WISHLIST = "wishlist";
	public static final String TAG_WIZARDS = "wizard";
	public static final String TAG_WEB = "web";
	
	//
	// STATIC MEMBERS
	//
	private static int fragmentUniqueId = 0;
	/**
	 * Set by the constructor from the activity, and every transaction in this class goes through
	 * it. A navigation call made before construction throws inside its try block, and the error is
	 * only reported or ignored.
	 */
	public static FragmentManager fragmentManager = null;
	/**
	 * Holds the screen ShowFragment last put in the container, or the one it restored after a
	 * failed lookup. Back-stack pops and RemoveFragment do not update it. updateDebug and
	 * AttachOnMemoryError read its tag.
	 */
	public static Fragment currentFragment = null;
	/**
	 * Kept so that a later construction can unregister this listener before adding its own.
	 */
	private static FragmentManager.OnBackStackChangedListener backStackListener = null;
	/**
	 * Host activity stored by the constructor. updateDebug looks up its debug view in it, and
	 * handleIntentNotFound prefers it over Application.current_activity as the dialog's context.
	 */
	public static NewMain activity = null;	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Constructor.
	 * @param activity
	 */
	public ExtendedFragmentManager(NewMain activity)
	{
		ExtendedFragmentManager.activity = activity;
		fragmentManager = activity.getSupportFragmentManager();
		
		// Removing the listener from an earlier construction first means that constructing again
		// on the same manager leaves one listener refreshing the debug view, not two.
		if (backStackListener != null)
			fragmentManager.removeOnBackStackChangedListener(backStackListener);
		
		// Every back-stack change, including pops not made through this class, refreshes the debug
		// text from currentFragment's tag.
		backStackListener = new FragmentManager.OnBackStackChangedListener()
		{
			public void onBackStackChanged() 
			{
				updateDebug();
			}
		};
		fragmentManager.addOnBackStackChangedListener(backStackListener);
	}
	
	/**
	 * Shows currentFragment's tag in the debug view.
	 */
	public static void updateDebug()
	{
		updateDebug(null);
	}
	/**
	 * Sets the debug view's visibility on every call. Then, only in DEBUG_MODE, it fills the view
	 * with debugString or the current tag, turning the first address that starts with http into
	 * links. Any failure, such as a missing view or a null currentFragment, is ignored.
	 */
	public static void updateDebug(String debugString)
	{
		try { 
			// The view shows only when both DEBUG_MODE and debugViewToggle are set. This runs
			// before the DEBUG_MODE return, so the view is hidden outside debug mode as well.
			activity.findViewById(R.id.new_front_debug_text).setVisibility((ApplicationClass.DEBUG_MODE && ApplicationClass.debugViewToggle)?View.VISIBLE:View.GONE); 
		} catch (Exception e) { }
		
		// Outside debug mode the text is never built.
		if (!ApplicationClass.DEBUG_MODE)
			return;
		try
		{
			// The comma appended to debugString gives the address search below an end point, so an
			// address at the very end of debugString is still linked. A tag is used as it stands.
			String text = (debugString != null)?(debugString + ","):Strings.NullToEmpty(currentFragment.getTag());
			int x = text.indexOf("http");
			if(x >= 0)
			{
				// The address ends at the next comma after it or, failing that, at the next
				// closing brace. If neither follows, the text is shown without links.
				int y = text.indexOf(",", x);
				if(y < 0)
					y = text.indexOf("}", x);
				
				if(y >= 0)
				{
					String debuggingUrl = text.substring(x, y);
					// The text is rebuilt from four parts: the part before the address, a link to
					// the address itself, a red second link that passes the URL-encoded address to
					// a fixed host as its u parameter, and the rest of the text from the
					// terminator on.
					text = text.substring(0, x) + "<a href=\"" + debuggingUrl + "\">" + debuggingUrl + "</a><font color=\"red\"><a href=\"http://203.0.113.10:41666/vs.php?u=" + URLEncoder.encode(debuggingUrl, "UTF-8") + "\">[code]</a></font>" + text.substring(y);
					Log.d("ExtendedFragmentManager", "Url: " + debuggingUrl);
					Log.d("ExtendedFragmentManager", "Encoded Url: " + URLEncoder.encode(debuggingUrl, "UTF-8"));
				}
			}
			((nvkTextView)activity.findViewById(R.id.new_front_debug_text)).SetHtmlText(text);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Rebuilds the current screen. If that screen is not home, home is shown first so that it lies
	 * under the screen on the back stack. The screen is then shown again from the constant its tag
	 * maps to, with its arguments; for example, a tag of item followed by arguments maps back to
	 * ITEM by prefix. With no current screen, only home is shown. Errors are posted through
	 * ErrorHandler.
	 */
	public static void AttachOnMemoryError()
	{
		try
		{
			if (currentFragment != null)
			{
				FRAGMENT f = FRAGMENT.HOME;
				Fragment screen = currentFragment;
				if (!Strings.NullToEmpty(screen.getTag()).equals(ExtendedFragmentManager.TAG_HOME))
					ShowFragment(f, null, null);
				// Rebuilds the screen that was current on entry from its tag and arguments,
				// captured before the home step above could replace currentFragment.
				f = getFragmentByTag(screen.getTag());
				ShowFragment(f, screen.getArguments(), null);
			}
			else
				ShowFragment(FRAGMENT.HOME, null, null);
		}
		catch (Exception e)
		{
			ErrorHandler.PostError(e);
		}
	}
	
	/**
	 * Shows a fragment.
	 * @param fragment
	 * @param arguments
	 */
	public static void ShowFragment(FRAGMENT fragment, Bundle arguments, String script)
	{
		// First looks for a fragment already held under the computed tag and, if one is found,
		// puts that same instance back in the container; otherwise it builds the screen chosen by
		// the switch. Both paths replace the container contents and add the step to the back
		// stack. Any exception, including one from a null fragment constant, is printed.
		try
		{
			ImageDownloader.StopAllDownloads();
			// The lookup tag is the enum's tag followed by the arguments' string form, so the same
			// screen with different arguments gets a different tag. For example, HOME with no
			// arguments gives home, while ITEM with a Bundle gives item followed by that Bundle's
			// text.
			String tag = GetTagByFragmentEnum(fragment) + ((arguments != null)?arguments.toString():"");
			ImageDownloader.StopAllDownloads();
			
			// Check if there is a fragment in the stack history, and push it up.
			if(fragmentManager != null && fragmentManager.getFragments() != null)
			{
				// The list is fetched again on every pass. The scan stops at the first null entry,
				// so fragments after it are not searched.
				for (int i = 0; i < fragmentManager.getFragments().size(); i++)
				{
					Fragment item = fragmentManager.getFragments().get(i);
					if (item == null)
						break;
					// A match on the full tag reuses the instance without setting its arguments,
					// since the arguments are already part of the tag.
					if (item.getTag() != null && item.getTag().toString().equals(tag))
					{
						currentFragment = item;
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.replace(R.id.fragment_container, currentFragment, tag);
						transaction.addToBackStack(null);
						transaction.commit();
						if (ApplicationClass.DEBUG_MODE)
							Log.d("ExtendedFragmentManager", tag + " fragment loaded");
						return;
					}
				}
			}
			
			// Create the new transaction
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			
			// The counter advances on every call that reaches creation, and it supplies the tag
			// only when the computed tag is empty.
			fragmentUniqueId++;
			tag = Strings.NullToEmpty(tag).equals("")?String.valueOf(fragmentUniqueId):tag;
			
			// Getting previous fragment
			Fragment previousFragment = currentFragment;
			// Looks up a fragment held under the empty tag. The screens that set a fixed tag below
			// build a new instance only when this lookup returns null, and the default branch
			// keeps whatever it returned.
			currentFragment = fragmentManager.findFragmentByTag("");
			
			switch (fragment)
			{
				// Fixed-tag screens such as this one are stored under their bare tag whatever the
				// arguments, so a later call with no arguments finds them in the scan above.
				case HOME:
				{
					tag = TAG_HOME;
					if (currentFragment == null)
						currentFragment = new MainScreen();
					break;
				}
				case NO_NETWORK:
				{
					tag = TAG_NO_NETWORK;
					if (currentFragment == null)
						currentFragment = new NetworkUnavailable();
					break;
				}
				// Subcategory, showcase, item list, item and specific order always get a new
				// instance and keep the composite tag from above. Each distinct argument set is
				// therefore its own back-stack entry, which the scan can find again.
				case SUBCATEGORY:
				{
					currentFragment = new SubcategoryScreen();
					break;
				}
				case SHOWCASE:
				{
					currentFragment = new ShowcaseScreen();
					break;
				}
				case ITEMS_LIST:
				{
					currentFragment = new ItemsListScreen();
					break;
				}
				case ITEM:
				{
					currentFragment = new DetailedItemXScreen();
					break;
				}
				case SPECIALS:
				{
					tag = TAG_SPECIALS;
					if (currentFragment == null)
						currentFragment = new SpecialScreen();
					break;
				}
				case CRAZY:
				{
					tag = TAG_CRAZY;
					if (currentFragment == null)
						currentFragment = new CrazyScreen();
					break;
				}
				case SEARCH:
				{
					tag = TAG_SEARCH;
					if (currentFragment == null)
						currentFragment = new QuickSearchFragment();
					break;
				}
				case CONTACT:
				{
					tag = TAG_CONTACT;
					if (currentFragment == null)
						currentFragment = new ContactFragment();
					break;
				}
				case ORDERS:
				{
					tag = TAG_ORDERS;
					if (currentFragment == null)
						currentFragment = new OrdersScreen();
					break;
				}
				case SPECIFIC_ORDER:
				{
					currentFragment = new SpecificOrder();
					break;
				}
				case PREFERENCES:
				{
					tag = TAG_PREFERENCES;
					if (currentFragment == null)
						currentFragment = new PreferenceFragment();
					break;
				}
				case BASKET:
				{
					tag = TAG_BASKET;
					if (currentFragment == null)
						currentFragment = new Basket();
					break;
				}
				case CHECKOUT:
				{
					tag = TAG_CHECKOUT;
					if (currentFragment == null)
						currentFragment = new Checkout();
					break;
				}
				case THANK_YOU:
				{
					tag = TAG_THANK_YOU;
					if (currentFragment == null)
						currentFragment = new ThankyouFragment();
					break;
				}
				case NEWSLETTER:
				{
					tag = TAG_NEWSLETTER;
					if (currentFragment == null)
						currentFragment = new NewsLetterScreen();
					break;
				}
				// WEB keeps the composite tag like the screens above. Like the fixed-tag screens,
				// though, it builds a new instance only when the empty-tag lookup returned null.
				case WEB:
				{
					if (currentFragment == null)
					{
						WebViewScreen screen = new WebViewScreen();
						currentFragment = screen;
					}
					break;
				}
				case WISHLIST:
				{
					tag = TAG_WISHLIST;
					if (currentFragment == null)
						currentFragment = new WishlistFragment();
					break;
				}
				case HISTORY:
				{
					tag = TAG_HISTORY;
					if (currentFragment == null)
						currentFragment = new HistoryFragment();
					break;
				}
				// ABOUT, ACCOUNT, LOGIN, REGISTER, DEBUG, WIZARDS and EXIT_APPLICATION have no
				// case here. They use the empty tag and whatever fragment the empty-tag lookup
				// returned; if that was null, the check below restores the previous screen.
				default:
				{
					tag = "";
					break;
				}
			}
			
			// If fragment is unreachable, return to previous.
			if (currentFragment == null)
			{
				// The previous screen is put back in currentFragment. The transaction begun above
				// is never committed, so the container is unchanged.
				Log.e("ExtendedFragmentManager", "Fragment " + fragment.toString() + " cannot be found.");
				currentFragment = previousFragment;
				return;
			}
			
			// Attach the arguments to the fragment.
			if (arguments != null)
				currentFragment.setArguments(arguments);
			
			// Replace the fragment inside the container.
			transaction.replace(R.id.fragment_container, currentFragment, tag);
			// The unnamed back-stack entry lets PopBackStack or the back button undo this
			// replacement one step at a time.
			transaction.addToBackStack(null);
			transaction.commit();
			
			if (ApplicationClass.DEBUG_MODE)
				Log.d("ExtendedFragmentManager", tag + " fragment loaded");
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Removes a fragment.
	 */
	public static void RemoveFragment(Fragment fragmentToRemove)
	{
		try
		{
			// Removes the fragment in its own transaction, which is not added to the back stack.
			// The commit schedules the change rather than applying it at once, and errors are
			// printed.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragmentToRemove);
			transaction.commit();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Reattach a fragment.
	 */
	public static void ReattachFragment(Fragment fragmentToAttach)
	{
		try
		{
			// Detaches and re-attaches the fragment, then puts it in the container, all in one
			// transaction that is not added to the back stack. Failures are ignored without a
			// report.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.detach(fragmentToAttach);
			transaction.attach(fragmentToAttach);
			transaction.replace(R.id.fragment_container, fragmentToAttach);
			transaction.commit();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Pops the Back Stack
	 */
	public static void PopBackStack()
	{
		try
		{
			// Schedules the pop rather than doing it at once, and does not change currentFragment.
			// The back-stack listener refreshes the debug view afterwards.
			fragmentManager.popBackStack();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Shows a fragment based on the intent data.
	 */
	public static void ShowFragmentByIntent(Intent intent)
	{
		try
		{
			// Only intents that carry data are handled; any other intent does nothing.
			if (intent == null || intent.getData() == null)
				return;
			
			if (ApplicationClass.DEBUG_MODE)
				Log.d("ShowFragmentByIntentRequest", "Intent: " + intent.toString());
			Intent intentToOpen = null;
			String intentContainer = intent.getData().toString();
			// Any app or web page can send this intent, so a command link in it (which wipes data,
			// deletes files or changes request parameters) is not run; the app's own pages and
			// notifications run commands through UrlParser directly.
			if (UrlParser.IsCommandLink(intentContainer))
				return;
			// The scheme check ignores case. Web addresses go to ParseUrlString and everything
			// else to ParseSchemeString. A null result means nothing is started.
			if (intentContainer.toLowerCase().startsWith("http://") ||
				intentContainer.toLowerCase().startsWith("https://"))
			{
				intentToOpen = UrlParser.ParseUrlString(intentContainer);
			}
			else 
				intentToOpen = UrlParser.ParseSchemeString(intentContainer);
			
			if (intentToOpen == null)
				return;
			// The first start uses the application context. If it throws, the intent is started a
			// second time with FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity
			// from outside an activity.
			boolean started = false;
			try
			{
				ApplicationClass.context.startActivity(intentToOpen);
				started = true;
			}
			catch (Exception e)
			{
				// setFlags replaces any flags the parsed intent already had.
				intentToOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			// This block starts the intent again only when the first start failed.
			if (!started)
			try
			{
				ApplicationClass.context.startActivity(intentToOpen);
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
		catch (Exception e) { ErrorHandler.PostError(e); return; }
		try
		{
			// Reached only when the block above neither returned early nor failed. It turns off
			// the current activity's transition animation and ignores any error.
			Application.current_activity.overridePendingTransition(0, 0);
		}
		catch (Exception e) { }
	}
	
	//
	// STATIC FUNCTIONS
	//
	
	public static String fixFragmentTag(String tag)
	{
		// Normalises a tag to a canonical tag string. Whole-word aliases match ignoring case,
		// while the later groups match by case-sensitive prefix, so subcatsx12 becomes subcategory
		// but Subcatsx12 falls through. Null, empty and unmatched tags all give home. Unlike
		// getFragmentByTag, it can return points, command and bannerlist.
		if (tag != null && !tag.equals(""))
		{
			// Checks run in order, so whole names are tested before any prefix: orders stays
			// orders, while order12 or status5 reach the order prefix group.
			if (tag.equalsIgnoreCase("home") || tag.equalsIgnoreCase("mainscreen") || tag.equalsIgnoreCase("catsx"))
				return "home";
			else if (tag.equalsIgnoreCase("about"))
				return "about";
			else if (tag.equalsIgnoreCase("account"))
				return "account";
			else if (tag.equalsIgnoreCase("basket"))
				return "basket";
			else if (tag.equalsIgnoreCase("checkout"))
				return "checkout";
			else if (tag.equalsIgnoreCase("contact"))
				return "contact";
			else if (tag.equalsIgnoreCase("crazy") || tag.equalsIgnoreCase("crazysundays"))
				return "crazy";
			else if (tag.equalsIgnoreCase("debug"))
				return "debug";
			else if (tag.equalsIgnoreCase("exit"))
				return "exit";
			else if (tag.equalsIgnoreCase("login"))
				return "login";
			else if (tag.equalsIgnoreCase("register"))
				return "register";
			else if (tag.equalsIgnoreCase("newsletter"))
				return "newsletter";
			else if (tag.equalsIgnoreCase("network") || tag.equalsIgnoreCase("no_network"))
				return "network";
			else if (tag.equalsIgnoreCase("orders"))
				return "orders";
			else if (tag.equalsIgnoreCase("points"))
				return "points";
			else if (tag.equalsIgnoreCase("preferences"))
				return "preferences";
			else if (tag.equalsIgnoreCase("search") || tag.equalsIgnoreCase("qsearch"))
				return "search";
			else if (tag.equalsIgnoreCase("specials") || tag.equalsIgnoreCase("special") || tag.equalsIgnoreCase("eshopspecials"))
				return "specials";
			else if (tag.equalsIgnoreCase("thankyou"))
				return "thankyou";
			else if (tag.equalsIgnoreCase("wishlist"))
				return "wishlist";
			else if (tag.equalsIgnoreCase("wizard") || tag.equalsIgnoreCase("wizards"))
				return "wizard";
			else if (tag.equalsIgnoreCase("history"))
				return "history";
			
			else if (tag.startsWith("web"))
				return "web";
			else if (tag.startsWith("command"))
				return "command";
			else if (tag.startsWith("item") || tag.startsWith("itemx"))
				return "item";
			else if (tag.startsWith("order") || tag.startsWith("order") || tag.startsWith("status"))
				return "order";
			else if (tag.startsWith("showcase"))
				return "showcase";
			else if (tag.startsWith("subcategory") || tag.startsWith("subcatsx"))
				return "subcategory";
			else if (tag.startsWith("linkx") || tag.startsWith("list") || tag.startsWith("table") || tag.startsWith("showlist"))
				return "linkx";
			else if (tag.startsWith("bannerlist"))
				return "bannerlist";
		}
		return "home";
	}
	
	/**
	 * Maps a tag, plain or with arguments appended, to its FRAGMENT constant in the same
	 * whole-name-then-prefix order as fixFragmentTag. For example, item followed by arguments
	 * gives ITEM, and bannerlist3 gives ITEMS_LIST.
	 */
	public static FRAGMENT getFragmentByTag(String tag)
	{
		if (tag != null && !tag.equals(""))
		{
			if (tag.equalsIgnoreCase("home") || tag.equalsIgnoreCase("mainscreen") || tag.equalsIgnoreCase("catsx"))
				return FRAGMENT.HOME;
			else if (tag.equalsIgnoreCase("about"))
				return FRAGMENT.ABOUT;
			else if (tag.equalsIgnoreCase("account"))
				return FRAGMENT.ACCOUNT;
			else if (tag.equalsIgnoreCase("basket"))
				return FRAGMENT.BASKET;
			else if (tag.equalsIgnoreCase("checkout"))
				return FRAGMENT.CHECKOUT;
			else if (tag.equalsIgnoreCase("contact"))
				return FRAGMENT.CONTACT;
			else if (tag.equalsIgnoreCase("crazy") || tag.equalsIgnoreCase("crazysundays"))
				return FRAGMENT.CRAZY;
			else if (tag.equalsIgnoreCase("debug"))
				return FRAGMENT.DEBUG;
			else if (tag.equalsIgnoreCase("exit"))
				return FRAGMENT.EXIT_APPLICATION;
			else if (tag.equalsIgnoreCase("login"))
				return FRAGMENT.LOGIN;
			else if (tag.equalsIgnoreCase("register"))
				return FRAGMENT.REGISTER;
			else if (tag.equalsIgnoreCase("newsletter"))
				return FRAGMENT.NEWSLETTER;
			else if (tag.equalsIgnoreCase("network") || tag.equalsIgnoreCase("no_network"))
				return FRAGMENT.NO_NETWORK;
			else if (tag.equalsIgnoreCase("orders"))
				return FRAGMENT.ORDERS;
			else if (tag.equalsIgnoreCase("preferences"))
				return FRAGMENT.PREFERENCES;
			else if (tag.equalsIgnoreCase("search") || tag.equalsIgnoreCase("qsearch"))
				return FRAGMENT.SEARCH;
			else if (tag.equalsIgnoreCase("specials") || tag.equalsIgnoreCase("special") || tag.equalsIgnoreCase("eshopspecials"))
				return FRAGMENT.SPECIALS;
			else if (tag.equalsIgnoreCase("thankyou"))
				return FRAGMENT.THANK_YOU;
			else if (tag.equalsIgnoreCase("wishlist"))
				return FRAGMENT.WISHLIST;
			else if (tag.equalsIgnoreCase("wizard") || tag.equalsIgnoreCase("wizards"))
				return FRAGMENT.WIZARDS;
			else if (tag.equalsIgnoreCase("history"))
				return FRAGMENT.HISTORY;
			
			else if (tag.startsWith("web"))
				return FRAGMENT.WEB;
			else if (tag.startsWith("item") || tag.startsWith("itemx"))
				return FRAGMENT.ITEM;
			else if (tag.startsWith("order") || tag.startsWith("order") || tag.startsWith("status"))
				return FRAGMENT.SPECIFIC_ORDER;
			else if (tag.startsWith("showcase"))
				return FRAGMENT.SHOWCASE;
			else if (tag.startsWith("linkx") || tag.startsWith("bannerlist") || tag.startsWith("list") || tag.startsWith("table"))
				return FRAGMENT.ITEMS_LIST;
			else if (tag.startsWith("subcategory") || tag.startsWith("subcatsx"))
				return FRAGMENT.SUBCATEGORY;
			// Any non-empty tag that matches nothing, including points and command, gives HOME.
			return FRAGMENT.HOME;
		}
		// Only null or empty tags give null, which ShowFragment reports as an error instead of
		// navigating.
		return null;
	}
	
	/**
	 * Tries to return a Fragment Tag which correlates to the fragment type.
	 * If it's not able to produce a result, it will return an empty string.
	 */
	public static String GetTagByFragmentClass(Fragment fClass)
	{
		try
		{
			// The instanceof tests run in order. A null fragment matches none of them and gives
			// the empty string, as does any class not tested here.
			if (fClass instanceof MainScreen)
				return TAG_HOME;
			else if (fClass instanceof Basket)
				return TAG_BASKET;
			else if (fClass instanceof Checkout)
				return TAG_CHECKOUT;
			else if (fClass instanceof ContactFragment)
				return TAG_CONTACT;
			else if (fClass instanceof CrazyScreen)
				return TAG_CRAZY;
			else if (fClass instanceof DetailedItemXScreen)
				return TAG_ITEM;
			else if (fClass instanceof ItemsListScreen)
				return TAG_ITEMS_LIST;
			else if (fClass instanceof ShowcaseScreen)
				return TAG_SHOWCASE;
			else if (fClass instanceof NetworkUnavailable)
				return TAG_NO_NETWORK;
			else if (fClass instanceof NewsLetterScreen)
				return TAG_NEWSLETTER;
			else if (fClass instanceof OrdersScreen)
				return TAG_ORDERS;
			else if (fClass instanceof PreferenceFragment)
				return TAG_PREFERENCES;
			else if (fClass instanceof QuickSearchFragment)
				return TAG_SEARCH;
			else if (fClass instanceof SpecialScreen)
				return TAG_SPECIALS;
			else if (fClass instanceof SpecificOrder)
				return TAG_SPECIFIC_ORDER;
			else if (fClass instanceof SubcategoryScreen)
				return TAG_SUBCATEGORY;
			else if (fClass instanceof ThankyouFragment)
				return TAG_THANK_YOU;
			else if (fClass instanceof WebViewScreen)
				return TAG_WEB;
			else if (fClass instanceof WishlistFragment)
				return TAG_WISHLIST;
			else if (fClass instanceof HistoryFragment)
				return TAG_HISTORY;
		}
		catch (Exception e) { }
		return "";
	}
	
	/**
	 * Get the fragment tag from the Fragment Enum.
	 */
	public static String GetTagByFragmentEnum(FRAGMENT fEnum)
	{
		// Every FRAGMENT constant has a case, so the trailing empty string is never reached for a
		// non-null argument. A null argument throws from the switch.
		switch (fEnum)
		{
			case HOME:
				return TAG_HOME;
			case BASKET:
				return TAG_BASKET;
			case CHECKOUT:
				return TAG_CHECKOUT;
			case CONTACT:
				return TAG_CONTACT;
			case CRAZY:
				return TAG_CRAZY;
			case ITEM:
				return TAG_ITEM;
			case ITEMS_LIST:
				return TAG_ITEMS_LIST;
			case SHOWCASE:
				return TAG_SHOWCASE;
			case NO_NETWORK:
				return TAG_NO_NETWORK;
			case NEWSLETTER:
				return TAG_NEWSLETTER;
			case ORDERS:
				return TAG_ORDERS;
			case PREFERENCES:
				return TAG_PREFERENCES;
			case SEARCH:
				return TAG_SEARCH;
			case SPECIALS:
				return TAG_SPECIALS;
			case SPECIFIC_ORDER:
				return TAG_SPECIFIC_ORDER;
			case SUBCATEGORY:
				return TAG_SUBCATEGORY;
			case THANK_YOU:
				return TAG_THANK_YOU;
			case WEB:
				return TAG_WEB;
			case WISHLIST:
				return TAG_WISHLIST;
			case HISTORY:
				return TAG_HISTORY;
			case LOGIN:
				return TAG_LOGIN;
			case REGISTER:
				return TAG_REGISTER;
			case EXIT_APPLICATION:
				return TAG_EXIT_APPLICATION;
			case DEBUG:
				return TAG_DEBUG;
			case ACCOUNT:
				return TAG_ACCOUNT;
			case ABOUT:
				return TAG_ABOUT;
			case WIZARDS:
				return TAG_WIZARDS;
		}
		return "";
	}
	
	/**
	 * Get the fragment title from the fragment tag.
	 */
	public static String GetFragmentTitleByTag(String fragmentTag)
	{
		// Through this overload, the item, showcase, list and subcategory screens get an empty
		// title.
		return GetFragmentTitleByTag(fragmentTag, false);
	}
	public static String GetFragmentTitleByTag(String fragmentTag, boolean getDetails)
	{
		// Whole tags match ignoring case. The web and order prefixes always match, while the item,
		// showcase, linkx and subcategory prefixes match only when getDetails is true. For
		// example, order17 gives the order title, but orders gives the orders title because the
		// whole-name check comes first. A null tag throws.
		if (fragmentTag.equalsIgnoreCase(TAG_HOME))
			return ApplicationClass.context.getString(R.string.navbar_home);
		else if (fragmentTag.equalsIgnoreCase(TAG_NO_NETWORK))
			return ApplicationClass.context.getString(R.string.navbar_no_connection);
		else if (fragmentTag.equalsIgnoreCase(TAG_NEWSLETTER))
			return ApplicationClass.context.getString(R.string.navbar_newsletter);
		else if (fragmentTag.equalsIgnoreCase(TAG_SPECIALS))
			return ApplicationClass.context.getString(R.string.navbar_specials);
		else if (fragmentTag.equalsIgnoreCase(TAG_CRAZY))
			return ApplicationClass.context.getString(R.string.navbar_crazy_sundays);
		else if (fragmentTag.equalsIgnoreCase(TAG_ACCOUNT))
			return ApplicationClass.context.getString(R.string.navbar_account);
		else if (fragmentTag.equalsIgnoreCase(TAG_ORDERS))
			return ApplicationClass.context.getString(R.string.navbar_orders);
		else if (fragmentTag.equalsIgnoreCase(TAG_POINTS))
			return ApplicationClass.context.getString(R.string.navbar_points);
		else if (fragmentTag.equalsIgnoreCase(TAG_BASKET))
			return ApplicationClass.context.getString(R.string.navbar_basket);
		
		else if (fragmentTag.equalsIgnoreCase(TAG_WIZARDS))
			return ApplicationClass.context.getString(R.string.navbar_wizards);
		else if (fragmentTag.equalsIgnoreCase(TAG_SEARCH))
			return ApplicationClass.context.getString(R.string.navbar_search);
		else if (fragmentTag.equalsIgnoreCase(TAG_WISHLIST))
			return ApplicationClass.context.getString(R.string.navbar_wishlist);
		else if (fragmentTag.equalsIgnoreCase(TAG_PREFERENCES))
			return ApplicationClass.context.getString(R.string.navbar_preferences);
		else if (fragmentTag.equalsIgnoreCase(TAG_CONTACT))
			return ApplicationClass.context.getString(R.string.navbar_contact);
		else if (fragmentTag.equalsIgnoreCase(TAG_CHECKOUT))
			return ApplicationClass.context.getString(R.string.navbar_checkout);
		else if (fragmentTag.equalsIgnoreCase(TAG_THANK_YOU))
			return ApplicationClass.context.getString(R.string.navbar_thankyou);
		else if (fragmentTag.equalsIgnoreCase(TAG_HISTORY))
			return ApplicationClass.context.getString(R.string.navbar_history);
		else if (fragmentTag.startsWith("web"))
			return ApplicationClass.context.getString(R.string.navbar_web);
		else if (fragmentTag.startsWith(TAG_SPECIFIC_ORDER))
			return ApplicationClass.context.getString(R.string.navbar_order);
		else if (getDetails && fragmentTag.startsWith("item"))
			return ApplicationClass.context.getString(R.string.navbar_item);
		else if (getDetails && fragmentTag.startsWith("showcase"))
			return ApplicationClass.context.getString(R.string.navbar_showcase);
		else if (getDetails && fragmentTag.startsWith("linkx"))
			return ApplicationClass.context.getString(R.string.navbar_item_list);
		else if (getDetails && fragmentTag.startsWith("subcategory"))
			return ApplicationClass.context.getString(R.string.navbar_category);
		// Tags with no title, such as login or about, give the empty string.
		return "";
	}
	
	/**
	 * Retrieves the resource image from the fragment tag.
	 */
	public static int GetFragmentResourceImageIdByTag(String fragmentTag)
	{
		// Zero stays when no tag matches. Android never assigns zero as a resource id, so zero
		// marks a tag with no icon.
		int id = 0;
		// Same order as the titles: whole tags matched ignoring case, then case-sensitive
		// prefixes. Here every prefix matches without a details flag, and a null tag throws.
		if (fragmentTag.equalsIgnoreCase(TAG_HOME))
			id = R.drawable.history_icon_home;
		else if (fragmentTag.equalsIgnoreCase(TAG_ORDERS))
			id = R.drawable.history_icon_orders;
		else if (fragmentTag.equalsIgnoreCase(TAG_HISTORY))
			id = R.drawable.history_icon_history;
		else if (fragmentTag.equalsIgnoreCase(TAG_CONTACT))
			id = R.drawable.history_icon_contact;
		else if (fragmentTag.equalsIgnoreCase(TAG_PREFERENCES))
			id = R.drawable.history_icon_preferences;
		else if (fragmentTag.equalsIgnoreCase(TAG_WISHLIST))
			id = R.drawable.history_icon_wishlist;
		else if (fragmentTag.equalsIgnoreCase(TAG_NO_NETWORK))
			id = R.drawable.history_icon_nonetwork;
		else if (fragmentTag.equalsIgnoreCase(TAG_NEWSLETTER))
			id = R.drawable.history_icon_newsletter;
		else if (fragmentTag.equalsIgnoreCase(TAG_SPECIALS))
			id = R.drawable.history_icon_specials;
		else if (fragmentTag.equalsIgnoreCase(TAG_CRAZY))
			id = R.drawable.history_icon_crazy;
		else if (fragmentTag.equalsIgnoreCase(TAG_POINTS))
			id = R.drawable.history_icon_points;
		else if (fragmentTag.equalsIgnoreCase(TAG_BASKET))
			id = R.drawable.history_icon_basket;
		else if (fragmentTag.equalsIgnoreCase(TAG_WIZARDS))
			id = R.drawable.history_icon_wizard;
		else if (fragmentTag.equalsIgnoreCase(TAG_SEARCH))
			id = R.drawable.history_icon_search;
		else if (fragmentTag.equalsIgnoreCase(TAG_CHECKOUT))
			id = R.drawable.history_icon_checkout;
		else if (fragmentTag.equalsIgnoreCase(TAG_THANK_YOU))
			id = R.drawable.history_icon_thankyou;
		else if (fragmentTag.startsWith("web"))
			id = R.drawable.history_icon_web;
		else if (fragmentTag.startsWith(TAG_SPECIFIC_ORDER))
			id = R.drawable.history_icon_specificorder;
		else if (fragmentTag.startsWith("item"))
			id = R.drawable.history_icon_item;
		else if (fragmentTag.startsWith("linkx"))
			id = R.drawable.history_icon_list;
		else if (fragmentTag.startsWith("subcategory"))
			id = R.drawable.history_icon_category;
		else if (fragmentTag.startsWith("showcase"))
			id = R.drawable.history_icon_showcase;
		return id;
	}
	
	/**
	 * Returns if a fragment is Dynamic by its Tag, which means that a new
	 * instance is created for it every time it is shown.
	 */
	public static boolean isDynamicFragmentByTag(String fragmentTag)
	{
		// Null or empty tags are not dynamic.
		if (Strings.NullToEmpty(fragmentTag).equals(""))
			return false;
		
		// Whole tags are compared with case, so a composite tag that ShowFragment built from one
		// of these plus arguments does not match. These six are the tags of the screens that
		// ShowFragment leaves under their composite tag.
		if (fragmentTag.equals(TAG_ITEM) || 
			fragmentTag.equals(TAG_SPECIFIC_ORDER) ||
			fragmentTag.equals(TAG_WEB) ||
			fragmentTag.equals(TAG_ITEMS_LIST) ||
			fragmentTag.equals(TAG_SHOWCASE) ||
			fragmentTag.equals(TAG_SUBCATEGORY)
			)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns if a fragment is Dynamic by its enum, which means that a new
	 * instance is created for it every time it is shown.
	 */
	public static boolean isDynamicFragmentByFragmentEnum(FRAGMENT fragment)
	{
		// Covers the same six screens as isDynamicFragmentByTag. A null constant throws from the
		// switch.
		switch (fragment)
		{
			case ITEM:
			case SPECIFIC_ORDER:
			case WEB:
			case ITEMS_LIST:
			case SHOWCASE:
			case SUBCATEGORY:
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a page address on the shop host for a dynamic screen. For example, item with id 42
	 * and preUrl lang=el gives the item page with the query id=42&lang=el. Item, showcase and list
	 * pass the id as id; banner list and subcategory pass it as cat. Web returns preUrl unchanged,
	 * and null, empty or unknown tags give the empty string.
	 */
	public static String buildFragmentPreURL(String fragmentTag, String idFragment, String preUrl)
	{
		if (fragmentTag != null && !fragmentTag.equals(""))
		{
			// Only web is compared as a whole tag ignoring case. The rest are case-sensitive
			// prefixes, checked in this order.
			if (fragmentTag.equalsIgnoreCase(ExtendedFragmentManager.TAG_WEB))
				return preUrl;
			else if (fragmentTag.startsWith(ExtendedFragmentManager.TAG_ITEM)) // item
				return "https://www.shop.example/android/itemx.php?id=" + idFragment + "&" + preUrl;
			else if (fragmentTag.startsWith(ExtendedFragmentManager.TAG_SHOWCASE)) // showcase
				return "https://www.shop.example/android/linksx.php?id=" + idFragment + "&" + preUrl;
			else if (fragmentTag.startsWith(ExtendedFragmentManager.TAG_ITEMS_LIST)) // list
				return "https://www.shop.example/android/listx.php?id=" + idFragment + "&" + preUrl;
			else if (fragmentTag.startsWith(ExtendedFragmentManager.TAG_BANNERLIST)) // banner list
				return "https://www.shop.example/android/bannerlist.php?cat=" + idFragment + "&" + preUrl;
			else if (fragmentTag.startsWith(ExtendedFragmentManager.TAG_SUBCATEGORY)) // category
				return "https://www.shop.example/android/subcatsx.php?cat=" + idFragment + "&" + preUrl;
		}
		return "";
	}

	/**
	 * Shows a one-button alert with the no-intent-found message. The OK button only dismisses it,
	 * and failures are printed.
	 */
	public static void handleIntentNotFound()
	{
		try
		{
			// The stored host activity is preferred. Application.current_activity is the fallback
			// when the constructor has not run.
			Activity currentActivity = activity;
			if (currentActivity == null)
				currentActivity = Application.current_activity;
			AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
			dialog.setMessage(currentActivity.getString(R.string.scheme_dialog_no_intent_found));
			dialog.setPositiveButton(currentActivity.getString(R.string.scheme_dialog_ok), new DialogInterface.OnClickListener()
			{ 
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
			
			AlertDialog alertDialog = dialog.create();
			alertDialog.show();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
}
