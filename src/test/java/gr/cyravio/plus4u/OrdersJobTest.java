package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.OrdersScreen;
import gr.cyravio.plus4u.fragments.SpecificOrder;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {

    @Test
    public void ordersFromServerAnUnknownNumberAndOneOrdersDetails() {
        ShopServer.start();
        NewMain main = AppHost.start().get();
        AccountJobTest.logIn(main, "demo@shop.example", "demo1234");
        AppHost.waitFor(() -> ApplicationClass.isLoggedIn, 30000);

        AccountJobTest.menu(main, R.string.menu_orders);
        ListView orders = AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof OrdersScreen
                && ((OrdersScreen) ExtendedFragmentManager.currentFragment).getListView().getCount() == 1
                ? ((OrdersScreen) ExtendedFragmentManager.currentFragment).getListView() : null, 30000);
        TextView code = orders.getAdapter().getView(0, null, orders).findViewById(R.id.order_id);
        assertEquals("2603140001", code.getText().toString());

        // An order number the server does not know is not found and not stored.
        main.findViewById(R.id.orders_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.order_number)).setText("999");
        dialog.findViewById(R.id.add_order_button).performClick();
        AppHost.waitFor(() -> main.getString(R.string.order_order_not_found).equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertEquals(1, new DBHelper(main).returnOrders().getCount());

        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        String details = AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof SpecificOrder
                && ((ListView) main.findViewById(R.id.specific_order_list)).getAdapter() != null ? AppHost.screenText(main) : null, 30000);
        assertTrue(details, details.contains("2603140001") && details.contains("14/03/2026 10:20") && details.contains("Silicone case for Phone X"));
    }
}
