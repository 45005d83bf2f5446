/*
 * Shows one shop item's details screen: it loads the item's XML (from a cache file less than an
 * hour old, or by downloading it to that file) and fills the title, prices, image pager,
 * description, related items, variant spinner and user comments. The start-up order is onAttach,
 * then onCreateView, then onViewCreated. onAttach reads the item id and URL from the arguments,
 * onCreateView inflates the layout hidden, and onViewCreated wires listeners and then runs
 * prepareXML, which ends in parseXML. parseXML stores the parsed item in returnedItemInfo, and the
 * basket, wishlist, rating, email, share and image popup actions all read from it later. Picking a
 * related item or variant opens another instance of this screen through ExtendedFragmentManager
 * with the same argument keys.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.SpinnerItem;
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
import com.galneno.controls.views.nvkImageView;
import com.galneno.controls.views.nvkScrollView;
import com.galneno.controls.views.nvkSpinner;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.ItemXParser;
import gr.cyravio.plus4u.parsers.WishlistParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.Compatibility;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.MemoryManagement;
import gr.cyravio.plus4u.statics.UrlParser;
import gr.cyravio.plus4u.structures.ItemX;
import gr.cyravio.plus4u.structures.WishlistDataObject;
import gr.cyravio.plus4u.views.ExtendedSpinner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DetailedItemXScreen extends subFragment {

	/**
	 * Taken from getActivity() in onCreateView; almost every view lookup below goes through this
	 * activity rather than the fragment's own view.
	 */
	private Activity activity;
	/**
	 * Image pager, found again in parseXML before its adapter is set; it is resized there so it
	 * fills the space left above the views below it.
	 */
	private ViewPager viewpager; 

	/**
	 * Cache file for this item's XML, named after itemId. prepareXML sets it, parseXML reads it,
	 * and RateProduct deletes it so the next load downloads the item again.
	 */
	public File file;
	/**
	 * Item data URL passed in the "passedPreURL" argument. prepareXML downloads it, and
	 * addItemToWishlist also uses it for the wishlist request.
	 */
	public String preURL;
	/**
	 * Parsed item; it stays null until parseXML has run, and every later action reads it.
	 */
	public ItemX returnedItemInfo;

	private Object thisObject = this;
	/**
	 * Progress dialog shown only while prepareXML downloads the item; XmlDownloaded dismisses it
	 * on both success and failure.
	 */
	private Dialog DownloaderProgressDialog;

	/**
	 * Set in onPause and read in onResume, so a screen that was paused (and had its drawables
	 * recycled) is reattached when it comes back.
	 */
	private boolean cameFromOnPaused = false;

	Context context;

    View view;
	/**
	 * Quantity field that addItemToBasket parses; CheckQ caps how large its value can be.
	 */
	EditText quantityBox;
	/**
	 * Item id from the "passedArgument" argument, replaced in parseXML by the id the parsed item
	 * reports.
	 */
	String itemId;

	/**
	 * Static, so it is shared by every instance of this screen; onCreateView resets it to 0, and
	 * each "more comments" tap increments it before requesting the next page.
	 */
	private static int commentPage = 0;
	/**
	 * Base URL for extra comment pages, built in onAttach; the page number is appended as "&p=N"
	 * when more comments are requested.
	 */
	private String extraCommentsURL = "";
	private static final int MAX_COMMENTS_PAGE = 5;
	/**
	 * Static flag that ShowShareChooser sets to true when it shows the share dialog; the dialog's
	 * cancel and dismiss listeners set it back to false.
	 */
	private static boolean isShareDialogVisible = false;
	/**
	 * Static progress dialog for the wishlist request; parseXMLWishlist dismisses it once the
	 * result arrives.
	 */
	private static Dialog pd;
	/**
	 * Title passed in the arguments; when it is empty, the breadcrumb falls back to the parsed
	 * item's title.
	 */
	private String thisFragmentTitle;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Turned off here because parseXML updates the breadcrumb itself, once the item title is
		// known.
		updateBreadcrumbsOnCreate = false;
        cameFromOnPaused = false;

		activity = getActivity();
		context = activity.getApplicationContext();
		super.onCreateView(inflater, container, savedInstanceState);

		// The page counter is static, so it must be reset here or a new screen would continue from
		// another item's comment pages.
		commentPage = 0;
        
        view = inflater.inflate(R.layout.itemdetails_screen, container, false);

        // The scroll content and graphics stay hidden until parseXML and the image download
        // callback fill them in and make them visible, so the user never sees an empty template.
        view.findViewById(R.id.item_details_scroll).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.item_details_graphics_container).setVisibility(View.INVISIBLE);
       
        return view;
	}
	
	/**
	 * Wires the screen's click, touch and text listeners and sizes the text and icon views.
	 * onViewCreated calls it before prepareXML, because parseXML can run synchronously when the
	 * cache is fresh.
	 */
	private void ManageViews() {

		try {

			final nvkTextView TextView_DescOrRel_showDescription = (nvkTextView)activity.findViewById(R.id.item_details_show_desription);
			final nvkTextView TextView_DescOrRel_showRelated = (nvkTextView)activity.findViewById(R.id.item_details_show_related);

			// One listener serves both tabs; ShowDescriptionOrRelated decides which tab was tapped
			// from the view id.
			final View.OnClickListener eventOnClickDescOrRel = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					ShowDescriptionOrRelated(v);

				}

			};

			TextView_DescOrRel_showDescription.setOnClickListener(eventOnClickDescOrRel);
			TextView_DescOrRel_showRelated.setOnClickListener(eventOnClickDescOrRel);
			
			quantityBox = (EditText)activity.findViewById(R.id.item_details_quantity);
			quantityBox.addTextChangedListener(new CheckQ());
			
			// Clearing focus keeps the quantity field from taking focus, and with it the soft
			// keyboard, when the screen opens.
			quantityBox.clearFocus();


		    ((nvkTextView)activity.findViewById(R.id.item_details_fpa)).SetAutoSize((float)Metrics.TEXT_SIZE_SMALL / 4f, Metrics.TEXT_SIZE_SMALL);

		    // Unit 0 in the setTextSize calls below is pixel size. On tablets the tab text is
		    // scaled up, for example a medium size of 40 px gives 36 px, or 46 px on a tablet
		    // after the 1.3 factor and truncation.
		    float textSize = (float)(Metrics.TEXT_SIZE_MEDIUM * 0.9);

		    ((nvkTextView)activity.findViewById(R.id.item_details_show_desription)).setTextSize(0, (int)(textSize * (Metrics.isTablet ? 1.3 : 1)));
		    ((nvkTextView)activity.findViewById(R.id.item_details_show_related)).setTextSize(0, (int)(textSize * (Metrics.isTablet ? 1.3 : 1)));

		    ((nvkTextView)activity.findViewById(R.id.item_details_user_rating_header)).setTextSize(0, textSize);

		    activity.findViewById(R.id.item_details_add_rating).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RateProduct();
				}
			});

		    activity.findViewById(R.id.item_details_warranty_bar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					WebViewScreen.Show("https://www.shop.example/images/iphone/2years_support_Iphone.jpg");

				}
			});
		    
		    activity.findViewById(R.id.item_details_basket_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addItemToBasket();
				}
			});
		    
		    activity.findViewById(R.id.item_details_share_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowShareChooser();
				}
			});
		    
		    activity.findViewById(R.id.item_details_wish_list).setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		addItemToWishlist();
		    	}
		    });

		    // Closes the full-size image popup that FixPopupBigImages opens; SendBackKey does the
		    // same when the back key is pressed.
		    activity.findViewById(R.id.item_details_image_popup_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Compatibility.setTappedBackground(v);
						activity.findViewById(R.id.item_details_image_popup_layout).setVisibility(View.GONE);
					} catch (Exception e) {}
				}
			});

		    viewpager = (ViewPager)activity.findViewById(R.id.item_details_viewpager);	
		    
		    // Each page is rotated around the Y axis in proportion to its offset from the centre.
		    // For example pos 0.5 gives -15 degrees, pos -1 gives 30 degrees, and the centred page
		    // (pos 0) stays flat.
		    viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float pos) {
					float a = pos * -30f;
					try {
						page.setRotationY(a);
					} catch (Exception e) {}
				}
			});

		    // Asking the parent not to intercept touches keeps the surrounding scroll view from
		    // stealing horizontal swipes meant for the pager; returning false lets the pager still
		    // handle the event.
		    viewpager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		    
		    // Repeats the no-intercept request during every scroll step, since the parent's flag
		    // is cleared again as touch gestures end.
		    viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {}
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
					viewpager.getParent().requestDisallowInterceptTouchEvent(true);
				}
				public void onPageSelected(int position) {}
		    });

		    ((nvkScrollView)view.findViewById(R.id.item_details_scroll)).allowEditTextToGetFocus = true;

		    
		    // The four icon views may resize themselves while measuring, with their height
		    // following the image's aspect ratio.
		    nvkImageView i = (nvkImageView)view.findViewById(R.id.item_details_availability);
			i.AlowChangeBoundsOnMeasure = true;
			i.ChangeHeightByAspect = true;
			
		    nvkImageView i2 = (nvkImageView)view.findViewById(R.id.item_details_share_button);
			i2.AlowChangeBoundsOnMeasure = true;
			i2.ChangeHeightByAspect = true;

		    nvkImageView i3 = (nvkImageView)view.findViewById(R.id.item_details_wish_list);
			i3.AlowChangeBoundsOnMeasure = true;
			i3.ChangeHeightByAspect = true;

		    nvkImageView i4 = (nvkImageView)view.findViewById(R.id.item_details_basket_icon);
			i4.AlowChangeBoundsOnMeasure = true;
			i4.ChangeHeightByAspect = true;

			
		} catch (Exception e) { ErrorHandler.PrintError(e); }

	}
	
	/**
	 * Shares the item's web page link through the social app's composer activity, named explicitly
	 * in the intent. If starting it throws (for example when that app is missing), it opens the
	 * service's web share page in WebViewScreen instead.
	 */
	private void FacebookSharing() {

		String shareText = "https://www.shop.example/showitem.php?ID=" + itemId;

		try {

	    	Intent i = new Intent(android.content.Intent.ACTION_SEND);
	    	i.setType("text/plain");
	    	i.setPackage("com.facebook.katana");    
	    	i.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler"));        
	    	i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	    	i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	    	i.addCategory(Intent.CATEGORY_LAUNCHER);
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    	getActivity().startActivity(i);	    
	    	
		} catch (Exception e) {
			
			ErrorHandler.PrintError(e);
			
			try {
				WebViewScreen.Show("http://www.facebook.com/share.php?u=" + shareText);
			} catch (Exception e2) {}
			
		}
	    
	}
	
	/**
	 * Opens the web tweet page with the item title followed by an arrow and the item link as the
	 * tweet text; any failure is silently ignored.
	 */
	private void TwitterSharing() {

		try {
			WebViewScreen.Show("https://twitter.com/intent/tweet?text=" + returnedItemInfo.Title + " -> https://www.shop.example/showitem.php?ID=" + itemId);
		} catch (Exception e) {}
	    	
	}
	
	
	
	@Override
	public void onResume() {
		
		// Moving focus to the hidden dummy field and hiding the keyboard keeps the quantity field
		// from popping up the keyboard on return.
		super.onResume();
		
		try {
			
			activity.findViewById(R.id.item_details_dummy_edittext).requestFocus();
			
		} catch (Exception e) {}
		
		Keyboard.HideKeyboard(view);
		
		// onPause recycled this view's drawables, so after a pause the fragment is reattached to
		// rebuild its content instead of showing recycled images.
		if (cameFromOnPaused) {
			cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Listeners are wired before prepareXML because a fresh cache makes prepareXML parse and
		// fill the views at once.
		ManageViews();

		try {
			prepareXML();
		} catch (Exception e) { e.printStackTrace(); }
		
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		// Reads the arguments here because itemId is needed both for the comments URL and for
		// naming the cache file in prepareXML.
		super.onAttach(activity);

		Bundle args = getArguments();
		itemId = args.getString("passedArgument");
		preURL = args.getString("passedPreURL");
		thisFragmentTitle = Strings.NullToEmpty(args.getString("passedFragmentTitle"));
		
		extraCommentsURL = "https://www.shop.example/android/comments.php?id=" + itemId;
		
	}

	@Override
	public void onPause() {
		
		// Hides the view and frees its bitmaps while paused; the flag set last makes onResume
		// rebuild the screen.
		super.onPause();

		try {
			view.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
		
		try {
			
			MemoryManagement.RecycleDrawables(view);
			
		} catch (Exception e) {}

		cameFromOnPaused = true;
		
	}
	
	/**
	 * Shows a full-screen translucent dialog with share targets. A tap on the outer layout
	 * dismisses it, while the inner base has an empty click handler so taps on its padding do not
	 * fall through and close it.
	 */
	private void ShowShareChooser() {
		
		try {
			
			final Dialog dialogShare = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			LinearLayout l = (LinearLayout)inflater.inflate(R.layout.dialog_share_chooser, null, false);
			
			// The chooser panel is 80% of the shorter screen side, for example 864 px on a 1080 px
			// wide phone.
			l.findViewById(R.id.dialog_share_chooser_base).getLayoutParams().width = (int)(Metrics.screenMinDimension * 0.8);
			
			l.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialogShare.dismiss(); } });
			l.findViewById(R.id.dialog_share_chooser_base).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { } });
			
			l.findViewById(R.id.dialog_share_chooser_facebook).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialogShare.dismiss(); FacebookSharing(); } });
			l.findViewById(R.id.dialog_share_chooser_twitter).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialogShare.dismiss(); TwitterSharing(); } });
			l.findViewById(R.id.dialog_share_chooser_email).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialogShare.dismiss(); SendEmailToFriend(); } });
			
		    dialogShare.setContentView(l);
		    dialogShare.setCancelable(true);
		    dialogShare.show();

		    // The window attributes are changed after show(), and the -1 width and height are
		    // MATCH_PARENT, so the translucent layer covers the whole screen and catches outside
		    // taps.
		    WindowManager.LayoutParams windowParams = dialogShare.getWindow().getAttributes ();

		    windowParams.gravity = Gravity.TOP;
		    windowParams.width = -1;
		    windowParams.height = -1;

		    dialogShare.getWindow().setAttributes(windowParams);
		
		    dialogShare.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isShareDialogVisible = false;
				}
			});
		    dialogShare.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isShareDialogVisible = false;
				}
			});
		    
		    isShareDialogVisible = true;
		    
		} catch (Exception e) { ErrorHandler.PrintError(e); }
		
	}

	/**
	 * Loads the item either from the cache or over the network. A cache file that does not exist
	 * reports lastModified 0, so its age always exceeds the hour and it is downloaded. A file
	 * written 30 minutes ago (1,800,000 ms, under 3,600,000) is parsed directly.
	 */
	public void prepareXML() throws FileNotFoundException {
		// Download again only when the cached file is older than one hour
		if (System.currentTimeMillis() - (file = new File(LocalFiles.CacheDirectory + "plus4u_item_details###.xml".replace("###", itemId))).lastModified() > (1000 * 60 * 60)) {

			DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

			// A one-element array lets the background lambda hand its result to the completion
			// lambda, since lambdas can only capture effectively final locals.
			final boolean[] ret = new boolean[1];

			Threads.RunOnBackground(
					() -> {
						ret[0] = Remote.DownloadFile(preURL, file);
					},
					() -> {
						XmlDownloaded(ret[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
					}
			);

		} else {

			parseXML();

		}
	}
	
	/**
	 * Completion step of the download: the error marker sends the user to the no-network screen,
	 * while any other result parses the freshly written cache file; the progress dialog is
	 * dismissed in both cases.
	 */
	public void XmlDownloaded(String result) {

		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) {

			try {
				DownloaderProgressDialog.dismiss();
			} catch (Exception e) {}

			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			return;

		}

		parseXML();

		try {
			DownloaderProgressDialog.dismiss();
		} catch (Exception e) {}

	}

	/**
	 * Reads the cached XML into returnedItemInfo and fills every section of the screen in order:
	 * header, prices, images, description, related items, variant spinner and comments. It then
	 * updates the breadcrumb and reveals the scroll content. Any exception, including a bad number
	 * in a price field, is caught at the end and leaves the content hidden.
	 */
	public void parseXML() {
		try {

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));

			ItemXParser parser = new ItemXParser();
			returnedItemInfo = parser.returnItem(is, file);
			
			// The id the server returns replaces the requested one, so the share, email and
			// comment actions use the parsed item's id.
			if (returnedItemInfo != null)
				itemId = returnedItemInfo.Id;

			
		    nvkTextView t = (nvkTextView)activity.findViewById(R.id.item_details_title);
		    t.SetHtmlText(returnedItemInfo.Title);

		    nvkTextView t2 = (nvkTextView)activity.findViewById(R.id.item_details_per);
		    t2.setTextSize(0, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f)));
		    t2.SetHtmlText(returnedItemInfo.Id);

			viewpager = (ViewPager)activity.findViewById(R.id.item_details_viewpager);	
			viewpager.setAdapter(new ImageAdapter(returnedItemInfo.imageCount, returnedItemInfo.imageBigUrls));

		    // Remarks views
			ImageView img = (ImageView)activity.findViewById(R.id.item_details_rating_image);
			
			// The grade-0 rating image means there is no rating, so the rating image is hidden in
			// that case.
			img.setVisibility(returnedItemInfo.RatingImage.contains("product_grade0.png") ? View.GONE : View.VISIBLE);
			
			try {
				
				new ImageDownloader().DownloadImage(img, returnedItemInfo.RatingImage, false, true, 0, 0, true);
				
			} catch (Exception e) {}
			
			nvkTextView t3 = (nvkTextView)view.findViewById(R.id.item_details_rating_count);

			// A count of "0" hides the count view; any other value is shown in parentheses, for
			// example "(12)".
			if (Strings.NullToEmpty(returnedItemInfo.RatingCount).equals("0")) {
				t3.setVisibility(View.GONE);
			} else {
				t3.SetHtmlText("(" + returnedItemInfo.RatingCount + ")");
				t3.setVisibility(View.VISIBLE);
			}

		    // Previous Retail Price
			if (!returnedItemInfo.PriceOld.equals("")) {
				// The old price is shown only when it parses above zero, formatted to two decimals
				// in the default locale, for example 15 becomes "15.00" followed by the euro sign.
				nvkTextView t4 = (nvkTextView)activity.findViewById(R.id.item_details_price_old);
		    	t4.SetAutoSize(Metrics.TEXT_SIZE_TINY, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.5f : 1f)));
		    	
		    	float priceOld = Float.parseFloat(returnedItemInfo.PriceOld);
		    	if (priceOld > 0) {
		    		t4.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + String.format("%.2f", priceOld) + "\u20ac");
		    	}
			}

			// Price Display
			nvkTextView t5 = (nvkTextView)activity.findViewById(R.id.item_details_price);
			// Price rules: a price of zero or less, or an empty price, shows the sold-out text. A
			// positive price gets the retail-price label only when the old price is higher. For
			// example, Price "12.5" with PriceOld "15" shows the label and then "12.50" with the
			// euro sign, while with PriceOld "10" it shows only "12.50" with the euro sign.
			t5.SetAutoSize(Metrics.TEXT_SIZE_SMALL, (int)(Metrics.TEXT_SIZE_LARGE * (Metrics.isTablet ? 1.5f : 1f)));

			if (!returnedItemInfo.Price.equals("")) {

				float p = Float.parseFloat(returnedItemInfo.Price);
				
				if (p <= 0) {
					t5.SetHtmlText(getString(R.string.detailed_item_exhausted));
					t5.setTextSize(12);
					
					// A sold-out item also hides the VAT note and disables the basket icon and the
					// quantity field, so it cannot be added to the basket.
					activity.findViewById(R.id.item_details_fpa).setVisibility(View.GONE);
					activity.findViewById(R.id.item_details_basket_icon).setEnabled(false);
					activity.findViewById(R.id.item_details_quantity).setEnabled(false);
					
				} else {
					t5.SetHtmlText((!returnedItemInfo.PriceOld.equals("") && Float.parseFloat(returnedItemInfo.PriceOld) > p ? Strings.Get(R.string.product_retail_price_small_html) + " " : "") + String.format("%.2f", p) + "\u20ac");
				}
				
			} else {
				t5.SetHtmlText(getString(R.string.detailed_item_exhausted));
				t5.setTextSize(12);
			}


			
			// Current Discount
			nvkTextView t6 = (nvkTextView)activity.findViewById(R.id.item_details_discount);
			// The discount value replaces the "###" placeholder in the localised discount text.
			if (Strings.NullToEmpty(returnedItemInfo.Discount).equals("")) {
			    t6.setVisibility(View.GONE);
			} else {
				t6.setVisibility(View.VISIBLE);
			    t6.SetHtmlText(getString(R.string.detailed_item_dicount_value).replace("###", returnedItemInfo.Discount));
			}

			// Runs after the availability image has loaded. It re-measures about every 100 ms, up
			// to 10 times, and sets the pager height to the parent's measured height minus the
			// height of the group below it. For example, a parent of 1200 px with a group of 400
			// px gives a pager of 800 px. The graphics container is made visible on the first
			// pass.
			ImageDownloader imgDl = new ImageDownloader();
			imgDl.onFinishRunnable = new Runnable() {
				
				@Override
				public void run() {
					
					final int[] refreshCount = new int[]{ 0 };
					final ViewGroup g = (ViewGroup)view.findViewById(R.id.item_details_below_viewpager);

					g.postDelayed(new Runnable() {
						@Override
						public void run() {

							// The counter stops the self-reposting runnable: passes 1 to 10 do the
							// work, and the 11th returns without reposting.
							if (++refreshCount[0] > 10)
								return;
							
							try {

								viewpager.getLayoutParams().height = ((View) viewpager.getParent()).getMeasuredHeight() - g.getMeasuredHeight();
								viewpager.requestLayout();

								for (int i = 0; i < g.getChildCount(); i++)
									g.getChildAt(i).requestLayout();

								g.postDelayed(this, 100);
								
								view.findViewById(R.id.item_details_graphics_container).setVisibility(View.VISIBLE);
								
							} catch (Exception e) {}	            
						}
					}, 0);
				}
			};
			// Available Image
			imgDl.DownloadImage((ImageView)activity.findViewById(R.id.item_details_availability), returnedItemInfo.AvailabilityImage);

			// Warranty Banner
			activity.findViewById(R.id.item_details_warranty_bar).setVisibility(returnedItemInfo.WarrantyBanner ? View.VISIBLE : View.GONE);

			// Description
			final WebView webView = (WebView)activity.findViewById(R.id.item_details_decription);

			if (Metrics.isTablet)
				webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);

			webView.setWebViewClient(new WebViewClient() {

		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	
		        	try {
        				Intent i = UrlParser.ParseUrlString(url);
        				if (i != null)  startActivity(i);
	        		} catch (Exception e) { /* Avoid Exceptions on intents */  }
		            
		            return true;
		        }
		        
		    });

			// A null base URL with the HTML string as data renders the description offline, with
			// no page to load first.
			webView.loadDataWithBaseURL(null, returnedItemInfo.Description, "text/html", "utf-8", null);

			// Related Items
			int template_id = LayoutManager.getLayoutResource("Lists.list_item");

			// The related tab starts disabled and greyed out, and is enabled in black only when
			// the item has related items.
			final nvkTextView TextView_DescOrRel_showRelated = (nvkTextView)activity.findViewById(R.id.item_details_show_related);

			TextView_DescOrRel_showRelated.setEnabled(false);
			TextView_DescOrRel_showRelated.setTextColor(0xFF888888);

			if (returnedItemInfo.AlsoItems.size() != 0) {

				LinearLayout relatedList = ((LinearLayout)activity.findViewById(R.id.item_details_related_list));

				TextView_DescOrRel_showRelated.setEnabled(true);
				TextView_DescOrRel_showRelated.setTextColor(0xFF000000);

				// Each related item gets its own inflated list-item row. Its price is formatted to
				// two decimals, or shows the sold-out text when missing, and an empty old price
				// stays empty. The row's first image URL is used as the thumbnail.
				for (int i = 0; i < returnedItemInfo.AlsoItems.size(); i++) {

					LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					ViewGroup l = (ViewGroup)inflater.inflate(template_id, null);

					final ItemX alsoItem = returnedItemInfo.AlsoItems.get(i);

					if (alsoItem != null) {

						String price = "";

						if (alsoItem.Price != null && !alsoItem.Price.equals(""))
							price = String.format("%.2f", Float.parseFloat(alsoItem.Price)) + "\u20ac";
						else
							price = getString(R.string.detailed_item_exhausted);

						String priceOld = alsoItem.PriceOld;
						if (priceOld != null && !priceOld.equals(""))
							priceOld = String.format("%.2f", Float.parseFloat(priceOld)) + "\u20ac";
						else priceOld = "";

						LayoutManager.ApplyListItemLayout(l, alsoItem.imageUrls.get(0), alsoItem.Title, alsoItem.Category, null, alsoItem.Id, price, priceOld, null);

						// The supercode badge is shown only for supercode items. Tapping it opens
						// the item's supercode list link through UrlParser, and nothing happens
						// when that link is empty.
						l.findViewById(R.id.list_item_is_supercode).setVisibility(alsoItem.isSupercode ? View.VISIBLE : View.INVISIBLE);
						
						l.findViewById(R.id.list_item_is_supercode).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Media.ClickEffect(v);

								try {	
									if (!Strings.NullToEmpty(alsoItem.supercodeList).equals("")) {

										Intent i = UrlParser.ParseUrlString(alsoItem.supercodeList);
										
										if (i != null)
											startActivity(i);
										
									}
								} catch (Exception e) {ErrorHandler.PrintError(e);}
							}

						});
						
					}            	

					// Tapping a row opens another item screen with the same three argument keys
					// that onAttach reads.
					l.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							try {
								Bundle b = new Bundle();
								b.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + alsoItem.Id);
								b.putString("passedArgument", alsoItem.Id);
								b.putString("passedFragmentTitle", alsoItem.Title);

								ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b, alsoItem.Title);
							} catch (Exception e) { ErrorHandler.PrintError(e); }

						}

					});

					relatedList.addView(l);

				}

			}

			// Dynamic Combo (spinner)
			
			view.findViewById(R.id.item_details_combo_container).setVisibility(returnedItemInfo.comboList != null && returnedItemInfo.comboList.size() > 0 ? View.VISIBLE : View.GONE);
			
			// The combo container is shown only when the item has at least one variant, but the
			// title and text views are filled in either case.
			nvkTextView combo_title = (nvkTextView)view.findViewById(R.id.item_details_combo_title);
			combo_title.SetAutoSize((float)Metrics.TEXT_SIZE_SMALL / 4f, Metrics.TEXT_SIZE_MEDIUM);
			combo_title.SetHtmlText(returnedItemInfo.comboTitle);

			nvkTextView combo_text = (nvkTextView)view.findViewById(R.id.item_details_combo_text);
			combo_text.SetAutoSize((float)Metrics.TEXT_SIZE_SMALL / 4f, Metrics.TEXT_SIZE_MEDIUM);
			
			final nvkSpinner spinnerCombo = (nvkSpinner)view.findViewById(R.id.item_details_combo);
			ArrayList<SpinnerItem> items = new ArrayList<>();
			
			if (returnedItemInfo.comboList != null) {
				
				for (int i = 0; i < returnedItemInfo.comboList.size(); i++) {
					
					ItemX.ComboItem c = returnedItemInfo.comboList.get(i);
					// Unavailable variants are shown greyed out through an HTML font color. The
					// variant whose id matches the current item is marked selected, and its text
					// is copied into the visible combo text.
					SpinnerItem s = new SpinnerItem(Html.fromHtml(!c.isAvailable ? "<font color='#dcdcdc'>" + c.text + "</font>" : c.text), c.id, c.id.equals(returnedItemInfo.Id), c.isAvailable ? 0 : 1);
					
					items.add(s);
					
					if (s.isSelected)
						combo_text.setText(s.text);
					
				}
				
			}
			
			// Choosing a variant pops this screen off the back stack before opening the chosen
			// one, so switching variants replaces the screen rather than stacking another one.
			spinnerCombo.setItems(items, new nvkSpinner.nvkSpinnerListener() {
				
				@Override
				public void onItemsSelected(List<SpinnerItem> selectedItems) {

					try {

						ExtendedFragmentManager.PopBackStack();

						Bundle b = new Bundle();
						b.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + selectedItems.get(0).tag);
						b.putString("passedArgument", selectedItems.get(0).tag.toString());
						b.putString("passedFragmentTitle", "");

						ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b, "");

					} catch (Exception e) { ErrorHandler.PrintError(e); }
					
				}
			});
			
			// The whole combo row opens the spinner, not just the spinner itself.
			view.findViewById(R.id.item_details_combo_container).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					spinnerCombo.performClick();
				}
			});
			
			// User Ratings
			VisualizeUserComments(returnedItemInfo.UserRatingHeader, returnedItemInfo.userComments);


			
			// The breadcrumb prefers the title passed in the arguments; when that is empty (as it
			// is after a variant switch), it uses the parsed item title.
			Breadcrumbs.UpdateBreadcrumb(this.getTag(), Strings.NullToEmpty(thisFragmentTitle).equals("") ? returnedItemInfo.Title : thisFragmentTitle, this.getArguments());
			
			
			// Finalize
			
			
			view.findViewById(R.id.item_details_scroll).setVisibility(View.VISIBLE);

			// The dummy field takes focus after scrolling, so no input field pulls the scroll
			// position down.
			ScrollToTop();
			
			view.findViewById(R.id.item_details_dummy_edittext).requestFocus();
			
		} catch (Exception e) { ErrorHandler.PrintError(e); }

	}

	/**
	 * Same replace-not-stack navigation as the variant spinner, but the item id comes from the
	 * ExtendedSpinner selection's stringValue1.
	 */
	public void ExtendedSpinner_SelectionChanged(ExtendedSpinner spinner) {

		ExtendedFragmentManager.PopBackStack();
		
		Bundle b = new Bundle();
		b.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + spinner.SelectedItem.stringValue1);
		b.putString("passedArgument", spinner.SelectedItem.stringValue1);
		b.putString("passedFragmentTitle", "");

		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b, "");

	}

	/**
	 * Starts after 200 ms and repeats every 200 ms for as long as the scroll view is not at the
	 * top, so late layout passes that move the content are corrected. It stops as soon as scrollY
	 * reads 0.
	 */
	private void ScrollToTop() {

		try {

			view.postDelayed(new Runnable() {
				@Override
				public void run() {

					try {

						nvkScrollView s = ((nvkScrollView)view.findViewById(R.id.item_details_scroll));
						
						if (s.getScrollY() > 0) {
							
							s.fullScroll(View.FOCUS_UP);
							view.findViewById(R.id.item_details_dummy_edittext).requestFocus();
							
							s.postDelayed(this, 200);
							
						}
						
					} catch (Exception e) {}

				}
			}, 200);

		} catch (Exception e) {}

	}
	
	/**
	 * Appends comment rows to the ratings container and never clears it, so later pages add to the
	 * earlier ones. An empty list changes nothing, not even the header. The container is visible
	 * only when the header has non-blank text.
	 */
	private void VisualizeUserComments(String header, ArrayList<String> comments) {

		if (comments.size() > 0) {

			LinearLayout userRatingsList = (LinearLayout)activity.findViewById(R.id.item_details_user_rating_container);

			nvkTextView userRatingHeaderTextView = (nvkTextView)activity.findViewById(R.id.item_details_user_rating_header);
			
			if (header != null) {
			    userRatingHeaderTextView.SetHtmlText(header);
				userRatingsList.setVisibility(header.trim().length() > 0 ? View.VISIBLE : View.GONE);
			} else {
				userRatingsList.setVisibility(View.GONE);
			}
			
			// At most five comments are shown per call (indexes 0 to 4); with 7 comments, 5 rows
			// appear and the more-comments button is added below.
			for (int i = 0; i < comments.size() && i <= 4; i++) {

				nvkTextView t = new nvkTextView(activity);
				userRatingsList.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)t.getLayoutParams();
				
				l.setMargins(Metrics.DIPS_05, 0, Metrics.DIPS_05, Metrics.DIPS_05);
				t.setLayoutParams(l);
				
				
				t.SetHtmlText(comments.get(i));
				t.setPadding(Metrics.DIPS_06, Metrics.DIPS_06, Metrics.DIPS_06, Metrics.DIPS_06);
				t.setPadding(Metrics.DIPS_06, Metrics.DIPS_06, Metrics.DIPS_06, Metrics.DIPS_06);
						
				t.setBackgroundColor(Color.parseColor("#FAFAFA"));
			
			}

			// The more-comments button appears only when the list has more than five entries. Its
			// tap removes the button, increments the static page and fetches that page, and
			// ParseExtraComments then calls back into this method to append the new comments.
			if (comments.size() > 5) {

				Button b = new Button(activity);
				userRatingsList.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				b.setText(R.string.detailed_item_more_comments);
				b.setPadding(Metrics.DIPS_05, Metrics.DIPS_15, Metrics.DIPS_05, Metrics.DIPS_15);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						commentPage++;

						try {
							
							final String[] response = new String[1];
							
							Threads.RunOnBackground(
									() -> {
										response[0] = Remote.GetRemoteData(extraCommentsURL + "&p=" + String.valueOf(commentPage));
									},
									() -> {
										ParseExtraComments(response[0]);
									}
							);

							userRatingsList.removeView(view);

						} catch (Exception e) {}

					}

				});

			}
			
		}

	}
	
	/**
	 * Parses an extra comments page with the same item parser and appends its comments. A null
	 * file is passed because this page comes from the response string, not from the cache. The
	 * error marker or any parse failure leaves the list as it is.
	 */
	public void ParseExtraComments(String response) {
		
		try {	
			
			if (Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
				return;
	
			BufferedInputStream i = new BufferedInputStream(Remote.ConvertResponseToInputStream(response));
	
			ItemXParser parser = new ItemXParser();
		    ItemX extraItem = parser.returnItem(i, null);

		    VisualizeUserComments(extraItem.UserRatingHeader, extraItem.userComments);

		} catch (Exception e) { ErrorHandler.PrintError(e); }
		
	}

	// Rate Product
	public void RateProduct() {
		
		// The rating dialog gets a username only when it is a valid email address: first the
		// signed-in username, otherwise the "email" value saved in the "accountdata" preferences,
		// otherwise null.
		try {
			
			String username = null;
						
			if (ApplicationClass.Username != null && Strings.isValidEmail(ApplicationClass.Username))
				username = ApplicationClass.Username;

			if (username == null && !activity.getSharedPreferences("accountdata", 0).getString("email", "").equals("") && Strings.isValidEmail(activity.getSharedPreferences("accountdata", 0).getString("email", "")))
				username = activity.getSharedPreferences("accountdata", 0).getString("email", "");
			
			
			// After a rating is submitted, the cache file is deleted so its lastModified becomes
			// 0, and the reattach makes prepareXML download the item again with the updated
			// rating.
			new RatingDialog(returnedItemInfo.supercode, username, new Runnable() {
				public void run() {
					
					try { file.delete(); } catch (Exception e) {}
					try { ExtendedFragmentManager.ReattachFragment(ExtendedFragmentManager.currentFragment); } catch (Exception e) {}

				}
			}).show(ExtendedFragmentManager.fragmentManager, "rate");

		} catch (Exception e) { ErrorHandler.PrintError(e); }
		
	}
	
	// Send Email
	public void SendEmailToFriend() {

		// The sender's name comes from the "onoma" preference, and the email is chosen the same
		// way as in RateProduct, so either can stay null.
		try {
		
			String myName = null;
			String myEmail = null;
			
			if (!activity.getSharedPreferences("accountdata", 0).getString("onoma", "").equals("")) 
				myName = activity.getSharedPreferences("accountdata", 0).getString("onoma", "");
			
			if (ApplicationClass.Username != null && Strings.isValidEmail(ApplicationClass.Username))
				myEmail = ApplicationClass.Username;

			if (myEmail == null && !activity.getSharedPreferences("accountdata", 0).getString("email", "").equals("") && Strings.isValidEmail(activity.getSharedPreferences("accountdata", 0).getString("email", "")))
				myEmail = activity.getSharedPreferences("accountdata", 0).getString("email", "");
			
			// The email payload is "id:price", for example "1234:19.9"; when the price does not
			// parse, only the id is sent.
			String price = "";
			
			try {
				price = String.valueOf(Float.parseFloat(returnedItemInfo.Price));
			} catch (Exception e) {}
			
			SendEmailDialog d = new SendEmailDialog("itemx", itemId + (price.length() > 0 ? ":" + price : ""), myName, myEmail, null);
			
			d.show(ExtendedFragmentManager.fragmentManager, "send_email");

		} catch (Exception e) { ErrorHandler.PrintError(e); }
		
	}
	
	/**
	 * Opens the full-size image popup at the first image. Prev and next buttons step through the
	 * image list with a fade, and pinch-zoom and one-finger drag apply inside the frame. A counter
	 * array is shared by both buttons and the delayed loader.
	 */
	private void FixPopupBigImages() {

		try {

			final ViewGroup v = (ViewGroup)activity.findViewById(R.id.item_details_image_popup_layout);
			final ViewGroup frame = (ViewGroup)v.findViewById(R.id.item_details_image_popup_layout_frame);
			final ImageView img = (ImageView)v.findViewById(R.id.item_details_image_popup_image);
			final View prev = v.findViewById(R.id.item_details_image_popup_previous);
			final View next = v.findViewById(R.id.item_details_image_popup_next);
			
			final int[] currentImage = new int[]{ 0 };

	        final ScaleListener scaleListener = new ScaleListener(frame, img);
			final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(ApplicationClass.context, scaleListener);
			
			prev.setVisibility(View.GONE);
			// Prev starts hidden because the popup opens at index 0; next shows only when there is
			// more than one image.
			next.setVisibility(returnedItemInfo.imageBigUrls.size() > 1 ? View.VISIBLE : View.GONE);

			prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {

					try {

						// Stepping below zero puts the index back to 0 and does nothing else.
						if (--currentImage[0] < 0) { currentImage[0] = 0; return; }

						// With 3 images, index 0 shows only next, index 1 shows both, and index 2
						// shows only prev.
						prev.setVisibility(currentImage[0] > 0 ? View.VISIBLE : View.GONE);
						next.setVisibility(currentImage[0] >= returnedItemInfo.imageBigUrls.size() - 1 ? View.GONE : View.VISIBLE);

						// The new image is loaded only after the 300 ms fade-out ends. Then it
						// fades back in, and the zoom and drag offsets are reset so the new image
						// starts unscaled at the origin.
						Animation a = Animations.FadeOut(img, 300);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								try {

									new ImageDownloader().DownloadImage(img, returnedItemInfo.imageBigUrls.get(currentImage[0]), false);

									Animations.FadeIn(img, 300,300);
									
									scaleListener.ResetScale();
									
								} catch (Exception e) { ErrorHandler.PrintError(e); }
							}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationStart(Animation animation) {}
						});
						
					} catch (Exception e) { ErrorHandler.PrintError(e); }

				}
			});

			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {

					try {

						// Stepping past the last image clamps the index to the last one and does
						// nothing else.
						if (++currentImage[0] > returnedItemInfo.imageBigUrls.size() - 1) { currentImage[0] = returnedItemInfo.imageBigUrls.size() - 1; return; }

						prev.setVisibility(currentImage[0] > 0 ? View.VISIBLE : View.GONE);
						next.setVisibility(currentImage[0] >= returnedItemInfo.imageBigUrls.size() - 1 ? View.GONE : View.VISIBLE);

						Animation a = Animations.FadeOut(img, 300);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								try {

									new ImageDownloader().DownloadImage(img, returnedItemInfo.imageBigUrls.get(currentImage[0]), false);
									
									Animations.FadeIn(img, 300, 300);
									
									scaleListener.ResetScale();
									
								} catch (Exception e) { ErrorHandler.PrintError(e); }
							}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationStart(Animation animation) {}
						});

					} catch (Exception e) { ErrorHandler.PrintError(e); }
					
					
				}

			});

			
			
			// The 100 ms delay lets the popup frame get measured before the image is sized to fill
			// it.
			img.postDelayed(new Runnable() {
				@Override
				public void run() {

					try {
						
						img.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
						
						new ImageDownloader().DownloadImage(img, returnedItemInfo.imageBigUrls.get(currentImage[0]), false);
						
						img.getLayoutParams().width = frame.getMeasuredWidth();
						img.getLayoutParams().height = frame.getMeasuredHeight();
						
						img.requestLayout();
						
					} catch (Exception e) { ErrorHandler.PrintError(e); }

				}
			}, 100);

			
			
			// Pinch gestures go to the scale detector first. Dragging then moves the image through
			// its layout margins, measured from the previous touch point.
			frame.setOnTouchListener(new View.OnTouchListener() {

				int _xDelta;
				int _yDelta;

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					// These coordinates are relative to the frame, and the deltas hold the
					// previous point, so each move adds only the distance since the last event.
					int X = (int)event.getX();
					int Y = (int)event.getY();

					scaleGestureDetector.onTouchEvent(event);

					final int action = MotionEventCompat.getActionMasked(event);
					switch (action) {

						case MotionEvent.ACTION_DOWN : {

							_xDelta = X;
							_yDelta = Y;
							break;

						}

						case MotionEvent.ACTION_MOVE : {

							FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)img.getLayoutParams();
							layoutParams.leftMargin += X - _xDelta;
							layoutParams.topMargin += Y - _yDelta;

							// Margins are clamped between 0 and minus the size difference between
							// image and frame. For example, an image 1500 px wide in a 1000 px
							// frame can shift left by at most 500 px and never to the right.
							if (layoutParams.leftMargin > 0)
								layoutParams.leftMargin = 0;
							else if (layoutParams.leftMargin < -Math.abs(img.getMeasuredWidth() - frame.getMeasuredWidth()))
								layoutParams.leftMargin = -Math.abs(img.getMeasuredWidth() - frame.getMeasuredWidth());
							
							if (layoutParams.topMargin > 0)
								layoutParams.topMargin = 0;
							else if (layoutParams.topMargin < -Math.abs(img.getMeasuredHeight() - frame.getMeasuredHeight()))
								layoutParams.topMargin = -Math.abs(img.getMeasuredHeight() - frame.getMeasuredHeight());
							
							img.setLayoutParams(layoutParams);
							
							_xDelta = X;
							_yDelta = Y;
							break;

						}

					}
					// Returning true keeps receiving the move events of the gesture.
					return true;

					
				}
			});

			
			Views.setBackground(activity.findViewById(R.id.item_details_image_popup_close), null);

			v.setVisibility(View.VISIBLE);

		} catch (Exception e) { ErrorHandler.PrintError(e); }

	}
	
	/**
	 * Pinch zoom for the popup image: it keeps a scale factor and sizes the image as the
	 * container's measured size times that factor.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

	    private float scaleFactor = 1.f;
	    
	    private	View viewTarget;
	    private	View viewContainer;

		public ScaleListener(View viewContainer, View viewTarget) {
	    	this.viewContainer = viewContainer;
	    	this.viewTarget = viewTarget;
	    }
	    
	    /**
	     * Puts the scale back to 1 and the drag margins back to 0, so the image fits the container
	     * again.
	     */
	    public void ResetScale() {
	    	
	    	scaleFactor = 1.0f; 
	    	
	    	try {
	    		
	    		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)viewTarget.getLayoutParams();
	    		l.leftMargin = 0; l.topMargin = 0;
	    		viewTarget.setLayoutParams(l);
	    		
	    	} catch (Exception e) { ErrorHandler.PrintError(e); }

	    	RedrawImage();
	    
	    }
	    
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	
	    	// The factor compounds over a gesture and is clamped to the range 0.4 to 5. For
	    	// example, two steps of 1.2 give 1.44, and a 1000 px container then gives a 1440 px
	    	// wide image.
	    	try {
	    		
	    		scaleFactor *= detector.getScaleFactor();
	            scaleFactor = Math.max(0.4f, Math.min(scaleFactor, 5.0f));
	            RedrawImage();
	    		
	    	} catch (Exception e) { ErrorHandler.PrintError(e); }
	    	
	        return true;
	    
	    }

	    private void RedrawImage() {
	    	
	    	try {
	    
	    		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)viewTarget.getLayoutParams();
	    		l.width = (int)(viewContainer.getMeasuredWidth() * scaleFactor);
	    		l.height = (int)(viewContainer.getMeasuredHeight() * scaleFactor);
	    		viewTarget.setLayoutParams(l);
	    		
	    	} catch (Exception e) { ErrorHandler.PrintError(e); }

	    }
	    
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	    	// Returning true is needed for the detector to deliver onScale calls for this gesture.
	    	return true;
	    }

	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {	    	
	    }
	    
	}
	
	/**
	 * Pager adapter that builds one page per image. Each page is an image view that opens the
	 * popup when tapped, plus a row of position bullets when there is more than one URL.
	 */
	public class ImageAdapter extends PagerAdapter {

		   private int totalViews;
		   private ArrayList<String> urls;

		   public ImageAdapter(Integer imageCount, ArrayList<String> urls) {
			   this.totalViews = imageCount;
			   this.urls = urls;
		   }

		   @Override
		   public int getCount() {
		      // The page count comes from the parsed image count, while the URLs are read by
		      // position from the list.
		      return totalViews;
		   }

		   @Override
		      public Object instantiateItem(View collection, int position) {
			   
			   // A final copy of position lets the bullet loop mark the current page's bullet as
			   // on.
			   final int position2 = position;
			   
			   LinearLayout v = null;

			   int m = Metrics.DIPS_05;

			   try {

				   v = new LinearLayout(context);
				   v.setOrientation(LinearLayout.VERTICAL);
				   
				   nvkImageView iv = new nvkImageView(context);
				   // Height 0 with weight 1 makes the image take all the space the bullet row
				   // leaves.
				   v.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				   LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)iv.getLayoutParams();
				   l.weight = 1; 
				   l.bottomMargin = m;
				   iv.setLayoutParams(l);
				   
				   iv.AlowChangeBoundsOnMeasure = true;
				   iv.StretchInBoundsWithAspect = true;
				   
				   new ImageDownloader().DownloadImage(iv, urls.get(position), false);

				   iv.setOnClickListener(new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {
						   FixPopupBigImages();
					   }
				   });
				   
				   if (urls.size() > 1) {
					   
					   LinearLayout ll = new LinearLayout(context);
					   v.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					   
					   ll.setOrientation(LinearLayout.HORIZONTAL);
					   ll.setGravity(Gravity.CENTER_HORIZONTAL);

					   // One bullet per image, each twice the 5-dip spacing square. Only the
					   // bullet at this page's position uses the on drawable.
					   for (int i = 0; i < returnedItemInfo.imageCount; i++) {

						   nvkTextView t = new nvkTextView(context);
						   ll.addView(t);
						   LinearLayout.LayoutParams l2 = (LinearLayout.LayoutParams)t.getLayoutParams();
						   l2.height = l2.width = m * 2;
						   l2.gravity = Gravity.CENTER_HORIZONTAL;
						   l2.setMargins(m, m, m, 0);

						   t.setLayoutParams(l2);

						   t.setBackgroundResource(i == position2 ? R.drawable.itemdetails_bullet_on : R.drawable.itemdetails_bullet_off);

					   }
					   
				   }
				   
				   ((ViewPager)collection).addView(v,0);
				   
			   } catch (Exception e) { ErrorHandler.PrintError(e); }

			      return v;

			   }

		   @Override
		      public void destroyItem(View container, int position, Object object) {
			   
			   // Recycles the page's bitmaps before removing it, since pages are rebuilt with
			   // fresh downloads when they come back into range.
			   View v = (View)object;
			   
			   MemoryManagement.RecycleDrawables(v);
			   
		      ((ViewPager) container).removeView(v);
		   }

		   @Override
		   public boolean isViewFromObject(View view, Object object) {
		      // Pages are the views themselves, so object identity is enough here.
		      return view == object;
		   }
	}

	/**
	 * The description and related tabs share one area: the tab tapped shows its content, hides
	 * the other and is marked selected.
	 */
	public void ShowDescriptionOrRelated(View v) {
		try {
			final boolean showRelated = v.getId() == R.id.item_details_show_related;

			activity.findViewById(R.id.item_details_decription).setVisibility(showRelated ? View.GONE : View.VISIBLE);
			activity.findViewById(R.id.item_details_related_list).setVisibility(showRelated ? View.VISIBLE : View.GONE);

			activity.findViewById(R.id.item_details_show_desription).setSelected(!showRelated);
			activity.findViewById(R.id.item_details_show_related).setSelected(showRelated);
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	public void addItemToBasket(){
		try
		{
			// Add item to Basket.
			Context cx = context;
			// The price is parsed from the item, and the quantity from the text field. An empty or
			// non-numeric quantity makes parseInt throw, which lands in the catch and shows the
			// error toast instead of the added-to-basket toast.
			DBHelper db = new DBHelper(cx);		
			Float price = Float.parseFloat(returnedItemInfo.Price.toString());
			Integer quantity = Integer.parseInt(quantityBox.getText().toString());		
			db.addItemToOrder(returnedItemInfo.Id, returnedItemInfo.Title, price, quantity, returnedItemInfo.imageUrls.get(0), returnedItemInfo.Availability, 0);	
			Toast.makeText(context, R.string.detailed_item_added_to_basket , Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			Toast.makeText(context, R.string.detailed_item_basket_error, Toast.LENGTH_LONG).show();
		}
	}

	public void addItemToWishlist(){
		try
		{
			// A signed-in user with a stored password sends the email and password as request
			// parameters and downloads the result into the wishlist file. Otherwise, a login
			// dialog opens with this screen as its caller, unless one is already open.
			if(ApplicationClass.Username != null && ApplicationClass.Password != null) {
				String username = ApplicationClass.Username;
				String password = ApplicationClass.Password;
				final java.util.Map<String, String> params = new java.util.HashMap<>();
				params.put("email", username);
				params.put("password", password);
				pd = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				final boolean[] ret = new boolean[1];
				Threads.RunOnBackground(
					() -> {
						ret[0] = Remote.DownloadFile(preURL, new File(LocalFiles.FilesDirectory + "plus4u_wishlist.xml"), params);
					},
					() -> {
						parseXMLWishlist(ret[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
					}
				);
			} else {
				if (ExtendedFragmentManager.currentFragment != null && !LoginDialog.isDialogAlreadyOpened) {
					final LoginDialog login = new LoginDialog();
					LoginDialog.dialogCaller = this;
					login.show(ExtendedFragmentManager.fragmentManager, "dialog");
				}
			}

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Reads the wishlist response saved by addItemToWishlist and shows a toast with the outcome,
	 * including the wishlist total, which is shown as the "none" text when it is 0. The error
	 * marker shows only the error toast.
	 */
	public void parseXMLWishlist(String result) {

		if (result.equals("#!DOWNLOADER_ERROR!#")) {

			try {
				if (pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {}

			try {
				Toast.makeText(activity, activity.getResources().getString(R.string.wishlist_error_add_item), Toast.LENGTH_LONG).show();
			} catch (Exception e) {}

			return;
		}

		try {
			
			BufferedInputStream is1 = new BufferedInputStream(new FileInputStream(new File(LocalFiles.FilesDirectory + "plus4u_wishlist.xml")));
	
			WishlistParser parser = new WishlistParser();
	
			WishlistDataObject wishlistData = parser.parse(is1);
	
			if (pd.isShowing())
				pd.dismiss();
	
			// The status uses the added-item and total-items texts on success, and the add-error
			// text otherwise.
			String status = wishlistData.isResultOK ?
							getString(R.string.wishlist_item_added) + "\n" + getString(R.string.wishlist_item_total) +
							" " + (wishlistData.totalItems == 0 ? getString(R.string.wishlist_item_none) : String.valueOf(wishlistData.totalItems)) : getString(R.string.wishlist_error_add_item);
	
			Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
			
		} catch (Exception e) { ErrorHandler.PrintError(e); }

	}
	
	/**
	 * Lets the login dialog caller try the wishlist action again after signing in; if credentials
	 * are now stored, the request is sent.
	 */
	public void LoginSuccess() {
		addItemToWishlist();
	}
		
	/**
	 * Back key hook: it returns true, consuming the key, only when it closes a visible image
	 * popup; otherwise the caller handles back as usual.
	 */
	public boolean SendBackKey()
	{
		try {

			// Image Preview visible?
			View BigImage = this.view.findViewById(R.id.item_details_image_popup_layout);

			if (BigImage.getVisibility() == View.VISIBLE) {
				BigImage.setVisibility(View.GONE);
				return true;
			}

		} catch (Exception e) {}

		return false;
	}

	/**
	 * Caps the quantity field: any entered value above 100 is replaced with "99".
	 */
	private class CheckQ implements TextWatcher {

		@Override 
		public void afterTextChanged(Editable s) {

			// The replace call fires afterTextChanged again, but "99" passes the check, so the
			// watcher stops there.
			if (!s.toString().equals("")) {

				if (Integer.valueOf(Integer.parseInt(s.toString())) > 100)
					s.replace(0, s.length(), "99");
			}

		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}


	}

}
