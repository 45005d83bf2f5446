package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.fragments.RatingDialog;
import gr.cyravio.plus4u.fragments.SendEmailDialog;
import gr.cyravio.plus4u.fragments.SubcategoryScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** The product page shows the product (itemx.php), takes a rating and sends a suggestion (adding to the wish list: WishlistJobTest). */
@RunWith(RobolectricTestRunner.class)
public class ProductPageJobTest {

    private NewMain main;

    private <T extends DialogFragment> Dialog dialog(String tag, Class<T> type) {
        return AppHost.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return type.isInstance(f) ? ((DialogFragment) f).getDialog() : null;
        }, 120000);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void productPageShowsProductTakesRatingAndSendsSuggestion() {
        ShopServer.start();
        main = AppHost.start().get();
        JobSteps.tap(JobSteps.screen(main, MainScreen.class, "Gaming").getView().findViewById(R.id.gridview_main), "Phones");
        JobSteps.tap(JobSteps.screen(main, SubcategoryScreen.class, "Smartphones").getView().findViewById(R.id.common_gridview), "Smartphones");
        ItemsListScreen list = JobSteps.screen(main, ItemsListScreen.class, "Acme Phone X 128GB Black");
        JobSteps.tap((GridView) list.getView().findViewById(R.id.listItems), "Acme Phone X 128GB Black");
        DetailedItemXScreen item = JobSteps.screen(main, DetailedItemXScreen.class, "Maria");
        View page = item.getView();

        // Images, description and related products (the two tabs swap the area they share).
        assertEquals(3, ((ViewPager) page.findViewById(R.id.item_details_viewpager)).getAdapter().getCount());
        WebView description = page.findViewById(R.id.item_details_decription);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<b>Acme Phone X</b>"));
        page.findViewById(R.id.item_details_show_related).performClick();
        assertEquals(View.GONE, description.getVisibility());
        assertTrue(AppHost.screenText(main).contains("Silicone case for Phone X"));
        page.findViewById(R.id.item_details_show_desription).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());

        // A new rating reaches the server and shows once the page reloads.
        page.findViewById(R.id.item_details_add_rating).performClick();
        Dialog rating = dialog("rate", RatingDialog.class);
        type(rating, R.id.rating_dialog_sender_email, "rater@shop.example");
        type(rating, R.id.rating_dialog_message, "Solid phone");
        View stars = rating.findViewById(R.id.rating_dialog_rating_overlay);
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.75f, 1, 0));
        String grade = ((TextView) rating.findViewById(R.id.rating_dialog_rating_value_text)).getText().toString();
        rating.findViewById(R.id.rating_dialog_send_button).performClick();
        List<?> comments = AppHost.waitFor(() -> {
            List<?> c = (List<?>) ((Map<?, ?>) ShopServer.state().get("comments")).get("SC-100");
            return c.size() == 4 ? c : null;
        }, 120000);
        Map<?, ?> added = (Map<?, ?>) comments.get(3);
        assertEquals("rater@shop.example", added.get("email"));
        assertEquals("Solid phone", added.get("text"));
        assertEquals(grade, added.get("grade"));
        AppHost.waitFor(() -> ((TextView) rating.findViewById(R.id.rating_dialog_status)).getText().toString().contains("Thank you"), 120000);
        rating.findViewById(R.id.rating_dialog_cancel_button).performClick();
        JobSteps.screen(main, DetailedItemXScreen.class, "from 4 ratings");

        // Send by e-mail, through the share chooser.
        ExtendedFragmentManager.currentFragment.getView().findViewById(R.id.item_details_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_chooser_email).performClick();
        Dialog mail = dialog("send_email", SendEmailDialog.class);
        type(mail, R.id.send_email_sender_name, "Demo");
        type(mail, R.id.send_email_sender_email, "demo@shop.example");
        type(mail, R.id.send_email_receiver, "friend@shop.example");
        type(mail, R.id.send_email_message, "Have a look");
        mail.findViewById(R.id.send_email_send_button).performClick();
        Map<?, ?> sent = AppHost.waitFor(() -> (Map<?, ?>) ((List<?>) ShopServer.state().get("mails")).stream()
                .filter(m -> "friend@shop.example".equals(((Map<?, ?>) m).get("to"))).findFirst().orElse(null), 120000);
        assertEquals("Demo suggests Acme Phone X 128GB Black", sent.get("subject"));
        assertEquals("Have a look", sent.get("body"));
    }
}
