package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BasketJobTest {

    /** Opens a product page with the arguments its list gives it, once its details are in. */
    static void openProductPage(String id, String title) {
        Bundle args = new Bundle();
        args.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + id);
        args.putString("passedArgument", id);
        args.putString("passedFragmentTitle", title);
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, args, title);
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                && ((DetailedItemXScreen) ExtendedFragmentManager.currentFragment).returnedItemInfo != null, 30000);
    }

    static void addFromProductPage(NewMain main, String id, String title) {
        openProductPage(id, title);
        main.findViewById(R.id.item_details_basket_icon).performClick();
    }

    @Test
    public void addTwoChangeQuantityRemoveOneAndTheBadgeFollows() {
        ShopServer.start();
        NewMain main = AppHost.start().get();
        addFromProductPage(main, "1001", "Acme Phone X 128GB Black");
        addFromProductPage(main, "1003", "Globex G7 Lite");
        TextView badge = main.findViewById(R.id.basket_badge);
        AppHost.waitFor(() -> badge.getText().toString().equals("2"), 10000);
        main.findViewById(R.id.kalathi_button).performClick();
        AppHost.waitFor(() -> AppHost.screenText(main).contains("Σύνολο: 588.90€"), 30000);
        ListView list = main.findViewById(android.R.id.list);
        list.getChildAt(0).findViewById(R.id.basket_item_menu_quantity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_quantity_plus).performClick();
        dialog.findViewById(R.id.dialog_quantity_ok).performClick();
        AppHost.waitFor(() -> badge.getText().toString().equals("3") && AppHost.screenText(main).contains("Σύνολο: 987.90€"), 10000);
        list.getChildAt(1).findViewById(R.id.basket_item_menu_delete).performClick();
        // The row folds away in a 500 ms animation before the product is deleted.
        AppHost.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return badge.getText().toString().equals("2"); }, 20000);
        String screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("Σύνολο: 798.00€"));
        assertFalse(screen.contains("Globex G7 Lite"));
    }

    @Test
    public void dbHelperKeepsQuantitiesTotalsAndOrders() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.addItemToOrder("1001", "Phone", 399f, 2, "p.png", "In stock", 0);
        db.addItemToOrder("1001", "Phone", 399f, 98, "p.png", "In stock", 0);
        db.addItemToOrder("1005", "Charger", 19.9f, 1, "c.png", "In stock", 1);
        assertEquals(100, db.getTotalQuantity());
        db.FixBasketGETParameter(true);
        assertEquals("1001x99,1005x1", Remote.ExtraGetParams.get("basket"));
        db.changeQuantity(3, "1001");
        db.deleteItemFromBasket("1005");
        assertEquals(3, db.getTotalQuantity());
        assertEquals("399.0", db.getSingleBasketItem("1001"));
        assertNull(db.getSingleBasketItem("1005"));
        db.emptyBasket();
        db.FixBasketGETParameter(true);
        assertEquals(0, db.getTotalQuantity());
        assertNull(Remote.ExtraGetParams.get("basket"));

        db.addOrder("2603140001", 10f, 1, "0");
        db.addOrder("2612140001", 5f, 2, "0");
        db.addOrder("2603140001", 20f, 3, "14");
        Cursor orders = db.returnOrders();
        assertEquals(2, orders.getCount());
        orders.moveToLast();
        assertEquals("2603140001", orders.getString(orders.getColumnIndex("orderID")));
        assertEquals("20.0", orders.getString(orders.getColumnIndex("totalprice")));
        assertEquals(3, orders.getInt(orders.getColumnIndex("totalitems")));
        orders.close();
    }
}
