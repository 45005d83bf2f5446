package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.QuickSearchFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** The quick search from the header's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private static AutoCompleteTextView openSearch(NewMain main) {
        main.findViewById(R.id.search_button).performClick();
        return OffersJobTest.screen(QuickSearchFragment.class).getView().findViewById(R.id.qs_search);
    }

    /** Types a query and waits for the list to take the answer's rows. */
    private static ListView search(AutoCompleteTextView box, String query) {
        ListView list = box.getRootView().findViewById(android.R.id.list);
        Object before = list.getAdapter();
        box.setText(query);
        AppHost.waitFor(() -> list.getAdapter() != before, 30000);
        shadowOf(list).populateItems();
        return list;
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (HistoryPrefsJobTest.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    @After
    public void after() {
        OffersJobTest.closeApp();
    }

    @Test
    public void searchShowsHitsOpensProductAndListAndKeepsRecentQuery() {
        NewMain main = OffersJobTest.start().get();

        AutoCompleteTextView box = openSearch(main);
        ListView list = search(box, "brewmaster");
        assertTrue(AppHost.screenText(main).contains("Brewmaster espresso machine"));
        // Committing the query keeps it among the recent queries.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(list).populateItems();
        row(list, "Brewmaster capsule machine").performClick();
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                && AppHost.screenText(main).contains("Brewmaster capsule machine"), 30000);
        assertEquals("1009", ExtendedFragmentManager.currentFragment.getArguments().getString("passedArgument"));

        box = openSearch(main);
        assertEquals("brewmaster", box.getAdapter().getItem(0));
        list = search(box, "Smartphones");
        row(list, "Smartphones").performClick();
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof ItemsListScreen
                && AppHost.screenText(main).contains("Globex G7 Lite"), 30000);
        assertFalse(AppHost.screenText(main).contains("Initech"));
    }

    @Test
    public void shortQuerySendsNothingAndQueryWithoutHitsSaysSo() {
        NewMain main = OffersJobTest.start().get();
        AutoCompleteTextView box = openSearch(main);
        box.setText("ph");
        ListView list = search(box, "zzzq");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.qs_no_results).getVisibility());
        List<?> requests = (List<?>) ShopServer.state().get("requests");
        assertTrue(requests.stream().anyMatch(r -> r.toString().matches(".*/qs/qs\\.php\\?.*query=zzzq(&.*|$)")));
        assertFalse(requests.stream().anyMatch(r -> r.toString().matches(".*/qs/qs\\.php\\?.*query=ph(&.*|$)")));
    }
}
