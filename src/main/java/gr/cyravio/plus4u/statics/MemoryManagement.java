/*
 * Frees memory when the app runs low by removing cached fragments, hinting garbage collection and
 * dropping static data held by QuickSearchFragment and Breadcrumbs. It reads the fragment manager
 * and the current fragment from ExtendedFragmentManager, so both must be set up before
 * onApplicationLowMemory runs.
 */
package gr.cyravio.plus4u.statics;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.Basket;
import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.QuickSearchFragment;

import java.util.List;

public class MemoryManagement 
{
	public static void RecycleDrawables(View v) 
	{
	}

	public static void onApplicationLowMemory(NewMain mgr)
	{
		try
		{
			List<Fragment> objs = ExtendedFragmentManager.fragmentManager.getFragments();
			
			for(Fragment el : objs)
			{
				if (el == null)
					continue;

				// MainScreen, Basket and Checkout fragments are always kept, as is any fragment of
				// the same class as the current one, even when it is a different instance.
				if ((el instanceof MainScreen) || (el instanceof Basket) || (el instanceof Checkout))
					continue;

				// Keep the fragment that is currently shown
				if (ExtendedFragmentManager.currentFragment != null && el.getClass() == ExtendedFragmentManager.currentFragment.getClass())
					continue;

				try
				{
					// Each removal is its own committed transaction, so a failure is only logged
					// and the loop moves on to the next fragment.
					ExtendedFragmentManager.fragmentManager.beginTransaction().remove(el).commit();
					
					Log.w("MEMORY", "MemoryManagement.onApplicationLowMemory: " + el.toString() + " is removed");
				}
				catch(Exception ex)
				{
					Log.w("MEMORY", "MemoryManagement.onApplicationLowMemory: " + el.toString() + " can not be removed");
				}
			}
			
			try
			{
				System.gc();
			}
			catch(Exception ex)
			{
				
			}
			
			// The quick-search data is kept while that screen is current, and also when no
			// fragment is current.
			if (ExtendedFragmentManager.currentFragment != null && ! (ExtendedFragmentManager.currentFragment instanceof QuickSearchFragment))
			{
				QuickSearchFragment.BUNDLE_DATA_OBJECT = null;
			}
			
			try
			{
				Breadcrumbs.fragmentGlobalHistory.clear();
			}
			catch(Exception ex){}
			
			Log.e("MEMORY", "MemoryManagement.onApplicationLowMemory: MEMORY CLEARED");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
