/*
 * Shows a newsletter page in a WebView with JavaScript, zoom and caching turned off. Navigation to
 * the page itself or to any URL containing "/link.php" loads in place. Other URLs are turned into
 * an Intent by UrlParser and started outside the view. Page script can call
 * AppInterface.getNewsletterId, which saves a non-empty id under "newsletter_id" in the "settings"
 * preferences.
 */
package gr.cyravio.plus4u.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.UrlParser;

public class NewsLetterScreen extends subFragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View r = inflater.inflate(R.layout.newsletter_base,container,false);

        final WebView webview = r.findViewById(R.id.newsletter_web);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webview.setClickable(true);
        // A scale of 1 percent is below the minimum, so together with the wide viewport the page
        // starts fully zoomed out.
        webview.setInitialScale(1);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page script sees this object as window.AppInterface, and only its @JavascriptInterface
        // methods are callable.
        webview.addJavascriptInterface(new CustomJavaScriptInterface(),"AppInterface");

        webview.loadUrl("https://www.shop-portal.example/android/newsletter.php");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView obj, String url)  {
                // Returning true stops the WebView from loading the URL itself. Even when
                // UrlParser yields no Intent, the URL is not loaded. Any exception falls back to
                // loading in place.
                boolean r = true;

                try {
                    if (!Strings.NullToEmpty(url).equals("https://www.shop-portal.example/android/newsletter.php")){
                        if (!Strings.NullToEmpty(url).equals("https://www.shop-portal.example/android/newsletter.php") && !Strings.NullToEmpty(url).contains("/link.php")) {
                            Intent i=UrlParser.ParseUrlString(UrlParser.InvalidateUrl(url));
                            if (i!=null){
                                startActivity(i);
                            }
                        } else {
                            r=false;
                        }
                    } else {
                        r = false;
                    }
                } catch (Exception ignored){
                    r = false;
                }

                return r;
            }
        });

        return r;
    }

    private class CustomJavaScriptInterface {
        @JavascriptInterface
        public void getNewsletterId(String id) {
            // Null or empty ids are ignored. commit writes synchronously, and a detached
            // fragment's failure is swallowed.
            if (!Strings.NullToEmpty(id).equals("")){
                try {
                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("newsletter_id",id).commit();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
