/*
 * Downloads an image URL into a local file, either on a new thread (DownloadImage) or on the
 * caller's thread (DownloadImage_Sync). The copy goes into a sibling file with a ".downloading"
 * suffix, and that file is renamed onto localFile only if the copy ends without Stop being called.
 * While the sibling exists it acts as a lock: other callers schedule a recheck through the handler
 * after WAIT_FOR_RETRY, and DownloadImage gives up once retryCounter passes MAX_RETRIES. A static
 * list of active downloaders lets StopAllDownloads stop them all, and the threadStopped flag
 * blocks further work until ResetCounters clears it.
 */
package com.galneno.controls.objects;

import android.os.Handler;
import android.os.Looper;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageDownloaderSimple {
    public File localFile;
    private String imageUrl = "";
    /**
     * Incremented by each DownloadImage call, including rechecks; a value of 1 or less selects the
     * shorter INITIAL_CONNECTION_TIMEOUT.
     */
    private int retryCounter = 0;
    private static final String TAG = "ImgDown Simple";
    public static int CONNECTION_TIMEOUT = 12000;
    public static int INITIAL_CONNECTION_TIMEOUT = 3500;
    public static long WAIT_FOR_RETRY = 1000;
    /**
     * This shared list of active downloaders is what lets StopAllDownloads reach every download in
     * progress. Download threads remove themselves while callers add, so it is synchronized.
     */
    private static List<ImageDownloaderSimple> downloaders = Collections.synchronizedList(new ArrayList<>());
    private Thread thread = null;
    public static int MAX_RETRIES = 5;
    private Runnable onFinishRunnable;
    private boolean threadStopped = false;
    private Runnable runnableRecheck;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the downloader, and finish runnables and rechecks run there.
     */
    private Handler handler = new Handler();

    public void DownloadImage(String mUrl, boolean mForceDownload, Runnable mOnFinish) {
        // Drops any earlier entry so a recheck does not add this downloader twice; after the early
        // returns below it stays out of the list.
        try { if ( downloaders.contains(this) ) { downloaders.remove(this); } }catch (Exception ignored) {}
        onFinishRunnable = mOnFinish;
        if ( threadStopped ) { return; }
        if ( !LocalFiles.isInitialized() ) { LocalFiles.Initialize(); }
        retryCounter++;
        // With MAX_RETRIES at 5, the sixth call returns here without downloading and without
        // posting mOnFinish.
        if ( retryCounter > MAX_RETRIES ) { return; }
        if ( retryCounter > 1 ) {
            Log.e("ImgDown Simple", "Rechecking number "+ String.valueOf(retryCounter)+" for image " + mUrl);
        }
        downloaders.add(this);
        try {
            imageUrl = mUrl;
            // A recheck repeats this same call, so each one raises retryCounter again.
            runnableRecheck = new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare throws if the thread already has a looper; ignoring that
                    // means one is prepared only when missing.
                    try {Looper.prepare();} catch (Exception ignored) {}
                    try { DownloadImage(mUrl, mForceDownload, mOnFinish); } catch (Exception e) { ErrorHandler.PrintError(e); }
                }
            };
            // localFile is set only on the first call and then kept, even if a later call passes a
            // different URL.
            if ( localFile == null ) {
                localFile = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(mUrl));
            }
            // A forced download skips the existence check but still waits for the lock.
            if ( mForceDownload || !localFile.exists() ) {
                File fl = new File(localFile.toString()+".downloading");
                if ( fl.exists() ) {
                    //If the file is being downloaded, check again later
                    CheckAgainLater(false);
                }
                else {
                    // The copy itself runs on a new thread, so this call returns before the
                    // download ends.
                    DownloadIt();
                }
            }
            else if ( mOnFinish != null ) {
                handler.post(mOnFinish);
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void DownloadImage_Sync(String mUrl) { DownloadImage_Sync(mUrl, false); }
    public void DownloadImage_Sync(String mUrl, boolean mForceDownload) {
        DownloadImage_Sync(mUrl, mForceDownload, null);
    }

    /**
     * Runs on the calling thread. While another download of the same URL holds the lock, the
     * file is fetched later through DownloadImage instead. The save path is used only when
     * localFile is still null, so a second call with a different path reuses the first file.
     */
    public void DownloadImage_Sync(String mUrl, boolean mForceDownload, String mOptionalSavePath) {
        if ( !LocalFiles.isInitialized() ) { LocalFiles.Initialize(); }
        try {
            imageUrl = mUrl;
            if ( localFile == null && mOptionalSavePath != null ) { localFile = new File(mOptionalSavePath); }
            else if ( localFile == null ) { localFile = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(mUrl)); }
            // A later check goes on as DownloadImage, which counts it towards MAX_RETRIES.
            runnableRecheck = new Runnable() {
                @Override
                public void run() { DownloadImage(mUrl, mForceDownload, onFinishRunnable); }
            };
            if ( mForceDownload || !localFile.exists() ) {
                File fl = new File(localFile.toString()+".downloading");
                if ( fl.exists() ) {
                    //If the file is being downloaded, check again later
                    CheckAgainLater(false);
                }
                else {
                    // Blocks the caller until the copy ends or fails.
                    ActualDownload();
                }
            }
            else if ( onFinishRunnable != null ) {
                handler.post(onFinishRunnable);
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * A true argument undoes one count so the recheck is not charged against MAX_RETRIES; every
     * call shown passes false.
     */
    private void CheckAgainLater(boolean mAddRetry) {
        if ( threadStopped ) { return; }
        // Integer division: WAIT_FOR_RETRY of 1000 logs 1 sec, and any value under 1000 logs 0.
        Log.e("ImgDown Simple","Will check again in "+String.valueOf((int) (WAIT_FOR_RETRY/1000))+" secs for image " + imageUrl);
        if ( mAddRetry ) { retryCounter--; }
        try { Looper.prepare(); }catch (Exception ignored){}
        try { handler.postDelayed(runnableRecheck, WAIT_FOR_RETRY); }catch (Exception ignored){}
    }

    private void DownloadIt() {
        if ( threadStopped ) { return; }
        try { Looper.prepare(); }catch (Exception ignored){}
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Looper.prepare(); }catch (Exception ignored) {}
                ActualDownload();
            }
        });
        thread.start();
    }

    private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
    public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
    private void ActualDownload() {
        if ( threadStopped ) { return; }
        URL url = null;
        OutputStream output = null;
        InputStream input = null;
        File newFile = null;
        HttpURLConnection urlConn = null;
        try {
            newFile = new File(localFile.toString()+".downloading");
            // Creating the ".downloading" file before connecting checks and takes the lock in one step
            if ( !newFile.createNewFile() ) { CheckAgainLater(false); return; }
            //start the download
            url = new URL(manageNonUTFUrls ? Strings.encodeFullUrl(imageUrl) : imageUrl );
            urlConn = (HttpURLConnection)url.openConnection();
            //define InputStreams to read from the URLConnection.
            // uses 1KB read buffer
            urlConn.setRequestProperty("Connection", "Close");
            // A fresh downloader has retryCounter 1 after its first DownloadImage call and gets
            // 3500 ms; the second call makes it 2 and gets 12000 ms. DownloadImage_Sync does not
            // count, so a fresh sync download still gets the initial timeout.
            urlConn.setConnectTimeout(retryCounter <= 1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT);
            urlConn.setReadTimeout(retryCounter <= 1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT);
            input = new BufferedInputStream(urlConn.getInputStream());
            output = new FileOutputStream(newFile);
            byte[] data = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; a stop request ends it at the
            // next 1 KB chunk.
            while ((count = input.read(data)) > 0) {
                if ( threadStopped ) { break; }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            output = null;
            input.close();
            input = null;
            urlConn.disconnect();
            urlConn = null;
            // When stopped mid-copy, the rename, the list removal and the finish callback are all
            // skipped.
            if ( !threadStopped ) {
                // Readers of localFile see only a file whose copy finished, since partial data
                // lives in the ".downloading" file.
                newFile.renameTo(localFile);
                try { downloaders.remove(this); }catch (Exception ignored) {}
                if ( onFinishRunnable != null ) {
                    handler.post(onFinishRunnable);
                }
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
            if ( output != null ) { try {output.close(); }catch (Exception ignored) {} }
            if ( input != null ) { try {input.close();}catch (Exception ignored) {} }
            if ( urlConn != null ) { try {urlConn.disconnect(); }catch (Exception ignored) {} }
            // On failure both the final and partial files are deleted, which releases the lock for
            // a later call; no finish runnable is posted and no recheck is scheduled here.
            if ( localFile != null ) { try {localFile.delete(); }catch (Exception ex) { } }
            if ( newFile != null ) { try {newFile.delete(); }catch (Exception ex) { } }
        }
    }

    /**
     * Interrupting alone does not stop the blocking read; the flag set below ends the copy loop
     * and makes DownloadImage, CheckAgainLater, DownloadIt and ActualDownload return early.
     */
    public void Stop() {
        try {
            if ( thread != null ) {
                thread.interrupt();
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        try { downloaders.remove(this); }catch (Exception ignored) {}
        threadStopped = true;
    }

    public File downloadedFile() {
        return localFile;
    }

    public static void StopAllDownloads() {
        // Stop() removes each downloader from the list, so iterate over a copy
        ArrayList<ImageDownloaderSimple> mDownloaders = new ArrayList<>(downloaders);
        for (int u=0;u<mDownloaders.size();u++) {
            try { mDownloaders.get(u).Stop(); }catch (Exception ignored) {}
        }
        // Clears any entry that was added while the copy above was being stopped.
        downloaders.clear();
    }

    /**
     * Must be called before reusing a downloader after Stop or after it has passed MAX_RETRIES;
     * otherwise every later DownloadImage call returns at once.
     */
    public void ResetCounters() {
        retryCounter = 0;
        threadStopped = false;
    }
}
