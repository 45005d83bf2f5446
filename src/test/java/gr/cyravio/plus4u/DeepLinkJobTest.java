package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galneno.controls.objects.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.ItemsListScreen;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** A shop link in the intent that launches the app, and links that reach the running app. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    /** Hands NewMain, as Android does, every activity start it resolves to; returns how many. */
    private static int deliverAll(ActivityController<NewMain> main) {
        int n = 0;
        AppHost.waitFor(() -> true, 100);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; n++) {
            assertEquals(NewMain.class.getName(), main.get().getPackageManager().resolveActivity(i, 0).activityInfo.name);
            main.newIntent(i);
        }
        return n;
    }

    @Test
    public void linksOpenTheirScreensAndAnUnknownOneGoesHome() {
        ShopServer.start();
        // A tap on a shop link starts NewMain, whose intent filter takes the shop's addresses.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/item?id=1003"));
        assertEquals(NewMain.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<NewMain> main = Robolectric.buildActivity(NewMain.class, link).setup();
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000);
        // Each link starts its screen once.
        assertEquals(1, deliverAll(main));
        DetailedItemXScreen item = OffersJobTest.screen(DetailedItemXScreen.class);
        assertEquals("1003", item.getArguments().getString("passedArgument"));
        AppHost.waitFor(() -> AppHost.screenText(main.get()).contains("Globex G7 Lite"), 30000);

        // The running app takes a list link in a new intent.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.shop.example/linkx?id=201&title=Laptops")));
        assertEquals(1, deliverAll(main));
        OffersJobTest.screen(ItemsListScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(main.get()).contains("Initech Book 14 laptop"), 30000);

        // A link to a screen the app does not know leads home.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/nosuchscreen?id=5")));
        deliverAll(main);
        OffersJobTest.screen(MainScreen.class);
        assertEquals(ExtendedFragmentManager.TAG_HOME, ExtendedFragmentManager.currentFragment.getTag());

        // A command link from another app or a web page is not run, in either form.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("plus4ugr://COMMAND/add_url_param/outside#1")));
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/command?x/add_url_param/outside#1")));
        assertEquals(0, deliverAll(main));
        assertFalse(Remote.ExtraPostParams.containsKey("outside"));
    }
}
