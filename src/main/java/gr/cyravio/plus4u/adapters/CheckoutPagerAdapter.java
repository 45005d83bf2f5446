/*
 * Serves a fixed list of prebuilt step views to a ViewPager. instantiateItem attaches the view for
 * a position to the container and returns that view as the page key, and isViewFromObject matches
 * keys by equality. destroyItem hands the view to MemoryManagement.RecycleDrawables before
 * detaching it. The list is kept as passed, so its size sets the page count.
 */
package gr.cyravio.plus4u.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import gr.cyravio.plus4u.statics.MemoryManagement;

import java.util.ArrayList;

/**
 * The Class CheckoutPagerAdapter.
 */
public class CheckoutPagerAdapter extends PagerAdapter {

	/** The activity. */
	private Activity activity;
	
	/** The steps views. */
	private ArrayList<View> stepsViews;

	/**
	 * Instantiates a new checkout pager adapter.
	 *
	 * @param parentActivity The parentActivity.
	 * @param stepsViews The stepsViews.
	 */
	public CheckoutPagerAdapter(Activity parentActivity, ArrayList<View> stepsViews) {
		this.activity=parentActivity;
		this.stepsViews=stepsViews;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
	@Override
	public int getCount() {
		return stepsViews.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view=(View)object;
	
		MemoryManagement.RecycleDrawables(view);
		container.removeView(view);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// The same view object is returned each time a position is instantiated again after being
		// destroyed.
		View view=stepsViews.get(position);
		
		try
		{
			// An exception from addView, such as when the view already has a parent, is swallowed
			// and the view is still returned.
			container.addView(view);
		}
		catch(Exception e)
		{
		}
		
		return view;
	}
}
