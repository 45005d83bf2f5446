package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.WishlistFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class WishlistJobTest {

    static List<?> wishlist() {
        return (List<?>) ((Map<?, ?>) ShopServer.state().get("wishlists")).get("demo@shop.example");
    }

    @Test
    public void addFromProductPageListAndRemove() {
        ShopServer.start();
        NewMain main = AppHost.start().get();
        BasketJobTest.openProductPage("1003", "Globex G7 Lite");

        // Not logged in: the wish-list button asks for a login, then adds the product.
        main.findViewById(R.id.item_details_wish_list).performClick();
        Dialog login = AccountJobTest.dialogWith(R.id.login_login_button);
        AccountJobTest.type(login, R.id.login_username, "demo@shop.example");
        AccountJobTest.type(login, R.id.login_password, "demo1234");
        login.findViewById(R.id.login_login_button).performClick();
        String added = main.getString(R.string.wishlist_item_added) + "\n" + main.getString(R.string.wishlist_item_total) + " 3";
        AppHost.waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertTrue(wishlist().contains("1003"));

        AccountJobTest.menu(main, R.string.wishlist);
        ListView list = AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof WishlistFragment
                && ((ListView) main.findViewById(R.id.wishlist_list)).getCount() == 3 ? (ListView) main.findViewById(R.id.wishlist_list) : null, 30000);
        assertTrue(AppHost.screenText(main).contains("Globex G7 Lite"));

        list.getAdapter().getView(2, null, list).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> list.getCount() == 2, 30000);
        assertEquals(List.of("1006", "1011"), wishlist());
    }
}
