/*
 * Builds the app's main screen from a cached XML file: a category grid, a banner pager that
 * advances on its own, and two horizontal icon bars. onCreateView inflates the layout and wires
 * the pager. onResume either reattaches the fragment after a pause, or downloads the file again
 * when it is older than 15 minutes, and then calls parseXML. parseXML fills the grid adapter and
 * the banners, shows any server message or web overlay, and posts the icon bar build and the grid
 * height fix. One static main-looper handler drives banner rotation through run_change_banner.
 * onPause stops that handler, clears the views and sets cameFromOnPaused.
 */
package gr.cyravio.plus4u.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkHorizontalScrollView;
import com.galneno.controls.views.nvkImageView;
import com.galneno.controls.views.nvkPagerBulletStrip;
import com.galneno.controls.views.nvkTextView;
import com.galneno.controls.views.nvkViewPager;
import com.eftimoff.viewpagertransformers.FlipHorizontalTransformer;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.MainScreenContents;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.MemoryManagement;
import gr.cyravio.plus4u.statics.SwipeMenu;
import gr.cyravio.plus4u.statics.UrlParser;
import gr.cyravio.plus4u.structures.Category;
import gr.cyravio.plus4u.structures.MainScreenBanner;
import gr.cyravio.plus4u.structures.MainScreenScrollItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * After MemoryCleanUp the view fields are null. Most view work below sits inside try/catch, so a
 * null reference after cleanup is swallowed or logged rather than thrown.
 */
public class MainScreen extends subFragment {

    private static final int SLIDE_PICTURE_WORKING_WIDTH = 680;
    private static final int SLIDE_PICTURE_ACTUAL_HEIGHT = 300;

    /**
     * Stays true until the first onPause. While it is true, onCreateView shows the activity's
     * white overlay and splash progress, and later creations hide them. Being static, it keeps its
     * value for the whole process, not per instance.
     */
    public static boolean FirstTimeRun = true;

    private FragmentActivity activity;
    private nvkGridView gridview;
    private View fragmentBaseLayout;
    public File fileMainScreenContents;
    /**
     * parseXML sets this to the same list object it passes to CategoryAdapter, so a grid position
     * is also a valid index here for onGridItemClick.
     */
    public static ArrayList<Category> categories;
    private CategoryAdapter categoryAdapter;
    private View view;
    private Dialog DownloaderProgressDialog;
    /**
     * onPause sets this and onCreateView and onResume clear it. It decides whether onResume
     * reattaches the fragment or loads the data.
     */
    private boolean cameFromOnPaused = false;

    /**
     * Static and bound to the main looper, so every instance shares it. Each
     * removeCallbacksAndMessages(null) drops every pending banner post, not only this fragment's.
     */
    private final static Handler handler_banner = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between automatic slides, also used as the pause after the user
     * touches the pager.
     */
    private final static long NEXT_SLIDE_DELAY = 5000L;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // parseIconBarScroll later uses this shared activity reference to create icon views and
        // start link activities.
        Application.current_activity = getActivity();
        cameFromOnPaused = false;
        activity = getActivity();
        view = inflater.inflate(LayoutManager.getLayoutResource("MainScreen"), container, false);
        fragmentBaseLayout = view;
        gridview = fragmentBaseLayout.findViewById(R.id.gridview_main);
        gridview.style = nvkGridView.STYLE.WRAP_CONTENTS;
        // The file name is appended with no separator, so LocalFiles.FilesDirectory must already
        // end with one.
        fileMainScreenContents = new File(LocalFiles.FilesDirectory + "mainscreen.xml");
        // The overlay and splash progress show only on the first creation in the process;
        // FirstTimeRun turns false in onPause.
        activity.findViewById(R.id.new_front_white_overlay).setVisibility(FirstTimeRun ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.new_front_splash_progress).setVisibility(!FirstTimeRun ? View.GONE : View.VISIBLE);
        // Nothing here has given the freshly inflated pager an adapter yet, so the rotation branch
        // in ManageViews normally does not fire; parseXML starts rotation once banners exist.
        ManageViews();
        return view;
    }

    /**
     * Frees bitmaps and child views, then nulls the view fields. Each stage has its own try, so a
     * failure in one, such as a missing bar layout, does not skip the later stages or the nulling.
     */
    private void MemoryCleanUp() {
        try {
            MemoryManagement.RecycleDrawables(fragmentBaseLayout);
        } catch (Exception e) {
        }
        try {
            LinearLayout ll_topBar = (LinearLayout) fragmentBaseLayout.findViewById(R.id.top_icon_bar_layout);
            for (int i = 0; i < ll_topBar.getChildCount(); i++) {
                try {
                    // Each bar child is expected to be a RelativeLayout whose first child is the
                    // icon. Children that fail these casts are skipped by the inner catch.
                    nvkImageView iv_icon = (nvkImageView) ((RelativeLayout) ll_topBar.getChildAt(i)).getChildAt(0);
                    if (iv_icon.getDrawable() != null) iv_icon.setImageBitmap(null);
                } catch (Exception e) {
                }
            }
            // Emptying the bar leaves parseIconBarScroll to rebuild it from nothing.
            ll_topBar.removeAllViews();
            LinearLayout ll_bottomBar = (LinearLayout) fragmentBaseLayout.findViewById(R.id.bottom_icon_bar_layout);
            for (int i = 0; i < ll_bottomBar.getChildCount(); i++) {
                try {
                    nvkImageView iv_icon = (nvkImageView) ((RelativeLayout) ll_bottomBar.getChildAt(i)).getChildAt(0);
                    if (iv_icon.getDrawable() != null) iv_icon.setImageBitmap(null);
                } catch (Exception e) {
                }
            }
            ll_bottomBar.removeAllViews();
        } catch (Exception ex) {
        }
        try {
            ((ViewGroup) view).removeAllViews();
        } catch (Exception e) {
        }
        // After this, any call that touches view, gridview or activity before onCreateView runs
        // again throws NullPointerException, which the callers' catch blocks absorb.
        activity = null;
        fragmentBaseLayout = null;
        gridview = null;
        view = null;
        fileMainScreenContents = null;
        categoryAdapter = null;
        try {
            // System.gc is only a request; the runtime may ignore it.
            System.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the views were torn down in MemoryCleanUp, so the fragment is handed back
        // to ExtendedFragmentManager instead of loading data into null views.
        if (cameFromOnPaused) {
            cameFromOnPaused = false;
            ExtendedFragmentManager.ReattachFragment(this);
        } else {
            try {
                // File.lastModified returns 0 for a missing file, so a file that was never
                // downloaded has an age equal to the current epoch time and always triggers a
                // download. The limit is 15*60*1000 = 900000 ms; a file 10 minutes old (600000 ms)
                // is parsed from cache.
                long fileAge = System.currentTimeMillis() - fileMainScreenContents.lastModified();
                if (fileAge > 15 * 60 * 1000) { // Passed 15 mins...
                    DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
                    // The one-element array lets the background lambda pass its result to the
                    // callback lambda, because lambdas can only capture effectively final locals.
                    final boolean[] downloadSucceeded = new boolean[1];
                    Threads.RunOnBackground(
                            /* Blocking Function */
                            () -> downloadSucceeded[0] =
                                    Remote.DownloadFile("https://www.catalog-host.example/android/catsx.php", fileMainScreenContents, Remote.GetDefaultNameValuePairs())
                            ,
                            /* Callback Function */
                            () -> XmlDownloaded(downloadSucceeded[0] ? "OK" : "#!DOWNLOADER_ERROR!#")
                    );
                } else {
                    // The cached file is fresh enough, so it is parsed without a progress dialog.
                    parseXML();
                }
            } catch (Exception ex) {
            }
        }
    }

    private void ManageViews() {
        try {
            // We get the ViewPager
            final nvkViewPager view_banners = view.findViewById(R.id.page_banners_pager);
            // Set banner layout height
            FixBannerHeight();
            // A nice transformation for changing banners
            view_banners.setPageTransformer(true, new FlipHorizontalTransformer());
            // How faster scrolling effect
            view_banners.SetScrollFactor(5.0);
            // Keeps one page on each side of the current banner alive, so swiping in either
            // direction finds a ready page.
            view_banners.setOffscreenPageLimit(1);
            // Restart the auto-change delay and keep the parent from intercepting the touch
            view_banners.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Clears the pending slide and schedules a new one, so after any touch the
                    // pager waits a full NEXT_SLIDE_DELAY before it advances on its own.
                    handler_banner.removeCallbacksAndMessages(null);
                    handler_banner.postDelayed(run_change_banner, NEXT_SLIDE_DELAY);
                    try {
                        // Stops the parent from taking over the gesture, so a horizontal swipe
                        // stays with the pager.
                        view_banners.getParent().requestDisallowInterceptTouchEvent(true);
                    } catch (Exception ex) {
                    }
                    // Pass this event for ViewPager process also
                    return false;
                }
            });
            // A listener for when user change (manually) the banners
            view_banners.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    try {
                        // Repeats the disallow request on every scroll step, so the parent keeps
                        // out for the whole drag.
                        view_banners.getParent().requestDisallowInterceptTouchEvent(true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageSelected(int i) {
                }
            });
            // If banners count > 0, start the banner change procedure on the banner handler
            if (view_banners.getAdapter() != null) {
                // An adapter with zero banners would make run_change_banner divide by zero, so
                // rotation starts only when at least one exists.
                if (view_banners.getAdapter().getCount() > 0) {
                    StartBannerChange();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    // Runnable for changing the current page of the banner ViewPager
    private final Runnable run_change_banner = new Runnable() {
        @Override
        public void run() {
            // Clear the messages on handler_banner
            handler_banner.removeCallbacksAndMessages(null);
            try {
                // Reads the fragment's view field. Once MemoryCleanUp has nulled it, the
                // NullPointerException is caught and logged, and because no repost happens the
                // rotation loop stops.
                final nvkViewPager view_banners = view.findViewById(R.id.page_banners_pager);
                if (view_banners == null) return;
                if (view_banners.getAdapter() == null) return;
                // Get the current item
                int currentItem = view_banners.getCurrentItem();
                // Get the items count
                int pagerAdapterCount = view_banners.getAdapter().getCount();
                // Calculate the next slide position (obvious), treat roof case, slide
                int nextSlidePosition = (1 + currentItem) % pagerAdapterCount;
                // Passing true animates the move, so the FlipHorizontalTransformer set in
                // ManageViews applies.
                view_banners.setCurrentItem(nextSlidePosition, true);
                // Set a handler to change the slide in 5 seconds
                handler_banner.postDelayed(run_change_banner, NEXT_SLIDE_DELAY);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    };

    private void FixBannerHeight() {
        if (view == null) return;
        // Portrait (height greater than width) gets 33% of the screen height and landscape gets
        // 60%. Example: a 1920 px tall portrait screen gives (int)(1920 * 0.33f) = 633 px.
        double percent = Metrics.screenHeight > Metrics.screenWidth ? 0.33 : 0.60;
        int height = (int) ((float) Metrics.screenHeight * (float) percent);
        try {
            View view_banners_container = view.findViewById(R.id.banners);
            // The container and the pager get the same height, so the pager fills the banner area
            // exactly.
            Views.setHeight(view_banners_container, height);
        } catch (Exception ex) {
        }
        try {
            View view_banners = view.findViewById(R.id.page_banners_pager);
            Views.setHeight(view_banners, height);
        } catch (Exception ex) {
        }
    }

    /**
     * Safe to call more than once: it clears pending posts first, so only one rotation chain runs
     * at a time.
     */
    private void StartBannerChange() {
        if (view == null) return;
        try {
            // Clear the handlers on handler_banner
            handler_banner.removeCallbacksAndMessages(null);
            // First we get the ViewPager
            final nvkViewPager view_banners = view.findViewById(R.id.page_banners_pager);
            // Post the slide change runnable
            handler_banner.post(run_change_banner);
            // Get the page bullets view
            final nvkPagerBulletStrip view_pagerbullets = view.findViewById(R.id.page_banners_bullets);
            // Set it
            view_pagerbullets.setStrokeWidth(Metrics.DIPS_02);
            view_pagerbullets.setRadius(Metrics.DIPS_04);
            // Binds the bullet strip to the pager starting from page 0, so it tracks page changes.
            view_pagerbullets.setViewPager(view_banners, 0);
            view_pagerbullets.setCentered(false);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Callback from the background download. On the error sentinel it closes the progress dialog
     * and finishes the activity instead of showing a screen without contents.
     */
    public void XmlDownloaded(String response) {
        if (response.equals("#!DOWNLOADER_ERROR!#")) {
            try {
                // The dialog may be null if onResume failed before creating it; the catch covers
                // that.
                DownloaderProgressDialog.dismiss();
            } catch (Exception e) {
            }
            if (getActivity() != null) getActivity().finish();
            return;
        }
        // The dialog stays up while parseXML builds the screen and is dismissed afterward.
        parseXML();
        try {
            DownloaderProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the shared banner handler, so run_change_banner does not fire against views
            // MemoryCleanUp is about to release.
            handler_banner.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
        }
        MemoryCleanUp();
        // The next onResume will then reattach instead of parsing, and any later onCreateView
        // hides the splash because FirstTimeRun is false.
        cameFromOnPaused = true;
        FirstTimeRun = false;
        if (categoryAdapter != null) {
            if (gridview != null) gridview.setAdapter(null);
            categoryAdapter.categoryItems.clear();
        }
        System.gc();
    }

    /**
     * Reads the cached XML and drives the whole screen from it. The file must exist and the view
     * fields must be set, or the outer catch logs and reports the error.
     */
    public void parseXML() {

        try {
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(fileMainScreenContents));
            // A null result means the file could not be used.
            final MainScreenContents mainscreenContents = new MainScreenContents().parse(input);
            if (mainscreenContents == null) {
                try {
                    // Deleting the file makes lastModified return 0 on the next start, so a fresh
                    // copy is downloaded.
                    fileMainScreenContents.delete();
                    activity.finish();
                } catch (Exception ex) {
                }
                return;
            }
            // ********************************************************************************************************************************

            categories = mainscreenContents.categories;
            // Push categories are kept in GlobalStorage for use outside this fragment.
            GlobalStorage.pushCategories = mainscreenContents.pushCategories;

            // The adapter wraps the same list as categories, so grid positions line up with
            // onGridItemClick's lookups.
            categoryAdapter = new CategoryAdapter(
                    ApplicationClass.context,
                    LayoutManager.getLayoutResource("MainScreen.gridtile"),
                    categories);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onGridItemClick((GridView) parent, v, position, id);
                }
            });
            gridview.setAdapter(categoryAdapter);
            // The bottom shadow is shown here; parseIconBarScroll later matches it to the bottom
            // bar's visibility.
            view.findViewById(R.id.shadow_over_bottom_bar).setVisibility(View.VISIBLE);

            // ********************************************************************************************************************************
            final nvkViewPager view_banners = view.findViewById(R.id.page_banners_pager);
            // The adapter is set even when there are no banners; getCount then returns 0 and the
            // pager is hidden below.
            view_banners.setAdapter(new BannersAdapter(mainscreenContents.banners));
            // Rotation starts only when there is at least one banner, which keeps the modulo in
            // run_change_banner away from zero.
            if (mainscreenContents.banners.size() > 0) StartBannerChange();
            view_banners.setVisibility(mainscreenContents.banners.size() > 0 ? View.VISIBLE : View.GONE);
            // ********************************************************************************************************************************
            if (!Strings.isEmptyOrNull(mainscreenContents.serverMessage)) {
                // With requireUpdate the dialog cannot be cancelled and its only button leaves the
                // app. Without it the message is only a toast.
                if (mainscreenContents.requireUpdate) {
                    // Create an alert dialog saying to user to update the app from Play store
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(mainscreenContents.serverMessage)
                            .setPositiveButton(activity.getString(R.string.scheme_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        // Opens the app's store page through ACTION_VIEW. A
                                        // failure, such as no handler, is ignored, and the app
                                        // still exits.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://play.google.com/store/apps/details?id=gr.cyravio.plus4u")));
                                    } catch (Exception ex) {
                                    }
                                    try {
                                        // Deleting the cache makes the next launch download the
                                        // contents again instead of reusing this file.
                                        fileMainScreenContents.delete();
                                    } catch (Exception ex) {
                                    }
                                    ApplicationClass.ExitApplication();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    Toast.makeText(activity, mainscreenContents.serverMessage, Toast.LENGTH_LONG).show();
                }
            }
            // ********************************************************************************************************************************
            if (SwipeMenu.WebOverlayFrame.isVisible == false && activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("version_news_" + Application.VERSION_INT, 0) == 0) {
                SwipeMenu.ShowWebOverlay("https://www.catalog-host.example/android/app_version_news.php?" + Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs()), true);
            } else if (SwipeMenu.WebOverlayFrame.isVisible == false) {
                if (!mainscreenContents.webOverlayUrl.equals("")) {
                    if (!SwipeMenu.WebOverlayFrame.Appeared) {
                        SwipeMenu.ShowWebOverlay(mainscreenContents.webOverlayUrl, false);
                    }
                }
            }
            // ********************************************************************************************************************************
            view.post(new Runnable() {
                @Override
                public void run() {
                    parseIconBarScroll(mainscreenContents.horizontalScrollItems, mainscreenContents.newsletterId);
                    FixGridHeight();
                }
            });
            // ********************************************************************************************************************************
        } catch (Exception ex) {
            // Failures are both logged locally and sent on through ErrorHandler.PostError.
            ErrorHandler.PrintError(ex);
            ErrorHandler.PostError(ex);
        }
    }

    /**
     * Builds one grid tile per Category. Its fields read the fragment's activity and resources
     * when it is created, so it must be built while the fragment is attached.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {

        private String resourcesPackageName = getActivity().getPackageName();
        private Resources resources = getResources();
        /**
         * Holds the same list the adapter was built with, which is also the fragment's static
         * categories list.
         */
        private ArrayList<Category> categoryItems;

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> items) {
            super(context, textViewResourceId, items);
            this.categoryItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh tile from the layout named by LayoutManager, and a tile
            // is returned even if filling it fails.
            v = vi.inflate(LayoutManager.getLayoutResource("MainScreen.gridtile"), null);
            try {
                Category category = categoryItems.get(position);

                nvkTextView categorySubTitle = v.findViewById(R.id.griditem_subtitle);
                categorySubTitle.SetHtmlText(category.catName);

                int resId = 0;
                try {
                    // Drawables are looked up by name. Example: icon "12" looks for drawable
                    // "cat12", and the base below looks for "cat12base". getIdentifier returns 0
                    // when no such drawable exists.
                    resId = resources.getIdentifier("cat" + category.icon, "drawable", resourcesPackageName);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
                int baseResId = 0;
                try {
                    baseResId = resources.getIdentifier("cat" + category.icon + "base", "drawable", resourcesPackageName);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }

                ImageView categoryImage = (ImageView) v.findViewById(R.id.griditem_image);
                // Image priority: the bundled "cat" drawable, then subCatImg downloaded from the
                // network, then the app icon.
                if (resId != 0)
                    categoryImage.setImageResource(resId);
                else if (!Strings.isEmptyOrNull(category.subCatImg)) {
                    new ImageDownloader().DownloadImage(categoryImage, category.subCatImg);
                } else categoryImage.setImageResource(R.drawable.appicon);

                // Passing 0 clears any background, so a tile without a base drawable has none.
                if (baseResId != 0)
                    categoryImage.setBackgroundResource(baseResId);
                else categoryImage.setBackgroundResource(0);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            return v;
        }
    }

    /**
     * Picks between two grid layouts depending on whether the grid's content fills the space left
     * on screen.
     */
    private void FixGridHeight() {

        // Just if contents are not enough to fill the screen...
        // Let the grid fill the remaining space,
        // otherwise keep the wrap_contents style within the scroll view
        try {
            // The window content root is measured across the whole activity, including the header
            // bar that is subtracted below.
            View viewRoot = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            // Fetches gridview from view again, since MemoryCleanUp may have nulled the field.
            gridview = view.findViewById(R.id.gridview_main);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridview.getLayoutParams();

            // Space left = content root minus the header bar (portrait only) minus both icon bars.
            // Example: root 1800, header 150 and bars of 200 each leave 1250. A grid 900 tall is
            // shorter, so it switches to NORMAL with weight 1 to fill that space.
            if (gridview.getMeasuredHeight() < (viewRoot.getMeasuredHeight()
                    - (Metrics.isPortrait ? activity.findViewById(R.id.header_bar).getMeasuredHeight() : 0)
                    - view.findViewById(R.id.top_icon_bar).getMeasuredHeight()
                    - view.findViewById(R.id.bottom_icon_bar).getMeasuredHeight())) {

                // NORMAL plus weight 1 lets the grid stretch into the leftover space in its
                // LinearLayout parent.
                gridview.style = nvkGridView.STYLE.NORMAL;
                params.weight = 1;

                gridview.setLayoutParams(params);
            } else {

                // The grid is taller than the space left, so the scroll view keeps its natural
                // content height and the grid stays WRAP_CONTENTS to scroll with it.
                final ScrollView sv = view.findViewById(R.id.sv);
                sv.setFillViewport(false);
                gridview.style = nvkGridView.STYLE.WRAP_CONTENTS;
                view.findViewById(R.id.sv).requestLayout();
            }
        } catch (Exception e) {
        }


    }

    /**
     * Opens the sub-category fragment for the tapped tile. The position indexes categories, which
     * matches the adapter's list.
     */
    public void onGridItemClick(GridView parent, View v, int position, long id) {

        try {
            Category item = categories.get(position);
            // *******************************
            Bundle bundle = new Bundle();
            // The bundle carries the sub-category URL built from the category id, the id itself,
            // and the title; the title is also passed to ShowFragment.
            bundle.putString("passedPreURL", "https://www.catalog-host.example/android/subcatsx.php?cat=" + item.cat);
            bundle.putString("passedArgument", item.cat); // the category id
            bundle.putString("passedFragmentTitle", item.catName);

            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SUBCATEGORY, bundle, item.catName);
            // ******************************
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Rebuilds both icon bars from scratch: the first pass counts items per bar, the second
     * creates a container and icon for each. It needs a measured fragmentBaseLayout width, which
     * is why parseXML posts it.
     */
    public void parseIconBarScroll(final ArrayList<MainScreenScrollItem> horizontalScrollItems, String newsletterId) {
        try {
            // Re-reads the activity, since MemoryCleanUp may have nulled the field.
            activity = getActivity();
            boolean isNewsletterNew;
            // The newsletter counts as new whenever the stored "newsletter_id" preference differs
            // from the id the server sent.
            isNewsletterNew = !activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("newsletter_id", "").equals(newsletterId);

            // Modifying the top and bottom bars of icons
            int TopBarItemsCount = 0;
            // Items with Bar 0 go to the top bar; any other value counts as the bottom bar.
            int BottomBarItemsCount = 0;
            final LinearLayout ll_topIconBar = fragmentBaseLayout.findViewById(R.id.top_icon_bar_layout);
            final LinearLayout ll_bottomIconBar = fragmentBaseLayout.findViewById(R.id.bottom_icon_bar_layout);
            ll_topIconBar.removeAllViews();
            ll_bottomIconBar.removeAllViews();
            int TbarTopMargin = Metrics.DIPS_03;
            int TbarBottomMargin = Metrics.DIPS_03;
            // TbarLeftMargin serves the top bar and TbarRightMargin the bottom bar; each starts at
            // the default gap and may be widened below.
            int TbarLeftMargin = Metrics.DIPS_15;
            int TbarRightMargin = Metrics.DIPS_15;
            // Each icon is a square 15% of the smaller screen dimension; for example a 1080 px
            // width gives 162 px.
            final int size = (int) ((float) Metrics.screenMinDimension * 0.15f);
            for (int i = 0; i < horizontalScrollItems.size(); i++) {
                final MainScreenScrollItem curItem = horizontalScrollItems.get(i);
                if (curItem.Bar == 0) TopBarItemsCount++;
                else BottomBarItemsCount++;
            }
            // When all icons plus default gaps fit, the gaps are spread evenly: (width -
            // n*size)/(n+1). Example: width 1080, size 162, 4 icons and a 45 px default need 873,
            // which fits, so the gap becomes (1080 - 648)/5 = 86. Otherwise the default gap stays
            // and the bar scrolls.
            if ((TbarLeftMargin + size) * TopBarItemsCount + TbarLeftMargin <= fragmentBaseLayout.getMeasuredWidth())
                TbarLeftMargin = (fragmentBaseLayout.getMeasuredWidth() - TopBarItemsCount * size) / (TopBarItemsCount + 1);
            if ((TbarRightMargin + size) * BottomBarItemsCount + TbarRightMargin <= fragmentBaseLayout.getMeasuredWidth())
                TbarRightMargin = (fragmentBaseLayout.getMeasuredWidth() - BottomBarItemsCount * size) / (BottomBarItemsCount + 1);
            int TopBarItemsShown = 0;
            int BottomBarItemsShown = 0;
            for (int i = 0; i < horizontalScrollItems.size(); i++) {
                final MainScreenScrollItem curItem = horizontalScrollItems.get(i);
                final int margin = curItem.Bar == 0 ? TbarLeftMargin : TbarRightMargin;
                // Running counts per bar, compared with the totals below to find the last item in
                // each bar.
                if (curItem.Bar == 0) TopBarItemsShown++;
                else BottomBarItemsShown++;
                RelativeLayout rl_container = new RelativeLayout(Application.current_activity);
                if (curItem.Bar == 0) ll_topIconBar.addView(rl_container);
                else ll_bottomIconBar.addView(rl_container);
                // addView attached default LinearLayout.LayoutParams from the parent bar, so this
                // cast holds and the params can be edited in place.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_container.getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = 0;
                params.weight = 1;
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                // Top-bar items get an extra DIPS_03 above them.
                int top = TbarTopMargin + (curItem.Bar == 0 ? Metrics.DIPS_03 : 0);
                int bottom = TbarBottomMargin;
                int left = margin;
                // Only the last item in its bar gets a right margin, so n items produce n+1 gaps,
                // matching the spacing formula above.
                int right = curItem.Bar == 0 /* TOP */ && TopBarItemsShown == TopBarItemsCount ? margin : (curItem.Bar == 1 /* BOTTOM */ && BottomBarItemsShown == BottomBarItemsCount ? margin : 0);
                params.setMargins(left, top, right, bottom);
                rl_container.setLayoutParams(params);
                rl_container.setGravity(Gravity.CENTER);
                final ImageView iv_icon = new ImageView(Application.current_activity);
                rl_container.addView(iv_icon);
                // As with the container, addView gave the icon RelativeLayout.LayoutParams, so the
                // cast holds.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) iv_icon.getLayoutParams();
                rlp.height = size;
                rlp.width = size;
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                iv_icon.setLayoutParams(rlp);
                iv_icon.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageDownloader id = new ImageDownloader();
                // Reapplies the same square size once the download finishes.
                id.onFinishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rlp.height = size;
                        rlp.width = size;
                        iv_icon.setLayoutParams(rlp);
                    }
                };
                // Phones in portrait use ImageUrl; tablets and landscape use LandscapeImageURL.
                id.DownloadImage(iv_icon, ((Metrics.isPortrait && !Metrics.isTablet) ? curItem.ImageUrl : curItem.LandscapeImageURL));
                iv_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Click handling in order: the contact scheme opens the company page in
                        // WebViewScreen; a link to one delivery domain launches that app if
                        // installed; other http links open in WebViewScreen unless ExternalBrowser
                        // is set; anything else goes to an ACTION_VIEW intent.
                        if (curItem.LinkUrl.toLowerCase().equalsIgnoreCase("plus4ugr://contact")) {
                            WebViewScreen.Show("https://www.catalog-host.example/android/company");
                            return;
                        }
                        if (curItem.LinkUrl.toLowerCase().contains("e-food.gr")) {
                            try {
                                PackageManager pm = ApplicationClass.context.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage("com.venturegeeks.efood");
                                // getLaunchIntentForPackage returns null when the app is not
                                // installed, and the link then falls through to normal handling.
                                if (intent != null) {
                                    startActivity(intent);
                                    // Send to remote e-food.gr handler
                                    Threads.RunOnBackground(() -> Remote.GetRemoteData(curItem.LinkUrl));
                                    // Exit from here
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (curItem.LinkUrl.toLowerCase().startsWith("http") && !curItem.ExternalBrowser) {
                            // Show the link within the webviewscreen
                            // ********************************************************************************************************************************
                            WebViewScreen.Show(curItem.LinkUrl);
                            // ********************************************************************************************************************************
                        } else {
                            // A non-http link, or one flagged ExternalBrowser, goes to whatever
                            // activity handles the URI. If none exists, handleIntentNotFound deals
                            // with it.
                            try { // Then the url will open with other application...
                                final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(curItem.LinkUrl));
                                Application.current_activity.startActivity(in);
                            } catch (Exception ex) {
                                ExtendedFragmentManager.handleIntentNotFound();
                            }
                        }
                    }
                });
                // A newsletter icon gets the "new" ribbon only when the server's newsletter id
                // differs from the stored one.
                if (curItem.LinkUrl.contains("plus4ugr://newsletter")) {
                    if (isNewsletterNew) {
                        try {
                            // The cached newsletter file is deleted, so the new issue is fetched
                            // instead of the old copy.
                            new File(LocalFiles.CacheDirectory + "plus4u_newsletter.xml").delete();
                        } catch (Exception ex) {
                        }
                        // New ribbon
                        ImageView iv_newRibbon = new ImageView(Application.current_activity);
                        rl_container.addView(iv_newRibbon);
                        iv_newRibbon.setImageResource(R.drawable.new_ribbon);
                    }
                }
                // ********************************************************************************************************************************
            }

            // Both scroll views are set up after their items are added, so the dummy views are
            // created around the final contents.
            nvkHorizontalScrollView top_sv = (nvkHorizontalScrollView) fragmentBaseLayout.findViewById(R.id.top_icon_bar);
            top_sv.canOverScroll = true;
            top_sv.centerContents = true;
            top_sv.CreateOverScrolledDummyViews();

            nvkHorizontalScrollView bottom_sv = (nvkHorizontalScrollView) fragmentBaseLayout.findViewById(R.id.bottom_icon_bar);
            bottom_sv.canOverScroll = true;
            bottom_sv.centerContents = true;
            bottom_sv.CreateOverScrolledDummyViews();

            // A bar with no items is hidden; the bottom shadow then follows the bottom bar's
            // visibility.
            fragmentBaseLayout.findViewById(R.id.top_icon_bar).setVisibility(TopBarItemsShown > 0 ? View.VISIBLE : View.GONE);
            fragmentBaseLayout.findViewById(R.id.bottom_icon_bar).setVisibility(BottomBarItemsShown > 0 ? View.VISIBLE : View.GONE);
            fragmentBaseLayout.findViewById(R.id.shadow_over_bottom_bar).setVisibility(view.findViewById(R.id.bottom_icon_bar).getVisibility());

            ((NewMain) activity).FadeOutProgress(false);

        } catch (Exception ex) {
        }
    }

    /**
     * Returns true when back was used up closing the web overlay; false leaves back handling to
     * the caller.
     */
    public boolean SendBackKey() {
        if (SwipeMenu.WebOverlayFrame.isVisible) {
            SwipeMenu.CloseWebOverlay();
            return true;
        }
        return false;
    }

    /**
     * Pager adapter that shows one page per MainScreenBanner, each with a spinning loader until
     * its image downloads.
     */
    public class BannersAdapter extends PagerAdapter {

        private ArrayList<MainScreenBanner> banners;
        private LayoutInflater layout_inflater;

        public BannersAdapter(final ArrayList<MainScreenBanner> banners) {
            this.banners = banners;
            // getContext must return the attached context here, so the adapter is created only
            // while the fragment is attached, as parseXML does.
            layout_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as no banners, so the pager shows nothing and rotation is not
            // started.
            return banners == null ? 0 : banners.size();
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void destroyItem(ViewGroup viewPager, int i, Object obj) {
            destroyItemPagerAdapter(viewPager, obj);
        }

        /**
         * The older View-based overload goes to the same helper, so either path removes the page.
         */
        @Override
        public void destroyItem(View viewPager, int i, Object obj) {
            destroyItemPagerAdapter(viewPager, obj);
        }

        /**
         * obj is the ViewGroup that instantiateItem returned. Its children are cleared first, then
         * it is removed from the pager.
         */
        private void destroyItemPagerAdapter(View viewPager, Object obj) {
            try {
                // Clear the view
                ((ViewGroup) obj).removeAllViews();
                // Remove the view
                ((ViewPager) viewPager).removeView((View) obj);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            try {
                System.gc();
            } catch (Exception ex) {
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {

            // pos comes from the pager and stays below getCount, so it indexes banners directly.
            final MainScreenBanner banner = banners.get(pos);
            try {
                // Inflate the layout
                ViewGroup view_banner = (ViewGroup) layout_inflater.inflate(R.layout.mainscreen_banner_item, container, false);
                // Find the item views
                final ImageView view_loading = view_banner.findViewById(R.id.banner_loading);
                // The loader and the image sit in the same inflated layout; the callback hides the
                // loader once the image is ready.
                final ImageView view_image = view_banner.findViewById(R.id.banner_image);
                // Start loading animation
                Animations.RotateInfinitely(view_loading, 1000);
                // Download the banner
                ImageDownloader downloader = new ImageDownloader();
                // Set on finish listener
                downloader.DownloadImage(view_image, banner.image, new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Stop loading animation
                            view_loading.clearAnimation();
                            // Hide loading animation
                            view_loading.setVisibility(View.GONE);
                            // Start image fade in
                            Animations.FadeIn(view_image, 400);
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                });
                // Set the onclick listener to start appropriate activity from the banner link
                view_banner.setOnClickListener(ocl_banner);
                // Add the view
                container.addView(view_banner);
                return view_banner;
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            // A page that failed to build returns null instead of a view.
            return null;
        }

        // On click listener for the banners
        private final View.OnClickListener ocl_banner = new View.OnClickListener() {

            // Clicks with no link, or a link UrlParser cannot turn into an intent, do nothing.
            @Override
            public void onClick(View v) {

                // Get the current banner at visible position

                if (v == null) return;
                try {
                    // Get the current banner
                    final MainScreenBanner curBanner = banners.get(((ViewPager) view.findViewById(R.id.page_banners_pager)).getCurrentItem());
                    if (curBanner == null) return;
                    if (Strings.isEmptyOrNull(curBanner.link)) return;
                    // Parse the link url to get the intent to start
                    Intent i = UrlParser.ParseUrlString(curBanner.link);
                    if (i != null) getContext().startActivity(i);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }
        };

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page is keyed by its own view object, which instantiateItem returns.
            return (v == obj);
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to restore; pages are rebuilt
            // from banners.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }
    }

}
