/*
 * Formats exceptions as readable text, logs them under TAG and, when ERROR_URL is set, posts a
 * report through Remote as name/value pairs. The PostError overloads all lead to the five-argument
 * form. That form logs the error through PrintError, builds the stack text with getMethodStack,
 * then adds device and error fields to the map before sending. getMethodStack keeps only frames
 * whose class name contains the app's package name, and falls back to every frame when none match.
 * PostApplicationUnhandledError builds its own stack text from a Throwable and always sends
 * synchronously.
 */
package com.galneno.controls.statics;

import android.os.Build;

import com.galneno.controls.objects.Remote;

import java.util.Map;

public class ErrorHandler
{
    public static final String TAG = "ERROR_HANDLER";
    /**
     * An empty or null value makes both posting methods log one line and return without sending.
     */
    public static String ERROR_URL = ""; // Static error URL to be set by the program.


    /**
     * Builds four labelled lines (class name, cause, message and toString), leaving null parts
     * blank; a null exception gives an empty string.
     */
    public static String ErrorString(Exception e)
    {
        if(e == null)
            return "";

        String nl = "\n";
        return "Class: " + (e.getClass() == null || e.getClass().getName() == null ? "" : e.getClass().getName() + nl)
                + "Cause: " + (e.getCause() == null ? "" : e.getCause().toString()) + nl
                + "Message: " + (e.getMessage() == null ? "" : e.getMessage()) + nl
                + "toString: " + e.toString();
    }

    /**
     * Same output as the Exception overload, but accepts any Throwable.
     */
    public static String ErrorString(Throwable e)
    {
        if(e == null)
            return "";

        String nl = "\n";
        return "Class: " + (e.getClass() == null || e.getClass().getName() == null ? "" : e.getClass().getName() + nl)
                + "Cause: " + (e.getCause() == null ? "" : e.getCause().toString()) + nl
                + "Message: " + (e.getMessage() == null ? "" : e.getMessage()) + nl
                + "toString: " + e.toString();
    }

    public static String[] getMethodStack(Exception e)
    {
        return getMethodStack(e, false);
    }

    /**
     * Walks frames from the last index down to 0, so lines run from the outermost call to the
     * frame that threw, and method_str ends as the innermost matching frame. Returns {stack text
     * plus a newline and e.toString(), that frame or ""}. Example: frame [0] com.example.app.A.b
     * (A.java:10) and frame [1] com.example.app.Main.run (Main.java:5) give "\n ->
     * com.example.app.Main.run (Main.java:5)\n -> com.example.app.A.b (A.java:10)" and method_str
     * "com.example.app.A.b (A.java:10)".
     */
    public static String[] getMethodStack(Exception e, boolean include_all)
    {
        // Read from Application.context, so that context must be set before any stack is
        // formatted.
        final String show_package_name_needs_to_contain_this_string = Application.context.getPackageName();
        StringBuilder sb = new StringBuilder();
        String method_str = "";

        try
        {
            for (int i = e.getStackTrace().length - 1; i >= 0; i--)
            {
                StackTraceElement e2 = e.getStackTrace()[i];
                if((include_all || e2.getClassName().contains(show_package_name_needs_to_contain_this_string)))
                {
                    sb.append("\n -> ").
                            append(e2.getClassName()).
                            append(".").
                            append(e2.getMethodName()).
                            append(" (").
                            append(Strings.NullToEmpty(e2.getFileName())).
                            append(":").
                            append(String.valueOf(e2.getLineNumber())).
                            append(")");

                    method_str = e2.getClassName() + "." + e2.getMethodName() +
                            " (" + Strings.NullToEmpty(e2.getFileName()) + ":" + String.valueOf(e2.getLineNumber()) + ")";
                }
            }
        }
        catch (Exception ex)
        {
            // Keep whatever was collected before the failing frame.
        }

        // When no frame passed the package filter, retry once with include_all true so the report
        // still carries a stack; the retry cannot recurse again.
        if(!include_all && sb.toString().equals(""))
        {
            return getMethodStack(e, true);
        }

        return new String[] { sb.append("\n").append(e.toString()).toString(), method_str };
    }


    public static String PrintError(Exception e)
    {
        String output = "";
        try
        {
             // getMethodStack(e)[0] begins with a newline, so the frames start on the line after
             // the START banner.
             output = "##### ERROR HANDLER - START #####" +
                    getMethodStack(e)[0] + "\n" +
                    ErrorString(e) + "\n" +
                    "##### ERROR HANDLER - END #####";
        }
        catch (Exception exception)
        {
            // If building the report throws, fall back to the class, cause and message text alone.
            output = "Unable to find method\n" + ErrorString(e);
        }

        Log.e(TAG, output);
        return output;

    }

    public static void PostError(Exception e)
    {
        PostError(e, null);
    }
    public static void PostError(Exception e, String string)
    {
        PostError(e, false, string);
    }
    public static void PostError(Exception e, boolean synchronously)
    {
        PostError(e, synchronously, null);
    }
    public static void PostError(Exception e, boolean synchronously, String string)
    {
        PostError(e, synchronously, string, null);
    }
    public static void PostError(Exception e, boolean synchronously, String string, Map<String, String> pairs)
    {
        // Both early returns happen before PrintError, so a missing URL or exception also skips
        // the full local log.
        if(Strings.isEmptyOrNull(ERROR_URL))
        {
            Log.e(TAG, "No ERROR_URL is set.");
            return;
        }

        if(e == null) {
            Log.e(TAG, "No Exception e is set.");
            return;
        }

        PrintError(e);

        try
        {
            String[] method_data = getMethodStack(e);
            String stack = method_data[0];
            String method_sub = method_data[1];

            Network.AllowNetworkOnMainThread();

            // A null or empty map is replaced by Remote's defaults; a non-empty map from the
            // caller is written to directly, so the caller sees the added keys afterwards.
            if(pairs == null || pairs.size() == 0) {
                pairs = Remote.GetDefaultNameValuePairs();
            }
            pairs.put("device", Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT);
            pairs.put("error_sub",method_sub);
            pairs.put("error_message", e.toString());
            pairs.put("stack", stack);
            // file_data is sent only for non-empty text, after Strings.ReplaceTagsWithEntities has
            // processed it.
            if(!Strings.isEmptyOrNull(string)) {
                pairs.put("file_data", Strings.ReplaceTagsWithEntities(string));
            }

            // Synchronous mode calls Remote.GetRemoteData on the current thread, which is why
            // network on the main thread is allowed above; otherwise GetServerResponse_Async runs
            // with no completion Runnable.
            if(synchronously) {
                Remote.GetRemoteData(ERROR_URL, pairs);
            }
            else {
                new Remote().GetServerResponse_Async(ERROR_URL, pairs, (Runnable) null);
            }
        }
        catch (Exception excep)
        {
            // A failure while building or sending is only logged locally and is not posted.
            PrintError(excep);
        }
    }

    public static void PostApplicationUnhandledError(Throwable e, Map<String, String> pairs)
    {
        if(Strings.isEmptyOrNull(ERROR_URL))
        {
            Log.e(TAG, "No ERROR_URL is set.");
            return;
        }

        try
        {
            StringBuilder output = new StringBuilder();
            String method_subject = "";

            String packageName = Application.context.getPackageName();
            StackTraceElement[] stack = e.getStackTrace();
            // Unlike getMethodStack, this loop walks from index 0 upward and records only class,
            // method and " line: N". As a result method_subject ends as the outermost matching
            // frame, and when nothing matches, stack and error_sub are sent empty.
            for (int i = 0; i < stack.length; i++) {
                if (stack[i] != null && stack[i].getClassName().contains(packageName))
                {
                    output.append("\n -> ").append(stack[i].getClassName()).append(".").append(stack[i].getMethodName()).append(" line: ").append(stack[i].getLineNumber());
                    method_subject = stack[i].getClassName() + "." + stack[i].getMethodName() + " line: " + stack[i].getLineNumber();
                }
            }

            if(pairs == null || pairs.size() == 0) {
                pairs = Remote.GetDefaultNameValuePairs();
            }

            // os_version is added only on this path, as the SDK_INT number.
            pairs.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            pairs.put("device", Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT);
            pairs.put("error_sub", method_subject);
            pairs.put("error_message", e.toString());
            pairs.put("stack", output.toString());

            Network.AllowNetworkOnMainThread();
            Remote.GetRemoteData(ERROR_URL, pairs); // Synchronous data send.

            Log.e(TAG, "Log sent");
        }
        catch (Exception excp)
        {
            PrintError(excp);
        }
    }
}
