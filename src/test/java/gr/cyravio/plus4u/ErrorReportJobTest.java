package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galneno.controls.statics.ErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportJobTest {

    /** The first report that errors.php received whose error_message contains the text. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> report(String message) {
        return AppHost.waitFor(() -> ((List<Map<String, String>>) ShopServer.state().get("errors")).stream()
                .filter(r -> r.getOrDefault("error_message", "").contains(message)).findFirst().orElse(null), 30000);
    }

    @Test
    public void aFailureInTheAppIsReportedToErrorsPhp() {
        ShopServer.start();
        ActivityController<NewMain> main = AppHost.start();
        // A link with a broken escape reaches the running app; UrlParser cannot decode it and reports the failure.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("plus4ugr://item/%ZZ")));
        Map<String, String> report = report("URLDecoder");
        assertTrue(report.get("error_message").startsWith("java.lang.IllegalArgumentException"));
        assertTrue(report.get("error_sub").startsWith("gr.cyravio.plus4u.statics.UrlParser.ParseSchemeString (UrlParser.java:"));
        assertTrue(report.get("stack").contains(" -> gr.cyravio.plus4u.statics.ExtendedFragmentManager.ShowFragmentByIntent"));
        assertEquals(Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT, report.get("device"));
        assertEquals("www.shop.example", report.get("host"));
    }

    @Test
    public void attachedTextGoesOutWithItsTagsAsEntities() {
        ShopServer.start();
        ErrorHandler.PostError(new Exception("SplashScreen: Invalid XML file."), "<cats><cat>1</cat>");
        assertEquals("&lt;cats&gt;&lt;cat&gt;1&lt;/cat&gt;", report("Invalid XML file").get("file_data"));
    }

    @Test
    public void aReportSentWhileTheBasketHoldsItemsStillReachesErrorsPhp() {
        ShopServer.start();
        DBHelper basket = new DBHelper(ApplicationClass.context);
        basket.addItemToOrder("1001", "Acme Phone X 128GB Black", 399f, 1, "", "In stock", 0);
        basket.FixBasketGETParameter(true); // as the basket screen does when it shows its items
        ErrorHandler.PostError(new Exception("Report with a basket"));
        assertEquals("1001x1", report("Report with a basket").get("basket"));
    }
}
