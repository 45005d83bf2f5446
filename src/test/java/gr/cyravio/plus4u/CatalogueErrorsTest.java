package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galneno.controls.statics.LocalFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.parsers.FiltersParser;
import gr.cyravio.plus4u.parsers.ItemXParser;
import gr.cyravio.plus4u.parsers.MainScreenContents;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.FilterGroup;
import host.AppHost;
import shopserver.ShopServer;

/** The error paths the catalogue jobs rest on: replies the parsers refuse, and a product the server does not know. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueErrorsTest {

    private static InputStream reply(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsersRefuseBrokenReplies() throws Exception {
        assertNull(new MainScreenContents().parse(reply("<categories><category><cat>1</cat>")));
        assertNull(new MainScreenContents().parse(reply("")));

        // A broken cached product page is refused and deleted, so the next visit downloads it again.
        File cached = new File(LocalFiles.CacheDirectory + "plus4u_item_details1001.xml");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "<items><item><id>1001</id><title>Acme".getBytes(StandardCharsets.UTF_8));
        assertNull(new ItemXParser().returnItem(reply("<items><item><id>1001</id><title>Acme"), cached));
        assertFalse(cached.exists());
        // A well-formed reply without a product gives no product either.
        assertNull(new ItemXParser().returnItem(reply("<items></items>"), null));

        // Filters keep the groups read before the reply breaks off.
        ArrayList<FilterGroup> groups = new FiltersParser().parse(reply(
                "<filters><filter title=\"Brand\" key=\"fid-1\"><value key=\"1\">Acme</value></filter><filter title=\"Colour\" key=\"fid-2\"><val"));
        assertEquals(1, groups.size());
        assertEquals("fid-1", groups.get(0).getFilterKey());
    }

    @Test
    public void unknownProductLeavesThePageHidden() {
        ShopServer.start();
        ActivityController<NewMain> main = AppHost.start();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/item?id=9999")));
        main.newIntent(AppHost.nextStartedActivity(10000));
        DetailedItemXScreen page = AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                ? (DetailedItemXScreen) ExtendedFragmentManager.currentFragment : null, 30000);
        AppHost.waitFor(() -> ((List<?>) ShopServer.state().get("requests")).stream().anyMatch(r -> r.toString().contains("/android/itemx.php?id=9999")), 30000);
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing(), 30000);
        assertNull(page.returnedItemInfo);
        assertNotEquals(View.VISIBLE, page.getView().findViewById(R.id.item_details_scroll).getVisibility());
        assertEquals("", ((TextView) page.getView().findViewById(R.id.item_details_title)).getText().toString());
    }
}
