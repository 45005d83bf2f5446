/*
 * Builds and shows Android dialogs and popups: message boxes, layout-driven boxes, web content
 * dialogs, progress overlays, date and time pickers, item lists, a text prompt and a file browser.
 * Most builders follow the same order: create the dialog, fill it from a layout or from code, wire
 * the click handlers, call show(), and only then recolor the status bar when the shared
 * preserve_status_bar_color switch is on. Results reach callers through Runnables or through
 * Handler.Callback Messages, whose arg1 carries an index and whose obj carries the chosen value.
 * Failures are caught and passed to ErrorHandler.PrintError, after which most builders return
 * null. The most recent message box is kept in the shared dlgMessageBox field.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.R;
import com.galneno.controls.views.nvkDatePicker;
import com.galneno.controls.views.nvkWebView;
import gr.cyravio.plus4u.statics.Compatibility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The class-level suppression covers the deprecated platform calls used below, such as
 * ProgressDialog, TimePicker.setCurrentHour and WebSettings.setDefaultZoom.
 */
@SuppressWarnings("deprecation")
public class Dialogs {

    public static String DEFAULT_PROGRESS_TEXT = "";
    /**
     * Global switch. Every method here that creates a Dialog reads it right after show() and, when
     * it is true, calls PreserveStatusBarColor on the new window. Changing it affects only dialogs
     * created afterwards.
     */
    public static boolean preserve_status_bar_color = false;

    /**
     * Takes an Object because callers pass either an Activity or a plain Context. The value is
     * forwarded unchanged to Colors.GetStatusBarColor.
     */
    public static void PreserveStatusBarColor(Object context, Dialog dialog) {
        if (dialog != null) {
            // On Android, a window's status bar color is applied only when the window has
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so the flag is added before ColorStatusBar runs.
            // getWindow() is checked because it can return null.
            if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        Colors.ColorStatusBar(dialog, Colors.GetStatusBarColor(context));
    }

    /**
     * Written by every MessageBox overload, so it always points at the last box built. A failed
     * build leaves it null, because the full overload returns null and each wrapper assigns that
     * result. It is static, so building a new box replaces the reference even while an older box
     * is still showing.
     */
    public static AlertDialog dlgMessageBox;
    /**
     * Default action for the OK-only boxes. The AlertDialog button already dismisses the box, so
     * this second dismiss ignores any exception, including the one raised when the field is
     * already null. It then clears the field.
     */
    private static final Runnable dismissRunnable = () -> {
        try {dlgMessageBox.dismiss();}catch (Exception ex){}
        dlgMessageBox = null;
    };

    /**
     * Caption and message are resource ids resolved through the activity. An invalid id makes
     * getString throw before any dialog exists, and that exception is not caught here.
     */
    public static AlertDialog MessageBox(Activity activity, int caption, int message) {
        return dlgMessageBox = MessageBox(activity, activity.getString(caption), activity.getString(message));
    }
    public static AlertDialog MessageBox(Activity activity, String caption, String message) {
        // Shows one "OK" button whose action is dismissRunnable. No negative button is added
        // because its label is null.
        return dlgMessageBox = MessageBox(activity, caption, message, "OK", null, dismissRunnable, null);
    }

    public static AlertDialog MessageBox(Activity activity, int caption, int message, Drawable icon) {
        return dlgMessageBox = MessageBox(activity, activity.getString(caption), activity.getString(message), icon);
    }
    public static AlertDialog MessageBox(Activity activity, String caption, String message, Drawable icon) {
        return dlgMessageBox = MessageBox(activity, caption, message, "OK", null, dismissRunnable, null, icon);
    }

    public static AlertDialog MessageBox(Activity activity, int caption, int message, int button, Runnable onOK) {
        return dlgMessageBox = MessageBox( activity, activity.getString(caption), activity.getString(message), activity.getString(button), onOK);
    }

    /**
     * The given Runnable replaces dismissRunnable, so pressing this box's button does not clear
     * dlgMessageBox.
     */
    public static AlertDialog MessageBox(Activity activity, String caption, String message, String button, Runnable onOK) {
        return dlgMessageBox = MessageBox( activity, caption, message, button, null, onOK, null);
    }

    public static AlertDialog MessageBox(Activity activity, String caption, String message, String button_positive, String button_negative, Runnable onOK, Runnable onNegative) {
        return dlgMessageBox = MessageBox( activity, caption, message, button_positive, button_negative, onOK, onNegative, null);
    }

    public static AlertDialog MessageBox(Activity activity, String caption, String message, String button_positive, String button_negative, Runnable onOK, Runnable onNegative, Drawable icon) {
        return dlgMessageBox = MessageBox( activity, caption, message, button_positive, button_negative, onOK, onNegative, icon, null);
    }

    /**
     * Every other MessageBox overload ends here. Each empty or null caption, message or button
     * label is skipped, so with both labels empty the box shows no buttons. Any exception during
     * building is reported and gives null.
     */
    public static AlertDialog MessageBox(Activity activity, String caption, String message, String button_positive, String button_negative, Runnable onOK, Runnable onNegative, Drawable icon, View additionalViews) {
        try {
            // create() is used instead of Builder.show() so the title, message and buttons can be
            // set on the dialog itself before it is shown at the end.
            dlgMessageBox = new AlertDialog.Builder(activity).create();
            if (icon != null) dlgMessageBox.setIcon(icon);
            if (!Strings.NullToEmpty(caption).equals("")) dlgMessageBox.setTitle(caption);
            // The message goes through Strings.Html before display, while the caption is set as
            // given.
            if (!Strings.NullToEmpty(message).equals("")) dlgMessageBox.setMessage(Strings.Html(message));
            if (!Strings.NullToEmpty(button_positive).equals("")) {
                dlgMessageBox.setButton(AlertDialog.BUTTON_POSITIVE, button_positive,
                        (dialog, which) -> {
                            try {
                                // The action runs inside the try, so a null or throwing onOK is
                                // reported to ErrorHandler and does not escape the click handler.
                                onOK.run();
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        });
            }
            if (!Strings.NullToEmpty(button_negative).equals("")) {
                dlgMessageBox.setButton(AlertDialog.BUTTON_NEGATIVE, button_negative,
                        (dialog, which) -> {
                            try {
                                onNegative.run();
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        });
            }
            // The extra view is added alongside the dialog's content with wrap-content size in
            // both directions, since -2 is LayoutParams.WRAP_CONTENT.
            if (additionalViews != null) dlgMessageBox.addContentView(additionalViews, new LinearLayout.LayoutParams(-2,-2));

            dlgMessageBox.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dlgMessageBox);
            return dlgMessageBox;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    public static Dialog DressedMessageBox(Activity activity, int resource, int title, int message) {
        return DressedMessageBox( activity, resource, activity.getString(title), activity.getString(message), null);
    }
    public static Dialog DressedMessageBox(Activity activity, int resource, String title, String message) {
        return DressedMessageBox( activity, resource, title, message, null);
    }
    public static Dialog DressedMessageBox(Activity activity, int resource, int title, int message, Runnable onOK) {
        return DressedMessageBox( activity, resource, activity.getString(title), activity.getString(message), onOK);
    }
    /**
     * Inflates the given layout into a full-window translucent dialog without a title bar and
     * fills it through view tags. "title" and "message" receive text, "button" and
     * "button_positive" run onOK, "button_negative" only closes the dialog, and "box" is resized.
     * Any tag the layout lacks is skipped, so one method serves layouts with different controls.
     */
    public static Dialog DressedMessageBox(Activity activity, int resource, String title, String message, Runnable onOK) {
        try {
            final Dialog dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            View inflated = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, null, false);
            // Text is replaced only when the argument is non-empty; otherwise the layout's own
            // text stays. Strings for which Strings.isHtml is true go through Strings.Html, and
            // other strings are set as they are.
            if ((!Strings.isEmptyOrNull(title)) && (inflated.findViewWithTag("title") != null)) {
                ((TextView) inflated.findViewWithTag("title")).setText(Strings.isHtml(title) ? Strings.Html(title) : title);
            }
            if ((!Strings.isEmptyOrNull(message)) && (inflated.findViewWithTag("message") != null)) {
                ((TextView) inflated.findViewWithTag("message")).setText(Strings.isHtml(message) ? Strings.Html(message) : message);
            }
            // With no action supplied, both OK buttons fall back to dismissing the dialog. The
            // isShowing check in the click handler then skips a second dismiss.
            if (onOK == null) onOK = new Runnable() {
                @Override
                public void run() {
                    dialogDressed.dismiss();
                }
            };
            if (inflated.findViewWithTag("button") != null) {
                // Copied into a final local because an anonymous class can only capture
                // effectively final variables, and onOK may have been reassigned above.
                final Runnable runnableOnOK = onOK;
                inflated.findViewWithTag("button").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runnableOnOK.run();
                        // Dismisses after the caller's action unless that action already closed
                        // the dialog, so onOK never needs to dismiss the dialog itself.
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            }
            if (inflated.findViewWithTag("button_positive") != null) {
                final Runnable runnableOnOK = onOK;
                inflated.findViewWithTag("button_positive").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runnableOnOK.run();
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            }
            if (inflated.findViewWithTag("button_negative") != null) {
                inflated.findViewWithTag("button_negative").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            }
            dialogDressed.setContentView(inflated);
            // Being cancelable lets the back key close the dialog without running onOK.
            dialogDressed.setCancelable(true);
            dialogDressed.show();
            if (inflated.findViewWithTag("box") != null) {
                // The "box" view is sized after show() to 70% of Metrics.screenMinDimension. For
                // example, a value of 1080 gives 0.7 × 1080 = 756.
                Views.SetWidth(inflated.findViewWithTag("box"), ((float)Metrics.screenMinDimension * 0.7f));
            }
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dialogDressed);
            return dialogDressed;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * The short WebDialog overloads fill in defaults, using R.layout.cmn_web_dialog when no layout
     * is given. Casts such as (WebViewClient) null pick between overloads that differ only in one
     * parameter's type; with a bare null literal the call would be ambiguous and would not
     * compile.
     */
    public static Dialog WebDialog(Activity activity, String url) {
        return WebDialog(activity, R.layout.cmn_web_dialog, (String) null, url, null, null, null, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, String caption, String url) {
        return WebDialog(activity, R.layout.cmn_web_dialog, caption, url, null, null, null, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url) {
        return WebDialog(activity, resource, caption, url, null, null, null, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html) {
        return WebDialog(activity, resource, caption, url, html, null, null, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, (Runnable) null, (Runnable) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, WebViewClient webViewClient) {
        return WebDialog(activity, resource, caption, url, html, null, null, null, webViewClient);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, onOK, (Runnable) null, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, WebViewClient webViewClient) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, null, null, webViewClient);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK, Runnable onClose) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, onOK, onClose, (WebViewClient) null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK, WebViewClient webViewClient) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, onOK, null, webViewClient);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK, Runnable onClose, WebViewClient webViewClient) {
        // Reaches the full overload with no WebChromeClient; the overload below does the reverse
        // and passes no WebViewClient.
        return WebDialog(activity, resource, caption, url, html, buttonCaption, onOK, onClose, webViewClient, null);
    }
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK, Runnable onClose, WebChromeClient webViewClient) {
        return WebDialog(activity, resource, caption, url, html, buttonCaption, onOK, onClose, null, webViewClient);
    }
    /**
     * Works like DressedMessageBox, but the "message" tag must be an nvkWebView, and a "close" tag
     * runs onClose. The caption and button label are hidden, not left blank, when they are empty.
     * Each action defaults to dismissing the dialog, and after an action runs the dialog is closed
     * if it is still showing.
     */
    public static Dialog WebDialog(Activity activity, int resource, String caption, String url, String html, String buttonCaption, Runnable onOK, Runnable onClose, WebViewClient webViewClient, WebChromeClient webChromeViewClient) {
        try {
            final Dialog dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            View inflated = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, null, false);
            View captionText = inflated.findViewWithTag("title");
            if (captionText != null) {
                ((TextView) captionText).setText(Strings.isHtml(caption) ? Strings.Html(Strings.NullToEmpty(caption)) : caption);
                captionText.setVisibility(Strings.isEmptyOrNull(caption) ? View.GONE : View.VISIBLE);
            }
            View buttonText = inflated.findViewWithTag("button");
            if (buttonText != null) {
                ((TextView) buttonText).setText(Strings.isHtml(buttonCaption) ? Strings.Html(Strings.NullToEmpty(buttonCaption)) : buttonCaption);
                // A button with an empty label is hidden, so its click handler can no longer be
                // reached by touch.
                buttonText.setVisibility(Strings.isEmptyOrNull(buttonCaption) ? View.GONE : View.VISIBLE);
                final Runnable onOKRunnable = onOK != null ? onOK : () -> dialogDressed.dismiss();
                buttonText.setOnClickListener(view -> {
                    onOKRunnable.run();
                    if (dialogDressed.isShowing()) dialogDressed.dismiss();
                });
            }
            View closeButton = inflated.findViewWithTag("close");
            if (closeButton != null) {
                final Runnable onCloseRunnable = onClose != null ? onClose : () -> dialogDressed.dismiss();
                closeButton.setOnClickListener(view -> {
                    onCloseRunnable.run();
                    if (dialogDressed.isShowing()) dialogDressed.dismiss();
                });
            }
            View webView = inflated.findViewWithTag("message");
            // The cast requires the "message" view to be an nvkWebView. Any other view type throws
            // ClassCastException, which the outer catch turns into a null result.
            if (webView != null) {
                ((nvkWebView) webView).getSettings().setJavaScriptEnabled(true);
                ((nvkWebView) webView).getSettings().setSupportZoom(true);
                ((nvkWebView) webView).getSettings().setUseWideViewPort(false);
                ((nvkWebView) webView).getSettings().setBuiltInZoomControls(true);
                ((nvkWebView) webView).getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                ((nvkWebView) webView).setInitialScale(0);
                // Each client is installed only when given, so the WebView keeps its defaults
                // otherwise.
                if (webViewClient != null) ((nvkWebView) webView).setWebViewClient(webViewClient);
                if (webChromeViewClient != null) ((nvkWebView) webView).setWebChromeClient(webChromeViewClient);
                // A non-empty url takes precedence, and html is loaded only when url is null or
                // empty. The base URL is null, so relative links inside html have nothing to
                // resolve against.
                if (Strings.isEmptyOrNull(url)) ((nvkWebView) webView).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                else ((nvkWebView) webView).loadUrl(url);
            }

            dialogDressed.setContentView(inflated);
            dialogDressed.setCancelable(true);
            dialogDressed.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dialogDressed);
            return dialogDressed;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    public static Dialog ProgressDialog(Activity activity, int resource) {
        return ProgressDialog(activity, resource, null);
    }

    public static Dialog ProgressDialog(Activity activity, int resource, String message) {
        return ProgressDialog(activity, resource, message, null);
    }

    /**
     * Shows a layout resource as a translucent full-window progress overlay. A resource of 0
     * returns null before anything is created. If a later step throws, the error is reported and
     * the dialog is still returned as built so far, which may mean it was never shown.
     */
    public static Dialog ProgressDialog(Activity activity, int resource, String message, Integer defaultAnimation) {
        if (resource == 0) return null;
        Dialog dialogProgress = null;
        try {
            dialogProgress = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialogProgress.setContentView(resource);
            if (message != null) {
                // The message view is looked up at run time by the name "progress_dialog_message"
                // in the app's package. A layout used with a message therefore needs a view with
                // that id; without one, findViewById returns null and setText throws into the
                // catch.
                TextView messageText = dialogProgress.findViewById(activity.getResources().getIdentifier("progress_dialog_message", "id", activity.getPackageName()));
                messageText.setText(Strings.isHtml(message) ? Strings.Html(message) : message);
            }
            if (defaultAnimation != null) {
                // windowAnimations takes a style resource id. It is set on the window attributes
                // before show(), so the entry animation already uses it.
                dialogProgress.getWindow().getAttributes().windowAnimations = defaultAnimation;
            }
            dialogProgress.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dialogProgress);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return dialogProgress;
    }

    /**
     * Uses the platform ProgressDialog, with the caption as its title, for callers that have only
     * a Context and no layout.
     */
    public static Dialog ProgressDialog(Context context, String caption) {
        Dialog dialogProgress = null;
        try {
            dialogProgress = new ProgressDialog(context);
            dialogProgress.setTitle(caption);
            dialogProgress.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(context, dialogProgress);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return dialogProgress;
    }

    /**
     * Shows a PopupMenu anchored to a view and returns it. Null or empty items return null and
     * show nothing.
     */
    public static PopupMenu PopupMenu(Context context, String[] items, View anchor, Handler.Callback callback) {
        try {
            if (items == null || items.length <= 0) return null;

            final PopupMenu popupMenu = new PopupMenu(context, anchor);
            for (String item : items) {
                // Each item's id is the menu size before it is added, so ids match array
                // positions. For example, the third string gets id 2 and later comes back as arg1
                // = 2. A null item becomes an empty entry after NullToEmpty, HtmlSafe and Html.
                popupMenu.getMenu().add(0, popupMenu.getMenu().size(), 0, Strings.Html(Strings.HtmlSafe(Strings.NullToEmpty(item))));
            }
            // The callback receives the item's id in arg1 and the MenuItem in obj. The listener
            // returns true even when the callback throws, because the exception is caught and
            // logged inside.
            popupMenu.setOnMenuItemClickListener((MenuItem menuItem) -> {
                try {
                    Message message = new Message();
                    message.arg1 = menuItem.getItemId();
                    message.obj = menuItem;
                    if (callback != null) callback.handleMessage(message);
                    popupMenu.dismiss();
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
                return true;
            });
            popupMenu.show();
            return popupMenu;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Shows a date picker, a time picker or both from R.layout.datetime_dialog. A given
     * defaultValue must parse as "yyyy-MM-dd HH:mm:ss". A value that fails to parse throws, the
     * error is reported, and null is returned with no dialog shown.
     */
    public static Dialog DateTimeDialog(Activity activity, boolean includeDate, boolean includeTime, String defaultValue, Handler.Callback onFinish, Integer defaultAnimation) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence the +1, so month index 0 is written as "01".
            // Every field is zero-padded so the strings match the parse pattern used below.
            String today_date = String.format("%04d", calendar.get(Calendar.YEAR)) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            String now_date = today_date + " " + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)) + ":" + String.format("%02d", calendar.get(Calendar.SECOND));
            String today_time_start = today_date + " 00:00:00";
            // With no default, the dialog starts at the current time when time is included, and
            // otherwise at midnight today.
            if (defaultValue == null) defaultValue = includeTime ? now_date : today_time_start;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LinearLayout dialogContainer = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datetime_dialog, null, false);
            // The same Calendar is reused, so from here on it holds the parsed default rather than
            // the current moment.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Compatibility.GetLocale()).parse(defaultValue));
            DatePicker dialogDatePicker = dialogContainer.findViewById(R.id.dialog_datepicker);
            // updateDate takes the 0-based month directly, so no adjustment is made here, unlike
            // in the strings built above.
            dialogDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            dialogDatePicker.setVisibility(includeDate ? View.VISIBLE : View.GONE);
            TimePicker dialogTimePicker = dialogContainer.findViewById(R.id.dialog_timepicker);
            dialogTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            dialogTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            // A hidden picker still keeps its value, and the OK handler reports both values
            // regardless of which pickers are visible.
            dialogTimePicker.setVisibility(includeTime ? View.VISIBLE : View.GONE);
            dialogContainer.findViewById(R.id.dialog_button_cancel).setOnClickListener(view -> {
                Media.visualizeClickEvent(view);
                dialog.dismiss();
            });
            dialogContainer.findViewById(R.id.dialog_button_ok).setOnClickListener(view -> {
                Media.visualizeClickEvent(view);
                // The dialog is dismissed before the callback runs, so the callback cannot rely on
                // it still showing.
                dialog.dismiss();
                if (onFinish != null) {
                    Message message = new Message();
                    // obj is a two-element String array: [0] is the date as "yyyy-MM-dd" and [1]
                    // is the time as "HH:mm". Seconds are dropped. For example, picker month 11,
                    // hour 9 and minute 5 give a date with "-12-" in the middle and the time
                    // "09:05".
                    message.obj = new String[]{
                            String.format("%04d", dialogDatePicker.getYear()) + "-" + String.format("%02d", dialogDatePicker.getMonth() + 1) + "-" + String.format("%02d", dialogDatePicker.getDayOfMonth()),
                            String.format("%02d", dialogTimePicker.getCurrentHour()) + ":" + String.format("%02d", dialogTimePicker.getCurrentMinute())
                    };
                    onFinish.handleMessage(message);
                }
            });
            dialog.setContentView(dialogContainer);
            if (defaultAnimation != null) {
                dialog.getWindow().getAttributes().windowAnimations = defaultAnimation;
            }
            dialog.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dialog);
            return dialog;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Shows the nvkDatePicker from R.layout.date_dialog. OK sends one date String in obj. When
     * locale is given, it is applied to the picker before the initial date is set.
     */
    public static Dialog DateDialog(Activity activity, String defaultValue, Handler.Callback onFinish, Locale locale) {
        try {
            Calendar calendar = Calendar.getInstance();
            String today_date = String.format("%04d", calendar.get(Calendar.YEAR)) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String.format("%02d", calendar.get(Calendar.MINUTE));
            String.format("%02d", calendar.get(Calendar.SECOND));
            // A null default means today, written as "yyyy-MM-dd".
            final String _return = (defaultValue == null) ? today_date : defaultValue;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LinearLayout dialogContainer = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_dialog, null, false);
            // A one-element array lets the listener change the value that the OK handler reads
            // later. It starts empty and changes only when the picker calls DateSelected, so
            // pressing OK before any reported selection sends that initial value.
            final String[] callbackValue = {""};
            nvkDatePicker dialogDatePicker = dialogContainer.findViewById(R.id.dialog_datepicker);
            if (locale != null) dialogDatePicker.SetLocale(locale);
            dialogDatePicker.dateSelectedListener = new nvkDatePicker.DateSelectedListener() {
                @Override
                public void DateSelected(long stamp, String dateYYYY_MM_DD, int day, int month, int year) {
                    callbackValue[0] = dateYYYY_MM_DD;
                }
            };
            // Accepts "-" or "/" as the separator: when splitting on "-" yields at most one part,
            // the value is split again on "/". Anything that does not then give exactly three
            // parts leaves the picker at its own starting date.
            String[] selection = _return.split("-");
            if (selection.length <= 1) selection = _return.split("/");
            if (selection.length == 3) {
                // The order is detected from part length. When the first part has four characters
                // the value is read as year-first and the day comes from the third part; otherwise
                // the day comes from the first part. The month is always the middle part, shifted
                // to 0-based, so "03" becomes 2. A non-numeric part throws NumberFormatException,
                // and the result is null.
                dialogDatePicker.selectedDay = Integer.valueOf(selection[0].length() == 4 ? selection[2] : selection[0]);
                dialogDatePicker.selectedMonth = Integer.valueOf(selection[1]) - 1;
                // The year comes from whichever end part has four characters, and the first part
                // is the fallback when the third does not.
                dialogDatePicker.selectedYear = Integer.valueOf(selection[2].length() == 4 ? selection[2] : selection[0]);
                // Called after all three fields are set so the picker redraws with the chosen
                // date.
                dialogDatePicker.DisplayDays();
            }
            dialogContainer.findViewById(R.id.dialog_button_cancel).setOnClickListener(view -> {
                Media.visualizeClickEvent(view);
                dialog.dismiss();
            });
            dialogContainer.findViewById(R.id.dialog_button_ok).setOnClickListener(view -> {
                Media.visualizeClickEvent(view);
                dialog.dismiss();
                if (onFinish != null) {
                    Message message = new Message();
                    message.obj = callbackValue[0];
                    onFinish.handleMessage(message);
                }
            });
            dialog.setContentView(dialogContainer);
            dialog.show();
            if (preserve_status_bar_color) PreserveStatusBarColor(activity, dialog);
            return dialog;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Takes a screenshot of the activity, passes it to Bitmaps.BlurImage with 10 as the second
     * argument, and sets the result as the container's background. On any failure the error is
     * logged and the background is left as it was.
     */
    public static void BlurBackground(Activity activity, View container) {
        try {
            Views.setBackground(container, new BitmapDrawable(activity.getResources(), Bitmaps.BlurImage(Bitmaps.takeScreenShot(activity), 10)));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * These overloads default to no callback, no caption and dismissOnClick = true.
     */
    public static AlertDialog DropDownList(Context context, final String[] items) {
        return DropDownList(context, items, null);
    }
    public static AlertDialog DropDownList(Context context, final String[] items, Handler.Callback callback) {
        return DropDownList(context, items, callback, null);
    }
    public static AlertDialog DropDownList(Context context, final String[] items, Handler.Callback callback, String caption) {
        return DropDownList(context, items, callback, caption, true);
    }
    /**
     * Shows the items as an AlertDialog list. The callback receives the tapped position in arg1
     * and that item's string in obj.
     */
    public static AlertDialog DropDownList(Context context, final String[] items, Handler.Callback callback, String caption, boolean dismissOnClick) {
        AlertDialog dialog;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!Strings.isEmptyOrNull(caption)) builder.setTitle(caption);
            builder.setItems(items, (dialogInterface, which) -> {
                if (!dismissOnClick) dialogInterface.dismiss();
                if (callback != null) {
                    Message message = new Message();
                    message.arg1 = which;
                    message.obj = items[which];
                    callback.handleMessage(message);
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
        try {
            // Status bar coloring has its own try, so a failure there is ignored and the dialog
            // that is already showing is still returned.
            if (preserve_status_bar_color) PreserveStatusBarColor(context, dialog);
        } catch (Exception ex) {}
        return dialog;
    }

    public static Dialog DropDownScrollList(Context context, final String[] items) {
        return DropDownScrollList(context, items, null);
    }
    public static Dialog DropDownScrollList(Context context, final String[] items, Handler.Callback callback) {
        return DropDownScrollList(context, items, callback, null);
    }
    public static Dialog DropDownScrollList(Context context, final String[] items, Handler.Callback callback, String caption) {
        return DropDownScrollList(context, items, callback, caption, true);
    }
    /**
     * Builds the list in code rather than through AlertDialog: a full-window container with an
     * optional caption and a scrollable white box of tappable rows. The callback receives the
     * row's index in arg1 and its string in obj. A null items array throws in the loop, and null
     * is returned.
     */
    public static Dialog DropDownScrollList(final Context context, final String[] items, final Handler.Callback callback, final String caption, final boolean dismissOnClick) {
        try {

            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            // parseColor reads "#AARRGGBB", so alpha 0x33 makes a translucent black backdrop.
            // Tapping the backdrop dismisses the dialog. Taps on rows are consumed by the rows and
            // do not reach the container.
            container.setBackgroundColor(Color.parseColor("#33000000"));
            container.setOnClickListener((View v) -> {if (dialog != null && dialog.isShowing()) dialog.dismiss();});

            if (!Strings.isEmptyOrNull(caption)) {
                TextView text = new TextView(context);
                text.setText(Strings.Html(caption));
                text.setTextColor(Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM_LARGE);
                text.setShadowLayer(1.5f, -1, 1, Color.BLACK);
                container.addView(text, Views.newLayoutParams_Wrap_Wrap());
            }

            ScrollView scroller = new ScrollView(context);
            scroller.setBackgroundResource(R.drawable.box_white_rounded);
            scroller.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_15);
            container.addView(scroller, Views.newLayoutParams_Wrap_Wrap());
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            scroller.addView(content, Views.newLayoutParams_Wrap_Wrap());

            // One listener serves every row. It reads back the tags set in the loop below:
            // tag_collection holds the Integer index, unboxed by the cast, and tag_structure holds
            // the original item. The keys here and in the setTag calls must stay the same.
            final View.OnClickListener onItemSelected = (View v) -> {
                try {
                    Media.visualizeClickEvent(v);
                    // Dismissal happens before the callback, and only when dismissOnClick is true;
                    // otherwise the list stays open for more taps.
                    if (dismissOnClick) dialog.dismiss();
                    if (callback != null) {
                        Message message = new Message();
                        message.arg1 = (int) (v.getTag(R.string.tag_collection));
                        message.obj = v.getTag(R.string.tag_structure);
                        callback.handleMessage(message);
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };

            for (int i = 0; i < items.length; i++) {
                TextView optionText = new TextView(context);
                optionText.setTag(R.string.tag_structure, items[i]);
                optionText.setTag(R.string.tag_collection, i);
                optionText.setText(Strings.Html(Strings.NullToEmpty(items[i])));
                optionText.setTextColor(Color.BLACK);
                optionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM);
                optionText.setMinHeight(Metrics.CLICK_SIZE_TWO_THIRDS);
                optionText.setGravity(Gravity.CENTER);
                optionText.setPadding(Metrics.DIPS_15, Metrics.DIPS_05, Metrics.DIPS_15, Metrics.DIPS_05);
                optionText.setOnClickListener(onItemSelected);
                content.addView(optionText, Views.newLayoutParams_Wrap_Wrap());

                // Dividers go only between rows, so three items give two 1-pixel lines and none
                // after the last row.
                if (i < items.length - 1) {
                    View dividerLine = new View(context);
                    dividerLine.setBackgroundColor(Color.LTGRAY);
                    content.addView(dividerLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                }

            }

            // The ScrollView is measured before showing so its height can be capped at 75% of
            // Metrics.screenMinDimension. For example, 1080 gives 810; longer content scrolls
            // inside that height.
            Views.measureView(scroller);
            if (scroller.getMeasuredHeight() > (Metrics.screenMinDimension * 0.75)) Views.SetHeight(scroller, Metrics.screenMinDimension * 0.75f);

            dialog.setContentView(container, Views.newLayoutParams_Match_Match());
            dialog.setCancelable(true);
            // Showing is posted through Threads.RunOnUI, and the dialog is returned without
            // waiting for that step.
            Threads.RunOnUI(() -> {
                dialog.show();
                try {
                    if (preserve_status_bar_color) PreserveStatusBarColor(context, dialog);
                } catch (Exception ex) {}
            });
            return dialog;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Copies the window's current attributes first, so only width and height change, to the
     * Metrics screen size, while gravity, animations and flags are kept.
     */
    public static void MakeFullscreen(Dialog dialog) {
        try {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            dialog.getWindow().setAttributes(lp);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public static Dialog InputDialog(Context context, String caption, String message, String value, Handler.Callback callback) {
        // The input type 65536 is passed through unchanged to EditText.setInputType.
        return InputDialog(context, caption, message, 65536, value, callback);
    }

    /**
     * Shows an AlertDialog holding a single-line EditText pre-filled with value. OK with non-empty
     * text sends that text as a String in obj.
     */
    public static Dialog InputDialog(Context context, String caption, String message, int inputType, String value, Handler.Callback callback) {
        AlertDialog dialog;
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!Strings.isEmptyOrNull(caption)) builder.setTitle(caption);
            // Both caption and message are applied with setTitle, so when both are given the
            // message, being set second, is the title shown.
            if (!Strings.isEmptyOrNull(message)) builder.setTitle(message);

            final EditText input = new EditText(context);
            input.setInputType(inputType);
            input.setLines(1);
            input.setMaxLines(1);
            input.setSingleLine();
            if (!Strings.isEmptyOrNull(value)) input.setText(value);
            builder.setView(input);

            builder.setPositiveButton(R.string.answer_ok, (dialogInterface, which) -> {
                // Empty text does not reach the callback: the field gets focus, a toast is shown,
                // and the handler returns before the dismiss branch.
                if (Strings.isEmptyOrNull(input.getText().toString())) {
                    input.requestFocus();
                    Toasts.Show(R.string.file_chooser_new_file_empty);
                    return;
                } else dialogInterface.dismiss();
                if (callback != null) {
                    final Message msg = new Message();
                    msg.obj = input.getText().toString();
                    // The text is captured when OK is pressed and handed to the callback through
                    // Threads.RunOnUI.
                    Threads.RunOnUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleMessage(msg);
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.answer_cancel, (dialogInterface, which) -> dialogInterface.dismiss());

            // builder.show() creates and shows the dialog in one call, and the result is kept for
            // the status bar step below.
            dialog = builder.show();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
        try {
            if (preserve_status_bar_color) PreserveStatusBarColor(context, dialog);
        } catch (Exception ex) {}
        return dialog;
    }

    public static Dialog FileChooser(Context context, Handler.Callback callback) {
        // With a null path and filter, browsing starts at LocalFiles.SDCARD_ROOT and every entry
        // is listed.
        return FileChooser(context, null, null, false, callback, null, null);
    }
    public static Dialog FileChooser(Context context, boolean newFile, Handler.Callback callback) {
        return FileChooser(context, null, null, newFile, callback, null, null);
    }
    public static Dialog FileChooser(Context context, boolean newFile, int intro, int prompt, Handler.Callback callback) {
        return FileChooser(context, null, null, newFile, callback, Strings.getString(intro), Strings.getString(prompt));
    }
    public static Dialog FileChooser(Context context, boolean newFile, String intro, String prompt, Handler.Callback callback) {
        return FileChooser(context, null, null, newFile, callback, intro, prompt);
    }
    /**
     * Browses folders in a custom dialog. Tapping a file sends that File in obj to the callback
     * and closes the dialog, while tapping a folder or ".." reloads the list for that folder. When
     * newFile is true, an extra button creates an empty file in the current folder. filter is a
     * file-name suffix, and an empty filter lists everything.
     */
    public static Dialog FileChooser(Context context, final String path, final String filter, final boolean newFile, Handler.Callback callback, final String intro, final String prompt) {
        try {
            Keyboard.HideKeyboard();
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            View inflate = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_file_chooser, null, false);
            final TextView textCaption = inflate.findViewById(R.id.dialog_title);
            final TextView textPrompt = inflate.findViewById(R.id.dialog_prompt);
            final TextView textPath = inflate.findViewById(R.id.dialog_path);
            final View progress = inflate.findViewById(R.id.dialog_progress);
            final ScrollView scroller = inflate.findViewById(R.id.dialog_scroll);
            final Button buttonNew = inflate.findViewById(R.id.dialog_new);
            final View buttonNewEmpty = inflate.findViewById(R.id.dialog_new_empty);
            Button buttonOK = inflate.findViewById(R.id.dialog_ok);
            Button buttonCancel = inflate.findViewById(R.id.dialog_cancel);

            if (Strings.isEmptyOrNull(intro)) textCaption.setVisibility(View.GONE);
            else {
                textCaption.setText(intro);
                textCaption.setVisibility(View.VISIBLE);
            }
            if (Strings.isEmptyOrNull(prompt)) textPrompt.setVisibility(View.GONE);
            else {
                textPrompt.setText(prompt);
                textPrompt.setVisibility(View.VISIBLE);
            }

            buttonNew.setVisibility(newFile ? View.VISIBLE : View.GONE);
            // The spacer view follows the new-file button's visibility, so both appear or
            // disappear together.
            buttonNewEmpty.setVisibility(buttonNew.getVisibility());

            // A null filter is passed as-is to listFiles, which then returns every entry.
            final FilenameFilter filterFiles = Strings.isEmptyOrNull(filter) ? null : new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Both the file name and filter are lowercased, so the suffix match ignores
                    // case. Folders always pass, so they can still be browsed.
                    return new File(dir, name).isDirectory() || name.toLowerCase().endsWith(filter.toLowerCase());
                }
            };

            // One-element arrays give the lambdas shared, changeable state: the folder being shown
            // and the list built for it. Plain local variables cannot be reassigned from inside a
            // lambda.
            final LinearLayout holder[] = new LinearLayout[1];
            final File[] current = new File[1];
            // A missing or non-existent path starts at LocalFiles.SDCARD_ROOT. An existing
            // directory opens as itself, and an existing file opens its parent folder.
            if (Strings.isEmptyOrNull(path) || (!new File(path).exists())) current[0] = new File(LocalFiles.SDCARD_ROOT);
            else {
                File pathFile = new File(path);
                current[0] = pathFile.isDirectory() ? pathFile : pathFile.getParentFile();
            }

            // [0] shows the progress, [1] lists the folder in the background, [2] displays the list
            final Runnable[] RefreshFiles = new Runnable[3];

            final View.OnClickListener onFileClick = (View v) -> {
                Media.visualizeClickEvent(v);
                final File file = (File) v.getTag(R.string.tag_structure);
                // Views without a tag are ignored. The ".." row built below uses onFolderClick, so
                // the ".." branch here applies only to a listed entry that is itself named "..".
                if (file == null) {
                    return;
                } else if (file.getName().equals("..")) {
                    current[0] = current[0].getParentFile();
                    Threads.RunOnUI(RefreshFiles[0]);
                } else {
                    Message msg = new Message();
                    msg.obj = v.getTag(R.string.tag_structure);
                    // The callback is posted to the UI thread and the dialog is dismissed at once,
                    // without waiting for the callback.
                    if (callback != null) Threads.RunOnUI(() -> callback.handleMessage(msg));
                    dialog.dismiss();
                }
            };

            final View.OnClickListener onFolderClick = (View v) -> {
                // The tag is either a subfolder or, for the ".." row, the parent folder, so the
                // same listener handles moving both down and up.
                current[0] = (File) v.getTag(R.string.tag_structure);
                Threads.RunOnUI(RefreshFiles[0]);
            };

            RefreshFiles[0] = () -> {
                try {
                    textPath.setText(current[0].toString());
                    // The old list stays dimmed to 0.2 alpha, with the progress view visible,
                    // until step 2 replaces it.
                    scroller.setAlpha(0.2f);
                    progress.setVisibility(View.VISIBLE);
                    Threads.RunOnBackground(RefreshFiles[1]);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                    dialog.dismiss();
                }
            };
            RefreshFiles[1] = () -> {
                try {
                    // A fresh holder is built on each refresh, and the visible list changes only
                    // when step 2 swaps it in.
                    holder[0] = new LinearLayout(context);
                    holder[0].setOrientation(LinearLayout.VERTICAL);

                    File parent = current[0].getParentFile();

                    // The ".." row appears only when a parent exists, so at the filesystem root
                    // there is none.
                    if (parent != null && parent.exists()) {
                        TextView parentFolder = new TextView(context);
                        holder[0].addView(parentFolder, Views.newLayoutParams_Match_Wrap());
                        parentFolder.setTag(R.string.tag_structure, parent);
                        parentFolder.setText("..");
                        parentFolder.setMinHeight(Metrics.click_size);
                        parentFolder.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        parentFolder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_up, 0, 0, 0);
                        parentFolder.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        parentFolder.setSingleLine(true);
                        parentFolder.setMaxLines(1);
                        parentFolder.setSelected(true);
                        parentFolder.requestFocus();
                        parentFolder.setOnClickListener(onFolderClick);
                    }

                    // listFiles returns null for a folder that cannot be read. Then only the ".."
                    // row, if any, is shown.
                    File[] files = current[0].listFiles(filterFiles);
                    if (files != null) {
                        Arrays.sort(files, LocalFiles.FILE_COMPARATOR);
                        for (File file : files) {
                            // The "." entry is skipped so the current folder is never listed
                            // inside itself.
                            if (file.getName().equals(".")) continue;
                            TextView fileEntry = new TextView(context);
                            holder[0].addView(fileEntry, Views.newLayoutParams_Match_Wrap());
                            fileEntry.setTag(R.string.tag_structure, file);
                            fileEntry.setText(file.getName());
                            fileEntry.setMinHeight(Metrics.click_size);
                            fileEntry.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            fileEntry.setCompoundDrawablesWithIntrinsicBounds(file.getName().equals("..") ? R.drawable.folder_up : file.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
                            fileEntry.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            fileEntry.setSingleLine(true);
                            fileEntry.setMaxLines(1);
                            fileEntry.setSelected(true);
                            fileEntry.requestFocus();
                            // Directories get the navigation listener and everything else gets the
                            // selection listener.
                            fileEntry.setOnClickListener(file.isDirectory() ? onFolderClick : onFileClick);
                        }
                    }

                    // The finished list is handed back to the UI thread for display.
                    Threads.RunOnUI(RefreshFiles[2]);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                    dialog.dismiss();
                }
            };
            RefreshFiles[2] = () -> {
                try {
                    // Removes the old list, restores full opacity, adds the new holder and hides
                    // the progress view.
                    scroller.removeAllViews();
                    scroller.setAlpha(1f);
                    scroller.addView(holder[0], Views.newLayoutParams_Match_Wrap());
                    progress.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                    dialog.dismiss();
                }
            };

            inflate.findViewById(R.id.dialog_cancel).setOnClickListener((View v) -> {
                dialog.dismiss();
            });

            buttonNew.setOnClickListener((View v) -> {
                // Asks for a name and resolves it against the folder currently shown. An existing
                // file is left untouched, any error while creating the empty file is ignored, and
                // the list is refreshed either way.
                InputDialog(context, context.getString(R.string.file_chooser_new_file), null, null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        File newFile = new File(current[0], (String) message.obj);
                        if (!newFile.exists()) {
                            try {
                                FileOutputStream output = new FileOutputStream(newFile);
                                output.close();
                            } catch (Exception ex) {
                            }
                        }
                        Threads.RunOnUI(RefreshFiles[0]);
                        return true;
                    }
                });
            });

            inflate.findViewById(R.id.dialog_ok).setOnClickListener((View v) -> {
                // OK only closes the dialog; a selection reaches the callback only through a file
                // tap.
                dialog.dismiss();
            });

            dialog.setContentView(inflate);
            // Not cancelable, so the back key does not close the dialog; only Cancel, OK or
            // picking a file does.
            dialog.setCancelable(false);
            dialog.show();
            try {
                if (preserve_status_bar_color) PreserveStatusBarColor(context, dialog);
            } catch (Exception ex) {}
            // The first listing starts only after the dialog is shown, using the start folder
            // chosen above.
            Threads.RunOnUI(RefreshFiles[0]);
            return dialog;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /*
     * A generic method to set gravity of the dialog
     *
     * Commonly used gravity constants:
     * Gravity.TOP
     * Gravity.BOTTOM
     * Gravity.CENTER_HORIZONTAL
     * Gravity.CENTER_VERTICAL
     * Gravity.CENTER
     * Gravity.LEFT
     * Gravity.RIGHT
     */
    public static Dialog setGravity(Dialog dialog, int gravity) {
        // Lowercase alias, so both spellings behave the same.
        return SetGravity(dialog, gravity);
    }

    public static Dialog SetGravity(Dialog dialog, int gravity) {
        try {
            // The attributes are changed in place and applied only through setAttributes. The same
            // dialog is returned for chaining even when this fails, and a null dialog is logged
            // and comes back as null.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = gravity;
            window.setAttributes(wlp);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return dialog;
    }
}
