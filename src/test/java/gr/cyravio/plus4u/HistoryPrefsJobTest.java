package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import com.galneno.controls.statics.LocalFiles;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.HistoryFragment;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.fragments.SpecialScreen;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.services.MyFirebaseMessagingService;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import host.AppHost;
import shopserver.ShopServer;

/** The history of viewed screens, the breadcrumb bar, and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPrefsJobTest {

    /** Opens the side menu and picks the item with the given text. */
    static void menu(NewMain main, int text) {
        main.findViewById(R.id.menu_button).performClick();
        ListView list = main.findViewById(R.id.listMenu);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(main.getString(text))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError("no menu item " + main.getString(text));
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @After
    public void after() {
        OffersJobTest.closeApp();
    }

    @Test
    public void historyAndBreadcrumbsLeadBack() {
        ActivityController<NewMain> main = OffersJobTest.start();
        NewMain activity = main.get();
        OffersJobTest.icons(activity, R.id.top_icon_bar).get(0).performClick();
        OffersJobTest.deliver(main);
        SpecialScreen specials = OffersJobTest.screen(SpecialScreen.class);
        AppHost.waitFor(() -> specials.special != null, 30000);
        activity.findViewById(R.id.specials_image).performClick();
        OffersJobTest.screen(DetailedItemXScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(activity).contains("Brewmaster espresso machine"), 30000);

        ViewGroup crumbs = activity.findViewById(R.id.new_front_nav_bar_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_front_nav_bar).getVisibility());
        assertEquals(activity.getString(R.string.navbar_home) + "\n" + activity.getString(R.string.navbar_specials) + "\n"
                + specials.special.getTitle() + "\n", texts(crumbs));
        crumbs.getChildAt(1).performClick();
        OffersJobTest.screen(SpecialScreen.class);

        menu(activity, R.string.menu_history);
        ListView history = OffersJobTest.screen(HistoryFragment.class).getView().findViewById(R.id.history_list);
        shadowOf(history).populateItems();
        assertTrue(texts(history).contains(activity.getString(R.string.navbar_item) + ": " + specials.special.getTitle()));
        assertTrue(texts(history).contains(activity.getString(R.string.navbar_specials)));
        activity.findViewById(R.id.history_view_items).performClick();
        shadowOf(history).populateItems();
        assertEquals(1, history.getAdapter().getCount());
        history.getChildAt(0).performClick();
        DetailedItemXScreen item = OffersJobTest.screen(DetailedItemXScreen.class);
        assertEquals("1008", item.getArguments().getString("passedArgument"));
        assertEquals("item", activity.getSharedPreferences("history", 0).getString("item_1_tag", "").substring(0, 4));
    }

    @Test
    public void preferencesAreReadBackWhereTheAppUsesThem() throws Exception {
        ActivityController<NewMain> main = OffersJobTest.start();
        NewMain activity = main.get();
        menu(activity, R.string.menu_preferences);
        View prefs = OffersJobTest.screen(PreferenceFragment.class).getView();
        ((Spinner) prefs.findViewById(R.id.spScreenLockState)).setSelection(1);
        ((Spinner) prefs.findViewById(R.id.sp_list_order)).setSelection(2);
        ((CheckBox) prefs.findViewById(R.id.chBreadcrumb)).setChecked(false);
        ((SeekBar) prefs.findViewById(R.id.prefs_history_size_seek)).setProgress(0);
        ((SeekBar) prefs.findViewById(R.id.skCacheSize)).setProgress(0);
        CheckBox category = (CheckBox) ((ViewGroup) prefs.findViewById(R.id.wrapperNotifCategories)).getChildAt(0);
        category.setChecked(false);
        AppHost.waitFor(() -> activity.getSharedPreferences("preferences_data", 0).getInt("ScreenLockState", 0) == 1, 5000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Leaving the screen sends the denied notification category with the push token (here Firebase gives none).
        MyFirebaseMessagingService.token = "prefs-token";
        activity.onBackPressed();
        Map<?, ?> tokens = (Map<?, ?>) ShopServer.state().get("tokens");
        String denied = "" + GlobalStorage.pushCategories.get(0).Id;
        AppHost.waitFor(() -> tokens.containsKey("prefs-token") && denied.equals(((Map<?, ?>) tokens.get("prefs-token")).get("categories")), 20000);

        // A full cache file older than the rest goes when the app closes with a 2 MB cache.
        File old = new File(LocalFiles.CacheDirectory + "plus4u_old_cache");
        try (RandomAccessFile f = new RandomAccessFile(old, "rw")) { f.setLength(3 << 20); }
        old.setLastModified(1000);
        OffersJobTest.closeApp();
        AppHost.waitFor(() -> !old.exists(), 10000);

        // A new process starts with the statics' defaults and reads the stored choices back.
        ItemsListScreen.ListOrder = 0;
        Breadcrumbs.ShowBreadcrumb = true;
        HistoryFragment.HISTORY_ENTRIES = HistoryFragment.DEFAULT_HISTORY_ENTRIES;
        NewMain again = OffersJobTest.start().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        assertEquals(5, HistoryFragment.HISTORY_ENTRIES);
        Bundle list = new Bundle();
        list.putString("passedPreURL", "https://www.shop.example/android/listx.php?Cat=3");
        list.putString("passedArgument", "Cat=3");
        list.putString("passedFragmentTitle", "Home & Kitchen");
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, list, "Home & Kitchen");
        String shown = AppHost.waitFor(() -> AppHost.screenText(again).contains("Brewmaster espresso machine") ? AppHost.screenText(again) : null, 30000);
        assertTrue(shown.indexOf("Dustoff robot vacuum") < shown.indexOf("Brewmaster espresso machine"));
        assertTrue(((List<?>) ShopServer.state().get("requests")).stream().anyMatch(r -> r.toString().matches(".*listx\\.php\\?Cat=3.*orderby=2.*")));
        assertEquals(View.GONE, again.findViewById(R.id.new_front_nav_bar).getVisibility());
    }
}
