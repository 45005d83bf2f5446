package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.activities.GCMActivity;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.fragments.CrazyScreen;
import gr.cyravio.plus4u.fragments.DetailedItemXScreen;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.fragments.SpecialScreen;
import gr.cyravio.plus4u.fragments.WebViewScreen;
import gr.cyravio.plus4u.statics.GAnalytics;
import gr.cyravio.plus4u.structures.NotificationObject;
import host.AppHost;

/** Web pages (the web screen and the web dialog) and analytics. */
@RunWith(RobolectricTestRunner.class)
public class WebJobTest {

    private static WebView openCompanyPage(NewMain main) {
        HistoryPrefsJobTest.menu(main, R.string.menu_contact);
        return OffersJobTest.screen(WebViewScreen.class).getView().findViewById(R.id.webview_web);
    }

    @After
    public void after() {
        OffersJobTest.closeApp();
    }

    @Test
    public void companyPageWebDialogAndTheirLinks() throws Exception {
        ActivityController<NewMain> main = OffersJobTest.start();
        WebView web = openCompanyPage(main.get());
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.shop.example/android/company", url);
        assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("About us"));
        // Links of other sites load in the page; the shop's app links open the app's screens.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/android/company/terms.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.shop.example/specials"));
        OffersJobTest.deliver(main);
        OffersJobTest.screen(SpecialScreen.class);

        String terms = "https://www.shop.example/android/company/terms.html";
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("plus4ugr://inwebdialog/" + Uri.encode(terms))));
        Dialog dialog = AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null, 10000);
        WebView inDialog = dialog.findViewById(R.id.dialog_web);
        assertEquals(terms, shadowOf(inDialog).getLastLoadedUrl());
        assertTrue(shadowOf(inDialog).getWebViewClient().shouldOverrideUrlLoading(inDialog, "plus4ugr://crazy"));
        assertFalse(dialog.isShowing());
        OffersJobTest.screen(CrazyScreen.class);
        // An app link in the dialog closes it and opens its screen.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("plus4ugr://inwebdialog/" + Uri.encode(terms))));
        Dialog again = AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null, 10000);
        WebView inAgain = again.findViewById(R.id.dialog_web);
        assertTrue(shadowOf(inAgain).getWebViewClient().shouldOverrideUrlLoading(inAgain, "https://app.shop.example/item?id=1003"));
        assertFalse(again.isShowing());
        OffersJobTest.deliver(main);
        OffersJobTest.screen(DetailedItemXScreen.class);
        AppHost.waitFor(() -> AppHost.screenText(main.get()).contains("Globex G7 Lite"), 30000);
    }

    @Test
    public void screenViewsAndEventsReachTheTracker() throws Exception {
        NewMain main = OffersJobTest.start().get();
        List<Map<String, String>> hits = AppHost.waitFor(() -> hit("home"), 20000);
        Map<String, String> home = hits.get(0);
        assertEquals("UA-00000000-1", home.get("&tid"));
        assertEquals("screenview", home.get("&t"));
        assertEquals("EUR", home.get("&cu"));
        openCompanyPage(main);
        AppHost.waitFor(() -> Tracker.getSentHits().stream().anyMatch(h -> String.valueOf(h.get("&cd")).startsWith("web")), 20000);

        // A tapped notification opens GCMActivity, which counts the view as an event.
        NotificationObject note = new NotificationObject();
        note.id = "7";
        note.message = "Offer";
        Robolectric.buildActivity(GCMActivity.class, new Intent(main, GCMActivity.class).putExtra("notification_object", note)).setup();
        AppHost.waitFor(() -> Tracker.getSentHits().stream().anyMatch(h -> "event".equals(h.get("&t")) && "Notification".equals(h.get("&ec")) && "ID: 7".equals(h.get("&el"))), 20000);

        // A sample rate of 0 turns the analytics off.
        GAnalytics.sample_rate = 0;
        int sent = Tracker.getSentHits().size();
        HistoryPrefsJobTest.menu(main, R.string.menu_preferences);
        OffersJobTest.screen(PreferenceFragment.class);
        Thread.sleep(1000);
        GAnalytics.sample_rate = 100;
        assertEquals(sent, Tracker.getSentHits().size());
    }

    private static List<Map<String, String>> hit(String screen) {
        List<Map<String, String>> hits = Tracker.getSentHits();
        hits.removeIf(h -> !screen.equals(h.get("&cd")));
        return hits.isEmpty() ? null : hits;
    }
}
