/*
 * Extends WebView with setup from XML attributes, pause and resume handling, cookie copying and
 * page-source retrieval. On inflation it applies transparency and cache clearing, enables DOM
 * storage and syncs cookies. onPause remembers the current URL and loads a blank page; onResume
 * reloads that URL. An optional Events listener receives key-up and scroll notifications.
 * GetUrlSource installs its own WebViewClient, loads the URL, and on the first real page finish
 * runs a script through GetSource, which reports into a shared Result object and calls its
 * OnComplete.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.R;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.statics.WebRequest;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class nvkWebView extends WebView {

    /**
     * Events
     */
    public interface Events {
        /**
         * Called after the default key dispatch, for ACTION_UP events only, and only while a
         * listener is set.
         */
        void KeyUp(KeyEvent keyEvent, int keyCode);

        /**
         * Receives the new scroll offsets after every scroll change.
         */
        void Scrolled(int x, int y);
    }

    /**
     * Definitions
     */
    public static final String GET_SOURCE_JAVASCRIPT_HTML = "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()";
    /**
     * Serializes the whole document node. The HTML script above instead wraps the html element's
     * innerHTML in bare html tags, so the doctype and any attributes on that element are lost.
     */
    public static final String GET_SOURCE_JAVASCRIPT_DOCUMENT = "new XMLSerializer().serializeToString(document)";

    private Events events;
    /**
     * Updated in onScrollChanged just before Events.Scrolled is called.
     */
    public int scroll_x, scroll_y;
    public boolean isTransparent = false;
    /**
     * Clear the cache every time the webview is started
     */
    public boolean alwaysClearCache = false;
    /**
     * Will be executed on the thread which holds the webview layout
     */
    public Runnable runOnConfigurationChange = null;

    /**
     * Constructors
     * @param context
     */
    public nvkWebView(Context context) {
        // Skips initializeProperties, so views built this way don't enable DOM storage, sync
        // cookies or read the XML flags.
        super(context);
    }

    public nvkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context, attrs);
    }

    public nvkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context, attrs);
    }

    /**
     * Url to reload after a pause
     */
    private String beforePauseUrl = null;

    /**
     * Initialize properties
     * @param context
     * @param attrs
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        // Set xml attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkWebView);
        // The current field values serve as defaults, so a missing attribute leaves each flag
        // false.
        this.isTransparent = a.getBoolean(R.styleable.nvkWebView_isTransparent, this.isTransparent);
        this.alwaysClearCache = a.getBoolean(R.styleable.nvkWebView_alwaysClearCache, this.alwaysClearCache);
        a.recycle();

        // Init properties
        if (this.isTransparent) {
            this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            Views.setBackground(this, null);
            // Alpha byte 1 rather than 0; setTransparent uses a fully zero color instead.
            this.setBackgroundColor(0x01000000);
        }
        if (this.alwaysClearCache)
            ClearCache(context);
        // Runs on every XML inflation, whatever the attributes say.
        EnableWebStorage();
        try {
            // A failure to sync cookies is ignored so construction still completes.
            CookieSyncManager.createInstance(this.getContext()).sync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets events
     *
     * @param events
     */
    public void SetEvents(Events events) {
        this.events = events;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Clear cache
     */
    public void ClearCache() {
        ClearCache(Application.context);
    }

    public void ClearCache(Context context) {
        // Each clearing step has its own try, so a failure in one doesn't stop the others.
        try {
            clearHistory();
        } catch (Exception ignored) {
        }
        try {
            clearFormData();
        } catch (Exception ignored) {
        }
        try {
            clearCache(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        // Captured before the blank page loads; reading it afterwards would return the blank page
        // instead.
        this.beforePauseUrl = this.getUrl();
        super.onPause();
        // Loaded after super.onPause, leaving an empty document in the paused view.
        this.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            CookieSyncManager.createInstance(this.getContext()).sync();
        } catch (Exception ignored) {
        }
        // Reloads only if onPause ran before; a resume without an earlier pause loads nothing.
        // Cookies are synced both before and after the reload request.
        if (beforePauseUrl != null)
            this.loadUrl(beforePauseUrl);
        try {
            CookieSyncManager.createInstance(this.getContext()).sync();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.runOnConfigurationChange != null)
            try {
                // Posted with zero delay, so the runnable goes to the view's message queue and
                // runs after the current configuration callback returns.
                this.postDelayed(runOnConfigurationChange, 0);
            } catch (Exception ignored) {
            }
    }

    /**
     * Set the webview to be transparent
     *
     * @param isTransparent
     */
    public void setTransparent(boolean isTransparent) {
        // Passing false only stores the flag. It doesn't undo the layer type or background set by
        // an earlier true.
        this.isTransparent = isTransparent;
        if (this.isTransparent) {
            this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            Views.setBackground(this, null);
            // The mask gives 0, a fully transparent color.
            this.setBackgroundColor(Color.TRANSPARENT & 0x00000000);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With no listener the WebView's normal input connection is used. With a listener it gets
        // a BaseInputConnection that is not a full editor.
        if (events == null)
            return super.onCreateInputConnection(outAttrs);
        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (events == null)
            return super.dispatchKeyEvent(event);
        // The listener is notified whatever the default dispatch returned, and that return value
        // is passed through unchanged.
        boolean handled = super.dispatchKeyEvent(event);

        if (event.getAction() == KeyEvent.ACTION_UP)
            events.KeyUp(event, event.getKeyCode());

        return handled;
    }

    /**
     * Cookies
     */
    public void SetCookiesFromRemote() {
        SetCookies(Remote.GetAllCookies());
    }

    public void SetCookies(List<Cookie> cookies) {
        try {
            StringBuilder sbLog = new StringBuilder("Setting cookies:\n");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (Cookie cookie : cookies) {
                // Only name, value, domain and path are carried over. For example, cookie sid with
                // value abc, domain example.com and path / becomes "sid=abc; domain=example.com;
                // path=/". It is set against its domain as the URL.
                String tempCookie = cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain() + "; path=" + cookie.path();
                // The cookie value is kept out of the log
                sbLog.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path()).append("\n");
                cookieManager.setCookie(cookie.domain(), tempCookie);
            }
            // The log is written only in debug mode, through the error-level logger.
            if (Application.isDebugMode())
                Log.e("WEB_VIEW", sbLog.toString());
        } catch (Exception e) {
            // Any exception ends the loop. Cookies already set stay in the CookieManager.
            ErrorHandler.PrintError(e);
        }
    }

    public void SetCookies(Map<String, Cookie> cookies) {
        try {
            StringBuilder sbLog = new StringBuilder("Setting cookies:\n");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String cookie_key : cookies.keySet()) {
                // Keys are used only to look up values. A null value throws on cookie.name(),
                // which ends the loop through the catch below.
                Cookie cookie = cookies.get(cookie_key);
                String tempCookie = cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain() + "; path=" + cookie.path();
                // The cookie value is kept out of the log
                sbLog.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path()).append("\n");
                cookieManager.setCookie(cookie.domain(), tempCookie);
            }
            if (Application.isDebugMode())
                Log.e("WEB_VIEW", sbLog.toString());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public String GetCookies(String url) {
        // Returns the header-style cookie string that CookieManager holds for the URL, or null
        // when it has none.
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Clear contents of the webview
     */
    public void ClearContents() {
        try {
            // A different blank document from the one onPause loads. GetUrlSource's client ignores
            // neither, because both use a null base URL.
            loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", null);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Disable copy paste function of long clicks
     */
    public nvkWebView DisableCopyPaste() {
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click stops the text-selection menu from opening. The two
                // lines below also turn off long-click handling and haptic feedback.
                return true;
            }
        });
        this.setLongClickable(false);
        this.setHapticFeedbackEnabled(false);
        return this;
    }

    /**
     * Enable / Disable javascript
     */
    public nvkWebView EnableJavascript() {
        // Like the other settings toggles, this returns the view so calls can be chained.
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        return this;
    }

    public nvkWebView DisableJavascript() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(false);
        return this;
    }

    /**
     * Enable / Disable local web storage
     */
    public nvkWebView EnableWebStorage() {
        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        return this;
    }

    public nvkWebView DisableWebStorage() {
        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(false);
        return this;
    }

    /**
     * Hides zoom controls while keeping built-in zoom
     */
    public nvkWebView DisableZoomControlsDisplay() {
        WebSettings webSettings = getSettings();
        // Pinch zoom stays on; only the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        return this;
    }

    public nvkWebView DisableZoomControls() {
        WebSettings webSettings = getSettings();
        // Turns off zooming entirely, not just the buttons.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        return this;
    }

    /**
     * Use wide port
     */
    public nvkWebView UseWidePort() {
        WebSettings webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, pages use the viewport from their meta tag and open zoomed
        // out to fit the width.
        webSettings.setUseWideViewPort(true);
        return this;
    }

    /**
     * Set WebChromeClient to output console messages to log
     *
     * @return
     */
    public nvkWebView ConsoleToLog() {
        return ConsoleToLog("nvkWebView");
    }

    public nvkWebView ConsoleToLog(final String tag) {
        // Replaces any WebChromeClient already set on this view.
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Falls back to "nvkWebView" when the given tag is null or empty.
                Log.e(Strings.isEmptyOrNull(tag) ? "nvkWebView" : tag, cm.message());
                // Returning true marks the console message as handled.
                return true;
            }
        });
        return this;
    }

    /**
     * Clear cookies whenever useful
     */
    public static void ClearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // Lollipop 5.1 ( >= API 22)
                // On API 22 and later, removal runs without a callback, and flush writes the
                // result to persistent storage.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else { // Below lollipop 5.1
                // On older versions, removal goes through the CookieSyncManager created with
                // Application.context, with sync bracketing the removal.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Application.context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Stored before the listener call, so the listener can also read the public fields.
        this.scroll_x = l;
        this.scroll_y = t;
        if(events != null)
            events.Scrolled(scroll_x, scroll_y);
    }

    /**
     * Gets the document source from the webview
     *
     * @param result
     */
    public void GetSource(Result result) {
        GetSource(result, GET_SOURCE_JAVASCRIPT_HTML);
    }

    public void GetSource(final Result result, String javascript) {
        // The result starts out failed, so an exception thrown before the callback leaves it
        // false.
        if(result != null)
        result.SetSuccess(false);
        try {
            evaluateJavascript(javascript, value -> {
                if(result == null) return;
                result.SetSuccess(true);
                // evaluateJavascript returns a JSON-encoded string, and the substring drops its
                // surrounding quotes. For example, "\"<html>…</html>\"" becomes <html>…</html>. A
                // null value passes null to Strings.RemoveUTFCharacters.
                result.SetMessage(Strings.RemoveUTFCharacters(value == null ? null : value.substring(1, value.length() - 1)));
                if (result.events != null) result.events.OnComplete(result);
            });
        } catch (Exception e) {
            // Without a Result the error is only printed. With one, its message becomes
            // PrintError's return value, success stays false, and OnComplete is called.
            if(result == null) ErrorHandler.PrintError(e);
            else {
                result.SetMessage(ErrorHandler.PrintError(e));
                if (result.events != null) result.events.OnComplete(result);
            }
        }
    }

    public void GetUrlSource(final String url, final Result result) {
        GetUrlSource(url, result, GET_SOURCE_JAVASCRIPT_HTML);
    }

    public void GetUrlSource(final String url, final Result result, final String javascript) {
        // Defaults: no extension filter, so nothing is blocked, and no debug tag, so nothing is
        // logged.
        GetUrlSource(url, result, javascript, null, null);
    }

    /**
     * Get url source
     *
     * @param url
     * @param result
     * @param javascript
     */
    public void GetUrlSource(final String url, final Result result, final String javascript, final String[] allowed_extensions, final String debug_tag) {
        try {
            if(result != null)
            result.SetSuccess(false);
            // This replaces any WebViewClient already set on this view. The source is read on
            // the first onPageFinished of a page other than the blank one that onPause and
            // ClearContents load, unless the main-frame load has already failed.
            this.setWebViewClient(new WebViewClient() {
                // Shared by every callback of this client. Once set, onPageFinished no longer
                // starts a source read.
                private boolean completed = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (completed || "about:blank".equals(url)) return;
                    completed = true;
                    GetSource(result, javascript);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if(!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedSslError " + error.toString());
                    // The default WebViewClient handling cancels the load on an SSL error.
                    super.onReceivedSslError(view, handler, error);
                    completed = true;
                    if (result == null) return;
                    result.SetSuccess(false);
                    result.SetMessage(error.toString());
                    if (result.events != null)
                        result.events.OnComplete(result);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if(!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedHttpError " + (request == null || request.getUrl() == null ? "NULL" : request.getUrl().toString()));
                    super.onReceivedHttpError(view, request, errorResponse);
                    // A sub-resource error still marks the result failed and calls OnComplete, but
                    // leaves completed false. The main page can then finish and run GetSource, so
                    // OnComplete may fire more than once for the same Result.
                    if (request == null || request.isForMainFrame()) completed = true;
                    if (result == null) return;
                    result.SetSuccess(false);
                    result.SetMessage(errorResponse.toString());
                    if (result.events != null)
                        result.events.OnComplete(result);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if(!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedError " + error.toString());
                    super.onReceivedError(view, request, error);
                    // Only main-frame errors, or a null request, stop the later source read.
                    if (request == null || request.isForMainFrame()) completed = true;
                    if (result == null) return;
                    result.SetSuccess(false);
                    result.SetMessage(error.toString());
                    if (result.events != null)
                        result.events.OnComplete(result);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if(!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag, "onReceivedHttpError " + (Strings.isEmptyOrNull(failingUrl) ? "NULL" : failingUrl));
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // The older error callback always stops the later source read.
                    completed = true;
                    if (result == null) return;
                    result.SetSuccess(false);
                    result.SetMessage(description);
                    if (result.events != null)
                        result.events.OnComplete(result);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Block requests whose url does not end with an allowed extension
                    boolean blocked = allowed_extensions != null;
                    if (blocked)
                        for (String extension : allowed_extensions)
                            if (Strings.NullToEmpty(url).endsWith(extension)) {
                                blocked = false;
                                break;
                            }
                    if (blocked)
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    boolean blocked = allowed_extensions != null;
                    if (blocked)
                        for (String extension : allowed_extensions)
                            if (Strings.NullToEmpty(request.getUrl().toString()).endsWith(extension)) {
                                blocked = false;
                                break;
                            }
                    if (blocked)
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    return super.shouldInterceptRequest(view, request);
                }
            });
            // The client is installed before the load is queued, so the page's callbacks reach it.
            Threads.RunOnUI(() -> {
                loadUrl(url);
            });
        } catch (Exception e) {
            // Errors are handled here the same way as in GetSource: printed, or stored in the
            // Result and followed by OnComplete.
            if(result == null) ErrorHandler.PrintError(e);
            else {
                result.SetMessage(ErrorHandler.PrintError(e));
                if (result.events != null) result.events.OnComplete(result);
            }
        }
    }
}
