/*
 * Builds the settings screen and stores each choice in the "preferences_data" shared preferences.
 * onCreateView inflates the layout and calls ManageViews, which loads the saved values into the
 * widgets and attaches listeners. Each listener writes its value back as soon as it changes, and
 * several also update static fields that other screens read. onPause copies the breadcrumb flag
 * into Breadcrumbs and sends the push token and the list of refused notification categories to the
 * backend on a background thread. That list comes from getDeniedNotificationCategoriesString,
 * which reads the per-category keys written here.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.services.MyFirebaseMessagingService;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.SwipeMenu;
import gr.cyravio.plus4u.structures.PushCategoryObject;

import java.util.Map;

import static android.content.Context.MODE_PRIVATE;

/**
 * Fragment for user preferences: breadcrumbs, screen orientation, list order, cache size, history
 * size and notification categories.
 */
public class PreferenceFragment extends subFragment {
    /**
     * Cache size used when "CacheSize" has never been stored; it is static and not final, so other
     * code may change this default.
     */
    public static int PREFERRED_CACHE_SIZE = 10;
    /**
     * Used as the cache seek bar's maximum progress, so the largest size the bar can store is
     * MAX_CACHE_SIZE + MIN_CACHE_SIZE = 102.
     */
    public final static int MAX_CACHE_SIZE = 100;
    /**
     * Offset between seek bar progress and stored cache size, so progress 0 stores a size of 2.
     */
    public final static int MIN_CACHE_SIZE = 2;
    /**
     * Root layout, assigned in onCreateView before ManageViews runs; ManageViews and its posted
     * layout runnable read it.
     */
    private View view;
    /**
     * Host activity, captured in onCreateView; onPause and every listener use it for preferences
     * and orientation.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view and the activity must both be set before ManageViews, which looks up widgets in
        // view and reads preferences through activity.
        view = inflater.inflate(R.layout.preferences_base, container, false);
        activity = getActivity();
        ManageViews();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs every time the fragment pauses, so the breadcrumb setting and notification choices
        // reach their consumers after each visit to this screen.
        SharedPreferences prefs = activity.getSharedPreferences("preferences_data", MODE_PRIVATE);
        try {
            // The breadcrumb checkbox only writes the preference; the shared Breadcrumbs flag is
            // updated here, when the screen is left.
            Breadcrumbs.ShowBreadcrumb = prefs.getBoolean("Breadcrumb", true);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        try {
            // The request starts from the default parameters and adds action "upd", the token when
            // one exists, and the refused category ids, for example "3,7" or an empty string.
            final Map data = Remote.GetDefaultNameValuePairs();
            data.put("action", "upd");
            if (!Strings.isEmptyOrNull(MyFirebaseMessagingService.token)) {
                data.put("token", MyFirebaseMessagingService.token);
            }
            data.put("categories", getDeniedNotificationCategoriesString());
            // The request is sent off the UI thread and its result is ignored; failures while
            // building the request are logged by the catch below.
            Threads.RunOnBackground(
                    () -> Remote.GetRemoteData("https://www.app-backend.example/android/mobile_notifications/notification_controller.php", data)
            );
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    private void ManageViews() {
        try {
            final SharedPreferences prefs = activity.getSharedPreferences("preferences_data", MODE_PRIVATE);
            // Repeated long clicks on the title open a code prompt that toggles debug mode
            view.findViewById(R.id.preferences_top_label).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    // The counter is static and never reset, so after the third long click every
                    // later long click also opens the prompt.
                    debugLongClickCounter++;
                    if (debugLongClickCounter >= 3) {
                        final EditText viewText = new EditText(activity);
                        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Debug").setView(viewText)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the exact code toggles DEBUG_MODE; the menu is then
                                        // rebuilt so items that depend on debug mode appear or
                                        // disappear.
                                        if (viewText.getText().toString().equals("41666")) {
                                            ApplicationClass.DEBUG_MODE = !ApplicationClass.DEBUG_MODE;
                                            SwipeMenu.updateMenuItems();
                                        }
                                    }
                                }).create();
                        dialog.show();
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            CheckBox chbCrumb = (CheckBox) view.findViewById(R.id.chBreadcrumb);
            chbCrumb.setChecked(prefs.getBoolean("Breadcrumb", true));
            chbCrumb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // Writes through commit(), so the value is stored synchronously;
                        // Breadcrumbs.ShowBreadcrumb itself changes only in onPause.
                        activity.getSharedPreferences("preferences_data", MODE_PRIVATE).edit().putBoolean("Breadcrumb", b).commit();
                    } catch (Exception ex) {

                    }
                }
            });
            final Spinner spScreenLockState = (Spinner) view.findViewById(R.id.spScreenLockState);
            // Position comes from the stored value (default 0) and maps to orientation in the
            // listener below.
            spScreenLockState.setSelection(prefs.getInt("ScreenLockState", 0));
            spScreenLockState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        int status = spScreenLockState.getSelectedItemPosition();
                        // Position 0 follows the sensor, 1 locks portrait and 2 locks landscape;
                        // other positions change nothing but are still stored.
                        if (status == 0) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else if (status == 1) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (status == 2) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        activity.getSharedPreferences("preferences_data", MODE_PRIVATE).edit().putInt("ScreenLockState", status).commit();
                    } catch (Exception ex) {

                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Loads the stored order into the shared static before the spinner is set, so
            // ItemsListScreen sees the saved value even if the spinner never fires.
            ItemsListScreen.ListOrder = activity.getSharedPreferences("preferences_data", MODE_PRIVATE).getInt("ListOrder", 0);
            final Spinner spListOrder = (Spinner) view.findViewById(R.id.sp_list_order);
            spListOrder.setSelection(prefs.getInt("ListOrder", ItemsListScreen.ListOrder));
            spListOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Each selection updates the static order right away and persists it, so
                        // the list screen uses it on its next read.
                        ItemsListScreen.ListOrder = spListOrder.getSelectedItemPosition();
                        activity.getSharedPreferences("preferences_data", MODE_PRIVATE).edit().putInt("ListOrder", ItemsListScreen.ListOrder).commit();
                    } catch (Exception ex) {

                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            final nvkTextView viewCacheValue = (nvkTextView) view.findViewById(R.id.tvShowCacheValue);
            // Shows the stored size directly, for example 10 when nothing is stored.
            viewCacheValue.SetHtmlText(String.valueOf(prefs.getInt("CacheSize", PREFERRED_CACHE_SIZE)));
            final SeekBar skCacheSize = (SeekBar) view.findViewById(R.id.skCacheSize);
            skCacheSize.incrementProgressBy(1);
            skCacheSize.setMax(MAX_CACHE_SIZE);
            // Seek bar progress is the cache size minus the minimum size
            skCacheSize.setProgress(prefs.getInt("CacheSize", PREFERRED_CACHE_SIZE) - MIN_CACHE_SIZE);
            skCacheSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    try {
                        viewCacheValue.SetHtmlText(String.valueOf(i + MIN_CACHE_SIZE));
                        // Stores progress + 2 on every change, including drag steps, so dragging
                        // to progress 40 saves 42.
                        prefs.edit().putInt("CacheSize", skCacheSize.getProgress() + MIN_CACHE_SIZE).commit();
                    } catch (Exception ex) {

                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            final Button viewClearCache = (Button) view.findViewById(R.id.btnClearCache);
            // The label shows the current cache directory size in MB next to the button text.
            viewClearCache.setText(getString(R.string.prefs_clear_cache_label) + " (" + LocalFiles.getCacheDirectorySizeInMBString() + ")");
            viewClearCache.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Media.ClickEffect(view);
                        // ClearCacheBySize(0) is given a limit of zero; only when it reports
                        // success is the label refreshed with the new size and a toast shown.
                        if (LocalFiles.ClearCacheBySize(0)) {
                            viewClearCache.setText(getString(R.string.prefs_clear_cache_label) + " (" + LocalFiles.getCacheDirectorySizeInMBString() + ")");
                            Toast.makeText(activity, "Cache cleared.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {

                    }
                }
            });

            // Loads the history length into HistoryFragment's static field (default 30) before the
            // seek bar is set up.
            HistoryFragment.HISTORY_ENTRIES = prefs.getInt("history_size", 30);
            final nvkTextView viewHistoryText = (nvkTextView) view.findViewById(R.id.prefs_history_size_text);
            viewHistoryText.SetHtmlText(getString(R.string.prefs_history_size) + ": " + String.valueOf(HistoryFragment.HISTORY_ENTRIES) + " " + getString(R.string.prefs_history_element));
            final SeekBar viewHistorySeek = (SeekBar) view.findViewById(R.id.prefs_history_size_seek);
            // Progress 0..55 maps to 5..60 entries through the +5 offset below.
            viewHistorySeek.setMax(55);
            // With the default 30 entries the bar starts at progress 25.
            viewHistorySeek.setProgress(HistoryFragment.HISTORY_ENTRIES - 5);
            viewHistorySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    try {
                        // The +5 offset keeps the history at 5 entries or more; for example,
                        // progress 55 gives 60.
                        HistoryFragment.HISTORY_ENTRIES = viewHistorySeek.getProgress() + 5;
                        viewHistoryText.SetHtmlText(getString(R.string.prefs_history_size) + ": " + String.valueOf(HistoryFragment.HISTORY_ENTRIES) + " " + getString(R.string.prefs_history_element));
                        prefs.edit().putInt("history_size", HistoryFragment.HISTORY_ENTRIES).commit();
                    } catch (Exception ex) {

                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Cleared first so the category checkboxes are rebuilt from scratch each time the view
            // is created.
            LinearLayout wrapperNotifCategories = (LinearLayout) view.findViewById(R.id.wrapperNotifCategories);
            wrapperNotifCategories.removeAllViews();
            for (int i = 0; i < GlobalStorage.pushCategories.size(); i++) {
                final PushCategoryObject pco = GlobalStorage.pushCategories.get(i);
                CheckBox check = new CheckBox(activity);
                check.setText(pco.Title);
                check.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Metrics.TEXT_SIZE_SMALL);
                // Key "notification_" + Id defaults to true, so every category counts as allowed
                // until the user unchecks it.
                check.setChecked(prefs.getBoolean("notification_" + pco.Id, true));
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Unchecked categories are stored as false;
                        // getDeniedNotificationCategoriesString later collects exactly these ids.
                        prefs.edit().putBoolean("notification_" + pco.Id, b).commit();
                    }
                });
                wrapperNotifCategories.addView(check);
            }

            // Posted so it runs after layout, when the measured widths are known.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        View rightHandle = activity.findViewById(R.id.new_front_left_handle);
                        int width = rightHandle.getMeasuredWidth();
                        // Width of the fragment minus one handle width on each side; for example,
                        // 1080 minus 2 * 60 gives 960.
                        int finalWidth = view.getMeasuredWidth() - width * 2;
                        View categoriesWrapper = view.findViewById(R.id.prefs_categories_container);
                        // Both containers are inset by the handle width on each side to line up
                        // with the seek bars.
                        categoriesWrapper.setPadding(width, 0, width, 0);
                        View crumbsWrapper = view.findViewById(R.id.prefs_breadcrumb_container);
                        crumbsWrapper.setPadding(width, 0, width, 0);
                        // Layout params are changed in place, so requestLayout is needed for the
                        // new widths to take effect.
                        skCacheSize.getLayoutParams().width = finalWidth;
                        skCacheSize.requestLayout();
                        viewHistorySeek.getLayoutParams().width = finalWidth;
                        viewHistorySeek.requestLayout();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Counts long clicks on the title; it is static, so the count is shared across fragment
     * instances.
     */
    private static int debugLongClickCounter = 0;
    /**
     * Static so onPause, and other code without a fragment instance, can build the list from the
     * application context alone.
     */
    public static String getDeniedNotificationCategoriesString() {
        String ret = "";
        try {
            // Reads the same preference file and "notification_" keys that the category checkboxes
            // write.
            SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("preferences_data", MODE_PRIVATE);
            for (int i = 0; i < GlobalStorage.pushCategories.size(); i++) {
                if (!prefs.getBoolean("notification_" + GlobalStorage.pushCategories.get(i).Id, true)) {
                    // Joins the ids of refused categories with commas, adding a comma only after
                    // the first one, so ids 3 and 7 give "3,7".
                    ret += (ret.length() > 0 ? "," : "") + GlobalStorage.pushCategories.get(i).Id;
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // Returns an empty string when no category is refused, when the category list is empty, or
        // when an exception is thrown before any id is added.
        return ret;
    }
}
