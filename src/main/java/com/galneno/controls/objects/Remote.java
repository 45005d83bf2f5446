/*
 * Sends HTTP requests, downloads and uploads files, and returns response bodies or sentinel tags,
 * mostly through a shared OkHttp client, with Volley, HttpURLConnection and a hand-built SOAP POST
 * alongside. Instance requests store their URL, method, pairs and callback in fields. They run on
 * a shared fixed pool or on the calling thread and retry by recursion against a per-instance
 * counter. Results reach a reflected method, a Runnable and a Handler.Callback through UIhandler.
 * Static helpers block and retry in a bounded loop. Shared static state covers the client, pool,
 * cookie jar, timeouts, last-request diagnostics, the registry of live instances and two stop
 * flags.
 */
package com.galneno.controls.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Each call stores its URL, method, pairs, tag and callback in fields that the worker and
 * UIhandler read later, so one Remote carries one request at a time; a second call before the
 * first finishes overwrites what the first will deliver with.
 */
public class Remote {

    public static final String TAG = "REMOTE";
    //Downloads
    public static final int DEFAULT_MAX_THREADS = 2;
    /**
     * In milliseconds. It seeds CONNECTION_TIMEOUT and FIRST_CONNECTION_TIMEOUT, and, multiplied
     * by ten, FILE_DOWNLOAD_TIMEOUT (120000 ms).
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 12000;
    /**
     * With 5, the static loops that count retries from 0 through MAX_RETRIES inclusive make up to
     * six attempts.
     */
    public static final int DEFAULT_MAX_RETRIES = 5;
    /**
     * Milliseconds slept before a retry of a file download and before each extra attempt of the
     * synchronous loops; it also lengthens the dialog cancel window.
     */
    public static final long DEFAULT_WAIT_FOR_RETRY = 1000;
    public static final int DEFAULT_INITIAL_CONNECTION_TIMEOUT = 3500;
    /**
     * The qualified name refers to a compile-time constant, so it is inlined and the message is
     * the stopped tag even though STOPPED_TAG is declared below.
     */
    public static final Exception EXCEPTION_THREAD_STOPPED = new Exception(Remote.STOPPED_TAG);
    //Downloads
    public static final String STOPPED_TAG = "#!DOWNLOADER_STOPPED!#";
    public static final String ERROR_TAG = "#!DOWNLOADER_ERROR!#";
    /**
     * Static entry points install this permit-all policy on the calling thread, which lets
     * StrictMode accept blocking network I/O there, including on the main thread.
     */
    private static final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    /**
     * URL prefixes that AnonymizeUrl applies in turn; the target URL is appended to the chosen
     * prefix as given, without encoding.
     */
    public static final String[] anonymous_proxies = new String[] {
            "http://ghost-proxy.top/index.php?hl=1&q=",
            "http://anonymouse.org/cgi-bin/anon-www.cgi/",
            "http://proxy-bc.researchport.umd.edu/login?url=",

    };
    /**
     * Opening of the envelope; GetRemoteDataSoap replaces the #SOAP_NAMESPACE# placeholder with
     * the method namespace, so the ns1 prefix used for the method and argument elements resolves
     * to it.
     */
    private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"  xmlns:ns1=\"#SOAP_NAMESPACE#\">";
    /**
     * Copied into thisContentType when a Remote is constructed.
     */
    public static String contentType = null;
    public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
    public static int FILE_DOWNLOAD_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT * 10;
    /**
     * Built lazily by GetClient or replaced by Initialize_OK_HTTP and SynchronizeWithWebView.
     * Requests call newBuilder on it to set timeouts, so per-request settings go to a derived
     * client and this one keeps its own.
     */
    public static OkHttpClient client;
    /**
     * Created once and attached to every derived client, including the fresh ones from
     * GetClientWithoutSession, so all of them share one pool.
     */
    public static ConnectionPool connection_pool;
    /**
     * Set when showNetworkCommunicationDialog shows a dialog, and reset to null by its dismiss and
     * cancel listeners and its cancel view; handlerNetworkDialog creates a dialog only while this
     * is null.
     */
    private static Dialog dialogNetwork;
    /**
     * Connect timeout of the first attempt (retries == 0) in GetRemoteData and
     * GetRemoteData_PostJsonBody; later attempts use CONNECTION_TIMEOUT.
     */
    public static int FIRST_CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
    @SuppressWarnings("FieldCanBeLocal")
    public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
    public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
    /**
     * Token used when a request gets an empty or null one: the short GetRemoteData overloads pass
     * it, and StringDownloadProcess, DownloadFile and UploadFile fall back to it.
     */
    public static String DEFAULT_X_ACCESS_TOKEN = null;
    public static boolean UseExtraHeaders = false;
    /**
     * Entries of the form name:value; GetRemoteData and GetRemoteData_PostJsonBody add each
     * non-empty entry that contains a colon as a header.
     */
    public static String[] extraHeaders = null;
    public static boolean UseSessionCookies = false;
    /**
     * Merged last into GetDefaultNameValuePairs, so an entry here replaces a default pair with the
     * same key.
     */
    public static final Map<String, String> ExtraPostParams = new HashMap<>();
    public static final Map<String, String> ExtraGetParams = new HashMap<>();
    /**
     * Read only by Initialize_OK_HTTP, so a change takes effect at its next call.
     */
    public static boolean use_cookie_jar_with_filtering = true;  //This is a custom cookie jar that filters cookies
    /**
     * Created by the first constructor with MAX_THREADS threads and replaced by setMaxThreads;
     * both async entry points submit to it.
     */
    private static ExecutorService executorService;
    private static int MAX_THREADS = DEFAULT_MAX_THREADS;
    /**
     * These per-instance settings copy the static values when the Remote is constructed; later
     * changes to the statics leave existing instances as they were.
     */
    public boolean thisUseExtraHeaders = UseExtraHeaders;
    public boolean thisUseDefaultNameValuePairs = true;
    public boolean thisUseSessionCookies = UseSessionCookies;
    public String thisContentType = contentType;
    public String Url = "";
    public Object tag = null;
    public Handler.Callback callback = null;
    public Runnable runnable = null;
    /**
     * Passed as the do-not-encode flag to the parameter builders: when true, OkHttp encodes form
     * pairs itself and GET pairs are appended raw.
     */
    public boolean dontEncodeParams = false;
    /**
     * When empty or null at the start of StringDownloadProcess, it is replaced by
     * DEFAULT_X_ACCESS_TOKEN, and that value then stays on the instance.
     */
    public String ACCESS_TOKEN = null;
    /**
     * Set by UIhandler to the delivered result before any callback runs, so a Runnable, which gets
     * no arguments, can read it here.
     */
    public String response_string = null;
    /**
     * Registry of live instances used by StopAllDownloads. Every access holds the list's own
     * monitor, because pool threads remove entries while other threads add or walk it.
     */
    private static final ArrayList<Remote> downloaders = new ArrayList<>();
    /**
     * Diagnostic only: the URL, a '?' and the pairs of the most recent request from any path and
     * any thread, whichever wrote last.
     */
    public static String last_request_url = null;
    public static Map<String, String> last_request_name_value_pairs = null;
    private String localFilename = null;
    private Object caller = null;
    private String callbackFunction = null;
    private Map<String, String> nameValuePairs = null;
    /**
     * Starts as POST. The GetServerResponse overloads that take no method pass this field on, so
     * they repeat the method of the previous call on this instance.
     */
    private String method = "POST";
    /**
     * Counts attempts across every call on this instance. No method here resets it, so a reused
     * Remote starts with the earlier count and gets fewer retries.
     */
    private int retries = 0;
    /**
     * After each failed attempt, the incremented counter is compared with this limit. With the
     * default 5, a failure at counts 1 to 5 leads to another attempt, so up to six attempts are
     * made.
     */
    private int thisSessionMaxRetries = MAX_RETRIES;
    /**
     * Keys whose values are passed without URL encoding; when encoding is on, a non-empty array
     * also makes the builders pass every name as given.
     */
    private String[] namevaluepairs_encode_exceptions;
    private boolean stopDownloading = false;
    /**
     * Starts at -1 so the first AnonymizeUrl call uses index 0.
     */
    private static int proxy_counter = -1;
    /**
     * Set by StopAllDownloads and cleared at the start of every static request method, so it only
     * stops static requests already inside their retry loops.
     */
    private static boolean stopDownloading_static = false;
    /**
     * Connect timeout for this instance's requests; the read timeout is twice this value, e.g.
     * 12000 ms gives 24000 ms.
     */
    private int thisRequestConnectionTimeout = CONNECTION_TIMEOUT;
    /**
     * Epoch milliseconds, written once a response arrives, once the stream is open for
     * DownloadFile_Simple, or once the latch opens for Volley.
     */
    public static long last_request_time = 0;
    /**
     * Set by Initialize_VOLLEY; GetRemoteData_Volley returns ERROR_TAG while it is null.
     */
    private static RequestQueue volley_queue;
    /**
     * Layout and cancel-view ids for the network dialog; they stay 0 until the app assigns them,
     * and showNetworkCommunicationDialog needs both.
     */
    public static int DIALOG_LAYOUT_ID = 0;
    public static int DIALOG_CANCEL_RESOURCE_ID = 0;
    /**
     * Set when the user cancels the network dialog, which stops further retries in
     * FileDownloadProcess; reset by a delayed task and by DismissDialog_Network.
     */
    private static boolean dialogNetworkCancelClicked = false;
    /**
     * Each is set at the end of its Initialize method whether or not that method succeeded, so it
     * records that initialization ran.
     */
    public static boolean initialize_ok_http_done = false;
    public static boolean initialize_volley_done = false;
    public static final CookieJarPlus cookie_jar = new CookieJarPlus();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Remote, so
     * construction needs a thread with a Looper, and every callback below runs on that thread.
     */
    private Handler UIhandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                // A stopped instance returns here before RemoveDownloader, so none of the three
                // callbacks runs.
                if (stopDownloading) return;

                String result = STOPPED_TAG;
                if (stopDownloading) {
                    result = STOPPED_TAG;
                } else if (!((DownloadProcessResult) message.obj).success) {
                    result = ERROR_TAG;
                } else {
                    result = ((DownloadProcessResult) message.obj).response;
                }
                response_string = result;

                // getMethod finds only public methods. With a tag the target must take (String,
                // Object), otherwise (String). A missing or throwing method is logged, and the
                // Runnable and Handler.Callback still run.
                if (caller != null && callbackFunction != null) {
                    try {
                        if (tag != null) {
                            caller.getClass().getMethod(callbackFunction, String.class, Object.class).invoke(caller, result, tag);
                        } else {
                            caller.getClass().getMethod(callbackFunction, String.class).invoke(caller, result);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can not execute callbackFunction for caller " + caller.toString() + " on " + Url);
                        ErrorHandler.PrintError(e);
                    }
                }
                // Runs after the reflected callback, on the same thread.
                if (runnable != null) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
                // The Handler.Callback receives obj as Object[]{result, this Remote}, so it can
                // read the tag or response_string from the second element.
                if (callback != null) {
                    Message message1 = new Message();
                    message1.obj = new Object[]{result, Remote.this};
                    callback.handleMessage(message1);
                }
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
           // Unregisters this instance, along with any stopped or null entries, after delivery.
           RemoveDownloader();
           System.gc();
        }
    };
    /**
     * Purges stale entries before registering this one, then creates the shared pool on first use.
     * UIhandler is initialized before this body runs, so a thread without a Looper fails at
     * construction.
     */
    public Remote() {

        RemoveDownloader();
        synchronized (downloaders) { downloaders.add(this); }

        if (executorService==null) {
            executorService = Executors.newFixedThreadPool(MAX_THREADS);
        }
    }

    /**
     * Alias of GetClient.
     */
    public static OkHttpClient getClient() {
        return GetClient();
    }

    /**
     * Creates a plain client, without a cookie jar or the shared pool, only when none exists. Call
     * Initialize_OK_HTTP first if session cookies are needed, since it replaces whatever is here.
     */
    public static OkHttpClient GetClient() {
        try {
            if (client == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.followSslRedirects(true);
                client = builder.build();
            }
        } catch (Exception e){
            ErrorHandler.PrintError(e);
        }
        return client;
    }

    /**
     * Alias of GetConnectionPool, which creates the shared pool on first use.
     */
    public static ConnectionPool getConnection_pool() {
        return GetConnectionPool();
    }
    public static ConnectionPool GetConnectionPool() {
        try {
            if (connection_pool == null) {
                connection_pool = new ConnectionPool();
            }
        } catch (Exception e){ErrorHandler.PrintError(e);}

        return connection_pool;
    }

    /**
     * Class.forName probes for Volley, so a missing dependency ends in the catch and is logged;
     * the queue is created with the application context.
     */
    public static void Initialize_VOLLEY() {
        try {
            Class.forName("com.android.volley.toolbox.Volley");
            volley_queue = Volley.newRequestQueue(Application.context);
        } catch (Exception e){
            Log.e(TAG, "Cannot initialize volley library. Must be implemented in app build.gradle\n\n" +
                    "implementation 'com.android.volley:volley:1.1.0'\n\n");
        }

        initialize_volley_done = true;
    }

    /**
     * Replaces the shared client with one that keeps cookies in the selected jar and uses the
     * shared pool; requests made with session cookies then go through it.
     */
    public static void Initialize_OK_HTTP() {

        try {

            // CookieHandler.setDefault is process-wide, so the HttpURLConnection paths
            // (DownloadFile_Simple, GetRemoteDataSoap) also use this accept-all manager.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            CookieJar cookie_jar_selected = null;

            // Either the JDK-backed jar over the manager above, or the static cookie_jar, which
            // GetCookies, GetAllCookies and ClearCookies also read.
            if (!use_cookie_jar_with_filtering) {
                cookie_jar_selected = new JavaNetCookieJar(cookieManager);
            } else {
                cookie_jar_selected = cookie_jar;
            }

            builder.cookieJar(cookie_jar_selected)
                    .connectionPool(GetConnectionPool());

            client = builder.build();

        } catch (Exception e){ErrorHandler.PrintError(e);}

        // Set even when the try above failed, which leaves the previous client in place.
        initialize_ok_http_done = true;
    }

    /**
     * Replaces the shared client with one whose jar keeps nothing from responses. For each request
     * it parses the string stored under COOKIES in the COMMON_LIBRARY preferences with
     * Cookie.parse, which yields at most one cookie. The new client has no pool of its own;
     * requests attach the shared pool per call.
     */
    public static void SynchronizeWithWebView(WebView webView) {
        try {

            client = new OkHttpClient.Builder().cookieJar(
                    new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {

                            List<Cookie> cookies = Collections.emptyList();

                            String cookieString = Application.context.getSharedPreferences("COMMON_LIBRARY", 0).getString("COOKIES", "");
                            if (!Strings.isEmptyOrNull(cookieString)) {
                                cookies = Arrays.asList(Cookie.parse(url, cookieString));
                            }

                            return cookies;
                        }
                    }
            ).build();

        } catch (Exception e){ErrorHandler.PrintError(e);}
    }

    /**
     * Reads the static jar even when the active client was built with another jar.
     */
    public static List<Cookie> GetCookies(HttpUrl url) {
        return cookie_jar.loadForRequest(url);
    }

    public static Map<String, Cookie> GetAllCookies() {
        return cookie_jar.GetCookieStore();
    }

    /**
     * Empties the map returned by the jar's GetCookieStore; an exception leaves the cookies in
     * place and logs nothing.
     */
    public static void ClearCookies() {
        try {
            cookie_jar.GetCookieStore().clear();
        } catch (Exception e){}
    }

    @SuppressWarnings("UnusedReturnValue")
    public Remote AllowNetworkDialog(boolean value) {
        Log.e(TAG, "AllowNetworkDialog is deprecated");

        return this;
    }

    public static void setMaxThreads(int max_threads) {
        MAX_THREADS = max_threads;
        // This replaces the shared pool. Tasks already submitted keep running on the previous
        // pool, which is shut down so its threads end with them; only new submissions use the new size.
        if (executorService != null) executorService.shutdown();
        executorService = Executors.newFixedThreadPool(MAX_THREADS);
    }

    public Remote setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Remote setUrl(String url) {
        this.Url = url;
        return this;
    }

    public Remote setCallback(Handler.Callback callback) {
        this.callback = callback;
        return this;
    }

    public Remote setRunnable(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * Only sets the flag. The worker, the process methods and UIhandler check it at fixed points,
     * so a request already in execute finishes; its file is then deleted or its body dropped, and
     * no callback runs.
     */
    public void StopDownloading() {
        stopDownloading = true;
    }

    /**
     * Builds a new client on each call with its own empty cookie manager, so cookies this client
     * receives are not seen by the next call's client. It also makes that manager the process-wide
     * default. On failure it returns the shared client or a new default one.
     */
    public static OkHttpClient GetClientWithoutSession() {
        OkHttpClient result = null;
        try{
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followSslRedirects(true);
            builder.cookieJar(new JavaNetCookieJar(cookieManager))
                    .connectionPool(GetConnectionPool());
            result = builder.build();
        } catch (Exception e){
            ErrorHandler.PrintError(e);
            if (client!=null) result = client;
            else result = new OkHttpClient();
        }

        return result;
    }

    /**
     * The shorter overloads pass null for each missing argument, so they use GET, no pairs and no
     * reflected callback; the Runnable and Handler.Callback fields still fire if set.
     */
    public void DownloadFile_Async (String inFilename, String inURL, Object inCaller) {
        DownloadFile_Async(inFilename, inURL, inCaller, null);
    }

    public void DownloadFile_Async (String inFilename , String inURL , Object inCaller , String inCallbackFunction) {
        DownloadFile_Async(inFilename, inURL, inCaller, inCallbackFunction, null);
    }

    public void DownloadFile_Async (String inFilename , String inURL , Object inCaller , String inCallbackFunction , String inMethod) {
        DownloadFile_Async(inFilename, inURL, inCaller, inCallbackFunction, inMethod, null);
    }

    public void DownloadFile_Async (String inFilename , String inURL , Object inCaller , String inCallbackFunction , String inMethod , Map<String , String> inNameValuePairs) {
        DownloadFile_Async(inFilename, inURL, inCaller, inCallbackFunction, inMethod, inNameValuePairs, null);
    }

    /**
     * Stores the request in fields, clears any earlier files under the target name, and queues a
     * FileDownloadThread. The result reaches UIhandler on the constructing thread as the file path
     * or ERROR_TAG.
     */
    public void DownloadFile_Async (String inFilename , String inURL , Object inCaller , String inCallbackFunction , String inMethod , Map<String , String> inNameValuePairs , Object inTag) {

        // A stopped instance removes leftovers under the name and returns with no callback.
        if (stopDownloading) {
            DeleteFiles(inFilename);
            return;
        }

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Strings.NullToEmpty(inURL));

        localFilename = inFilename;
        Url = inURL;
        caller = inCaller;
        callbackFunction = inCallbackFunction;
        method = "POST";
        // POST only when inMethod equals POST ignoring case, otherwise GET: 'post' gives POST,
        // while null or 'PUT' gives GET.
        if (!Strings.NullToEmpty(inMethod).equalsIgnoreCase("POST")) method = "GET";
        nameValuePairs = inNameValuePairs;
        tag = inTag;

        //Validation
        if ((inURL == null) || (inURL.trim().equals(""))) {
            Log.e(TAG , "Url is not set");
            return;
        }
        // An empty name downloads into a random cache file, whose path is the success result.
        if ((inFilename == null) || (inFilename.trim().equals(""))) {
            localFilename = GetRandomFile().toString();
        }

        //Clean before download
        try {
            // Removing the final file and the .downloading temp first keeps stale content from a
            // previous run out of the result.
            new File(localFilename).delete();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        try {
            new File(localFilename + ".downloading").delete();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        //Start download
        executorService.submit(new FileDownloadThread());
    }

    /**
     * These overloads pass null for the method (so GET), the pairs and the tag.
     */
    public String DownloadFile_Sync (String inFilename , String inURL) {
        return DownloadFile_Sync(inFilename, inURL, null);
    }

    public String DownloadFile_Sync (String inFilename , String inURL , String inMethod) {
        return DownloadFile_Sync(inFilename, inURL, inMethod, null);
    }

    public String DownloadFile_Sync (String inFilename , String inURL , String inMethod , Map<String , String> inNameValuePairs) {
        return DownloadFile_Sync(inFilename, inURL, inMethod, inNameValuePairs, null);
    }

    /**
     * Blocks the calling thread and returns the local path, ERROR_TAG or STOPPED_TAG; unlike the
     * async form, it sets no caller or callback function.
     */
    public String DownloadFile_Sync (String inFilename , String inURL , String inMethod , Map<String , String> inNameValuePairs , Object inTag) {

        // A stopped instance clears leftovers and reports STOPPED_TAG without making a request.
        if (stopDownloading) {
            DeleteFiles(inFilename);
            return STOPPED_TAG;
        }

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile_Sync"));

        localFilename = inFilename;
        Url = inURL;
        nameValuePairs = inNameValuePairs;
        method = "POST";
        if (!Strings.NullToEmpty(inMethod).equalsIgnoreCase("POST")) method = "GET";
        tag = inTag;

        //Validation
        if ((inURL == null) || (inURL.trim().equals(""))) {
            Log.e(TAG , "Url is not set");
            return ERROR_TAG;
        }
        if ((inFilename == null) || (inFilename.trim().equals(""))) {
            localFilename = GetRandomFile().toString();
        }

        String result;

        Network.AllowNetworkOnMainThread();

        //Add loopers
        try {
            // Looper.prepare throws when the thread already has a Looper, so the empty catch lets
            // a looper thread, or a second call on this thread, continue.
            Looper.prepare();
        } catch (Exception e){}

        try {
            // FileDownloadProcess retries by itself against thisSessionMaxRetries and sleeps
            // between attempts.
            DownloadProcessResult downloadProcessResult = FileDownloadProcess();

            // The loop compares the same counter with the static MAX_RETRIES, so it adds attempts
            // only when the instance limit is lower. With a limit of 2, the process makes three
            // attempts (retries 3), then the loop calls it at retries 4, 5 and 6, for six in all.
            while ((!downloadProcessResult.success) && (retries <= MAX_RETRIES)) {
                Thread.sleep(WAIT_FOR_RETRY);
                downloadProcessResult = FileDownloadProcess();
            }

            DismissDialog_Network();

            // On success the response field holds the local file path, not the body.
            if (downloadProcessResult.success) result = downloadProcessResult.response;
            else {
                result = ERROR_TAG;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            result = ERROR_TAG;
        }

        return result;
    }

    /**
     * Passes on this instance's current method and pairs, so a fresh Remote sends POST with no
     * pairs.
     */
    public void GetServerResponse_Async(String inURL , Runnable inRunnable) {
        runnable = inRunnable;

        GetServerResponse_Async(inURL, null, null, method, nameValuePairs, tag);
    }

    public void GetServerResponse_Async(String inURL , Map<String , String> inNameValuePairs , Handler.Callback inCallback) {
        callback = inCallback;

        GetServerResponse_Async(inURL, null, null, method, inNameValuePairs, tag);
    }

    public void GetServerResponse_Async(String inURL , Map<String , String> inNameValuePairs , Runnable inRunnable) {
        runnable = inRunnable;

        GetServerResponse_Async(inURL, null, null, method, inNameValuePairs, tag);
    }

    public void GetServerResponse_Async(String inURL , Object inCaller , String inCallbackFunction) {
        GetServerResponse_Async(inURL, inCaller, inCallbackFunction, method, nameValuePairs, tag);
    }

    public void GetServerResponse_Async(String inURL , Object inCaller , String inCallbackFunction , String inMethod , Map<String , String> inNameValuePairs) {
        GetServerResponse_Async(inURL, inCaller, inCallbackFunction, inMethod, inNameValuePairs, tag);
    }

    /**
     * Stores the request in fields and queues a StringDownloadThread; the body or ERROR_TAG
     * reaches the reflected method, the Runnable and the callback through UIhandler.
     */
    public void GetServerResponse_Async(String inURL , Object inCaller , String inCallbackFunction , String inMethod , Map<String , String> inNameValuePairs , Object inTag) {

        // A stopped instance returns silently, so none of its callbacks runs.
        if (stopDownloading) {
            return;
        }

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "GetServerResponse_Async"));

        Url = inURL;
        caller = inCaller;
        callbackFunction = inCallbackFunction;
        method = "POST";
        if (!Strings.NullToEmpty(inMethod).equalsIgnoreCase("POST")) method = "GET";
        nameValuePairs = inNameValuePairs;
        tag = inTag;

        //Validation
        if ((inURL == null) || (inURL.trim().equals(""))) {
            Log.e(TAG , "Url is not set");
            return;
        }

        //Start download
        executorService.submit(new StringDownloadThread());
    }

    /**
     * Reuses this instance's current method, pairs and tag.
     */
    public String GetServerResponse_Sync (String inURL) {
        return GetServerResponse_Sync(inURL, method, nameValuePairs, tag);
    }

    public String GetServerResponse_Sync (String inURL , String inMethod , Map<String , String> inNameValuePairs) {
        return GetServerResponse_Sync(inURL, inMethod, inNameValuePairs, tag);
    }

    /**
     * Blocks the calling thread and returns the body, ERROR_TAG or STOPPED_TAG.
     */
    public String GetServerResponse_Sync (String inURL , String inMethod , Map<String , String> inNameValuePairs , Object inTag) {

        if (stopDownloading) {
            return STOPPED_TAG;
        }

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "GetServerResponse_Sync"));

        Url = inURL;
        method = "POST";
        if (!Strings.NullToEmpty(inMethod).equalsIgnoreCase("POST")) method = "GET";
        nameValuePairs = inNameValuePairs;
        tag = inTag;

        //Validation
        if ((inURL == null) || (inURL.trim().equals(""))) {
            Log.e(TAG , "Url is not set");
            return ERROR_TAG;
        }

        String result;

        Network.AllowNetworkOnMainThread();

        //Add loopers
        try {
            Looper.prepare();
        } catch (Exception e){}

        try {
            // StringDownloadProcess already retries by recursion. As in DownloadFile_Sync, this
            // loop adds attempts only when thisSessionMaxRetries is below MAX_RETRIES, and only
            // this loop sleeps between them.
            DownloadProcessResult downloadProcessResult = StringDownloadProcess();

            while ((!downloadProcessResult.success) && (retries <= MAX_RETRIES)) {
                Thread.sleep(WAIT_FOR_RETRY);
                downloadProcessResult = StringDownloadProcess();
            }

            DismissDialog_Network();

            if (downloadProcessResult.success) result = downloadProcessResult.response;
            else {
                result = ERROR_TAG;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            DismissDialog_Network();
            result = ERROR_TAG;
        }

        return result;
    }

    /**
     * Submitted to the pool as a Runnable, so run executes on a pool thread and the Thread itself
     * is not started.
     */
    private class StringDownloadThread extends Thread {

        @Override
        public void run() {

            Message message = new Message();
            try {
                // Stopped before starting: no message is sent, so no callback runs.
                if (stopDownloading) return;

                //Add loopers
                try {
                    // Pool threads are reused, so from a thread's second task on, this call throws
                    // and is ignored.
                    Looper.prepare();
                } catch (Exception e){}

                message.obj = StringDownloadProcess();
                DismissDialog_Network();
                // Posts the result to UIhandler's Looper, which belongs to the thread that built
                // this Remote.
                UIhandler.sendMessage(message);
            } catch (Exception e) {ErrorHandler.PrintError(e);}
        }
    }

    /**
     * Same flow as StringDownloadThread, running FileDownloadProcess instead.
     */
    private class FileDownloadThread extends Thread {

        @Override
        public void run() {

            try {
                if (stopDownloading) return;

                //Add loopers
                try {
                    Looper.prepare();
                } catch (Exception e){}

                Message message = new Message();
                message.obj = FileDownloadProcess();
                DismissDialog_Network();
                UIhandler.sendMessage(message);
            } catch (Exception e) {ErrorHandler.PrintError(e);}
        }
    }
    /**
     * Downloads Url into localFilename through a .downloading temp file and retries by recursion.
     * Each result is built through DownloadProcessResult, which unregisters this instance.
     */
    private DownloadProcessResult FileDownloadProcess() {

        // A stopped instance gets a failed result that still carries the filename.
        if (stopDownloading) return new DownloadProcessResult(false, localFilename);

        // Counted before the attempt; the limit check below uses the incremented value.
        retries++;

        boolean failed = false;

        File fileobj = null;
        File fileobj_downloading = null;
        Response response = null;
        BufferedSink sink = null;

        try {

            //Remove file if already present
            fileobj = new File(localFilename);
            fileobj.delete();
            // The body goes to a sibling temp file, so the final name only appears once the whole
            // body is written.
            fileobj_downloading = new File(fileobj.getPath() + ".downloading");
            fileobj_downloading.delete();
            String url_with_extra_params = GetUrlWithExtraGetParams(Url);

            // "identity" asks the server not to compress the body, so the bytes written to disk
            // are the served bytes. "close" keeps connections from being reused.
            // The stored method decides where the pairs go: the query string for GET, the form
            // body for POST, as in GetRemoteData.
            Request request = new Request.Builder()
                    .url(url_with_extra_params + (method.equals("GET") ? BuildGetParams(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions) : ""))
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity")
                    .method(method, method.equals("GET") ? null : BuildFormBody(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions))
                    .build();

            // With session cookies the static client is shared; otherwise each attempt gets a
            // fresh cookie manager.
            OkHttpClient ok_http_client = null;
            if (thisUseSessionCookies)
                ok_http_client = GetClient();
            else ok_http_client = GetClientWithoutSession();

            // Each attempt derives a client with the shared pool, this instance's connect timeout
            // and twice that for reads. OkHttp's own connection retry is turned off, so retries
            // are counted only here.
            ok_http_client = ok_http_client.newBuilder()
                    .connectionPool(GetConnectionPool())
                    .connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            // Captures a stop that happened while the request was being built.
            failed = stopDownloading;

            // last_request_url is diagnostic and shows the pairs after a '?' whichever method is
            // used.
            last_request_url = url_with_extra_params + "?" + BuildRequestParameters(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions);
            last_request_name_value_pairs = nameValuePairs;

            if (Application.isDebugMode()) Log.e(TAG, "Request: " + last_request_url);

            // Blocks until the response headers arrive or the timeouts expire; an exception here
            // goes to the catch and counts as a failed attempt.
            response = ok_http_client.newCall(request).execute();
            last_request_time = System.currentTimeMillis();

            if (stopDownloading) {
                failed = true;
            }

            //Following will effectively download the file
            sink = Okio.buffer(Okio.sink(fileobj_downloading));

            if (stopDownloading) {
                failed = true;
            }

            // Streams the body to disk whatever the HTTP status, so an error page is saved like
            // any other response.
            sink.writeAll(response.body().source());

            sink.close();

            if (stopDownloading) {
                failed = true;
            } else {
                // The rename runs only when the instance is not stopped; a stop at this point
                // leaves failed true, and the temp file is removed below.
                fileobj_downloading.renameTo(fileobj);
            }
        } catch (Exception e) {ErrorHandler.PrintError(e); failed = true;}

        try {
            if (sink != null) sink.close();
        } catch (Exception e) {}
        try {
            if (response != null) response.body().close();
        } catch (Exception e) {}
        try {
            // After a successful rename the temp name no longer exists; after a failure this
            // removes the partial download.
            if (fileobj_downloading != null) fileobj_downloading.delete();
        } catch (Exception e) {}

        // A failed attempt also removes the final file, so a failure leaves neither name behind.
        if ((failed) && (fileobj != null)) {
            try {
                fileobj.delete();
            } catch (Exception e) {}
        }

        // Retries after WAIT_FOR_RETRY unless the user cancelled the dialog or the instance was
        // stopped. With the default limit of 5 and 1000 ms waits, a download that keeps failing is
        // tried six times, with five one-second sleeps between attempts.
        if ((failed) && (!dialogNetworkCancelClicked) && (retries <= thisSessionMaxRetries) && (!stopDownloading)) {
            try {
                Thread.sleep(WAIT_FOR_RETRY);
            } catch (Exception e){
                Log.e(TAG, "Cannot sleep");
            }

            // Checked again because the dialog may be cancelled during the sleep; in that case the
            // failed result is returned instead.
            if (!dialogNetworkCancelClicked) return FileDownloadProcess();
        }

        return new DownloadProcessResult(!failed, localFilename);
    }

    /**
     * Fetches Url as a string with the X-Access-Token header and the stored method, retrying at
     * once by recursion; the result holds the body or ERROR_TAG.
     */
    private DownloadProcessResult StringDownloadProcess() {

        // A stopped instance gets ERROR_TAG as a failed result; the recursion also ends here after
        // a stop.
        if (stopDownloading) return new DownloadProcessResult(false, ERROR_TAG);

        retries++;
        // Starts as failed, so any exit from the try without a usable body counts as a failure.
        boolean failed = true;
        String result = "";
        DownloadProcessResult download_result = null;
        Response response = null;
        OkHttpClient ok_http_client = null;

        try {

            if (Strings.isEmptyOrNull(ACCESS_TOKEN)) {
                ACCESS_TOKEN = DEFAULT_X_ACCESS_TOKEN;
            }
            String url_with_extra_params = GetUrlWithExtraGetParams(Url);

            // The token is URL-encoded into the header value, so 'a b' is sent as 'a+b'.
            Request request = new Request.Builder()
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity")
                    .addHeader("X-Access-Token", URLEncoder.encode(Strings.NullToEmpty(ACCESS_TOKEN), "UTF-8"))
                    .url(url_with_extra_params + (method.equals("GET") ? BuildGetParams(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions) : ""))
                    .method(method, method.equals("GET") ? null : BuildFormBody(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions))
                    .build();

            if (thisUseSessionCookies) ok_http_client = GetClient();
            else ok_http_client = GetClientWithoutSession();

            ok_http_client = ok_http_client.newBuilder()
                    .connectionPool(GetConnectionPool())
                    .connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            last_request_url = url_with_extra_params + "?" + BuildRequestParameters(nameValuePairs, dontEncodeParams, namevaluepairs_encode_exceptions);
            last_request_name_value_pairs = nameValuePairs;
            if (Application.isDebugMode()) Log.e(TAG, "Request: " + last_request_url);

            response = ok_http_client.newCall(request).execute();
            last_request_time = System.currentTimeMillis();

            // The body is read whatever the HTTP status; only exceptions and stops count as
            // failures.
            result = response.body().string();
            // A stop after the response arrives drops the body: failed stays true, and the
            // recursive call below returns ERROR_TAG at its first check.
            if (!stopDownloading) {
                download_result = new DownloadProcessResult(true, result);
                failed = false;
            }

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            failed = true;
        }

        try {
            if (response != null) response.body().close();
        } catch (Exception e) {}

        // Retries immediately, with no sleep, until retries exceeds thisSessionMaxRetries; the
        // last failure returns ERROR_TAG.
        if ((failed) && (retries <= thisSessionMaxRetries)) {
            download_result = StringDownloadProcess();
        } else if (failed) {
            download_result = new DownloadProcessResult(false, ERROR_TAG);
        }

        return download_result;
    }

    /**
     * Carries the outcome from the process methods to the sync callers or, as Message.obj, to
     * UIhandler.
     */
    private class DownloadProcessResult {
        public boolean success = false;
        public String response = "";

        public DownloadProcessResult(boolean inSuccess, String inResponse) {
            this.success = inSuccess;
            this.response = inResponse;

            // Every result, including those built by intermediate recursive attempts, unregisters
            // this instance and any stopped entries.
            RemoveDownloader();
        }
    }

    /**
     * Delegates to Strings, as do the next two helpers.
     */
    public static String GetUrlWithExtraGetParams(String prefix) {
        return Strings.GetUrlWithExtraGetParams(prefix);
    }
    public static String GetUrlWithExtraDefaultParams(String prefix) {
        return Strings.GetUrlWithExtraDefaultParams(prefix);
    }
    public static String GetUrlWithNameValuePairs(String url, Map<String, String> nameValuePairs) {
        return Strings.GetUrlWithNameValuePairs(url, nameValuePairs);
    }
    /**
     * Builds the device pairs fresh on each call; each put has its own catch, so one failing value
     * does not stop the others.
     */
    public static Map<String, String> GetDefaultNameValuePairs() {
        Map<String, String> result = new HashMap<>();

        try {result.put("uuid", Application.UUID);} catch (Exception e){}
        try {result.put("os", "android");} catch (Exception e){}
        try {result.put("app_version", "" + Application.VERSION_INT);} catch (Exception e){}
        try {result.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));} catch (Exception e){}
        // Device, model, product and manufacturer joined as 'a - b - c - d'.
        try {result.put("device_model", android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " - " + android.os.Build.PRODUCT + " - " + android.os.Build.MANUFACTURER);} catch (Exception e){}

        // Added last, so, for example, an ExtraPostParams entry os=x replaces os=android.
        result.putAll(ExtraPostParams);

        return result;
    }

    /**
     * Copies the defaults into a Bundle, skipping pairs with an empty or null key or value; the
     * Bundle is returned even when empty.
     */
    public static Bundle GetDefaultNameValuePairsAsBundle() {
        Map<String, String> defaultPairsMap = new HashMap<>(GetDefaultNameValuePairs());
        Bundle result = new Bundle();

        Iterator<Map.Entry<String, String>> it = defaultPairsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();

            if (!Strings.isEmptyOrNull(pair.getKey()) && !Strings.isEmptyOrNull(pair.getValue()))
                result.putString(pair.getKey(), pair.getValue());

            it.remove(); // avoids a ConcurrentModificationException
        }

        return result;
    }

    /**
     * Copies each Bundle value's toString into destination. A null value throws inside the loop
     * and is caught, so keys iterated after it are not copied.
     */
    public static void AddNameValuePairsFromBundle(Map<String, String> destination , Bundle source) {
        if ((destination == null) || (source == null)) return;

        try {
            for (String key : source.keySet()){
                destination.put(key, source.get(key).toString());
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Returns the non-null keys in HashMap iteration order, which is not the caller's insertion
     * order; a null map makes the HashMap copy throw to the caller.
     */
    public static String[] FieldNamesToArray(Map<String, String> map) {

        List<String> list = new ArrayList<>();
        Map<String, String> tempMap = new HashMap<>(map);
        for (Iterator<String> it = tempMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (key != null) list.add(key);
            it.remove();
        }

        String[] result = list.toArray(new String[0]);

        return result;
    }

    /**
     * Splits on & and then on = without URL decoding. 'a=1&b&=3&c=4=5' gives a=1, b with an empty
     * value and c=4, and skips '=3' because its name is empty.
     */
    public static void AddNameValuePairsFromString(Map<String, String> destination , String source) {
        if ((destination == null) || (Strings.isEmptyOrNull(source))) return;

        try {
            String[] tokens = source.split("&");

            for (String token : tokens) {
                String[] name_value_pair = token.split("=");
                if ((name_value_pair.length > 0) && (!Strings.isEmptyOrNull(name_value_pair[0]))){
                    destination.put(name_value_pair[0], (name_value_pair.length > 1 ? name_value_pair[1] : ""));
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * There are three encoding modes. With donotencode set, OkHttp encodes names and values
     * itself. With an exceptions list, names are passed as already encoded and values are
     * URL-encoded unless their key is listed. Otherwise names and values are both URL-encoded.
     * Pairs with an empty key or value are dropped. Any exception
     * yields an empty form body.
     */
    private static FormBody BuildFormBody(Map<String , String> nameValuePairs , boolean donotencode_parameters , String[] namevaluepairs_encode_exceptions){

        try {
            FormBody.Builder formBuilder = new FormBody.Builder();

            if (nameValuePairs != null) {
                StringBuilder debugStr = new StringBuilder();
                debugStr.append(" \n");
                debugStr.append("Request parameters:\n");
                List<String> namevaluepairs_donotencode_exceptions_list = null;
                // An empty exceptions array is treated like null, so both names and values are
                // encoded.
                if ((namevaluepairs_encode_exceptions != null) && (namevaluepairs_encode_exceptions.length > 0)) {
                    namevaluepairs_donotencode_exceptions_list = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
                }

                // Iterates over a copy, so the caller's map keeps all its entries.
                Map<String, String> tempMap = new HashMap<>(nameValuePairs);
                for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();

                    if (Strings.isEmptyOrNull(entry.getKey()) || Strings.isEmptyOrNull(entry.getValue()))
                        Log.e(TAG , "BuildFormBody: --> Name value key or value is null (" + Strings.NullToEmpty(entry.getKey()) + " = " + Strings.NullToEmpty(entry.getValue()) + ")");
                    else {
                        if (donotencode_parameters) {
                            formBuilder.add(entry.getKey(), entry.getValue());
                        } else {
                            if (namevaluepairs_donotencode_exceptions_list != null) {
                                // With exceptions {sig}, sig='a+b' is added as given and q='x y'
                                // as 'x+y'; names are passed as already encoded in both cases.
                                formBuilder.addEncoded(entry.getKey(), (namevaluepairs_donotencode_exceptions_list.contains(entry.getKey()) ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8")));
                            } else {
                                formBuilder.addEncoded(URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue(), "UTF-8"));
                            }
                        }

                        // The debug log encodes the name but prints the value as given.
                        if (Application.isDebugMode()) {
                            debugStr.append("  --> ");
                            debugStr.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            debugStr.append(" = ");
                            debugStr.append(entry.getValue());
                            debugStr.append("\n");
                        }
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
                debugStr.append(" \n");

                if (Application.isDebugMode()) Log.e(TAG , debugStr.toString());
            }

            return formBuilder.build();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        // Reached only after an exception: an empty form replaces the partly built one.
        return new FormBody.Builder().build();
    }

    /**
     * This returns the query string with a leading "?", or "" when nothing is added, and it is
     * appended directly to the URL. With or without an exceptions list, {q:"a b"} gives "?q=a+b".
     */
    private static String BuildGetParams(Map<String , String> nameValuePairs , boolean donotencode_parameters , String[] namevaluepairs_encode_exceptions) {

        StringBuilder getParams = new StringBuilder();

        if (nameValuePairs != null) {
            try {
                List<String> namevaluepairs_donotencode_exceptions_list = null;
                if ((namevaluepairs_encode_exceptions != null) && (namevaluepairs_encode_exceptions.length > 0)) {
                    namevaluepairs_donotencode_exceptions_list = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
                }

                Map<String, String> tempMap = new HashMap<>(nameValuePairs);
                for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();

                    if ((Strings.isEmptyOrNull(entry.getKey()) || Strings.isEmptyOrNull(entry.getValue()))) {
                    } else {
                        if (donotencode_parameters) {
                            // With donotencode, names and values are appended raw: q='a&b' gives
                            // '?q=a&b', which the server reads as q=a plus a second parameter b.
                            getParams.append((getParams.toString().equals("") ? "" : "&"));
                            getParams.append(entry.getKey());
                            getParams.append("=");
                            getParams.append(entry.getValue());
                        } else {
                            if (namevaluepairs_donotencode_exceptions_list != null) {
                                getParams.append((getParams.toString().equals("") ? "" : "&"));
                                getParams.append(entry.getKey());
                                getParams.append("=");
                                getParams.append((namevaluepairs_donotencode_exceptions_list.contains(entry.getKey()) ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8")));
                            } else {
                                getParams.append((getParams.toString().equals("") ? "" : "&"));
                                getParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                                getParams.append("=");
                                getParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            }
                        }
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
            }catch(Exception e) {ErrorHandler.PrintError(e);}
        }

        return (getParams.length() == 0 ? "" : "?") + getParams.toString();
    }

    /**
     * The new limit is compared with the counter after it is incremented: 0 allows one attempt and
     * 2 allows three, before the sync loops add their own.
     */
    public Remote SetMaxRetriesForThisSession(int max_retries_for_this_session) {
        thisSessionMaxRetries = max_retries_for_this_session;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Remote timeoutForThisRequest(int request_connection_timeout_in_milliseconds) {
        thisRequestConnectionTimeout = request_connection_timeout_in_milliseconds;
        return this;
    }

    /**
     * Dismisses the dialog if one exists, leaving the dismiss listener to clear the field, and
     * ends any cancel window so later downloads retry normally.
     */
    private static void DismissDialog_Network() {
        if (dialogNetwork != null) {
            dialogNetwork.dismiss();
        }
        dialogNetworkCancelClicked = false;
    }

    /**
     * This static Handler runs on the main Looper, whichever thread first loads the class. It only
     * creates a dialog when none is showing.
     */
    private static Handler handlerNetworkDialog = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (dialogNetwork == null) {
                showNetworkCommunicationDialog();
            }
        }
    };
    /**
     * False when the system service is missing or no active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager==null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stops and unregisters every live instance, then sets the static stop flag, which each static
     * request method clears again when it starts.
     */
    public static void StopAllDownloads() {

        // Requests finishing on the pool's threads remove themselves at the same time, so the
        // list is only walked while holding its lock.
        synchronized (downloaders) {
            try {
                for (int i = downloaders.size() - 1; i >= 0; i--) {
                    Remote downloader = downloaders.get(i);
                    if (downloader != null) downloader.StopDownloading();
                    downloaders.remove(i);
                }
            } catch (Exception e) {ErrorHandler.PrintError(e);}
            downloaders.clear();
        }
        System.gc();
        stopDownloading_static = true;
    }

    @Override
    protected void finalize() throws Throwable {
        RemoveDownloader();
        System.gc();
        super.finalize();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Remote SetUseHeadersForThisSession(boolean useExtraHeaders) {
        thisUseExtraHeaders = useExtraHeaders;

        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Remote SetUseDefaultNameValuePairsForThisSession(boolean use_default) {
        thisUseDefaultNameValuePairs = use_default;

        return this;
    }

    /**
     * Applies to this instance's later requests. A non-empty array changes the encoding of every
     * pair, not only the listed ones, as BuildFormBody describes.
     */
    public Remote SetNameValuePairsEncodeExceptions(String[] namevaluepairs_encode_exceptions) {
        this.namevaluepairs_encode_exceptions = namevaluepairs_encode_exceptions;
        return this;
    }

    /**
     * The overload chain fills in null pairs (so defaults are sent), DEFAULT_X_ACCESS_TOKEN, no
     * exceptions, POST, session cookies and encoding on.
     */
    public static String GetRemoteData(String url) {
        return GetRemoteData(url, null);
    }

    public static String GetRemoteData(String url, Map<String, String> nameValuePairs) {
        return GetRemoteData(url, nameValuePairs, DEFAULT_X_ACCESS_TOKEN);
    }

    public static String GetRemoteData(String url, Map<String, String> nameValuePairs, String x_access_token) {
        return GetRemoteData(url, nameValuePairs, x_access_token, null);
    }

    public static String GetRemoteData(String url, Map<String, String> nameValuePairs, String x_access_token, String[] namevaluepairs_encode_exceptions) {
        return GetRemoteData(url, nameValuePairs, x_access_token, namevaluepairs_encode_exceptions, false);
    }

    public static String GetRemoteData(String url, Map<String, String> nameValuePairs, String x_access_token, String[] namevaluepairs_encode_exceptions, boolean useGetParams) {
        return GetRemoteData(url, nameValuePairs, x_access_token, namevaluepairs_encode_exceptions, useGetParams, true);
    }

    public static String GetRemoteData(String url, Map<String, String> nameValuePairs, String x_access_token, String[] namevaluepairs_encode_exceptions, boolean useGetParams, boolean useSessionCookies) {
        return GetRemoteData(url, nameValuePairs, x_access_token, namevaluepairs_encode_exceptions, useGetParams, useSessionCookies, false);
    }
    /**
     * Blocking request that returns the body from the first attempt that gets any response. It
     * returns STOPPED_TAG after a stop or interrupt, or ERROR_TAG when every attempt throws.
     */
    public static String GetRemoteData(String inURL , Map<String , String> inNameValuePairs , String inXAccessToken , String[] namevaluepairs_encode_exceptions , boolean useGetParams , boolean useSessionCookies , boolean donotencode_parameters) {

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData"));

        // Applies the permit-all policy to the calling thread, for this and later calls on it.
        StrictMode.setThreadPolicy(policy);

        // Clears a stop set earlier by StopAllDownloads, so a stop only reaches calls already
        // inside their loop.
        stopDownloading_static = false;

        String result = ERROR_TAG;

        // Thread.interrupted also clears the interrupt flag, so the thread looks uninterrupted
        // after this check returns.
        try {
            //Check interruption
            if (Thread.interrupted()) {
                return STOPPED_TAG;
            }
        } catch (Exception e){}

        try {

            // Only null is replaced by the defaults; an empty map sends no pairs.
            if (inNameValuePairs == null) inNameValuePairs = GetDefaultNameValuePairs();

            Request.Builder request_builder = new Request.Builder();
            if (Application.isDebugMode()) Log.e(TAG, "Request: " + inURL);
            // GET puts the pairs in the URL through BuildGetParams; POST sends them as a form
            // body.
            if (useGetParams) {
                request_builder
                        .url(inURL + BuildGetParams(inNameValuePairs, donotencode_parameters, namevaluepairs_encode_exceptions))
                        .get();
            } else {
                request_builder
                        .url(inURL)
                        .post(BuildFormBody(inNameValuePairs, donotencode_parameters, namevaluepairs_encode_exceptions));
            }
            request_builder
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity");

            // An empty or null token adds no header here, while DownloadFile and UploadFile first
            // fall back to DEFAULT_X_ACCESS_TOKEN.
            if (!Strings.isEmptyOrNull(inXAccessToken)) {
                request_builder.addHeader("X-Access-Token", URLEncoder.encode(inXAccessToken, "UTF-8"));
            }

            // Each entry is split on ':', and only the text between the first and second colon
            // becomes the value: 'X-Mode:fast' adds X-Mode=fast, while 'X-Host:h:8080' adds
            // X-Host=h. This method reads extraHeaders whatever UseExtraHeaders holds.
            if ((extraHeaders != null) && (extraHeaders.length > 0)) {
                for (String extraHeadersPair : extraHeaders) {
                    if (!Strings.isEmptyOrNull(extraHeadersPair)) {
                        if (extraHeadersPair.contains(":")) {
                            request_builder.addHeader(extraHeadersPair.split(":")[0], extraHeadersPair.split(":")[1]);
                        }
                    }
                }
            }

            Request request = request_builder.build();

            // With MAX_RETRIES at 5, up to six attempts run back to back with no wait between
            // them.
            for (int retries = 0; retries <= MAX_RETRIES; retries++) {

                if (stopDownloading_static) {
                    return STOPPED_TAG;
                }

                //Check interruption
                try {
                    if (Thread.interrupted()) {
                        return STOPPED_TAG;
                    }
                } catch (Exception e){}

                try {
                    OkHttpClient ok_http_client = null;
                    if (useSessionCookies) {
                        ok_http_client = GetClient();
                    } else {
                        ok_http_client = GetClientWithoutSession();
                    }
                    // The first attempt connects with FIRST_CONNECTION_TIMEOUT and later ones with
                    // CONNECTION_TIMEOUT; reads get twice CONNECTION_TIMEOUT, 24000 ms by default.
                    ok_http_client = ok_http_client.newBuilder()
                            .connectionPool(GetConnectionPool())
                            .connectTimeout((retries == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT), TimeUnit.MILLISECONDS)
                            .readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    // The diagnostic string is built with donotencode off, even when
                    // donotencode_parameters is set.
                    last_request_url = inURL + "?" + BuildRequestParameters(inNameValuePairs, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = inNameValuePairs;

                    Response response = ok_http_client.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    // Any response counts as success whatever its status; only an exception leads
                    // to another attempt.
                    result = response.body().string();

                    //Check interruption
                    try {
                        if (Thread.interrupted()) {
                            return STOPPED_TAG;
                        }
                    } catch (Exception e){}

                    if (Application.isDebugMode()) {
                        Log.e(TAG, "Response JSON: " + result);
                        Log.e(TAG, "Response: " + inURL + " OK\n\n\n");
                    }
                    break;
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        } catch (Exception e) {ErrorHandler.PrintError(e);}

        // ERROR_TAG when every attempt threw, the body otherwise.
        return result;
    }

    /**
     * These overloads send POST with the default pairs.
     */
    public static String GetRemoteData_Volley(String url) {
        return GetRemoteData_Volley(url, null);
    }

    public static String GetRemoteData_Volley(String url, Map<String, String> nameValuePairs) {
        return GetRemoteData_Volley(url, nameValuePairs, false);
    }

    /**
     * Sends the request through the Volley queue and blocks on a latch until a listener fires. It
     * returns the body, or ERROR_TAG on a Volley error or when Volley is off or not initialized,
     * or STOPPED_TAG if the thread was already interrupted.
     */
    public static String GetRemoteData_Volley(String url, Map<String, String> nameValuePairs, boolean useGetParams) {

        if (!Application.USE_VOLLEY) {
            Log.e(TAG , "Volley is not enabled. Set Application.USE_VOLLEY=true on application start");
            return ERROR_TAG;
        }

        if (volley_queue==null) {
            Log.e(TAG , "Volley is not initialized.");
            return ERROR_TAG;
        }

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData_Volley"));

        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try {
            //Check interruption
            if (Thread.interrupted()) {
                return STOPPED_TAG;
            }
        } catch (Exception e){}

        try {

            // Null pairs become the defaults; the map is final so the anonymous request can return
            // it.
            final Map<String, String> name_value_pairs = (nameValuePairs == null ? GetDefaultNameValuePairs() : nameValuePairs);

            // The latch and the one-element array carry the result from Volley's delivery thread
            // back to this one.
            CountDownLatch signal = new CountDownLatch(1);
            final Object[] result = new Object[1];

            StringRequest request = new StringRequest(
                    (useGetParams ? com.android.volley.Request.Method.GET : com.android.volley.Request.Method.POST),
                    url,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            result[0] = response;

                            signal.countDown();
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            result[0] = error;

                            signal.countDown();
                        }
                    }
            ){
                // Volley reads getParams to build the body of POST requests; for GET it does not
                // add them to the URL, so with useGetParams the pairs are not sent.
                @Override
                protected Map<String, String> getParams() {
                    return name_value_pairs;
                }
            };

            volley_queue.add(request);

            try {
                // The default Volley queue delivers listener calls on the main thread, so this
                // wait is only released when the caller is on another thread.
                signal.await();
                last_request_time = System.currentTimeMillis();
            } catch (Exception e){ErrorHandler.PrintError(e);}

            // A VolleyError in the slot is logged and replaced by ERROR_TAG, so the cast below
            // sees a String.
            if (result[0] instanceof VolleyError) {
                Log.e(TAG, result[0].toString());
                result[0] = ERROR_TAG;
            } else if (Application.isDebugMode()) {
                Log.e(TAG, "Response JSON: " + result[0].toString());
                Log.e(TAG, "Response: " + url + " OK\n\n\n");
            }

            return (String) result[0];
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return ERROR_TAG;
    }

    /**
     * Overload that uses session cookies.
     */
    public static String GetRemoteData_PostJsonBody(String url, String jsonBody, Map<String, String> nameValuePairs, String x_access_token, String[] namevaluepairs_encode_exceptions) {
        return GetRemoteData_PostJsonBody(url, jsonBody, nameValuePairs, x_access_token, namevaluepairs_encode_exceptions, true);
    }

    /**
     * Posts inJsonBody as application/json with the same headers and retry loop as GetRemoteData;
     * the pairs only appear in last_request_url.
     */
    public static String GetRemoteData_PostJsonBody(String inURL , String inJsonBody , Map<String , String> inNameValuePairs , String inXAccessToken , String[] namevaluepairs_encode_exceptions , boolean useSessionCookies) {

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData_PostJsonBody"));

        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        String result = ERROR_TAG;

        try {
            //Check interruption
            if (Thread.interrupted()) {
                return STOPPED_TAG;
            }
        } catch (Exception e){}

        try {

            Request.Builder request_builder = new Request.Builder();
            request_builder
                    .url(inURL)
                    .post(BuildFormBody(inNameValuePairs, false, namevaluepairs_encode_exceptions));
            request_builder
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity");

            if (!Strings.isEmptyOrNull(inXAccessToken)) {
                request_builder.addHeader("X-Access-Token", URLEncoder.encode(inXAccessToken, "UTF-8"));
            }

            if ((extraHeaders != null) && (extraHeaders.length > 0)) {
                for (String extraHeadersPair : extraHeaders) {
                    if (!Strings.isEmptyOrNull(extraHeadersPair)) {
                        if (extraHeadersPair.contains(":")) {
                            request_builder.addHeader(extraHeadersPair.split(":")[0], extraHeadersPair.split(":")[1]);
                        }
                    }
                }
            }

            MediaType media_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody request_body = RequestBody.create(media_type, inJsonBody);

            // This post replaces the form body set above, so the request carries only the JSON.
            Request request = request_builder
                    .url(inURL)
                    .post(request_body)
                    .build();

            // Up to MAX_RETRIES + 1 attempts, back to back, each with a fresh derived client.
            for (int retries = 0; retries <= MAX_RETRIES; retries++) {

                if (stopDownloading_static) {
                    return STOPPED_TAG;
                }

                //Check interruption
                try {
                    if (Thread.interrupted()) {
                        return STOPPED_TAG;
                    }
                } catch (Exception e){}

                try {
                    OkHttpClient ok_http_client = null;
                    if (useSessionCookies) {
                        ok_http_client = GetClient();
                    } else {
                        ok_http_client = GetClientWithoutSession();
                    }
                    ok_http_client = ok_http_client.newBuilder()
                            .connectionPool(GetConnectionPool())
                            .connectTimeout((retries == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT), TimeUnit.MILLISECONDS)
                            .readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    last_request_url = inURL + "?" + BuildRequestParameters(inNameValuePairs, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = inNameValuePairs;

                    Response response = ok_http_client.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    result = response.body().string();

                    //Check interruption
                    try {
                        if (Thread.interrupted()) {
                            return STOPPED_TAG;
                        }
                    } catch (Exception e){}

                    break;
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        } catch (Exception e) {ErrorHandler.PrintError(e);}

        return result;
    }

    /**
     * These overloads post no pairs, fall back to DEFAULT_X_ACCESS_TOKEN, and use
     * FILE_DOWNLOAD_TIMEOUT and session cookies.
     */
    public static boolean DownloadFile(String inURL , File destination_file) {
        return DownloadFile(inURL, destination_file, (Map<String, String>) null);
    }

    public static boolean DownloadFile(String inURL , File destination_file, String inXAccessToken) {
        return DownloadFile(inURL, destination_file, inXAccessToken, FILE_DOWNLOAD_TIMEOUT);
    }

    public static boolean DownloadFile(String inURL , File destination_file, String inXAccessToken, int timeout) {
        return DownloadFile(inURL, destination_file, null, inXAccessToken, timeout);
    }

    public static boolean DownloadFile(String inURL , File destination_file , Map<String , String> inNameValuePairs) {
        return DownloadFile(inURL, destination_file, inNameValuePairs, null);
    }

    public static boolean DownloadFile(String inURL , File destination_file , Map<String , String> inNameValuePairs , String inXAccessToken) {
        return DownloadFile(inURL, destination_file, inNameValuePairs, inXAccessToken, FILE_DOWNLOAD_TIMEOUT);
    }

    public static boolean DownloadFile(String inURL, File destination_file, Map<String, String> inNameValuePairs, String inXAccessToken, int timeout) {
        return DownloadFile(inURL, destination_file, inNameValuePairs, inXAccessToken, timeout, null);
    }

    public static boolean DownloadFile(String inURL , File destination_file , Map<String , String> inNameValuePairs , String inXAccessToken , int timeout , String[] namevaluepairs_encode_exceptions) {
        return DownloadFile(inURL, destination_file, inNameValuePairs, inXAccessToken, timeout, namevaluepairs_encode_exceptions, true);
    }

    /**
     * Posts to inURL and writes the body into inDestinationFile, with up to MAX_RETRIES + 1
     * attempts. It returns true after a body was written, and false after a stop, an interrupt, or
     * when every attempt failed.
     */
    public static boolean DownloadFile(String inURL , File inDestinationFile , Map<String , String> inNameValuePairs , String inXAccessToken , int timeout , String[] namevaluepairs_encode_exceptions , boolean useSessionCookies) {

        // A null destination returns false before any request is made.
        if (inDestinationFile==null) return false;

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile"));

        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try {
            //Check interruption
            if (Thread.interrupted()) {
                return false;
            }
        } catch (Exception e){}

        boolean result = false;

        try {

            // Null pairs become an empty map, not the defaults that GetRemoteData sends.
            if (inNameValuePairs == null) inNameValuePairs = new HashMap<>();

            Request.Builder request_builder = new Request.Builder();
            request_builder
                    .url(inURL)
                    .post(BuildFormBody(inNameValuePairs, false, namevaluepairs_encode_exceptions));
            // Falls back to DEFAULT_X_ACCESS_TOKEN; only a non-empty token adds the header.
            if (Strings.isEmptyOrNull(inXAccessToken)) {
                inXAccessToken = DEFAULT_X_ACCESS_TOKEN;
            }
            if (!Strings.isEmptyOrNull(inXAccessToken)) {
                request_builder.addHeader("X-Access-Token", URLEncoder.encode(inXAccessToken, "UTF-8"));
            }
            request_builder.addHeader("Accept-Encoding", "identity");
            request_builder.addHeader("Connection", "close");

            Request request = request_builder.build();

            for (int retries = 0; retries <= MAX_RETRIES; retries++) {

                if (stopDownloading_static) {
                    return false;
                }

                //Check interruption
                try {
                    if (Thread.interrupted()) {
                        return false;
                    }
                } catch (Exception e){}

                try {
                    OkHttpClient ok_http_client = null;

                    if (useSessionCookies) ok_http_client = GetClient();
                    else ok_http_client = GetClientWithoutSession();

                    // Connects within the timeout argument and reads within twice that: the
                    // default FILE_DOWNLOAD_TIMEOUT of 120000 ms gives 240000 ms.
                    ok_http_client = ok_http_client.newBuilder()
                            .connectionPool(GetConnectionPool())
                            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                            .readTimeout(timeout * 2, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    last_request_url = inURL + "?" + BuildRequestParameters(inNameValuePairs, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = inNameValuePairs;

                    if (Application.isDebugMode()) Log.e(TAG, "Request: " + last_request_url);

                    Response response = ok_http_client.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    // Each attempt starts from an empty file, and the body is written straight to
                    // the destination without a temp name.
                    inDestinationFile.delete();

                    BufferedSink sink = Okio.buffer(Okio.sink(inDestinationFile));

                    // The body is written whatever the HTTP status.
                    sink.writeAll(response.body().source());

                    sink.close();

                    //Check interruption
                    try {
                        if (Thread.interrupted()) {
                            return false;
                        }
                    } catch (Exception e) {}

                    result = true;
                    break;
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        } catch (Exception e) {ErrorHandler.PrintError(e); result = false;}

        return result;
    }

    /**
     * These overloads pass null for the listeners they lack.
     */
    public static boolean DownloadFile_Simple(String inURL, File inDestinationFile) {
        return DownloadFile_Simple(inURL, inDestinationFile, null, null);
    }

    public static boolean DownloadFile_Simple(String inURL, File inDestinationFile, Handler.Callback callback) {
        return DownloadFile_Simple(inURL, inDestinationFile, callback, null);
    }

    public static boolean DownloadFile_Simple(String inURL, File inDestinationFile, JobEvents progressCallback) {
        return DownloadFile_Simple(inURL, inDestinationFile, null, progressCallback);
    }

    /**
     * Streams inURL to inDestinationFile with HttpURLConnection and 10-second timeouts, reporting
     * progress to either listener. It uses none of the OkHttp client, token or extra headers.
     */
    public static boolean DownloadFile_Simple(String inURL, File inDestinationFile, Handler.Callback callback, JobEvents progressCallback) {

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile_Simple"));

        boolean result = true;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;

        Message message = new Message();

        try {
            //Create a URL for the desired page
            URL url = new URL(inURL);

            //Open a connection to that URL.
            urlConnection = (HttpURLConnection)url.openConnection();

            //Define InputStreams to read from the URLConnection.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // getInputStream throws for error statuses, so a 4xx or 5xx response ends in the catch
            // and the file is deleted.
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // -1 when the server sends no length; listeners get that value as the total.
            long total = urlConnection.getContentLength();

            if (progressCallback != null) {
                progressCallback.JobStarted(inURL, 1, total);
            }

            //Read bytes to the Buffer until there is nothing more to read.
            fos = new FileOutputStream(inDestinationFile);
            byte[] byteChunk = new byte[1024];
            last_request_time = System.currentTimeMillis();

            long downloaded = 0;
            int bytes;

            // Reads 1 KB chunks until the stream ends, and each chunk updates both listeners.
            while ((bytes = inputStream.read(byteChunk)) > 0) {
                fos.write(byteChunk, 0, bytes);
                downloaded += bytes;

                // The same Message is reused, and obj holds the byte count as a Long, so a
                // callback that keeps the Message sees it change.
                message.obj = downloaded;

                if (callback != null) {
                    callback.handleMessage(message);
                }
                if (progressCallback != null) {
                    progressCallback.JobProgress(inURL, downloaded, total);
                }
            }

            fos.flush();
            fos.close();
            fos = null;
            inputStream.close();
            inputStream = null;
            urlConnection.disconnect();
            urlConnection = null;
        }catch(Exception e){
            ErrorHandler.PrintError(e);
            result = false;
        }finally{
            try {
                if (fos != null) fos.close();
            } catch (Exception e){}
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e){}
            try {
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Exception e){}
        }

        // A failed download leaves no partial file behind.
        if (!result) {
            try {
                inDestinationFile.delete();
            } catch (Exception e) {}
        }

        // JobEnded runs on success and on failure, after the streams are closed.
        if (progressCallback != null) {
            progressCallback.JobEnded(inURL, 1, result);
        }
        return result;
    }

    /**
     * Single-file overloads wrap their field and file into one-element arrays. Defaults are
     * CONNECTION_TIMEOUT, no progress and session cookies.
     */
    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String fileFieldname , File fileToUpload) {
        return UploadFile(inURL, inNameValuePairs, fileFieldname, fileToUpload, null);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String[] fileFieldnames , File[] filesToUpload) {
        return UploadFile(inURL, inNameValuePairs, fileFieldnames, filesToUpload, null);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String fileFieldname , File fileToUpload , String inXAccessToken) {
        return UploadFile(inURL, inNameValuePairs, fileFieldname, fileToUpload, inXAccessToken, CONNECTION_TIMEOUT);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String[] fileFieldnames , File[] filesToUpload , String inXAccessToken) {
        return UploadFile(inURL, inNameValuePairs, fileFieldnames, filesToUpload, inXAccessToken, CONNECTION_TIMEOUT);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String fileFieldname , File fileToUpload , String inXAccessToken , int timeout) {
        return UploadFile(inURL, inNameValuePairs, fileFieldname, fileToUpload, inXAccessToken, timeout, null, null);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String[] fileFieldnames , File[] filesToUpload , String inXAccessToken , int timeout) {
        return UploadFile(inURL, inNameValuePairs, fileFieldnames, filesToUpload, inXAccessToken, timeout, null, null);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String fileFieldname , File fileToUpload , String inXAccessToken , int timeout , int[] progress_bar , Runnable run_progress){
        return UploadFile(inURL, inNameValuePairs, fileFieldname, fileToUpload, inXAccessToken, timeout, progress_bar, run_progress, true);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String[] fileFieldnames , File[] filesToUpload , String inXAccessToken , int timeout , int[] progress_bar , Runnable run_progress) {
        return UploadFile(inURL, inNameValuePairs, fileFieldnames, filesToUpload, inXAccessToken, timeout, progress_bar, run_progress, true);
    }

    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String fileFieldname , File fileToUpload , String inXAccessToken , int timeout , int[] progress_bar , Runnable run_progress , boolean useSessionCookies){
        return UploadFile(inURL, inNameValuePairs, new String[]{fileFieldname}, new File[]{fileToUpload}, inXAccessToken, timeout, progress_bar, run_progress, useSessionCookies);
    }

    /**
     * Posts the pairs and files as multipart/form-data and returns the body, STOPPED_TAG or
     * ERROR_TAG, with the same retry loop as GetRemoteData.
     */
    public static String UploadFile(String inURL , Map<String, String> inNameValuePairs , String[] fileFieldnames , File[] filesToUpload , String inXAccessToken , int timeout , int[] progress_bar , Runnable run_progress , boolean useSessionCookies) {

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(inURL) + " ---> " + Threads.GetMethodStack(8, null, "UploadFile"));

        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        String result = ERROR_TAG;

        try {
            //Check interruption
            if (Thread.interrupted()) {
                return STOPPED_TAG;
            }
        } catch (Exception e){}

        try {

            if (inNameValuePairs == null) inNameValuePairs = GetDefaultNameValuePairs();

            Request.Builder request_builder = new Request.Builder();
            // The body is built once; with progress reporting, each retry streams the file again
            // and the percentage starts over from 0.
            request_builder
                    .url(inURL)
                    .post(BuildFormBodyWithFileUpload(inNameValuePairs, fileFieldnames, filesToUpload, progress_bar, run_progress));
            request_builder
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity");

            if (Strings.isEmptyOrNull(inXAccessToken)) {
                inXAccessToken = DEFAULT_X_ACCESS_TOKEN;
            }
            if (!Strings.isEmptyOrNull(inXAccessToken)) {
                request_builder.addHeader("X-Access-Token", URLEncoder.encode(inXAccessToken, "UTF-8"));
            }

            Request request = request_builder.build();

            for (int retries = 0; retries <= MAX_RETRIES; retries++) {

                if (stopDownloading_static) {
                    return STOPPED_TAG;
                }

                //Check interruption
                try {
                    if (Thread.interrupted()) {
                        return STOPPED_TAG;
                    }
                } catch (Exception e){}

                try {
                    OkHttpClient ok_http_client = null;
                    if (useSessionCookies) {
                        ok_http_client = GetClient();
                    } else {
                        ok_http_client = GetClientWithoutSession();
                    }
                    ok_http_client = ok_http_client.newBuilder()
                            .connectionPool(GetConnectionPool())
                            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                            .readTimeout(timeout * 2, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    // The diagnostic string is built without the exceptions list, so every name
                    // and value is encoded.
                    last_request_url = inURL + "?" + BuildRequestParameters(inNameValuePairs, false, null);
                    last_request_name_value_pairs = inNameValuePairs;

                    Response response = ok_http_client.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    result = response.body().string();

                    //Check interruption
                    try {
                        if (Thread.interrupted()) {
                            return STOPPED_TAG;
                        }
                    } catch (Exception e){}

                    break;
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return result;
    }

    private static RequestBody BuildFormBodyWithFileUpload(Map<String , String> nameValuePairs , String fieldname , File fileToUpload , int[] progress_bar , Runnable run_progress){
        return BuildFormBodyWithFileUpload(nameValuePairs, new String[]{fieldname}, new File[]{fileToUpload}, progress_bar, run_progress);
    }

    /**
     * filesToUpload must be at least as long as fieldnames. A file is attached under its field
     * name when the file exists. When fieldnames is null, no part is added at all and the body is
     * an empty form.
     */
    private static RequestBody BuildFormBodyWithFileUpload(Map<String , String> nameValuePairs , String[] fieldnames , File[] filesToUpload , int[] progress_bar , Runnable run_progress){
        // Adds each file whose field name matches a pair key and whose file exists, and each other
        // pair with a non-empty key and value. A field whose file does not exist is treated as an
        // ordinary pair, which is dropped when its value is empty.
        try {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder();

            formBuilder.setType(MultipartBody.FORM);

            if (nameValuePairs != null){
                Map<String, String> tempMap = new HashMap<>(nameValuePairs);
                // Each file's field name joins the pairs, so the loop below reaches the file
                // whether or not the caller's pairs name it.
                for (int i = 0; fieldnames != null && i < fieldnames.length; i++) if (!Strings.isEmptyOrNull(fieldnames[i])) tempMap.putIfAbsent(fieldnames[i], "");
                // Pairs {id:'7'} with field 'doc' and an existing file give two parts: id=7 as
                // text and doc as the file.
                for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();

                    //Check if it is file
                    boolean isFile = false;
                    if (fieldnames != null) {

                        for (int i = 0; i < fieldnames.length; i++) {
                            String fieldname = fieldnames[i];
                            // Indexed by the field's position, so the two arrays pair up by index.
                            File fileToUpload = filesToUpload[i];

                            if ((Strings.isEmptyOrNull(fieldname)) || (!fieldname.equals(entry.getKey())) || (!fileToUpload.exists()))
                                continue;

                            //Finds mime type for file
                            String mimeType = LocalFiles.GetMimeType(fileToUpload.getAbsolutePath());
                            // A file whose type LocalFiles cannot name is sent as application/pdf.
                            if (Strings.isEmptyOrNull(mimeType)) mimeType = "application/pdf"; //default

                            // Either progress argument selects the streaming body, but that body
                            // only reports progress when both are set.
                            if (progress_bar==null && run_progress==null)
                                formBuilder.addFormDataPart(fieldname, fileToUpload.getName(), RequestBody.create(MediaType.parse(mimeType), fileToUpload));
                            else
                                formBuilder.addFormDataPart(fieldname, fileToUpload.getName(), ProgressedRequestBody(MediaType.parse(mimeType), fileToUpload, progress_bar, run_progress));

                            isFile = true;
                            break;
                        }

                        //Add other post parameters if not a file
                        if ((!isFile) && (!Strings.isEmptyOrNull(entry.getKey())) && (!Strings.isEmptyOrNull(entry.getValue()))) {
                                formBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                        }
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
            }

            return formBuilder.build();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return new MultipartBody.Builder().build();
    }

    /**
     * This builds the query-style string shown in last_request_url. Encoding follows
     * BuildFormBody. Any error yields "".
     */
    private static String BuildRequestParameters(Map<String , String> nameValuePairs , boolean donotencode_parameters , String[] namevaluepairs_encode_exceptions){

        try {
            StringBuilder formBuilder = new StringBuilder();

            if (nameValuePairs != null) {

                List<String> namevaluepairs_donotencode_exceptions_list = null;
                if ((namevaluepairs_encode_exceptions!=null) && (namevaluepairs_encode_exceptions.length>0)) {
                    namevaluepairs_donotencode_exceptions_list = new ArrayList<>(Arrays.asList(namevaluepairs_encode_exceptions));
                }

                Map<String, String> tempMap = new HashMap<>(nameValuePairs);
                for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();

                    if (Strings.isEmptyOrNull(entry.getKey()) || Strings.isEmptyOrNull(entry.getValue())) {
                    } else {
                        if (donotencode_parameters) {
                            formBuilder.append((formBuilder.length() <= 0 ? "" : "&"));
                            formBuilder.append(entry.getKey());
                            formBuilder.append("=");
                            formBuilder.append(entry.getValue());
                        } else {
                            if (namevaluepairs_donotencode_exceptions_list != null){
                                formBuilder.append((formBuilder.length() <= 0 ? "" : "&"));
                                formBuilder.append(entry.getKey());
                                formBuilder.append("=");
                                formBuilder.append((namevaluepairs_donotencode_exceptions_list.contains(entry.getKey()) ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8")));
                            } else {
                                formBuilder.append((formBuilder.length() <= 0 ? "" : "&"));
                                formBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                                formBuilder.append("=");
                                formBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            }
                        }
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
            }

            return formBuilder.toString();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return "";
    }


    /**
     * Request body that streams the file in 2048-byte reads. When both progress_bar and
     * run_progress are given, it stores the percentage in progress_bar[0] and posts run_progress
     * to the UI thread after each read.
     */
    private static RequestBody ProgressedRequestBody(final MediaType contentType, final File file, final int[] progress_bar , final Runnable run_progress){
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long remaining = contentLength();
                    long readCount;
                    long total = 0;
                    while ((readCount = source.read(buf, 2048)) != -1) {
                        sink.write(buf, readCount);
                        total += readCount;

                        if ((progress_bar!=null) && (run_progress!=null)) {
                            // A 10000-byte file after one 2048-byte read gives (int)(0.2048 * 100)
                            // = 20; a length of 0 is replaced by 1 so the division never divides
                            // by zero.
                            progress_bar[0] = (int) ((float)total / (remaining == 0 ? 1 : remaining) * 100);
                            Threads.RunOnUI(run_progress);
                        }
                    }
                } catch (Exception e){ErrorHandler.PrintError(e);}
            }
        };
    }

    /**
     * Cycles through anonymous_proxies: with three prefixes, successive calls use indexes 0, 1, 2,
     * 0. With an empty array the counter resets to 0, the check fails, and the URL is returned
     * unchanged.
     */
    public static String AnonymizeUrl(String url) {

        proxy_counter++;
        if (proxy_counter >= anonymous_proxies.length) proxy_counter = 0;

        return (proxy_counter < anonymous_proxies.length ? anonymous_proxies[proxy_counter] + Strings.NullToEmpty(url) : url);
    }

    /**
     * Builds a SOAP envelope for method with one element per argument, posts it to endpoint with
     * HttpURLConnection, and returns the response text or ERROR_TAG.
     */
    public static String GetRemoteDataSoap(String deviceId, String methodNamespace, String endpoint, String method, Map<String, String> args) {

        if (Application.isDebugMode()) Log.e(TAG, Strings.NullToEmpty(deviceId) + " -> " + Strings.NullToEmpty(methodNamespace) + " -> " + Strings.NullToEmpty(endpoint) + " -> " + Strings.NullToEmpty(method) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteDataSoap"));

        OutputStream os = null;
        String result = "";

        try {

            // The SOAPAction value is the namespace and method joined directly: 'urn:svc/' and
            // 'Ping' give 'urn:svc/Ping'.
            String soap_action = methodNamespace + method;
            StringBuilder query = new StringBuilder();
            query.append(SOAP_HEADER.replace("#SOAP_NAMESPACE#", methodNamespace));
            query.append("<soap:Body><ns1:");
            query.append(method);
            query.append(" xmlns=\"");
            query.append(endpoint);
            query.append("\">");

            if (args != null) {
                Map<String, String> tempMap = new HashMap<>(args);
                for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();

                    // Keys and values are inserted into the XML as given, without escaping; pairs
                    // with a null key or value are skipped.
                    if ((entry.getKey()!=null) && (entry.getValue()!=null)) {
                        query.append("<ns1:");
                        query.append(entry.getKey());
                        query.append(">");
                        query.append(entry.getValue());
                        query.append("</ns1:");
                        query.append(entry.getKey());
                        query.append(">");
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
            }

            query.append("</ns1:");
            query.append(method);
            query.append("></soap:Body></soap:Envelope>");
            query = new StringBuilder(query.toString().trim());

            // getBytes uses the platform default charset; Content-length is the byte count, not
            // the character count.
            byte[] buffer = query.toString().getBytes();
            URL url = new URL(endpoint);

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("SOAPAction", soap_action);
            // The Host header is set to deviceId rather than derived from endpoint.
            urlConn.setRequestProperty("Host", deviceId);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Connection", "keep-alive");
            urlConn.setRequestProperty("Content-Type", "text/xml");
            urlConn.setRequestProperty("SendChunked", "True");
            urlConn.setRequestProperty("UseCookieContainer", "True");
            urlConn.setRequestProperty("Content-length", String.valueOf(buffer.length));

            // This static setting applies to HttpURLConnection objects created after it,
            // process-wide, not to urlConn.
            HttpURLConnection.setFollowRedirects(false);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(true);

            // Every argument with a non-empty key and value is also sent as a request header.
            Map<String, String> DEFAULT_HTTP_CLIENT_VALUES_MAP = new HashMap<>();
            if (args != null) DEFAULT_HTTP_CLIENT_VALUES_MAP.putAll(args);
            Iterator it = DEFAULT_HTTP_CLIENT_VALUES_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) it.next();

                if ((Strings.isEmptyOrNull(entry.getKey())) || (Strings.isEmptyOrNull(entry.getValue()))) {
                } else {
                    urlConn.setRequestProperty(entry.getKey(), entry.getValue());
                }

                it.remove(); // avoids a ConcurrentModificationException
            }

            //Connect
            urlConn.connect();

            //Write
            os = urlConn.getOutputStream();
            // Content-length was set up front, so the whole body is written in one call.
            os.write(buffer);
            os.flush();
            os.close();

            //Read
            result = Strings.ReadStream(urlConn.getInputStream());

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            // On failure the output stream is closed if it was opened; a null stream throws into
            // the empty catch.
            result = ERROR_TAG;

            try {
                os.close();
            } catch (Exception ex) {}
        }

        return result;
    }

    /**
     * Progress listener for DownloadFile_Simple, which passes the URL as identifier, 1 as job
     * type, and -1 as the total when the length is unknown.
     */
    public interface JobEvents {
        void JobStarted(String jobIdentifier, int jobType, long totalBytes);
        void JobProgress(String jobIdentifier, long progress, long total);
        void JobEnded(String jobIdentifier, int jobType, boolean success);
    }

    public static InputStream StringToInputStream(String str) {
        return Strings.StringToInputStream(str);
    }

    /**
     * The name comes from an MD5 of the current time plus a random offset from 0 to 999 ms, placed
     * in the cache directory; the file itself is not created here.
     */
    public static File GetRandomFile() {
        return new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + (long) (Math.random() * 1000))) + ".txt");
    }

    /**
     * Shows a translucent dialog with the app's layout on the current activity. Its cancel view
     * and a back-button cancel open a window during which FileDownloadProcess stops retrying.
     */
    private static void showNetworkCommunicationDialog() {

        try {

            //Create the dialog
            LayoutInflater inflater = (LayoutInflater) Application.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //Inflate the dialog layout
            final ViewGroup viewGroup = (ViewGroup) inflater.inflate(DIALOG_LAYOUT_ID, null);

            // A new dialog starts with the cancel window closed.
            dialogNetworkCancelClicked = false;

            dialogNetwork = new Dialog(Application.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialogNetwork.setContentView(viewGroup);
            dialogNetwork.setCancelable(true);
            dialogNetwork.show();

            dialogNetwork.findViewById(DIALOG_CANCEL_RESOURCE_ID).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ((dialogNetwork != null) && (dialogNetwork.isShowing())) {
                            dialogNetwork.dismiss();
                        }
                        dialogNetwork = null;
                        dialogNetworkCancelClicked = true;
                        // The window closes after CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100 ms,
                        // which is 13100 ms with the defaults.
                        viewGroup.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialogNetworkCancelClicked = false;
                            }
                        }, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100);

                    } catch (Exception e) {ErrorHandler.PrintError(e);}
                }
            });

            // Any dismissal, including DismissDialog_Network, clears the field so that
            // handlerNetworkDialog can show a new dialog.
            dialogNetwork.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogNetwork = null;
                }
            });

            // A back-button cancel opens the same window as the cancel view.
            dialogNetwork.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dialogNetwork = null;
                        dialogNetworkCancelClicked = true;
                        viewGroup.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialogNetworkCancelClicked = false;
                            }
                        }, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100);
                    } catch (Exception e) {ErrorHandler.PrintError(e);}
                }
            });

            //Set size
            Metrics.getDisplayMetrics();
            if (dialogNetwork.getWindow()!=null) {
                // The width is 75% of the smaller screen side, so 1080 px gives 810 px; the height
                // wraps the content.
                dialogNetwork.getWindow().setLayout((int) (Metrics.screenMinDimension * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
            }

        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    /**
     * True for either sentinel; any other body, including an empty one, is not an error here.
     */
    public static boolean IsErrorResponse(String result) {
        return Strings.isEqual(ERROR_TAG, result, true) || Strings.isEqual(STOPPED_TAG, result, true);
    }

    /**
     * Removes this instance and any null or stopped entries in one pass, walking backwards so that
     * removals don't shift indexes still to be visited. Remote does not override equals, so the
     * match is by identity.
     */
    private void RemoveDownloader() {
        synchronized (downloaders) {
            try {
                for (int i = downloaders.size() - 1; i >= 0; i--) {
                    Remote downloader = downloaders.get(i);
                    if ((downloader == null) || downloader.stopDownloading || downloader.equals(this)) {
                        downloaders.remove(i);
                    }
                }
            } catch (Exception e) {ErrorHandler.PrintError(e);}
        }
    }

    /**
     * Deletes the file and its .downloading temp if they exist; an empty or null name does
     * nothing.
     */
    private static void DeleteFiles(String filename_full_path) {
        try {
            if (Strings.isEmptyOrNull(filename_full_path)) return;
            File vf = new File(filename_full_path);
            if (vf.exists()) vf.delete();
            vf = new File(filename_full_path + ".downloading");
            if (vf.exists()) vf.delete();
        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    public static void LogErrorTag() {
        Log.e(TAG, "Downloader answered with error tag");
    }

    /**
     * The default pairs as an encoded query string without a leading '?'.
     */
    @SuppressWarnings("unused")
    public static String DefaultGetParams() {
        return Remote.BuildUrlFromNameValuePair(GetDefaultNameValuePairs());
    }

    /**
     * Joins non-empty pairs with '&', encoding names and values: {'a b':'c&d'} gives 'a+b=c%26d'.
     * Unlike BuildGetParams it adds no leading '?', and a null or empty map gives ''.
     */
    public static String BuildUrlFromNameValuePair(Map<String, String> inNameValuePairs) {
        try {

            if ((inNameValuePairs == null) || (inNameValuePairs.size() == 0)) return "";

            String result = "";

            Map<String, String> tempMap = new HashMap<>(inNameValuePairs);
            for (Iterator<Map.Entry<String, String>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();

                if ((Strings.isEmptyOrNull(entry.getKey()) || Strings.isEmptyOrNull(entry.getValue()))) {
                } else {
                    result += (result.length() == 0 ? "" : "&") + URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }

                it.remove(); // avoids a ConcurrentModificationException
            }

            return result;
        } catch (UnsupportedEncodingException e) {
            ErrorHandler.PrintError(e);

            return "";
        }
    }

    /**
     * Opens a buffered stream that the caller must close; any failure, including a missing file,
     * returns null.
     */
    public static InputStream ConvertFilenameToInputStream(String filename) {

        try {

            File f = new File(filename);
            InputStream inputStream = new BufferedInputStream(new FileInputStream(f));

            return inputStream;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Wraps the UTF-8 bytes of input; a null input returns null.
     */
    public static InputStream ConvertResponseToInputStream(String input) {

        try {

            InputStream inputStream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));

            return inputStream;
        } catch (Exception e) {
        }

        return null;
    }
}
