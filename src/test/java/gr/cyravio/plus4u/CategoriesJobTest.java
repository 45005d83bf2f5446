package gr.cyravio.plus4u;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.ShowcaseScreen;
import gr.cyravio.plus4u.fragments.SubcategoryScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** A home category leads through its subcategories to a product list; a home banner opens its showcase. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesJobTest {

    private NewMain main;

    /** Waits for a new screen of that type (not the one before) that shows the given text. */
    private <T extends Fragment> T screen(Class<T> type, Fragment before, String text) {
        return AppHost.waitFor(() -> {
            Fragment f = ExtendedFragmentManager.currentFragment;
            return type.isInstance(f) && f != before && f.getView() != null && AppHost.screenText(main).contains(text) ? type.cast(f) : null;
        }, 120000);
    }

    @Test
    public void homeCategoryLeadsThroughSubcategoriesToListAndBannerToShowcase() {
        ShopServer.start();
        ActivityController<NewMain> controller = AppHost.start();
        main = controller.get();
        MainScreen home = screen(MainScreen.class, null, "Gaming");

        JobSteps.tap(main.findViewById(R.id.gridview_main), "Phones");
        SubcategoryScreen phones = screen(SubcategoryScreen.class, home, "Phone accessories");
        assertTrue(AppHost.screenText(main).contains("Smartphones"));
        JobSteps.tap(phones.getView().findViewById(R.id.common_gridview), "Phone accessories");
        SubcategoryScreen accessories = screen(SubcategoryScreen.class, phones, "Chargers");
        JobSteps.tap(accessories.getView().findViewById(R.id.common_gridview), "Cases");
        ItemsListScreen cases = screen(ItemsListScreen.class, null, "Silicone case for Phone X");
        List<?> requests = (List<?>) ShopServer.state().get("requests");
        assertTrue(requests.stream().anyMatch(r -> r.toString().contains("/android/subcatsx.php?subcat=12&cat=1")));

        // Back from a product of the list, the breadcrumb trail ends at the list again.
        JobSteps.tap(cases.getView().findViewById(R.id.listItems), "Silicone case for Phone X");
        screen(DetailedItemXScreen.class, null, "Silicone case for Phone X");
        main.onBackPressed();
        screen(ItemsListScreen.class, null, "Silicone case for Phone X");
        String trail = HistoryPrefsJobTest.texts(main.findViewById(R.id.new_front_nav_bar_container));
        assertTrue(trail, trail.endsWith("\nCases\n"));

        // Back home, the first banner ("Phone deals") opens its showcase; one of its categories opens that list.
        main.findViewById(R.id.home_logo).performClick();
        screen(MainScreen.class, null, "Gaming");
        ViewPager banners = main.findViewById(R.id.page_banners_pager);
        AppHost.waitFor(() -> banners.getChildCount() > 0, 120000);
        banners.setCurrentItem(0, false);
        banners.getChildAt(0).performClick();
        Intent link = AppHost.nextStartedActivity(120000);
        controller.newIntent(link);
        ShowcaseScreen showcase = screen(ShowcaseScreen.class, null, "Acme Phone X 128GB Black");
        showcase.getView().findViewById(R.id.listx_option_categories).performClick();
        AppHost.waitFor(() -> AppHost.screenText(main).contains("Chargers"), 120000);
        android.view.ViewGroup categories = showcase.getView().findViewById(R.id.listx_categories_list);
        for (int i = 0; i < categories.getChildCount(); i++)
            if (((TextView) categories.getChildAt(i).findViewById(R.id.listx_category_title)).getText().toString().equals("Chargers"))
                categories.getChildAt(i).performClick();
        screen(ItemsListScreen.class, showcase, "Globex fast charger 30W");
    }
}
