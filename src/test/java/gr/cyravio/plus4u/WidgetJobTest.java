package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galneno.controls.statics.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.widget.FeedWidgetProvider;
import host.AppHost;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobTest.DeviceAppWidgetManager.class)
public class WidgetJobTest {

    /** The widget host as a device runs it: an update with no views (null) is accepted, where Robolectric's throws. */
    @Implements(AppWidgetManager.class)
    public static class DeviceAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (views != null)
                super.updateAppWidget(appWidgetId, views);
        }
    }

    /** The text of a widget list as the host shows it: the rows that WidgetService's factory gives. */
    private static String rows(View widget, int listId) {
        ListView list = widget.findViewById(listId);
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

    private static ShadowAppWidgetManager host;
    private static int widgetId;

    /** The widget's view as the host shows it now (each update gives a new one). */
    private static View widget() {
        return host.getViewFor(widgetId);
    }

    /** The widget host places the widget (its provider's onUpdate) and the widget loads widget.php. */
    private static void placeWidget() {
        host = shadowOf(AppWidgetManager.getInstance(ApplicationClass.context));
        host.setAlwaysRecreateViewsDuringUpdate(true); // each update's views go into an AppWidgetHostView, as on a device
        widgetId = host.createWidget(FeedWidgetProvider.class, R.layout.feed_widget);
        try { AppHost.waitFor(() -> widget().findViewById(R.id.feed_widget_progress).getVisibility() == View.GONE
                && !rows(widget(), R.id.feed_widget_list_orders).isEmpty(), 30000); } catch (AssertionError e) {
            System.out.println("DBG progress=" + widget().findViewById(R.id.feed_widget_progress).getVisibility() + " list=" + widget().findViewById(R.id.feed_widget_list_orders).getVisibility()
                + " adapter=" + ((ListView) widget().findViewById(R.id.feed_widget_list_orders)).getAdapter() + " orders=" + FeedWidgetProvider.dataOrders.size() + " fb=" + FeedWidgetProvider.dataFb.size()
                + " req=" + ShopServer.state().get("requests"));
            throw e; }
    }

    @Test
    public void widgetShowsOrdersWishesAndPostsAndOpensTheApp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShopServer.start();
        AppHost.start();
        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("username", "demo@shop.example").putString("password", Strings.EncryptAscii("demo1234")).commit();
        placeWidget();
        assertTrue(rows(widget(), R.id.feed_widget_list_orders).contains("Order 2603140001"));

        widget().findViewById(R.id.feed_widget_tab_wish).performClick();
        AppHost.waitFor(() -> rows(widget(), R.id.feed_widget_list_wish).contains("Playbox 5 console"), 30000);
        widget().findViewById(R.id.feed_widget_tab_fb).performClick();
        AppHost.waitFor(() -> rows(widget(), R.id.feed_widget_list_fb).contains("New arrivals in gaming this week!"), 30000);

        ListView posts = widget().findViewById(R.id.feed_widget_list_fb);
        posts.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        posts.layout(0, 0, 600, 800);
        posts.performItemClick(posts.getChildAt(0), 0, 0);
        Intent open = AppHost.nextStartedActivity(10000);
        assertEquals("https://app.shop.example/linkx?id=401&title=Consoles", open.getDataString());
        assertEquals(NewMain.class.getName(), ApplicationClass.context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}
