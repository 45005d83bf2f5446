package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.AccountScreen;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.fragments.LoginDialog;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.OrdersScreen;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.fragments.RegisterDialog;
import gr.cyravio.plus4u.fragments.WebViewScreen;
import gr.cyravio.plus4u.fragments.WishlistFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.SwipeMenu;
import host.AppHost;
import shopserver.ShopServer;

/** The side menu opens and closes, and each of its items leads where the menu's code sends it. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobTest {

    private NewMain main;

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the menu with its header button (if closed) and taps the item with that label. */
    private void choose(int label) {
        if (!SwipeMenu.isShowingMenu)
            main.findViewById(R.id.menu_button).performClick();
        advance(300);
        ListView list = main.findViewById(R.id.listMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView item = list.getAdapter().getView(i, null, list).findViewById(R.id.tvMenuLabel);
            if (item.getText().toString().trim().equals(main.getString(label))) {
                list.performItemClick(null, i, i);
                advance(300);
                return;
            }
        }
        fail("no menu item " + main.getString(label));
    }

    private <T> T screen(Class<T> type) {
        return AppHost.waitFor(() -> type.isInstance(ExtendedFragmentManager.currentFragment) ? type.cast(ExtendedFragmentManager.currentFragment) : null, 120000);
    }

    private <T extends DialogFragment> T dialog(String tag, Class<T> type) {
        return AppHost.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return type.isInstance(f) && ((DialogFragment) f).getDialog() != null ? type.cast(f) : null;
        }, 120000);
    }

    @Test
    @SuppressWarnings("removal")
    public void menuOpensClosesAndEachItemLeadsToItsScreen() {
        ShopServer.start();
        main = AppHost.start().get();
        screen(MainScreen.class);
        View front = main.findViewById(R.id.new_front_layout);
        main.findViewById(R.id.menu_button).performClick();
        advance(500);
        assertTrue(SwipeMenu.isShowingMenu && ((RelativeLayout.LayoutParams) front.getLayoutParams()).leftMargin > 0);
        main.findViewById(R.id.menu_button).performClick();
        advance(500);
        assertTrue(!SwipeMenu.isShowingMenu && ((RelativeLayout.LayoutParams) front.getLayoutParams()).leftMargin < 0);

        // The left handle lies over the header button; a tap on it there reaches the button.
        View handle = main.findViewById(R.id.new_front_left_handle);
        Rect button = new Rect();
        main.findViewById(R.id.menu_button).getDrawingRect(button);
        ((ViewGroup) front).offsetDescendantRectToMyCoords(main.findViewById(R.id.menu_button), button);
        float x = (button.left + handle.getWidth()) / 2f;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, button.centerY(), 0));
        advance(50);
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, button.centerY(), 0));
        advance(500);
        assertTrue(SwipeMenu.isShowingMenu);
        main.findViewById(R.id.menu_button).performClick();
        advance(500);

        // The version news shown at the first start is closed; "about" opens it again.
        main.findViewById(R.id.new_front_webbrowser_close).performClick();
        advance(100);
        assertEquals(View.GONE, main.findViewById(R.id.new_front_webbrowser_base).getVisibility());
        choose(R.string.menu_about);
        assertTrue(SwipeMenu.WebOverlayFrame.isVisible && SwipeMenu.WebOverlayFrame.Url.contains("/android/app_version_news.php"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_front_webbrowser_base).getVisibility());
        main.findViewById(R.id.new_front_webbrowser_close).performClick();

        // Logged out, "register" and "login" open their dialogs (logging in and out: AccountJobTest).
        choose(R.string.menu_register);
        dialog("dialog", RegisterDialog.class).dismiss();
        choose(R.string.menu_login);
        dialog("dialog", LoginDialog.class).dismiss();
        choose(R.string.menu_account);
        dialog("account_screen", AccountScreen.class).dismiss();
        choose(R.string.menu_orders);
        screen(OrdersScreen.class);
        choose(R.string.wishlist);
        screen(WishlistFragment.class);
        choose(R.string.menu_history);
        screen(HistoryFragment.class);
        choose(R.string.menu_preferences);
        screen(PreferenceFragment.class);
        choose(R.string.menu_contact);
        WebViewScreen web = screen(WebViewScreen.class);
        AppHost.waitFor(() -> web.getView() != null && shadowOf((WebView) web.getView().findViewById(R.id.webview_web)).getLastLoadedUrl() != null, 120000);
        assertTrue(shadowOf((WebView) web.getView().findViewById(R.id.webview_web)).getLastLoadedUrl().contains("/android/company"));

        // "Exit" closes the activity and ends the process: the process end is trapped here.
        AtomicInteger exits = new AtomicInteger();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit trapped by the test");
            }
        });
        try {
            choose(R.string.menu_exit);
            assertTrue(main.isFinishing());
            AppHost.waitFor(() -> exits.get() > 0, 120000);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
