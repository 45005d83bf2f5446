package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.SubcategoryScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.Filter;
import gr.cyravio.plus4u.structures.FilterGroup;
import gr.cyravio.plus4u.structures.ListItem;
import host.AppHost;
import shopserver.ShopServer;

/** Job 4: a product list (listx.php) loads its next page on scroll, re-sorts and filters (filtersx.php). */
@RunWith(RobolectricTestRunner.class)
public class ProductListJobTest {

    private NewMain main;

    private <T extends Fragment> T screen(Class<T> type, String text) {
        return AppHost.waitFor(() -> {
            Fragment f = ExtendedFragmentManager.currentFragment;
            return type.isInstance(f) && f.getView() != null && AppHost.screenText(main).contains(text) ? type.cast(f) : null;
        }, 120000);
    }

    private static void tap(AdapterView<?> grid, String caption) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.griditem_subtitle)).getText().toString().equals(caption)) {
                grid.performItemClick(null, i, i);
                return;
            }
        fail("no tile " + caption);
    }

    private static boolean requested(String part) {
        return ((List<?>) ShopServer.state().get("requests")).stream().anyMatch(r -> r.toString().contains(part));
    }

    private static ListItem item(GridView list, int position) {
        return (ListItem) list.getAdapter().getItem(position);
    }

    @Test
    public void listLoadsNextPageOnScrollSortsAndFilters() {
        ShopServer.start();
        main = AppHost.start().get();
        screen(MainScreen.class, "Gaming");
        tap(main.findViewById(R.id.gridview_main), "Gaming");
        SubcategoryScreen gaming = screen(SubcategoryScreen.class, "Games");
        tap(gaming.getView().findViewById(R.id.common_gridview), "Games");
        ItemsListScreen list = screen(ItemsListScreen.class, "Space Quest (game)");
        GridView grid = list.getView().findViewById(R.id.listItems);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 25, 120000);

        // Scrolling to the end loads the next page.
        grid.setSelection(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 26, 120000);
        assertTrue(requested("/android/listx.php?subcat=402&cat=4&page=1&orderby=0"));
        assertEquals("Zeta Arcade Vol. 25", item(grid, 25).title);

        // Sort: newest first.
        main.findViewById(R.id.orderby_button).performClick();
        ViewGroup orders = list.getView().findViewById(R.id.order_dialog_list);
        orders.getChildAt(3).performClick();
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 25 && item(grid, 0).title.equals("Zeta Arcade Vol. 25"), 120000);
        assertTrue(requested("&orderby=3"));

        // Filter: brand Playbox only.
        main.findViewById(R.id.filter_button).performClick();
        ExpandableListView filters = list.getView().findViewById(R.id.filter_dialog_filter_list);
        AppHost.waitFor(() -> filters.getExpandableListAdapter() != null && filters.getExpandableListAdapter().getGroupCount() == 2, 120000);
        assertEquals("Brand", ((FilterGroup) filters.getExpandableListAdapter().getGroup(0)).getFilterTitle());
        filters.expandGroup(0);
        int child = -1;
        for (int c = 0; c < filters.getExpandableListAdapter().getChildrenCount(0); c++)
            if (((Filter) filters.getExpandableListAdapter().getChild(0, c)).getFilterName().equals("Playbox"))
                child = c;
        int flat = filters.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        filters.performItemClick(null, flat, 0);
        list.getView().findViewById(R.id.filter_dialog_apply_filters).performClick();
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 1 && item(grid, 0).title.equals("Space Quest (game)"), 120000);
        assertTrue(requested("/android/listx.php?id=402&fid-1="));
    }
}
