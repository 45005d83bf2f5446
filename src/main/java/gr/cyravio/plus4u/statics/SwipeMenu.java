/*
 * Builds and drives a swipe-out side menu for a NewMain activity, plus a web overlay shown above
 * it, all through static state. initializeMenu must run first: it stores the activity, fills the
 * shared menu item list, computes margin limits from the screen width and wires touch listeners on
 * two edge handles. Dragging a handle moves the main layout's left margin directly, and releasing
 * it hands off to AnimateMenuFragment, which eases the margin to the open or closed limit and then
 * swaps which handle is visible. Tapping a list row routes through onMenuItemSelected to dialogs,
 * fragments or the overlay, while ShowWebOverlay and CloseWebOverlay keep WebOverlayFrame's flags
 * in step with the overlay views.
 */
package gr.cyravio.plus4u.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.AccountScreen;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.fragments.LoginDialog;
import gr.cyravio.plus4u.fragments.RegisterDialog;
import gr.cyravio.plus4u.fragments.WebViewScreen;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.views.ExtendedWebView;

import java.io.File;
import java.util.ArrayList;

/**
 * Every member is static, so there is one menu per process, and the last activity passed to
 * initializeMenu is the one the other methods reach into.
 */
public class SwipeMenu {
	
	/**
	 * Set by initializeMenu; the methods that look up views or show dialogs assume it is set and
	 * still owns the views found there.
	 */
	private static NewMain activity;
	
	private static LinearLayout viewMainScreen;
	private static LinearLayout viewMenuScreen;
	private static ListView viewMenuList;
    private static nvkTextView viewLeftHandler;
    private static nvkTextView viewRightHandler;
    private static RelativeLayout.LayoutParams rlpMain;
	private static RelativeLayout.LayoutParams rlpMenu;
    /**
     * Single backing list shared by the adapter and by getView, which reads rows from it by
     * position; updateMenuItems rebuilds it in place, so the adapter keeps pointing at the same
     * object.
     */
    private static ArrayList<MenuItemObject> menuItemsList = new ArrayList<MenuItemObject>();
    private static MenuArrayAdapter menuAdapter;

    /**
     * Becomes true as soon as an open is requested, not when the animation finishes;
     * AnimateMenuFragment sets it before animating, and onMenuItemSelected ignores taps while it
     * is false.
     */
    public static boolean isShowingMenu;
	
	/**
	 * Gate for drag handling. It is cleared while an animation runs or once a drag has triggered
	 * one, and set again on finger up or at animation end, so MOVE events cannot fight a running
	 * animation.
	 */
	private static boolean allowMove = true;
    /**
     * Share of the screen width the open menu uses; the remaining strip of the main layout stays
     * visible and is covered by the right handle.
     */
    private static final float VISIBLE_SCREEN_PERCENT = 0.90f;
    /**
     * Width in pixels of the shadow strip on the main layout's left edge. This is why the main
     * layout is made this much wider than the screen, and why the closed position sits this many
     * pixels left of zero.
     */
    private static final int MAINSCREEN_SHADOW_WIDTH = 25;
    /**
     * Left-margin limits for the main layout, filled in by initializeMenu. The show pair bounds a
     * drag from the left handle; the hide pair bounds the offset dragged from the right handle.
     */
    private static int minShowX = 0;
    private static int maxShowX = 0;
    private static int minHideX = 0;
    private static int maxHideX = 0;
    /**
     * Duration of the open and close animation in milliseconds.
     */
    private static final long ANIMATION_VELOCITY = 200L;

    /**
     * Must be called after the activity's content view is set, since it looks up every menu view
     * by id; any exception is logged and leaves the menu partly wired.
     */
    public static void initializeMenu(Activity activity)
    {
        try {

            SwipeMenu.activity = (NewMain) activity;
            // Runs before the adapter exists, so the notifyDataSetChanged call inside is skipped
            // here, and the adapter created below picks up the already filled list.
            SwipeMenu.updateMenuItems();
            ((TextView) activity.findViewById(R.id.new_front_menu_version)).setText(activity.getString(R.string.swipe_menu_version) + " " + Application.VERSION_CODE + " ");

            // Example with a 1000 px wide screen: maxShowX = 900 - 25 = 875 (open) and minShowX =
            // -25 (closed, shadow tucked off screen). minHideX = -900 and maxHideX = 0, so a
            // right-handle offset of -900 maps back to 875 - 900 = -25.
            maxShowX = (int) (Metrics.screenWidth * VISIBLE_SCREEN_PERCENT) - MAINSCREEN_SHADOW_WIDTH;
            minShowX = -MAINSCREEN_SHADOW_WIDTH;
            maxHideX = 0;
            minHideX = -(int) (Metrics.screenWidth * VISIBLE_SCREEN_PERCENT);

            viewMainScreen = (LinearLayout) activity.findViewById(R.id.new_front_layout);
            viewMenuScreen = (LinearLayout) activity.findViewById(R.id.new_front_menu);
            viewMenuList = (ListView) viewMenuScreen.findViewById(R.id.listMenu);
            viewLeftHandler = (nvkTextView) activity.findViewById(R.id.new_front_left_handle);
            viewRightHandler = (nvkTextView) activity.findViewById(R.id.new_front_right_handle);

            menuAdapter = new MenuArrayAdapter(activity, R.layout.menu_item_layout, menuItemsList);
            viewMenuList.setAdapter(menuAdapter);

            rlpMain = (RelativeLayout.LayoutParams) viewMainScreen.getLayoutParams();
            // Restores the open or closed position from isShowingMenu, so a repeated call keeps
            // the current menu state; the handlers below change only the left margin.
            rlpMain.setMargins((isShowingMenu) ? maxShowX : minShowX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
            rlpMain.width = Metrics.screenWidth + MAINSCREEN_SHADOW_WIDTH;
            // The content view may still report zero height before the first layout pass; the
            // posted runnable below corrects both sizes once layout has run.
            rlpMain.height = activity.getWindow().getDecorView().findViewById(android.R.id.content).getHeight();
            viewMainScreen.setLayoutParams(rlpMain);
            // The runnable runs from the view's message queue after this method returns. That is
            // why it may use rlpMenu even though rlpMenu is assigned further down, and it is only
            // here that the menu is made visible, sized to the measured base view.
            viewMainScreen.post(new Runnable() {
                @Override
                public void run() {
                    int fixedWidth = activity.findViewById(R.id.base).getWidth();
                    int fixedHeight = activity.findViewById(R.id.base).getHeight();
                    rlpMain.width = fixedWidth + MAINSCREEN_SHADOW_WIDTH;
                    rlpMain.height = fixedHeight;
                    viewMainScreen.setLayoutParams(rlpMain);
                    rlpMenu.width = fixedWidth;
                    rlpMenu.height = fixedHeight;
                    viewMenuScreen.setLayoutParams(rlpMenu);
                    viewMenuScreen.setVisibility(View.VISIBLE);
                }
            });

            // The menu is pinned at the left edge and never moves; the main layout slides over it.
            rlpMenu = (RelativeLayout.LayoutParams) viewMenuScreen.getLayoutParams();
            rlpMenu.setMargins(0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
            viewMenuScreen.setLayoutParams(rlpMenu);

            RelativeLayout.LayoutParams rlpLeftHandler = (RelativeLayout.LayoutParams) viewLeftHandler.getLayoutParams();
            // The left grab strip is 10% of the width in portrait and 5% in landscape, for example
            // 100 px or 50 px on a 1000 px screen.
            rlpLeftHandler.width = (int) (Metrics.screenWidth * ((Metrics.isPortrait) ? 0.10 : 0.05));
            viewLeftHandler.setLayoutParams(rlpLeftHandler);
            RelativeLayout.LayoutParams rlpRightHandler = (RelativeLayout.LayoutParams) viewRightHandler.getLayoutParams();
            // The right handle covers the strip of the main layout left visible while the menu is
            // open, about 10% of the width.
            rlpRightHandler.width = (int) (Metrics.screenWidth * (1 - VISIBLE_SCREEN_PERCENT));
            viewRightHandler.setLayoutParams(rlpRightHandler);

            allowMove = true;
            // Exactly one handle is visible: the left one while closed, to drag the menu open, and
            // the right one while open, to drag it shut.
            viewLeftHandler.setVisibility((!isShowingMenu) ? View.VISIBLE : View.GONE);
            viewRightHandler.setVisibility((!isShowingMenu) ? View.GONE : View.VISIBLE);

            View shadowView = activity.findViewById(R.id.new_front_layout_shadow);
            LinearLayout.LayoutParams llpShadow = (LinearLayout.LayoutParams) shadowView.getLayoutParams();
            llpShadow.width = MAINSCREEN_SHADOW_WIDTH;
            shadowView.setLayoutParams(llpShadow);

            // In portrait, taps on the left handle are detected by this listener and forwarded to
            // the main layout beneath it.
            final MyGestureDetector gestureListener = new MyGestureDetector();
            final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);

            viewLeftHandler.setOnTouchListener(new View.OnTouchListener() {
                // Per-touch state kept across the events of one gesture; downTime separates quick
                // taps from drags with a 300 ms threshold.
                long downTime = 0;
                int downX = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // The detector sees every event in portrait. Once it has confirmed a
                        // single tap, the flag is reset and any event other than a new press is
                        // left unhandled.
                        if (Metrics.isPortrait) {
                            gestureDetector.onTouchEvent(event);
                            if (gestureListener.singleTap) {
                                gestureListener.singleTap = false;
                                if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN)
                                    return false;
                            }
                        }
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                downX = (int) event.getX();
                                downTime = System.currentTimeMillis();
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                if (!allowMove)
                                    return false;
                                // Moves within 300 ms of the press are ignored, so a quick tap
                                // does not shift the layout.
                                if (System.currentTimeMillis() - downTime < 300)
                                    return false;
                                int currX = (int) event.getX();
                                int moveX = currX - downX;
                                // The offset is the finger's travel from the press point, clamped
                                // to the show range. For example, with maxShowX 875 a 1000 px drag
                                // stops at 875, which also triggers the open animation below.
                                if (moveX > maxShowX) moveX = maxShowX;
                                if (moveX < minShowX) moveX = minShowX;
                                rlpMain.setMargins(moveX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                viewMainScreen.setLayoutParams(rlpMain);
                                if (moveX >= maxShowX) {
                                    allowMove = false;
                                    AnimateMenuFragment(true);
                                }
                                return false;
                            case MotionEvent.ACTION_UP:
                                allowMove = true;
                                // A release within 300 ms counts as a tap. In portrait it goes to
                                // the gesture detector; in landscape the buttons behind the handle
                                // are hit-tested directly.
                                if (System.currentTimeMillis() - downTime < 300) {
                                    if (Metrics.isPortrait) {
                                        return gestureDetector.onTouchEvent(event);
                                    } else {
                                        performClickInBehindView(event);
                                        return false;
                                    }
                                } else
                                    AnimateMenuFragment((rlpMain.leftMargin > Metrics.screenWidth * 0.25) ? true : false);
                                return false;
                            default:
                                return false;
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });

            viewRightHandler.setOnTouchListener(new View.OnTouchListener() {
                // Offsets here are negative as the finger moves left; they are clamped to the hide
                // range and added to maxShowX. With 875 and minHideX -900, a 300 px leftward drag
                // gives a margin of 575.
                int downX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                downX = (int) event.getX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (!allowMove) return true;
                                int currX = (int) event.getX();
                                int moveX = currX - downX;
                                if (moveX > maxHideX) moveX = maxHideX;
                                if (moveX < minHideX) moveX = minHideX;
                                rlpMain.setMargins(maxShowX + moveX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
                                viewMainScreen.setLayoutParams(rlpMain);
                                if (moveX < minHideX) {
                                    allowMove = false;
                                    AnimateMenuFragment(false);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // On release the menu stays open only if the margin is still past
                                // three quarters of the width, 750 on a 1000 px screen, so even a
                                // short leftward drag closes it.
                                allowMove = true;
                                AnimateMenuFragment((rlpMain.leftMargin > Metrics.screenWidth * 0.75) ? true : false);
                                break;
                        }
                    } catch (Exception ex) {
                    }
                    // Every event is consumed, so touches on the open-menu strip never reach the
                    // main layout below.
                    return true;
                }
            });

            // Rows are looked up through the adapter and dispatched to onMenuItemSelected.
            viewMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onMenuItemSelected((MenuItemObject) parent.getItemAtPosition(position));
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Hit test in screen coordinates with inclusive edges; callers pass raw event coordinates, so
     * the handle's own position does not matter.
     */
    private static boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        return (x >= viewX) && (x <= viewX + view.getWidth()) && (y >= viewY) && (y <= viewY + view.getHeight());
    }
    /**
     * Checks a fixed list of buttons in order and clicks only the first one that is present,
     * visible and under the touch point; a touch that hits none does nothing.
     */
    private static void performClickInBehindView(MotionEvent event) {
        try {
            View head = activity.findViewById(R.id.menu_button);
            if (head != null && head.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), head)) {
                head.performClick();
                return;
            }
            View kalathi = activity.findViewById(R.id.kalathi_button);
            if (kalathi != null && kalathi.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), kalathi)) {
                kalathi.performClick();
                return;
            }
            View search = activity.findViewById(R.id.search_button);
            if (search != null && search.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), search)) {
                search.performClick();
                return;
            }
            View filter = activity.findViewById(R.id.filter_button);
            if (filter != null && filter.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), filter)) {
                filter.performClick();
                return;
            }
            View orderby = activity.findViewById(R.id.orderby_button);
            if (orderby != null && orderby.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), orderby)) {
                orderby.performClick();
                return;
            }
            View banner = activity.findViewById(R.id.home_banner);
            if (banner != null && banner.getVisibility()==View.VISIBLE && isPointInsideView(event.getRawX(), event.getRawY(), banner)) {
                banner.performClick();
                return;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

	/*** ANIMATE METHODS *********************************************/

    public static void toggleMenu() {
        // Opens the menu when closed and closes it when open, using the same animation as a
        // released drag.
        AnimateMenuFragment(!isShowingMenu);
    }
	/**
	 * Animates from whatever margin the layout has now, so it continues smoothly from a partial
	 * drag. For example, going from 400 to 875, an interpolated time of 0.5 gives 400 + 475 * 0.5
	 * = 637.
	 */
	private static void AnimateMenuFragment(boolean show) {
        // Blocks drag moves until onAnimationEnd. isShowingMenu is updated up front, so a toggle
        // during the animation reverses toward the other limit.
        allowMove = false;
        final int origin = rlpMain.leftMargin;
        final int dest = (show) ? maxShowX : minShowX;
        isShowingMenu = show;

		// Animation construction
		Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The margin is recomputed each frame and applied as layout params, so the view
                // itself moves and its touch area follows, unlike a pure transform.
                int leftMarginX = (int) (origin + (dest-origin) * interpolatedTime);
                rlpMain.setMargins(leftMarginX, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
                viewMainScreen.setLayoutParams(rlpMain);
            }
        };
        animation.setDuration(ANIMATION_VELOCITY);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The handles are swapped only after the animation, so the visible handle matches
                // the final position.
                allowMove = true;
                viewLeftHandler.setVisibility((!isShowingMenu) ? View.VISIBLE : View.GONE);
                viewRightHandler.setVisibility((!isShowingMenu) ? View.GONE : View.VISIBLE);
            }
        });
		animation.setInterpolator(new DecelerateInterpolator());
		// Cancels any running animation, so the new one starts from the margin reached so far.
		viewMainScreen.clearAnimation();
		viewMainScreen.startAnimation(animation);
	}
	
	/*** MENU METHODS **********************************************/

    public static void updateMenuItems() {
        // Rebuilt from scratch on each call so the entries follow the current login and debug
        // state; call it after login or logout.
        menuItemsList.clear();
        if(!ApplicationClass.isLoggedIn)
            menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.REGISTER, R.string.menu_register, R.drawable.swipe_menu_login));
        // One entry serves both login and logout, with the label chosen by login state;
        // onMenuItemSelected branches on the same flag.
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.LOGIN, (ApplicationClass.isLoggedIn)?R.string.menu_logout:R.string.menu_login, R.drawable.swipe_menu_login));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.ACCOUNT, R.string.menu_account, R.drawable.swipe_menu_account));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.ORDERS, R.string.menu_orders, R.drawable.swipe_menu_orders));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.WISHLIST, R.string.wishlist, R.drawable.swipe_menu_wishlist));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.HISTORY, R.string.menu_history, R.drawable.swipe_menu_history));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.PREFERENCES, R.string.menu_preferences, R.drawable.swipe_menu_preferences));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.CONTACT, R.string.menu_contact, R.drawable.swipe_menu_contact));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.ABOUT, R.string.menu_about, R.drawable.swipe_menu_about));
        menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.EXIT_APPLICATION, R.string.menu_exit, R.drawable.swipe_menu_exit));
        if (ApplicationClass.DEBUG_MODE)
            menuItemsList.add(new MenuItemObject(ExtendedFragmentManager.FRAGMENT.DEBUG, R.string.menu_clear_data, R.mipmap.ic_launcher));
        // Null only before initializeMenu has created the adapter.
        if (menuAdapter!=null)
            menuAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Ignored while the menu is closed, so taps on rows during the closing animation do nothing.
	 */
	public static void onMenuItemSelected(MenuItemObject menuItem) {
		if (!isShowingMenu) return;

		// Login and register leave the menu open behind their dialogs; every other entry closes it
		// first.
		if (menuItem.Id != ExtendedFragmentManager.FRAGMENT.LOGIN && menuItem.Id != ExtendedFragmentManager.FRAGMENT.REGISTER)
            toggleMenu();
		
		switch(menuItem.Id) {
		case REGISTER:
            // While logged out, the register dialog is not opened over an already open login
            // dialog.
            if (ApplicationClass.isLoggedIn || !LoginDialog.isDialogAlreadyOpened) {
                RegisterDialog dlg = new RegisterDialog();
                RegisterDialog.dialogCaller = activity;
                dlg.show(ExtendedFragmentManager.fragmentManager, "dialog");
            }
			break;
		case LOGIN:
            if (ApplicationClass.isLoggedIn) {
                // Double verification to logout
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The ### marker in the confirmation text is replaced with the current user
                    // name.
                    String value = activity.getResources().getString(R.string.swipe_menu_logout_config_msg).replace("###", ApplicationClass.Username);
                    builder.setMessage(value);
                    builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(activity, R.string.login_deleting_user_data, Toast.LENGTH_LONG).show();
                            // Deletion is posted, so it runs after this click callback returns and
                            // after the toast has been requested.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.DeleteAllUserData();
                                }
                            });
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception ex) {
                }
            }
            else {
                // The static flag on LoginDialog keeps a second login dialog from stacking on the
                // first.
                if (!LoginDialog.isDialogAlreadyOpened) {
                    LoginDialog dlg = new LoginDialog();
                    LoginDialog.dialogCaller = activity;
                    dlg.show(ExtendedFragmentManager.fragmentManager, "dialog");
                }
			}
			break;
		case ACCOUNT:
			AccountInfo ai = new AccountInfo().GetDataFromUserPreferences();
            AccountScreen as = new AccountScreen();
            as.ShowDialog(activity, activity, ai, false, true, true, false, null, false);
            break;
		case ORDERS:
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ORDERS, null, null);
			break;
		case WISHLIST:
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.WISHLIST, null, null);
			break;
		case HISTORY:
            HistoryFragment.showingItems = false;
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HISTORY, null, null);
			break;
		case HOME:
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
			break;
		case PREFERENCES:
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.PREFERENCES, null, null);
			break;
		case CONTACT:
            String url = "https://www.shop.example/android/company";
            WebViewScreen.Show(url);
			break;
		case ABOUT:
			// The about page is shown as a version-news overlay, with the default name/value pairs
			// appended as the query string.
			ShowWebOverlay("https://www.shop.example/android/app_version_news.php?" + Remote.BuildUrlFromNameValuePair(Remote.GetDefaultNameValuePairs()), true);

            break;
		case EXIT_APPLICATION:
            ApplicationClass.ExitApplication();
			break;
		case DEBUG:
            // Clear Files, Cache, Preferences
            // But store login data to quickly login
            try {
                LocalFiles.DeleteDirectory(activity.getFilesDir());
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            // LocalFiles.FilesDirectory is recreated when missing, so it exists again after the
            // deletion above and before the cache is cleared.
            File f = new File(LocalFiles.FilesDirectory);
            if (!f.exists()) {
                try {
                    new File(LocalFiles.FilesDirectory).mkdirs();
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }
            LocalFiles.ClearCacheBySize(0);
            // The account preferences are wiped, and then only the user name and the password,
            // passed through Strings.EncryptAscii, are written back, each with its own commit.
            Application.current_activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().clear().commit();
            // Store login data again
            Application.current_activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("username", ApplicationClass.Username).commit();
            Application.current_activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("password", Strings.EncryptAscii(ApplicationClass.Password)).commit();
            Toast.makeText(activity, "Cache directory cleared\nFiles directory cleared\nUser preferences cleared\nUser credentials restored", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	
	/*** GESTURE LISTENER CLASS **********************************************/
	
	private static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        public boolean singleTap = false;
        /**
         * Runs only after the detector has ruled out a double tap. It raises singleTap for the
         * touch listener and, 50 ms later, replays the press plus a copy turned into ACTION_UP on
         * the main layout, so the view under the handle receives a full click.
         */
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Forward the tap to the main layout behind the handle
            singleTap = true;
            try {
                activity.findViewById(R.id.new_front_layout).postDelayed(new Runnable() {
                   @Override
                    public void run() {
                       activity.findViewById(R.id.new_front_layout).dispatchTouchEvent(e);
                       // Only the copy is recycled after dispatch; the original event e is left
                       // alone.
                       MotionEvent up = MotionEvent.obtain(e);
                       up.setAction(MotionEvent.ACTION_UP);
                       activity.findViewById(R.id.new_front_layout).dispatchTouchEvent(up);
                       up.recycle();
                    }
                }, 50);
            } catch (Exception ex) {
            }
            return false;
        }
	}
	
	/*** MENUARRAY ADAPTER CLASS **********************************************/
	
	private static class MenuArrayAdapter extends ArrayAdapter<MenuItemObject> {

        /**
         * The resource id is passed to ArrayAdapter, but getView inflates the row layout itself.
         */
        public MenuArrayAdapter(Context context, int textViewResourceId, ArrayList<MenuItemObject> data) {
            super(context, textViewResourceId, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Recycled rows are reused; new ones are inflated without a parent.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.menu_item_layout, null);
                }

                // Reads from the shared static list, which is the same list passed to the
                // constructor.
                MenuItemObject mio = menuItemsList.get(position);
                // The row's tag holds the entry id.
                convertView.setTag(mio.Id);

                ((ImageView) convertView.findViewById(R.id.ivMenuIcon)).setImageResource(mio.ImageResourceId);
                ((nvkTextView) convertView.findViewById(R.id.tvMenuLabel)).SetHtmlText(activity.getString(mio.StringResourceId));
            } catch (Exception ex) {
            }
            return convertView;
        }
    }

/******************* WEBVIEW OVERLAY **************************************************************************************************************/


    public static class WebOverlayFrame {
        /**
         * Static overlay state. Appeared becomes true after a close, Url holds the page shown, and
         * isVisible tracks whether the overlay is up.
         */
        public static boolean Appeared = false;
        public static String Url = "";
        public static boolean isVersionNews = false;
        public static boolean isVisible = false;
    }
    /**
     * Marks the current version's news as seen in settings on every close, whatever the overlay
     * showed, then hides the overlay. Callers include the JavaScript bridge, the close button,
     * intercepted links and a failed show.
     */
    public static void CloseWebOverlay() {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt("version_news_" + Application.VERSION_INT, 1).commit();
            // JavaScript interface methods are called off the UI thread, so the view changes are
            // posted to the overlay view.
            activity.findViewById(R.id.new_front_webbrowser_base).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.findViewById(R.id.new_front_webbrowser_base).setVisibility(View.GONE);
                        // Restores the handle that matches the menu position, since ShowWebOverlay
                        // hid both.
                        activity.findViewById(isShowingMenu ? R.id.new_front_right_handle : R.id.new_front_left_handle).setVisibility(View.VISIBLE);
                        ExtendedWebView webView = (ExtendedWebView) activity.findViewById(R.id.new_front_webbrowser_web);
                        String html = "<html><body></body></html>";
                        // Loading an empty page means the old content is not seen the next time
                        // the overlay opens.
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        webView.setBackgroundColor(0x01000000);
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        // The flags are updated at once, before the posted runnable hides the views.
        WebOverlayFrame.Appeared = true;
        WebOverlayFrame.Url = "";
        WebOverlayFrame.isVisible = false;
    }

    /**
     * Configures the shared WebView for one of two modes: version news (white, boxed, with a close
     * button, zoom off) or transparent content (zoomable, wide viewport, no frame). It then loads
     * the url and shows the overlay above everything; any exception closes it again.
     */
    public static void ShowWebOverlay(String url, boolean isVersionNews) {
        try {
            WebOverlayFrame.Url = url;
            WebOverlayFrame.isVersionNews = isVersionNews;
            WebOverlayFrame.isVisible = true;
            View base = activity.findViewById(R.id.base);
            final View handle_left = base.findViewById(R.id.new_front_left_handle);
            final View handle_right = base.findViewById(R.id.new_front_right_handle);
            final View content_base = base.findViewById(R.id.new_front_webbrowser_base);
            final View content_frame = base.findViewById(R.id.new_front_webbrowser_frame);
            final View content_close = base.findViewById(R.id.new_front_webbrowser_close);
            final ExtendedWebView content_web = (ExtendedWebView) base.findViewById(R.id.new_front_webbrowser_web);

            handle_left.setVisibility(View.GONE);
            handle_right.setVisibility(View.GONE);

            content_web.isTransparent = !isVersionNews;
            content_web.getSettings().setJavaScriptEnabled(true);
            content_web.getSettings().setSupportZoom(!isVersionNews);
            content_web.getSettings().setUseWideViewPort(!isVersionNews);
            content_web.getSettings().setBuiltInZoomControls(!isVersionNews);
            // setInitialScale(0) keeps the default scale for news; a value of 1 starts fully
            // zoomed out so wide pages fit.
            content_web.getSettings().setDefaultZoom((isVersionNews) ? WebSettings.ZoomDensity.CLOSE : WebSettings.ZoomDensity.FAR);
            content_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            content_web.setInitialScale((isVersionNews) ? 0 : 1);
            // Pages can call ApplicationJSInterface.closewebover() to close the overlay.
            content_web.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void closewebover() { CloseWebOverlay(); }
            }, "ApplicationJSInterface");
            content_web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links to the app's own host, over http or https, close the overlay and are
                    // turned into an Intent by UrlParser; other links load in the WebView.
                    if(url.toLowerCase().startsWith("http://app.shop.example") || url.toLowerCase().startsWith("https://app.shop.example")) {
                        CloseWebOverlay();
                        try {
                            Intent i = UrlParser.ParseUrlString(url);
                            if (i != null)
                                activity.startActivity(i);
                        } catch (Exception ex) {
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Asset pages load as they are. Image urls ending in png, jpg or gif are wrapped in a
            // page that scales the image to full width. Any other url that does not start with
            // http is treated as a site path.
            if (url.toLowerCase().startsWith("file:///android_asset/")) {
                content_web.loadUrl(url);
            } else if (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".gif")) {
                String html = "<html><body><img src=\"" + url + "\" width=\"100%\" /></body></html>";
                content_web.getSettings().setUseWideViewPort(true);
                content_web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                content_web.setInitialScale(1);
                content_web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                // A path like promo/page gets the site root plus a slash, while /promo/page gets
                // the root alone, so exactly one slash separates them.
                if (!url.toLowerCase().startsWith("http"))
                    url = (!url.toLowerCase().startsWith("/")) ? "https://www.shop.example/" + url : "https://www.shop.example" + url;
                content_web.loadUrl(url);
            }

            if (!isVersionNews) {
                Views.setBackground(content_web, null);
                // An alpha of 1 out of 255 makes the background nearly transparent.
                content_web.setBackgroundColor(0x01000000);
            } else {
                content_web.setBackgroundColor(0xFFFFFFFF);
            }

            if (isVersionNews) {
                Views.setBackground(content_base, activity.getResources().getDrawable(R.drawable.box_shadow));

                content_frame.setBackgroundColor(Color.parseColor("#AA000000"));
                content_close.setVisibility(View.VISIBLE);
                content_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CloseWebOverlay();
                    }
                });
            } else {
                Views.setBackground(content_base, null);
                content_frame.setBackgroundColor(0x00000000);
                content_close.setVisibility(View.GONE);
            }

            // bringToFront lifts the overlay above the menu and the main layout within its parent.
            content_base.setVisibility(View.VISIBLE);
            content_base.bringToFront();

            content_base.setOnTouchListener(null);
            // Consumes every touch on the overlay base, so nothing behind it reacts while it is
            // shown.
            content_base.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } catch(Exception ex) {
            CloseWebOverlay();
        }
    }

/*************************************************************************************************************************************************/

	private static class MenuItemObject {
		/**
		 * The screen or action the row triggers; onMenuItemSelected switches on it.
		 */
		private ExtendedFragmentManager.FRAGMENT Id;
		private int StringResourceId;
		private int ImageResourceId;
		
		public MenuItemObject(ExtendedFragmentManager.FRAGMENT id, int stringResourceId, int imageResourceId) {
			this.Id = id;
			this.StringResourceId = stringResourceId;
			this.ImageResourceId = imageResourceId;
		}
	}

}
