package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.statics.LocalFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.MainScreen;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

/** The start: the splash screen downloads the contents, caches the splash image and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void splashLoadsContentsCachesSplashImageAndShowsHome() {
        ShopServer.start();
        NewMain main = AppHost.start().get();
        assertTrue(((List<?>) ShopServer.state().get("requests")).stream().anyMatch(r -> r.toString().contains("/android/catsx.php")));
        File splash = new File(LocalFiles.FilesDirectory + "splash_image.png");
        assertTrue(splash.length() > 0);
        assertEquals(480, BitmapFactory.decodeFile(splash.getPath()).getWidth());
        assertEquals("3", main.getSharedPreferences("settings", 0).getString("splash_id", ""));

        GridView grid = main.findViewById(R.id.gridview_main);
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof MainScreen
                && grid.getAdapter() != null && grid.getAdapter().getCount() == 4, 120000);
        String text = AppHost.screenText(main);
        assertTrue(text, text.contains("Phones") && text.contains("Home & Kitchen") && text.contains("Gaming"));
        assertEquals(4, ((ViewPager) main.findViewById(R.id.page_banners_pager)).getAdapter().getCount());

        // A stored header colour that is no colour leaves the header as the layout has it, and the screen opens.
        main.getSharedPreferences("settings", 0).edit().putString("logo_color", "0D47A1").commit();
        NewMain again = Robolectric.buildActivity(NewMain.class).setup().get();
        assertTrue(again.findViewById(R.id.header_bar).isShown());
    }
}
