package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.fragments.ThankyouFragment;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {

    /** Picks a row of one of the app's spinners as a tap does: open its list, tap the row. */
    static void pick(View page, int spinnerId, int position) {
        page.findViewById(spinnerId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.extended_spinner_dialog_list);
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** The view under v that shows this text (the terms dialog's buttons have no ids). */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void quickOrderWithPromoPickupAndCardReachesServer() {
        ShopServer.start();
        ActivityController<NewMain> app = AppHost.start();
        NewMain main = app.get();
        BasketJobTest.addFromProductPage(main, "1001", "Acme Phone X 128GB Black");
        main.findViewById(R.id.kalathi_button).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.oloklirosh) != null && main.findViewById(R.id.oloklirosh).isShown(), 30000);
        main.findViewById(R.id.oloklirosh).performClick();

        Checkout checkout = AppHost.waitFor(() -> Checkout.instance, 30000);
        GridView promos = AppHost.waitFor(() -> { GridView g = main.findViewById(R.id.listPromoItems); return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0 ? g : null; }, 30000);
        View row = promos.getAdapter().getView(0, null, promos);
        assertEquals("Globex fast charger 30W", ((TextView) row.findViewById(R.id.list_item_product_title)).getText().toString());
        row.findViewById(R.id.list_item_buy).performClick();
        main.findViewById(R.id.btnNext).performClick();
        AppHost.waitFor(() -> checkout.GetActualPage() == Checkout.BASIC_PAGE, 10000);

        View basic = checkout.checkoutBasic.getView();
        type(basic, R.id.accountscreen_lastname, "Buyer");
        type(basic, R.id.accountscreen_email, "anna@example.org");
        type(basic, R.id.accountscreen_phone, "6912345678");
        pick(basic, R.id.spDelivery, 1);
        AppHost.waitFor(() -> basic.findViewById(R.id.checkoutbasic_pickup_points_container).isShown(), 30000);
        pick(basic, R.id.spPickupPoint, 1);
        pick(basic, R.id.spPayment, 0);
        pick(basic, R.id.spParastatiko, 1);
        type(basic, R.id.accountinvoice_company, "Anna Buyer Ltd");
        type(basic, R.id.accountinvoice_profession, "Retail");
        type(basic, R.id.accountinvoice_address, "Main Street 1");
        type(basic, R.id.accountinvoice_afm, "123456789");
        type(basic, R.id.accountinvoice_doy, "Athens");
        type(basic, R.id.accountinvoice_phone, "2101234567");
        // Leaving the app and coming back builds the page again; the order keeps its invoice.
        app.pause().resume();
        View rebuilt = checkout.checkoutBasic.getView();
        // A required field left empty keeps the order on this step.
        main.findViewById(R.id.btnNext).performClick();
        assertEquals(main.getString(R.string.checkout_basic_personal_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(Checkout.BASIC_PAGE, checkout.GetActualPage());
        type(rebuilt, R.id.accountscreen_firstname, "Anna");
        main.findViewById(R.id.btnNext).performClick();
        AppHost.waitFor(() -> checkout.GetActualPage() == Checkout.VALIDATE_PAGE, 10000);
        assertTrue(Checkout.orderAccountData.isInvoice);
        AppHost.waitFor(() -> AppHost.screenText(main).contains("1 x Globex fast charger 30W\n19.90€"), 30000);
        assertTrue(AppHost.screenText(main).contains("418.90€"));

        // Send, accept the terms, pay on the card page: the page ends at its success url.
        main.findViewById(R.id.btnNext).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.checkout_step_validate_accept)).performClick();
        WebView web = AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_web), 30000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/android/checkout_webpay.php?result=success&payid=1001");

        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof ThankyouFragment, 30000);
        List<?> orders = (List<?>) ShopServer.state().get("orders");
        Map<?, ?> order = (Map<?, ?>) orders.get(orders.size() - 1);
        Map<?, ?> fields = (Map<?, ?>) order.get("fields");
        assertEquals("418.90", order.get("total"));
        assertEquals("1005", fields.get("promoproducts"));
        assertEquals("2", fields.get("cboPickup"));
        assertEquals("anna@example.org", fields.get("EMail"));
        AppHost.waitFor(() -> AppHost.screenText(main).contains(order.get("code").toString()), 10000);
        assertEquals(0, new DBHelper(main).getTotalQuantity());
        assertEquals(View.GONE, main.findViewById(R.id.basket_badge).getVisibility());
    }
}
