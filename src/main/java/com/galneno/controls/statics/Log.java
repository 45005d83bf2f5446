/*
 * Sends log messages of many argument types to Android logcat and, optionally, appends them to a
 * file. Every public v/d/i/w/e overload turns its argument into text and passes it to the
 * four-argument log: numbers go through String.valueOf, arrays and lists become indexed lines, and
 * objects become pretty-printed JSON through Gson. That method picks the tag, writes to logcat by
 * level and decides whether to call LogToFile. The static fields file_app_log, export_to_file and
 * new_entry_prefix are read on every file write, so setting them changes the output of all later
 * calls. Each public method returns the text it built, so a caller can reuse it.
 */
package com.galneno.controls.statics;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class Log {

    /**
     * Fallback logcat tag, used by the central log whenever the caller's tag is null or empty.
     */
    public final static String TAG = "DEBUG_LOG";

    /**
     * Default file for exported entries, used when export_to_file is on and no file is passed; if
     * it is still null, LogToFile falls back to a per-level file in external storage.
     */
    public static File file_app_log;

    //whether to log in a file or no
    public static boolean export_to_file = false;

    /**
     * Written after every file entry, so it separates one entry from the next; a null value writes
     * nothing because LogToFile passes it through Strings.NullToEmpty.
     */
    public static String new_entry_prefix = "\n_______________________________________________________________________________________\n";

    /**
     * Chooses both the android.util.Log method that is called and, when no file is given, the
     * per-level file name; a value without its own case falls into the error branch in both
     * switches.
     */
    private enum LEVEL {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * The shortcuts v, d, i, w and e map to VERBOSE, DEBUG, INFO, WARN and ERROR; the one-argument
     * forms pass a null tag so that TAG is used.
     */
    public static String v(String message) {
        return log(LEVEL.VERBOSE, null, message);
    }
    public static String v(String tag, String message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    /**
     * A non-null file writes this entry to that file even when export_to_file is false.
     */
    public static String v(String tag, String message, File file) {
        return log(LEVEL.VERBOSE, tag, message, file);
    }
    public static String d(String message) {
        return log(LEVEL.DEBUG, null, message);
    }
    public static String d(String tag, String message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String d(String tag, String message, File file) {
        return log(LEVEL.DEBUG, tag, message, file);
    }
    public static String i(String message) {
        return log(LEVEL.INFO, null, message);
    }
    public static String i(String tag, String message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String i(String tag, String message, File file) {
        return log(LEVEL.INFO, tag, message, file);
    }
    public static String w(String message) {
        return log(LEVEL.WARN, null, message);
    }
    public static String w(String tag, String message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String w(String tag, String message, File file) {
        return log(LEVEL.WARN, tag, message, file);
    }
    public static String e(String message) {
        return log(LEVEL.ERROR, null, message);
    }
    public static String e(String tag, String message) {
        return log(LEVEL.ERROR, tag, message);
    }
    public static String e(String tag, String message, File file) {
        return log(LEVEL.ERROR, tag, message, file);
    }

    /**
     * Same as the four-argument log with no explicit file, so a file is written only if
     * export_to_file is set.
     */
    private static String log(LEVEL level, String tag, String message) {
        return log(level, tag, message, null);
    }

    /**
     * Logs a message based on its level
     * @param level the level of the log
     * @param tag the tag to use
     * @param message the message to log
     * @param file the file to write into; when null, the application log file is used if exporting is enabled
     * @return the message logged for the caller to use
     */
    private static String log(LEVEL level, String tag, String message, File file) {
        if (Strings.isEmptyOrNull(tag)) {
            tag = TAG;
        }
        // A null or empty message is neither sent to logcat nor written to a file; it is still
        // returned unchanged, so the caller gets back null or the empty string.
        if (!Strings.isEmptyOrNull(message)) {
            switch (level) {
                case VERBOSE:
                    android.util.Log.v(tag, message);
                    break;
                case DEBUG:
                    android.util.Log.d(tag, message);
                    break;
                case INFO:
                    android.util.Log.i(tag, message);
                    break;
                case WARN:
                    android.util.Log.w(tag, message);
                    break;
                case ERROR:
                default:
                    android.util.Log.e(tag, message);
                    break;
            }
            // File output happens when exporting is on globally or a specific file was given; the
            // logcat output above happens in every case.
            if (export_to_file || file != null) {
                // With exporting on and no file, file_app_log is used; if that is also null,
                // LogToFile builds a per-level file itself.
                if (file == null) {
                    file = file_app_log;
                }
                // The boolean result is not checked, so a failed file write does not change what
                // is returned.
                LogToFile(file, level, message);
            }
        }
        return message;
    }

    /**
     * Appends to a log file for the specified log level
     * @param out_file file to write into
     * @param level log level used
     * @param message the message to log
     * @return whether the application log has been written or not
     */
    private static boolean LogToFile(File out_file, LEVEL level, String message) {

        // Stays true unless an exception is thrown anywhere in the try block, including while the
        // fallback path is built.
        boolean has_printed = true;

        FileOutputStream fos = null;
        OutputStreamWriter out_stream_writer = null;

        try {

            // Per-level fallback file named from the package name; for example, a DEBUG entry goes
            // to <package>_debug.log and an ERROR entry to <package>_error.log.
            if (out_file == null) {
                String logFileName;
                switch (level){
                    case VERBOSE:
                        logFileName = "verbose";
                        break;
                    case DEBUG:
                        logFileName = "debug";
                        break;
                    case INFO:
                        logFileName = "info";
                        break;
                    case WARN:
                        logFileName = "warn";
                        break;
                    case ERROR:
                    default:
                        logFileName = "error";
                        break;
                }
                // The file is placed directly in the external storage root, with no subdirectory.
                String logFileLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
                File logDir = new File(logFileLocation);
                out_file = new File(logDir, Application.context.getPackageName() + "_" + logFileName + ".log");
            }

            // createNewFile makes an empty file when none exists; it throws if the parent
            // directory is missing, which lands in the catch below.
            if (!out_file.exists()) {
                out_file.createNewFile();
            }

            // Opened in append mode, so earlier entries are kept and each call adds one entry at
            // the end.
            fos = new FileOutputStream(out_file, true);
            out_stream_writer = new OutputStreamWriter(fos);
            // The entry is the current date-time from Dates.GetCurrentDateTime, then a colon and a
            // space, then the message, then new_entry_prefix; for example, the message x gives
            // "<time>: x" followed by the separator line.
            out_stream_writer.write(Dates.GetCurrentDateTime() + ": " + message + Strings.NullToEmpty(new_entry_prefix));
            out_stream_writer.flush();

        }catch (Exception ex){
            // Any failure, such as a missing directory or a refused write, is printed and reported
            // as false instead of being thrown to the logging caller.
            has_printed = false;
            ex.printStackTrace();
        }finally {
            // The writer is closed before the underlying stream, and each close has its own try so
            // that a failure closing one does not skip the other.
            if (out_stream_writer != null) {
                try {
                    out_stream_writer.close();
                } catch (Exception ignored){}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored){}
            }
        }

        return has_printed;
    }


    /*
    * Display functions for integers
    * */
    public static String v(int message) {
        return log(LEVEL.VERBOSE, message);
    }
    public static String d(int message) {
        return log(LEVEL.DEBUG, message);
    }
    public static String i(int message) {
        return log(LEVEL.INFO, message);
    }
    public static String w(int message) {
        return log(LEVEL.WARN, message);
    }
    public static String e(int message) {
        return log(LEVEL.ERROR, message);
    }
    /**
     * The numeric overloads convert with String.valueOf, so both 42 and 42L become "42". They then
     * log through the String path with no file, and the tagless forms pass a null tag.
     */
    private static String log(LEVEL level, int message) {
        return log(level, null, String.valueOf(message));
    }
    public static String v(String tag, int message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(String tag, int message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(String tag, int message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(String tag, int message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(String tag, int message) {
        return log(LEVEL.ERROR, tag, message);
    }
    private static String log(LEVEL level, String tag, int message) {
        return log(level, tag, String.valueOf(message));
    }

    /*
    * Display functions for long values
    * */
    public static String v(long message) {
        return log(LEVEL.VERBOSE, message);
    }
    public static String d(long message) {
        return log(LEVEL.DEBUG, message);
    }
    public static String i(long message) {
        return log(LEVEL.INFO, message);
    }
    public static String w(long message) {
        return log(LEVEL.WARN, message);
    }
    public static String e(long message) {
        return log(LEVEL.ERROR, message);
    }
    private static String log(LEVEL level, long message) {
        return log(level, null, String.valueOf(message));
    }
    public static String v(String tag, long message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(String tag, long message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(String tag, long message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(String tag, long message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(String tag, long message) {
        return log(LEVEL.ERROR, tag, message);
    }
    private static String log(LEVEL level, String tag, long message) {
        return log(level, tag, String.valueOf(message));
    }

    /*
    * Display functions for float values
    * */
    public static String v(float message) {
        return log(LEVEL.VERBOSE, message);
    }
    public static String d(float message) {
        return log(LEVEL.DEBUG, message);
    }
    public static String i(float message) {
        return log(LEVEL.INFO, message);
    }
    public static String w(float message) {
        return log(LEVEL.WARN, message);
    }
    public static String e(float message) {
        return log(LEVEL.ERROR, message);
    }
    /**
     * Float and double use Java's String.valueOf formatting, so 1.5f logs as "1.5" and 1e10 as
     * "1.0E10".
     */
    private static String log(LEVEL level, float message) {
        return log(level, null, String.valueOf(message));
    }
    public static String v(String tag, float message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(String tag, float message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(String tag, float message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(String tag, float message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(String tag, float message) {
        return log(LEVEL.ERROR, tag, message);
    }
    private static String log(LEVEL level, String tag,  float message) {
        return log(level, tag, String.valueOf(message));
    }

    /*
    * Display functions for double values
    * */
    public static String v(double message) {
        return log(LEVEL.VERBOSE, message);
    }
    public static String d(double message) {
        return log(LEVEL.DEBUG, message);
    }
    public static String i(double message) {
        return log(LEVEL.INFO, message);
    }
    public static String w(double message) {
        return log(LEVEL.WARN, message);
    }
    public static String e(double message) {
        return log(LEVEL.ERROR, message);
    }
    private static String log(LEVEL level, double message) {
        return log(level, null, String.valueOf(message));
    }
    public static String v(String tag, double message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(String tag, double message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(String tag, double message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(String tag, double message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(String tag, double message) {
        return log(LEVEL.ERROR, tag, message);
    }
    private static String log(LEVEL level, String tag, double message) {
        return log(level, tag, String.valueOf(message));
    }

    /*
    * Display functions for string builder contents
    * */
    public static String v(StringBuilder message) {
        return log(LEVEL.VERBOSE, message);
    }
    public static String d(StringBuilder message) {
        return log(LEVEL.DEBUG, message);
    }
    public static String i(StringBuilder message) {
        return log(LEVEL.INFO, message);
    }
    public static String w(StringBuilder message) {
        return log(LEVEL.WARN, message);
    }
    public static String e(StringBuilder message) {
        return log(LEVEL.ERROR, message);
    }
    /**
     * The builder must not be null, since toString is called on it directly; its current contents
     * are logged under the default tag.
     */
    private static String log(LEVEL level, StringBuilder message) {
        return log(level, null, message.toString());
    }

    /*
    * Display functions for text arrays, used to display in pretty format
    *   the arrays passed as arguments much easier than the standard
    * */
    public static String v(String[] message) {
        return log(LEVEL.VERBOSE, null, message);
    }
    public static String v(String tag, String[] message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(String[] message) {
        return log(LEVEL.DEBUG, null, message);
    }
    public static String d(String tag, String[] message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(String[] message) {
        return log(LEVEL.INFO, null, message);
    }
    public static String i(String tag, String[] message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(String[] message) {
        return log(LEVEL.WARN, null, message);
    }
    public static String w(String tag, String[] message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(String[] message) {
        return log(LEVEL.ERROR, null, message);
    }
    public static String e(String tag, String[] message) {
        return log(LEVEL.ERROR, tag, message);
    }
    /**
     * A null or empty array logs nothing and returns null.
     */
    private static String log(LEVEL level, String tag, String[] message) {
        if (message != null && message.length > 0) {
            StringBuilder sb = new StringBuilder();
            // Each element becomes one line "[index]:value", with null elements written as empty;
            // for {"a", null} the text is [0]:a, a newline, [1]:, and a newline.
            for (int i = 0; i < message.length; i++) {
                sb.append("[").append(i).append("]:").append(Strings.NullToEmpty(message[i])).append("\n");
            }
            return log(level, tag, sb.toString());
        }
        return null;
    }


    /*
    * Display functions for values contained in a List,
    *   displayed in pretty format like an object array
    * */
    public static String v(List<String> message) {
        return log(LEVEL.VERBOSE, null, message);
    }
    public static String v(String tag, List<String> message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(List<String> message) {
        return log(LEVEL.DEBUG, null, message);
    }
    public static String d(String tag, List<String> message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(List<String> message) {
        return log(LEVEL.INFO, null, message);
    }
    public static String i(String tag, List<String> message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(List<String> message) {
        return log(LEVEL.WARN, null, message);
    }
    public static String w(String tag, List<String> message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(List<String> message) {
        return log(LEVEL.ERROR, null, message);
    }
    public static String e(String tag, List<String> message) {
        return log(LEVEL.ERROR, tag, message);
    }
    /**
     * A null or empty list logs nothing and returns null.
     */
    private static String log(LEVEL level, String tag, List<String> message) {
        if (message != null && message.size() > 0) {
            // toArray returns Object[], so this call binds to the Object... overload rather than
            // the String[] one. Elements are therefore Gson-encoded, and a list holding "a" is
            // logged as [0]:"a" with the quotes.
            return log(level, tag, message.toArray());
        }
        return null;
    }

    /*
    * Display functions for an Object a prettily formated
    * */
    public static String v(Object message) {
        return log(LEVEL.VERBOSE, null, message);
    }
    public static String v(String tag, Object message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(Object message) {
        return log(LEVEL.DEBUG, null, message);
    }
    public static String d(String tag, Object message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(Object message) {
        return log(LEVEL.INFO, null, message);
    }
    public static String i(String tag, Object message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(Object message) {
        return log(LEVEL.WARN, null, message);
    }
    public static String w(String tag, Object message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(Object message) {
        return log(LEVEL.ERROR, null, message);
    }
    public static String e(String tag, Object message) {
        return log(LEVEL.ERROR, tag, message);
    }
    /**
     * Serializes the whole object as indented JSON through Gson; a null object produces no text,
     * so nothing is logged and null is returned.
     */
    private static String log(LEVEL level, String tag, Object message) {
        String message_text = null;
        if (message != null) {
            //using gson to parse the Object
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            message_text = message != null ? gson.toJson(message) : null;
        }
        return message_text != null ? log(level, tag, message_text) : null;
    }

    /*
    * Display functions for an OBJECT array to be displayed in a pretty format
    * */
    public static String v(Object... message) {
        return log(LEVEL.VERBOSE, null, message);
    }
    public static String v(String tag, Object... message) {
        return log(LEVEL.VERBOSE, tag, message);
    }
    public static String d(Object... message) {
        return log(LEVEL.DEBUG, null, message);
    }
    public static String d(String tag, Object... message) {
        return log(LEVEL.DEBUG, tag, message);
    }
    public static String i(Object... message) {
        return log(LEVEL.INFO, null, message);
    }
    public static String i(String tag, Object... message) {
        return log(LEVEL.INFO, tag, message);
    }
    public static String w(Object... message) {
        return log(LEVEL.WARN, null, message);
    }
    public static String w(String tag, Object... message) {
        return log(LEVEL.WARN, tag, message);
    }
    public static String e(Object... message) {
        return log(LEVEL.ERROR, null, message);
    }
    public static String e(String tag, Object... message) {
        return log(LEVEL.ERROR, tag, message);
    }
    /**
     * A null array returns null without logging; an empty array builds an empty string, which the
     * central log skips and returns as it is.
     */
    private static String log(LEVEL level, String tag, Object... message) {
        if (message == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // A new pretty-printing Gson is built on every call; no instance is kept between calls.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            for (Object obj : message) {
                // Each element gets its own indexed entry, with non-null values as pretty JSON and
                // null as the word null; for (7, null) the text is [0]:7 and [1]:null on separate
                // lines.
                sb.append("[").append(i).append("]:").append(obj != null ? gson.toJson(obj) : "null").append("\n");
                i++;
            }
        } catch (Exception ex){
            // If Gson fails on an element, the error is reported and the loop stops, but the lines
            // built so far are still logged.
            ErrorHandler.PrintError(ex);
        }
        return log(level, tag,  sb.toString());
    }

}
