package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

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

    private ActivityController<NewMain> main;

    /** A data message as Firebase builds it from the payload: the keys the service reads. */
    private static RemoteMessage message(String id, String cat, String img) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("tlt", "Title " + id);
        data.putString("msg", "Message " + id);
        data.putString("cat", cat);
        data.putString("img", img);
        return new RemoteMessage(data);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> tokenEntry(String token) {
        return AppHost.waitFor(() -> ((Map<String, Map<String, String>>) ShopServer.state().get("tokens")).get(token), 30000);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user leaves the app: NewMain finishes, so the next start in this JVM is a first run again. */
    @After
    public void leaveApp() {
        main.get().finish();
        main.pause().stop().destroy();
    }

    @Test
    public void tokenReachesServerAndTappedNotificationOpensItsScreen() throws Exception {
        ShopServer.start();
        main = AppHost.start();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("push-token-1");
        assertEquals("upd", tokenEntry("push-token-1").get("action"));

        service.onMessageReceived(message("101", "1", "offer.png"));
        Notification n = notifications().getNotification(R.string.app_name);
        assertEquals("Title 101", n.extras.getString(Notification.EXTRA_TITLE));
        Bitmap picture = (Bitmap) n.extras.get(Notification.EXTRA_PICTURE);
        assertEquals(2 * picture.getHeight(), picture.getWidth()); // the 720x360 image of get_notification_image.php

        n.contentIntent.send();
        Intent tap = AppHost.nextStartedActivity(10000);
        assertEquals(GCMActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(GCMActivity.class, tap).setup();
        Intent link = AppHost.nextStartedActivity(30000);
        assertEquals(NewMain.class.getName(), main.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        main.newIntent(link); // NewMain is running (singleTask): the link reaches it as a new intent
        AppHost.waitFor(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen
                && AppHost.screenText(main.get()).contains("Brewmaster espresso machine"), 30000);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchedOffCategoryAndIncompleteMessagesShowNothing() {
        ShopServer.start();
        main = AppHost.start();
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.PREFERENCES, null, null);
        CheckBox offers = AppHost.waitFor(() -> {
            LinearLayout categories = main.get().findViewById(R.id.wrapperNotifCategories);
            return categories == null || categories.getChildCount() == 0 ? null : (CheckBox) categories.getChildAt(0);
        }, 30000);
        assertEquals("Offers", offers.getText().toString());
        offers.performClick();

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("push-token-2");
        assertEquals("1", tokenEntry("push-token-2").get("categories")); // the switched-off categories go with the token

        service.onMessageReceived(message("102", "1", "0"));
        service.onMessageReceived(message("", "2", "0"));
        assertTrue(notifications().getAllNotifications().isEmpty());

        service.onMessageReceived(message("103", "2", "0"));
        Notification n = notifications().getNotification(R.string.app_name);
        assertEquals("Message 103", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertFalse(((List<Object>) ShopServer.state().get("requests")).toString().contains("get_notification_image.php?id=10"));
    }
}
