package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.GCMActivity;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.services.MyFirebaseMessagingService;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private static RemoteMessage message(String id, String cat, String img) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("tlt", "Title " + id);
        data.putString("msg", "Message " + id);
        data.putString("cat", cat);
        data.putString("img", img);
        return new RemoteMessage(data);
    }

    @Test
    public void tokenReachesServerAndTappedNotificationOpensItsScreen() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShopServer.start();
        ActivityController<NewMain> main = AppHost.start();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("push-token-1");
        Map<?, ?> entry = AppHost.waitFor(() -> (Map<?, ?>) ((Map<?, ?>) ShopServer.state().get("tokens")).get("push-token-1"), 30000);
        assertEquals("upd", entry.get("action"));

        service.onMessageReceived(message("101", "1", "offer.png"));
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.string.app_name);
        assertNotNull(n);
        assertEquals("Title 101", n.extras.getString(Notification.EXTRA_TITLE));
        Bitmap picture = (Bitmap) n.extras.get(Notification.EXTRA_PICTURE);
        assertEquals(2 * picture.getHeight(), picture.getWidth()); // the 720x360 image that get_notification_image.php served

        n.contentIntent.send();
        Intent tap = AppHost.nextStartedActivity(10000);
        assertEquals(GCMActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(GCMActivity.class, tap).setup();
        Intent link = AppHost.nextStartedActivity(30000);
        main.newIntent(link);
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                && AppHost.screenText(main.get()).contains("Brewmaster espresso machine"), 30000);
    }
}
