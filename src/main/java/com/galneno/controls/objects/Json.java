package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

/**
 * Static helpers over minimal-json values. Every accessor catches its own exceptions and falls
 * back to a default, so callers never see a parse or type error. The three static fields are
 * global switches that all the short overloads read.
 */
public class Json
{
    /**
     * Define a dot delimiter.
     */
    public static final String DELIMITER_DOT = "\\.";
    /**
     * Define a slash delimiter.
     */
    public static final String DELIMITER_SLASH = "/";

    /**
     * Delimiter (regex) used to address nested keys, or null to disable nested lookup.
     */
    public static String delimiter = null;
    /**
     * Define if NULL values should return empty object.
     */
    public static boolean null_to_empty = false;
    /**
     * Define if MISSING values should return empty object.
     */
    public static boolean missing_to_empty = false;

    /**
     * Check for delimiter to treat json object as one.
     *
     * @param key Key to be checked for delimiter.
     * @return Array with the parent object key and child object name vs key.
     */
    private static String[] CheckDelimiters(String key)
    {
        // Backslashes are stripped to turn the regex back into the plain separator, for example
        // "\\." becomes ".", so that contains() and the rejoin use the literal text.
        String del = delimiter;
        if (del != null)
            del = del.replace("\\", "");

        // Keys of length 2 or less are never split. With the dot delimiter, "a.b" (length 3)
        // splits but ".b" does not.
        if ((key != null && key.length() > 2) && delimiter != null)
        {
            if (key.contains(del))
            {
                StringBuilder sb = new StringBuilder();
                // Only the first segment becomes the parent key; the rest is rejoined and resolved
                // recursively. For example, "a.b.c" gives {"a", "b.c"}, and the next call splits
                // "b.c" into {"b", "c"}. Empty segments from doubled delimiters are rejoined as
                // they stand.
                String[] split = key.split(delimiter);
                for (int i = 1; i < split.length; i++)
                {
                    sb.append(sb.length() > 0 ? del : "");
                    sb.append(split[i]);
                }
                // A null return means "no nested path", and every caller treats it as a missing
                // key.
                return new String[] { split[0], sb.toString() };
            }
        }
        return null;
    }

    /**
     * Check if the object contains a key.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return True if the json object has a key with the specified name, false if not.
     */
    public static boolean hasKey(JsonObject json, String key)
    {
        // An exact key match is tried before nested lookup, so a literal key "a.b" wins over the
        // path a then b.
        try
        {
            if (json != null && !Strings.isEmptyOrNull(key))
            {
                if (json.names() == null)
                    return false;
                else if (json.names().contains(key))
                    return true;
                else
                {
                    String[] delimiters = CheckDelimiters(key);
                    if (delimiters == null)
                        return false;
                    else
                        return hasKey(asObject(json, delimiters[0]), delimiters[1]);
                }
            }
        } catch (Exception ex)
        {

        }
        return false;
    }

    /**
     * Returns the json object as a string value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return String value of the json object with the specified key name.
     */
    public static String asString(JsonObject json, String key)
    {
        return asString(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a string value.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return String value of the json object with the specified key name.
     */
    public static String asString(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Both flags return the empty string. null_to_empty covers a missing key and a value that
        // is the text "null". miss_to_empty covers any exception, including a null json or a
        // non-string value, since JsonValue.asString throws on those.
        String ret = "";
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? ret : null;
                else
                    return asString(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            // The text "null" in any letter case counts as null. A real JSON null makes asString
            // throw, so it lands in the catch and follows miss_to_empty, not null_to_empty.
            if (jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? ret : null;
            else
                return jsonValue.asString();
        } catch (Exception ex)
        {
            return miss_to_empty ? ret : null;
        }
    }

    /**
     * Returns the JsonObject as a string value even if the type is not string.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return String value of the json object with the specified key name.
     */
    public static String asForceString(JsonObject json, String key)
    {
        return asForceString(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a string value even if the type is not string.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return String value of the json object with the specified key name.
     */
    public static String asForceString(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Differs from asString in that non-string values such as numbers, booleans, objects and
        // arrays come back as their JSON text instead of failing.
        String ret = "";
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? ret : null;
                else
                    return asForceString(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            // jsonValue cannot be null here, because the block above already returned.
            if (jsonValue == null)
                return null_to_empty ? ret : null;
            else if (!jsonValue.isString())
                return jsonValue.toString();
            else if (jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? ret : null;
            else
                return jsonValue.asString();
        } catch (Exception ex)
        {
            return miss_to_empty ? ret : null;
        }
    }

    /**
     * Returns the JsonObject as a json array.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return JsonArray value of the json object with the specified key name.
     */
    public static JsonArray asArray(JsonObject json, String key)
    {
        return asArray(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a json array.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return JsonArray value of the json object with the specified key name.
     */
    public static JsonArray asArray(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // A value that exists but is not an array throws inside asArray and so follows
        // miss_to_empty. A missing key follows null_to_empty.
        JsonArray ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? new JsonArray() : ret;
                else
                    return asArray(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            return jsonValue.asArray();
        } catch (Exception ex)
        {
            return miss_to_empty ? new JsonArray() : ret;
        }
    }

    /**
     * Returns the JsonObject as a json object.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return JsonObject value of the json object with the specified key name.
     */
    public static JsonObject asObject(JsonObject json, String key)
    {
        return asObject(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a json object.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return JsonObject value of the json object with the specified key name.
     */
    public static JsonObject asObject(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // The nested helpers use this method to walk down each path segment, so the short
        // overload's global switches decide what an absent parent yields.
        JsonObject ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? new JsonObject() : ret;
                else
                    return asObject(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            return jsonValue.asObject();
        } catch (Exception ex)
        {
            return miss_to_empty ? new JsonObject() : ret;
        }
    }

    /**
     * Returns the JsonObject as a float value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Float value of the json object with the specified key name.
     */
    public static float asFloat(JsonObject json, String key)
    {
        // Numeric strings such as "1.5" are parsed. Anything else, including a missing key or a
        // null json, yields 0, so 0 cannot be told apart from a real zero.
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return 0;
                else
                    return asFloat(asObject(json, delimiters[0]), delimiters[1]);
            }

            if (jsonValue.isString())
                return Float.parseFloat(jsonValue.asString());
            else
                return jsonValue.asFloat();
        } catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Returns the JsonObject as a float value, no matter what it previous type was.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Float value of the json object with the specified key name.
     */
    public static Float asForceFloat(JsonObject json, String key)
    {
        return asForceFloat(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a float value, no matter what it previous type was.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return Float value of the json object with the specified key name.
     */
    public static Float asForceFloat(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Numbers are read directly and strings are parsed with embedded double quotes removed, so
        // "\"3.2\"" gives 3.2. Parse failures follow null_to_empty; other exceptions follow
        // miss_to_empty.
        Float ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? Float.valueOf(0f) : ret;
                else
                    return asForceFloat(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            if (jsonValue.isString() && jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? Float.valueOf(0.0f) : ret;
            else if (!jsonValue.isString())
            {
                // Covers booleans, objects, arrays and JSON null. Their asString throws inside the
                // inner try, so the result is the null_to_empty default.
                if (!jsonValue.isNumber())
                {
                    try
                    {
                        return Float.parseFloat(jsonValue.asString().replace("\"", ""));
                    } catch (Exception e)
                    {
                        return null_to_empty ? Float.valueOf(0.0f) : ret;
                    }
                }
                else
                    return jsonValue.asFloat();
            }
            else
            {
                try
                {
                    return Float.parseFloat(jsonValue.asString().replace("\"", ""));
                } catch (Exception e)
                {
                    return null_to_empty ? Float.valueOf(0.0f) : ret;
                }
            }
        } catch (Exception ex)
        {
            return miss_to_empty ? Float.valueOf(0.0f) : ret;
        }
    }

    /**
     * Returns the JsonObject as a int value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Int value of the json object with the specified key name.
     */
    public static int asInt(JsonObject json, String key)
    {
        // Integer.parseInt rejects "1.0" and out-of-range text, which return 0. A numeric value
        // with a fraction makes asInt throw and also returns 0.
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return 0;
                else
                    return asInt(asObject(json, delimiters[0]), delimiters[1]);
            }

            if (jsonValue.isString())
                return Integer.parseInt(jsonValue.asString());
            else
                return jsonValue.asInt();
        } catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Returns the JsonObject as a int value, no matter what it previous type was.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Int value of the json object with the specified key name.
     */
    public static Integer asForceInt(JsonObject json, String key)
    {
        return asForceInt(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a int value, no matter what it previous type was.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return Int value of the json object with the specified key name.
     */
    public static Integer asForceInt(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Same flow as asForceFloat. A number with a fraction, such as 2.5, fails asInt and
        // reaches the outer catch, so it follows miss_to_empty rather than null_to_empty.
        Integer ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? Integer.valueOf(0) : ret;
                else
                    return asForceInt(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            if (jsonValue.isString() && jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? Integer.valueOf(0) : ret;
            else if (!jsonValue.isString())
            {
                if (!jsonValue.isNumber())
                {
                    try
                    {
                        return Integer.parseInt(jsonValue.asString().replace("\"", ""));
                    } catch (Exception e)
                    {
                        return null_to_empty ? Integer.valueOf(0) : ret;
                    }
                }
                else
                    return jsonValue.asInt();
            }
            else
            {
                try
                {
                    return Integer.parseInt(jsonValue.asString().replace("\"", ""));
                } catch (Exception e)
                {
                    return null_to_empty ? Integer.valueOf(0) : ret;
                }
            }
        } catch (Exception ex)
        {
            return miss_to_empty ? Integer.valueOf(0) : ret;
        }
    }

    /**
     * Returns the JsonObject as a long value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Long value of the json object with the specified key name.
     */
    public static long asLong(JsonObject json, String key)
    {
        // Long.parseLong needs plain integer text; anything else, or a missing value, returns 0.
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return 0;
                else
                    return asLong(asObject(json, delimiters[0]), delimiters[1]);
            }

            if (jsonValue.isString())
                return Long.parseLong(jsonValue.asString());
            else
                return jsonValue.asLong();
        } catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Returns the JsonObject as a long value, no matter what it previous type was.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Long value of the json object with the specified key name.
     */
    public static Long asForceLong(JsonObject json, String key)
    {
        return asForceLong(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a long value, no matter what it previous type was.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return Long value of the json object with the specified key name.
     */
    public static Long asForceLong(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Same flow as asForceInt, using 64-bit parsing.
        Long ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? Long.valueOf(0L) : ret;
                else
                    return asForceLong(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            if (jsonValue.isString() && jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? Long.valueOf(0L) : ret;
            else if (!jsonValue.isString())
            {
                if (!jsonValue.isNumber())
                {
                    try
                    {
                        return Long.parseLong(jsonValue.asString().replace("\"", ""));
                    } catch (Exception e)
                    {
                        return null_to_empty ? Long.valueOf(0L) : ret;
                    }
                }
                else
                    return jsonValue.asLong();
            }
            else
            {
                try
                {
                    return Long.parseLong(jsonValue.asString().replace("\"", ""));
                } catch (Exception e)
                {
                    return null_to_empty ? Long.valueOf(0L) : ret;
                }
            }
        } catch (Exception ex)
        {
            return miss_to_empty ? Long.valueOf(0L) : ret;
        }
    }

    /**
     * Returns the JsonObject as a double value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Double value of the json object with the specified key name.
     */
    public static double asDouble(JsonObject json, String key)
    {
        // Strings go through Double.parseDouble, which accepts forms like "1e3" and "NaN".
        // Failures return 0.
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return 0;
                else
                    return asDouble(asObject(json, delimiters[0]), delimiters[1]);
            }

            if (jsonValue.isString())
                return Double.parseDouble(jsonValue.asString());
            else
                return jsonValue.asDouble();
        } catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Returns the JsonObject as a double value, no matter what it previous type was.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Double value of the json object with the specified key name.
     */
    public static Double asForceDouble(JsonObject json, String key)
    {
        return asForceDouble(json, key, null_to_empty, missing_to_empty);
    }

    /**
     * Returns the JsonObject as a double value, no matter what it previous type was.
     *
     * @param json           JsonObject.
     * @param key            Key name to be checked inside the json object.
     * @param null_to_empty  Defines if NULL values shall be returned as empty.
     * @param miss_to_empty  Defines if MISSING values shall be returned as empty.
     * @return Double value of the json object with the specified key name.
     */
    public static Double asForceDouble(JsonObject json, String key, boolean null_to_empty, boolean miss_to_empty)
    {
        // Same flow as asForceFloat, at double precision.
        Double ret = null;
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return null_to_empty ? Double.valueOf(0.0) : ret;
                else
                    return asForceDouble(asObject(json, delimiters[0]), delimiters[1], null_to_empty, miss_to_empty);
            }

            if (jsonValue.isString() && jsonValue.asString().toLowerCase().equals("null"))
                return null_to_empty ? Double.valueOf(0.0) : ret;
            else if (!jsonValue.isString())
            {
                if (!jsonValue.isNumber())
                {
                    try
                    {
                        return Double.parseDouble(jsonValue.asString().replace("\"", ""));
                    } catch (Exception e)
                    {
                        return null_to_empty ? Double.valueOf(0.0) : ret;
                    }
                }
                else
                    return jsonValue.asDouble();
            }
            else
            {
                try
                {
                    return Double.parseDouble(jsonValue.asString().replace("\"", ""));
                } catch (Exception e)
                {
                    return null_to_empty ? Double.valueOf(0.0) : ret;
                }
            }
        } catch (Exception ex)
        {
            return miss_to_empty ? Double.valueOf(0.0) : ret;
        }
    }

    /**
     * Returns the JsonObject as a boolean value.
     *
     * @param json JsonObject.
     * @param key  Key name to be checked inside the json object.
     * @return Boolean value of the json object with the specified key name.
     */
    public static boolean asBoolean(JsonObject json, String key)
    {
        try
        {
            JsonValue jsonValue = json.get(key);

            if (jsonValue == null)
            {
                String[] delimiters = CheckDelimiters(key);
                if (delimiters == null)
                    return false;
                else
                    return asBoolean(asObject(json, delimiters[0]), delimiters[1]);
            }

            // Boolean.parseBoolean returns true only for "true" in any case; every other string is
            // false, with no exception.
            if (jsonValue.isString())
                return Boolean.parseBoolean(jsonValue.asString());
            else
                return jsonValue.asBoolean();
        } catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns the given Object as json string value.
     *
     * @param object  Object to be stringify.
     * @param pretify Defines if the output shall be pretty printed.
     * @return JsonObject string of the given Object.
     */
    public static String ObjectToJson(Object object, boolean pretify)
    {
        // The runtime class, not the static type, drives Gson, so subclass fields are included. A
        // new Gson is built on each call.
        if (object == null)
            return null;

        if (pretify)
            return new GsonBuilder().setPrettyPrinting().create().toJson(object, object.getClass());
        else
            return new GsonBuilder().create().toJson(object, object.getClass());
    }

    /**
     * Returns the text string as a JsonObject.
     *
     * @param text Text to be parsed.
     * @return JsonObject if the FromJson text was a json object.
     */
    public static JsonObject ParseAsObject(String text)
    {
        // Throws ClassCastException when the text parses to something other than an object. The
        // parser throws on invalid text; nothing here catches either.
        return (JsonObject)Parse(text);
    }

    /**
     * Returns the text string as a JsonArray.
     *
     * @param text Text to be parsed.
     * @return JsonArray if the FromJson text was a json array.
     */
    public static JsonArray ParseAsArray(String text)
    {
        return (JsonArray)Parse(text);
    }

    /**
     * Returns the text string as a JsonValue.
     *
     * @param text Text to be parsed.
     * @return JsonValue.
     */
    public static JsonValue Parse(String text)
    {
        return com.eclipsesource.json.Json.parse(text);
    }

    /**
     * Returns the text stream as a JsonObject.
     *
     * @param text FileStream to be parsed.
     * @return JsonObject if the FromJson text was a json object.
     * @throws IOException
     */
    public static JsonObject ParseAsObject(Reader text) throws IOException
    {
        // The reader is not closed here; the caller owns it.
        return (JsonObject)Parse(text);
    }

    /**
     * Returns the text stream as a JsonArray.
     *
     * @param text FileStream to be parsed.
     * @return JsonArray if the FromJson text was a json array.
     * @throws IOException
     */
    public static JsonArray ParseAsArray(Reader text) throws IOException
    {
        return (JsonArray)Parse(text);
    }

    /**
     * Returns the text stream as a JsonValue.
     *
     * @param text FileStream to be parsed.
     * @return JsonValue.
     * @throws IOException
     */
    public static JsonValue Parse(Reader text) throws IOException
    {
        return com.eclipsesource.json.Json.parse(text);
    }
}
