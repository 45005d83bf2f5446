package gr.cyravio.plus4u;

import static org.junit.Assert.fail;

import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.ListItem;
import host.AppHost;

/** Steps that several job tests take through the app's screens. */
final class JobSteps {

    private JobSteps() {
    }

    /** Waits until the current screen is of the given type and the window shows the text. */
    static <T extends Fragment> T screen(NewMain main, Class<T> type, String text) {
        return AppHost.waitFor(() -> {
            Fragment f = ExtendedFragmentManager.currentFragment;
            return type.isInstance(f) && f.getView() != null && AppHost.screenText(main).contains(text) ? type.cast(f) : null;
        }, 120000);
    }

    /** Taps the tile or list row whose caption (a product row: its title) is the given text. */
    static void tap(AdapterView<?> grid, String caption) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            TextView tile = item instanceof ListItem ? null : grid.getAdapter().getView(i, null, grid).findViewById(R.id.griditem_subtitle);
            String text = item instanceof ListItem ? ((ListItem) item).title : tile == null ? null : tile.getText().toString();
            if (caption.equals(text)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        fail("no item " + caption);
    }
}
