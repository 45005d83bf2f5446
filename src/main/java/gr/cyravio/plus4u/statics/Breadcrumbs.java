/*
 * Keeps the breadcrumb trail of the navigation bar and rebuilds its views each time a fragment is
 * shown. UpdateBreadcrumb edits the shared fragmentGlobalHistory list in a fixed order. It cuts
 * everything after a revisited tag or appends a new one, drops entries before the latest home,
 * removes network entries, shortens the trail behind top-level sections, then swaps in a saved
 * copy for the tag. AddBreadcrumbItem then draws one clickable text view per entry, and a click
 * shows that entry's fragment again through ExtendedFragmentManager.
 */
package gr.cyravio.plus4u.statics;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.structures.BreadcrumbItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Breadcrumbs
{

	/**
	 * Checked last, together with the trail length, when deciding whether the bar is visible.
	 */
	public static boolean								ShowBreadcrumb					= true;
	//Temporary list of the navigation fragments from Home up to the current fragment
	public static ArrayList<BreadcrumbItem>			fragmentGlobalHistory			= new ArrayList<BreadcrumbItem>();
	//Permanent list for each fragment navigation
	private static Map<String, ArrayList<BreadcrumbItem>>	fragmentLocalHistory			= new HashMap<String, ArrayList<BreadcrumbItem>>();

	public static void UpdateBreadcrumb(String tag, String title, Bundle bundle)
	{
		try
		{
			final BreadcrumbItem item = new BreadcrumbItem(tag, title, bundle);

			//Do not save history fragment
			if (tag.equals("history"))
			{
				((View)ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar)).setVisibility(View.GONE);
			}
			else
			{
				HistoryFragment.AddHistoryItem(item);
				// counter follows the index of the current tag's entry through every later
				// removal; homeStop is the index of the latest home, or -1 when there is none.
				int counter = -1;
				int homeStop = -1;

				//Clean up the unwanted old items on the navigation queue
				if (tag != null)
				{
					for (int i = 0; i < fragmentGlobalHistory.size(); i++)
					{
						if (!fragmentGlobalHistory.get(i).tag.equals(tag))
						{
							continue;
						}
						counter = i;
						break;
					}
					if (counter >= 0)
					{
						// The index stays fixed because each removal shifts the next entry into
						// it; this drops everything after the first entry with the same tag.
						for (int i = counter + 1; i < fragmentGlobalHistory.size();)
						{
							fragmentGlobalHistory.remove(i);
						}
					}
				}

				//If the clicked fragment does not exist on the navigation queue, add it
				if (counter == -1)
				{
					if (Strings.NullToEmpty(title).equals(""))
					{
						item.title = ExtendedFragmentManager.GetFragmentTitleByTag(tag);
					}

					counter = fragmentGlobalHistory.size();
					fragmentGlobalHistory.add(item);
				}

				//Drop everything before the latest home page
				for (int i = counter; i >= 0; i--)
				{
					if (fragmentGlobalHistory.get(i).tag.equals("home"))
					{
						homeStop = i;
						break;
					}
				}
				// Example: with [home, A, home, B] and tag B, counter is 3 and homeStop 2; two
				// removals leave [home, B] and counter becomes 1.
				if (homeStop >= 0)
				{
					counter -= homeStop;
					for (int i = 0; i < homeStop; i++)
					{
						fragmentGlobalHistory.remove(0);
					}

					homeStop = 0;
				}

				//Remove the network fragments when navigating somewhere else
				if (!tag.equals("network"))
				{
					for (int i = (fragmentGlobalHistory.size() - 1); i >= 0; i--)
					{
						BreadcrumbItem remove = fragmentGlobalHistory.get(i);
						if (remove.tag.equals("network"))
						{
							fragmentGlobalHistory.remove(i);
							// Entries after counter were already cut above, so every network entry
							// removed here lies before the current one and moves it down by one.
							counter--;
						}
					}
				}

				boolean redrawBreadcrumb = true;
				//Crop the navigation tree
				for (int i = counter; i > homeStop; i--)
				{
					BreadcrumbItem curr = fragmentGlobalHistory.get(i);
					if (curr.tag.equals("crazy") || curr.tag.equals("newsletter") || curr.tag.equals("specials") || curr.tag.equals("wizard") || curr.tag.equals("search") || curr.tag.equals("orders") || curr.tag.equals("wishlist") || curr.tag.equals("points") || curr.tag.equals("preferences") || curr.tag.equals("contact") || curr.tag.equals("about") || curr.tag.equals("basket") || curr.tag.equals("thankyou"))
					{
						for (int j = homeStop + 1; j < i; j++)
						{
							fragmentGlobalHistory.remove(homeStop + 1);
						}
						if (fragmentGlobalHistory.size() <= 2)
						{
							redrawBreadcrumb = false;
						}
						break;
					}
				}

				//Save or load local history
				if (!fragmentLocalHistory.containsKey(tag))
				{
					// The first visit to a tag stores a shallow copy of the trail, and every later
					// visit replaces the trail with that copy, so the edits above only persist on
					// a first visit.
					fragmentLocalHistory.put(tag, (ArrayList<BreadcrumbItem>)fragmentGlobalHistory.clone());
				}
				else
				{
					fragmentGlobalHistory = (ArrayList<BreadcrumbItem>)fragmentLocalHistory.get(tag).clone();
				}

				//Redraw the breadcrumb items
				((LinearLayout)ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar_container)).removeAllViews();
				for (int i = 0; i < fragmentGlobalHistory.size(); i++)
				{
					AddBreadcrumbItem(i);
				}

				// The bar is shown only when the switch is on, the trail has more than one entry
				// and the crop did not leave two or fewer.
				ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar).setVisibility((ShowBreadcrumb && (Breadcrumbs.fragmentGlobalHistory.size() > 1) && redrawBreadcrumb) ? View.VISIBLE : View.GONE);
			}
		}
		catch (Exception exc)
		{
			ErrorHandler.PrintError(exc);
		}
	}

	private static void AddBreadcrumbItem(int i)
	{
		try
		{
			final BreadcrumbItem breadcrumbItem = fragmentGlobalHistory.get(i);

			// Entries without a tag or title get no view but stay in the list.
			if (breadcrumbItem.tag.equals(""))
			{
				return;
			}
			if (breadcrumbItem.title.equals(""))
			{
				return;
			}

			final LinearLayout container = (LinearLayout)ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar_container);

			//Create nvkTextView
			final com.galneno.controls.views.nvkTextView breadcrumb = new nvkTextView(ApplicationClass.context);
			container.addView(breadcrumb, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)breadcrumb.getLayoutParams();
			params.gravity = Gravity.CENTER_VERTICAL;
			breadcrumb.setLayoutParams(params);
			breadcrumb.setTypeface(null, Typeface.BOLD);

			breadcrumb.SetHtmlText(breadcrumbItem.title);
			breadcrumb.setTextColor(Color.WHITE);
			breadcrumb.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
			breadcrumb.setCompoundDrawablesWithIntrinsicBounds(ApplicationClass.context.getResources().getDrawable(R.drawable.breadcrumbs_arrow), null, null, null);
			breadcrumb.setCompoundDrawablePadding(Metrics.DIPS_05);
			breadcrumb.setGravity(Gravity.CENTER_VERTICAL);
			breadcrumb.setPadding(Metrics.DIPS_05, Metrics.DIPS_02, 0, Metrics.DIPS_02);

			breadcrumb.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v2)
				{
					try
					{
						// Clicking the crumb of the fragment already shown does nothing; if the
						// current tag can't be read, the exception is ignored and navigation goes
						// ahead.
						if (ExtendedFragmentManager.currentFragment.getTag().toString().equals(breadcrumbItem.tag))
						{
							return;
						}
					}
					catch (Exception exc)
					{
					}

					try
					{
						Media.ClickEffect(v2);
						// The entry's saved bundle and title are passed back, so the fragment
						// reopens with the state it had when recorded.
						ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.getFragmentByTag(breadcrumbItem.tag), breadcrumbItem.bundle, breadcrumbItem.title);
					}
					catch (Exception exc)
					{
						ExtendedFragmentManager.handleIntentNotFound();
					}
				}
			});
		}
		catch (Exception exc)
		{
			ErrorHandler.PrintError(exc);
		}
	}

	/**
	 * A non-static inner class, so an instance can only be created through a Breadcrumbs instance.
	 */
	public class NavigationItem
	{
		Fragment	fragment;
		String		title;

		public NavigationItem(Fragment fr, String ti)
		{
			fragment = fr;
			title = ti;
		}
	}

}
