package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.AccountAddressList;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.SwipeMenu;
import gr.cyravio.plus4u.structures.AccountInfoAddress;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    /** Opens the side menu and taps the item with this label. */
    static void menu(NewMain main, int label) {
        if (!SwipeMenu.isShowingMenu)
            main.findViewById(R.id.menu_button).performClick();
        ListView list = main.findViewById(R.id.listMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tvMenuLabel)).getText().toString().equals(main.getString(label))) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(label));
    }

    /** The latest dialog holding a view with this id, once shown. */
    static Dialog dialogWith(int id) {
        return AppHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
        }, 30000);
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Opens the login dialog from the side menu and sends these credentials. */
    static Dialog logIn(NewMain main, String email, String password) {
        menu(main, R.string.menu_login);
        Dialog login = dialogWith(R.id.login_login_button);
        type(login, R.id.login_username, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_login_button).performClick();
        return login;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> account(String email) {
        return (Map<String, Object>) ((Map<?, ?>) ShopServer.state().get("accounts")).get(email);
    }

    /** Whether the side menu lists an item with this label. */
    static boolean menuShows(NewMain main, int label) {
        ListView list = main.findViewById(R.id.listMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvMenuLabel)).getText().toString().equals(main.getString(label)))
                return true;
        return false;
    }

    /** The titles of the addresses that the account screen holds. */
    static List<String> addressTitles() {
        List<String> titles = new ArrayList<>();
        for (AccountInfoAddress a : AccountAddressList.thisAccountData.addresses)
            titles.add(a.title);
        return titles;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registerLogOutLogInLogInAgainAtNextStartAndEditAccount() {
        ShopServer.start();
        ActivityController<NewMain> controller = AppHost.start();
        NewMain main = controller.get();

        menu(main, R.string.menu_register);
        Dialog register = dialogWith(R.id.register_register_button);
        type(register, R.id.register_username, "new@example.org");
        type(register, R.id.register_password, "pass5678");
        type(register, R.id.register_password_confirm, "pass5678");
        type(register, R.id.register_first_name, "Nina");
        type(register, R.id.register_last_name, "New");
        register.findViewById(R.id.register_register_button).performClick();
        AppHost.waitFor(() -> ApplicationClass.isLoggedIn, 30000);
        assertEquals("Nina", account("new@example.org").get("firstname"));
        assertEquals("new@example.org", ApplicationClass.Username);

        // Log out: the user's data goes, the server is told.
        menu(main, R.string.menu_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ((List<?>) ShopServer.state().get("requests")).stream()
                .anyMatch(r -> r.toString().contains("/android/logout.php?username=new%40example.org")), 30000);
        assertFalse(ApplicationClass.isLoggedIn);
        assertTrue(main.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(menuShows(main, R.string.menu_login));

        // Log in: a wrong password first shows the server's message, then the right one logs in.
        Dialog login = logIn(main, "demo@shop.example", "wrong");
        TextView response = login.findViewById(R.id.login_response);
        AppHost.waitFor(() -> response.getText().toString().equals("Wrong e-mail or password."), 30000);
        assertFalse(ApplicationClass.isLoggedIn);
        type(login, R.id.login_password, "demo1234");
        login.findViewById(R.id.login_login_button).performClick();
        AppHost.waitFor(() -> ApplicationClass.isLoggedIn && !login.isShowing(), 30000);
        assertEquals("Demo", main.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("firstName", ""));

        // Next start (a new process: no user in memory): logged in again from the stored credentials.
        main.finish();
        controller.pause().stop().destroy();
        ApplicationClass.isLoggedIn = false;
        ApplicationClass.Username = null;
        ApplicationClass.Password = null;
        NewMain again = AppHost.start().get();
        AppHost.waitFor(() -> ApplicationClass.isLoggedIn && menuShows(again, R.string.menu_logout), 30000);
        assertEquals("demo@shop.example", ApplicationClass.Username);

        // Account screen: change the address and the invoice details on the server.
        menu(again, R.string.menu_account);
        Dialog accountScreen = dialogWith(R.id.accountscreen_addresses);
        accountScreen.findViewById(R.id.accountscreen_addresses).performClick();
        Dialog addresses = dialogWith(R.id.accountlist_list);
        ListView list = addresses.findViewById(R.id.accountlist_list);
        list.getAdapter().getView(1, null, list).performClick();
        Dialog address = dialogWith(R.id.accountaddress_save);
        // A save that the server refuses leaves the list as it was; the next save replaces the address once.
        List<String> titlesBefore = addressTitles();
        account("demo@shop.example").put("password", "changed elsewhere");
        type(address, R.id.accountaddress_title, "Office");
        type(address, R.id.accountaddress_city, "Patras");
        address.findViewById(R.id.accountaddress_save).performClick();
        AppHost.waitFor(() -> "Please log in again: wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertEquals(titlesBefore, addressTitles());
        account("demo@shop.example").put("password", "demo1234");
        address.findViewById(R.id.accountaddress_save).performClick();
        AppHost.waitFor(() -> "Patras".equals(((List<Map<String, String>>) account("demo@shop.example").get("addresses")).get(0).get("city")), 30000);
        AppHost.waitFor(() -> !address.isShowing(), 30000);
        assertEquals(titlesBefore.size(), addressTitles().size());
        assertEquals(1, Collections.frequency(addressTitles(), "Office"));
        addresses.findViewById(R.id.accountlist_back).performClick();

        accountScreen.findViewById(R.id.accountscreen_invoices).performClick();
        Dialog invoices = dialogWith(R.id.accountlist_list);
        ListView invoiceList = invoices.findViewById(R.id.accountlist_list);
        invoiceList.getAdapter().getView(1, null, invoiceList).performClick();
        Dialog invoice = dialogWith(R.id.accountinvoice_save);
        type(invoice, R.id.accountinvoice_company, "Demo Holdings");
        // A refused save keeps the dialog open with the edit, to be saved again.
        account("demo@shop.example").put("password", "changed elsewhere");
        ShadowToast.reset();
        invoice.findViewById(R.id.accountinvoice_save).performClick();
        AppHost.waitFor(() -> "Please log in again: wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertTrue(invoice.isShowing());
        account("demo@shop.example").put("password", "demo1234");
        invoice.findViewById(R.id.accountinvoice_save).performClick();
        AppHost.waitFor(() -> "Demo Holdings".equals(((List<Map<String, String>>) account("demo@shop.example").get("invoices")).get(0).get("company")), 30000);
    }
}
