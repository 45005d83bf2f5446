package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.galneno.controls.statics.Strings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;

import java.util.ArrayDeque;
import java.util.List;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.widget.FeedWidgetProvider;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetJobTest.DeviceAppWidgetManager.class, WidgetJobTest.DeviceRemoteViewsAdapter.class})
public class WidgetJobTest {

    /**
     * The widget host as on a device: it shows each update from its own loop, in the order the app sent them, and
     * takes an update with no views (null). Robolectric's shows it inside the app's call and throws on null, and
     * showing a list runs the main looper, so the app's receiver would be entered again inside its own call.
     */
    @Implements(AppWidgetManager.class)
    public static class DeviceAppWidgetManager extends ShadowAppWidgetManager {
        private final ArrayDeque<Object[]> updates = new ArrayDeque<>();
        private boolean showing;

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (views == null)
                return;
            updates.add(new Object[] {appWidgetId, views});
            new Handler(Looper.getMainLooper()).post(this::showUpdates);
        }

        private void showUpdates() {
            if (showing)
                return;
            showing = true;
            for (Object[] u; (u = updates.poll()) != null; )
                super.updateAppWidget((Integer) u[0], (RemoteViews) u[1]);
            showing = false;
        }
    }

    /** As on a device, the rows of the widget's lists are collection items (else no row takes its fill-in intent). */
    @Implements(value = RemoteViewsAdapter.class, isInAndroidSdk = false)
    public static class DeviceRemoteViewsAdapter extends ShadowRemoteViewsAdapter {
        @Implementation
        @Override
        protected View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews row = (RemoteViews) getItem(position);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return row.apply(parent.getContext(), parent);
        }
    }

    private static ShadowAppWidgetManager host;
    private static int widgetId;

    /** The widget as the host shows it now (every update gives a new view). */
    private static View widget() {
        return host.getViewFor(widgetId);
    }

    /** The text of the rows that the widget's visible list shows (WidgetService's factory). */
    private static String rows(int listId) {
        ListView list = widget().findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            collect(list.getAdapter().getView(i, null, list), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), text);
    }

    @SuppressWarnings("unchecked")
    private static long widgetRequests() {
        return ((List<Object>) ShopServer.state().get("requests")).stream().filter(r -> r.toString().endsWith("/android/widget.php")).count();
    }

    /** Waits until the widget has asked widget.php again and shows no progress (its data and images are in). */
    private static void loaded(long requestsBefore) {
        AppHost.waitFor(() -> widgetRequests() > requestsBefore && widget().findViewById(R.id.feed_widget_progress).getVisibility() == View.GONE, 30000);
    }

    /** The home screen places the widget (its provider's onUpdate); it loads widget.php and the images. */
    private static void placeWidget() {
        host = shadowOf(AppWidgetManager.getInstance(ApplicationClass.context));
        host.setAlwaysRecreateViewsDuringUpdate(true); // each update goes into an AppWidgetHostView, as on a device
        long before = widgetRequests();
        widgetId = host.createWidget(FeedWidgetProvider.class, R.layout.feed_widget);
        loaded(before);
    }

    /** The widget's state is static: let its downloads end before the next test places it again. */
    @After
    public void widgetSettles() {
        AppHost.waitFor(() -> widget().findViewById(R.id.feed_widget_progress).getVisibility() == View.GONE, 30000);
    }

    private static String showTab(int tabId, int listId, String text) {
        widget().findViewById(tabId).performClick();
        return AppHost.waitFor(() -> rows(listId).contains(text) ? rows(listId) : null, 30000);
    }

    @Test
    public void widgetShowsOrdersWishesAndPostsAndOpensTheApp() {
        ShopServer.start();
        AppHost.start();
        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("username", "demo@shop.example").putString("password", Strings.EncryptAscii("demo1234")).commit();
        placeWidget();
        assertTrue(showTab(R.id.feed_widget_tab_orders, R.id.feed_widget_list_orders, "Order 2603140001").contains("3 items - 54.30 €"));
        showTab(R.id.feed_widget_tab_wish, R.id.feed_widget_list_wish, "Playbox 5 console");
        showTab(R.id.feed_widget_tab_fb, R.id.feed_widget_list_fb, "New arrivals in gaming this week!");

        // A tap on the first post: the list's template PendingIntent, filled in by the row.
        ListView posts = widget().findViewById(R.id.feed_widget_list_fb);
        posts.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        posts.layout(0, 0, 600, 800);
        posts.performItemClick(posts.getChildAt(0), 0, 0);
        Intent open = AppHost.nextStartedActivity(10000);
        assertEquals("https://app.shop.example/linkx?id=401&title=Consoles", open.getDataString());
        assertEquals(NewMain.class.getName(), ApplicationClass.context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void withoutLoginTheListsAskForItAndRefreshAsksTheServerAgain() {
        ShopServer.start();
        placeWidget();
        String orders = showTab(R.id.feed_widget_tab_orders, R.id.feed_widget_list_orders, "Συνδεθείτε για να δείτε τις παραγγελίες σας");
        assertTrue(orders, !orders.contains("Order"));
        showTab(R.id.feed_widget_tab_wish, R.id.feed_widget_list_wish, "Συνδεθείτε για να δείτε τη λίστα επιθυμιών σας");

        long before = widgetRequests();
        widget().findViewById(R.id.feed_widget_refresh).performClick();
        loaded(before);
    }
}
