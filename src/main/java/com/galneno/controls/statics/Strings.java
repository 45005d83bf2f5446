/*
 * Static helpers that normalise, convert, encode and format text for an Android app: null and
 * blank handling, HTML rendering and escaping, two reversible text-scrambling schemes, number,
 * date and byte-size formatting, URL and query-string building, and Bundle or Map dumps. Many
 * methods route input through NullToEmpty or isEmptyOrNull, so null, blank text and the literal
 * word null are treated alike. Many catch exceptions and return a fallback such as "", null, 0 or
 * the input instead of throwing. Encode and decode pairs only round-trip with their partner, and
 * some helpers read shared state in Application, Remote and LocalFiles.
 */
package com.galneno.controls.statics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.TextView;

import com.galneno.controls.objects.Encryption;
import com.galneno.controls.objects.Remote;
import gr.cyravio.plus4u.statics.Compatibility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.xml.sax.InputSource;

/**
 * Every field is a static final constant and every method is static, so callers never create an
 * instance and no call depends on an earlier one, apart from the shared state read from
 * Application, Remote and LocalFiles.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "UnusedReturnValue", "FieldCanBeLocal"})
public class Strings {

    // Tag for the Log.e calls in the EncryptString, DecryptString and DecryptAscii failure paths.
    public static final String TAG = "STRINGS";

    public static final String BULLET_SYMBOL = "\u2022";
    public static final String COPYRIGHT_SYMBOL = "\u00A9";
    public static final String TRADEMARK_SYMBOL = "\u2122";
    public static final String ELLIPSIS_SYMBOL = "\u2026";
    public static final String EURO_SYMBOL = "\u20ac";

    // True for null, for whitespace-only text and for the word null in any letter case, because
    // NullToEmpty maps all three to "". "Null" and "   " give true, but " null " gives false,
    // since the word check in NullToEmpty runs before trimming.
    public static boolean isEmptyOrNull(String string) {
        return NullToEmpty(string).equals("");
    }

    // Returns null for null input instead of throwing; otherwise String.trim, which strips leading
    // and trailing characters up to U+0020, control characters included.
    public static String Trim(String text) {
        String result;
        try {
            if (text == null)
                result = null;
            else
                result = text.trim();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    // Replaces each control, format, private-use or unassigned character with '?'. Null input
    // makes replaceAll throw inside the try, and the catch turns that into a null result.
    public static String RemoveNonPrintableCharacters(String text) {
        try {
            text = text.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "?");
        } catch (Exception e) {
            text = null;
        }
        return text;
    }

    // Deletes every carriage return and line feed with no space put in their place, so "a\r\nb"
    // becomes "ab"; null input returns null through the catch.
    public static String RemoveEnters(String stringWithEnters) {
        try {
            stringWithEnters = stringWithEnters.replace("\r", "").replace("\n", "");
        } catch (Exception e) {
            stringWithEnters = null;
        }
        return stringWithEnters;
    }

    // Alias with behaviour identical to NullToEmpty.
    public static String nullToEmpty(String strIn) {
        return NullToEmpty(strIn);
    }

    // The word check runs on the untrimmed input, so "null" and "NULL" become "" while " null " is
    // trimmed to "null" and returned. Every other value comes back trimmed.
    public static String NullToEmpty(String strIn) {
        String strOut;
        if (strIn == null || strIn.equalsIgnoreCase("null"))
            strOut = "";
        else
            strOut = Trim(strIn);
        return strOut;
    }

    // Three cases: null gives "0", the word null in any case gives "" rather than "0", and
    // anything else is trimmed but not checked for being numeric.
    public static String NullToZeroInt(String number) {
        String result;
        if (number == null)
            result = "0";
        else if (number.equalsIgnoreCase("null"))
            result = "";
        else
            result = Trim(number);
        return result;
    }

    // Same three-way split as NullToZeroInt with "0.0" as the null default; the word null still
    // yields "".
    public static String NullToZeroDec(String number) {
        String result;
        if (number == null)
            result = "0.0";
        else if (number.equalsIgnoreCase("null"))
            result = "";
        else
            result = Trim(number);
        return result;
    }

    // Null and whitespace-only input both give null; anything else comes back trimmed. Unlike
    // NullToEmpty, the word null is returned here as text.
    public static String EmptyToNull(String strIn) {
        String strOut;
        if (strIn == null)
            strOut = null;
        else if (Trim(strIn).equals(""))
            strOut = null;
        else
            strOut = Trim(strIn);
        return strOut;
    }

    // Capitalises only the first letter of the whole text.
    public static String CapitalizeFirstLetter(String text) {
        return CapitalizeFirstLetter(text, false);
    }

    // With eachWord false only the very first character is upper-cased and the rest of the text
    // lower-cased: "hELLO wORLD" gives "Hello world". With eachWord true the same happens per
    // space-separated word, giving "Hello World". Null, blank and "null" input are returned
    // unchanged.
    public static String CapitalizeFirstLetter(String text, boolean eachWord) {
        String result;
        if (isEmptyOrNull(text))
            result = text;
        else if (!eachWord)
            result = text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        else {
            StringBuilder sb = new StringBuilder();
            // Splitting on a single space leaves empty words inside runs of spaces; they pass
            // through the length<=1 branch unchanged, so "a  b" is rejoined as "A  B" with its
            // interior spacing kept.
            String[] words = text.split(" ");
            for (String word : words) {
                sb.append((sb.length() > 0) ? " " : "").append((word.length() <= 1) ? word.toUpperCase() : (word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase()));
            }
            result = sb.toString();
        }

        return result;
    }

    // Resolves a string resource through getString and renders it as HTML; a lookup failure yields
    // null, which Html(String) turns into an empty SpannableString.
    @SuppressWarnings("deprecation")
    public static Spanned Html(int stringResourceId) {
        return Html(getString(stringResourceId));
    }

    @SuppressWarnings("deprecation")
    public static Spanned Html(int stringResourceId, boolean convertNewlines) {
        return Html(getString(stringResourceId), convertNewlines);
    }

    @SuppressWarnings("deprecation")
    public static Spanned Html(String text) {
        return Html(text, false);
    }

    // Central renderer used by the other Html overloads, stripTags and RemoveLinkUnderline.
    // Newlines have to be converted before parsing because HTML parsing treats a bare \n as
    // ordinary whitespace. Empty, blank or "null" input gives an empty SpannableString without
    // parsing.
    public static Spanned Html(String text, boolean convertNewlines) {
        Spanned result;

        if (isEmptyOrNull(text))
            result = new SpannableString("");
        else {
            if (convertNewlines)
                text = text.replace("\n", "<br />");

            // The one-argument fromHtml is used below API 24, where the mode flag does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            else
                result = Html.fromHtml(text);

        }

        return result;
    }

    public static String HtmlSafe(String text) {
        return HtmlSafe(text, false);
    }

    // Escapes angle brackets so the text shows literally inside HTML; with encodeQuotes both quote
    // marks become entities too, so a "b" gives a &quot;b&quot;. Other characters pass through
    // unchanged, and null or "null" becomes "".
    public static String HtmlSafe(String text, boolean encodeQuotes) {
        String result = NullToEmpty(text).replace("<", "&lt;").replace(">", "&gt;");
        if (encodeQuotes) {
            result = result.replace("\"", "&quot;").replace("'", "&apos;");
        }
        return result;
    }

    public static String es(String text) {
        return EncryptString(text);
    }

    // Reversible wrapping: the trimmed text is Base64-encoded, placed between the first five and
    // the next five of the first ten upper-cased characters of Application.UUID, and the whole is
    // Base64-encoded again. DecryptString undoes it by dropping five characters from each end.
    // Null text throws at trim and silently returns ""; other failures are logged.
    public static String EncryptString(String text) {
        String encodedString = "";
        try {
            byte[] data = text.trim().getBytes();
            // Base64.DEFAULT appends line breaks, so the inner string carries a trailing newline
            // inside the wrapper and DecryptString restores it before the second decode.
            encodedString = Base64.encodeToString(data, Base64.DEFAULT);

            // Application.UUID needs at least ten characters; if it is shorter or null the
            // exception is caught and the single-encoded Base64 string assigned above is what gets
            // returned.
            String key = Application.UUID.toUpperCase().substring(0, 10);
            key = key.substring(0, 5) + encodedString + key.substring(5, 10);

            encodedString = Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
        } catch (NullPointerException ignored) {
        } catch (Exception ex) {
            Log.e(TAG, "Failed to encrypt string");
        }
        return encodedString;
    }

    public static String ds(String string) {
        return DecryptString(string);
    }

    // Inverse of EncryptString: Base64-decodes, drops the five padding characters at each end,
    // then Base64-decodes what remains. Any failure, such as a decoded string shorter than ten
    // characters, returns "".
    public static String DecryptString(String string) {
        String key, decodedString = "";
        try {
            key = new String(Base64.decode(string, Base64.DEFAULT));
            key = key.substring(5, key.length() - 5);

            decodedString = new String(Base64.decode(key, Base64.DEFAULT));
        } catch (NullPointerException ignored) {
        } catch (Exception ex) {
            Log.e(TAG, "Failed to decrypt string");
        }
        return decodedString;
    }

    public static String ewkas(String text, String password, String salt) {
        return EncryptWithKeyAndSalt(text, password, salt);
    }

    // Hands the text to the Encryption object built from password and salt; the result is null
    // when getDefault yields no object or when encryptOrNull itself gives null.
    public static String EncryptWithKeyAndSalt(String text, String password, String salt) {
        String result = null;
        Encryption encryptionAlgorithm = Encryption.getDefault(password, salt, new byte[16]);
        if (encryptionAlgorithm != null) {
            result = encryptionAlgorithm.encryptOrNull(text);
        }
        return result;
    }

    public static String dwkas(String encrString, String password, String salt) {
        return DecryptWithKeyAndSalt(encrString, password, salt);
    }

    // Mirror of EncryptWithKeyAndSalt, building its Encryption object from the same three kinds of
    // argument; null when getDefault yields none or decryptOrNull returns null.
    public static String DecryptWithKeyAndSalt(String encrString, String password, String salt) {
        String result = null;
        Encryption encryptionAlgorithm = Encryption.getDefault(password, salt, new byte[16]);
        if (encryptionAlgorithm != null) {
            result = encryptionAlgorithm.decryptOrNull(encrString);
        }
        return result;
    }

    public static String ea(String text) {
        return EncryptAscii(text);
    }

    // Scrambles text into letters, digits and punctuation. Each UTF-8 byte plus its position mod
    // 10 is written as a four-character decimal, then common digit pairs are folded into single
    // symbols. For "Hi": 72+0 gives 0072 and 105+1 gives 0106, so "00720106"; 00 becomes A giving
    // "A720106", then 01 becomes . giving "A72.06". Null, blank or "null" input returns "".
    public static String EncryptAscii(String text) {
        String result = "";

        if (isEmptyOrNull(text)) {
            return result;
        }

        try {
            byte[] bytes = text.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Byte values run from -128 to 127 and the offset adds at most 9, so %04d always
                // yields exactly four characters, such as -128 or 0136; DecryptAscii relies on
                // that fixed width to cut the digits back into groups.
                sb.append(String.format("%04d", (bytes[i] + (i % 10))));
            }

            // Each step works on the output of the earlier ones: "00" becomes A first, so "A0"
            // then captures what was "000". DecryptAscii applies the inverse steps in exactly
            // reverse order, so adding, removing or reordering an entry here needs the mirror
            // change there. Negative values start with "-0" or "-1", which become Y or Z.
            String result2 = sb.toString()
                    .replace("00", "A")
                    .replace("A0", "B")
                    .replace("A1", "C")
                    .replace("A2", "D")
                    .replace("C0", "E")
                    .replace("C1", "F")
                    .replace("C2", "G")
                    .replace("C3", "H")
                    .replace("C4", "I")
                    .replace("C5", "J")
                    .replace("C6", "K")
                    .replace("C7", "L")
                    .replace("C8", "M")
                    .replace("C9", "N")
                    .replace("D0", "O")
                    .replace("D1", "P")
                    .replace("D2", "Q")
                    .replace("D3", "R")
                    .replace("D4", "S")
                    .replace("D5", "T")
                    .replace("D6", "U")
                    .replace("D7", "V")
                    .replace("D8", "W")
                    .replace("D9", "X")
                    .replace("-0", "Y")
                    .replace("-1", "Z")
                    .replace("01", ".")
                    .replace("02", ",")
                    .replace("Y4", ":")
                    .replace("Y6", ";");

            result = result2;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return result;
    }

    public static String da(String text) {
        return DecryptAscii(text);
    }

    // Reverses EncryptAscii: the symbols are expanded in reverse order, the digits are read four
    // at a time and each group's position mod 10 is subtracted. Non-negative values become single
    // characters; negative ones are bytes of multi-byte UTF-8 sequences. Any parse failure is
    // logged and yields "".
    public static String DecryptAscii(String text) {
        if (isEmptyOrNull(text)) {
            return "";
        }

        StringBuilder sb2 = new StringBuilder();
        try {
            // Expansions cascade the way EncryptAscii's folds did: X becomes D9, that D later
            // becomes A2 and that A becomes 00, restoring "0029".
            String result = text.replace(";", "Y6")
                    .replace(":", "Y4")
                    .replace(",", "02")
                    .replace(".", "01")
                    .replace("Z", "-1")
                    .replace("Y", "-0")
                    .replace("X", "D9")
                    .replace("W", "D8")
                    .replace("V", "D7")
                    .replace("U", "D6")
                    .replace("T", "D5")
                    .replace("S", "D4")
                    .replace("R", "D3")
                    .replace("Q", "D2")
                    .replace("P", "D1")
                    .replace("O", "D0")
                    .replace("N", "C9")
                    .replace("M", "C8")
                    .replace("L", "C7")
                    .replace("K", "C6")
                    .replace("J", "C5")
                    .replace("I", "C4")
                    .replace("H", "C3")
                    .replace("G", "C2")
                    .replace("F", "C1")
                    .replace("E", "C0")
                    .replace("D", "A2")
                    .replace("C", "A1")
                    .replace("B", "A0")
                    .replace("A", "00");

            // Holds the first negative byte of a pending pair; 0 means nothing is pending.
            int temp = 0;
            for (int i = 0; i < result.length(); i = i + 4) {
                // Every group must be exactly four characters; a length that is not a multiple of
                // four makes substring throw and the whole result becomes "".
                int current = Integer.parseInt(result.substring(i, i + 4)) - ((i / 4) % 10);

                if (current < 0) {
                    // Two consecutive negative values are decoded together as one two-byte UTF-8
                    // character, after which current and temp are both reset to 0 so the next
                    // negative value starts a new pair.
                    if (temp != 0) {
                        sb2.append(new String(new byte[]{(byte) temp, (byte) current}, "UTF-8"));
                        current = 0;
                    }

                    temp = current;
                } else {
                    // Values from 0 upward are cast straight to a char, which matches the original
                    // byte's character only in the ASCII range.
                    sb2.append(Character.toString((char) current));
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            Log.e(TAG, "Failed to decrypt ascii string");
            return "";
        }

        return sb2.toString();
    }

    public static boolean isValidEmail(String email) {
        boolean result = false;
        try {
            email = email.trim();

            String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Pattern p = Pattern.compile(emailRegex);
            Matcher m = p.matcher(email);

            result = m.matches();
        } catch (Exception ignored) {
        }
        return result;
    }

    // After trimming, allows an optional leading + followed by 10 to 13 digits and nothing else,
    // so "+1234567890" passes while spaces or dashes inside fail; null returns false.
    public static boolean isValidPhone(String phone) {
        boolean result = false;
        try {
            phone = phone.trim();
            result = phone.matches("^[+]?[0-9]{10,13}$");
        } catch (Exception ignored) {
        }
        return result;
    }

    // Tries day/month/two-digit-year with slashes, then the same with dashes, both non-lenient so
    // impossible dates such as 31/02/20 are rejected. The result is the epoch milliseconds of
    // midnight in the default time zone, or 0 when neither format parses.
    public static Long ConvertDateToMilliseconds(String date) {
        Long result = 0L;

        try {
            SimpleDateFormat sdfUsShortDate = new SimpleDateFormat("dd/MM/yy", Compatibility.GetLocale());
            sdfUsShortDate.setLenient(false);
            Date d = sdfUsShortDate.parse(date);

            result = d.getTime();
        } catch (Exception ex) {

            try {
                SimpleDateFormat sdfUsShortDate = new SimpleDateFormat("dd-MM-yy", Compatibility.GetLocale());
                sdfUsShortDate.setLenient(false);
                Date d = sdfUsShortDate.parse(date);

                result = d.getTime();
            } catch (Exception ex2) {
            }

        }

        return result;
    }

    // Upper-cases first, so only capital forms need mapping; each toned capital vowel, and each
    // capital vowel preceded by a separate accent mark, is replaced by the plain capital. Null
    // stays null.
    public static String convertToUpperNoTones(String original) {
        String result;

        if (original == null) {
            result = null;
        } else {
            result = original.toUpperCase()
                    .replace("\u0386", "\u0391")
                    .replace("\u00A8\u0391", "\u0391")
                    .replace("\u0385\u0391", "\u0391")
                    .replace("\u0388", "\u0395")
                    .replace("\u00A8\u0395", "\u0395")
                    .replace("\u0385\u0395", "\u0395")
                    .replace("\u0389", "\u0397")
                    .replace("\u00A8\u0397", "\u0397")
                    .replace("\u0385\u0397", "\u0397")
                    .replace("\u038A", "\u0399")
                    .replace("\u00A8\u0399", "\u0399")
                    .replace("\u0385\u0399", "\u0399")
                    .replace("\u038C", "\u039F")
                    .replace("\u00A8\u039F", "\u039F")
                    .replace("\u0385\u039F", "\u039F")
                    .replace("\u038E", "\u03A5")
                    .replace("\u00A8\u03A5", "\u03A5")
                    .replace("\u0385\u03A5", "\u03A5")
                    .replace("\u038F", "\u03A9")
                    .replace("\u00A8\u03A9", "\u03A9")
                    .replace("\u0385\u03A9", "\u03A9")
                    .replace("\u03C2", "\u03A3");

        }

        return result;
    }

    // Reads the whole stream with the platform default charset and appends \n after every line,
    // the last included, so "a\r\nb" becomes "a\nb\n". The stream is left open and read errors
    // propagate to the caller.
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    // With a charset, failures such as an unknown charset name or a malformed % escape return
    // null; with a null charset the UTF-8 path runs, which returns the input unchanged on failure
    // instead.
    public static String DecodeUrl(String text, String characterSet) {
        String result;
        try {
            if (characterSet != null)
                result = URLDecoder.decode(text, characterSet);
            else
                result = DecodeUTF8(text);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    // Buffers the entire stream in memory and returns a new ByteArrayInputStream over those bytes,
    // so the copy can be read on its own; the source is left fully consumed and open. Any read
    // error is logged and gives null.
    public static InputStream CopyInputStream(InputStream is) {
        InputStream result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            result = new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            result = null;
        }

        return result;
    }

    // Removes every digit; null input is logged and gives "".
    public static String RemoveDigits(String text) {
        String result;

        try {
            text = text.replaceAll("[\\d]", "");
            result = text;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            result = "";
        }

        return result;
    }

    // Keeps only digits, so "a1-2 b3" becomes "123"; null input is logged and gives "".
    public static String KeepOnlyDigits(String text) {
        String result;

        try {
            text = text.replaceAll("[^\\d]", "");
            result = text;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            result = "";
        }

        return result;
    }

    // Null input is logged and yields "".
    public static String KeepOnlyNumerics(String text) {
        String result;

        try {
            text = text.replaceAll("[^\\d|,]", "");
            result = text;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            result = "";
        }

        return result;
    }

    // Maps each Greek letter, accented forms included, to a single Latin letter after trimming,
    // e.g. θ to u and ω to v, so the output is as long as the trimmed input. Characters without an
    // entry pass through, and null gives "".
    public static String ConvertGreekToLatin(String text) {
        String result;

        if (text == null) {
            result = "";
        } else {
            result = text.trim().replace("α", "a")
                    .replace("ά", "a")
                    .replace("β", "b")
                    .replace("γ", "g")
                    .replace("δ", "d")
                    .replace("ε", "e")
                    .replace("έ", "e")
                    .replace("ζ", "z")
                    .replace("η", "h")
                    .replace("ή", "h")
                    .replace("θ", "u")
                    .replace("ι", "i")
                    .replace("ί", "i")
                    .replace("ϊ", "i")
                    .replace("ΐ", "i")
                    .replace("κ", "k")
                    .replace("λ", "l")
                    .replace("μ", "m")
                    .replace("ν", "n")
                    .replace("ξ", "j")
                    .replace("ο", "o")
                    .replace("ό", "o")
                    .replace("π", "p")
                    .replace("ρ", "r")
                    .replace("σ", "s")
                    .replace("τ", "t")
                    .replace("υ", "y")
                    .replace("ύ", "y")
                    .replace("ϋ", "y")
                    .replace("ΰ", "y")
                    .replace("φ", "f")
                    .replace("χ", "x")
                    .replace("ψ", "c")
                    .replace("ω", "v")
                    .replace("ώ", "v")
                    .replace("Α", "A")
                    .replace("Ά", "A")
                    .replace("Β", "B")
                    .replace("Γ", "G")
                    .replace("Δ", "D")
                    .replace("Ε", "E")
                    .replace("Έ", "E")
                    .replace("Ζ", "Z")
                    .replace("Η", "H")
                    .replace("Ή", "H")
                    .replace("Θ", "U")
                    .replace("Ι", "I")
                    .replace("Ί", "I")
                    .replace("Ϊ", "I")
                    .replace("Κ", "K")
                    .replace("Λ", "L")
                    .replace("Μ", "M")
                    .replace("Ν", "N")
                    .replace("Ξ", "J")
                    .replace("Ο", "O")
                    .replace("Ό", "O")
                    .replace("Π", "P")
                    .replace("Ρ", "R")
                    .replace("Σ", "S")
                    .replace("Τ", "T")
                    .replace("Υ", "Y")
                    .replace("Ύ", "Y")
                    .replace("Ϋ", "Y")
                    .replace("Φ", "F")
                    .replace("Χ", "X")
                    .replace("Ψ", "C")
                    .replace("Ω", "V")
                    .replace("Ώ", "V");
        }

        return result;
    }

    // Renders the markup and keeps only the plain text, decoding entities on the way: "a &amp;
    // <b>b</b>" becomes "a & b".
    public static String stripTags(String html) {
        try {
            return Html(html).toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Finds the first <tag> and the first </tag> after it and returns the text between. For
    // "<x><a>1</a></x>" and tag "a" the opening index is 3 and the content starts at 3 + 1 + 2 =
    // 6, giving "1". Tags with attributes, such as <a id="1">, are not found and give null, as do
    // null arguments or a missing closing tag.
    public static String GetTagData(String resp, String tag) {
        String result;

        if (resp == null || tag == null) {
            result = null;
        } else {
            int indexOpeningTag = resp.indexOf("<" + tag + ">");

            if (indexOpeningTag < 0) {
                result = null;
            } else {
                int indexClosingTag = resp.indexOf("</" + tag + ">", indexOpeningTag);
                if (indexClosingTag < 0) {
                    result = null;
                } else {
                    result = resp.substring(indexOpeningTag + tag.length() + 2, indexClosingTag);

                    // CDATA markers are removed only when the opening marker is present, so a lone
                    // ]]> in plain content is left alone.
                    String modifiedResult = result.replace("<![CDATA[", "");
                    if (!result.equals(modifiedResult))
                        result = modifiedResult.replace("]]>", "");
                }
            }
        }

        return result;
    }

    // Inflates zlib data held in a String: its UTF-8 bytes plus one trailing zero byte feed an
    // InflaterInputStream, which is read one byte at a time, and the output is decoded with the
    // default charset. Failures are logged and return null; the finally block closes all three
    // streams on success as well.
    public static String unzipString(String string) {
        InputStream inputStream = null;
        InflaterInputStream decompresser = null;
        ByteArrayOutputStream output = null;

        try {
            byte[] bytes = string.getBytes("UTF-8");
            byte[] newArray = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, newArray, 0, bytes.length);
            newArray[bytes.length] = 0;

            inputStream = new ByteArrayInputStream(newArray);

            decompresser = new InflaterInputStream(inputStream);
            output = new ByteArrayOutputStream(512);

            int n;
            while ((n = decompresser.read()) != -1) {
                output.write((byte) n);
            }

            return output.toString();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }

            try {
                if (decompresser != null)
                    decompresser.close();
            } catch (Exception ignored) {
            }

            try {
                if (output != null)
                    output.close();
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    // Compresses by a round trip through the cache directory: the text is written to one temp
    // file, zipped as a single entry named by that file's path into a second temp file, and the
    // zip is read back with LocalFiles.ReadFileContents. Both temp files are deleted in finally
    // whatever the outcome, and failures return null.
    public static String compressString(String str) {
        // LocalFiles.CacheDirectory is joined by plain string concatenation, so it needs a
        // trailing separator for the temp files to land inside that directory.
        File originalFile = new File(LocalFiles.CacheDirectory + "compressString_in_" + System.currentTimeMillis());
        File compressedFile = new File(LocalFiles.CacheDirectory + "compressString_out_" + System.currentTimeMillis());
        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipOutputStream zout = null;

        try {
            LocalFiles.WriteStringToFile(originalFile, str);

            fis = new FileInputStream(originalFile);
            fos = new FileOutputStream(compressedFile);
            zout = new ZipOutputStream(fos);

            zout.putNextEntry(new ZipEntry(originalFile.toString()));
            byte[] buffer = new byte[1024];
            int i;
            while ((i = fis.read(buffer)) > 0) {
                zout.write(buffer, 0, i);
            }
            // The zip stream is closed before its file is read back, which writes the archive's
            // trailing data; reading before the close would see an incomplete archive.
            fis.close();
            zout.close();
            fos.close();

            return LocalFiles.ReadFileContents(compressedFile);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }

            if (zout != null) {
                try {
                    zout.close();
                } catch (Exception ignore) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }

        } finally {
            if (originalFile.exists())
                originalFile.delete();

            if (compressedFile.exists())
                compressedFile.delete();
        }

        return null;
    }

    // Right-aligns the number in a space-padded field of that width: (42, 5) gives "   42".
    // Numbers wider than the field are printed in full.
    public static String formatNumberWithLeadingSpaces(int number, int totalNumberOfDigits) {
        return String.format("%1$" + totalNumberOfDigits + "s", number);
    }

    // Zero-pads to the width, with the sign counting toward it: (42, 5) gives "00042" and (-42, 5)
    // gives "-0042".
    public static String formatNumberWithLeadingZeros(int number, int totalNumberOfDigits) {
        return String.format("%0" + totalNumberOfDigits + "d", number);
    }

    // Rounds to that many decimals in the default locale, so (3.14159, 2) gives 3.14 in an English
    // locale but 3,14 where the locale uses a decimal comma.
    public static String formatDoubleDecimalPlaces(double number, int totalNumberOfDecimalPlaces) {
        return String.format("%." + totalNumberOfDecimalPlaces + "f", number);

    }

    public static String addSlashes(String s) {
        s = s.replaceAll("'", "'");
        s = s.replaceAll("\"", "\\\"");
        return s;
    }

    // Deletes every single and double quote; null input throws.
    public static String stripQuotes(String text) {
        return text.replaceAll("'", "").replaceAll("\"", "");
    }

    // Wraps a value in # markers when it has none and collapses doubled markers otherwise: "a,b"
    // becomes "#a,b#" and "#a##b#" becomes "#a#b#". Null or blank gives null, and text that
    // already holds a # anywhere gets no outer markers added.
    public static String normalizeSharpString(String commaSeparatedString) {
        String result;
        if ((commaSeparatedString == null) || (commaSeparatedString.trim().length() == 0))
            result = null;
        else if (!commaSeparatedString.contains("#"))
            result = "#" + commaSeparatedString + "#";
        else
            result = commaSeparatedString.replace("##", "#");
        return result;
    }

    // Drops zero-length entries by joining the rest with a marker string and splitting again,
    // keeping order: {"a", "", "b"} gives {"a", "b"}. Whitespace-only entries count as non-empty.
    // When every entry is empty the result is a one-element array holding "", since splitting an
    // empty string returns that; a null entry throws.
    public static String[] ArrayRemoveEmptyElements(String[] elements) {
        String[] result;
        if (elements == null)
            result = null;
        else {
            StringBuilder sb = new StringBuilder();
            String delimiter = "#DeLiMiTeR#";
            for (int i = 0; i < elements.length; i++)
                if (elements[i].length() > 0)
                    sb.append((sb.length() > 0) ? delimiter : "").append(elements[i]);
            result = sb.toString().split(delimiter);
        }
        return result;
    }

    // Renders the HTML, then lays an UnderlineSpan that switches underlining off over the range of
    // each URLSpan, so links keep their URLSpan but are drawn without an underline. Any failure
    // falls back to an empty Spannable.
    public static Spannable RemoveLinkUnderline(String html) {
        try {
            Spannable s = (Spannable) Html(html);
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            }
            return s;
        } catch (Exception e) {
            return (Spannable) Html("");
        }
    }

    public static String encodeFullUrl(String url) {

        try {
            String result = URLEncoder.encode(url, "utf-8");

            result = result.replace("%3A", ":");
            result = result.replace("%2F", "/");
            result = result.replace("%3F", "?");
            result = result.replace("%26", "&");

            return result;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return url;
    }

    public static String encodeUrlSegments(String url) {

        StringBuilder sb = new StringBuilder(url);

        try {
            // The ? becomes a marker of letters and hyphens, which URLEncoder leaves untouched, so
            // it can be swapped back after encoding; encoding ? itself would give %3F.
            url = url.replace("?", "-PARAMS-DIVIDER-");

            sb = new StringBuilder(url.substring(0, url.indexOf(":") + 1));

            String[] urlParts = url.substring(url.indexOf(":") + 1).split("/");

            for (int i = 0; i < urlParts.length; i++) {
                sb.append((i > 0) ? "/" : "")
                        .append(URLEncoder.encode(urlParts[i], "utf-8"));
            }

            sb = new StringBuilder(sb.toString().replace("-PARAMS-DIVIDER-", "?"));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return sb.toString();
    }

    public static String KeepOnlyDigitsAndPoints(String text) {
        // "€1.234,56" keeps "1.234,56", commas become points giving "1.234.56", and each point
        // with a later point after it is dropped, leaving "1234.56". Null input is caught and
        // returned as null.
        try {
            // Only the last separator is the decimal point; earlier ones group thousands.
            text = text.replaceAll("[^\\d|\\,|\\.]", "").replace(",", ".").replaceAll("\\.(?=.*\\.)", "");
            return text;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return text;
        }
    }

    // Parses the filtered text as a double and truncates toward zero, so "12,9 kg" gives 12. A
    // minus sign is filtered out with the other symbols. Empty or unparseable text is logged and
    // gives 0.
    public static int StringToInt(String number) {
        try {
            return (int) Double.parseDouble(KeepOnlyDigitsAndPoints(number));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return 0;
        }
    }

    // BigDecimal is used instead of double so large integers keep every digit before longValue
    // drops the fraction; failures are logged and give 0.
    public static long StringToLong(String number) {
        try {
            return new java.math.BigDecimal(KeepOnlyDigitsAndPoints(number)).longValue();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return 0;
        }
    }

    // Float parse of the same filtered text; failures are logged and give 0.
    public static float StringToFloat(String number) {
        try {
            return Float.parseFloat(KeepOnlyDigitsAndPoints(number));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return 0;
        }
    }

    // Encodes the text's characters as ISO-8859-7 bytes and decodes those bytes as UTF-8. On
    // failure the input comes back unchanged.
    public static String ConvertIso8859(String text) {
        try {
            return new String(text.getBytes("ISO-8859-7"), "UTF-8");
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return text;
        }
    }

    // Encodes the text with fromCharSet and decodes the bytes with toCharSet; an unknown charset
    // name or null text is logged and returns the input.
    public static String ConvertToCodepage(String text, String fromCharSet, String toCharSet) {
        try {
            return new String(text.getBytes(fromCharSet), toCharSet);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return text;
        }
    }

    // Form-style URL encoding in UTF-8, with space becoming +; the input is returned on failure.
    public static String EncodeUTF8(String text) {
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return text;
        }
    }

    // Inverse of EncodeUTF8; a malformed % escape is logged and the input is returned unchanged.
    public static String DecodeUTF8(String text) {
        try {
            return URLDecoder.decode(text, "utf-8");
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return text;
        }
    }

    // The result lies from min inclusive to max exclusive: (1, 4) returns 1, 2 or 3. max must
    // exceed min, otherwise nextInt throws IllegalArgumentException.
    public static int RandomInt(int min, int max) {
        return new Random().nextInt(max - min) + min;
    }

    public static int GetTextSize(String text) {
        return GetTextSize(null, text);
    }

    // Measures the pixel width of the text's bounding box using the TextView's typeface. Only the
    // typeface is copied into the Paint, whose text size stays at its default. Empty input or any
    // failure gives 0.
    public static int GetTextSize(TextView textView, String text) {
        int result;
        if (isEmptyOrNull(text)) {
            result = 0;
        } else {
            try {
                Paint paint = new Paint();
                Rect bounds = new Rect();

                // A new TextView on Application.context supplies the default typeface when no view
                // is given.
                if (textView == null)
                    textView = new TextView(Application.context);

                Typeface typeface = textView.getTypeface();
                paint.setTypeface(typeface);
                paint.getTextBounds(text, 0, text.length(), bounds);
                result = bounds.width();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                result = 0;
            }
        }
        return result;
    }

    // Wraps the XML text in a StringReader so a SAX parser can read it from an InputSource;
    // failures are logged and give null.
    public static InputSource StringToInputSource(String xmlData) {
        try {
            StringReader stringReader = new StringReader(xmlData);

            return new InputSource(stringReader);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }

    // Escapes only < and >; null, blank or "null" text is returned as given rather than as "".
    public static String ReplaceTagsWithEntities(String text) {
        return isEmptyOrNull(text) ? text : text.replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String Get(int resourceId) {
        return getString(resourceId);
    }

    public static String get(int resourceId) {
        return getString(resourceId);
    }

    // Looks up a string resource through Application.context; an unknown id or a null context is
    // caught and gives null instead of throwing.
    public static String getString(int resourceId) {

        try {
            return Application.context.getString(resourceId);
        } catch (Exception ignore) {
        }

        return null;

    }

    // Sums the character codes, so "AB" gives 65 + 66 = 131 and any reordering of the same
    // characters gives the same value. Empty, blank or "null" text gives 0, while whitespace
    // inside the text is summed too.
    public static int StringToIntByAscii(String str) {
        int result;

        if (isEmptyOrNull(str)) {
            result = 0;
        } else {
            result = 0;

            for (int i = 0; i < str.length(); i++) {
                result += (str.charAt(i));
            }
        }

        return result;
    }

    // Same sum as StringToIntByAscii but accumulated in a long, which holds far larger totals
    // before overflowing.
    public static long StringToLongByAscii(String str) {
        long result;

        if (isEmptyOrNull(str)) {
            result = 0L;
        } else {
            result = 0L;

            for (int i = 0; i < str.length(); i++) {
                result += (long) (str.charAt(i));
            }
        }

        return result;
    }

    public static String GetDomainFromUrl(String urlAsString) {
        try {
            return new URL(urlAsString).getHost();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return "";
        }
    }

    // Lower-case hex MD5 of the text's bytes in the default charset; each byte is padded to two
    // digits, so 0x0a appears as "0a" and a successful result is 32 characters. Failures, null
    // input included, are logged and give "".
    public static String MD5(String string) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());

            byte[] byteData = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                StringBuilder sb2 = new StringBuilder(Integer.toHexString(aByteData & 0xff));
                while (sb2.length() < 2)
                    sb2.insert(0, "0");
                sb.append(sb2);
            }

            result = sb.toString();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return result;
    }

    // Appends the piece repetitions times; zero or a negative count gives "".
    public static String RepeatString(String oneStringCharacter, int repetitions) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= repetitions; i++)
            sb.append(oneStringCharacter);
        return sb.toString();
    }

    // Reflection-based dump of the object's fields through Apache Commons ToStringBuilder; null
    // gives the text "Null".
    public static String Raw(Object object) {
        String result;

        if (object == null)
            result = "Null";
        else
            result = ToStringBuilder.reflectionToString(object);
        return result;
    }

    // One line per element with a newline after the last one too; null or "null" elements print as
    // empty lines and a null array gives "Null". PrintList does the same for a List.
    public static String PrintArray(String[] array) {
        String result;

        if (array == null)
            result = "Null";
        else {
            StringBuilder sb = new StringBuilder();
            for (String item : array)
                sb.append(NullToEmpty(item)).append("\n");
            result = sb.toString();
        }

        return result;
    }

    public static String PrintList(List<String> list) {
        String result;

        if (list == null)
            result = "Null";
        else {
            StringBuilder sb = new StringBuilder();
            for (String item : list)
                sb.append(NullToEmpty(item)).append("\n");
            result = sb.toString();
        }

        return result;
    }

    // Parses a=1&b=2 into a Bundle of strings. A parameter without = gets "", a repeated name
    // keeps its last value, and with urlDecode the one-argument URLDecoder.decode uses the
    // platform default charset. An exception stops parsing but keeps the entries already added.
    public static Bundle UrlParamsToBundle(String urlParams, boolean urlDecode) {
        Bundle bundle = new Bundle();

        if (isEmptyOrNull(urlParams)) {
            return bundle;
        }

        try {
            String[] params = urlParams.split("&");

            for (String param : params) {
                String[] pair = param.split("=");

                String value = pair.length > 1 ? (urlDecode ? URLDecoder.decode(pair[1]) : pair[1]) : "";

                bundle.putString(pair[0], value);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return bundle;
    }

    // Joins each key and the toString of its value as key=value with &, in the Bundle's key-set
    // order, so a stored number or boolean appears as its text. With urlEncode values go through
    // the one-argument URLEncoder.encode, which uses the platform default charset.
    public static String BundleToUrlParams(Bundle bundle, boolean urlEncode) {
        StringBuilder bundleString = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    bundleString.append((bundleString.length() > 0) ? "&" : "")
                            .append(key).append("=")
                            .append(NullToEmpty((urlEncode ? URLEncoder.encode(bundle.get(key).toString()) : bundle.get(key).toString())));
                } catch (Exception e) {

                }
            }
        }
        return bundleString.toString();
    }

    public static String ToString(Bundle bundle) {
        return BundleToString(bundle, "\n");
    }

    public static String ToString(Bundle bundle, String breakLine) {
        return BundleToString(bundle, breakLine);
    }

    public static String BundleToString(Bundle bundle) {
        return BundleToString(bundle, "\n");
    }

    // Lists key=value pairs separated by breakLine, printing null values as NULL; a null bundle
    // gives "". The ToString overloads and the one-argument form use \n.
    public static String BundleToString(Bundle bundle, String breakLine) {
        StringBuilder bundleString = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    bundleString.append((bundleString.length() > 0) ? breakLine : "").append(key).append("=").append((bundle.get(key) == null ? "NULL" : bundle.get(key).toString()));
                } catch (Exception e) {
                }
            }

        }

        return bundleString.toString();
    }

    // Same parsing as UrlParamsToBundle into a HashMap, except that pairs whose name is empty,
    // blank or "null" are skipped: "=1&a=2" gives {a=2}.
    public static Map<String, String> UrlParamsToMap(String urlParams, boolean urlDecode) {
        Map<String, String> map = new HashMap<>();

        if (isEmptyOrNull(urlParams)) {
            return map;
        }

        try {
            String[] params = urlParams.split("&");

            for (String param : params) {
                String[] pair = param.split("=");

                if (isEmptyOrNull(pair[0])) {
                } else {
                    String value = pair.length > 1 ? (urlDecode ? URLDecoder.decode(pair[1]) : pair[1]) : "";

                    map.put(pair[0], value);
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return map;
    }

    // Builds a=1&b=2 from the map, optionally form-encoding values. It iterates over a HashMap
    // copy, so pair order follows hashing rather than the caller's map, even for a LinkedHashMap
    // or TreeMap; a null map gives "".
    public static String MapToUrlParams(Map<String, String> map, boolean urlEncode) {
        StringBuilder mapString = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : new HashMap<>(map).entrySet()) {
                try {
                    mapString.append((mapString.length() > 0) ? "&" : "")
                            .append(entry.getKey()).append("=")
                            .append(NullToEmpty((urlEncode ? URLEncoder.encode(entry.getValue()) : entry.getValue())));
                } catch (Exception e) { }
            }
        }
        return mapString.toString();
    }

    public static String ToString(Map<String, String> map) {
        return MapToString(map, "\n");
    }

    public static String ToString(Map<String, String> map, String breakLine) {
        return MapToString(map, breakLine);
    }

    public static String MapToString(Map<String, String> map) {
        return MapToString(map, "\n");
    }

    // Lists pairs separated by breakLine without encoding, printing null values as NULL; it also
    // walks a HashMap copy, so order follows hashing. The ToString overloads and the one-argument
    // form use \n.
    public static String MapToString(Map<String, String> map, String breakLine) {
        StringBuilder mapString = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : new HashMap<>(map).entrySet()) {
                try {
                    mapString.append((mapString.length() > 0) ? breakLine : "").append(entry.getKey()).append("=").append((entry.getValue() == null ? "NULL" : entry.getValue()));
                } catch (Exception e) { }
            }

        }

        return mapString.toString();
    }

    // UTF-8 counterpart of convertStreamToString that closes the stream itself. A read error is
    // logged and the lines read so far are returned; every line, the last included, ends with \n.
    public static String ReadStream(InputStream stream) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

        } catch (IOException ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return sb.toString();
    }

    // Null-safe substring test; an empty what matches any non-null source.
    public static boolean Contains(String what, String source) {
        return ((source != null && what != null) && (source.contains(what)));
    }

    // True when source contains at least one entry of whatArray, stopping at the first hit; an
    // empty-string entry matches every source.
    public static boolean Contains(String[] whatArray, String source) {
        boolean result = false;

        if (source != null && whatArray != null && whatArray.length != 0) {
            for (String anArray : whatArray) {
                if (source.contains(anArray)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // True when any element of sourceArray contains what, checked in array order.
    public static boolean Contains(String what, String[] sourceArray) {
        boolean result = false;

        if (sourceArray != null && what != null && sourceArray.length != 0) {
            for (String anArray : sourceArray) {
                if (anArray.contains(what)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // True when some element of sourceArray contains some entry of whatArray; the flag check after
    // the inner loop ends the outer loop at the first match.
    public static boolean Contains(String[] whatArray, String[] sourceArray) {
        boolean result = false;

        if (sourceArray != null && whatArray != null && sourceArray.length != 0) {
            for (String aWhatArray : whatArray) {
                for (String anArray : sourceArray) {
                    if (anArray.contains(aWhatArray)) {
                        result = true;
                        break;
                    }
                }
                if (result)
                    break;
            }
        }

        return result;
    }

    // Converts the list to an array and reuses the array overload; an empty list gives false.
    public static boolean Contains(List<String> whatList, String source) {
        return source != null && whatList != null && whatList.size() != 0 && Contains(whatList.toArray(new String[whatList.size()]), source);
    }

    public static boolean CopyToClipboard(String text) {
        return CopyToClipboard(text, null);
    }

    // Puts the text on the system clipboard as plain text, labelled "Label" when no label is
    // given. Blank text is refused with false, and a missing clipboard service or context is
    // logged and also gives false.
    public static boolean CopyToClipboard(String text, String label) {
        if (isEmptyOrNull(text))
            return false;

        try {
            ClipboardManager clipboard = (ClipboardManager) Application.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(isEmptyOrNull(label) ? "Label" : label, text);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }

    public static String EmptyString(int length) {
        return EmptyString(length, " ");
    }

    // Repeats the given string length times; with the one-argument form this is a run of spaces,
    // so EmptyString(3) is three spaces.
    public static String EmptyString(int length, String repeat) {
        if (length <= 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= length; i++)
                sb.append(repeat);
            return sb.toString();
        }
    }

    // Fits text into a maxLength-wide field: longer text is cut, then padded on the left for
    // Gravity.RIGHT, on both sides for Gravity.CENTER and on the right for any other value. CENTER
    // halves the padding with integer division, so "abc" in 8 gets 5 / 2 = 2 spaces per side and
    // is 7 characters long. Blank text gives maxLength spaces; maxLength 0 or less gives "".
    public static String FormatString(String text, int maxLength, int justify) {
        String result;

        if (maxLength <= 0)
            result = "";
        else {
            String emptyStringAnsi = EmptyString(maxLength);
            if (isEmptyOrNull(text))
                result = emptyStringAnsi;
            else {
                if (text.length() > maxLength)
                    text = text.substring(0, maxLength);

                if (justify == Gravity.RIGHT)
                    text = EmptyString(maxLength - text.length()) + text;
                else if (justify == Gravity.CENTER)
                    text = EmptyString((maxLength - text.length()) / 2) + text + EmptyString((maxLength - text.length()) / 2);
                else
                    text = text + EmptyString(maxLength - text.length());

                result = text;
            }
        }

        return result;
    }

    // Inserts a space after each , . ! ? ; or : that is not the last character, using a zero-width
    // match right after the mark: "a,b." becomes "a, b.". Null input is caught and returned as
    // null.
    public static String AddSpaceAfterMarks(String text) {
        try {
            text = text.replaceAll("(?<=[,.!?;:])(?!$)", " ");
        } catch (Exception ignored) {
        }

        return text;
    }

    // Heuristic check: true for text holding <br> or <p>, or holding <, > and a closing </
    // anywhere; "<b>" alone gives false.
    public static boolean isHtml(String text) {
        return !isEmptyOrNull(text) && (text.contains("<br>") || text.contains("<p>") || (text.contains("<") && text.contains(">") && text.contains("</")));
    }

    // Requires the whole text to match Android's Patterns.WEB_URL; blank or "null" input gives
    // false.
    public static boolean isValidUrl(String url) {
        return !isEmptyOrNull(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    // Replaces each of / \ ~ > < : with _, so "a/b:c" gives "a_b_c"; null or "null" becomes "".
    public static String EscapeForFileSystem(String text) {
        text = NullToEmpty(text);

        return text.replace("/", "_")
                .replace("\\", "_")
                .replace("~", "_")
                .replace(">", "_")
                .replace("<", "_")
                .replace(":", "_");
    }

    // Semicolons are deleted outright while the other listed symbols become spaces, so "a;b~c"
    // gives "ab c". Each two-character escape in the chain is a surrogate pair, so one
    // supplementary character is replaced as a whole. The text is trimmed before the collapse loop
    // below.
    public static String ReplaceInvalidSymbols(String text) {
        text = NullToEmpty(text);

        text = text.replace(";", "")
                .replace("~", " ")
                .replace("`", " ")
                .replace("|", " ")
                .replace("\u2022", " ")
                .replace("\u221A", " ")
                .replace("\u00F7", " ")
                .replace("\u00D7", " ")
                .replace("\u00B6", " ")
                .replace("\u00A3", " ")
                .replace("\u00A2", " ")
                .replace("\u20AC", " ")
                .replace("\u00A5", " ")
                .replace("^", " ")
                .replace("\u00B0", " ")
                .replace("\u00B1", " ")
                .replace("\u2264", " ")
                .replace("\u2265", " ")
                .replace("\u2260", " ")
                .replace("\u00A9", " ")
                .replace("\u00AE", " ")
                .replace("\u2122", " ")
                .replace("\u2713", " ")
                .replace("\uFFFD", " ")
                .replace("\uD83D\uDE00", " ")
                .replace("\uD83D\uDE01", " ")
                .replace("\uD83D\uDE02", " ")
                .replace("\uD83E\uDD23", " ")
                .replace("\uD83D\uDE03", " ")
                .replace("\uD83D\uDE04", " ")
                .replace("\uD83D\uDE05", " ")
                .replace("\uD83D\uDE18", " ")
                .replace("\uD83D\uDE0D", " ")
                .replace("\uD83D\uDE0E", " ")
                .replace("\uD83D\uDE0B", " ")
                .replace("\uD83D\uDE0A", " ")
                .replace("\uD83D\uDE09", " ")
                .replace("\uD83D\uDE06", " ")
                .replace("\uD83D\uDE17", " ")
                .replace("\uD83D\uDE19", " ")
                .replace("\uD83D\uDE1A", " ")
                .replace("\u263A", " ")
                .replace("\uD83D\uDE42", " ")
                .replace("\uD83E\uDD17", " ")
                .replace("\uD83E\uDD14", " ")
                .replace("\uD83D\uDE10", " ")
                .replace("\uD83D\uDE11", " ")
                .replace("\uD83D\uDE36", " ")
                .replace("\uD83D\uDE44", " ")
                .replace("\uD83D\uDE0F", " ")
                .replace("\uD83D\uDE23", " ")
                .replace("\uD83D\uDE25", " ")
                .replace("\uD83D\uDE2E", " ")
                .replace("\uD83E\uDD10", " ")
                .replace("\uD83D\uDE2F", " ")
                .replace("\uD83D\uDE2A", " ")
                .replace("\uD83D\uDE2B", " ")
                .replace("\uD83D\uDE34", " ")
                .replace("\uD83D\uDE0C", " ")
                .replace("\uD83D\uDE1B", " ")
                .replace("\uD83D\uDE1C", " ")
                .replace("\uD83D\uDE1D", " ")
                .replace("\uD83E\uDD24", " ")
                .replace("\uD83D\uDE12", " ")
                .replace("\uD83D\uDE13", " ")
                .replace("\uD83D\uDE14", " ")
                .replace("\uD83D\uDE15", " ")
                .replace("\uD83D\uDE43", " ")
                .replace("\uD83E\uDD11", " ")
                .replace("\uD83D\uDE32", " ")
                .replace("\u2639", " ")
                .replace("\uD83D\uDE41", " ")
                .replace("\uD83D\uDE16", " ")
                .replace("\uD83D\uDE1E", " ")
                .replace("\uD83D\uDE1F", " ")
                .replace("\uD83D\uDE24", " ")
                .replace("\uD83D\uDE22", " ")
                .replace("\uD83D\uDE2D", " ")
                .replace("\uD83D\uDE26", " ")
                .trim();

        // Collapse runs of spaces left by the replacements
        while (text.contains("  ")) {
            text = text.replace("  ", " ");
        }

        return text;
    }

    // Single-name wrapper; a blank url or name returns the url untouched.
    public static String RemoveParamFromUrl(String url, String param) {
        if (Strings.isEmptyOrNull(url) || Strings.isEmptyOrNull(param)) {
            return url;
        }

        return RemoveParamsFromUrl(url, new String[]{param});
    }

    public static String RemoveParamsFromUrl(String url, String[] paramNamesToIgnore) {
        if (Strings.isEmptyOrNull(url) || paramNamesToIgnore == null || paramNamesToIgnore.length <= 0) {
            return url;
        }

        String[] urlParts = url.split("\\?");
        if (urlParts.length <= 1) {
            return url;
        }

        List<String> paramsToIgnore = Arrays.asList(paramNamesToIgnore);

        StringBuilder params = new StringBuilder();

        String[] paramsSplit = urlParts[1].split("&");
        for (String param : paramsSplit) {
            String[] paramSplit = param.split("=");
            if (!paramsToIgnore.contains(paramSplit[0])) {
                params.append((params.length() > 0) ? "&" : "?");
                params.append(paramSplit[0])
                        .append((paramSplit.length > 1) ? "=" + paramSplit[1] : "");
            }
        }

        return urlParts[0] + params.toString();
    }

    public static boolean isEqual(String string1, String string2) {
        return IsEqual(string1, string2);
    }

    public static boolean isEqual(String string1, String string2, boolean ignoreCase) {
        return IsEqual(string1, string2, ignoreCase);
    }

    public static boolean IsEqual(String string1, String string2) {
        return IsEqual(string1, string2, false);
    }

    // Null, blank and "null" count as one empty value, so two of them are equal and one of them
    // never equals real text. Otherwise string1 is trimmed by NullToEmpty and compared with
    // string2 as given.
    public static boolean IsEqual(String string1, String string2, boolean ignoreCase) {
        boolean result;

        if (isEmptyOrNull(string1) && isEmptyOrNull(string2)) {
            result = true;
        } else if (isEmptyOrNull(string1) || isEmptyOrNull(string2)) {
            result = false;
        } else {
            if (ignoreCase) {
                result = NullToEmpty(string1).equalsIgnoreCase(string2);
            } else {
                result = NullToEmpty(string1).equals(string2);
            }
        }

        return result;
    }

    public static boolean IsEqual(String string1, String[] stringArray2) {
        return IsEqual(string1, stringArray2, false);
    }

    // True when string1 equals any element under the same empty rules: an empty string1 matches an
    // empty element, and also matches when the array itself is null or empty. InArray and inArray
    // delegate here.
    public static boolean IsEqual(String string1, String[] stringArray2, boolean ignoreCase) {
        boolean result = false;

        if (isEmptyOrNull(string1) && (stringArray2 == null || stringArray2.length == 0)) {
            result = true;
        } else if (stringArray2 != null) {
            for (String arrString2 : stringArray2) {
                if (IsEqual(string1, arrString2, ignoreCase)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean inArray(String string1, String[] stringArray2) {
        return InArray(string1, stringArray2, false);
    }

    public static boolean inArray(String string1, String[] stringArray2, boolean ignoreCase) {
        return InArray(string1, stringArray2, ignoreCase);
    }

    public static boolean InArray(String string1, String[] stringArray2) {
        return InArray(string1, stringArray2, false);
    }

    public static boolean InArray(String string1, String[] stringArray2, boolean ignoreCase) {
        return IsEqual(string1, stringArray2, ignoreCase);
    }

    public static int compare(String string1, String string2) {
        return Compare(string1, string2);
    }

    // Null-safe lexicographic comparison; null and "null" sort as "", and both arguments are
    // trimmed first.
    public static int Compare(String string1, String string2) {
        return NullToEmpty(string1).compareTo(NullToEmpty(string2));
    }

    public static String repeat(String str, int times) {
        return Repeat(str, times);
    }

    // Formats a run of times zeros and swaps each 0 for str: Repeat("ab", 3) formats "000" and
    // gives "ababab". times 0 or less gives "".
    public static String Repeat(String str, int times) {
        String result;

        if (times <= 0) {
            result = "";
        } else {
            result = String.format("%0" + times + "d", 0).replace("0", str);
        }

        return result;
    }

    public static String Replace(String search, String replacement, String subject) {
        return replace(search, replacement, subject);
    }

    // Literal, non-regex replacement of every occurrence; a null subject throws.
    public static String replace(String search, String replacement, String subject) {
        return subject.replace(search, replacement);
    }

    public static String Replace(String[] searchList, String replacement, String subject) {
        return replace(searchList, replacement, subject);
    }

    // Applies each search term in order to the running result, so text produced by one term can be
    // matched by a later one: on "ax" the terms {"a", "bx"} with "b" give "bx" and then "b".
    public static String replace(String[] searchList, String replacement, String subject) {
        if (searchList.length > 0) {
            for (String searchItem : searchList) {
                subject = replace(searchItem, replacement, subject);
            }
        }

        return subject;
    }

    public static String Replace(String[] searchList, String[] replacementList, String subject) {
        return replace(searchList, replacementList, subject);
    }

    // Pairs search and replacement terms by index and applies them in order; when the arrays
    // differ in length, or searchList is empty, the subject is returned unchanged.
    public static String replace(String[] searchList, String[] replacementList, String subject) {
        if (searchList.length > 0 && searchList.length == replacementList.length) {
            for (int i = 0; i < searchList.length; i++) {
                subject = replace(searchList[i], replacementList[i], subject);
            }
        }

        return subject;
    }

    // UTF-8 bytes of the text as a stream; null text returns null without logging.
    public static InputStream StringToInputStream(String text) {
        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        return inputStream;
    }

    // Same link-underline removal as RemoveLinkUnderline, but it calls the one-argument fromHtml
    // directly and returns null, not an empty Spannable, for blank input and on failure.
    public static Spannable HtmlNoUnderline(String html) {
        try {
            if (isEmptyOrNull(html)) {
                return null;
            }

            Spannable s = (Spannable) Html.fromHtml(html);
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            }
            return s;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }

    public static String encodeUrl(String text) {
        return Strings.EncodeUrl(text, "utf-8");
    }

    public static String EncodeUrl(String text) {
        return Strings.EncodeUrl(text, "utf-8");
    }

    public static String encodeUrl(String text, String characterSet) {
        return Strings.EncodeUrl(text, characterSet);
    }

    // Form-style URL encoding in the given charset; unlike EncodeUTF8 it returns null on failure,
    // such as an unknown charset name.
    public static String EncodeUrl(String text, String characterSet) {
        try {
            return URLEncoder.encode(text, characterSet);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return null;
    }

    public static String removeUTFCharacters(String data) {
        return RemoveUTFCharacters(data);
    }

    public static String RemoveUTFCharacters(String text) {
        if (isEmptyOrNull(text)) {
            return text;
        }

        try {
            Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
            Matcher m = p.matcher(text);
            StringBuffer buf = new StringBuffer(text.length());
            while (m.find()) {
                String ch = "" + String.valueOf((char) Integer.parseInt(m.group(1), 16));
                m.appendReplacement(buf, Matcher.quoteReplacement(ch));
            }
            m.appendTail(buf);

            return buf.toString();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return text;
    }

    public static String BytesToKBytes(long bytes) {
        return BytesToKBytes(bytes, 2, true);
    }

    public static String BytesToKBytes(long bytes, boolean addSuffix) {
        return BytesToKBytes(bytes, 2, addSuffix);
    }

    public static String BytesToKBytes(long bytes, int decimalPlaces) {
        return BytesToKBytes(bytes, decimalPlaces, true);
    }

    // Divides by 1024 as a float and formats with the given number of decimals: 1536 bytes gives
    // 1.50Kb.
    public static String BytesToKBytes(long bytes, int decimalPlaces, boolean addSuffix) {
        float kbytes = (1.0f * bytes / 1024);
        return (formatDoubleDecimalPlaces(kbytes, decimalPlaces) + (addSuffix ? "Kb" : ""));
    }

    public static String BytesToMBytes(long bytes) {
        return BytesToMBytes(bytes, 2, true);
    }

    public static String BytesToMBytes(long bytes, boolean addSuffix) {
        return BytesToMBytes(bytes, 2, addSuffix);
    }

    public static String BytesToMBytes(long bytes, int decimalPlaces) {
        return BytesToMBytes(bytes, decimalPlaces, true);
    }

    // Uses 1024 * 1024 = 1048576 bytes per unit, so 5000000 bytes gives 4.77Mb.
    public static String BytesToMBytes(long bytes, int decimalPlaces, boolean addSuffix) {
        float mbytes = (1.0f * bytes / (1024 * 1024));
        return (formatDoubleDecimalPlaces(mbytes, decimalPlaces) + (addSuffix ? "Mb" : ""));
    }

    public static String BytesToGBytes(long bytes) {
        return BytesToGBytes(bytes, 2, true);
    }

    public static String BytesToGBytes(long bytes, boolean addSuffix) {
        return BytesToGBytes(bytes, 2, addSuffix);
    }

    public static String BytesToGBytes(long bytes, int decimalPlaces) {
        return BytesToGBytes(bytes, decimalPlaces, true);
    }

    // 1024 * 1024 * 1024 = 1073741824 still fits in an int, so the divisor does not overflow;
    // 3221225472 bytes gives 3.00Gb.
    public static String BytesToGBytes(long bytes, int decimalPlaces, boolean addSuffix) {
        float gbytes = (1.0f * bytes / (1024 * 1024 * 1024));
        return (formatDoubleDecimalPlaces(gbytes, decimalPlaces) + (addSuffix ? "Gb" : ""));
    }

    // Picks the largest unit whose truncated count is at least 1: 5000000 bytes is 0 GB but 4 MB,
    // so BytesToMBytes gives "4.77Mb". Counts under 1024 print as e.g. "512bytes" with no space.
    public static String BytesFormatted(long bytes) {
        long nPrints = (long) (1.0f * bytes / (1024 * 1024 * 1024));
        if (nPrints >= 1)
            return BytesToGBytes(bytes);

        nPrints = (long) (1.0f * bytes / (1024 * 1024));
        if (nPrints >= 1)
            return BytesToMBytes(bytes);

        nPrints = (long) (1.0f * bytes / 1024);
        if (nPrints >= 1)
            return BytesToKBytes(bytes);

        return bytes + "bytes";
    }

    // Peels wrapper markup from both ends: a leading <html or <body start tag with attributes is
    // cut at its first >, then the fixed start tags are stripped in array order, then the end
    // tags. "<html><body>x</body></html>" loses <html> and <body> at the front, then </html> and
    // </body> at the end, leaving "x". Tags are matched on a lower-cased copy, so upper-case tags
    // match too.
    public static String RemoveHeadAndBody(String html) {
        if (isEmptyOrNull(html)) {
            return html;
        }

        try {

            String[] headingTags = new String[]{"<html ", "<body "};
            String[] startingTags = new String[]{"<html xmlns=\"http://www.w3.org/1999/xhtml\">", "<html>", "<head>", "</head>", "<body>"};
            String[] endingTags = new String[]{"</html>", "</body>"};

            for (String headingTag : headingTags) {
                if (html.toLowerCase().startsWith(headingTag)) {
                    if (html.indexOf(">") > 0) {
                        html = html.substring(html.indexOf(">") + 1);
                    }
                }
            }

            for (String startingTag : startingTags) {
                if (html.toLowerCase().startsWith(startingTag)) {
                    html = html.substring(startingTag.length());
                }
            }

            // </html> is checked before </body> because only the outer closing tag sits at the
            // very end; in the other order </body> would not match.
            for (String endingTag : endingTags) {
                if (html.toLowerCase().endsWith(endingTag)) {
                    html = html.substring(0, html.length() - endingTag.length());
                }
            }

            return html;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return html;
    }

    public static String GetLog() {
        return GetLog(false);
    }

    // Dumps the logcat buffer through a child process; -d makes logcat print what it holds and
    // exit, so the read loop ends. Lines are joined with the system line separator, and with
    // convertNewlineToHtml each \n gets <br /> before it. Errors are logged and the lines read so
    // far, possibly none, are returned.
    public static String GetLog(boolean convertNewlineToHtml) {
        Process process;
        BufferedReader reader = null;

        StringBuilder log = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4 * 1024);
            String line;

            String separator = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                log.append(line).append(separator);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return (!convertNewlineToHtml) ? log.toString() : log.toString().replace("\n", "<br />\n");
    }

    // Cuts away text around the JSON payload, from the outermost { or [ to the outermost } or ].
    // For xx{"a":[1]}yy the start is min(2, 7) = 2 and the end max(10, 9) = 10, giving {"a":[1]}.
    // Text with neither opener is returned unchanged, and exceptions are logged with the input
    // returned.
    public static String KeepJson(String response) {
        try {
            int startInfoObjectIndex = response.indexOf("{");
            int endInfoObjectIndex = response.lastIndexOf("}");
            int startJsonArrayIndex = response.indexOf("[");
            int endJsonArrayIndex = response.lastIndexOf("]");
            boolean hasJsonObject = startInfoObjectIndex > -1;
            boolean hasJsonArray = startJsonArrayIndex > -1;

            if (!hasJsonObject && !hasJsonArray) {
            } else if (hasJsonObject && hasJsonArray) {
                startInfoObjectIndex = Math.min(startInfoObjectIndex, startJsonArrayIndex);
                endInfoObjectIndex = Math.max(endInfoObjectIndex, endJsonArrayIndex);

                response = response.substring(startInfoObjectIndex, endInfoObjectIndex + 1);
            } else if (!hasJsonObject) {
                response = response.substring(startJsonArrayIndex, endJsonArrayIndex + 1);
            } else {
                response = response.substring(startInfoObjectIndex, endInfoObjectIndex + 1);
            }

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return response;
    }

    public static String GetUrlWithExtraGetParams(String url) {
        StringBuilder urlWithExtraGetParams = new StringBuilder(url);

        try {
            if (Remote.ExtraGetParams != null && Remote.ExtraGetParams.size() > 0) {
                Map<String, String> nvpsCopy = new HashMap<>(Remote.ExtraGetParams);

                for (Iterator<Map.Entry<String, String>> it = nvpsCopy.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> item = it.next();

                    if (isEmptyOrNull(item.getKey()) || isEmptyOrNull(item.getValue())) {
                        it.remove();
                        continue;
                    }

                    String delimiter = "&";
                    if (!urlWithExtraGetParams.toString().contains("?") || urlWithExtraGetParams.toString().endsWith("/")) {
                        delimiter = "?";
                    }

                    urlWithExtraGetParams.append(delimiter)
                            .append(item.getKey())
                            .append("=")
                            .append(URLEncoder.encode(item.getValue()));

                    it.remove();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return urlWithExtraGetParams.toString();
    }

    // Same appending for the pairs from Remote.GetDefaultNameValuePairs(), but the delimiter
    // depends only on whether a ? is already present. If that call returns null, the HashMap copy
    // throws, the error is logged and the URL comes back unchanged.
    public static String GetUrlWithExtraDefaultParams(String url) {
        StringBuilder urlWithExtraGetParams = new StringBuilder(url);

        try {
            Map<String, String> nvpsCopy = new HashMap<>(Remote.GetDefaultNameValuePairs());

            for (Iterator<Map.Entry<String, String>> it = nvpsCopy.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> item = it.next();

                if (isEmptyOrNull(item.getKey()) || isEmptyOrNull(item.getValue())) {
                    it.remove();
                    continue;
                }

                String delimiter = (urlWithExtraGetParams.toString().contains("?")) ? "&" : "?";

                urlWithExtraGetParams.append(delimiter)
                        .append(item.getKey())
                        .append("=")
                        .append(URLEncoder.encode(item.getValue()));

                it.remove();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return urlWithExtraGetParams.toString();
    }

    // Appends the caller's non-blank pairs the same way, working on a copy so the caller's map is
    // left unmodified; a null map is logged and the URL comes back unchanged.
    public static String GetUrlWithNameValuePairs(String url, Map<String, String> nameValuePairs) {
        StringBuilder urlWithExtraGetParams = new StringBuilder(url);

        try {
            Map<String, String> nvpsCopy = new HashMap<>(nameValuePairs);

            for (Iterator<Map.Entry<String, String>> it = nvpsCopy.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> item = it.next();

                if (isEmptyOrNull(item.getKey()) || isEmptyOrNull(item.getValue())) {
                    it.remove();
                    continue;
                }

                String delimiter = (urlWithExtraGetParams.toString().contains("?")) ? "&" : "?";

                urlWithExtraGetParams.append(delimiter)
                        .append(item.getKey())
                        .append("=")
                        .append(URLEncoder.encode(item.getValue()));

                it.remove();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return urlWithExtraGetParams.toString();
    }
}
