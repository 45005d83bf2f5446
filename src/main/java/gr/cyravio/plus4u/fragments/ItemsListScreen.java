/*
 * A fragment that shows one product list both as a grid and as a swipeable card pager, backed by
 * one shared item list that is loaded page by page from a server and cached as XML files. The
 * opening arguments supply the list URL and the filter flags. onViewCreated wires the views in
 * ManageViews, then either reuses restored items or calls prepareXML, which downloads the filter
 * XML, then the list XML, and hands the file to parseXML. Scrolling the grid to its end or swiping
 * the pager to its last card calls TriggerAppend, which fetches the next page and appends it
 * through parseAppendXML. A filter overlay and a sort-order overlay rebuild the request URL and
 * reload from the first page, and the sort choice lives in a static field shared by every
 * instance.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;
import com.galneno.controls.views.nvkViewPager;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.FiltersParser;
import gr.cyravio.plus4u.parsers.LinkxParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.UrlParser;
import gr.cyravio.plus4u.structures.FilterGroup;
import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ItemsListScreen extends subFragment implements AbsListView.OnScrollListener
{
	/**
	 * Index of the chosen entry in the sort-order string array, sent as the orderby query value.
	 * Being static, it is shared by every instance and survives fragment recreation within the
	 * process.
	 */
	public  static  int               ListOrder                = 0;
	/**
	 * Sort order the loaded items were fetched with. Any mismatch with ListOrder makes prepareXML
	 * and TriggerAppend skip their cached files, and the sort dialog sets it to -1 to force that.
	 */
	private int               lastListOrder             = ItemsListScreen.ListOrder;
	/**
	 * When true, prepareXML ignores a fresh cache file and downloads; onViewCreated resets it to
	 * false after the first load.
	 */
	public          boolean          firstTimeThisInstance     = false;
	/**
	 * Items shown by both adapters. parseXML replaces the reference when it loads page one, while
	 * parseAppendXML and the sort dialog change it in place, so the adapters must be rebuilt after
	 * a replacement.
	 */
	public          ArrayList<ListItem> listContents        = new ArrayList<>();
	private         PreviewAdapter    previewAdapter           = null;
	public  String   linkId;
	public  String   preURL;
	private ListItemAdapter     listItemAdapter           = null;
	/**
	 * Last card index selected in the pager, kept across view recreation so the pager can return
	 * to it.
	 */
	private int               previewPosition           = 0;
	/**
	 * The grid's firstVisibleItem when the last append was started. onScroll will not start
	 * another append for the same position, and -1 clears this guard.
	 */
	private int               priorFirst                = -1;
	/**
	 * Number of the last page requested beyond the first, so 0 means only page one is loaded.
	 * TriggerAppend increments it before downloading, and a failed download steps it back.
	 */
	private Integer page                       = 0;
	public  File      file;
	/**
	 * Cache file for the filter definitions, named from the hash of preURL.
	 */
	private File      filtersFile                   = null;
	/**
	 * Cache file of the page currently being appended; TriggerAppend sets it and parseAppendXML
	 * reads it.
	 */
	private File      fileAppend;
	private ExpandableListView filtersListView               = null;
	private FilterAdapter      filtersAdapter                = null;
	private ArrayList<FilterGroup> filtersList                   = null;
	/**
	 * True while a page append is in flight, which blocks further appends from scrolling or
	 * swiping.
	 */
	private Boolean      appendTriggered           = false;
	/**
	 * True once a short page has been parsed. It stops further appends and disables the next arrow
	 * on the last card.
	 */
	private Boolean      finalPage                 = false;
	/**
	 * Read from the "filters" argument. It selects the filtered cache-name template and makes
	 * prepareXML and TriggerAppend always download.
	 */
	private Boolean      filtersActive;
	private Context context                       = null;
	private Dialog  DownloaderProgressDialog      = null;
	private GridView       viewList                  = null;
	private nvkViewPager     viewPreview               = null;
	private LinearLayout     progressFooter            = null;
	private Activity activity                  = null;
	private View     view                      = null;
	private String   thisFragmentTitle;
	private String   initialPreURL             = null;
	private boolean  cameFromOnPaused          = false;
	private boolean  filtersAreVisible         = false;
	/**
	 * When true, the grid is hidden and the filter overlay opens as soon as page one is parsed.
	 * The back key then leaves the fragment instead of just closing the overlay.
	 */
	private boolean  showFiltersOnLoad         = false;
	/**
	 * Query-string fragment built from the selected filters; an empty or blank value hides the
	 * filters banner.
	 */
	public  String   filtersUrlParam           = "";
	private boolean  hasFilters                = false;
	/**
	 * Set once fillFilterList rebuilds an existing filter list, so ApplyFilters reloads even when
	 * no filter is selected now and a cleared selection still takes effect.
	 */
	private boolean  filtersChanged            = false;
	/**
	 * Static so the sort overlay's open state survives view recreation; ManageViews restores its
	 * visibility from this flag.
	 */
	private static boolean dialogOrderIsVisible      = false;
	
	
	public ItemsListScreen()
	{
		super();
	}
	
	/**
	 * Reads the opening arguments. The fragment must be created with an argument Bundle, or
	 * getArguments returns null and the first getString throws. Missing booleans read as false and
	 * missing strings as null. The base URL is copied into initialPreURL so UncheckAllFilters can
	 * rebuild the unfiltered request later.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Bundle args = getArguments();
		
		this.linkId = args.getString("passedArgument");
		this.preURL = args.getString("passedPreURL");
		
		this.filtersActive    = args.getBoolean("filters");
		this.hasFilters       = args.getBoolean("hasFilters");
		this.showFiltersOnLoad = args.getBoolean("passedShowFiltersOnLoad");
		this.filtersUrlParam  = args.getString("filtersUrlParam");
		this.thisFragmentTitle = Strings.NullToEmpty(args.getString("passedFragmentTitle"));
		
		this.initialPreURL = this.preURL;
	}
	
	/**
	 * Inflates the layout and derives the two cache files from the MD5 hash of preURL, replacing
	 * the ### in each name template with that hash. Filtered and unfiltered lists use different
	 * templates, so they never share a cache file. A failure here leaves file or filtersFile null
	 * and is swallowed. The controls are wired later, by onViewCreated through ManageViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		updateBreadcrumbsOnCreate = false;
		
		this.cameFromOnPaused = false;
		
		this.activity = this.getActivity();
		this.context = activity.getApplicationContext();
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.itemslist_base, container, false);
		
		try
		{
			this.file = new File(LocalFiles.CacheDirectory + (filtersActive ? "plus4u_filter-listx###.xml" : "plus4u_listx###.xml").replace("###", LocalFiles.MD5Filename(this.preURL)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			filtersFile = new File(LocalFiles.CacheDirectory + "plus4u_filtersx###.xml".replace("###", LocalFiles.MD5Filename(preURL)));
		}
		catch (Exception e)
		{
		}
		
		// Passed to both MeasureView calls, so it may run more than once. It only writes the same
		// height 0 and weight 1 each time, which lets the pager fill whatever vertical space its
		// fixed-size siblings leave.
		final Runnable finishedRunnable = new Runnable()
		{
			public void run()
			{
				// after measure done - set it to flex for future
				LayoutParams lp = (LayoutParams)view.findViewById(R.id.itempreview_viewpager).getLayoutParams();
				lp.height = 0;
				lp.weight = 1;
				view.findViewById(R.id.itempreview_viewpager).setLayoutParams(lp);
			}
		};
		Views.MeasureView(view.findViewById(R.id.listItems), finishedRunnable);
		Views.MeasureView(view.findViewById(R.id.itempreview_viewpager), finishedRunnable);
		
		Keyboard.HideKeyboard();
		
		return view;
	}
	
	/**
	 * Binds every control in the inflated view to the current fragment state: filter overlay, sort
	 * overlay, grid, preview pager, arrows and the list-or-preview preference. It must run after
	 * the view exists and before prepareXML, because parseXML and parseAppendXML use viewPreview,
	 * progressFooter and the adapters created here. An exception is logged and leaves the
	 * remaining controls unbound.
	 */
	private void ManageViews()
	{
		try
		{
			View filterLayoutBase = view.findViewById(R.id.filter_dialog_base);
			// Visibility follows filtersAreVisible, which onViewCreated may have restored, so an
			// overlay that was open stays open after recreation.
			filterLayoutBase.setVisibility(filtersAreVisible ? View.VISIBLE : View.INVISIBLE);
			// dissable buttons when popup is displayed
			filterLayoutBase.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return (true);
				}
			});
			// Clears every filter and reloads at once, unlike the overlay's own uncheck button,
			// which only clears the checkboxes until Apply is pressed.
			view.findViewById(R.id.item_list_clear_filters).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					UncheckAllFilters();
					PrepareToReparse();
				}
			});
			//
			LinearLayout ListFiltersBanner = (LinearLayout)activity.findViewById(R.id.filters_banner);
			// The banner belongs to the activity layout and may be absent; a null filtersUrlParam
			// leaves it unchanged.
			if (ListFiltersBanner != null && this.filtersUrlParam != null)
			{
				ListFiltersBanner.setVisibility(filtersUrlParam.trim().equals("") ? View.GONE : View.VISIBLE);
			}
			//
			filtersListView = ((ExpandableListView)view.findViewById(R.id.filter_dialog_filter_list));
			filtersListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
			// Populate filter list if any available
			if (filtersList != null)
			{
				// At this point only filters restored from saved state exist. On a first load
				// filtersList is still null, and fillFilterList fills it later.
				filtersAdapter = new FilterAdapter(filtersList);
				filtersListView.setAdapter(filtersAdapter);
			}
			//
			view.findViewById(R.id.filter_dialog_apply_filters).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApplyFilters();
				}
			});
			view.findViewById(R.id.filter_dialog_uncheck_filters).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					UncheckAllFilters();
				}
			});
			
			//
			//--------------------------------- order by dialog
			final View dialogOrderLayout = view.findViewById(R.id.order_dialog_base);
			// Tapping the dimmed backdrop closes the sort overlay without changing the order.
			dialogOrderLayout.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					dialogOrderLayout.setVisibility(View.GONE);
					dialogOrderIsVisible = false;
					return (true);
				}
			});
			// dissable buttons when popup is displayed
			dialogOrderLayout.findViewById(R.id.order_dialog_box).setOnTouchListener(new OnTouchListener()
			{
				// The inner box swallows its touches, so a tap inside it never reaches the
				// backdrop's closing handler.
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return (true);
				}
			});
			//----------- create list items
			final LinearLayout viewOrderListContainer = (LinearLayout)dialogOrderLayout.findViewById(R.id.order_dialog_list);
			// Emptied first because ManageViews runs again on every view recreation and would
			// otherwise add a second set of rows.
			viewOrderListContainer.removeAllViews();
			String[] orderByDialogItems = getResources().getStringArray(R.array.prefs_list_order_entries);
			for (int i = 0; i < orderByDialogItems.length; i++)
			{
				CheckedTextView tmpCheckbox = new CheckedTextView(activity);
				viewOrderListContainer.addView(tmpCheckbox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tmpCheckbox.setText(orderByDialogItems[i]);
				tmpCheckbox.setTextColor(Color.BLACK);
				tmpCheckbox.setMinHeight(Metrics.DIPS_40);
				tmpCheckbox.setGravity(Gravity.CENTER);
				// The row whose index equals ListOrder starts checked; for example, ListOrder 2
				// checks the third entry.
				tmpCheckbox.setChecked((ListOrder == i));
				tmpCheckbox.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The row's position among its siblings becomes the new order index,
						// matching the string-array index it was built from.
						ItemsListScreen.ListOrder = ((ViewGroup)v.getParent()).indexOfChild(v);
						// With lastListOrder at -1 and the paging state reset, prepareXML skips
						// the cache and fetches page one in the new order. The list is cleared so
						// parseXML rebuilds it rather than keeping the old items.
						lastListOrder = -1;
						listContents.clear();
						page = 0;
						finalPage = false;
						priorFirst = -1;
						for (int tmpItemNo = 0; tmpItemNo < viewOrderListContainer.getChildCount(); tmpItemNo++)
						{
							((CheckedTextView)viewOrderListContainer.getChildAt(tmpItemNo)).setChecked(ItemsListScreen.ListOrder == tmpItemNo);
						}
						dialogOrderLayout.setVisibility(View.GONE);
						dialogOrderIsVisible = false;
						prepareXML();
					}
				});
			}
			
			dialogOrderLayout.setVisibility(dialogOrderIsVisible ? View.VISIBLE : View.GONE);
			//
			progressFooter = (LinearLayout)activity.findViewById(R.id.item_loadinggg);
			viewList = ((GridView)view.findViewById(R.id.listItems));
			//
			if (Metrics.isPortrait)
			{
				// One column in portrait and on landscape screens whose screenWidth is under 800.
				// Wider landscape screens keep the column count set in the layout.
				viewList.setNumColumns(1);
			}
			else if (Metrics.screenWidth < 800)
			{
				viewList.setNumColumns(1);
			}
			// The adapter receives the current listContents reference, so it has to be rebuilt
			// whenever parseXML replaces that list.
			listItemAdapter = new ListItemAdapter(context, LayoutManager.getLayoutResource("Lists.list_item"), listContents);
			viewList.setAdapter(listItemAdapter);
			viewList.setOnScrollListener(this);
			viewList.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> list, View view, int position, long id)
				{
					onListItemClick((GridView)list, view, position, id);
				}
			});
			//
			view.findViewById(R.id.lineBorder).setVisibility(View.GONE);
			// switch to the preview layout
			view.findViewById(R.id.itempreview_view_preview).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Media.ClickEffect(v);
					ShowLayout(false);
				}
			});
			//
			viewPreview = (nvkViewPager)view.findViewById(R.id.itempreview_viewpager);
			// With clipping off and 25-dip side padding, the neighbouring cards show at the edges
			// of the current one, and one page is kept alive on each side.
			viewPreview.setClipToPadding(false);
			viewPreview.setPageMargin(Metrics.DIPS_10);
			viewPreview.setPadding(Metrics.DIPS_25, Metrics.DIPS_10, Metrics.DIPS_25, Metrics.DIPS_10);
			viewPreview.setOffscreenPageLimit(1);
			viewPreview.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					try
					{
						// Swiping to the last loaded card fetches the next page if items exist,
						// more pages remain and no append is running. For example, with 25 items,
						// selecting position 24 calls TriggerAppend.
						previewPosition = position;
						ShowHidePreviewNavigationButtons();
						if (listContents.size() == 0)
						{
							return;
						}
						if (finalPage)
						{
							return;
						}
						if (position < listContents.size() - 1)
						{
							return;
						}
						if (appendTriggered)
						{
							return;
						}
						TriggerAppend();
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					// Stops a scrolling parent from taking over the touch stream while the pager
					// is dragged sideways.
					viewPreview.getParent().requestDisallowInterceptTouchEvent(true);
				}
				
				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});
			previewAdapter = new PreviewAdapter();
			viewPreview.setAdapter(previewAdapter);
			// The saved card is restored only while it still exists in the list. For position 0
			// the arrows are also set directly here.
			if (previewAdapter != null && listContents != null)
			{
				if (listContents.size() == 0 || previewPosition < listContents.size())
				{
					viewPreview.setCurrentItem(previewPosition);
					if (previewPosition == 0)
					{
						ShowHidePreviewNavigationButtons();
					}
				}
			}
			// Previous button
			((nvkTextView)view.findViewById(R.id.itempreview_previous)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listContents.size() > 0)
					{
						// The previous arrow moves back only when an earlier card exists.
						if (viewPreview.getCurrentItem() > 0)
						{
							viewPreview.setCurrentItem(viewPreview.getCurrentItem() - 1, true);
						}
					}
				}
			});
			// Next button
			((nvkTextView)view.findViewById(R.id.itempreview_next)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Moves forward unless the final page is loaded and the current card is
					// already the last. For example, with finalPage set and 10 items, it stops at
					// position 9.
					if (finalPage == false || finalPage && previewPosition < listContents.size() - 1)
					{
						viewPreview.setCurrentItem(previewPosition + 1, true);
					}
				}
			});
			// list button
			view.findViewById(R.id.itempreview_view_list).setOnClickListener((View v) ->
			{
				Media.ClickEffect(v);
				ShowLayout(true);
			});
			//
			boolean showList = context.getSharedPreferences("preferences_data", 0).getBoolean("show_list", true);
			view.findViewById(R.id.itemslist_list_layout).setVisibility(showList ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.itemslist_preview_layout).setVisibility(showList ? View.GONE : View.VISIBLE);
			// filter handler initialize
			ShowHideFilterIcon();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Restores the saved fields when the fragment is rebuilt, each in its own try, so a failing
	 * key leaves only that field at its earlier value. After ManageViews wires the views, saved
	 * items in an unchanged sort order are shown again without any download; otherwise prepareXML
	 * loads page one. The filter list is filled last so restored selections reappear in the
	 * overlay.
	 */
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		
		if (savedInstanceState != null)
		{
			try
			{
				thisFragmentTitle = savedInstanceState.getString("thisFragmentTitle");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				initialPreURL = savedInstanceState.getString("initialPreUrl");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				preURL = savedInstanceState.getString("PreUrl");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				page = savedInstanceState.getInt("page", 0);
			}
			catch (Exception e)
			{
			}
			
			try
			{
				filtersFile = new File(savedInstanceState.getString("filtersFile"));
			}
			catch (Exception e)
			{
			}
			
			try
			{
				file = new File(savedInstanceState.getString("file"));
			}
			catch (Exception e)
			{
			}
			
			try
			{
				linkId = savedInstanceState.getString("linkId");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				filtersUrlParam = savedInstanceState.getString("filtersUrlParam");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				finalPage = savedInstanceState.getBoolean("finalPage");
			}
			catch (Exception e)
			{
			}
			
			try
			{
				hasFilters = savedInstanceState.getBoolean("hasFilters");
			}
			catch (Exception e)
			{
			}
			try
			{
				filtersAreVisible = savedInstanceState.getBoolean("filtersAreVisible");
			}
			catch (Exception e)
			{
			}
			try
			{
				showFiltersOnLoad = savedInstanceState.getBoolean("showFiltersOnLoad");
			}
			catch (Exception e)
			{
			}
			try
			{
				// Assigned before ManageViews runs, so the grid adapter is built on the restored
				// list.
				listContents = (ArrayList<ListItem>)savedInstanceState.getSerializable("listContents");
			}
			catch (Exception e)
			{
			}
			try
			{
				filtersList = (ArrayList<FilterGroup>)savedInstanceState.getSerializable("filtersList");
			}
			catch (Exception e)
			{
			}
			Breadcrumbs.UpdateBreadcrumb(this.getTag(), thisFragmentTitle, this.getArguments());
			
		}
		ManageViews();
		// Saved items are reused only if the sort order has not changed since onPause stored it;
		// in that case the adapters are just told to redraw.
		if (listContents != null && listContents.size() > 0 && lastListOrder == ListOrder)
		{
			Breadcrumbs.UpdateBreadcrumb(this.getTag(), thisFragmentTitle, this.getArguments());
			try
			{
				listItemAdapter.notifyDataSetChanged();
				previewAdapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				prepareXML();
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			fillFilterList();
		}
		catch (Exception e)
		{
		}
		firstTimeThisInstance = false;
	}
	
	/**
	 * Writes the keys that onViewCreated reads back, with matching spellings. Each put has its own
	 * try, so a null file or filtersFile, whose toString call throws, skips only that key. The
	 * item and filter lists are saved as Serializable values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			outState.putString("thisFragmentTitle", thisFragmentTitle);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("initialPreUrl", initialPreURL);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("PreUrl", preURL);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putInt("page", page);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("filtersFile", filtersFile.toString());
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("linkId", linkId);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("file", file.toString());
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putString("filtersUrlParam", filtersUrlParam);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putBoolean("finalPage", finalPage);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putBoolean("hasFilters", hasFilters);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putBoolean("filtersAreVisible", filtersAreVisible);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putBoolean("showFiltersOnLoad", showFiltersOnLoad);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putSerializable("listContents", listContents);
		}
		catch (Exception e)
		{
		}
		try
		{
			outState.putSerializable("filtersList", filtersList);
		}
		catch (Exception e)
		{
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows the activity's sort-order button, points it at this fragment's overlay and sets the
	 * filter icon from hasFilters; onPause hides both again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		ShowHideFilterIcon();
		
		// order by icon handler
		try
		{
			View orderAreaIcon = getActivity().findViewById(R.id.orderby_button);
			orderAreaIcon.setVisibility(View.VISIBLE);
			orderAreaIcon.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShowOrderByDialog();
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Turns off the activity's filter icon and sort button and records the current sort order, so
	 * onViewCreated can tell whether saved items still match it. It then stops all running
	 * downloads. The activity is cast to NewMain, and a failed cast only skips that step.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			((NewMain)this.activity).disableFilters();
		}
		catch (Exception e)
		{
		}
		
		cameFromOnPaused = true;
		lastListOrder = ItemsListScreen.ListOrder;
		// disable list order handler
		try
		{
			activity.findViewById(R.id.orderby_button).setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}
		//
		Remote.StopAllDownloads();
	}
	
	/**
	 * Opens the sort overlay; the static flag lets ManageViews reopen it after the view is
	 * rebuilt.
	 */
	public void ShowOrderByDialog()
	{
		try
		{
			view.findViewById(R.id.order_dialog_base).setVisibility(View.VISIBLE);
			dialogOrderIsVisible = true;
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	
	/**
	 * Swaps each arrow between its enabled and disabled drawable using the same rules as the arrow
	 * click handlers. Previous is live past position 0; next is live unless the final page is
	 * loaded and the last card is showing.
	 */
	private void ShowHidePreviewNavigationButtons()
	{
		try
		{
			Views.setBackground(
					view.findViewById(R.id.itempreview_previous),
					previewPosition > 0 ? R.drawable.button_arrow_left : R.drawable.button_arrow_left_disabled
			);
			Views.setBackground(
					view.findViewById(R.id.itempreview_next),
					((!finalPage
							||
							(finalPage && previewPosition < listContents.size() - 1)))
							? R.drawable.button_arrow_right
							: R.drawable.button_arrow_right_disabled
			);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		
	}
	
	/**
	 * Stores the grid-or-preview choice with commit, which writes it synchronously, and switches
	 * the two layouts at once.
	 */
	private void ShowLayout(boolean ShowList)
	{
		try
		{
			context.getSharedPreferences("preferences_data", 0).edit().putBoolean("show_list", ShowList).commit();
			view.findViewById(R.id.itemslist_list_layout).setVisibility(ShowList ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.itemslist_preview_layout).setVisibility(ShowList ? View.GONE : View.VISIBLE);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Mirrors hasFilters onto the activity's filter control; an exception from the NewMain cast is
	 * ignored.
	 */
	private void ShowHideFilterIcon()
	{
		try
		{
			if (hasFilters)
			{
				((NewMain)this.activity).enableFilters();
			}
			else
			{
				((NewMain)this.activity).disableFilters();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * Entry point for loading page one. The cached list file is parsed directly only when it is
	 * under one hour old (3,600,000 ms), filters are off, this is not a first-time instance, the
	 * list has no filters and the sort order is unchanged. A missing file has lastModified 0, so
	 * it always counts as stale. Otherwise a progress dialog opens and two downloads run one after
	 * the other, filters first, each reporting through a callback.
	 */
	public void prepareXML()
	{
		try
		{
			if ((System.currentTimeMillis() - file.lastModified() <= 1000 * 60 * 60) && filtersActive == false && this.firstTimeThisInstance == false && hasFilters == false && lastListOrder == ItemsListScreen.ListOrder)
			{
				parseXML();
			}
			else
			{
				DownloaderProgressDialog = Dialogs.ProgressDialog(this.getActivity(), R.layout.dialog_loading);
				
				// download the filters first, then the list
				final boolean[] GotFiltersXML = new boolean[1];
				// A one-element array lets the background runnable pass its result to the
				// completion runnable, since an anonymous class can capture only effectively final
				// locals.
				Threads.RunOnBackground(
						new Runnable()
						{
							@Override
							public void run()
							{
								GotFiltersXML[0] = Remote.DownloadFile("https://www.shop.example/android/filtersx.php?id=" + linkId, filtersFile);
							}
						},                    // this is the background task
						new Runnable()
						{
							@Override
							public void run()
							{
								FiltersXmlDownloaded(GotFiltersXML[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
							}
						}        // run this when the background task is complete
				);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Second step of prepareXML. A failed filter download dismisses the progress dialog and shows
	 * the no-network fragment, and the list itself is not fetched. On success the old list file is
	 * deleted, its replacement is downloaded with the current sort order added to preURL, and then
	 * XmlDownloaded runs.
	 */
	public void FiltersXmlDownloaded(String result)
	{
		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
		{
			try
			{
				DownloaderProgressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			return;
		}
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
		final boolean[] GotXML = new boolean[1];
		Threads.RunOnBackground(
				new Runnable()
				{
					@Override
					public void run()
					{
						GotXML[0] = Remote.DownloadFile(preURL + "&orderby=" + String.valueOf(ItemsListScreen.ListOrder), file);
					}
				},                    // this is the background task
				new Runnable()
				{
					@Override
					public void run()
					{
						XmlDownloaded(GotXML[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
					}
				}        // run this when the background task is complete
		);
	}
	
	/**
	 * Last step of a full load: it parses the fresh file or, on failure, shows the no-network
	 * fragment. The progress dialog is dismissed on both paths, after parsing on the success path.
	 */
	public void XmlDownloaded(String result)
	{
		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
		{
			try
			{
				DownloaderProgressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			return;
		}
		parseXML();
		try
		{
			DownloaderProgressDialog.dismiss();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Parses page one only when listContents is empty, so a reload must clear the list first, as
	 * PrepareToReparse and the sort dialog do. Filters, predefined checks, title and breadcrumb
	 * are refreshed on every call. Any exception posts the error and pops this fragment off the
	 * back stack.
	 */
	public void parseXML()
	{
		BufferedInputStream bis = null;
		LinkxParser parser = null;
		String pageTitle = "";
		try
		{
			if (listContents.isEmpty())
			{
				page = 0;
				parser = new LinkxParser();
				
				// The parser result replaces listContents, so both adapters are recreated below;
				// adapters built on the previous list would not see the new items.
				listContents = parser.returnListItems(bis = new BufferedInputStream(new FileInputStream(file)), file);
				
				// correct the final page boolean, exception of the 25 items
				if (listContents.size() == 26)
				{
					// A full page arrives with 26 entries, and the extra entry only signals that
					// more pages exist. It is dropped, leaving 25.
					listContents.remove(25);
					finalPage = false;
				}
				else
				{
					// Fewer than 25 items mark the last page; for example, 18 items set finalPage
					// to true.
					finalPage = (listContents.size() < 25);
				}
				
				previewAdapter = new PreviewAdapter();        // apply new adapters
				viewPreview.setAdapter(previewAdapter);
				listItemAdapter = new ListItemAdapter(context, LayoutManager.getLayoutResource("Lists.list_item"), listContents);
				((GridView)view.findViewById(R.id.listItems)).setAdapter(listItemAdapter);
				
				// The parser reports whether this list has filters, and fillFilterList will not
				// parse the filter file without that.
				hasFilters = parser.hasFilters;
				ShowHideFilterIcon();
				if (showFiltersOnLoad)
				{
					// The grid is hidden while the overlay opens, and SlideFilters shows it again
					// on close. filtersAreVisible is cleared first so ShowFilterDialog fills the
					// list and slides in rather than out.
					view.findViewById(R.id.listItems).setVisibility(View.INVISIBLE);
					filtersAreVisible = false;
					ShowFilterDialog();
				}
				
				pageTitle = parser.pageTitle;
				
				listItemAdapter.notifyDataSetChanged();
				previewAdapter.notifyDataSetChanged();
				
				// The empty-list message belongs to the activity layout.
				getActivity().findViewById(R.id.empty_list).setVisibility(listContents.size() == 0 ? View.VISIBLE : View.GONE);
			}
			try
			{
				fillFilterList();
			}
			catch (Exception e)
			{
			}//filters
			CheckPredefinedFilters();
			// A title passed in the arguments wins; the page title from the XML is used only when
			// none was given.
			if (Strings.NullToEmpty(thisFragmentTitle).equals(""))
			{
				thisFragmentTitle = pageTitle;
			}
			Breadcrumbs.UpdateBreadcrumb(this.getTag(), thisFragmentTitle, this.getArguments());
		}
		catch (Exception ex)
		{
			ErrorHandler.PostError(ex);
			ExtendedFragmentManager.PopBackStack();
		}
	}
	
	/**
	 * Returns the grid's current column count; ListItemAdapter uses it to show the divider line
	 * only when there is more than one column.
	 */
	private int getNumColumnsCompat()
	{
		return getNumColumnsCompat11();
	}
	
	private int getNumColumnsCompat11()
	{
		return ((GridView)view.findViewById(R.id.listItems)).getNumColumns();
	}
	
	/**
	 * Opens the item fragment for the tapped product, passing its subcode as the id and its title
	 * for the breadcrumb, under the argument keys that onAttach reads. The paging flags are reset
	 * first, which unblocks later appends.
	 */
	public void onListItemClick(GridView l, View v, int position, long id)
	{
		priorFirst = -1;
		appendTriggered = false;
		finalPage = false;
		try
		{
			final ListItem selectedListItem = listContents.get((int)position);
			Bundle args = new Bundle();
			args.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + selectedListItem.subcode);
			args.putString("passedArgument", selectedListItem.subcode);
			args.putString("passedFragmentTitle", selectedListItem.title);
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, args, selectedListItem.title);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Opens a new list fragment for the same linkId, built from the plain list URL. No filter
	 * arguments are given, so the new instance starts with every filter flag false and a null
	 * filter parameter.
	 */
	public void sendFiltersToHell(View arg0)
	{
		try
		{
			Bundle args = new Bundle();
			args.putString("passedPreURL", "https://www.shop.example/android/listx.php?id=" + linkId);
			args.putString("passedArgument", linkId);
			args.putString("passedFragmentTitle", thisFragmentTitle);
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, args, thisFragmentTitle);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Loads the next page. The page file name adds "page" plus the number to the hashed URL, so
	 * page 3 is cached apart from page 1. A file under one hour old is reused for unfiltered
	 * lists, but not after a new sort order.
	 */
	private void TriggerAppend()
	{
		try
		{
			appendTriggered = true;
			page = page + 1;
			fileAppend = new File(LocalFiles.CacheDirectory + (filtersActive ? "plus4u_filter-listx###.xml" : "plus4u_listx###.xml").replace("###", LocalFiles.MD5Filename(preURL) + "page" + page.toString()));
			// The footer spinner stays visible until parseAppendXML or a failed download hides it.
			progressFooter.setVisibility(View.VISIBLE);
			if ((System.currentTimeMillis() - fileAppend.lastModified() <= 1000 * 60 * 60) && filtersActive == false && lastListOrder == ItemsListScreen.ListOrder)
			{
				try
				{
					parseAppendXML();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			else
			{
				final boolean[] GotXML = new boolean[1];
				Threads.RunOnBackground(
						new Runnable()
						{
							@Override
							public void run()
							{
								// The request adds page and orderby to preURL, for example page 2
								// in order 1.
								GotXML[0] = Remote.DownloadFile(preURL + "&page=" + page.toString() + "&orderby=" + String.valueOf(ItemsListScreen.ListOrder), fileAppend);
							}
						},                    // this is the background task
						new Runnable()
						{
							@Override
							public void run()
							{
								AppendXmlDownloaded(GotXML[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
							}
						}        // run this when the background task is complete
				);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Starts an append when the last visible grid cell is the last loaded one; for example, first
	 * visible 20 with 5 visible and 25 in total gives 25 ≥ 25. priorFirst and appendTriggered
	 * together stop repeated scroll callbacks from starting the same append twice, and nothing
	 * more is fetched once finalPage is set.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (totalItemCount == 0)
		{
			return;
		}
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		
		try
		{
			if (finalPage)
			{
				return;
			}
			
			if (loadMore && firstVisibleItem != priorFirst && !appendTriggered)
			{
				priorFirst = firstVisibleItem;
				TriggerAppend();
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * On failure the footer is hidden and the page counter is stepped back; appendTriggered stays
	 * set, so no further append starts from scrolling or swiping.
	 */
	public void AppendXmlDownloaded(String result)
	{
		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
		{
			try
			{
				progressFooter.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
			}
			// Restoring page means a later append, if one starts, asks for the same page number
			// again.
			page = page - 1;
			return;
		}
		parseAppendXML();
	}
	
	/**
	 * Parses the appended page file and adds its items to the end of the existing list in place,
	 * so the adapters keep their list and only need a redraw. A page of exactly 26 entries means
	 * another page follows, and its last entry is dropped; any other size marks the final page.
	 * Clearing appendTriggered lets the next scroll or swipe fetch more.
	 */
	public void parseAppendXML()
	{
		try
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileAppend));
			
			LinkxParser parser = new LinkxParser();
			ListItems parsedListItems = parser.returnListItems(bis, fileAppend);
			
			finalPage = !(parsedListItems.size() == 26);        // If we have crawled a page with 25 items (+1) then there is another one
			
			if (parsedListItems.size() == 26)
			{
				parsedListItems.remove(25);
			}        // pop the last one if there is
			for (ListItem tmpItem : parsedListItems)
			{
				listContents.add(tmpItem);
			}
			listItemAdapter.notifyDataSetChanged();
			previewAdapter.notifyDataSetChanged();
			progressFooter.setVisibility(View.GONE);
			appendTriggered = false;
			
			// The next arrow is refreshed because a final page may now make the current card the
			// last one.
			Views.setBackground(
					view.findViewById(R.id.itempreview_next),
					
					(!finalPage ||
							(finalPage && viewPreview.getCurrentItem() < listContents.size() - 1))
							? R.drawable.button_arrow_right : R.drawable.button_arrow_right_disabled
			);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// do nothing
	}
	
	/**
	 * Toggles the filter overlay: when it is hidden, the filter list is refreshed and slid in;
	 * otherwise it is slid out.
	 */
	public void ShowFilterDialog()
	{
		boolean slideTo = false;
		try
		{
			if (filtersAreVisible == false)
			{
				fillFilterList();
				slideTo = true;
			}
			SlideFilters(slideTo);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Binds the filter overlay. An already loaded filter list gets a new adapter and sets
	 * filtersChanged; otherwise, if the list has filters, the cached filter XML is parsed for the
	 * first time. A child click toggles one filter and clears the group's own checkbox when that
	 * filter becomes checked. Returning false leaves the view's default click handling in place.
	 */
	public void fillFilterList()
	{
		try
		{
			if (filtersList != null && filtersList.size() > 0)
			{                // reload current filter list
				filtersAdapter = new FilterAdapter(filtersList);
				
				filtersChanged = true;
				filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				filtersListView.setAdapter(filtersAdapter);
				filtersListView.setOnChildClickListener(new OnChildClickListener()
				{
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						if (!filtersList.get(groupPosition).getFilter(childPosition).getFilterIsChecked())
						{
							filtersList.get(groupPosition).setChecked(false);
						}
						filtersList.get(groupPosition).getFilter(childPosition).switchCheck();
						filtersAdapter.notifyDataSetChanged();
						return false;
					}
				});
			}
			else
			{    // load the list for the first time
				if (hasFilters == false)
				{
					return;
				}
				try
				{
					// Reads the file downloaded by prepareXML's first step; if it is missing, the
					// exception is logged and filtersList stays null.
					filtersList = ((gr.cyravio.plus4u.parsers.FiltersParser)new FiltersParser()).parse(new BufferedInputStream(new FileInputStream(filtersFile)));
					
					filtersAdapter = new FilterAdapter(filtersList);
					filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					filtersListView.setIndicatorBounds(8, 30);
					filtersListView.setAdapter(filtersAdapter);
					filtersListView.setOnChildClickListener(new OnChildClickListener()
					{
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
						{
							if (!filtersList.get(groupPosition).getFilter(childPosition).getFilterIsChecked())
							{
								filtersList.get(groupPosition).setChecked(false);
							}
							filtersList.get(groupPosition).getFilter(childPosition).switchCheck();
							filtersAdapter.notifyDataSetChanged();
							return false;
						}
					});
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Lets each filter group mark itself checked from the filter parameter this fragment was
	 * opened with, so preselected filters appear checked.
	 */
	private void CheckPredefinedFilters()
	{
		try
		{
			if (filtersList == null)
			{
				return;
			}
			for (int i = 0; i < filtersList.size(); i++)
			{
				filtersList.get(i).SetCheckedByUrl(filtersUrlParam);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Builds filtersUrlParam by joining each group's selected-filter fragment in group order. With
	 * nothing selected and no earlier rebuild of the filter list, the overlay just closes.
	 * Otherwise preURL becomes the list URL for linkId plus the filter fragment and sort order,
	 * and the list reloads from page one.
	 */
	private void ApplyFilters()
	{
		try
		{
			filtersUrlParam = "";
			for (int i = 0; i < filtersList.size(); i++)
			{
				filtersUrlParam += filtersList.get(i).returnSelectedFilters();
			}
			
			if (filtersUrlParam.equals("") && filtersChanged == false)
			{
				SlideFilters(false);
				return;
			}
			
			this.preURL = "https://www.shop.example/android/listx.php?id=" + linkId + filtersUrlParam + "&orderby=" + String.valueOf(ItemsListScreen.ListOrder);
			PrepareToReparse();
			SlideFilters(false);
			ExtendedFragmentManager.updateDebug(this.preURL);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Resets the filter parameter and restores preURL from the unfiltered initial URL plus the
	 * sort order. Each group's own box is checked and all its filters are unchecked. Nothing
	 * reloads here; callers that want new results follow this with PrepareToReparse.
	 */
	private void UncheckAllFilters()
	{
		try
		{
			filtersUrlParam = "";
			this.preURL = this.initialPreURL + "&orderby=" + String.valueOf(ItemsListScreen.ListOrder);
			for (FilterGroup tmpFgr : filtersList)
			{
				tmpFgr.setChecked(true);
				tmpFgr.uncheckFilters();
			}
			filtersAdapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Forces a reload of page one. Deleting the cache file makes its lastModified 0, so prepareXML
	 * downloads, and clearing the list lets parseXML replace it. The banner is then shown only if
	 * a filter parameter is set.
	 */
	private void PrepareToReparse()
	{
		// atempt to delete the existing
		try
		{
			file.delete();
		}
		catch (Exception e)
		{
		}
		try
		{
			listContents.clear();
			priorFirst = -1;
			prepareXML();
			activity.findViewById(R.id.filters_banner).setVisibility(filtersUrlParam.trim().equals("") ? View.GONE : View.VISIBLE);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Returns true when the back press closed a filter overlay that the user opened. Otherwise,
	 * including when the overlay was opened on load, it clears both overlay flags and returns
	 * false so the caller handles back normally.
	 */
	public boolean SendBackKey()
	{
		if (filtersAreVisible && showFiltersOnLoad == false)
		{
			try
			{    // dismiss filters dialog and stay in list and this fragment
				SlideFilters(false);
			}
			catch (Exception e)
			{
			}
		}
		else
		{    // only accessible item and preview
			showFiltersOnLoad = false;
			filtersAreVisible = false;
			return (false);
		}
		return (true);
	}
	
	/**
	 * Fades the filter overlay in or out over 300 ms, changing its visibility only at the
	 * animation's end so the fade-out is seen. Hiding also clears showFiltersOnLoad and shows the
	 * pager and the grid again, since parseXML may have hidden the grid. clearAnimation first
	 * cancels any fade still running.
	 */
	public void SlideFilters(boolean a_filtersAreVisible)
	{
		filtersAreVisible = a_filtersAreVisible;
		if (!filtersAreVisible)
		{
			showFiltersOnLoad = false;
		}
		try
		{
			final View viewDialog = view.findViewById(R.id.filter_dialog_base);
			viewDialog.bringToFront();
			Animation slideInAnimation = new AlphaAnimation((filtersAreVisible ? 0 : 1), (filtersAreVisible ? 1 : 0));
			slideInAnimation.setDuration(300);
			slideInAnimation.setRepeatCount(0);
			slideInAnimation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					viewDialog.setVisibility(filtersAreVisible ? View.VISIBLE : View.GONE);
					if (!filtersAreVisible)
					{
						view.findViewById(R.id.listItems).setVisibility(View.VISIBLE);
						viewPreview.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
			});
			viewDialog.clearAnimation();
			viewDialog.startAnimation(slideInAnimation);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Expandable adapter over filter groups: each group is a category row with its own checkbox,
	 * and each child is one filter row. Ids are all 0 and not stable, so rows are matched by
	 * position. The group count comes from the fragment's filtersList field, which every
	 * construction in this class passes in.
	 */
	private class FilterAdapter extends BaseExpandableListAdapter
	{
		private ArrayList<FilterGroup> filtersBundle = null;
		
		public FilterAdapter(ArrayList<FilterGroup> filtersBundle)
		{
			this.filtersBundle = filtersBundle;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return filtersBundle.get(groupPosition).getFilter(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{    // Return a row that contains a list
			// A row is inflated only when no recycled view is offered; after that only the name
			// and checkbox are rebound.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.itemslist_filter_row, parent, false);
			}
			try
			{
				((nvkTextView)convertView.findViewById(R.id.filter_row)).SetHtmlText(filtersBundle.get(groupPosition).getFilter(childPosition).getFilterName());
				((CheckBox)convertView.findViewById(R.id.filter_checked)).setChecked(filtersBundle.get(groupPosition).getFilter(childPosition).getFilterIsChecked());
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			return (convertView);
		}
		
		@Override
		public int getChildrenCount(int groupPosition)
		{
			try
			{
				return (filtersBundle.get(groupPosition).filterCount());
			}
			catch (Exception e)
			{
				return (0);
			}
		}
		@Override
		public Object getGroup(int groupPosition)
		{
			try
			{
				return (filtersBundle.get(groupPosition));
			}
			catch (Exception e)
			{
				// For a bad position an Integer 0 is returned in place of a group.
				return (0);
			}
		}
		@Override
		public int getGroupCount()
		{
			try
			{
				return (filtersList.size());
			}
			catch (Exception e)
			{
				return (0);
			}
		}
		@Override
		public long getGroupId(int groupPosition)
		{
			return 0;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{    // Return a category row
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.itemslist_filter_cat_row, parent, false);
			}
			try
			{
				((ImageView)convertView.findViewById(R.id.filter_list_image_selector)).setImageResource(isExpanded ? R.drawable.itemlist_arrow_filter_list_grey : R.drawable.itemlist_arrow_filter_list_down_grey);
				((nvkTextView)convertView.findViewById(R.id.filter_category)).SetHtmlText(filtersBundle.get(groupPosition).getFilterTitle());
				final CheckBox cbx = (CheckBox)convertView.findViewById(R.id.filter_checked);
				cbx.setChecked(filtersBundle.get(groupPosition).isChecked());
				// Checking a group's own box unchecks all its filters and redraws; unchecking it
				// only clears the group flag.
				cbx.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						CheckBox cbx = (CheckBox)arg0;
						FilterAdapter.this.filtersBundle.get(groupPosition).setChecked(cbx.isChecked());
						if (cbx.isChecked())
						{
							FilterAdapter.this.filtersBundle.get(groupPosition).uncheckFilters();
							filtersAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			return (convertView);
		}
		
		@Override
		public boolean hasStableIds()
		{
			return (false);
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return (true);
		}
	}
	
	/**
	 * Adapters
	 * */
	private class ListItemAdapter extends ArrayAdapter<ListItem>
	{
		private LayoutInflater layoutInflater = null;
		private int layoutResource = 0;
		private Drawable drawableIcoHolder = null;
		
		/**
		 * Builds the grid adapter on the given list, which ArrayAdapter keeps by reference. It
		 * also shows the activity's divider line only when the grid has more than one column, and
		 * loads the placeholder icon with the themed getDrawable overload from API 22 on and the
		 * older overload before that.
		 */
		public ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> listContents)
		{
			super(context, textViewResourceId, listContents);
			this.layoutResource = textViewResourceId;
			
			try
			{
				activity.findViewById(R.id.lineBorder).setVisibility((getNumColumnsCompat() > 1) ? View.VISIBLE : View.GONE);
			}
			catch (Exception e)
			{
			}
			
			this.layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				drawableIcoHolder = getResources().getDrawable(R.drawable.ico_placeholder);
			} else
			{
				drawableIcoHolder = getResources().getDrawable(R.drawable.ico_placeholder, getContext().getTheme());
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row carries its ViewHolder as its tag, so view lookups happen only when a
			// row is first inflated.
			LayoutManager.ListItemLayoutViewHolder holder = (convertView == null ? new LayoutManager.ListItemLayoutViewHolder() : (LayoutManager.ListItemLayoutViewHolder)convertView.getTag());
			
			if (convertView == null)
			{
				convertView = layoutInflater.inflate(layoutResource, parent, false);
				
				holder.viewIcon = (ImageView)convertView.findViewById(R.id.list_item_icon);
				holder.viewTitle = (nvkTextView)convertView.findViewById(R.id.list_item_product_title);
				holder.viewCategory = (nvkTextView)convertView.findViewById(R.id.list_item_product_category);
				holder.viewCode = (nvkTextView)convertView.findViewById(R.id.list_item_per_number);
				holder.viewPriceOld = (nvkTextView)convertView.findViewById(R.id.list_item_price_old);
				holder.viewPrice = (nvkTextView)convertView.findViewById(R.id.list_item_price);
				
				convertView.setTag(holder);
			}
			
			try
			{
				final ListItem selectedListItem = listContents.get(position);
				
				// A null, empty or "0" price shows the sold-out string. Other prices are formatted
				// to two decimals plus a euro sign, for example "12.5" becomes "12.50€", with the
				// device locale's decimal separator. A zero old price is left blank.
				String priceString = (selectedListItem.price == null || selectedListItem.price.equals("") || selectedListItem.price.equals("0")) ? getString(R.string.detailed_item_exhausted) : String.format("%.2f", Float.parseFloat(selectedListItem.price)) + "€";
				String priceOldString = (selectedListItem.priceOld == null || selectedListItem.priceOld.equals("") || selectedListItem.priceOld.equals("0")) ? "" : String.format("%.2f", Float.parseFloat(selectedListItem.priceOld)) + "€";
				// Category and subcategory are joined with " - " only when subCat2 is not empty,
				// for example "Games - PC".
				LayoutManager.ApplyListItemLayout_ViewContent(holder, selectedListItem.image, selectedListItem.title, selectedListItem.category + (selectedListItem.subCat2.length() > 0 ? " - " : "") + selectedListItem.subCat2, null, selectedListItem.id, priceString, priceOldString, null);
				
				// Supercode handler
				convertView.findViewById(R.id.list_item_is_supercode).setVisibility((selectedListItem.isSupercode) ? View.VISIBLE : View.INVISIBLE);
				// The badge opens the intent that UrlParser builds from the item's supercode list,
				// when it yields one.
				convertView.findViewById(R.id.list_item_is_supercode).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Media.ClickEffect(v);
						try
						{
							if (!Strings.NullToEmpty(selectedListItem.supercodeList).equals(""))
							{
								Intent theIntent = UrlParser.ParseUrlString(selectedListItem.supercodeList);
								if (theIntent != null)
								{
									startActivity(theIntent);
								}
							}
						}
						catch(Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}
				});
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			return (convertView);
		}
	}
	
	/**
	 * Pager adapter that builds one card per item, reading the listContents field each time, so it
	 * follows both replacements and in-place appends. getItemPosition returns POSITION_NONE, so
	 * every notifyDataSetChanged makes the pager rebuild its cards. No pager state is saved or
	 * restored.
	 */
	public class PreviewAdapter extends PagerAdapter
	{
		private LayoutInflater layoutInflater = null;
		private int layoutResource = 0;
		
		public PreviewAdapter()
		{
			// Initialize fields
			this.layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutResource = LayoutManager.getLayoutResource("ItemsListScreen.preview_layout");
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		
		@Override
		public int getCount()
		{    // Return how many items (pages) are to be displayed
			return (listContents == null ? 0 : listContents.size());
		}
		
		@Override
		public void startUpdate(ViewGroup container)
		{
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			destroyItemPagerAdapter(container, object);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			destroyItemPagerAdapter(container, object);
		}
		
		/**
		 * Both destroyItem overloads end here: the card's children are removed, the card is taken
		 * out of the pager and a garbage collection is requested.
		 */
		private void destroyItemPagerAdapter(View container, Object object)
		{
			ViewGroup layoutRoot = (ViewGroup)object;
			layoutRoot.removeAllViews();
			((ViewPager)container).removeView((View)object);
			try
			{
				System.gc();
			}
			catch (Exception e)
			{
			}
		}
		
		/**
		 * Inflates and fills one card for the item at position and adds it to the pager. The
		 * returned view is itself the key object, so isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final ListItem selectedListItem = listContents.get(position);
			
			LinearLayout contentView = (LinearLayout)layoutInflater.inflate(layoutResource, container, false);
			
			final ImageView viewLoading = (ImageView)contentView.findViewById(R.id.list_item_loading);
			final ImageView viewIcon = (ImageView)contentView.findViewById(R.id.list_item_icon);
			final ImageView viewRatingImg = (ImageView)contentView.findViewById(R.id.list_item_rating_image);
			final ImageView viewIsSupercode = (ImageView)contentView.findViewById(R.id.list_item_is_supercode);
			final nvkTextView viewTitle = (nvkTextView)contentView.findViewById(R.id.list_item_product_title);
			final nvkTextView viewAvailability = (nvkTextView)contentView.findViewById(R.id.list_item_product_availability);
			final nvkTextView viewCatStatic = (nvkTextView)contentView.findViewById(R.id.list_item_product_category);
			final nvkTextView viewDeveloper = (nvkTextView)contentView.findViewById(R.id.list_item_product_developer);
			final nvkTextView viewNumber = (nvkTextView)contentView.findViewById(R.id.list_item_per_number);
			final nvkTextView viewOldPrice = (nvkTextView)contentView.findViewById(R.id.list_item_price_old);
			final nvkTextView viewPrice = (nvkTextView)contentView.findViewById(R.id.list_item_price);
			
			try
			{    // INITIALIZE VIEWS
				viewIsSupercode.setVisibility(selectedListItem.isSupercode ? View.VISIBLE : View.INVISIBLE);
				viewIsSupercode.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Media.ClickEffect(v);
						try
						{
							if (!Strings.NullToEmpty(selectedListItem.supercodeList).equals(""))
							{
								Intent theIntent = UrlParser.ParseUrlString(selectedListItem.supercodeList);
								if (theIntent != null)
								{
									startActivity(theIntent);
								}
							}
						}
						catch(Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}
				});
				// Unlike the grid, the card also treats "0.00" as no price.
				String priceString = (selectedListItem.price == null || selectedListItem.price.equals("") || selectedListItem.price.equals("0") || selectedListItem.price.equals("0.00")) ? getString(R.string.detailed_item_exhausted) : String.format("%.2f", Float.parseFloat(selectedListItem.price)) + "€";
				String oldPriceString = (selectedListItem.priceOld == null || selectedListItem.priceOld.equals("") || selectedListItem.priceOld.equals("0") || selectedListItem.priceOld.equals("0.00")) ? "" : String.format("%.2f", Float.parseFloat(selectedListItem.priceOld)) + "€";
				// The spinner turns until the product image finishes loading; when there is no
				// normal image it stops at once and the icon is hidden.
				Animations.RotateInfinitely(viewLoading, 1000);
				viewIcon.setTag(null);
				if (selectedListItem.normalImage != null)
				{    // if we have normal image, lets use it for the preview
					ImageDownloader imageDownloader = new ImageDownloader();
					imageDownloader.DownloadImage(
							viewIcon,
							selectedListItem.normalImage,
							false
					).onFinishRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								viewLoading.clearAnimation();
								viewLoading.setVisibility(View.GONE);
								Animations.FadeIn(viewIcon, 400);
							}
							catch (Exception e)
							{
							}
						}
					};
					viewIcon.setVisibility(View.VISIBLE);
				}
				else
				{    // no image, clear it fast
					viewIcon.setVisibility(View.INVISIBLE);
					viewLoading.clearAnimation();
					viewLoading.setVisibility(View.GONE);
				}
				// A rating image whose URL names the zero-grade file is hidden.
				viewRatingImg.setVisibility(Strings.NullToEmpty(selectedListItem.RatingImage).contains("product_grade0.png") ? View.GONE : View.VISIBLE);
				if (!Strings.NullToEmpty(selectedListItem.RatingImage).equals(""))
				{
					try
					{
						ImageDownloader imageDownloader;
						(imageDownloader = new ImageDownloader()).DownloadImage(viewRatingImg, selectedListItem.RatingImage, false, true, 0, 0, true);
					}
					catch (Exception ex)
					{
					}
				}
				if (selectedListItem.id == null || selectedListItem.id.trim().equals(""))
				{
					viewNumber.setVisibility(View.GONE);
				}
				else
				{
					// Text sizes are pixel values scaled by 1.3 on tablets, or 1.5 for prices; for
					// example, a 20 px large size becomes 26 px on a tablet.
					viewNumber.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, (int)(Metrics.TEXT_SIZE_LARGE * (Metrics.isTablet ? 1.3f : 1f)));
					viewNumber.SetHtmlText(selectedListItem.id);
					viewNumber.setVisibility(View.VISIBLE);
				}
				if (selectedListItem.title == null || selectedListItem.title.trim().equals(""))
				{
					viewTitle.setVisibility(View.GONE);
				}
				else
				{
					viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_LARGE * (Metrics.isTablet ? 1.3f : 1f)));
					viewTitle.SetHtmlText(selectedListItem.title);
					viewTitle.setVisibility(View.VISIBLE);
				}
				if (Strings.NullToEmpty(selectedListItem.developer).length() <= 0)
				{
					viewDeveloper.setVisibility(View.GONE);
				}
				else
				{
					viewDeveloper.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1f)));
					viewDeveloper.SetHtmlText(selectedListItem.developer);
					viewDeveloper.setVisibility(View.VISIBLE);
				}
				String tmpCat = Strings.NullToEmpty(selectedListItem.category) + (Strings.NullToEmpty(selectedListItem.subCat2).length() > 0 ? " - " : "") + (Strings.NullToEmpty(selectedListItem.subCat2));
				if (tmpCat.length() <= 0)
				{
					viewCatStatic.setVisibility(View.GONE);
				}
				else
				{
					viewCatStatic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1f)));
					viewCatStatic.SetHtmlText(tmpCat);
					viewCatStatic.setVisibility(View.VISIBLE);
				}
				if (Strings.NullToEmpty(selectedListItem.availability).length() <= 0)
				{
					viewAvailability.setVisibility(View.GONE);
				}
				else
				{
					viewAvailability.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1f)));
					viewAvailability.SetHtmlText(selectedListItem.availability);
					viewAvailability.setVisibility(View.VISIBLE);
				}
				if (oldPriceString.trim().equals(""))
				{
					viewOldPrice.SetAutoSizeOff();
					viewOldPrice.setVisibility(View.GONE);
				}
				else
				{
					viewOldPrice.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, (int)(Metrics.TEXT_SIZE_LARGE * (Metrics.isTablet ? 1.5f : 1f)));
					viewOldPrice.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + oldPriceString);
					viewOldPrice.setVisibility(View.VISIBLE);
				}
				viewPrice.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, (int)(Metrics.TEXT_SIZE_LARGE * (Metrics.isTablet ? 1.5f : 1f)));
				viewPrice.SetHtmlText(priceString);
				viewPrice.setVisibility(View.VISIBLE);
				
				// Tapping the product image opens the item fragment just as a grid tap does,
				// resetting the paging flags first.
				viewIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						try
						{
							Media.ClickEffect(contentView.findViewById(R.id.list_item_icon_overlay));
							appendTriggered = false;
							finalPage = false;
							try
							{
								Bundle args = new Bundle();
								args.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + selectedListItem.subcode);
								args.putString("passedArgument", selectedListItem.subcode);
								args.putString("passedFragmentTitle", selectedListItem.title);
								ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, args, selectedListItem.title);
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError(e);
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				(container).addView(contentView, 0);
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			return (contentView);
		}
		
		@Override
		public void finishUpdate(ViewGroup container)
		{
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return (view == object);
		}
		
		@Override
		public void restoreState(Parcelable p, ClassLoader c)
		{
		}
		
		@Override
		public Parcelable saveState()
		{
			return (null);
		}
	}
	
}
