/*
 * Downloads an image URL into a local cache file and shows it in an ImageView, retrying on a
 * main-thread timer until it succeeds or the per-instance retry limit is reached. DownloadImage
 * normalizes the URL, tags the view with it, and asks ValidateImage whether the cached file
 * decodes. If it does not, DownloadIt queues a DownloadThread on a shared fixed pool, which
 * streams the body through OkHttp into a ".downloading" sibling file and renames it into place.
 * The result is then revalidated on the main looper, which sets the bitmap and fires the finish
 * hooks. Two static lists shared by all instances track work in flight, and a stop flag set by
 * Stop or StopAllDownloads is checked before the download, retry and recheck steps.
 */
package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class ImageDownloader {

    /**
     * Connect timeout in milliseconds for each request. The read timeout is twice this value, so
     * 12000 gives 24000 ms.
     */
    public static int CONNECTION_TIMEOUT = 12000; //12 Seconds
    public static int INITIAL_CONNECTION_TIMEOUT = 3500; // ~3.5 Seconds
    /**
     * Default copied into session_max_retries when an instance is created.
     */
    public static int MAX_RETRIES = 5;
    public static long WAIT_FOR_RETRY = 1000L; // 1 Second
    public static final int DEFAULT_MAX_THREADS = 7;
    /**
     * Both denominators are copied into each instance at construction. The decode target is the
     * view size divided by the first, capped by the screen size divided by the second.
     */
    public static int IMAGE_VIEW_SIZE_DENOMINATOR = 2;
    public static int IMAGE_SCREEN_SIZE_DENOMINATOR = 3;

    /**
     * Used to size the pool rebuilt by StopAllDownloads. A value of zero makes the next
     * DownloadImage call reset the statics.
     */
    public static int MAX_THREADS = DEFAULT_MAX_THREADS;

    public static boolean FORCE_HTTP = false;
    public static boolean FORCE_HTTPS = false;
    public static boolean DEBUG = false;
    private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
    private static final String TAG = "ImageDownloader";
    /**
     * Shared by all instances and sized by DEFAULT_MAX_THREADS whatever MAX_THREADS holds at load.
     * setMaxThreads and StopAllDownloads swap in a new pool.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS);
    // A failed download leaves both lists on an executor thread while callers add, so they are
    // synchronized.
    private static final List<ImageDownloader> downloaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * URLs currently being fetched by any instance. ValidateImage treats a listed URL that has no
     * local file as already downloading, so a second instance waits instead of starting a
     * duplicate fetch.
     */
    private static final List<String> downloading_url = Collections.synchronizedList(new ArrayList<>());

    private ImageView viewTarget = null;
    private String imageUrl = "";
    private boolean compressImageSize = true;
    private int preferredWidth = 0;
    private int preferredHeight = 0;
    private boolean fadeInEffect = false;
    /**
     * These are copied from the statics at construction, so later changes to the statics do not
     * affect this instance. setSessionDenominators overrides them.
     */
    private int view_denominator = IMAGE_VIEW_SIZE_DENOMINATOR;
    private int screen_denominator = IMAGE_SCREEN_SIZE_DENOMINATOR;
    /**
     * DownloadIt applies this placeholder only when it is nonzero.
     */
    public int downloadingDrawableResourceId = 0;
    private Runnable runnableRecheck;
    private File localFile;

    /**
     * Receives a Message whose obj is the decoded bitmap and whose arg1 is intTag. It is called
     * synchronously from ValidateImage after a successful decode.
     */
    public Handler.Callback onFinishCallback = null;
    public Runnable onFinishRunnable = null;
    public int intTag;
    public int imageWidth = 0, imageHeight = 0;
    public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
    public Bitmap downloadedBitmap = null;
    /**
     * Per-instance cap on DownloadImage calls, rechecks included. The call that pushes
     * retryCounter past it gives up.
     */
    public int session_max_retries = MAX_RETRIES;

    /**
     * The tag value this instance last wrote to the view, which is the final URL. A different tag
     * on the view means another request has claimed it, and this instance stops touching it.
     */
    private String initialTag = null;
    private int retryCounter = 0;

    private DownloadThread thread = null;
    /**
     * Set by Stop or by an interrupted transfer, and it stays set until ResetCounters.
     * CheckThreadStop reads it before each step.
     */
    private boolean threadStopped = false;

    /**
     * Counts finalized instances across the class; finalize uses it to pace GC requests.
     */
    private static int GARBAGE_COLLECTOR_COUNTER = 0;

    /**
     * Bound to the main looper, so rechecks and post-download validation run on the UI thread.
     * Creating an instance needs Application.context to be set already.
     */
    private final Handler thread_handler = new Handler(Application.context.getMainLooper());
    /**
     * Set once a 503 page is found in the cached file and never cleared in this class. Every later
     * fetch by this instance then goes through Remote.AnonymizeUrl.
     */
    private boolean use_anonymizer = false;

    /**
     * Restores timing and retry defaults, and is reached only when MAX_THREADS is zero. It resets
     * session_max_retries for this instance only, and repairs non-positive denominators with 2 and
     * 4; the 4 differs from the declared screen default of 3.
     */
    private void InitializeStatics() {
        MAX_THREADS = DEFAULT_MAX_THREADS;
        session_max_retries = 5;   // maximum retries
        WAIT_FOR_RETRY = 1000L; // 1 Second
        CONNECTION_TIMEOUT = 12000; //12 seconds
        INITIAL_CONNECTION_TIMEOUT = 3500; // 3.5 seconds;
        if (IMAGE_VIEW_SIZE_DENOMINATOR <= 0)
            IMAGE_VIEW_SIZE_DENOMINATOR = 2;
        if (IMAGE_SCREEN_SIZE_DENOMINATOR <= 0)
            IMAGE_SCREEN_SIZE_DENOMINATOR = 4;
    }

    /**
     * shutdown lets downloads already queued finish on the old pool while new ones go to the
     * replacement. A value below 1 makes newFixedThreadPool throw IllegalArgumentException after
     * the old pool has already been shut down.
     */
    public static void setMaxThreads(int maxThreads) {
        MAX_THREADS = maxThreads;
        executorService.shutdown();
        executorService = Executors.newFixedThreadPool(maxThreads);
    }

    /**
     * The preset file replaces the URL-derived cache path. It stays in effect for rechecks because
     * localFile is computed only while it is null.
     */
    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, File preSetLocalFile) {
        this.localFile = preSetLocalFile;
        return DownloadImage(viewTarget, imageUrl);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, File preSetLocalFile, Runnable finishRunnable) {
        this.onFinishRunnable = finishRunnable;
        return DownloadImage(viewTarget, imageUrl, preSetLocalFile);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl) {
        return DownloadImage(viewTarget, imageUrl, false);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, Runnable finishRunnable) {
        this.onFinishRunnable = finishRunnable;
        return DownloadImage(viewTarget, imageUrl);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, Handler.Callback finishHandler) {
        this.onFinishCallback = finishHandler;
        return DownloadImage(viewTarget, imageUrl);
    }

    /**
     * Each overload fills its missing arguments from this instance's current fields and ends in
     * the seven-argument version.
     */
    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload) {
        return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload, boolean compressImageSize) {
        return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload, boolean compressImageSize, int preferredWidth, int preferredHeight) {
        return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight, fadeInEffect);
    }

    public ImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload, boolean compressImageSize, int preferredWidth, int preferredHeight, boolean fadeInEffect) {
        Threads.PrepareLooper();
        // Drops any pending recheck first, so an explicit call supersedes a scheduled retry.
        thread_handler.removeCallbacksAndMessages(null);
        if (Strings.isEmptyOrNull(imageUrl)) {
            if (DEBUG) Log.e(TAG, "Empty image url");
            return this;
        }
        // Only absolute http or https URLs and scheme-relative URLs pass. The prefix test is case
        // sensitive.
        if (!(imageUrl.startsWith("http:") || imageUrl.startsWith("https:") || imageUrl.startsWith("//"))) {
            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Invalid image url");
            return this;
        }
        // A stopped instance refuses new work until ResetCounters clears the flag. The check also
        // deletes its cache files.
        if (CheckThreadStop()) return this;
        if (viewTarget == null) {
            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Target view is null");
            return this;
        }
        if (MAX_THREADS == 0)
            InitializeStatics();
        if (!LocalFiles.isInitialized()) LocalFiles.Initialize();

        if (imageUrl.startsWith("//")) {
            if (FORCE_HTTPS)
                imageUrl = "https:" + imageUrl;
            else if (FORCE_HTTP)
                imageUrl = "http:" + imageUrl;
            else
                imageUrl = "https:" + imageUrl;
        }
        if (FORCE_HTTPS && imageUrl.toLowerCase().startsWith("http://"))
            imageUrl = "https://" + imageUrl.substring(7);
        else if (FORCE_HTTP && imageUrl.toLowerCase().startsWith("https://"))
            imageUrl = "http://" + imageUrl.substring(8);

        final String finalUrl = imageUrl;

        if (DEBUG) Log.e(TAG, "IMAGE " + finalUrl + ": Final image url= " + finalUrl);

        try {
            // If the view's tag no longer matches what this instance wrote, another request has
            // taken the view and this download is abandoned.
            if (initialTag != null && viewTarget.getTag(R.string.tag_file_downloader) != null &&
                    !initialTag.equals(viewTarget.getTag(R.string.tag_file_downloader).toString())) {
                Log.d(TAG, "Target lost for " + finalUrl);
                return this;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        // Counts every call, including rechecks from runnableRecheck. With the default limit of 5,
        // the sixth call returns without doing anything.
        retryCounter++;
        if (retryCounter > session_max_retries) {
            if (DEBUG) Log.e(TAG, "IMAGE " + finalUrl + ": Maximum retries limit " + session_max_retries + " reached. Quiting downloading");
            return this;
        }
        if (retryCounter > 1) {
            Log.e(TAG, "IMAGE " + finalUrl + ": Rechecking number " + String.valueOf(retryCounter));
        }
        try {
            // Writing the URL into the view tag claims the view. initialTag is read back right
            // after, so the two always match at this point.
            viewTarget.setTag(R.string.tag_file_downloader, finalUrl);
            this.viewTarget = viewTarget;
            this.imageUrl = finalUrl;
            this.compressImageSize = compressImageSize;
            this.preferredWidth = preferredWidth;
            this.preferredHeight = preferredHeight;
            initialTag = viewTarget.getTag(R.string.tag_file_downloader).toString();
            // Replays this call with the same arguments. The six-argument overload takes
            // fadeInEffect from the field, not from this call.
            runnableRecheck = () -> {
                thread_handler.removeCallbacksAndMessages(null);
                if (CheckThreadStop()) return;
                Threads.PrepareLooper();
                try {
                    DownloadImage(viewTarget, finalUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            };
            try { // try set downloading image
                this.viewTarget.setImageResource(downloadingDrawableResourceId);
            } catch (Exception ignored) {
            }

            // Computed only on the first call, so rechecks reuse the same path.
            if (localFile == null)
                localFile = LocalFiles.GetTempFileByUrl(finalUrl);

            ValidateResult result;

            // Normal path: show a decodable cached file, wait if a fetch is already in flight, and
            // otherwise download.
            if (!forceDownload) {
                if (DEBUG) Log.e(TAG, "IMAGE " + finalUrl + ": No force download is set");
                result = ValidateImage(fadeInEffect);
                switch (result) {
                    case DOES_NOT_EXIST, IS_CORRUPTED -> DownloadIt();
                    case IS_DOWLOADING -> CheckAgainLater(WAIT_FOR_RETRY);
                    case TARGET_LOST, IS_OK -> {}
                }
            } else {
                if (DEBUG) Log.e(TAG, "IMAGE " + finalUrl + ": Force download is set");
                // The forced path still decodes and shows any existing file first. It then
                // downloads anyway unless a fetch is already in progress.
                result = ValidateImage();
                if (result == ValidateResult.IS_DOWLOADING) {
                    CheckAgainLater(WAIT_FOR_RETRY);
                } else {
                    DownloadIt();
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return this;
    }

    /**
     * Cleanup runs on every check while the instance is stopped, deleting both the cache file and
     * its .downloading sibling. Exceptions, including those from a null localFile, are swallowed.
     */
    private boolean CheckThreadStop() {
        if (threadStopped) {
            RemoveFromDownloaders();
            try {
                localFile.delete();
            } catch (Exception ignored) {
            }
            try {
                new File(localFile.toString() + ".downloading").delete();
            } catch (Exception ignored) {
            }
        }
        return threadStopped;
    }

    /**
     * Both removals are needed: downloading_url makes other instances wait, and downloaders is the
     * list StopAllDownloads stops. List.remove(Object) drops only the first matching entry.
     */
    private void RemoveFromDownloaders() {
        try {
            downloaders.remove(this);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        try {
            if (downloading_url.contains(imageUrl))
                downloading_url.remove(imageUrl);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Reschedules runnableRecheck and cancels anything else pending on this instance's handler.
     * Non-positive delays fall back to WAIT_FOR_RETRY. The log shows whole seconds, so 1000 ms
     * prints 1.
     */
    private void CheckAgainLater(long mills) {
        if (CheckThreadStop()) return;
        if (mills <= 0L) mills = WAIT_FOR_RETRY;

        Log.e(TAG, "IMAGE " + imageUrl + ": Will check again in " + String.valueOf((int) (mills / 1000)) + " secs");
        thread_handler.removeCallbacksAndMessages(null);
        try {
            thread_handler.postDelayed(runnableRecheck, mills);
        } catch (Exception ignored) {
        }
    }

    private ValidateResult ValidateImage() {
        return ValidateImage(false);
    }

    /**
     * Decides the state of the cached file and, when it decodes, displays it and fires the finish
     * hooks. The checks run in order: lost target, then missing file, then decode. Any exception
     * maps to IS_CORRUPTED and deletes the file, so the next attempt fetches it again.
     */
    private ValidateResult ValidateImage(boolean fadeInEffect) {
        if (initialTag == null) {
            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Target view is lost");
            return ValidateResult.TARGET_LOST;
        }
        // A view that has no tag at all is still accepted.
        if (viewTarget != null && (viewTarget.getTag(R.string.tag_file_downloader) == null ||
                initialTag.equals(viewTarget.getTag(R.string.tag_file_downloader).toString()))) {
            FileInputStream readFile = null;
            ValidateResult validateResult;
            try {
                if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file=" + localFile);
                if (!localFile.exists()) {
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file does not exist");
                    // The sibling exists only while DownloadProcess is writing, so this also
                    // detects a fetch by any instance writing to the same path.
                    if (new File(localFile.toString() + ".downloading").exists()) {
                        if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file is currently downloading (File check)");
                        return ValidateResult.IS_DOWLOADING;
                    } else if (downloading_url.contains(imageUrl)) {
                        if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file is currently downloading (Memory check)");
                        return ValidateResult.IS_DOWLOADING;
                    }
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file is not downloading");
                    return ValidateResult.DOES_NOT_EXIST;
                }
                // The response body is saved whatever the HTTP status, so an error page can land
                // here. Files under 400 bytes are read as text. A 503 page switches this instance
                // to the anonymizer, and the throw sends it to the corrupted branch, which deletes
                // the file.
                if (localFile.length() < 400) {
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file size is too small " + localFile.length());
                    String fileText = LocalFiles.ReadFileContents(localFile).toLowerCase();
                    if (fileText.contains("<title>503 service temporarily unavailable</title>")) {
                        Log.e(TAG, "IMAGE " + imageUrl + ": Service unavailable");
                        use_anonymizer = true;
                        throw new Exception("Service unavailable");
                    }
                }
                if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Local file not exist");
                boolean canCompress = true;
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory but
                // dropping alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                // Example with no preferred size, a view 1000 px wide, screen width 1080 and
                // denominators 2 and 3: min(1000/2, 1080/3) = min(500, 360) = 360. Before layout
                // (view width 0) the result is 1080/3 = 360. A zero view_denominator throws
                // ArithmeticException, which is handled as IS_CORRUPTED.
                int desiredWidth = preferredWidth > 0 ? preferredWidth : 0;
                int desiredHeight = preferredHeight > 0 ? preferredHeight : 0;
                if (desiredWidth <= 0) {
                    if (viewTarget.getWidth() > 0) {
                        desiredWidth = Math.min(viewTarget.getWidth() / view_denominator,
                                Metrics.screenWidth / screen_denominator);
                    } else {
                        desiredWidth = Metrics.screenWidth / screen_denominator;
                    }
                }
                if (desiredHeight <= 0) {
                    if (viewTarget.getHeight() > 0) {
                        desiredHeight = Math.min(viewTarget.getHeight() / view_denominator,
                                Metrics.screenHeight / screen_denominator);
                    } else {
                        desiredHeight = Metrics.screenHeight / screen_denominator;
                    }
                }
                // If either target is not positive, the whole image is decoded without sampling.
                if (desiredWidth <= 0 || desiredHeight <= 0) canCompress = false;

                if (compressImageSize && canCompress) {
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Compress image instruction passed");
                    bitmap = Bitmaps.decodeSampledBitmap(options, localFile, desiredWidth, desiredHeight);
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap after compression is " + (bitmap != null ? "not" : "") + " null");
                } else {
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": No compress image instruction passed. Reading file...");
                    readFile = new FileInputStream(localFile);
                    bitmap = BitmapFactory.decodeStream(readFile, null, options);
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap after reading is " + (bitmap != null ? "not" : "") + " null");
                }
                downloadedBitmap = bitmap;
                try {
                    if (readFile != null)
                        readFile.close();
                } catch (Exception ignored) {
                }
                ValidateResult result;
                result = bitmap != null ? ValidateResult.IS_OK : ValidateResult.IS_CORRUPTED;
                if (DEBUG) {
                    Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap validation is " + (result == ValidateResult.IS_OK ? "OK" : "IS_CORRUPTED"));
                }
                validateResult = result;
                // check if bitmap is valid:
                if (result == ValidateResult.IS_OK) {
                    if (bitmap.isRecycled()) {
                        if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap check for recycle is RECYCLED. Setting downloading placeholder to target view.");
                        viewTarget.setImageResource(downloadingDrawableResourceId);
                    } else {
                        if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap check for recycle is NOT RECYCLED. Setting bitmap to target view.");
                        Bitmaps.SetImageBitmap(viewTarget, bitmap);
                    }
                    try {
                        imageWidth = bitmap.getWidth();
                        imageHeight = bitmap.getHeight();
                    } catch (Exception ignored) {
                    }
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Fade effect is " + (fadeInEffect ? "ON" : "OFF"));
                    if (fadeInEffect) {
                        // The fade is posted to the UI thread because this code may run on the
                        // caller's thread.
                        Threads.RunOnUI(() -> Animations.FadeIn(viewTarget, 300, true));
                    }
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Finish runnable " + (onFinishRunnable == null ? "is not set" : "is set. Running now..."));
                    if (onFinishRunnable != null) {
                        try {
                            onFinishRunnable.run();
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    }
                    if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Finish callback " + (onFinishCallback == null ? "is not set" : "is set. Calling now..."));
                    if (onFinishCallback != null) {
                        try {
                            Message message = new Message();
                            message.obj = bitmap;
                            message.arg1 = intTag;
                            onFinishCallback.handleMessage(message);
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    }
                    RemoveFromDownloaders();
                } else {
                    // A null decode deletes the file so the same bytes are not decoded again.
                    try {
                        localFile.delete();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
            } catch (Exception e) {
                if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap validation is IS_CORRUPTED after error " + e.getMessage());
                ValidateResult result = ValidateResult.IS_CORRUPTED;
                validateResult = result;
                try {
                    if (readFile != null)
                        readFile.close();
                } catch (Exception ignored) {
                }
                try {
                    localFile.delete();
                } catch (Exception e2) {
                    ErrorHandler.PrintError(e2);
                }
            }
            return validateResult;
        }
        if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Target view is lost");
        return ValidateResult.TARGET_LOST;
    }

    /**
     * Marks the URL as in flight before queuing, so a concurrent ValidateImage for the same URL
     * returns IS_DOWLOADING. DownloadThread is submitted as a Runnable, so its run method executes
     * on a pool thread.
     */
    private void DownloadIt() {
        if (CheckThreadStop()) return;
        if (downloadingDrawableResourceId != 0) {
            try {
                viewTarget.setImageResource(downloadingDrawableResourceId);
            } catch (Exception ignored) {
            }
        }
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception ignored) {
            }
        }
        // The URL list is kept free of duplicates, while downloaders is appended to without a
        // check.
        if (!downloading_url.contains(imageUrl))
            downloading_url.add(imageUrl);
        downloaders.add(this);
        thread = new DownloadThread();
        executorService.submit(thread);
    }

    /**
     * Runs on a pool thread. It streams the response into "<localFile>.downloading" and renames it
     * onto localFile only after the stop check, so a partial file never appears under the final
     * name. It returns false on any failure. A stop or InterruptedIOException also sets
     * threadStopped, which ends the retry chain.
     */
    private boolean DownloadProcess() {
        if (CheckThreadStop()) return false;

        boolean noErrorOccured = true;
        File tempDownloadedFile = null;
        BufferedSink output = null;
        okhttp3.Call call = null;
        Response response = null;
        String connectUrl;

        try {
            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Download process started");
            // Old data is removed first. Until the sibling file is created, the in-memory URL list
            // is what marks this fetch as in flight.
            localFile.delete();

            tempDownloadedFile = new File(localFile.getPath() + ".downloading");
            //noinspection ResultOfMethodCallIgnored
            tempDownloadedFile.delete();

            connectUrl = (use_anonymizer ? Remote.AnonymizeUrl(imageUrl) : imageUrl);
            if (use_anonymizer) Log.d(TAG, "Using anonymizer -> " + connectUrl);
            if (manageNonUTFUrls) connectUrl = Strings.encodeFullUrl(connectUrl);

            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Downloading " + connectUrl);

            // The identity encoding asks the server not to compress, so the bytes written are the
            // image file itself. connection close keeps the socket from being reused.
            Request request = new Request.Builder()
                    .addHeader("connection", "close")
                    .addHeader("Accept-Encoding", "identity")
                    .url(connectUrl)
                    .build();

            // Builds a per-call client from the shared one, using the shared connection pool.
            // OkHttp's own retry is disabled, so failures come back here and are retried through
            // CheckAgainLater, which counts against session_max_retries.
            call = Remote.GetClient().newBuilder()
                    .connectionPool(Remote.GetConnectionPool())
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build().newCall(request);


            response = call.execute();
            output = Okio.buffer(Okio.sink(tempDownloadedFile));
            output.writeAll(response.body().source());
            output.close();

            // A stop that arrives during the transfer discards the file instead of publishing it.
            if (CheckThreadStop()) throw Remote.EXCEPTION_THREAD_STOPPED;
            tempDownloadedFile.renameTo(localFile);
        } catch (Exception e) {
            // A timeout is logged but leaves threadStopped false, so DownloadThread schedules
            // another attempt.
            if (e instanceof SocketTimeoutException) {
                Log.e(TAG, "IMAGE " + imageUrl + ": Socket Timeout. Retrying...");
            } else if (e.equals(Remote.EXCEPTION_THREAD_STOPPED) || e instanceof InterruptedIOException) {
                Log.e(TAG, "IMAGE " + imageUrl + ": Download thread stopped");
                LogThreadStop(e);
                threadStopped = true;
            } else {
                Log.e(TAG, "IMAGE " + imageUrl + ": Error downloading. " + Strings.NullToEmpty(e.getMessage()));
                ErrorHandler.PrintError(e);
            }
            noErrorOccured = false;
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (Exception ignored) {
            }
            try {
                if (response != null)
                    response.body().close();
            } catch (Exception ignored) {
            }
            // After a successful rename the sibling path no longer exists, so this only removes
            // leftovers from failed transfers.
            if (tempDownloadedFile != null) tempDownloadedFile.delete();
            if (DEBUG) Log.e(TAG, "IMAGE " + imageUrl + ": Download process finished"
                    + (noErrorOccured ? "" : " with error"));
        }
        return noErrorOccured;
    }

    public ImageDownloader setFadeEffect(boolean fadeIn) {
        fadeInEffect = fadeIn;
        return this;
    }

    public enum ValidateResult {
        TARGET_LOST, IS_OK, DOES_NOT_EXIST, IS_CORRUPTED, IS_DOWLOADING // IS_DOWLOADING => it is already downloading
    }

    /**
     * On failure it leaves the shared lists and schedules a recheck, which CheckAgainLater skips
     * if the instance was stopped. On success it posts revalidation to the main looper, where the
     * result decides between finishing and another recheck.
     */
    private class DownloadThread extends Thread {

        @Override
        public void run() {
            try {
                if (!DownloadProcess()) {
                    RemoveFromDownloaders();
                    CheckAgainLater(WAIT_FOR_RETRY);
                    return;
                }
                if (viewTarget == null) return;
                // Cancels any pending recheck so it cannot race the validation posted next.
                thread_handler.removeCallbacksAndMessages(null);
                thread_handler.post(new Runnable() {
                    public void run() {
                        thread_handler.removeCallbacksAndMessages(null);
                        try {
                            ValidateResult result = ValidateImage();
                            switch (result) {
                                case TARGET_LOST -> {
                                    Log.d(TAG, "Target lost for " + imageUrl);
                                    RemoveFromDownloaders();
                                }
                                case IS_OK -> RemoveFromDownloaders();
                                case IS_DOWLOADING -> CheckAgainLater(WAIT_FOR_RETRY);
                                case IS_CORRUPTED -> {
                                    Log.d(TAG, "Image is corrupted " + imageUrl);
                                    CheckAgainLater(WAIT_FOR_RETRY);
                                }
                                case DOES_NOT_EXIST -> {
                                    Log.d(TAG, "Image does not exists " + imageUrl);
                                    CheckAgainLater(WAIT_FOR_RETRY);
                                }
                            }
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }

                    }
                });
            } catch (Exception e) {
                // Exceptions whose message contains this text are logged as a plain interrupt
                // instead of being reported.
                if (e.getMessage() != null && e.getMessage().contains("Thread interrupt command send"))
                    Log.d(TAG, "Thread interrupted");
                else ErrorHandler.PrintError(e);
            }
        }
    }

    /**
     * Marks this instance stopped and cleans up at once. A transfer in progress sees the flag at
     * its next check and discards its file.
     */
    public void Stop() {
        try {
            if (thread != null)
                thread.interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Cannot interrupt thread");
        }
        threadStopped = true;
        CheckThreadStop();
    }

    /**
     * Iterates over a copy because Stop removes entries from downloaders during the loop. The old
     * pool is shut down before it is replaced.
     */
    public static void StopAllDownloads() {
        try {
            ArrayList<ImageDownloader> snapshot = new ArrayList<>(downloaders);
            for (int i = 0; i < snapshot.size(); i++) {
                try {
                    snapshot.get(i).Stop();
                } catch (Exception ignored) {
                }
            }
            // Cleared after the loop, which also drops URLs added by instances that are not in the
            // snapshot.
            downloading_url.clear();
            if (Application.isDebugMode()) {
                try {
                    // shutdownNow returns the tasks that never started, so the logged number
                    // counts queued downloads. It also stops the pool, so the next shutdownNow
                    // finds nothing new to return.
                    Log.e(TAG, "Running threads: " + executorService.shutdownNow().size() + " - Downloaders: " + downloaders.size());
                } catch (Exception ignored) {
                }
            }
            executorService.shutdownNow();
            // The new pool is sized by MAX_THREADS, which may differ from the DEFAULT_MAX_THREADS
            // used for the initial pool.
            executorService = Executors.newFixedThreadPool(MAX_THREADS);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

    }

    /**
     * Returns the cache path even if the download failed or the file was deleted. It is null
     * before the first DownloadImage call unless a preset file was given.
     */
    public File downloadedFile() {
        return localFile;
    }

    /**
     * Needed before reusing an instance after Stop or after it reached session_max_retries;
     * without it, DownloadImage returns at once.
     */
    public void ResetCounters() {
        retryCounter = 0;
        threadStopped = false;
    }

    /**
     * Values should be positive. Unlike the statics, InitializeStatics does not repair them.
     */
    public ImageDownloader setSessionDenominators(int view_denominator, int screen_denominator) {
        this.view_denominator = view_denominator;
        this.screen_denominator = screen_denominator;
        return this;
    }

    /**
     * Non-positive values mean the size is derived from the view and screen in ValidateImage.
     */
    public ImageDownloader setPreferredDimensions(int desiredWidth, int desiredHeight) {
        this.preferredWidth = desiredWidth;
        this.preferredHeight = desiredHeight;
        return this;
    }

    public ImageDownloader setSessionMaxRetries(int maxRetries) {
        this.session_max_retries = maxRetries;
        return this;
    }

    public ImageDownloader setPlaceholder(int placeholderResource) {
        this.downloadingDrawableResourceId = placeholderResource;
        return this;
    }

    /**
     * Cleans up the files of a stopped instance and requests a GC after every downloaders.size()/2
     * finalizations; with 10 registered that is every 5th. With fewer than two registered the
     * threshold is 0, so each finalization requests one. When none are registered, idle
     * connections are evicted from the shared pool.
     */
    @Override
    protected void finalize() throws Throwable {
        CheckThreadStop();
        GARBAGE_COLLECTOR_COUNTER++;
        if (GARBAGE_COLLECTOR_COUNTER >= downloaders.size() / 2) {
            GARBAGE_COLLECTOR_COUNTER = 0;
            System.gc();
        }
        if (downloaders.size() <= 0) {
            Remote.GetConnectionPool().evictAll();
        }
        super.finalize();
    }

    /**
     * The limit shown is the static MAX_RETRIES, not this instance's session_max_retries.
     */
    private void LogThreadStop(Exception e) {
        String errorString = e != null ? e.toString() : "none";
        String message = "Image thread stopped.\nurl: " + Strings.NullToEmpty(imageUrl)
                + "\nretry: " + retryCounter + "/" + MAX_RETRIES
                + "\nerror: " + errorString;
        Log.d(TAG, message);
    }

}
