package gr.cyravio.plus4u.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galneno.controls.activities.ActionBarActivity;
import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.fragments.Basket;
import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.NetworkUnavailable;
import gr.cyravio.plus4u.fragments.OrdersScreen;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.fragments.ShowcaseScreen;
import gr.cyravio.plus4u.fragments.SpecialScreen;
import gr.cyravio.plus4u.fragments.WishlistFragment;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.services.MyFirebaseMessagingService;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.MemoryManagement;
import gr.cyravio.plus4u.statics.SwipeMenu;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.io.IOException;

/**
 * Other code reaches the activity through the statics staticThis, PendingIntent and FirstRun, so
 * their values outlive any single instance while the process lives.
 */
@SuppressWarnings("All")
public class NewMain extends ActionBarActivity {

    public static final boolean FIREBASE_DEBUG = false;

    /**
     * Counts consecutive layout-runnable passes that find Metrics not yet initialised; it is
     * static, so onCreate resets it on a first run.
     */
    private static int metricsErrorRetries = 0;

    /**
     * True until the first onResume and set back to true in onPause when the activity is
     * finishing, so a relaunch in the same process repeats the first-run steps (orientation lock,
     * list order, auto-login, token upload).
     */
    private static boolean FirstRun = true;
    /**
     * Time of the last back press that showed the exit toast; onBackPressed compares against it to
     * detect a second press within 2000 ms.
     */
    private long lastBackPressTime = 0;

    /**
     * Set in onCreate and onResume to the latest instance; RemoteFinish finishes whichever
     * instance it holds.
     */
    public static Activity staticThis;

    ImageButton basketButton, filterButton;

    nvkTextView basketBadge;

    /**
     * Consumed once by runnableGetLayoutMetrics, which shows the matching fragment and then clears
     * it; onNewIntent clears it too, because a new intent is handled at once.
     */
    public static Intent PendingIntent; // intent with data, shown once the layout is ready


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewMain.staticThis = this;

        // The status bar is coloured and display metrics are read before setContentView, so the
        // layout resource chosen by LayoutManager can rely on them.
        Colors.ColorStatusBar(this, Colors.Get(R.color.app_primary_color));

        new ExtendedFragmentManager(this);

        Metrics.getDisplayMetrics();

        setContentView(LayoutManager.getLayoutResource("NewMain"));

        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        Application.ActivityLoaded(this);

        // Only the first onCreate in a run applies the stored orientation lock and list order; a
        // recreation after rotation keeps whatever is already set.
        if (FirstRun) {
            metricsErrorRetries = 0;
            final int screen_lock_state = getSharedPreferences("preferences_data", MODE_PRIVATE).getInt("ScreenLockState", 0);

            // Stored ScreenLockState 0 follows the sensor, 1 locks portrait, 2 locks landscape;
            // any other value leaves the requested orientation unchanged.
            if (screen_lock_state == 0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            else if (screen_lock_state == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (screen_lock_state == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            ItemsListScreen.ListOrder = getSharedPreferences("preferences_data", MODE_PRIVATE).getInt("ListOrder", 0);
        }

        try {
            // Starts the polling runnable that waits for Metrics and a laid-out fragment container
            // before fixing the header height and showing the first fragment.
            handlerGetLayoutMetrics.post(runnableGetLayoutMetrics);
        } catch (Exception e1) {
        }

        // The key depends on orientation: in portrait it reads "logo_url", otherwise
        // "logo_url_vertical". An empty stored value skips the download and keeps the layout's own
        // logo.
        final String url_logo = getSharedPreferences("settings", MODE_PRIVATE).getString("logo_url" + (Metrics.isPortrait ? "" : "_vertical"), "");
        if (!url_logo.equals("")) {
            final ImageView imageviewHome = findViewById(R.id.home_logo);

            final ImageDownloader img = new ImageDownloader();
            img.DownloadImage(imageviewHome, url_logo, false);

        }
        String logo_color = getSharedPreferences("settings", MODE_PRIVATE).getString("logo_color", "");
        final RelativeLayout home = findViewById(R.id.header_bar);
        // Color.parseColor throws IllegalArgumentException on a malformed stored value; it is
        // caught and the layout's default colour is kept.
        if (!logo_color.equals("")) {
            try {
                home.setBackgroundColor(Color.parseColor(logo_color));
            } catch (IllegalArgumentException e) {
                ErrorHandler.PrintError(e);
            }
        }

        // Breadcrumbs default to shown and history to 50 entries when the preferences hold no
        // value.
        Breadcrumbs.ShowBreadcrumb = getSharedPreferences("preferences_data", MODE_PRIVATE).getBoolean("Breadcrumb", true);

        HistoryFragment.HISTORY_ENTRIES = getSharedPreferences("preferences_data", MODE_PRIVATE).getInt("history_size", 50);

        if (findViewById(R.id.main_container) != null) {
            // Posting waits for the container's first layout, so the badge is updated once the
            // views have sizes.
            findViewById(R.id.main_container).post(new Runnable() {
                @Override
                public void run() {
                    UpdateBasketBadge();
                }
            });
        }

        SwipeMenu.initializeMenu(this);
        HistoryFragment.LoadHistoryData();

        FixMetrics();

        GetFirebaseToken();

        // A data intent on the first run, unless re-launched from recents, is stashed for the
        // layout runnable, and the splash is faded at once with force set. Otherwise a first run
        // with Metrics ready goes straight to HOME, and a recreation while the no-network screen
        // is current shows it again.
        if (FirstRun && getIntent() != null && getIntent().getData() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            PendingIntent = getIntent();
            FadeOutProgress(true);
        } else if (FirstRun && Metrics.isInitialized())
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
        else if (ExtendedFragmentManager.currentFragment != null && ExtendedFragmentManager.currentFragment instanceof NetworkUnavailable) {
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
        }

    }

    /**
     * Show the menu
     */
    public void performShowMenu(View button) {
        // Opens the swipe menu if closed and closes it if open.
        SwipeMenu.toggleMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key flips the debug toggle, shows the debug text only when DEBUG_MODE
        // is also on, toggles the swipe menu and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ApplicationClass.debugViewToggle = !ApplicationClass.debugViewToggle;
            try {
                ExtendedFragmentManager.activity.findViewById(R.id.new_front_debug_text).setVisibility(
                        ApplicationClass.DEBUG_MODE && ApplicationClass.debugViewToggle ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
            }
            SwipeMenu.toggleMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning false keeps Android from showing an options menu; the swipe menu takes its
        // place.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops any pending layout poll so it does not run while the activity is paused.
            handlerGetLayoutMetrics.removeCallbacks(runnableGetLayoutMetrics);
        } catch (Exception e) {
        }

        // Read before posting the cleanup so the runnable captures the user's cache limit, falling
        // back to PreferenceFragment.PREFERRED_CACHE_SIZE.
        final int prefUserSize = getSharedPreferences("preferences_data", MODE_PRIVATE).getInt("CacheSize", PreferenceFragment.PREFERRED_CACHE_SIZE);

        overridePendingTransition(0, 0);

        // Teardown runs only when the activity is really finishing, not on a plain pause. It
        // clears the current fragment, resets FirstRun, hides the front views, then frees
        // drawables and trims the file cache on a later pass of the main thread.
        if (this.isFinishing()) {
            ExtendedFragmentManager.currentFragment = null;

            FirstRun = true;
            try {
                findViewById(R.id.new_front_menu).setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
            try {
                findViewById(R.id.new_front_layout).setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MemoryManagement.RecycleDrawables(findViewById(R.id.main_container));
                    } catch (Exception e) {
                    }
                    LocalFiles.ClearCacheBySize(prefUserSize);
                }
            });
            Application.ActivityClosed(this);
            // Drops the launch intent so its data is not handled again.
            setIntent(null);
        }

        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryManagement.onApplicationLowMemory(this);
    }

    @Override
    protected void onPostResume() {
        try {
            super.onPostResume();

            //Next line is for when a fragments state cannot be restored
            //(eg. System is short of memory, etc)
            //re-attaches the most recent Fragment
            if (ExtendedFragmentManager.fragmentManager.getFragments() == null) {
                ExtendedFragmentManager.AttachOnMemoryError();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Application.ActivityLoaded(this);
        NewMain.staticThis = this;

        // Auto-login on the first resume runs when a Facebook token is stored, or when both the
        // username and the password (after Strings.DecryptAscii) are non-empty; one of the pair
        // alone is not enough.
        if (FirstRun) {
            final String usernameLoggedData = getSharedPreferences("accountdata", MODE_PRIVATE).getString("username", "");

            final String passwordLoggedData = Strings.DecryptAscii(getSharedPreferences("accountdata", MODE_PRIVATE).getString("password", ""));

            final String fbAccessToken = getSharedPreferences("accountdata", MODE_PRIVATE).getString("fb_access_token", "");

            if (!Strings.isEmptyOrNull(fbAccessToken) || (!Strings.isEmptyOrNull(usernameLoggedData) && !Strings.isEmptyOrNull(passwordLoggedData))) {
                AccountInfo.AutoLogin(fbAccessToken, usernameLoggedData, passwordLoggedData);
            }

            MyFirebaseMessagingService.SendGCMToken();
        }

        // Cleared after the first-run block, so later resumes skip auto-login and the token
        // upload.
        FirstRun = false;

        // Restores the web overlay that was open before the pause, provided it still has a URL.
        if (SwipeMenu.WebOverlayFrame.isVisible && !SwipeMenu.WebOverlayFrame.Url.equals(""))
            SwipeMenu.ShowWebOverlay(SwipeMenu.WebOverlayFrame.Url, SwipeMenu.WebOverlayFrame.isVersionNews);

        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Dialog fragments are not recorded, so back handling, filters and the layout runnable
        // still target the screen beneath the dialog.
        if (fragment instanceof DialogFragment == false)
            ExtendedFragmentManager.currentFragment = fragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PendingIntent = null;
        Application.ActivityLoaded(this);
        // The activity already exists here, so the fragment is shown at once rather than through
        // PendingIntent, and the splash overlay and progress are hidden directly instead of faded.
        if (intent != null && intent.getData() != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            ExtendedFragmentManager.ShowFragmentByIntent(intent);
            try {
                findViewById(R.id.new_front_white_overlay).setVisibility(View.GONE);
            } catch (Exception e) {
            }

            try {
                findViewById(R.id.new_front_splash_progress).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            try {
                findViewById(R.id.sv).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        FixMetrics();
    }

    /**
     * Handler bound to the main thread's looper, which runnableGetLayoutMetrics posts itself back
     * onto while it waits.
     */
    final Handler handlerGetLayoutMetrics = new Handler();
    final Runnable runnableGetLayoutMetrics = new Runnable() {

        @Override
        public void run() {
            try {
                // Removes any duplicate queued copy, so at most one poll is pending.
                handlerGetLayoutMetrics.removeCallbacks(this);

                if (isFinishing())
                    return;

                // The counter is checked before it is incremented, so 21 passes without Metrics
                // re-post (counter 0 to 20) and the 22nd gives up. It goes back to 0 once Metrics
                // is ready, so waiting for the container height has no cap.
                if (metricsErrorRetries > 20) {
                    return;
                }
                metricsErrorRetries++;

                if (!Metrics.isInitialized()) {
                    handlerGetLayoutMetrics.post(this);
                    return;
                }

                metricsErrorRetries = 0;

                final View view_fragment_container = findViewById(R.id.fragment_container);

                // Waits until the fragment container exists and has a non-zero height, so the
                // header height below is based on a finished layout.
                if (view_fragment_container == null || view_fragment_container != null && view_fragment_container.getHeight() == 0) {
                    handlerGetLayoutMetrics.post(this);
                    return;
                }

                // In landscape the header's minimum height is set to the full content-view height;
                // in portrait it becomes DIPS_48 minus DIPS_04.
                if (!Metrics.isPortrait)
                    findViewById(R.id.header_bar).setMinimumHeight(getWindow().getDecorView().findViewById(android.R.id.content).getHeight());
                else
                    findViewById(R.id.header_bar).setMinimumHeight(Metrics.DIPS_48 - Metrics.DIPS_04);

                UpdateBasketBadge();

                // A stashed deep-link intent wins and is shown only once; otherwise HOME appears
                // only when no fragment is current yet, so a restored fragment is not replaced.
                if (PendingIntent != null) {
                    ExtendedFragmentManager.ShowFragmentByIntent(PendingIntent);
                    PendingIntent = null;
                } else if (ExtendedFragmentManager.currentFragment == null)
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    };

    /**
     * Makes the content view "sv" visible, then fades the white overlay and its progress view from
     * alpha 1 to 0 over 1000 ms and sets both GONE when the animation ends. Without force this
     * happens only while MainScreen.FirstTimeRun is set.
     */
    public void FadeOutProgress(final boolean force) {
        try {
            findViewById(R.id.sv).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        try {
            // The early return still leaves "sv" visible, because the step above runs first.
            if (!force && !MainScreen.FirstTimeRun)
                return;
            final View viewSplash = findViewById(R.id.new_front_white_overlay);
            final View viewSplashProgress = findViewById(R.id.new_front_splash_progress);

            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(1000);
            fadeOut.setRepeatCount(0);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    try {
                        viewSplash.setVisibility(View.GONE);
                        viewSplashProgress.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                    try {
                        findViewById(R.id.sv).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            });

            // clearAnimation cancels any fade already running, so a repeated call starts a new
            // one-second fade.
            viewSplash.clearAnimation();
            viewSplash.startAnimation(fadeOut);

            viewSplashProgress.clearAnimation();
            viewSplashProgress.startAnimation(fadeOut);
        } catch (Exception e) {
        }
    }

    public boolean networkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected or connecting; with no active
        // network it returns false.
        final boolean isConnected = (activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting());
        return isConnected;
    }

    public void onPointSelect() {

    }

    public void enableFilters() {
        // The button and badge fields are looked up again on each call, since enableFilters may
        // run before any other lookup.
        basketButton = findViewById(R.id.kalathi_button);
        filterButton = findViewById(R.id.filter_button);
        filterButton.setVisibility(View.VISIBLE);
        basketBadge = findViewById(R.id.basket_badge);

    }

    public void disableFilters() {
        basketButton = findViewById(R.id.kalathi_button);
        filterButton = findViewById(R.id.filter_button);
        filterButton.setVisibility(View.GONE);
        basketBadge = findViewById(R.id.basket_badge);
        // The badge shows only when it has text and the basket button is visible; one that
        // measures narrower than it is tall gets a minimum width equal to its height.
        basketBadge.setVisibility(basketBadge.getText().toString().length() > 0 && basketButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        if (basketBadge.getMeasuredWidth() < basketBadge.getMeasuredHeight())
            basketBadge.setMinimumWidth(basketBadge.getMeasuredHeight());
        basketBadge.invalidate();

    }

    /**
     * Reads the total item quantity from the local database and shows it on the badge; a quantity
     * of 0 gives empty text and hides the badge, while 3 shows "3".
     */
    public void UpdateBasketBadge() {
        try {
            final DBHelper dbHelper = new DBHelper(NewMain.this);
            final int quant = dbHelper.getTotalQuantity();
            basketButton = findViewById(R.id.kalathi_button);
            basketBadge = findViewById(R.id.basket_badge);

            basketBadge.SetHtmlText(quant > 0 ? String.valueOf(quant) : "");
            // Width is fixed now and again after the next layout pass, because measured sizes
            // taken before that pass can be stale.
            FixBasketBadgeWidth();
            basketBadge.setVisibility(basketBadge.getText().toString().length() > 0 && basketButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            basketBadge.invalidate();
            basketBadge.post(new Runnable() {
                @Override
                public void run() {
                    FixBasketBadgeWidth();
                }
            });
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Keeps the badge at least as wide as it is tall: a badge measuring 20 by 28 gets width and
     * minimum width 28. Errors, such as a missing badge, are logged only.
     */
    private void FixBasketBadgeWidth() {
        try {
            if (basketBadge.getMeasuredWidth() < basketBadge.getMeasuredHeight()) {
                basketBadge.getLayoutParams().width = basketBadge.getMeasuredHeight();
                basketBadge.setMinWidth(basketBadge.getMeasuredHeight());
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    // filter selection
    public void popFilter(View view) {
        // Only an items list or a showcase screen reacts: the first opens its filter dialog, the
        // second opens its product list with true; any other current fragment is ignored.
        try {
            if (ExtendedFragmentManager.currentFragment instanceof ItemsListScreen)
                ((ItemsListScreen) ExtendedFragmentManager.currentFragment).ShowFilterDialog();
            else if (ExtendedFragmentManager.currentFragment instanceof ShowcaseScreen)
                ((ShowcaseScreen) ExtendedFragmentManager.currentFragment).OpenProductList(true);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    // search selection
    public void popSearch(View view) {
        // Called from a view's click; shows the search fragment.
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SEARCH, null, null);
    }

    // basket selection
    public void displayBasket(View view) {
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
    }

    /**
     * Forwards the click to the fragment tagged "specials", which must be current and a
     * SpecialScreen.
     */
    public void addSpecialToBasket(View view) throws IOException {
        ((SpecialScreen) ExtendedFragmentManager.fragmentManager.findFragmentByTag("specials")).addSpecialToBasket(view);
    }

    //Callbacks
    public void checkNetwork(View view) {
        ((NetworkUnavailable) ExtendedFragmentManager.fragmentManager.findFragmentByTag("network")).checkNetworkAvailability(view);
    }

    // Open newsletters
    public void openNewsletter(View view) {
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NEWSLETTER, null, null);
    }

    // Open specials
    public void openSpecial(View view) {
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIALS, null, null);
    }

    // Open crazy
    public void openCrazy(View view) {
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.CRAZY, null, null);
    }

    // Open Home
    public void eShopGoHome(View view) {
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
    }

    @Override
    public void onBackPressed() {
        // An open swipe menu takes the back press first and only closes itself.
        if (SwipeMenu.isShowingMenu) {
            SwipeMenu.toggleMenu();
            return;
        }

        if (ExtendedFragmentManager.currentFragment != null) {
            // send the backkey event to fragment
            if (ExtendedFragmentManager.currentFragment.getClass() == MainScreen.class) {
                if (((MainScreen) ExtendedFragmentManager.currentFragment).SendBackKey())
                    return;
            } else if (ExtendedFragmentManager.currentFragment.getClass() == DetailedItemXScreen.class) {
                if (((DetailedItemXScreen) ExtendedFragmentManager.currentFragment).SendBackKey())
                    return;
            } else if (ExtendedFragmentManager.currentFragment.getClass() == ItemsListScreen.class) {
                if (((ItemsListScreen) ExtendedFragmentManager.currentFragment).SendBackKey())
                    return;
            } else if (ExtendedFragmentManager.currentFragment.getClass() == Checkout.class) {
                if (((Checkout) ExtendedFragmentManager.currentFragment).SendBackKey())
                    return;
            }
        }

        // With one back-stack entry left, the first press only shows a toast. A second press
        // within 2000 ms calls ApplicationClass.ExitApplication and then continues to the default
        // handling. For example, presses at 0 and 1500 ms exit, while a press at 2500 ms shows the
        // toast again.
        if (ExtendedFragmentManager.fragmentManager.getBackStackEntryCount() == 1) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, getString(R.string.bak_to_close), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
                return;
            }
            ApplicationClass.ExitApplication();
        }

        super.onBackPressed();
    }

    /**
     * Logs the user out and wipes stored data. Version-news state is kept, the file cache is
     * emptied, local orders are deleted, and any open orders, wishlist and basket fragments are
     * refreshed. Finally the logout is reported to the server.
     */
    public void DeleteAllUserData() {
        // The username is captured before the globals are cleared, because the background logout
        // request needs it.
        final String loggedOutUsername = ApplicationClass.Username;
        ApplicationClass.Username = null;
        ApplicationClass.Password = null;
        ApplicationClass.isLoggedIn = false;

        // The version-news value for the current app version is read before "settings" is cleared
        // and written back afterwards, so it survives the wipe.
        final int version_news = getSharedPreferences("settings", MODE_PRIVATE).getInt("version_news_" + com.galneno.controls.statics.Application.VERSION_INT, 0);

        getSharedPreferences("accountdata", 0).edit().clear().commit();
        getSharedPreferences("preferences_data", 0).edit().clear().commit();
        getSharedPreferences("settings", 0).edit().clear().commit();
        getSharedPreferences("settings", 0).edit().putInt("version_news_" + com.galneno.controls.statics.Application.VERSION_INT, version_news).commit();

        // A size limit of 0 empties the whole file cache.
        LocalFiles.ClearCacheBySize(0);

        new DBHelper(NewMain.this).emptyOrders();
        // Each refresh runs only when a fragment with that tag exists; a missing fragment throws,
        // and the exception is ignored.
        try {
            ((OrdersScreen) ExtendedFragmentManager.fragmentManager.findFragmentByTag("orders")).performUpdateData();
        } catch (Exception e1) {
        }

        try {
            ((WishlistFragment) ExtendedFragmentManager.fragmentManager.findFragmentByTag("wishlist")).performUpdateData(true);
        } catch (Exception e1) {
        }

        try {
            ((Basket) ExtendedFragmentManager.fragmentManager.findFragmentByTag("basket")).performUpdateData();
        } catch (Exception e1) {
        }

        try {
            if (SwipeMenu.isShowingMenu)
                SwipeMenu.toggleMenu();
            SwipeMenu.updateMenuItems();
        } catch (Exception e1) {
        }

        UpdateBasketBadge();

        Checkout.resetCheckout();

        try {
            // An open checkout is popped, since its data no longer belongs to anyone after the
            // reset.
            if (ExtendedFragmentManager.currentFragment instanceof Checkout)
                ExtendedFragmentManager.PopBackStack();
        } catch (Exception e) {
        }

        Toast.makeText(this, R.string.login_user_data_deleted, Toast.LENGTH_SHORT).show();
        // The username is URI-encoded for the query string, and the request runs off the UI
        // thread.
        final Runnable run = () -> Remote.GetRemoteData("https://www.eshop.example/android/logout.php?username=" + Uri.encode(loggedOutUsername));
        com.galneno.controls.statics.Threads.RunOnBackground(run);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the list-item sizes 300 ms later on the UI thread, using whatever Metrics
        // hold by then.
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                FixMetrics();
            }
        }, 300);
    }

    public static void RemoteFinish() {
        // Finishes the instance held in staticThis, which is the one most recently created or
        // resumed.
        staticThis.finish();
    }

    /**
     * Sets the list-item image size from the device type. Tablets always get DIPS_100 plus
     * DIPS_50. In portrait a phone at most 320 wide gets DIPS_80, a wider one DIPS_100. In
     * landscape width 480 or less gets DIPS_100 plus DIPS_50, wider gets DIPS_80. It then measures
     * a sample list row once per orientation.
     */
    private void FixMetrics() {
        if (Metrics.isTablet)
            GlobalStorage.LIST_ITEM_IMAGE_SIZE = Metrics.DIPS_100 + Metrics.DIPS_50;
        else {
            if (Metrics.isPortrait) {
                if (Metrics.screenWidth <= 320)
                    GlobalStorage.LIST_ITEM_IMAGE_SIZE = Metrics.DIPS_80;
                else
                    GlobalStorage.LIST_ITEM_IMAGE_SIZE = Metrics.DIPS_100;
            } else {
                if (Metrics.screenWidth <= 480)
                    GlobalStorage.LIST_ITEM_IMAGE_SIZE = Metrics.DIPS_100 + Metrics.DIPS_50;
                else
                    GlobalStorage.LIST_ITEM_IMAGE_SIZE = Metrics.DIPS_80;
            }
        }

        Threads.RunOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    // A height already cached for the current orientation skips the measuring, so
                    // it happens at most once per orientation while the values stay positive.
                    if (Metrics.isPortrait && GlobalStorage.LIST_ITEM_HEIGHT_PORTRAIT > 0 || !Metrics.isPortrait && GlobalStorage.LIST_ITEM_HEIGHT_LANDSCAPE > 0)
                        return;

                    final ViewGroup view_activity_base = findViewById(R.id.base);
                    if (view_activity_base == null)
                        return;

                    // A real list row is inflated, added 200 px wide and filled with short sample
                    // text, one value spanning two lines, then hidden but kept in the layout so it
                    // can still be measured.
                    final ViewGroup viewListRow = (ViewGroup) LayoutInflater.from(Application.current_activity).inflate(LayoutManager.getLayoutResource("Lists.list_item"), null);

                    view_activity_base.addView(viewListRow, 200, ViewGroup.LayoutParams.WRAP_CONTENT);

                    LayoutManager.ApplyListItemLayout(viewListRow, null, "Ay\nAy", "Ay", null, "Ay", "Ay", "Ay", null);
                    viewListRow.setVisibility(View.INVISIBLE);

                    Views.MeasureView(viewListRow, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The measured height is stored under the current orientation, and
                                // the temporary row is removed so it never stays in the screen.
                                if (Metrics.isPortrait)
                                    GlobalStorage.LIST_ITEM_HEIGHT_PORTRAIT = viewListRow.getMeasuredHeight();
                                else
                                    GlobalStorage.LIST_ITEM_HEIGHT_LANDSCAPE = viewListRow.getMeasuredHeight();

                                view_activity_base.removeView(viewListRow);
                            } catch (Exception e) {
                                ErrorHandler.PrintError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        });
    }

    private void GetFirebaseToken() {
        try {
            // Firebase is initialised before the messaging instance is used; the token arrives
            // asynchronously in the listener.
            FirebaseApp.initializeApp(this);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> {
                try {
                    // A failed task leaves the token null, and only a non-empty token is uploaded,
                    // on a background thread.
                    MyFirebaseMessagingService.token = !task1.isSuccessful() ? null : task1.getResult();
                    if (!Strings.isEmptyOrNull(MyFirebaseMessagingService.token))
                        com.galneno.controls.statics.Threads.RunOnBackground(MyFirebaseMessagingService::SendGCMToken);
                } catch (Exception e2) {
                    Log.e("GCM", "ERROR GetFirebaseToken: " + com.galneno.controls.statics.ErrorHandler.PrintError(e2));
                }
            });
        } catch (Exception e1) {
            Log.e("GCM", "ERROR GetFirebaseToken: " + com.galneno.controls.statics.ErrorHandler.PrintError(e1));
        }
    }

}
