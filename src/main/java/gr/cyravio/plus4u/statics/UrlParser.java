package gr.cyravio.plus4u.statics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.dialogs.WebDialog;
import gr.cyravio.plus4u.fragments.Checkout;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlParser {

    public static final String TAG = "URL_PARSER";
    /**
     * Matched case-insensitively against the first segment after the scheme, or the path after the
     * app host, to select ExecuteRemoteCommand.
     */
    public static final String TAG_COMMAND = "COMMAND";
    public static final String TAG_SEARCH = "search";
    public static final String TAG_YOU_TUBE = "youtube";
    public static final String TAG_UNKNOWN = "unknown";
    /**
     * Checked with a case-sensitive startsWith in ParseSchemeString and IsCommandLink, unlike the
     * host lists below, which are compared in lowercase.
     */
    public static final String APP_LINK_SCHEME = "plus4ugr://";
    /**
     * Both http and https forms are listed because the match is a plain prefix test; a link on
     * another subdomain never matches.
     */
    public static final String[] APP_LINK_URL = new String[]
            {
                    "http://app.shop.example/",
                    "https://app.shop.example/",
            };
    public static final String[] SITE_LINK_URL = new String[]
            {
                    "http://www.shop.example/",
                    "https://www.shop.example/",
            };


    public static boolean StartsWithAppLinkUrl(String url) {
        if (Strings.isEmptyOrNull(url)) {
            return false;
        }
        for (int i = 0; i < APP_LINK_URL.length; i++) {
            if (url.toLowerCase().startsWith(APP_LINK_URL[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same prefix test as StartsWithAppLinkUrl, against the www host list.
     */
    public static boolean StartsWithSiteLinkUrl(String url) {
        if (Strings.isEmptyOrNull(url)) {
            return false;
        }
        for (int i = 0; i < SITE_LINK_URL.length; i++) {
            if (url.toLowerCase().startsWith(SITE_LINK_URL[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the link runs a remote command when parsed (plus4ugr://COMMAND/... or
     * app.shop.example/command?...), as ParseSchemeString and ParseUrlString tell one apart.
     */
    public static boolean IsCommandLink(String url) {
        if (url.startsWith(APP_LINK_SCHEME)) {
            return url.substring(APP_LINK_SCHEME.length()).split("/")[0].equalsIgnoreCase(TAG_COMMAND);
        }
        return url.contains("app.shop.example/") && ExtendedFragmentManager.fixFragmentTag(url.substring(url.indexOf("app.shop.example/") + "app.shop.example/".length()).split("\\?")[0].toLowerCase().replace(".php", "")).equalsIgnoreCase(TAG_COMMAND);
    }

    public static Intent ParseSchemeString(String scheme) {

        if (ApplicationClass.DEBUG_MODE) {
            Log.d("ParseSchemeString", "Process initialized with input: " + Strings.NullToEmpty(scheme));
        }

        String paramFragmentName = "";
        String paramCaption = "";
        String paramArguments = "";
        String paramPreURL = "";
        String paramExtraArguments = "";
        String paramOfferCode = "";
        String paramOfferDate = "";

        try {
            // Input without the scheme prefix returns at once, before any preference or UI side
            // effect.
            if (!scheme.startsWith(APP_LINK_SCHEME)) {
                return null;
            }

            String schemePath = scheme.substring(APP_LINK_SCHEME.length());
            // The split happens before decoding, so a slash inside a value must arrive as %2F.
            // Trailing empty segments are dropped by String.split.
            String[] cmdParts = schemePath.split("/");
            paramFragmentName = cmdParts[0];

            if (paramFragmentName.equalsIgnoreCase(TAG_COMMAND)) {
                // The whole array is passed, so the command name sits at index 1 and its arguments
                // at index 2.
                return ExecuteRemoteCommand(cmdParts);
            } else {
                if (cmdParts.length >= 2) {
                    paramCaption = URLDecoder.decode(cmdParts[1], "UTF-8");
                }
                if (cmdParts.length >= 3) {
                    paramArguments = URLDecoder.decode(cmdParts[2], "UTF-8");
                }
                if (cmdParts.length >= 4) {
                    paramPreURL = URLDecoder.decode(cmdParts[3], "UTF-8");
                }
                if (cmdParts.length >= 5) {
                    // From the fifth segment on, "offer=" and "offer_date=" pairs are collected
                    // and everything else is joined with "|". For example, "offer=A1",
                    // "color=red", "x" gives offer code "A1" and extras "color=red|x". Text with
                    // two '=' splits into three parts and goes to the extras whole.
                    for (int i = 4; i < cmdParts.length; i++) {
                        String val = URLDecoder.decode(cmdParts[i], "UTF-8");
                        String[] param_elements = val.split("=");
                        if (param_elements.length == 2) {
                            if (param_elements[0].equalsIgnoreCase("offer")) {
                                paramOfferCode += ((paramOfferCode.length() > 0) ? "," : "") + param_elements[1];
                            } else if (param_elements[0].equalsIgnoreCase("offer_date")) {
                                // An offer_date value may carry several comma-separated dates.
                                // Each is converted to milliseconds and kept in a comma-joined
                                // list.
                                String[] dates = param_elements[1].split(",");
                                for (int j = 0; j < dates.length; j++) {
                                    paramOfferDate += ((paramOfferDate.length() > 0) ? "," : "") + String.valueOf(Strings.ConvertDateToMilliseconds(dates[j]));
                                }
                            } else {
                                paramExtraArguments += (paramExtraArguments.length() == 0) ? (val) : ("|" + val);
                            }
                        } else {
                            paramExtraArguments += (paramExtraArguments.length() == 0) ? (val) : ("|" + val);
                        }
                    }
                }

                if (ApplicationClass.DEBUG_MODE) {
                    Log.d("ParseSchemeString", "Params list\n" +
                            "paramCaption: " + paramCaption + "\n" +
                            "paramPreURL: " + paramPreURL + "\n" +
                            "paramArguments: " + paramExtraArguments + "\n" +
                            "extraOfferCode: " + paramOfferCode + "\n" +
                            "extraOfferDate: " + paramOfferDate);
                }

                // Appends to the stored lists rather than replacing them: a stored "A1" plus a new
                // "B2" becomes "A1,B2". This runs before the fragment lookup, so offers are saved
                // even when the tag is unknown.
                if (!paramOfferCode.equals("")) {
                    String old_code = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
                    String old_date = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
                    ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", old_code + ((old_code.length() > 0) ? "," : "") + paramOfferCode).commit();
                    ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", old_date + ((old_date.length() > 0) ? "," : "") + paramOfferDate).commit();
                }

                if (paramFragmentName.equalsIgnoreCase("web-ext")) {
                    // Uses the raw remainder of the scheme instead of the split segments, so
                    // slashes in the target survive. The prefix length is the same whatever case
                    // the tag was written in.
                    String url = scheme.substring("plus4ugr://web-ext/".length());
                    Intent openApp = new Intent(Intent.ACTION_VIEW);
                    openApp.setData(Uri.parse(URLDecoder.decode(url, "UTF-8")));
                    return openApp;
                }

                if (paramFragmentName.equalsIgnoreCase("inwebdialog")) {
                    // Requires a current activity and at least one '/' after the tag. The
                    // remainder is either a URL starting with http, text after "url=", or text
                    // after "data=", which is shown as data rather than loaded. In every case this
                    // branch returns null.
                    if (Application.current_activity != null && schemePath.length() > 4 && schemePath.contains("/")) {
                        String newURL = schemePath.substring(schemePath.indexOf("/") + 1);
                        if (newURL.toLowerCase().startsWith("http")) {
                            new WebDialog(Application.current_activity).ShowUrl(URLDecoder.decode(newURL, "UTF-8"));
                        } else if (newURL.contains("url=")) {
                            newURL = newURL.substring(newURL.indexOf("url=") + 4);
                            new WebDialog(Application.current_activity).ShowUrl(URLDecoder.decode(newURL, "UTF-8"));
                        } else if (newURL.contains("data=")) {
                            newURL = newURL.substring(newURL.indexOf("data=") + 5);
                            new WebDialog(Application.current_activity).ShowData(URLDecoder.decode(newURL, "UTF-8"));
                        }
                    }
                    return null;
                }

                // An unknown tag yields null without showing anything.
                ExtendedFragmentManager.FRAGMENT frag = ExtendedFragmentManager.getFragmentByTag(paramFragmentName);
                if (frag == null) {
                    return null;
                }

                Bundle bundle = new Bundle();
                bundle.putString("passedPreURL", paramPreURL);
                bundle.putString("passedArgument", paramArguments);
                bundle.putString("passedFragmentTitle", paramCaption);
                bundle.putString("passedExtraArguments", paramExtraArguments);
                bundle.putString("url_fragment", paramFragmentName);
                for (int i = 1; i < cmdParts.length; i++) {
                    bundle.putString("url_param" + String.valueOf(i), cmdParts[i]);
                }
                // Without a fragment manager, nothing is shown and the method still returns null.
                if (ExtendedFragmentManager.fragmentManager != null) {
                    ExtendedFragmentManager.ShowFragment(frag, bundle, paramCaption);
                }
            }

        } catch (Exception e) {
            // Any failure, including a malformed percent escape during decoding, is posted through
            // ErrorHandler.PostError, and null is returned.
            ErrorHandler.PostError(e);
        }
        return null;
    }

    public static Intent ParseUrlString(String url) {

        if (ApplicationClass.DEBUG_MODE) {
            Log.d("ParseUrlString", "Process initialized with input: " + Strings.NullToEmpty(url));
        }

        Intent returnIntent = null;

        try {
            // This is a substring test, not a prefix test, so the host may appear anywhere in the
            // link.
            if (url.contains("app.shop.example")) {

                String paramFragmentName = "";
                String paramCaption = "";
                String paramPreURL = "";
                String paramOfferCode = "";
                String paramOfferDate = "";

                String[] urlSplit = url.substring(url.indexOf("app.shop.example/") + "app.shop.example/".length()).split("\\?");

                // For the example above, this gives "item" before fixFragmentTag is applied.
                paramFragmentName = urlSplit[0].toLowerCase().replace(".php", "").toLowerCase();
                paramFragmentName = ExtendedFragmentManager.fixFragmentTag(paramFragmentName);

                // The query is read as slash-separated command parts. For example
                // "command?c/clear_cache" gives ["c","clear_cache"], and ExecuteRemoteCommand
                // reads index 1. Without a query, the link falls through and is handled like any
                // other fragment name.
                if (paramFragmentName.equalsIgnoreCase(TAG_COMMAND)) {
                    if (urlSplit.length > 1) {
                        return ExecuteRemoteCommand(urlSplit[1].split("/"));
                    }
                }

                String title = "";
                String id = "";
                String params = "";

                // Only pairs with exactly one '=' count, and their values are not decoded here.
                // id, cat and per all fill the same id, so the last one wins: "cat=5&id=9" gives
                // "9".
                if (urlSplit.length >= 2) {
                    params = urlSplit[1];
                    String[] par_elements = params.split("&");
                    for (int i = 0; i < par_elements.length; i++) {
                        String[] strings = par_elements[i].split("=");
                        if (strings.length == 2) {
                            if (strings[0].equalsIgnoreCase("id")) {
                                id = strings[1];
                            } else if (strings[0].equalsIgnoreCase("cat")) {
                                id = strings[1];
                            } else if (strings[0].equalsIgnoreCase("per")) {
                                id = strings[1];
                            } else if (strings[0].equalsIgnoreCase("title")) {
                                title = strings[1];
                            } else if (strings[0].equalsIgnoreCase("offer")) {
                                paramOfferCode += ((paramOfferCode.length() > 0) ? "," : "") + strings[1];
                            } else if (strings[0].equalsIgnoreCase("offer_date")) {
                                String[] dates = strings[1].split(",");
                                for (int j = 0; j < dates.length; j++) {
                                    paramOfferDate += ((paramOfferDate.length() > 0) ? "," : "") + String.valueOf(Strings.ConvertDateToMilliseconds(dates[j]));
                                }
                            }
                        }
                    }
                }

                if (!paramOfferCode.equals("")) {
                    String old_code = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
                    String old_date = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
                    ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", old_code + ((old_code.length() > 0) ? "," : "") + paramOfferCode).commit();
                    ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", old_date + ((old_date.length() > 0) ? "," : "") + paramOfferDate).commit();
                }

                // With no title parameter, the caption comes from the fragment's registered title.
                if (title.length() == 0) {
                    paramCaption = ExtendedFragmentManager.GetFragmentTitleByTag(paramFragmentName);
                } else {
                    paramCaption = title;
                }

                // The full raw query is handed on along with the tag and id, so
                // buildFragmentPreURL can use parameters not parsed above.
                paramPreURL = ExtendedFragmentManager.buildFragmentPreURL(paramFragmentName, id, params);

                String newUrl = APP_LINK_SCHEME + URLEncoder.encode(paramFragmentName, "UTF-8") +
                        "/" + URLEncoder.encode(paramCaption, "UTF-8") +
                        "/" + URLEncoder.encode(id, "UTF-8") +
                        "/" + URLEncoder.encode(paramPreURL, "UTF-8");

                returnIntent = new Intent(Intent.ACTION_VIEW);
                returnIntent.setData(Uri.parse(newUrl));
                InvokeControlsInterface.ImportExtraPostParams("");

            } else {
                // Links on the web host are rewritten to the www host and wrapped in the "web"
                // fragment with a fixed caption. The whole target is encoded as the arguments
                // segment.
                if (url.contains("web.shop.example")) {
                    String newUrl = APP_LINK_SCHEME +
                            "web/shop.example web page/" +
                            URLEncoder.encode(url.replace("web.shop.example", "www.shop.example"), "UTF-8");
                    returnIntent = new Intent(Intent.ACTION_VIEW);
                    returnIntent.setData(Uri.parse(newUrl));
                } else if (url.startsWith("http://facebook.com/") ||
                        url.startsWith("http://blog.shop.example/") ||
                        url.startsWith("http://twitter.com/") ||
                        /* Urls that starts with "HTTPS" */
                                url.startsWith("https://facebook.com/") ||
                        url.startsWith("https://blog.shop.example/") ||
                        url.startsWith("https://twitter.com/")) {
                    // These hosts are opened outside the app unchanged; each http and https form
                    // is listed because startsWith is exact.
                    returnIntent = new Intent(Intent.ACTION_VIEW);
                    returnIntent.setData(Uri.parse(url));
                } else {
                    if (url.contains("www.")) {
                    /* Urls that starts with "HTTP" */
                        if (url.startsWith("http://www.") || url.startsWith("https://www.")) {
                            String newUrl = APP_LINK_SCHEME + "web/shop.example web page/" + URLEncoder.encode(url, "UTF-8");
                            returnIntent = new Intent(Intent.ACTION_VIEW);
                            returnIntent.setData(Uri.parse(newUrl));
                        } else {
                            returnIntent = new Intent(Intent.ACTION_VIEW);
                            returnIntent.setData(Uri.parse("http://" + url));
                        }
                    } else {
                        // An explicit Intent to the main activity, with no data attached.
                        returnIntent = new Intent(ApplicationClass.context, NewMain.class);
                    }
                }
            }

        } catch (Exception ex) {
            // The method then returns returnIntent as far as it was set, which is null when the
            // failure came before its assignment.
            ErrorHandler.PrintError(ex);
            Log.e("URL Parser", "Initial passed url: " + url);
        }

        if (ApplicationClass.DEBUG_MODE) {
            Log.d("ParseUrlString", returnIntent == null ? "No new intent created" : "New intent: " + returnIntent.toString());
        }
        return returnIntent;
    }

    /**
     * Index 1 holds the command name, lowercased. Index 2 holds '&'-separated arguments, mostly
     * "key#value" entries. Indexes 3 and up form a follow-on scheme link. With only one part,
     * reading index 1 throws; both callers run this inside their try blocks.
     */
    private static Intent ExecuteRemoteCommand(String[] urlSplit) {

        if (ApplicationClass.DEBUG_MODE) {
            Log.d("ExecuteRemoteCommand", "Method initialized with param: " + urlSplit.toString());
        }

        String cmd = urlSplit[1].toLowerCase();
        String nextScheme = "";

        if (cmd.equals("")) {
            return null;
        } else if (cmd.equals("clear_cache")) {
            LocalFiles.ClearCacheBySize(0);
        } else if (cmd.equals("delete_file") && urlSplit.length > 1) {
            String[] keys = urlSplit[1].split("&");
            for (int i = 0; i < keys.length; i++) {
                // Each deletion is guarded on its own, so one failure does not stop the remaining
                // names from being processed.
                try {
                    File file = new File(LocalFiles.FilesDirectory + keys[i]);
                    file.delete();
                } catch (Exception ex) {

                }
            }
        } else if (cmd.equals("add_offer") && urlSplit.length > 2) {
            // Entries are "code#date", with the date stored as given rather than converted as link
            // offers are. For example "A1#100&B2#200" appends codes "A1,B2" and dates "100,200" to
            // the stored lists.
            String paramOfferCode = "";
            String paramOfferDate = "";
            String[] params = urlSplit[2].split("&");
            for (int j = 0; j < params.length; j++) {
                String vals[] = params[j].split("#");
                paramOfferCode += ((paramOfferCode.length() > 0) ? "," : "") + vals[0];
                paramOfferDate += ((paramOfferDate.length() > 0) ? "," : "") + vals[1];
            }
            String old_code = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
            String old_date = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
            ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", old_code + ((old_code.length() > 0) ? "," : "") + paramOfferCode).commit();
            ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", old_date + ((old_date.length() > 0) ? "," : "") + paramOfferDate).commit();
        } else if (cmd.equals("del_offer") && urlSplit.length > 2) {
            String paramOfferCode = "";
            String paramOfferDate = "";
            String old_code = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
            String old_date = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
            // The code and date lists are matched by position. Each stored code equal to an
            // argument is blanked along with its date, and the lists are rebuilt from the
            // non-blank entries. For example stored "A1,B2,C3" / "1,2,3" with argument "B2"
            // becomes "A1,C3" / "1,3".
            String[] offer_codes = old_code.split(",");
            String[] offer_dates = old_date.split(",");
            String[] params = urlSplit[2].split("&");
            for (int i = 0; i < params.length; i++) {
                for (int j = 0; j < offer_codes.length; j++) {
                    if (offer_codes[j].equals(params[i])) {
                        offer_codes[j] = "";
                        offer_dates[j] = "";
                    }
                }
            }
            for (int i = 0; i < offer_codes.length; i++) {
                if (offer_codes[i].length() > 0) {
                    paramOfferCode += ((paramOfferCode.length() > 0) ? "," : "") + offer_codes[i];
                    paramOfferDate += ((paramOfferDate.length() > 0) ? "," : "") + offer_dates[i];
                }
            }
            ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", paramOfferCode).commit();
            ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", paramOfferDate).commit();
        } else if (cmd.equals("add_url_param") && urlSplit.length > 2) {
            String[] params = urlSplit[2].split("&");
            for (String param : params) {
                String[] keyVal = param.split("#");
                // Entries with an empty key or an empty value are skipped, so this command cannot
                // store a blank parameter.
                if (!Strings.isEmptyOrNull(keyVal[0]) && !Strings.isEmptyOrNull(keyVal[1])) {
                    Remote.ExtraPostParams.put(keyVal[0], keyVal[1]);
                }
            }
        } else if (cmd.equals("del_url_param") && urlSplit.length > 2) {
            String[] keys = urlSplit[2].split("&");
            for (String key : keys) {
                Remote.ExtraPostParams.remove(key);
            }
        } else if (cmd.equals("set_box_now_data") && urlSplit.length > 2) {
            String[] params = urlSplit[2].split("&");
            for (String param : params) {
                String[] keyVal = param.split("#");
                if (keyVal[0].equals("box_now_locker_id")) {
                    // Values are URL-decoded, and a key with no '#' part sets its field to an
                    // empty string. Keys not in this list are ignored.
                    Checkout.box_now_locker_id = URLDecoder.decode(keyVal.length > 1 ? keyVal[1] : "");
                } else if (keyVal[0].equals("box_now_locker_message")) {
                    Checkout.box_now_locker_message = URLDecoder.decode(keyVal.length > 1 ? keyVal[1] : "");
                } else if (keyVal[0].equals("box_now_locker_postal")) {
                    Checkout.box_now_locker_postal = URLDecoder.decode(keyVal.length > 1 ? keyVal[1] : "");
                } else if (keyVal[0].equals("box_now_locker_address")) {
                    Checkout.box_now_locker_address = URLDecoder.decode(keyVal.length > 1 ? keyVal[1] : "");
                }
            }
            // The fields are static, so they are set even when no checkout screen is showing; the
            // visible screen is refreshed only if it is a Checkout.
            if (ExtendedFragmentManager.currentFragment instanceof Checkout) {
                ((Checkout) ExtendedFragmentManager.currentFragment).checkoutBasic.FillViews();
            }
        } else if (cmd.equals("add_checkout_param") && urlSplit.length > 2) {
            String[] params = urlSplit[2].split("&");
            for (String param : params) {
                String[] keyVal = param.split("#");
                // Same rule as add_url_param: entries with an empty key or an empty value are not
                // stored.
                if (!Strings.isEmptyOrNull(keyVal[0]) && !Strings.isEmptyOrNull(keyVal[1])) {
                    Checkout.extra_checkout_params.put(keyVal[0], keyVal[1]);
                }
            }
        } else if (cmd.equals("del_checkout_param") && urlSplit.length > 2) {
            String[] keys = urlSplit[2].split("&");
            for (String key : keys) {
                Checkout.extra_checkout_params.remove(key);
            }
        } else if (cmd.equals("clear_checkout_param")) {
            Checkout.extra_checkout_params.clear();
        } else if (cmd.equals("clear_account")) {
            AccountInfo.CreateEmptyUserAccountSharedPreferences();
        } else if (cmd.equals("clear_all")) {
            // The current activity is compared by class name. The three preference files are
            // cleared whether or not NewMain was the current activity.
            if (Application.current_activity != null && Application.current_activity.getClass().toString().equals(NewMain.class.toString())) {
                ((NewMain) Application.current_activity).DeleteAllUserData();
            }
            ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().clear().commit();
            ApplicationClass.context.getSharedPreferences("preferences_data", Context.MODE_PRIVATE).edit().clear().commit();
            ApplicationClass.context.getSharedPreferences("qrecent_searches_data", Context.MODE_PRIVATE).edit().clear().commit();
        } else if (cmd.equals("close_application")) {
            ApplicationClass.ExitApplication();
        }

        if (ApplicationClass.DEBUG_MODE) {
            Log.d("ExecuteRemoteCommand", "Command: " + cmd + " executed.");
        }

        // Any parts after the command arguments form the next scheme to open
        if (urlSplit.length > 3) {
            for (int i = 3; i < urlSplit.length; i++) {
                nextScheme += ((nextScheme.length() > 0) ? "/" : APP_LINK_SCHEME) + urlSplit[i];
            }

            if (ApplicationClass.DEBUG_MODE) {
                Log.d("ExecuteRemoteCommand", "Next scheme command: " + nextScheme + "\nParseSchemeString will be called.");
            }

            if (nextScheme.length() > 0) {
                // The Intent is returned to the caller to dispatch; it is not parsed here.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(nextScheme));
            }
        }

        return null;
    }

    /**
     * Rewrites legacy site links. "/showitem.php?" becomes "/item?" and "/showlist.php?" becomes
     * "/linkx?". A category query is moved onto the app host's linkx path with the same query.
     * Links that match none of these are returned unchanged, as is the input after any exception.
     */
    public static String InvalidateUrl(String url) {
        try {
            boolean isHybrid = false;
            if (url.toLowerCase().contains("/showitem.php?")) {
                url = url.replace("/showitem.php?", "/item?");
                isHybrid = true;
            } else if (url.toLowerCase().contains("/showlist.php?")) {
                url = url.replace("/showlist.php?", "/linkx?");
                isHybrid = true;
            } else if (url.toLowerCase().contains("?cat=") || url.toLowerCase().contains("&subcat=") || url.toLowerCase().contains("searchcat=") || url.toLowerCase().contains("searchsubcat=")) {
                isHybrid = true;
                int qmIndex = url.indexOf("?");
                url = "http://app.shop.example/linkx" + url.substring(qmIndex);
            }

            if (isHybrid && url.toLowerCase().startsWith("http://www.shop.example/")) {
                url = "http://app.shop.example/" + url.substring(24);
            } else if (isHybrid && url.toLowerCase().startsWith("https://www.shop.example/")) {
                url = "https://app.shop.example/" + url.substring(25);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return url;
    }

}
