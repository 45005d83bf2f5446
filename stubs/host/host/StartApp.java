// The README's start command: the app run from its launcher activity in its host (Robolectric) against the stand-in shop server.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import gr.cyravio.plus4u.activities.NewMain;
import shopserver.ShopServer;

/**
 * The README's start command: starts the stand-in shop server, runs the app from its launcher activity
 * in its host and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        NewMain main = AppHost.start().get();
        // The home screen fills itself from the server; let it settle before reading it.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("=== " + main.getClass().getSimpleName() + " shows:");
        System.out.println(AppHost.screenText(main));
    }
}
