package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.SubcategoryScreen;
import gr.cyravio.plus4u.structures.Filter;
import gr.cyravio.plus4u.structures.FilterGroup;
import gr.cyravio.plus4u.structures.ListItem;
import host.AppHost;
import shopserver.ShopServer;

/** A product list (listx.php) loads its next page on scroll, re-sorts and filters (filtersx.php). */
@RunWith(RobolectricTestRunner.class)
public class ProductListJobTest {

    private NewMain main;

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
        JobSteps.screen(main, MainScreen.class, "Gaming");
        JobSteps.tap(main.findViewById(R.id.gridview_main), "Gaming");
        SubcategoryScreen gaming = JobSteps.screen(main, SubcategoryScreen.class, "Games");
        JobSteps.tap(gaming.getView().findViewById(R.id.common_gridview), "Games");
        ItemsListScreen list = JobSteps.screen(main, ItemsListScreen.class, "Space Quest (game)");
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
        // Scrolling to the end of the re-sorted list brings its second page.
        grid.setSelection(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 26, 120000);
        assertTrue(requested("/android/listx.php?subcat=402&cat=4&page=1&orderby=3"));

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
