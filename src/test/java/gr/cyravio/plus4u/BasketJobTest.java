package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BasketJobTest {

    static void addFromProductPage(NewMain main, String id, String title) {
        Bundle args = new Bundle();
        args.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + id);
        args.putString("passedArgument", id);
        args.putString("passedFragmentTitle", title);
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, args, title);
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                && ((DetailedItemXScreen) ExtendedFragmentManager.currentFragment).returnedItemInfo != null, 30000);
        main.findViewById(R.id.item_details_basket_icon).performClick();
    }

    @Test
    public void basket() {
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
        AppHost.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return badge.getText().toString().equals("2"); }, 20000);
        System.out.println(AppHost.screenText(main));
    }
}
