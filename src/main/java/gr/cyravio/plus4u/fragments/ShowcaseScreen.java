/*
 * Shows one store category as a screen: a slide pager that advances on a timer, a grid of
 * suggested items and a list of sub-categories, with a toggle between the last two. prepareXML
 * either parses the cached category XML or downloads it on a background thread; XmlDownloaded then
 * calls parseXML, which fills adapters, views and click targets from the parsed
 * LinkCategoryParser. ManageViews must run before parsing because parseXML and ManageOptionButtons
 * use the views it looks up. onPause clears adapters, views and handler and sets cameFromOnPaused,
 * so onResume reattaches the fragment to build everything again.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkGridView.STYLE;
import com.galneno.controls.views.nvkTextView;
import com.galneno.controls.views.nvkViewPager;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.LinkCategoryParser;
import gr.cyravio.plus4u.parsers.LinkCategoryParser.CategoryItem;
import gr.cyravio.plus4u.parsers.LinkCategoryParser.SlideItem;
import gr.cyravio.plus4u.parsers.LinkCategoryParser.SuggestedItem;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.Compatibility;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.MemoryManagement;
import gr.cyravio.plus4u.statics.UrlParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ShowcaseScreen extends subFragment {

	/**
	 * Grid column count chosen in ManageViews; the value 2 also decides whether the grid border
	 * line is shown.
	 */
	private int viewSuggestedColumns;

	public boolean firstTimeThisInstance = false;
	/**
	 * Set at the end of onPause and cleared in onCreateView and onResume; while it is true a
	 * finished download does not parse into views that no longer exist.
	 */
	private boolean cameFromOnPaused = false;
	private Activity activity;
	private View viewBase;
	private SuggestedAdapter suggestedAdapter;
	private SlidesAdapter slidesAdapter;

	private String thisFragmentTitle;

	public String subCat;
	public String preURL;

	private nvkViewPager viewSlides;
	private static final long NEXT_SLIDE_DELAY = 5000;
	private static final int SLIDE_PICTURE_WORKING_WIDTH = 680;
	/**
	 * Reference size of a slide picture; the on-screen slide height keeps this 300:680 ratio
	 * against the screen width.
	 */
	private static final int SLIDE_PICTURE_ACTUAL_HEIGHT = 300;

	private nvkGridView viewSuggested;
	private LinearLayout viewCategories;
	private nvkTextView viewOptionSuggested;
	private nvkTextView viewOptionCategories;
	private nvkTextView viewFilters;
	private nvkTextView viewShowAll;

	// stored values
	public File file;
	private Dialog DownloaderProgressDialog;

	/**
	 * Parsed category data; it stays null until parseXML succeeds, so code that reads it before
	 * then throws and is wrapped in try blocks.
	 */
	private LinkCategoryParser fragmentContents;

	/**
	 * The handler and runnable drive slide auto-advance; the runnable reposts itself every
	 * NEXT_SLIDE_DELAY ms until its callbacks are removed.
	 */
	private Handler handlerSlide;
	private Runnable runnableSlideNext;

	private Context context;
	public static int gridColumns;
	/**
	 * Which panel is shown, suggested grid or categories; kept across recreation through the saved
	 * state key of the same name.
	 */
	public boolean showingSuggested = true;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The three argument keys are the same ones written by OpenProductList and the click
		// handlers below, so fragments opened from here start with them filled.
		final Bundle arguments = getArguments();
		subCat = arguments.getString("passedArgument");
		preURL = arguments.getString("passedPreURL");
		thisFragmentTitle = arguments.getString("passedFragmentTitle");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Lifecycle flags are reset here because a view is being rebuilt, whether first time or
		// after a pause.
		updateBreadcrumbsOnCreate = false;
		cameFromOnPaused = false;

		activity = getActivity();
		context = getActivity().getApplicationContext();

		super.onCreateView(inflater, container, savedInstanceState);
		viewBase = inflater.inflate(R.layout.showcase_base, container, false);

		// slider
		handlerSlide = new Handler();
		runnableSlideNext = new Runnable() {
			@Override
			public void run() {
				try {
					// The modulo wraps the last slide back to the first: with 3 slides, current 2
					// goes to (2+1)%3 = 0. With no slides the modulo by zero throws, and a null
					// adapter after onPause throws too; either way the catch stops the cycle.
					viewSlides.setCurrentItem((viewSlides.getCurrentItem() + 1) % slidesAdapter.getCount(), true);
					handlerSlide.postDelayed(this, NEXT_SLIDE_DELAY);
				}
				catch (final Exception ex) {
					handlerSlide.removeCallbacks(runnableSlideNext);
				}
			}
		};

		// Restores the panel choice only if the key was saved, otherwise the field default of true
		// stands.
		if (savedInstanceState != null && savedInstanceState.containsKey("showingSuggested")) {
			showingSuggested = savedInstanceState.getBoolean("showingSuggested");
		}

		return viewBase;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean("showingSuggested", showingSuggested);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// Stores the view passed in, since onPause may have cleared viewBase before a reattach.
		viewBase = view;

		ManageViews();

		try {
			// Views are set up first so that parseXML, run directly or after the download, has
			// targets; any exception from preparing is swallowed.
			prepareXML();
		}
		catch (final Exception ex) {}

		super.onViewCreated(view, savedInstanceState);
	}

	private void ManageViews() {

		// One column in portrait or on screens narrower than 800 px, otherwise two.
		viewSuggestedColumns = Metrics.isPortrait || Metrics.screenWidth < 800 ? 1 : 2;

		// Scales the 300 px reference height by screenWidth/680: a 1080 px wide screen gives 300 /
		// (680/1080) = 476 px.
		int slideHeight = (int) ((float) SLIDE_PICTURE_ACTUAL_HEIGHT / (((float) SLIDE_PICTURE_WORKING_WIDTH) / ((float) Metrics.screenWidth)));

		// The height is then capped: a third of the screen height in portrait, 40 percent in
		// landscape. For a 1920x1080 landscape screen, 847 px is cut down to 432 px.
		if (Metrics.isPortrait) {
			if (slideHeight > Metrics.screenHeight / 3) {
				slideHeight = Metrics.screenHeight / 3;
			}

		}
		else {
			if (slideHeight > (int) (Metrics.screenHeight * 0.4)) {
				slideHeight = (int) (Metrics.screenHeight * 0.4);
			}
		}

		viewSlides = (nvkViewPager) viewBase.findViewById(R.id.listx_slides);
		LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) viewSlides.getLayoutParams();
		parms.height = slideHeight;
		viewSlides.setLayoutParams(parms);
		viewSlides.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(final View page, final float position) {

				// Pages rotate around the vertical axis in proportion to their offset: a page half
				// way off to the right (position 0.5) turns -15 degrees, a fully off-screen page
				// 30 degrees.
				final float degree = -30 * position;

				try {
					page.setRotationY(degree);
				}
				catch (final Exception ex) {}
			}
		});
		viewSlides.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				// Stops the scrolling parent from taking over the gesture so swipes reach the
				// pager; returning false lets the pager still handle the touch.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		viewSlides.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				// Repeats the disallow request while a page is being dragged, which keeps it in
				// force after parseXML replaces the touch listener.
				viewSlides.getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onPageScrollStateChanged(final int state) {}

			@Override
			public void onPageSelected(final int position) {}
		});

		viewSuggested = (nvkGridView) viewBase.findViewById(R.id.listx_suggested);
		viewSuggested.style = STYLE.WRAP_CONTENTS;
		viewSuggested.setNumColumns(viewSuggestedColumns);
		viewCategories = (LinearLayout) viewBase.findViewById(R.id.listx_categories_list);

		viewOptionSuggested = (nvkTextView) viewBase.findViewById(R.id.listx_option_suggested);
		// Text size is in pixels; tablets get 1.3 times the default size.
		viewOptionSuggested.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				(int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3 : 1)));
		viewOptionSuggested.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showingSuggested = true;
				ManageOptionButtons();
			}
		});

		viewOptionCategories = (nvkTextView) viewBase.findViewById(R.id.listx_option_categories);
		viewOptionCategories.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				(int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3 : 1)));
		viewOptionCategories.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showingSuggested = false;
				ManageOptionButtons();
			}
		});

		viewFilters = (nvkTextView) viewBase.findViewById(R.id.listx_show_filters);
		viewFilters.SetHtmlText(getString(R.string.listx_show_filters));
		viewShowAll = (nvkTextView) viewBase.findViewById(R.id.listx_show_all_items);
		viewShowAll.SetHtmlText(getString(R.string.listx_show_all_items));

		ManageOptionButtons();
	}

	/**
	 * Applies showingSuggested to both toggle buttons and both panels, then enables each button
	 * only if its list is non-empty. Called after every toggle and after parsing, so it must
	 * tolerate fragmentContents being null.
	 */
	private void ManageOptionButtons() {

		Views.setBackground(viewOptionSuggested,
				getResources().getDrawable(this.showingSuggested ? R.drawable.button : R.drawable.button_disabled));

		Views.setBackground(viewOptionCategories,
				getResources().getDrawable(this.showingSuggested ? R.drawable.button_disabled : R.drawable.button));

		viewSuggested.setVisibility(this.showingSuggested ? View.VISIBLE : View.GONE);
		viewCategories.setVisibility(this.showingSuggested ? View.GONE : View.VISIBLE);

		final View gridBorder = (View) viewBase.findViewById(R.id.listx_lineBorder);
		// The border is shown only with the two-column grid while the grid is visible.
		gridBorder.setVisibility((viewSuggestedColumns == 2 && this.showingSuggested) ? View.VISIBLE : View.GONE);

		// match the border height to the grid once it has been measured
		gridBorder.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					final RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) gridBorder.getLayoutParams();
					// The grid's measured height may not be ready on the first pass; on an
					// exception the runnable posts itself again until the layout params can be
					// set.
					parms.height = viewSuggested.getMeasuredHeight();
					gridBorder.setLayoutParams(parms);
				}
				catch (final Exception ex0) {
					gridBorder.postDelayed(this, 0);
				}
			}
		}, 0);

		try {
			// Before parsing fragmentContents is null, the access throws and the button keeps its
			// current enabled state and colour.
			viewOptionSuggested.setEnabled(fragmentContents.SuggestedItems.size() > 0);
			viewOptionSuggested.setTextColor(viewOptionSuggested.isEnabled() ? Color.BLACK : Color.GRAY);

		}
		catch (final Exception ex) {}

		try {
			viewOptionCategories.setEnabled(fragmentContents.Categories.size() > 0);
			viewOptionCategories.setTextColor(viewOptionCategories.isEnabled() ? Color.BLACK : Color.GRAY);
		}
		catch (final Exception ex) {}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause destroyed the views and data, so the fragment is reattached to run the view
		// creation path again.
		if (cameFromOnPaused) {
			cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Turns off the activity's filter control; parseXML turns it on again only for categories
		// with linkType "1".
		try {
			((NewMain) activity).disableFilters();
		}
		catch (final Exception ex) {}

		try {
			// The auto-advance is stopped before handler and runnable are set to null further
			// down.
			handlerSlide.removeCallbacks(runnableSlideNext);
		}
		catch (final Exception ex) {}

		try {
			// Drawables are recycled before the adapters and views are detached and every
			// reference is dropped, each step in its own try so one failure does not skip the
			// rest.
			MemoryManagement.RecycleDrawables(viewBase);
		}
		catch (final Exception ex) {}

		try {
			viewSuggested.setAdapter(null);
		}
		catch (final Exception ex) {}
		try {
			suggestedAdapter = null;
		}
		catch (final Exception ex) {}

		try {
			viewSlides.setAdapter(null);
		}
		catch (final Exception ex) {}
		try {
			slidesAdapter = null;
		}
		catch (final Exception ex) {}

		try {
			viewCategories.removeAllViews();
		}
		catch (final Exception ex) {}
		try {
			viewCategories = null;
		}
		catch (final Exception ex) {}

		try {
			((ViewGroup) viewBase).removeAllViews();
		}
		catch (final Exception ex) {}
		try {
			viewBase = null;
		}
		catch (final Exception ex) {}

		try {
			viewSlides = null;
		}
		catch (final Exception ex) {}
		try {
			viewSuggested = null;
		}
		catch (final Exception ex) {}
		try {
			viewOptionSuggested = null;
		}
		catch (final Exception ex) {}
		try {
			viewOptionCategories = null;
		}
		catch (final Exception ex) {}
		try {
			viewFilters = null;
		}
		catch (final Exception ex) {}
		try {
			viewShowAll = null;
		}
		catch (final Exception ex) {}

		try {
			fragmentContents = null;
		}
		catch (final Exception ex) {}

		try {
			activity = null;
		}
		catch (final Exception ex) {}
		try {
			context = null;
		}
		catch (final Exception ex) {}

		try {
			handlerSlide = null;
		}
		catch (final Exception ex) {}
		try {
			runnableSlideNext = null;
		}
		catch (final Exception ex) {}

		// Marks the teardown so onResume rebuilds and XmlDownloaded skips parsing.
		cameFromOnPaused = true;
	}

	/**
	 * Completion callback of the background download in prepareXML; result is "OK" or the error
	 * marker. The progress dialog is dismissed in both paths.
	 */
	public void XmlDownloaded(final String result) {

		// On a failed download the no-network screen is shown instead of parsing, and nothing else
		// is done.
		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) {
			try {
				DownloaderProgressDialog.dismiss();
			}
			catch (final Exception e) {}

			ExtendedFragmentManager.ShowFragment(FRAGMENT.NO_NETWORK, null, null);

			return;
		}

		// After onPause the views are gone; the reattach on resume parses the fresh cached file.
		if (!cameFromOnPaused) {
			parseXML();
		}
		try {
			DownloaderProgressDialog.dismiss();
		}
		catch (final Exception e) {}

	}

	/**
	 * Parses the cached file into fragmentContents and binds everything from it; a null parse
	 * result or any exception pops this fragment off the back stack, and exceptions are also
	 * posted to the error handler.
	 */
	public void parseXML() { // parse the XML file

		try {

			// get InputStream
			final InputStream is = new BufferedInputStream(new FileInputStream(file));

			final LinkCategoryParser parser = new LinkCategoryParser();
			fragmentContents = parser.parse(is, file);
			if (fragmentContents == null) {
				ExtendedFragmentManager.PopBackStack();
				return;
			}

			// show/hide filter button
			final View viewFiltersLayout = viewBase.findViewById(R.id.listx_show_filters_layout);
			// Filters are hidden by default and shown below only for a category whose linkType is
			// "1".
			viewFiltersLayout.setVisibility(View.GONE);
			viewShowAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					OpenProductList(false);
				}
			});

			try {
				((NewMain) activity).disableFilters();
			}
			catch (final Exception ex) {}
			if (fragmentContents.CurrentCategory != null && fragmentContents.CurrentCategory.linkType != null
					&& fragmentContents.CurrentCategory.linkType.equals("1")) {
				viewBase.findViewById(R.id.listx_show_filters_layout).setVisibility(View.VISIBLE);
				viewFilters.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						OpenProductList(true);
					}
				});

				try {
					((NewMain) activity).enableFilters();
				}
				catch (final Exception ex) {}
			}

			// Adapters are built fresh on each parse, since onPause nulls the previous ones.
			suggestedAdapter = new SuggestedAdapter(
					context,
					LayoutManager.getLayoutResource("Lists.list_item"),
					fragmentContents.SuggestedItems);
			viewSuggested.setAdapter(suggestedAdapter);

			slidesAdapter = new SlidesAdapter(fragmentContents.Slides);
			viewSlides.setAdapter(slidesAdapter);
			// Starts the first auto-advance; from then on the runnable reposts itself.
			handlerSlide.postDelayed(runnableSlideNext, NEXT_SLIDE_DELAY);

			// Replaces the earlier touch listener: any touch restarts the 5 second countdown so a
			// slide does not move right after the user interacts.
			viewSlides.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent e) {
					try {
						handlerSlide.removeCallbacks(runnableSlideNext);
						handlerSlide.postDelayed(runnableSlideNext, NEXT_SLIDE_DELAY);
					}
					catch (final Exception ex) {}
					return false;
				}
			});

			viewSlides.setVisibility(fragmentContents.Slides.size() > 0 ? View.VISIBLE : View.GONE);

			FillCategories();

			// Falls back to the other panel when the chosen one is empty. If both lists are empty,
			// showing suggested switches to categories and stays there, since the else branch is
			// not checked.
			if (showingSuggested && fragmentContents.SuggestedItems.size() == 0) {
				showingSuggested = false;
			}
			else if (!showingSuggested && fragmentContents.Categories.size() == 0) {
				showingSuggested = true;
			}
			ManageOptionButtons();

			// The scrolling content becomes visible only once it has been filled.
			viewBase.findViewById(R.id.listx_scroll_layout).setVisibility(View.VISIBLE);

			Breadcrumbs.UpdateBreadcrumb(
					getTag(),
					!Strings.NullToEmpty(this.thisFragmentTitle).equals("") ? this.thisFragmentTitle : fragmentContents.pageTitle,
					getArguments());

		}
		catch (final Exception ex) {
			ErrorHandler.PostError(ex);
			ExtendedFragmentManager.PopBackStack();
		}

	}

	/**
	 * Opens the item list of the current category, optionally with its filters open at start.
	 */
	public void OpenProductList(final boolean showFiltersOnLoad) {

		try {
			// go to list
			final Bundle arguments = new Bundle();

			arguments.putString("passedPreURL", "https://www.store.example/android/listx.php?id=" + fragmentContents.CurrentCategory.linkId);
			arguments.putString("passedArgument", fragmentContents.CurrentCategory.linkId);
			arguments.putString("passedFragmentTitle", fragmentContents.CurrentCategory.linkName);
			arguments.putBoolean("passedShowFiltersOnLoad", showFiltersOnLoad);
			// The current time gives each opened list a distinct value in its arguments.
			arguments.putString("passedUnique", String.valueOf(System.currentTimeMillis()));

			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, arguments, fragmentContents.CurrentCategory.linkName);
		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	public void prepareXML() {

		try {

			// The cache file name embeds subCat in place of the three hash marks.
			file = new File(LocalFiles.CacheDirectory + "plus4u_linksx###.xml".replace("###", subCat));
			// re-download when the cached file is older than an hour
			if (System.currentTimeMillis() - file.lastModified() > 3600000) {

				// show progress dialog
				DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

				// A one-element array lets the background lambda hand its result to the completion
				// lambda, since captured locals must be effectively final.
				final boolean[] downloaded = new boolean[1];

				// download file (async)
				Threads.RunOnBackground(
						() -> downloaded[0] = Remote.DownloadFile(preURL, file),
						() -> XmlDownloaded(downloaded[0] ? "OK" : "#!DOWNLOADER_ERROR!#"));

			}
			else {
				parseXML();
			}

		}
		catch (final Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Rebuilds the categories panel from fragmentContents.Categories, one inflated row per
	 * category with title, icon and a click that opens its item list. An exception part way
	 * through leaves the rows added so far.
	 */
	private void FillCategories() {

		try {

			// setup text sizes relative to screen
			final float subCatTextSize = (float) (Metrics.TEXT_SIZE_MEDIUM * 0.9);

			viewCategories.removeAllViews();

			// fill sub-categories block
			for (int i = 0; i < fragmentContents.Categories.size(); i++) {
				final CategoryItem curItem = fragmentContents.Categories.get(i);

				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final RelativeLayout innerLayout = (RelativeLayout) inflater.inflate(R.layout.showcase_related_category_list_item, null);

				// title
				nvkTextView viewTitle = (nvkTextView) innerLayout.findViewById(R.id.listx_category_title);
				viewTitle.SetHtmlText(curItem.linkName);
				viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subCatTextSize);

				// icon
				final ImageView viewSubCatIcon = (ImageView) innerLayout.findViewById(R.id.listx_category_image);
				final ImageDownloader subCatImageDownloader = new ImageDownloader();
				subCatImageDownloader.DownloadImage(viewSubCatIcon, curItem.linkImg, false);

				viewCategories.addView(innerLayout, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				innerLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							Compatibility.setTappedBackground(v);

							// go to sub-category
							final Bundle bundle = new Bundle();

							// Each row's click captures its own curItem, so the bundle always
							// refers to the tapped category.
							bundle.putString("passedPreURL", "https://www.store.example/android/listx.php?id=" + curItem.linkId);
							bundle.putString("passedArgument", curItem.linkId);
							bundle.putString("passedFragmentTitle", curItem.linkName);

							ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, bundle, curItem.linkName);
						}
						catch (final Exception ex) {
							ErrorHandler.PrintError(ex);
						}
					}
				});

			}

		}
		catch (final Exception ex) {}

		try {
			System.gc();
		}
		catch (final Exception ex) {}
	}

	/**
	 * Pager adapter for the slides: each page is an image with a row of position bullets on top,
	 * and tapping it launches the Intent parsed from the slide's target URL.
	 */
	public class SlidesAdapter extends PagerAdapter {

		private ArrayList<SlideItem> adapterSlides;

		public SlidesAdapter(final ArrayList<SlideItem> adapterSlides) {
			super();
			this.adapterSlides = adapterSlides;
		}

		@Override
		public int getCount() {
			// A null slide list counts as zero pages.
			return this.adapterSlides == null ? 0 : this.adapterSlides.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}

		@Override
		public void startUpdate(final ViewGroup container) {}

		/**
		 * Both destroyItem signatures route to one helper so either pager call path frees the page
		 * the same way.
		 */
		@Override
		public void destroyItem(final View container, final int position, final Object object) {
			destroyItemPagerAdapter(container, object);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			destroyItemPagerAdapter(container, object);
		}

		private void destroyItemPagerAdapter(final View container, final Object object) {
			final View viewParent = (View) object;
			// The page's drawables are recycled and its children removed before the page leaves
			// the pager.
			MemoryManagement.RecycleDrawables(viewParent);
			((ViewGroup) object).removeAllViews();
			((ViewPager) container).removeView((View) object);

			try {
				System.gc();
			}
			catch (final Exception ex) {}
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {

			final int innerOffset = Metrics.DIPS_05;
			// Bullets are twice the image's top and bottom margin in width and height.
			final int bulletSize = innerOffset * 2;
			final int bulletSizeOffset = Metrics.DIPS_01;

			// load data
			final SlideItem curItem = adapterSlides.get(position);

			// inflate the content into a parent layout
			final RelativeLayout viewParent = new RelativeLayout(context);

			try {
				// inflate the image
				final ImageView viewImage = new ImageView(context);
				viewParent.addView(viewImage, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));

				final RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) viewImage.getLayoutParams();
				parms.topMargin = innerOffset;
				parms.bottomMargin = innerOffset;
				viewImage.setLayoutParams(parms);
				viewImage.setScaleType(ScaleType.CENTER_CROP);
				// A loading picture is shown until the downloaded image replaces it.
				viewImage.setImageResource(R.drawable.loading);

				try {
					final ImageDownloader uploadedImageDownloader = new ImageDownloader();
					uploadedImageDownloader.DownloadImage(viewImage, curItem.ImageUrl, false);
				}
				catch (final Exception e) {}

				final LinearLayout viewBulletsContainer = new LinearLayout(context);
				viewParent.addView(viewBulletsContainer, new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				final RelativeLayout.LayoutParams parms2 = (RelativeLayout.LayoutParams) viewBulletsContainer.getLayoutParams();

				parms2.topMargin = innerOffset;

				viewBulletsContainer.setLayoutParams(parms2);
				viewBulletsContainer.setOrientation(LinearLayout.HORIZONTAL);
				viewBulletsContainer.setGravity(Gravity.TOP | Gravity.RIGHT);

				// Every page draws a full bullet row, one per slide, with only the bullet at this
				// page's position using the on drawable.
				for (int i = 0; i < adapterSlides.size(); i++) {

					final nvkTextView bullet = new nvkTextView(context);

					viewBulletsContainer.addView(bullet);

					final LinearLayout.LayoutParams parms3 = (LinearLayout.LayoutParams) bullet.getLayoutParams();
					parms3.width = parms3.height = bulletSize;
					parms3.gravity = Gravity.CENTER_HORIZONTAL;
					parms3.setMargins(bulletSizeOffset, bulletSizeOffset, bulletSizeOffset, 0);
					bullet.setLayoutParams(parms3);

					bullet.setBackgroundResource(i == position ? R.drawable.itemdetails_bullet_on : R.drawable.itemdetails_bullet_off);

				}

				viewParent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							Compatibility.setTappedBackground(viewBulletsContainer);

							// A URL that ParseUrlString cannot turn into an Intent gives null and
							// the tap does nothing.
							final Intent intent = UrlParser.ParseUrlString(curItem.TargetUrl);

							if (intent != null) {
								startActivity(intent);
							}
						}
						catch (final Exception ex) {}
					}
				});

				// Index 0 puts the new page first among the pager's children.
				container.addView(viewParent, 0);

			}
			catch (final Exception ex) {
				ErrorHandler.PrintError(ex);
			}

			// The page is returned even if building it failed, so the pager still gets an object
			// matching isViewFromObject.
			return viewParent;
		}

		@Override
		public void restoreState(final Parcelable state, final ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void finishUpdate(final ViewGroup container) {}

	}

	/**
	 * Grid adapter for suggested items; rows are recycled through a view holder in the view tag
	 * and tapping a row opens that item's screen.
	 */
	private class SuggestedAdapter extends ArrayAdapter<SuggestedItem> {

		private ArrayList<SuggestedItem> adapterSuggestedItems;
		private LayoutInflater layoutInflater;
		private int layoutResource;

		public SuggestedAdapter(final Context context, final int resource, final ArrayList<SuggestedItem> adapterSuggestedItems) {
			super(context, resource, adapterSuggestedItems);
			layoutResource = resource;
			this.adapterSuggestedItems = adapterSuggestedItems;
			this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View itemView;
			LayoutManager.ListItemLayoutViewHolder holder;

			// A new row gets a new holder filled with its child views and stored in the tag; a
			// recycled row takes its holder from the tag.
			if (convertView == null) {
				holder = new LayoutManager.ListItemLayoutViewHolder();
			}
			else {
				holder = (LayoutManager.ListItemLayoutViewHolder) convertView.getTag();
			}

			if (convertView == null) {
				itemView = layoutInflater.inflate(this.layoutResource, parent, false);

				holder.viewIcon = (ImageView) itemView.findViewById(R.id.list_item_icon);
				holder.viewTitle = (nvkTextView) itemView.findViewById(R.id.list_item_product_title);
				holder.viewCategory = (nvkTextView) itemView.findViewById(R.id.list_item_product_category);
				holder.viewCode = (nvkTextView) itemView.findViewById(R.id.list_item_per_number);
				holder.viewPriceOld = (nvkTextView) itemView.findViewById(R.id.list_item_price_old);
				holder.viewPrice = (nvkTextView) itemView.findViewById(R.id.list_item_price);
				itemView.setTag(holder);
			}
			else {
				itemView = convertView;
			}

			try {

				final SuggestedItem curItem = adapterSuggestedItems.get(position);

				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							Compatibility.setTappedBackground(v);

							final Bundle bundle = new Bundle();

							bundle.putString("passedPreURL", "https://www.store.example/android/itemx.php?id=" + curItem.Id);
							bundle.putString("passedArgument", curItem.Id);
							bundle.putString("passedFragmentTitle", curItem.Title);

							ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, bundle, curItem.Title);
						}
						catch (final Exception ex) {
							ErrorHandler.PrintError(ex);
						}
					}
				});

				String subtitle;
				String subtitle2;

				String tmpPrice = curItem.Price;
				// A null, empty or "0" price shows the sold-out text; otherwise the price gets two
				// decimals and a euro sign, so "12.5" becomes "12.50€", with the separator set by
				// the default locale.
				subtitle = (tmpPrice == null || tmpPrice.equals("") || tmpPrice.equals("0")
						? getString(R.string.detailed_item_exhausted)
						: String.format("%.2f", Float.parseFloat(tmpPrice)) + "€");

				tmpPrice = curItem.PriceOld;
				// The old price is left empty when absent, otherwise formatted like the price.
				subtitle2 = tmpPrice == null || tmpPrice.equals("") ? "" : String.format("%.2f", Float.parseFloat(tmpPrice)) + "€";

				LayoutManager.ApplyListItemLayout_ViewContent(
						holder,
						curItem.Image,
						curItem.Title,
						curItem.Category,
						null,
						curItem.Id,
						subtitle,
						subtitle2,
						null);

			}
			catch (final Exception ex) {
				// A price that is not a number makes parseFloat throw; the error is posted and the
				// row is returned without new content applied.
				ErrorHandler.PostError(ex);
			}

			return itemView;
		}
	}
}
