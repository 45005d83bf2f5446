package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** The product page's error path: a product the server does not know (its reply, an empty item list, gives no product). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueErrorsTest {

    @Test
    public void unknownProductLeavesThePageHidden() {
        ShopServer.start();
        ActivityController<NewMain> main = AppHost.start();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/item?id=9999")));
        main.newIntent(AppHost.nextStartedActivity(120000));
        DetailedItemXScreen page = AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                ? (DetailedItemXScreen) ExtendedFragmentManager.currentFragment : null, 120000);
        AppHost.waitFor(() -> ((List<?>) ShopServer.state().get("requests")).stream().anyMatch(r -> r.toString().contains("/android/itemx.php?id=9999")), 120000);
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing(), 120000);
        assertNull(page.returnedItemInfo);
        assertNotEquals(View.VISIBLE, page.getView().findViewById(R.id.item_details_scroll).getVisibility());
        assertEquals("", ((TextView) page.getView().findViewById(R.id.item_details_title)).getText().toString());
    }
}
