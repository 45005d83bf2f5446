package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.CrazyScreen;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.NewsLetterScreen;
import gr.cyravio.plus4u.fragments.SpecialScreen;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** The specials, crazy-sunday and newsletter screens, opened from the home screen's icon bar. */
@RunWith(RobolectricTestRunner.class)
public class OffersJobTest {

    /** Starts the server and the app. */
    static ActivityController<NewMain> start() {
        ShopServer.start();
        return running = AppHost.start();
    }

    private static ActivityController<NewMain> running;

    /** Closes the app, so that its static state starts afresh at the next start as in a new process. */
    static void closeApp() {
        if (running != null) {
            running.get().finish();
            running.pause().stop().destroy();
            running = null;
        }
    }

    @After
    public void after() {
        closeApp();
    }

    /** The icons of an icon bar of the home screen, in their order. */
    static List<ImageView> icons(NewMain main, int bar) {
        List<ImageView> found = new ArrayList<>();
        AppHost.waitFor(() -> collect(main.findViewById(bar), found) > 0, 30000);
        return found;
    }

    private static int collect(View v, List<ImageView> found) {
        if (v instanceof ImageView && v.hasOnClickListeners())
            found.add((ImageView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), found);
        return found.size();
    }

    /** Hands the activity the app started on to NewMain, which its intent filter and singleTask launch mode make Android do. */
    static void deliver(ActivityController<NewMain> main) {
        Intent link = AppHost.nextStartedActivity(20000);
        assertEquals(NewMain.class.getName(), main.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        main.newIntent(link);
    }

    static <T> T screen(Class<T> type) {
        return AppHost.waitFor(() -> type.isInstance(ExtendedFragmentManager.currentFragment)
                && ExtendedFragmentManager.currentFragment.getView() != null ? type.cast(ExtendedFragmentManager.currentFragment) : null, 30000);
    }

    @Test
    public void specialsAndCrazySundays() {
        ActivityController<NewMain> main = start();
        NewMain activity = main.get();

        icons(activity, R.id.top_icon_bar).get(0).performClick();
        deliver(main);
        SpecialScreen specials = screen(SpecialScreen.class);
        AppHost.waitFor(() -> specials.special != null && AppHost.screenText(activity).matches("(?s).*\\d+h \\d+m \\d+s.*"), 30000);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.web_special_info)).getLastLoadDataWithBaseURL().data.contains("Today only"));
        for (View b : activity.findViewById(R.id.special_footer).getRootView().getTouchables())
            if (b instanceof Button && ((Button) b).getText().toString().equals(activity.getString(R.string.lb_add_to_basket)))
                b.performClick();
        assertEquals("149.0", new DBHelper(activity).getSingleBasketItem("1008"));

        activity.onBackPressed();
        icons(activity, R.id.top_icon_bar).get(1).performClick();
        deliver(main);
        CrazyScreen crazy = screen(CrazyScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(activity).contains("Playbox 5 console"), 30000);
        ListView list = crazy.getListView();
        shadowOf(list).populateItems();
        // The console's row shows its offer price (449), not its ordinary one (499).
        String price = ((TextView) list.getChildAt(1).findViewById(R.id.crazy_price)).getText().toString();
        assertTrue(price, price.matches("449[.,]00€"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        screen(DetailedItemXScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(activity).contains("Initech Book 14 laptop"), 30000);
    }

    @Test
    public void newsletterPageAndItsLinks() throws Exception {
        ActivityController<NewMain> main = start();
        NewMain activity = main.get();

        icons(activity, R.id.top_icon_bar).get(2).performClick();
        deliver(main);
        NewsLetterScreen newsletter = screen(NewsLetterScreen.class);
        WebView web = newsletter.getView().findViewById(R.id.newsletter_web);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.shop-portal.example/android/newsletter.php", url);
        // The page (Robolectric's web view loads none) hands its number to the app through the script interface.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("AppInterface.getNewsletterId('12')"));
        Object bridge = shadowOf(web).getJavascriptInterface("AppInterface");
        Method m = bridge.getClass().getMethod("getNewsletterId", String.class);
        m.setAccessible(true);
        m.invoke(bridge, "12");
        assertEquals("12", activity.getSharedPreferences("settings", 0).getString("newsletter_id", ""));
        // A product link of the page opens the product screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/showitem.php?ID=1008"));
        deliver(main);
        screen(DetailedItemXScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(activity).contains("Brewmaster espresso machine"), 30000);
    }
}
