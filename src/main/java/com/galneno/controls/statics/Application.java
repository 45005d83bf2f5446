/*
 * Holds process-wide app state in statics and wires the library together at startup. onCreate
 * calls Initialize, which stores the context and reads version and device details into public
 * fields. Initialize then applies the debug flag, which sets up the Remote clients chosen by
 * USE_OK_HTTP and USE_VOLLEY, brings up the other static helpers, and registers lifecycle
 * callbacks that keep current_activity, previous_activity and loaded_activity_classes current.
 * Many methods read the stored context, so Initialize has to run first. The Restart and Exit
 * methods clear web view cookies and then rebuild or end the process.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.galneno.controls.R;
import com.galneno.controls.objects.MultiDexUtils;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.views.nvkWebView;
import gr.cyravio.plus4u.statics.Compatibility;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application helper methods.
 *
 * Extending with `MultiDexApplication` allows an application to have more than 65535 methods or fields.
 */
public class Application extends MultiDexApplication
{
    /**
     * Select which Remote clients SetDebugMode and InitializeCriticalStatics initialize; both may
     * be true at once.
     */
    public static boolean USE_VOLLEY = false;
    public static boolean USE_OK_HTTP = true;

    /**
     * Created on the first Initialize call that gets past its early return, as a fixed pool of 200
     * threads; later calls keep the same pool.
     */
    private static ExecutorService executorService = null;
    /**
     * Read through isDebugMode, which other classes such as the admin receiver use to gate their
     * logging; only SetDebugMode changes it.
     */
    private static boolean DEBUG_MODE = false;
    /**
     * Enable or disable thread logging.
     */
    public static boolean DEBUG_SHOW_THREADS = true;

    public static boolean isDebugMode()
    {
        return DEBUG_MODE;
    }

    public static String global_font_asset_file = null;
    public static String PACKAGE_NAME;
    public static String REVISION;
    public static String VERSION_CODE;
    public static String BUILD_VERSION;
    public static String BETA_BUILD_VERSION;
    public static String FULL_VERSION;
    public static String UUID;
    public static int VERSION_INT;
    /**
     * Set by Initialize and read by Restart, GetAvailableMemory, DoMultidexTest and KeyHash, which
     * would throw if it were still null.
     */
    public static Context context;
    /**
     * Maintained by ActivityLoaded and ActivityClosed. Restart uses it to choose between finishing
     * the task directly and scheduling an alarm.
     */
    public static Activity current_activity;
    public static Activity previous_activity;
    public static android.content.res.Resources resources;

    public static String COMMON_LIBRARY_BUILD_VERSION;
    public static String COMMON_LIBRARY_BUILD_DATE;

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // before any of the app's own code runs.
        super.attachBaseContext(base);
        Log.e("BOOT","MULTIDEX");
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Debug mode starts off; a later SetDebugMode(true) or Initialize(context, true) turns it
        // on.
        Application.Initialize(this, false);
    }

    /**
     * Adjust the debug mode state for the library.
     *
     * @param debug_mode
     */
    public static void SetDebugMode(boolean debug_mode)
    {
        // Knowing whether the flag actually flipped lets a Remote client be rebuilt only on a real
        // change or when it was never built. For example, SetDebugMode(false) while already off,
        // with OK HTTP already set up, rebuilds nothing.
        boolean changed = DEBUG_MODE != debug_mode;
        DEBUG_MODE = debug_mode;

        if (USE_OK_HTTP && (changed || !Remote.initialize_ok_http_done))
        {
            Remote.Initialize_OK_HTTP();
        }

        if (USE_VOLLEY && (changed || !Remote.initialize_volley_done))
        {
            Remote.Initialize_VOLLEY();
        }

        if (debug_mode && !DEBUG_SHOW_THREADS)
        {
            Log.e("DEBUG", "Debug mode is on.\nSet Application.DEBUG_SHOW_THREADS=true to log threads.");
        }
    }

    /**
     * Marking both clients as done means SetDebugMode rebuilds them only when the debug state
     * changes. InitializeCriticalStatics checks only USE_OK_HTTP and USE_VOLLEY, not these flags.
     */
    public static void DontInitializeRemote()
    {
        Remote.initialize_volley_done = true;
        Remote.initialize_ok_http_done = true;
    }

    /**
     * Initializes this class
     *
     * <p> This must be called before any other method within this class is used</p>
     *
     * @param context_arg   context, must be an `android.app.Application`
     * @param debug_mode Set to true to enable debug mode, helper one-liner for SetDebugMode(boolean)
     */
    public static void Initialize(Context context_arg, boolean debug_mode)
    {
        // A repeat call with the same context and debug_mode false returns at once, so nothing is
        // re-read and no second set of lifecycle callbacks is registered. Passing true always runs
        // the whole routine again, including the registration.
        if (!debug_mode && context != null && context.equals(context_arg))
        {
            return;
        }

        context = context_arg;

        // The cast requires context_arg to be an android.app.Application; any other Context throws
        // ClassCastException here.
        MultiDex.install(((android.app.Application)context_arg).getBaseContext());

        // Binding the handler to the main looper is what lets Threads.RunOnUI, used by Restart,
        // post work onto the UI thread.
        Threads.handler_ui = new Handler(context_arg.getMainLooper());

        PACKAGE_NAME = context_arg.getPackageName();

        // Each field below is read in its own try block, so a missing resource or failed package
        // lookup leaves only that field at its previous value (null on the first call) while the
        // rest still load.
        try
        {
            // Only the digits of versionName are kept, so versionName 2.3.10 gives 2310. A name
            // with no digits makes Integer.valueOf throw, and VERSION_INT keeps its previous
            // value.
            VERSION_INT = Integer.valueOf(Strings.KeepOnlyDigits(context_arg.getPackageManager().getPackageInfo(context_arg.getPackageName(), 0).versionName));
        }
        catch (Exception e)
        {
        }

        try
        {
            VERSION_CODE = String.valueOf(context_arg.getPackageManager().getPackageInfo(context_arg.getPackageName(), 0).versionName);
        }
        catch (Exception e)
        {
        }

        try
        {
            BUILD_VERSION = context_arg.getResources().getString(R.string.build_version);
        }
        catch (Exception e)
        {
        }

        try
        {
            REVISION = String.valueOf(context_arg.getPackageManager().getPackageInfo(context_arg.getPackageName(), 0).versionCode);
        }
        catch (Exception e)
        {
        }

        try
        {
            BETA_BUILD_VERSION = context_arg.getResources().getString(R.string.beta_build_version);
        }
        catch (Exception e)
        {
        }

        try
        {
            // Joins versionName, versionCode and build_version with dots, turning null parts into
            // empty ones: 2.3.10, 45 and b7 give 2.3.10.45.b7.
            FULL_VERSION = String.format("%s.%s.%s", Strings.NullToEmpty(VERSION_CODE), Strings.NullToEmpty(REVISION), Strings.NullToEmpty(BUILD_VERSION));
        }
        catch (Exception e)
        {
        }

        try
        {
            UUID = Settings.Secure.getString(context_arg.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
        }

        try
        {
            COMMON_LIBRARY_BUILD_VERSION = context_arg.getResources().getString(R.string.common_library_build_version);
        }
        catch (Exception e)
        {
        }

        try
        {
            COMMON_LIBRARY_BUILD_DATE = context_arg.getResources().getString(R.string.common_library_build_date);
        }
        catch (Exception e)
        {
        }

        Log.e("APPLICATION", "\nAPP DATA\nName: " + context_arg.getResources().getString(R.string.app_name)
                + "\nVersion int: " + VERSION_INT + " [manifest]"
                + "\nVersion code: " + Strings.NullToEmpty(VERSION_CODE) + " [manifest]"
                + "\nRevision: " + Strings.NullToEmpty(REVISION)
                + "\nBuild version: " + Strings.NullToEmpty(BUILD_VERSION)
                + "\nFull version: " + Strings.NullToEmpty(FULL_VERSION)
                + "\nBeta build version: " + Strings.NullToEmpty(BETA_BUILD_VERSION)
                + "\nDevice UUID: " + Strings.NullToEmpty(UUID)
                + "\nCommon library version: " + Strings.NullToEmpty(COMMON_LIBRARY_BUILD_VERSION) + " @ " + Strings.NullToEmpty(COMMON_LIBRARY_BUILD_DATE));

        // Runs after the version fields are read and before InitializeCriticalStatics, so any
        // Remote setup it triggers happens with DEBUG_MODE already set.
        SetDebugMode(debug_mode);

        InitializeCriticalStatics();

        /**
         * Attach activity life-cycle handler to track
         * any activity that starts and stops.
         */
        ((android.app.Application)context_arg).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                ActivityLoaded(activity);
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                ActivityLoaded(activity);
            }

            // Created, started and resumed all count as loaded, so current_activity follows
            // whichever non-excluded activity most recently reached any of these steps.
            @Override
            public void onActivityResumed(Activity activity)
            {
                ActivityLoaded(activity);
            }

            // Paused, stopped and destroyed all go through ActivityClosed; only a finishing
            // activity actually has its tracking state cleared.
            @Override
            public void onActivityPaused(Activity activity)
            {
                ActivityClosed(activity);
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                ActivityClosed(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                ActivityClosed(activity);
            }
        });

        if (executorService == null)
        {
            executorService = Executors.newFixedThreadPool(200);
        }

        // Logs the signing certificate hashes on every full initialization; the returned value is
        // not kept.
        KeyHash();
    }

    /**
     * Holds classes rather than instances, each class at most once, so isActivityLoaded answers
     * per class.
     */
    public static final ArrayList<Class> loaded_activity_classes = new ArrayList<>();

    /**
     * Determines if a target class activity is loaded.
     *
     * @param activity_target_class
     * @return
     */
    public static boolean isActivityLoaded(Activity activity_target_class)
    {
        return activity_target_class != null && isActivityLoaded(activity_target_class.getClass());
    }

    /**
     * Determines if a target class activity is loaded.
     *
     * @param activity_target_class
     * @return
     */
    public static boolean isActivityLoaded(Class activity_target_class)
    {
        return activity_target_class != null && loaded_activity_classes.contains(activity_target_class);
    }

    /**
     * Adds to the loaded activities array
     */
    public static void ActivityLoaded(Activity activity)
    {
        if (activity != null && !Application.excluded_activity_classes.contains(activity.getClass()))
        {
            Application.current_activity = activity;
        }

        // The contains check keeps a single entry per class, even though created, started and
        // resumed each call this method.
        if (!Application.loaded_activity_classes.contains(activity.getClass()))
        {
            Application.loaded_activity_classes.add(activity.getClass());
        }
    }

    public static void ActivityClosed(Activity activity)
    {
        // Overwritten on every pause, stop and destroy, whether or not the activity is finishing.
        Application.previous_activity = activity;

        // Only a finishing, non-excluded activity that is the same instance as current_activity
        // clears it; a plain pause or stop leaves current_activity pointing at that activity.
        if (activity.isFinishing() && Application.current_activity != null && Application.current_activity.equals(activity) && !Application.excluded_activity_classes.contains(activity.getClass()))
        {
            Application.current_activity = null;
        }

        // Removal is per class, so finishing one instance drops the class even while another
        // instance of it remains.
        if (activity.isFinishing() && Application.loaded_activity_classes.contains(activity.getClass()))
        {
            Application.loaded_activity_classes.remove(activity.getClass());
        }
    }

    /**
     * Determines if the target class is the current running activity
     *
     * @param activity_target_class
     * @return
     */
    public static boolean isCurrentActivity(Class activity_target_class)
    {
        // Compares exact classes with equals, so a subclass of the target does not match.
        return activity_target_class != null && Application.current_activity != null && Application.current_activity.getClass().equals(activity_target_class);
    }

    public static final ArrayList<Class> excluded_activity_classes = new ArrayList<>();

    /**
     * Replaces the whole list; the argument's elements are copied into the shared final list.
     */
    public static void SetExcludedActivityClasses(ArrayList<Class> classes)
    {
        excluded_activity_classes.clear();
        excluded_activity_classes.addAll(classes);
    }

    public static void AddExcludedActivityClasses(Class class_excluded_activity)
    {
        if (!excluded_activity_classes.contains(class_excluded_activity))
        {
            excluded_activity_classes.add(class_excluded_activity);
        }
    }

    /**
     * Quick helper to restart application.
     */
    public static void Restart()
    {
        // Defaults are a 1500 ms delay, auto_exit true and no launch data.
        Restart(1500L, true, null);
    }

    /**
     * Quick helper to restart application.
     */
    public static void Restart(long delay_ms)
    {
        Restart(delay_ms, true, null);
    }

    /**
     * Quick helper to restart application.
     */
    public static void Restart(long delay_ms, boolean auto_exit)
    {
        Restart(delay_ms, auto_exit, null);
    }

    /**
     * Quick helper to restart application.
     */
    public static void Restart(long delay_ms, boolean auto_exit, String optional_launch_data)
    {
        try
        {
            // Resolves this package's launcher activity. If the package has none, the intent is
            // null and nothing happens.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (intent != null)
            {
                ComponentName component_name = intent.getComponent();

                // A failed class lookup is passed to ErrorHandler, and no restart takes place.
                Restart(Class.forName(component_name.getClassName()), delay_ms, auto_exit, optional_launch_data);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    public static void Restart(Class class_activity)
    {
        Restart(class_activity, 1500L);
    }

    public static void Restart(Class class_activity, long delay_ms)
    {
        Restart(class_activity, delay_ms, true);
    }

    public static void Restart(Class class_activity, long delay_ms, boolean auto_exit)
    {
        Restart(class_activity, delay_ms, auto_exit, null);
    }

    /**
     * Quick helper to restart application.
     */
    public static void Restart(Class class_activity, long delay_ms, boolean auto_exit, String optional_launch_data)
    {
        // Cookies are cleared first in both restart branches, before any activity is finished.
        nvkWebView.ClearCookies();

        Intent intent;

        // A null class falls back to the package's launch intent.
        if (class_activity == null)
        {
           intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        else
        {
            intent = new Intent(context, class_activity);
        }

        // Non-empty launch data becomes the intent's data URI, which the restarted activity can
        // read with getIntent().getData().
        if (!Strings.isEmptyOrNull(optional_launch_data))
        {
            intent.setData(Uri.parse(optional_launch_data));
        }

        // On Android 10 (Q) and later with a tracked activity, the restart runs on the UI thread
        // after delay_ms. auto_exit is not consulted in this branch, and the process ends either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Application.current_activity != null)
        {
            // Recreate app and finish all other
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Threads.RunOnUI(() ->
            {
                // Each step is wrapped separately so that a failure in one still lets the
                // following steps run. startActivity comes before killProcess and System.exit so
                // the new task is requested before this process ends.
                try
                {
                    // Close current stack.
                    current_activity.finish();
                }
                catch (Exception ignored)
                {

                }

                try
                {
                    // Closes all existing task related to this application.
                    current_activity.finishAffinity();
                }
                catch (Exception ignored)
                {

                }

                try
                {
                    // Now re-create all as expected.
                    current_activity.startActivity(intent);
                }
                catch (Exception ignored)
                {

                }

                try
                {
                    // Kill application process to re-create everything in memory.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                catch (Exception ignored)
                {

                }

                try
                {
                    // Exit to re-create everything.
                    System.exit(0);
                }
                catch (Exception ignored)
                {

                }
            }, delay_ms);
        }
        else
        {
            // The request code falls in 1250..11249, because (int)(Math.random() * 10000) lies in
            // 0..9999. FLAG_CANCEL_CURRENT replaces any earlier matching pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 10000) + 1250, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // With a tracked activity and auto_exit set, the activity is started directly and the
            // process exits at once, so delay_ms and the pending intent go unused.
            if (Application.current_activity != null && auto_exit)
            {
                Activity activity = Application.current_activity;
                activity.finishAffinity();
                activity.startActivity(intent);
                System.exit(0);
            }
            else
            {
                // Otherwise the alarm fires the pending intent delay_ms from now by wall clock,
                // and RTC does not wake a sleeping device. With auto_exit false, the current
                // process keeps running in the meantime.
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay_ms, pendingIntent);
                if (auto_exit)
                {
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Clears cookies immediately, then ends the process from a Timer thread after delay_ms; the
     * call itself returns at once.
     */
    public static void Exit(long delay_ms)
    {
        nvkWebView.ClearCookies();

        try
        {
            (new Timer()).schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        /**
                         * Kill this once and for all!
                         */
                        System.exit(0);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }, delay_ms);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Checks the library-dependant static classes.
     *
     * @return true if any of the library-dependant static classes is not initialized.
     */
    public static boolean isLibraryInitialized()
    {
        // All three checks run even after one fails, so each uninitialized helper gets its own log
        // line. A true result means at least one helper is missing.
        boolean error_summary = false;

        if (!Compatibility.isInitialized())
        {
            error_summary = true;
            Log.e("INVOKE CONTROLS", "COMPATIBILITY statics are not initialized");
        }

        if (!LocalFiles.isInitialized())
        {
            error_summary = true;
            Log.e("INVOKE CONTROLS", "LOCAL_FILES statics are not initialized");
        }

        if (!Metrics.isInitialized())
        {
            error_summary = true;
            Log.e("INVOKE CONTROLS", "METRICS statics are not initialized");
        }

        return error_summary;
    }

    /**
     * Initialize basic static variables
     *
     * Compatibility, local files, remote and metrics statics are initialized if needed.
     */
    public static void InitializeCriticalStatics()
    {
        // Each helper is initialized only if it reports that it is not yet initialized, in the
        // order Compatibility, LocalFiles, Remote, Metrics. The Remote clients are initialized
        // whenever their USE_ flag is set.
        if (!Compatibility.isInitialized())
        {
            Compatibility.Initialize();
        }

        if (!LocalFiles.isInitialized())
        {
            LocalFiles.Initialize();
        }

        if (USE_OK_HTTP)
        {
            Remote.Initialize_OK_HTTP();
        }

        if (USE_VOLLEY)
        {
            Remote.Initialize_VOLLEY();
        }

        if (!Metrics.isInitialized())
        {
            Metrics.Initialize();
        }
    }

    public static long GetAvailableMemory()
    {
        ActivityManager.MemoryInfo memory_info = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memory_info);

        // availMem is in bytes, so dividing by 0x100000 (1048576) gives whole mebibytes; 524288000
        // bytes gives 500.
        return memory_info.availMem / 0x100000L;
    }

    public static String GetThreadStack()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // Walks the trace from the last element to the first, so the outermost caller prints first
        // and the innermost frame last. Each frame becomes a line of the form -> Class.method line
        // N.
        for (int i = Thread.currentThread().getStackTrace().length - 1; i >= 0; i--)
        {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[i];

            try
            {
                stringBuilder.append("\n -> ");
                stringBuilder.append(stackTraceElement.getClassName());
                stringBuilder.append(".");
                stringBuilder.append(stackTraceElement.getMethodName());
                stringBuilder.append(" line ");
                stringBuilder.append(String.valueOf(stackTraceElement.getLineNumber()));
            }
            catch (Exception e)
            {
                break;
            }
        }

        return stringBuilder.toString();
    }

    public static boolean LowMemoryDevice()
    {
        // The threshold uses the same MiB unit, so 150 MiB free returns true and 250 returns
        // false.
        return GetAvailableMemory() < 200L;
    }

    public static void DoMultidexTest()
    {
        try
        {
            MultiDexUtils multiDexUtils = new MultiDexUtils();

            List<String> app_classes = multiDexUtils.getLoadedExternalDexClasses(context);

            // Any classes the helper reports are shown in the log and in a long toast, one class
            // name per line. A null or empty list produces nothing.
            if (app_classes != null && app_classes.size() > 0)
            {
                StringBuilder multi_dex_error_builder = new StringBuilder();

                multi_dex_error_builder.append("The following classes must be added to [Project]/multidex.keep: ");

                for (int i = 0; i < app_classes.size(); i++)
                {
                    multi_dex_error_builder.append("\n");
                    multi_dex_error_builder.append(app_classes.get(i));
                }

                Log.e("MULTIDEX", multi_dex_error_builder.toString());

                Toast.makeText(context, multi_dex_error_builder.toString(), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    public static String KeyHash()
    {
        String hash_result = null;

        try
        {
            // GET_SIGNATURES returns the signing certificates. Each one is hashed with SHA
            // (SHA-1), Base64-encoded and logged.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures)
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());

                // The result is overwritten for each signature, so with several signatures only
                // the last hash is returned, and null is returned if the lookup fails. DEFAULT
                // encoding ends the string with a newline.
                hash_result = android.util.Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);

                Log.d("APPLICATION", hash_result);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return hash_result;
    }
}
