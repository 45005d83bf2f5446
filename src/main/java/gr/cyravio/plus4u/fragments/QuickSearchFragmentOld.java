/*
 * Drives a type-ahead product search with two modes: suggestions and full results. While the user
 * types four or more characters, a Timer debounces the request and JSON suggestions are fetched
 * into the list, with category and developer checkboxes that filter it, cached per query in
 * cachedQData. Pressing search or tapping a recent query switches to full-search mode, which
 * downloads results, parses them with SRParser and pages them 25 at a time into the grid. Static
 * fields (BUNDLE_DATA_OBJECT, isPausedFromSearch, storeLastPauseQuery, listShopCombo) carry the
 * full-search state and the shop selection across onPause/onStart and fragment recreation. Recent
 * queries are kept in shared preferences as one marker-delimited string, and the spinner's tag
 * adds a cat parameter to every request.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkSpinner;
import com.galneno.controls.views.nvkSpinner.nvkSpinnerListener;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.adapters.QuickSearchAdapter;
import gr.cyravio.plus4u.objects.XMLDownloaderTask;
import gr.cyravio.plus4u.objects.XMLDownloaderTask.ReturnType;
import gr.cyravio.plus4u.parsers.SRParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.structures.QResult;
import gr.cyravio.plus4u.structures.QuickSearchRecentQueries;
import gr.cyravio.plus4u.structures.SearchItems;
import gr.cyravio.plus4u.structures.SearchResult;

import java.io.BufferedInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickSearchFragmentOld extends ListFragment {

	/**
	 * Stored full-search state keyed by query. Each value is a Hashtable<Integer, Object> holding
	 * 1 = page, 2 = finalPage and 3 = SearchItems. onPause writes it, and onStart and
	 * performSearchResults read it. Because the field is static it outlives the fragment instance.
	 * A shop change clears it, and toggling a filter checkbox removes the entry for that
	 * checkbox's query.
	 */
	public static Hashtable<String, Object> BUNDLE_DATA_OBJECT = new Hashtable<String, Object>();
	/**
	 * Per-fragment cache of quick-search suggestions and their filter checkboxes, keyed by the trimmed
	 * query. Checkbox tags hold the same query, so they can find their entry.
	 */
	private Hashtable<String, ResultsFilterObject> cachedQData = new Hashtable<String, ResultsFilterObject>();
	private nvkTextView tvEmptyItems, tvQuickFilterLabel2, tvQuickFilterLabel1, tvBadgeCategories, tvBadgeDevelopers;
	private EditText etSearchText;
	private LinearLayout wrapperQuickSFilters;
	private HorizontalScrollView hsvCategories, hsvDevelopers;
	private ImageView imShowFilters;
	private LinearLayout wrapperDevelopers;
	private LinearLayout wrapperCategories;
	private ProgressBar searchProgress;
	/**
	 * xmlDownloaderTask fetches suggestion JSON and xmlDownloaderTaskSearch fetches the full
	 * result list. Both stay null until the first request, which is why cancel calls on them are
	 * wrapped in try/catch.
	 */
	private XMLDownloaderTask xmlDownloaderTask, xmlDownloaderTaskSearch;
	private QuickSearchAdapter quickSearchAdapter;
	/**
	 * Milliseconds to wait after suggestions arrive before runHideFilters scrolls the filter
	 * labels aside.
	 */
	private long AUTO_HIDE_FILTERS_DELAY = 1500;
	/**
	 * Replaced by a new Timer on every debounced keystroke. Cancelling it drops the pending
	 * SendQuery, so only the last text typed within 500 ms is sent.
	 */
	private Timer timerScheduleQuery = null;
	/**
	 * Both handlers are bound to the looper of the thread that constructs the fragment. They carry
	 * work from the Timer thread back to that thread.
	 */
	private Handler handlerBetweenSearch = new Handler();
	private Handler handler = new Handler();
	/**
	 * Time at which the last suggestion response was handled. SendQuery uses it to keep at least
	 * QSEARCH_TIMER_BETWEEN_SEND ms between requests.
	 */
	private long timeRequestExecute = 0;
	private View view;
	private ListView recentSearchesList;
	private static final long QSEARCH_TIMER_BEFORE_SEND = 500;
	private static final long QSEARCH_TIMER_BETWEEN_SEND = 2000;

	private SharedPreferences qRecentSearches;
	private QuickSearchRecentQueries quickSearchRecentQueries;

	/**
	 * Set by initUIPerformSearch once full results are on screen and cleared when the user returns
	 * to suggestions. While it is set, text events for the same query are ignored.
	 */
	private static boolean isPausedFromSearch = false;
	/**
	 * Query of the full search currently shown. It is also the key under which onPause saves the
	 * paging state.
	 */
	private static String storeLastPauseQuery = null;
	private static boolean isFiltersVisible = true;

	private View.OnTouchListener lstScrollListener;
	/**
	 * Y position recorded at ACTION_DOWN. The touch listener measures finger travel from here.
	 */
	private float mInitialY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		this.view = inflater.inflate(R.layout.quicksearch_base, container, false);
		return this.view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Recent searches
		this.qRecentSearches = getActivity().getSharedPreferences("qrecent_searches_data",
				Activity.MODE_PRIVATE);

		// initViews must run first, because assignViewListeners attaches listeners to the views it
		// looks up.
		this.initViews();

		this.assignViewListeners();

		// Update the bread crumb
		Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

	}

	@Override
	public void onStart() {
		super.onStart();

		// Three cases follow. If a full search was showing, its saved state is restored. If none
		// was stored, the full search reruns. Otherwise the suggestion flow is refreshed for the
		// current text.
		etSearchText.requestFocus();
		// Restore paused search
		if (isPausedFromSearch) {
			if (storeLastPauseQuery != null) {
				if (BUNDLE_DATA_OBJECT.containsKey(storeLastPauseQuery)) {
					@SuppressWarnings("unchecked")
					Hashtable<Integer, Object> bundle_data = (Hashtable<Integer, Object>) BUNDLE_DATA_OBJECT.get(storeLastPauseQuery);
					// Restores the paging flags and the parsed result list saved by onPause. No
					// download happens here.
					this.page = (Integer) bundle_data.get(1);
					this.finalPage = (Boolean) bundle_data.get(2);
					this.searchItems = (SearchItems) bundle_data.get(3);
					// Puts the UI back into full-search mode and re-marks storeLastPauseQuery,
					// before the grid is rebuilt from the restored searchItems.
					initUIPerformSearch(storeLastPauseQuery);
					// Rebuilds the grid from the restored items. parseXML resets page to 1, so the
					// grid shows the first 25 items again.
					parseXML(false);
					// Recreates the filter checkboxes with their checked state and reapplies them
					// to the suggestion list, if that query's suggestions are cached.
					if (cachedQData.containsKey(storeLastPauseQuery)) {
						ResultsFilterObject rfo = cachedQData.get(storeLastPauseQuery);
						updateFiltersUI(rfo.getResults(), rfo.getDatafilters(), rfo.getDataDevelopers(),
								storeLastPauseQuery);
						updateResultList(rfo.getResults(), rfo.getDatafilters(), rfo.getDataDevelopers(), true);
						wrapperQuickSFilters.setVisibility(View.VISIBLE);
					}
					// setText fires the TextWatcher. Because isPausedFromSearch is set and the
					// text equals storeLastPauseQuery, onTextChangedSearch returns without leaving
					// full-search mode.
					etSearchText.setText(storeLastPauseQuery);
					etSearchText.setSelection(storeLastPauseQuery.length(), storeLastPauseQuery.length());
				}
			} else {
				// The fragment was in full-search mode but no query was stored, so the full search
				// reruns with the current text.
				performSearchResults(etSearchText.getText().toString());
			}
		} else {
			// Force search actualization
			onTextChangedSearch(etSearchText.getText().toString());
		}

		// Force to open keyboard
		Keyboard.ShowKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops any in-flight suggestion request and the pending debounce so that nothing
		// completes after the fragment pauses.
		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception e) {
		}

		try {
			if (timerScheduleQuery != null) {
				timerScheduleQuery.cancel();
			}
		} catch (Exception e) {
		}

		Keyboard.HideKeyboard(view);

		try {
			xmlDownloaderTaskSearch.cancel(true);
		} catch (Exception e) {
		}

		// Saves page, finalPage and the parsed items under the current full-search query, so
		// onStart can redraw the grid without downloading again.
		if (searchItems != null) {
			Hashtable<Integer, Object> bundle_data = new Hashtable<Integer, Object>();
			bundle_data.put(1, this.page);
			bundle_data.put(2, this.finalPage);
			bundle_data.put(3, this.searchItems);
			BUNDLE_DATA_OBJECT.put(storeLastPauseQuery, bundle_data);

			// The adapter is dropped. onStart builds a new one through parseXML(false).
			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
				searchAdapter = null;
			}
		}

		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks this fragment as the one currently on screen for ExtendedFragmentManager.
		ExtendedFragmentManager.currentFragment = this;
		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	// =================================================================================================
	// PRIVATE METHODS
	// =================================================================================================

	private void initViews() {
		// Elements init
		this.etSearchText = (EditText) view.findViewById(R.id.etSearchText);

		this.searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);

		this.tvEmptyItems = (nvkTextView) view.findViewById(R.id.empty_results_list);

		this.wrapperQuickSFilters = (LinearLayout) view.findViewById(R.id.wrapperQuickSFilters);

		this.wrapperCategories = (LinearLayout) view.findViewById(R.id.wrapperCategories);

		this.wrapperDevelopers = (LinearLayout) view.findViewById(R.id.wrapperDevelopers);

		this.tvBadgeCategories = (nvkTextView) view.findViewById(R.id.tvBadgeCategories);

		this.tvBadgeDevelopers = (nvkTextView) view.findViewById(R.id.tvBadgeDevelopers);

		this.tvQuickFilterLabel2 = (nvkTextView) view.findViewById(R.id.tvQuickFilterLabel2);

		this.tvQuickFilterLabel1 = (nvkTextView) view.findViewById(R.id.tvQuickFilterLabel1);

		this.hsvDevelopers = (HorizontalScrollView) view.findViewById(R.id.hsvDevelopers);

		this.hsvCategories = (HorizontalScrollView) view.findViewById(R.id.hsvCategories);

		this.imShowFilters = (ImageView) view.findViewById(R.id.imShowFilters);

		recentSearchesList = (ListView) view.findViewById(R.id.recentSearchesList);

		this.gridViewSearch = (GridView) view.findViewById(R.id.listResults);

		this.wrapperSearchList = (LinearLayout) view.findViewById(R.id.wrapperSearchList);

		this.lineBorderSearch = (View) view.findViewById(R.id.lineBorder);

		this.tvQuickFilterLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (Metrics.TEXT_SIZE_SMALL * .9));
		this.tvQuickFilterLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (Metrics.TEXT_SIZE_SMALL * .9));
		this.tvBadgeDevelopers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (Metrics.TEXT_SIZE_SMALL * .7));
		this.tvBadgeCategories.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (Metrics.TEXT_SIZE_SMALL * .7));

		// Init the adapter to display the reuslts
		quickSearchAdapter = new QuickSearchAdapter(getActivity(), R.layout.quicksearch_list_item,
				new ArrayList<QResult>());
		// getListView resolves the ListFragment's list inside quicksearch_base, which shows the
		// suggestion rows.
		getListView().setAdapter(quickSearchAdapter);

		// Init the recent queries list
		quickSearchRecentQueries = new QuickSearchRecentQueries(getActivity(),
				R.layout.quicksearch_recent_list_item, getRecentQData());
		recentSearchesList.setAdapter(quickSearchRecentQueries);

		// The fragment starts by showing recent searches. The suggestion list appears once a query
		// of four or more characters is typed.
		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.VISIBLE);

		// Bind on item click
		final TextView button = (TextView) view.findViewById(R.id.quicksearch_shop_combo);
		// The visible text button only opens the nvkSpinner, which holds the actual selection.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				spinnerShop.performClick();
			}

		});

		imShowFilters.setVisibility(View.GONE);

		this.spinnerShop = (nvkSpinner) view.findViewById(R.id.quicksearch_shop_spinner);

		// listShopCombo is static, so it is built from MainScreen.categories once per process, and
		// the selected shops survive fragment recreation. The "all" entry with an empty tag is
		// added only in single-select mode.
		if (listShopCombo == null) {
			listShopCombo = new ArrayList<SpinnerItem>();
			if (!spinnerShop.isMultiSelect) {
				listShopCombo.add(new SpinnerItem(Html.fromHtml(getString(R.string.quick_search_combo_all)), "",
						true, 0));
			}
			for (int i = 0; i < MainScreen.categories.size(); i++) {
				listShopCombo.add(new SpinnerItem(Html.fromHtml(MainScreen.categories.get(i).catName),
						MainScreen.categories.get(i).cat, false, 0));
			}
		}

		// Derives the button caption and the spinner tag from the selected entries. For example,
		// selected tags 3 and 7 give the tag "3,7" and the caption "2". A single selection shows
		// its own text. No selection shows the "all" string with an empty tag.
		int count = 0;
		String index = "";
		String item = "";
		for (SpinnerItem si : listShopCombo) {
			if (si.isSelected) {
				count++;
				item = si.text + "";
				index += (index.length() > 0 ? "," : "") + si.tag;
			}
		}

		if (count == 0) {
			button.setText(R.string.quick_search_combo_all);
			// An empty tag means the request URLs carry no cat parameter, so every shop is
			// searched.
			spinnerShop.setTag("");
		} else if (count == 1) {
			button.setText(item);
			spinnerShop.setTag(index);
		} else {
			button.setText(count + "");
			spinnerShop.setTag(index);
		}

		spinnerShop.setItems(listShopCombo, new nvkSpinnerListener() {

			@Override
			public void onItemsSelected(List<SpinnerItem> items) {
				// Same caption and tag rules as above, applied to the new selection from the
				// spinner.
				String index = "";
				String item = "";
				if (items.size() == 0) {
					button.setText(R.string.quick_search_combo_all);
					spinnerShop.setTag("");
				} else {
					for (SpinnerItem si : items) {
						index += (index.length() > 0 ? "," : "") + si.tag;
						item = si.text + "";
					}

					button.setText((items.size() == 1) ? item : items.size() + "");
					spinnerShop.setTag(index);
				}
				// Changing the shop scope makes the cached suggestions, the empty-prefix shortcut
				// and the stored full searches stale for the current text, so all are cleared
				// before searching again.
				cachedQData.remove(etSearchText.getText().toString().trim());
				emptyQuery = null;
				BUNDLE_DATA_OBJECT.clear();
				storeLastPauseQuery = null;
				onTextChangedSearch(etSearchText.getText().toString().trim());
			}
		});

		// One column in portrait or in landscape narrower than 800 px. Otherwise the column count
		// defined in the layout is kept.
		if (Metrics.isPortrait) {
			gridViewSearch.setNumColumns(1);
		} else {
			if (Metrics.screenWidth < 800) {
				gridViewSearch.setNumColumns(1);

			}
		}

		// The grid and its top border stay hidden until a full search produces results.
		this.wrapperSearchList.setVisibility(View.GONE);

		this.lineBorderSearch.setVisibility(View.GONE);
	}

	private void assignViewListeners() {
		// EditText onChange event
		this.etSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do not search in backspace
				if (count > 0) {
					onTextChangedSearch(s.toString().trim());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onTextChangedSearch(s.toString().trim());
			}
		});

		// EditText onEnter keyboard event
		this.etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action starts a full search, but only when the trimmed
				// text is not empty. Any other action is left to the default handling.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						&& etSearchText.getText().toString().trim().length() > 0) {
					performSearchResults(etSearchText.getText().toString().trim());
					return true;
				} else {
					return false;
				}
			}
		});

		// Recent searches item click
		this.recentSearchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				onItemQRecentListClick((ListView) parent, view, position, id);
			}
		});

		// Taps on the full-results grid open the item detail.
		this.gridViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				onGridItemSearchClick((GridView) parent, view, position, id);
			}
		});

		// Every scroll event is passed on to the paging logic, which appends the next 25 items
		// when the user reaches the end.
		this.gridViewSearch.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				onScrollGridViewSearch(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		this.imShowFilters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle does nothing while there are no filter checkboxes to show.
				if (isFiltersON()) {
					isFiltersVisible = !isFiltersVisible;
					initAnim(isFiltersVisible);
				}
			}
		});

		// =============================================================================================
		// This will hide and show filters when the user scrolls up & down the list
		// =============================================================================================
		lstScrollListener = new View.OnTouchListener() {
			// Measured lazily on the first move and then kept for the lifetime of this listener.
			private int filtersHeight = 0;

			/**
			 * OnTouch implementation to hide or show quick search filters.
			 *
			 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
			 * android.view.MotionEvent)
			 * @param v
			 * @param event
			 * @return false
			 */
			public boolean onTouch(View v, MotionEvent event) {
				float dy = 0;
				if (isFiltersON()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Records where the finger went down so that later moves can be
							// measured against it.
							mInitialY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:

							float tempY = event.getY();
							dy = tempY - mInitialY;

							// Check for amount of scroll
							if (filtersHeight == 0) {
								filtersHeight = wrapperQuickSFilters.getMeasuredHeight();
							}

							// Moves shorter than the filter bar's height are ignored. For example,
							// with a 120 px bar an 80 px drag changes nothing, while a 150 px drag
							// down shows the bar.
							if (Math.abs(mInitialY - tempY) <= filtersHeight) {
								break;
							}

							// A positive dy means the finger moved down, so the filters are shown.
							// A negative dy hides them. Nothing happens if the bar is already in
							// the requested state.
							if (dy > 0 && !isFiltersVisible) {
								initAnim(true);
							} else if (dy < 0 && isFiltersVisible) {
								initAnim(false);
							}

							break;
					}
				}
				// Returning false lets the list or grid still handle the touch and scroll
				// normally.
				return false;
			}
		};

		// The same listener instance and its cached height are shared by the suggestion list and
		// the results grid.
		getListView().setOnTouchListener(lstScrollListener);
		this.gridViewSearch.setOnTouchListener(lstScrollListener);
		// =============================================================================================
	}

	/**
	 * Slides the filter bar by animating its negative top margin over 150 ms. Hiding goes from 0
	 * to -height and showing goes from -height to 0. For example, with a height of 120, hiding
	 * sets the margin to -60 halfway through.
	 */
	private Animation initAnim(final boolean showit) {
		// animate the filters in or out
		wrapperQuickSFilters.clearAnimation();
		// The height is read once, before the animation starts, and every frame uses that value.
		final int oldtopMargin = wrapperQuickSFilters.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				try {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wrapperQuickSFilters
							.getLayoutParams();

					// interpolatedTime runs from 0 to 1. Each frame sets the margin and calls
					// requestLayout so the change takes effect.
					lp.topMargin = showit ? (int) (-oldtopMargin * (1 - interpolatedTime))
							: (int) (-oldtopMargin * interpolatedTime);

					wrapperQuickSFilters.requestLayout();
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			}
		};

		// Set time i want animation to run between show/hide
		a.setDuration(150);
		// fillAfter keeps the final margin in place after the animation ends.
		a.setFillAfter(true);

		// Start the animation
		wrapperQuickSFilters.startAnimation(a);

		// Update the state to a varaible
		isFiltersVisible = showit;

		return a;
	}

	/**
	 * Switches the screen to full-search mode. It stops pending suggestion work, hides the
	 * suggestion list, recent list and filters, shows the grid wrapper, and records the query so
	 * later text events for the same query are ignored.
	 */
	private void initUIPerformSearch(String storeLastPauseQuery2) {
		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception e) {
		}

		if (timerScheduleQuery != null) {
			timerScheduleQuery.cancel();
		}
		searchProgress.setVisibility(View.GONE);
		tvEmptyItems.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.GONE);
		wrapperQuickSFilters.clearAnimation();
		wrapperQuickSFilters.setVisibility(View.GONE);
		wrapperSearchList.setVisibility(View.VISIBLE);
		isPausedFromSearch = true;
		storeLastPauseQuery = storeLastPauseQuery2;
	}

	private void performSearchResults(String query) {
		initUIPerformSearch(query);
		// A query already searched in this process reuses its stored SearchItems, and no download
		// happens.
		if (BUNDLE_DATA_OBJECT.containsKey(query)) {
			@SuppressWarnings("unchecked")
			Hashtable<Integer, Object> bundle_data = (Hashtable<Integer, Object>) BUNDLE_DATA_OBJECT.get(query);
			searchItems = ((SearchItems) bundle_data.get(3));
			parseXML(false);
			storeQueryToRecent(query);

			// Close the keyboard
			Keyboard.HideKeyboard(view);

		} else {
			String performSearchURL;

			// Prepare the search URL and execute
			String searchQuery = query;
			try {
				// filtersString is added to the query text before encoding. For example, "phone"
				// with filtersString " games" sends "phone games". If encoding fails, the raw
				// query without filters is sent.
				searchQuery = URLEncoder.encode(query + filtersString, "UTF-8");
			} catch (Exception e) {
			}
			// The cat parameter is included only when the shop spinner's tag is not empty.
			performSearchURL = "https://www.store.example/android/search.php?"
					+ (Strings.NullToEmpty(spinnerShop.getTag().toString()).length() > 0 ? "cat="
							+ spinnerShop.getTag().toString() + "&" : "") + "q=" + searchQuery + "&"
					+ Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs());

			// The query is recorded in recent searches before the download starts, so it is kept
			// even if the request fails.
			storeQueryToRecent(query);

			// Close the keyboard
			Keyboard.HideKeyboard(view);

			// Prepare and execute the xml data downloader task
			prepareXML(performSearchURL);
		}

	}

	/**
	 * Resets the screen to the recent-searches state. It cancels both downloads and the debounce
	 * timer, removes the filter views, empties both adapters, clears emptyQuery and searchItems,
	 * and leaves full-search mode.
	 */
	private void refreshSearch() {
		searchProgress.setVisibility(View.GONE);
		tvEmptyItems.setVisibility(View.GONE);
		wrapperQuickSFilters.clearAnimation();
		wrapperQuickSFilters.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.VISIBLE);
		try {
			wrapperCategories.removeAllViews();
			wrapperDevelopers.removeAllViews();
		} catch (Exception e) {
		}

		try {
			quickSearchAdapter.clear();
			quickSearchAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception e) {
		}

		if (timerScheduleQuery != null) {
			timerScheduleQuery.cancel();
		}

		emptyQuery = null;

		lineBorderSearch.setVisibility(View.GONE);

		try {
			xmlDownloaderTaskSearch.cancel(true);
		} catch (Exception e) {
		}

		searchItems = null;
		if (searchAdapter != null) {
			searchAdapter.clear();
			searchAdapter.notifyDataSetChanged();
		}
		searchAdapter = null;

		isPausedFromSearch = false;
	}

	private void onTextChangedSearch(String query) {
		// Fewer than 4 characters counts as no query, so the recent list is shown instead of
		// suggestions.
		if (query.length() == 0 || query.length() < 4) {// min length of any search
			// the query is cleared or too short
			refreshSearch();
		} else {
			// In full-search mode, the same query, as happens when setText restores it, changes
			// nothing. A different query leaves the mode and runs this method once more with the
			// flag cleared.
			if (isPausedFromSearch) {
				if (storeLastPauseQuery != null) {
					if (!query.equals(storeLastPauseQuery)) {
						isPausedFromSearch = false;
						onTextChangedSearch(query);
					}
					return;
				}
			}

			// Leaving full-search mode drops the current results. Both downloads are cancelled and
			// searchItems is cleared, so onPause has nothing to save.
			try {
				xmlDownloaderTaskSearch.cancel(true);
			} catch (Exception e) {
			}
			wrapperSearchList.setVisibility(View.GONE);
			wrapperQuickSFilters.setVisibility(View.VISIBLE);
			isPausedFromSearch = false;
			storeLastPauseQuery = null;

			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
			}
			searchItems = null;
			searchAdapter = null;

			try {
				xmlDownloaderTask.cancel(true);
			} catch (Exception e) {
			}

			if (timerScheduleQuery != null) {
				timerScheduleQuery.cancel();
			}

			// A Timer cannot schedule again after cancel(), so a new one is created for each
			// debounce.
			timerScheduleQuery = new Timer();

			// QUICK SEARCH
			getListView().setVisibility(View.VISIBLE);
			recentSearchesList.setVisibility(View.GONE);
			tvQuickFilterLabel1.setVisibility(View.VISIBLE);
			tvQuickFilterLabel2.setVisibility(View.VISIBLE);

			// Suggestions already fetched for this exact text are shown from the cache, along with
			// their filters, without a network call.
			if (cachedQData.containsKey(query)) {
				ResultsFilterObject rfo = cachedQData.get(query);
				ArrayList<QResult> cachedQResults = rfo.getResults();
				if (cachedQResults.isEmpty()) {
					// A cached empty result also sets emptyQuery, so longer texts that start with
					// this one are short-circuited.
					emptyQuery = query;
					tvEmptyItems.setVisibility(View.VISIBLE);
					searchProgress.setVisibility(View.GONE);

					quickSearchAdapter.clear();
					quickSearchAdapter.notifyDataSetChanged();

					System.out.println("empty search.. from cached.. " + query);

					// hide the filters
					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
				} else {
					emptyQuery = null;
					updateFiltersUI(cachedQResults, rfo.getDatafilters(), rfo.getDataDevelopers(), query);
					updateResultList(cachedQResults, rfo.getDatafilters(), rfo.getDataDevelopers(), true);
					wrapperQuickSFilters.setVisibility(View.VISIBLE);

					tvEmptyItems.setVisibility(View.GONE);
					if (searchProgress.isShown()) {
						searchProgress.setVisibility(View.GONE);
					}
				}
			} else {
				// If an earlier query returned nothing, any longer text starting with it is
				// treated as empty without a request. For example, after "abcd" comes back empty,
				// "abcde" shows the empty message at once, while "abce" is sent.
				if (emptyQuery == null || !(query.startsWith(emptyQuery))) {
					emptyQuery = null;
					if (quickSearchAdapter.getCount() > 0) {
						quickSearchAdapter.clear();
						quickSearchAdapter.notifyDataSetChanged();
					}
					tvEmptyItems.setVisibility(View.GONE);
					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
					// Sends the query after 500 ms. Another keystroke within that time cancels the
					// timer and starts the wait again.
					timerScheduleQuery.schedule(new SendQuery(query), QSEARCH_TIMER_BEFORE_SEND);
				} else {
					tvEmptyItems.setVisibility(View.VISIBLE);
					searchProgress.setVisibility(View.GONE);
					quickSearchAdapter.clear();
					quickSearchAdapter.notifyDataSetChanged();

					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Runs on the Timer's background thread, so every view change is posted to a view or a
	 * Handler.
	 */
	public class SendQuery extends TimerTask {

		private String query;

		public SendQuery(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			// If the last response came less than 2000 ms ago, another 500 ms wait is scheduled
			// and the check repeats. For example, with a response at t=10000 and this task running
			// at t=11200, it retries at about 11700 and then at about 12200, when the request is
			// sent.
			if (System.currentTimeMillis() - timeRequestExecute < QSEARCH_TIMER_BETWEEN_SEND) {
				// Re-execute search after the amount of time is statisfied
				handlerBetweenSearch.post(new Runnable() {

					@Override
					public void run() {
						executeWaitBetweenSearch(query);

					}
				});

			} else {
				// The progress indicator is shown before the URL is built, through view posts
				// because this is not the UI thread.
				searchProgress.post(new Runnable() {

					@Override
					public void run() {
						searchProgress.setVisibility(ProgressBar.VISIBLE);
					}
				});

				tvEmptyItems.post(new Runnable() {

					@Override
					public void run() {
						tvEmptyItems.setVisibility(TextView.GONE);
					}
				});

				// Preparing the URL
				String preURL = null;
				try {
					preURL = "https://www.store.example/qs/qs.php?"
							+ (Strings.NullToEmpty(spinnerShop.getTag().toString()).length() > 0 ? "cat="
									+ spinnerShop.getTag().toString() + "&" : "") + "params=1&query="
							+ URLEncoder.encode(query, "UTF-8") + "&"
							+ Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs());
				} catch (Exception e1) {
					// If the query cannot be encoded, no request is sent.
					return;
				}

				// Post the final execution on the UI Thread
				final String fpreURL = preURL;
				// The download is started from the handler's thread, with the final URL captured
				// in fpreURL.
				handler.post(new Runnable() {

					@Override
					public void run() {
						executeSearch(query, fpreURL);
					}
				});
			}
		}

	}

	/**
	 * Starts a fresh 500 ms wait for the same query. The old timer is cancelled first, so only one
	 * wait is pending.
	 */
	private void executeWaitBetweenSearch(String query) {
		if (timerScheduleQuery != null) {
			timerScheduleQuery.cancel();
		}
		timerScheduleQuery = new Timer();
		timerScheduleQuery.schedule(new SendQuery(query), QSEARCH_TIMER_BEFORE_SEND);
	}

	/**
	 * Last query whose suggestions came back empty. onTextChangedSearch uses it as a prefix
	 * shortcut. It is reset by refresh, a shop change, a cancelled request, a parse error and any
	 * non-empty result.
	 */
	private String emptyQuery;

	private void executeSearch(final String query, final String preURL) {
		// -------------------------------------------------------------
		// Instantiate a new downloader
		this.xmlDownloaderTask = new XMLDownloaderTask(getActivity(), new Runnable() {

			@Override
			public void run() {
				timeRequestExecute = System.currentTimeMillis();
				parseQuickSearch(query, preURL);
			}
		}, ReturnType.stringContents);

		// Register a cancel runnable to remove the cached values
		this.xmlDownloaderTask.setOnCancelledRunnable(new Runnable() {

			@Override
			public void run() {
				// On cancel remove the cached values
				if (cachedQData.contains(query)) {
					cachedQData.remove(query);
				}

				emptyQuery = null;
			}
		});

		// Hide the progress bar and execute it
		this.xmlDownloaderTask.setProgressBarStatus(false);
		this.xmlDownloaderTask.execute(preURL);
		// --------------------------------------------------------------
	}

	/**
	 * Parses the "suggestions" array of the response. An entry whose data address has the item
	 * prefix becomes a product row, and one with the shop prefix becomes a category row. Any other
	 * entry is skipped. One filter checkbox is created per distinct category and developer, and
	 * updateFiltersUI then displays and caches them.
	 */
	private void parseQuickSearch(String query, String preURL) {
		tvEmptyItems.setVisibility(View.GONE);
		try {
			JSONArray jArray = new JSONObject(xmlDownloaderTask.getResultAsString()).getJSONArray("suggestions");

			// Old rows, filter views and badges are cleared before the new response is applied.
			this.quickSearchAdapter.clear();
			this.wrapperCategories.removeAllViews();
			this.wrapperDevelopers.removeAllViews();

			this.tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.gray));
			this.tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.gray));

			tvBadgeDevelopers.SetHtmlText("");
			tvBadgeDevelopers.setVisibility(View.INVISIBLE);

			tvBadgeCategories.SetHtmlText("");
			tvBadgeCategories.setVisibility(View.INVISIBLE);

			Hashtable<String, CheckBox> datafilters = new Hashtable<String, CheckBox>();
			Hashtable<String, CheckBox> dataDevelopers = new Hashtable<String, CheckBox>();
			ArrayList<QResult> array = new ArrayList<QResult>();

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject oneObject = jArray.getJSONObject(i);

				String addressURL = oneObject.getString("data");
				if (addressURL.startsWith("https://www.store.example/s/")
						|| addressURL.startsWith("https://www.store.example/s/")) {// item
					// The item id is the last path segment of the data address. For example, an
					// address ending in /12345 gives 12345.
					String perNumber = addressURL
							.substring(addressURL.lastIndexOf("/") + 1, addressURL.length());

					QResult qres = new QResult();
					qres.setqValue(oneObject.getString("value"));
					qres.setqData(perNumber);
					qres.setqCategory(null);
					qres.setqPrice(null);
					qres.setqPriceOld(null);
					// price, priceold, category and developer are optional. A missing key throws,
					// the exception is caught, and the field stays null.
					try {
						qres.setqPrice(oneObject.getString("price"));
					} catch (Exception e) {
					}
					try {
						qres.setqPriceOld(oneObject.getString("priceold"));
					} catch (Exception f) {
					}
					try {
						qres.setqCategory(oneObject.getString("category"));

						// The first occurrence of a category creates its checkbox and later ones
						// are skipped. These checkboxes are never added to a layout:
						// updateFiltersUI builds the displayed ones from their keys.
						if (!datafilters.containsKey(qres.getqCategory())) {
							// create and add
							CheckBox cb = initAddCheckBox(qres.getqCategory(), false, query);
							datafilters.put(qres.getqCategory(), cb);
						}
					} catch (Exception j) {
					}
					try {
						qres.setqDeveloper(oneObject.getString("developer"));
						if (!dataDevelopers.containsKey(qres.getqDeveloper())) {
							// create and add
							CheckBox cb = initAddCheckBox(qres.getqDeveloper(), false, query);
							dataDevelopers.put(qres.getqDeveloper(), cb);
						}

					} catch (Exception h) {

					}

					// add the object to the adapter
					this.quickSearchAdapter.add(qres);

					// Add also to nw array for cachying
					array.add(qres);
				} else if (addressURL.startsWith("https://www.store.example/shop")
						|| addressURL.startsWith("https://www.store.example/shop")) {
					try {
						Uri mUri = Uri.parse(addressURL);

						String storeNumber = null;
						String linkNumber = null;
						try {
							storeNumber = mUri.getQueryParameter("id");
						} catch (Exception e) {
						}

						try {
							linkNumber = mUri.getQueryParameter("linkid");
						} catch (Exception e) {
						}

						// A missing id or linkid becomes an empty string. An empty linkid later
						// sends the tap to the showcase screen instead of the items list.
						String perNumber = Strings.NullToEmpty(storeNumber);
						String linksNumber = Strings.NullToEmpty(linkNumber);

						QResult qres = new QResult();
						qres.setqValue(oneObject.getString("value"));
						qres.setqData(perNumber);
						qres.setLinkid(linksNumber);
						qres.setIsCategory(true);
						// add the result to the list of results
						this.quickSearchAdapter.add(qres);
						// Add also to nw array for cachying
						array.add(qres);

					} catch (Exception e) {
					}
				}
			}

			// emptyQuery is set only when nothing parsed and the request was not cancelled, so a
			// cancelled request cannot block later prefixes.
			emptyQuery = null;
			if (array.isEmpty()) {
				if (!xmlDownloaderTask.isCancelled()) {

					tvEmptyItems.setVisibility(View.VISIBLE);
					emptyQuery = query;
					// hide the filters
					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
					quickSearchAdapter.clear();

				}
			} else {
				wrapperQuickSFilters.setVisibility(View.VISIBLE);
			}
			quickSearchAdapter.notifyDataSetChanged();

			try {
				hsvCategories.smoothScrollTo(0, 0);
				hsvDevelopers.smoothScrollTo(0, 0);
			} catch (Exception e) {
			}
			// scroll the filter labels out of view after a delay
			hideFiltersLabel();
			// The result list is cached even when it is empty. A later identical query then takes
			// the cached-empty branch in onTextChangedSearch.
			updateFiltersUI(array, datafilters, dataDevelopers, query);
			recentSearchesList.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);

			if (searchProgress.isShown()) {
				searchProgress.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any parse failure shows the empty message unless the task was cancelled, and clears
			// the empty-prefix shortcut.
			if (!xmlDownloaderTask.isCancelled()) {
				tvEmptyItems.setVisibility(View.VISIBLE);
			}
			if (cachedQData.contains(query)) {
				cachedQData.remove(query);
			}
			emptyQuery = null;

			ErrorHandler.PrintError(e);
		}
	}

	private boolean isFiltersON() {
		// The child counts include separators. Any count above zero means at least one filter
		// checkbox exists.
		int itemsCount = wrapperCategories.getChildCount();
		itemsCount += wrapperDevelopers.getChildCount();
		return itemsCount > 0;
	}

	private void hideFiltersLabel() {
		// After AUTO_HIDE_FILTERS_DELAY ms, runHideFilters scrolls the labels out of sight.
		new Handler().postDelayed(runHideFilters, AUTO_HIDE_FILTERS_DELAY);
	}

	/**
	 * Rebuilds the filter row from the given maps, with keys sorted alphabetically and each new
	 * checkbox taking the checked state of the old one. The new checkboxes are stored in
	 * cachedQData under the query, so the cache always holds the checkboxes that are on screen.
	 */
	private void updateFiltersUI(ArrayList<QResult> results, Hashtable<String, CheckBox> datafilters,
			Hashtable<String, CheckBox> dataDevelopers, String query) {
		// Build the categoroies
		try {
			wrapperCategories.removeAllViews();
			wrapperDevelopers.removeAllViews();
			Hashtable<String, CheckBox> newDataFilter = new Hashtable<String, CheckBox>();
			Hashtable<String, CheckBox> newDataDevelopers = new Hashtable<String, CheckBox>();

			Set<String> keyset = datafilters.keySet();
			String[] keys = keyset.toArray(new String[0]);
			Arrays.sort(keys);
			for (String key : keys) {
				CheckBox o = datafilters.get(key);
				CheckBox cb = initAddCheckBox(key, o.isChecked(), query);
				wrapperCategories.addView(cb);
				wrapperCategories.addView(filterSeperator());
				newDataFilter.put(key, cb);
			}

			// Build the developers
			keyset = dataDevelopers.keySet();
			keys = keyset.toArray(new String[0]);
			Arrays.sort(keys);
			for (String key : keys) {
				CheckBox o = dataDevelopers.get(key);
				CheckBox cb = initAddCheckBox(key, o.isChecked(), query);
				wrapperDevelopers.addView(cb);
				wrapperDevelopers.addView(filterSeperator());
				newDataDevelopers.put(key, cb);
			}

			// Each loop adds a separator after every checkbox, and the trailing one is removed
			// here. For example, categories A and B give "A / B /" and then "A / B".
			removeLastFilterSeperator();

			ResultsFilterObject rfo = new ResultsFilterObject(results, newDataFilter, newDataDevelopers);
			cachedQData.put(query, rfo);
			// The show/hide icon appears only when there is at least one filter.
			imShowFilters.setVisibility(((wrapperCategories.getChildCount() > 0) || (wrapperDevelopers
					.getChildCount() > 0)) ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Recomputes filtersString and the badges from the checked boxes, then refills the suggestion
	 * list with only the matching rows.
	 */
	private void updateResultList(ArrayList<QResult> array, Hashtable<String, CheckBox> dataFilter,
			Hashtable<String, CheckBox> dataDevelopers, boolean clear) {
		try {
			// Clear the adapter contents
			this.quickSearchAdapter.clear();
			this.tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.gray));
			this.tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.gray));
			// filtersString ends up either empty or as a leading space followed by the checked
			// keys. For example, with developer X and category Y checked, the value goes " " → " X
			// " → " X" → " X " → " X Y " → " X Y", then is trimmed and given a leading space again
			// as " X Y". With nothing checked it trims to "". Keys come out in the Hashtable's
			// enumeration order.
			filtersString = "";

			// check if filters exists
			Hashtable<String, Boolean> fitlerTrueDev = new Hashtable<String, Boolean>();
			Hashtable<String, Boolean> fitlerTrueCat = new Hashtable<String, Boolean>();

			boolean _trueDeveloperChecked = false;
			if (dataDevelopers.size() > 0) {
				filtersString += " ";
				Enumeration<String> keys = dataDevelopers.keys();

				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					CheckBox temp = dataDevelopers.get(key);
					if (temp.isChecked()) {
						tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.red));
						fitlerTrueDev.put(key, true);
						_trueDeveloperChecked = true;
						filtersString += key + " ";
					}
				}
				// drop the trailing space
				if (_trueDeveloperChecked) {
					filtersString = filtersString.substring(0, filtersString.length() - 1);
				}
			}

			// Include the selected categories
			_trueDeveloperChecked = false;
			if (dataFilter.size() > 0) {
				filtersString += " ";
				Enumeration<String> keys = dataFilter.keys();

				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					CheckBox temp = dataFilter.get(key);
					if (temp.isChecked()) {
						tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.red));
						fitlerTrueCat.put(key, true);
						_trueDeveloperChecked = true;
						filtersString += key + " ";
					}
				}
				// drop the trailing space
				if (_trueDeveloperChecked) {
					filtersString = filtersString.substring(0, filtersString.length() - 1);
				}
			}
			filtersString = filtersString.trim();
			if (filtersString.length() > 0) {
				filtersString = " " + filtersString;
			}

			// The badges count the checked developers and categories and are hidden at zero.
			tvBadgeDevelopers.SetHtmlText(fitlerTrueDev.size() + "");
			tvBadgeDevelopers.setVisibility(fitlerTrueDev.size() == 0 ? View.INVISIBLE : View.VISIBLE);

			tvBadgeCategories.SetHtmlText(fitlerTrueCat.size() + "");
			tvBadgeCategories.setVisibility(fitlerTrueCat.size() == 0 ? View.INVISIBLE : View.VISIBLE);

			// add only the relevant objects
			for (int i = 0; i < array.size(); i++) {
				QResult res = array.get(i);
				String categoryType = array.get(i).getqCategory();
				String developerType = array.get(i).getqDeveloper();

				if (categoryType == null) {
					categoryType = "";
				}
				if (developerType == null) {
					developerType = "";
				}

				if (fitlerTrueDev.containsKey(developerType) && fitlerTrueCat.isEmpty()) {
					// selected only developers
					quickSearchAdapter.add(res);
				} else if (fitlerTrueDev.containsKey(developerType)
						&& fitlerTrueCat.containsKey(categoryType)) // selected
				// both
				// categories
				// and
				// developers
				{
					quickSearchAdapter.add(res);
				} else if (fitlerTrueDev.isEmpty() && (fitlerTrueCat.containsKey(categoryType))) {
					// selected only categories
					quickSearchAdapter.add(res);
				} else if (fitlerTrueDev.isEmpty() && (fitlerTrueCat.isEmpty())) {
					// selected nothing
					quickSearchAdapter.add(res);
				}
			}

			quickSearchAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	/**
	 * Builds one text-only filter toggle. The tag holds the query, which is the key into
	 * cachedQData and also the text for a filtered full search. Checked toggles are shown bold
	 * through a strong tag.
	 */
	private CheckBox initAddCheckBox(String caption, Boolean checked, String queryCaption) {
		CheckBox fButton = new CheckBox(getActivity());
		fButton.setText(caption);
		fButton.setTag(queryCaption);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.bottomMargin = 0;
		params.topMargin = 0;

		fButton.setLayoutParams(params);
		fButton.setChecked(checked);
		fButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_SMALL);

		if (checked) {
			fButton.setText(Html.fromHtml("<strong>" + fButton.getText().toString() + "</strong>"));
			fButton.setTextColor(getResources().getColor(R.color.black));
		} else {
			fButton.setText(fButton.getText().toString());
			fButton.setTextColor(getResources().getColor(R.color.black));
		}
		// A transparent button drawable hides the check mark, so only the caption shows.
		fButton.setButtonDrawable(R.color.transparent);
		fButton.setPadding(0, 0, 0, 0);

		fButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean checked) {
				if (checked) {
					buttonView.setText(Html.fromHtml("<strong>" + buttonView.getText() + "</strong>"));
					buttonView.setTextColor(getResources().getColor(R.color.black));
				} else {
					// toString() removes the bold span, which returns the caption to plain text.
					buttonView.setText(buttonView.getText().toString());
					buttonView.setTextColor(getResources().getColor(R.color.black));
				}

				// The cache entry for the tagged query holds this checkbox's map, so its new
				// checked state is already visible through rfo. The stored full search for that
				// query is discarded because it no longer matches the filters.
				final ResultsFilterObject rfo = cachedQData.get(buttonView.getTag());
				final ArrayList<QResult> results = rfo.getResults();
				BUNDLE_DATA_OBJECT.remove(buttonView.getTag());

				// Posted with a 1 ms delay, so the work runs after the checked-change callback
				// returns. It refilters the suggestions and, in full-search mode, downloads the
				// full results again with the new filtersString.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						updateResultList(results, rfo.getDatafilters(), rfo.getDataDevelopers(), false);
						if (isPausedFromSearch) {
							String performSearchURL;

							// Prepare the search URL and execute
							String searchQuery = (String) buttonView.getTag() + "";
							try {
								searchQuery = URLEncoder.encode(buttonView.getTag() + "" + filtersString, "UTF-8");
							} catch (Exception e) {
							}
							performSearchURL = "https://www.store.example/android/search.php?"
									+ (Strings.NullToEmpty(spinnerShop.getTag().toString()).length() > 0 ? "cat="
											+ spinnerShop.getTag().toString() + "&" : "") + "q=" + searchQuery + "&"
									+ Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs());

							// Close the keyboard
							Keyboard.HideKeyboard(view);

							// Prepare and execute the xml data downloader task
							prepareXML(performSearchURL);
						}
					}
				}, 1);
			}
		});
		return fButton;
	}

	/**
	 * Builds the "/" separator placed between filter checkboxes, with 10 px side margins.
	 */
	private nvkTextView filterSeperator() {
		nvkTextView fSeperator = new nvkTextView(getActivity());
		fSeperator.SetHtmlText("/");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.bottomMargin = 0;
		params.topMargin = 0;
		fSeperator.setLayoutParams(params);
		return fSeperator;
	}

	/**
	 * Removes the last child of each row, which is the trailing separator, only when the row holds
	 * more than one view.
	 */
	private void removeLastFilterSeperator() {
		if (this.wrapperCategories.getChildCount() > 1) {
			this.wrapperCategories.removeViewAt(this.wrapperCategories.getChildCount() - 1);
		}
		if (this.wrapperDevelopers.getChildCount() > 1) {
			this.wrapperDevelopers.removeViewAt(this.wrapperDevelopers.getChildCount() - 1);
		}
	}

	/**
	 * Prepends the query, followed by the marker "#qsmk#", to the stored string, so the newest
	 * query comes first. For example, "tv#qsmk#" plus "radio" gives "radio#qsmk#tv#qsmk#". If the
	 * query with its marker is already present, nothing is stored.
	 */
	private void storeQueryToRecent(String query) {
		String recentQueries = qRecentSearches.getString("qsdata", "");
		if (!recentQueries.contains(query + "#qsmk#")) {
			recentQueries = query + "#qsmk#" + recentQueries;
		} else {
			return;
		}

		// commit() writes synchronously, so the following getRecentQData reads the updated string.
		qRecentSearches.edit().putString("qsdata", recentQueries).commit();

		// A new adapter is built instead of updating the old one, so the list includes the label
		// and the clear entry again.
		quickSearchRecentQueries = new QuickSearchRecentQueries(getActivity(),
				R.layout.quicksearch_recent_list_item, getRecentQData());
		recentSearchesList.setAdapter(quickSearchRecentQueries);
	}

	/**
	 * Builds the list as the label, then each stored query, then the clear entry. For example,
	 * "radio#qsmk#tv#qsmk#" gives [label, radio, tv, clear]; split drops the trailing empty piece.
	 * If nothing is stored, the list is empty. onItemQRecentListClick relies on these positions.
	 */
	private ArrayList<String> getRecentQData() {

		// get the recent queries
		ArrayList<String> data = new ArrayList<String>();
		String recentQueries = qRecentSearches.getString("qsdata", null);
		if (recentQueries != null) {
			String[] datas = recentQueries.split("#qsmk#");
			String recent = getResources().getString(R.string.quick_search_filter_recent_label);
			data.add(recent);
			for (int i = 0; i < datas.length; i++) {
				data.add(datas[i]);
			}

			if (data.size() != 0) {
				data.add(getResources().getString(R.string.quick_search_filter_clear_label));
			}
		}

		return data;
	}

	private void onItemQRecentListClick(ListView l, View itemView, int position, long id) {

		// Do nothing for the first element, because this is the label
		if (position == 0) {
			return;
		} else if (position == quickSearchRecentQueries.getCount() - 1) {
			// The last element clears the recent searches
			qRecentSearches.edit().clear().commit();
			quickSearchRecentQueries.clear();
			quickSearchRecentQueries.notifyDataSetChanged();
		} else {
			try {
				wrapperCategories.removeAllViews();
				wrapperDevelopers.removeAllViews();
				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			String searchedValue = quickSearchRecentQueries.getItem(position);
			// setText first runs the suggestion flow through the TextWatcher. performSearchResults
			// then cancels its timer and switches to full-search mode, so this order matters.
			etSearchText.setText(searchedValue);
			etSearchText.setSelection(searchedValue.length(), searchedValue.length());

			performSearchResults(searchedValue);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View item, int position, long id) {
		QResult qres = (QResult) listView.getAdapter().getItem(position);

		if (qres.isCategory()) {
			if (!qres.getLinkid().equals("")) {
				Bundle b = new Bundle();
				b.putString("passedPreURL", "https://www.store.example/android/listx.php?id=" + qres.getLinkid());
				b.putString("passedArgument", qres.getLinkid());
				b.putString("passedFragmentTitle", qres.getqValue());

				ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, b, qres.getqValue());
			} else {
				Bundle b = new Bundle();
				b.putString("passedPreURL", "https://www.store.example/android/linksx.php?id=" + qres.getqData());
				b.putString("passedArgument", qres.getqData());
				b.putString("passedFragmentTitle", qres.getqValue());

				ExtendedFragmentManager.ShowFragment(FRAGMENT.SHOWCASE, b, qres.getqValue());
			}
		} else {
			Bundle b = new Bundle();
			b.putString("passedPreURL", "https://www.store.example/android/itemx.php?id=" + qres.getqData());
			b.putString("passedArgument", qres.getqData());
			b.putString("passedFragmentTitle", qres.getqValue());

			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, b, qres.getqValue());

			// Store it to recent searches
			storeQueryToRecent(qres.getqValue());
		}

		// Hide the keyboard on item click
		Keyboard.HideKeyboard(item);
	}

	/**
	 * Cached suggestions for one query together with its category and developer checkboxes, keyed
	 * by name. After updateFiltersUI these are the checkboxes on screen, so their checked state is
	 * the current filter state.
	 */
	class ResultsFilterObject {
		private ArrayList<QResult> results;
		private Hashtable<String, CheckBox> datafilters = new Hashtable<String, CheckBox>();
		private Hashtable<String, CheckBox> dataDevelopers;

		public ResultsFilterObject(ArrayList<QResult> results, Hashtable<String, CheckBox> datafilters,
				Hashtable<String, CheckBox> dataDevelopers) {
			super();
			this.results = results;
			this.datafilters = datafilters;
			this.dataDevelopers = dataDevelopers;
		}

		public ArrayList<QResult> getResults() {
			return results;
		}

		public void setResults(ArrayList<QResult> results) {
			this.results = results;
		}

		public Hashtable<String, CheckBox> getDatafilters() {
			return datafilters;
		}

		public void setDatafilters(Hashtable<String, CheckBox> datafilters) {
			this.datafilters = datafilters;
		}

		public Hashtable<String, CheckBox> getDataDevelopers() {
			return dataDevelopers;
		}

		public void setDataDevelopers(Hashtable<String, CheckBox> dataDevelopers) {
			this.dataDevelopers = dataDevelopers;
		}

	}

	/**
	 * Text added to the full-search query. It is either empty or begins with a space, as built by
	 * updateResultList.
	 */
	private String filtersString = "";

	private static final int SEARCH_RESULTS = 12;
	static private List<SpinnerItem> listShopCombo;
	private nvkSpinner spinnerShop;

	/**
	 * Scrolls each horizontal filter row past its label and badge so that only the checkboxes
	 * show. For example, a 200 px label and a 40 px badge scroll the row to x=240. If the labels
	 * have not been measured yet (width 0), it posts itself again with no delay until they are.
	 */
	private Runnable runHideFilters = new Runnable() {

		@Override
		public void run() {
			try {

				// make sure that all views have been measured
				if ((tvQuickFilterLabel1.getMeasuredWidth() != 0)
						&& (tvQuickFilterLabel2.getMeasuredWidth() != 0)) {
					hsvDevelopers.smoothScrollTo(
							tvQuickFilterLabel1.getMeasuredWidth() + tvBadgeDevelopers.getMeasuredWidth(), 0);
					hsvCategories.smoothScrollTo(
							tvQuickFilterLabel2.getMeasuredWidth() + tvBadgeCategories.getMeasuredWidth(), 0);
				} else {
					new Handler().postDelayed(runHideFilters, 0);
				}
			} catch (Exception e) {

			}
		}
	};

	private GridView gridViewSearch;
	private LinearLayout wrapperSearchList;
	private View lineBorderSearch;

	/**
	 * page counts the 25-item pages already in the grid. finalPage becomes true once every parsed
	 * item is shown. priorFirst is the firstVisibleItem that last caused an append, and
	 * appendTriggered guards against a second append during one.
	 */
	private Integer page = 1;
	private Boolean appendTriggered = false;
	private Boolean finalPage = true;
	private int priorFirst = -1;

	/**
	 * Grid adapter for full search results. It inflates the layout once per recycled view and
	 * binds the fields through LayoutManager's view holder.
	 */
	private class SearchAdapter extends ArrayAdapter<SearchResult> {

		private LayoutInflater layoutInflater;
		private ArrayList<SearchResult> searchResults;
		private int layoutResource;
		private boolean borderFixed;

		public SearchAdapter(Context context, int layoutResource, ArrayList<SearchResult> searchResults) {
			super(context, layoutResource, searchResults);

			this.searchResults = searchResults;
			this.layoutResource = layoutResource;
			borderFixed = false;
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Create the layout view holder
			LayoutManager.ListItemLayoutViewHolder viewHolder = (convertView == null) ? new LayoutManager.ListItemLayoutViewHolder()
					: (LayoutManager.ListItemLayoutViewHolder) convertView.getTag();

			if (convertView == null) {
				convertView = layoutInflater.inflate(layoutResource, parent, false);
				viewHolder.viewIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
				viewHolder.viewTitle = (nvkTextView) convertView.findViewById(R.id.list_item_product_title);
				viewHolder.viewCategory = (nvkTextView) convertView
						.findViewById(R.id.list_item_product_category);
				viewHolder.viewCode = (nvkTextView) convertView.findViewById(R.id.list_item_per_number);

				viewHolder.viewPriceOld = (nvkTextView) convertView.findViewById(R.id.list_item_price_old);
				viewHolder.viewPrice = (nvkTextView) convertView.findViewById(R.id.list_item_price);
				convertView.setTag(viewHolder);
			}

			try {
				convertView.setBackgroundColor(Color.parseColor("#CCFFFFFF"));

				SearchResult data = this.searchResults.get(position);

				if (data != null) {

					// A null, empty or "0" price shows the exhausted text. Any other price is
					// formatted with two decimals in the default locale and a euro sign, so "12.5"
					// becomes "12.50€".
					final String sPrice = ((data.getPrice() != null) && (!data.getPrice().equals("")) && (!data
							.getPrice().equals("0"))) ? String.format("%.2f", Float.parseFloat(data.getPrice())) + "€"
							: getString(R.string.detailed_item_exhausted);

					final String sOldPrice = ((data.getPriceOld() != null) && (!data.getPriceOld().equals("")))
							? String.format("%.2f", Float.parseFloat(data.getPriceOld())) + "€" : "";

					// Subcategory is added after " - " only when it is not empty. For example,
					// "Games" and "Puzzle" give "Games - Puzzle".
					LayoutManager.ApplyListItemLayout_ViewContent(viewHolder, data.getIconURL(),
							data.getTitle(), data.getCategory()
							+ ((data.getSubCategory().length() > 0) ? " - " : "") + data.getSubCategory(), null,
							data.getPerNumber(), sPrice, sOldPrice, null);
				}

			} catch (Exception e) {
			}

			// Runs once per adapter, after the first row is laid out. The top border is shown only
			// when the grid has more than one column.
			if (!borderFixed) {
				borderFixed = true;
				convertView.post(new Runnable() {
					@Override
					public void run() {
						try {
							lineBorderSearch.setVisibility(
									(getNumColumnsCompat() > 1) ? View.VISIBLE : View.GONE);
						} catch (Exception e) {

						}
					}
				});
			}

			return convertView;
		}
	}

	private SearchItems searchItems = null;
	private SearchAdapter searchAdapter = null;

	/**
	 * With getData true, the downloaded stream is parsed into searchItems. With false, the
	 * existing searchItems are reused, as on restore and on a repeated query. In both cases only
	 * the first 25 items go into a new adapter. For example, 60 items show indices 0–24 with
	 * finalPage false, while 10 items set finalPage true.
	 */
	private void parseXML(boolean getData) {

		// Parse the search data
		try {
			if (getData) {
				BufferedInputStream stream = new BufferedInputStream(
						this.xmlDownloaderTaskSearch.getResultAsStream());

				this.searchItems = new SRParser().returnResults(stream);
			}

			// Populate the gridview now
			this.page = 1;
			this.priorFirst = -1;
			final SearchItems itemsSearch = new SearchItems();
			for (int i = 0; i < 25 && i < this.searchItems.size(); i++) {
				itemsSearch.add(this.searchItems.get(i));
			}

			this.finalPage = this.searchItems.size() < 25;

			this.searchAdapter = new SearchAdapter(getActivity(),
					LayoutManager.getLayoutResource("Lists.list_item"), itemsSearch);
			this.gridViewSearch.setAdapter(this.searchAdapter);
			// No results shows the no-results text in place of the grid.
			if (searchAdapter.isEmpty()) {
				tvEmptyItems.setText(R.string.search_no_results);
				tvEmptyItems.setVisibility(View.VISIBLE);
				this.wrapperSearchList.setVisibility(View.GONE);
			} else {
				tvEmptyItems.setVisibility(View.GONE);
				this.wrapperSearchList.setVisibility(View.VISIBLE);
				this.wrapperQuickSFilters.setVisibility(View.VISIBLE);
			}

			// decide to show or hide filters
			if (isFiltersON()) {
				wrapperQuickSFilters.setVisibility(View.VISIBLE);
			} else {
				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
			}

			imShowFilters.setVisibility(((wrapperCategories.getChildCount() > 0) || (wrapperDevelopers
					.getChildCount() > 0)) ? View.VISIBLE : View.GONE);

		} catch (Exception e) {
		}

	}

	/**
	 * Starts the full-results download. On success the results are parsed into the grid, and on
	 * error the grid wrapper is hidden. Cancelling the task's progress dialog leaves full-search
	 * mode and reruns suggestions for the current text.
	 */
	private void prepareXML(String theURL) {
		// Instantiate the XML downloader
		this.xmlDownloaderTaskSearch = new XMLDownloaderTask(getActivity(), new Runnable() {

			@Override
			public void run() {
				parseXML(true);
			}
		});
		this.xmlDownloaderTaskSearch.setOnErrorRunnable(new Runnable() {
			@Override
			public void run() {
				wrapperSearchList.setVisibility(View.GONE);
			}
		});
		this.xmlDownloaderTaskSearch.pd.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isPausedFromSearch = false;
				storeLastPauseQuery = null;

				onTextChangedSearch(etSearchText.getText().toString().trim());
			}
		});
		// Execute the XML data task
		this.xmlDownloaderTaskSearch.execute(theURL);
	}

	private void onGridItemSearchClick(GridView l, View itemView, int position, long id) {
		// Resets the paging state before the detail screen opens. When the fragment comes back,
		// onStart rebuilds the grid from the state saved in onPause.
		page = 1;
		finalPage = appendTriggered = false;
		priorFirst = -1;

		SearchResult item = (SearchResult) l.getAdapter().getItem(position);

		Bundle b = new Bundle();
		b.putString("passedPreURL", "https://www.store.example/android/itemx.php?id=" + item.getPerNumber());
		b.putString("passedArgument", item.getPerNumber());
		b.putString("passedFragmentTitle", item.getTitle());

		ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, b, item.getTitle());
	}

	// ==============================================================
	// Handle grid view scroll events
	// ==============================================================
	private void onScrollGridViewSearch(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		if (searchAdapter == null) {
			return;
		}

		// onScroll fires repeatedly at the same position. priorFirst makes sure one scroll
		// position appends at most once.
		final boolean loadMore = ((firstVisibleItem + visibleItemCount) >= totalItemCount);
		if (!finalPage) {
			if (loadMore && firstVisibleItem != priorFirst && !appendTriggered) {
				priorFirst = firstVisibleItem;
				appendTriggered = true;

				page = page + 1;
				int newLimit = 25 * page;
				// When more items remain than the new limit, exactly one page is added. Otherwise
				// the rest are added and paging stops.
				if (this.searchItems.size() > newLimit) {
					for (int i = (25 * (page - 1)); i < newLimit; i++) {
						this.searchAdapter.add(searchItems.get(i));
					}
				} else {
					for (int i = (25 * (page - 1)); i < this.searchItems.size(); i++) {
						this.searchAdapter.add(searchItems.get(i));
					}

					finalPage = true;
				}

				searchAdapter.notifyDataSetChanged();
				appendTriggered = false;
			}
		}
	}

	/**
	 * Column count used to decide whether the grid's top border shows.
	 */
	private int getNumColumnsCompat() {
		return getNumColumnsCompat11();
	}

	private int getNumColumnsCompat11() {
		return gridViewSearch.getNumColumns();
	}
}
