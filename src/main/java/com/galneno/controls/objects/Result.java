package com.galneno.controls.objects;

import android.os.Bundle;

import com.galneno.controls.statics.Serializer;

import java.io.Serializable;

/**
 * Carries the outcome of an action to an Events listener. Only non-transient fields survive Java
 * serialization: object, bundle and object_array are dropped, and object keeps only its serialized
 * string form.
 */
public class Result implements Serializable
{
    private static final long serialVersionUID = -4976369610719787120L;
    private static final String TAG = "RESULT";

    public interface Events
    {
        void OnComplete(Result result);
    }

    private String id;
    private String message;
    private String error_code;
    private boolean success;
    private transient Object object;
    private String object_serialized;
    private transient Bundle bundle;
    private String value_string;
    private int value_int;
    private long value_long;
    private float value_float;
    private double value_double;
    private boolean value_boolean;

    /**
     * Arrays start with 5 default slots each, so getters never return null unless a setter stored
     * null.
     */
    private String[] string_array = new String[5];
    private int[] int_array = new int[5];
    private float[] float_array = new float[5];
    private boolean[] boolean_array = new boolean[5];
    private double[] double_array = new double[5];
    private transient Object[] object_array = new Object[5];

    /**
     * Shared instance with a no-op listener. Its setters mutate the one shared object.
     */
    public static final Result EMPTY_RESULT = new Result(result -> { });

    public final Events events;
    public Result(Events listener)
    {
        events = listener;
        // The default id is Object.toString, class name plus hash, which keeps ids distinct per
        // instance until SetId replaces it.
        id = toString();
    }

    /**
     * Copy result object data.
     *
     * @param r Result object.
     * @return Current result object with the data set.
     */
    public Result CopyFrom(Result r)
    {
        // Only the id, message, error code and success flag are copied. Object, bundle, values and
        // arrays keep their current contents.
        id = r.id;
        message = r.message;
        error_code = r.error_code;
        success = r.success;
        return this;
    }

    /**
     * Set the main result object values.
     *
     * @param success Tells if the action was done successfully.
     * @return Current result object with the data set.
     */
    public Result SetData(boolean success)
    {
        return SetSuccess(success);
    }

    /**
     * Set the main result object values.
     *
     * @param id Action Identifier.
     * @return Current result object with the data set.
     */
    public Result SetData(String id)
    {
        // Each shorter overload passes the current value for every argument it omits, so only the
        // named fields change.
        return SetData(id, this.message, this.error_code, this.object, this.success);
    }

    /**
     * Set the main result object values.
     *
     * @param id Action Identifier.
     * @param message Message to be displayed to the user.
     * @return Current result object with the data set.
     */
    public Result SetData(String id, String message)
    {
        return SetData(id, message, this.error_code, this.object, this.success);
    }

    /**
     * Set the main result object values.
     *
     * @param id Action Identifier.
     * @param message Message to be displayed to the user.
     * @param error_code Code of error that occur, if some.
     * @return Current result object with the data set.
     */
    public Result SetData(String id, String message, String error_code)
    {
        return SetData(id, message, error_code, this.object, this.success);
    }

    /**
     * Set the main result object values.
     *
     * @param id Action Identifier.
     * @param message Message to be displayed to the user.
     * @param error_code Code of error that occur, if some.
     * @param object Object holding data to be used in the result listener.
     * @return Current result object with the data set.
     */
    public Result SetData(String id, String message, String error_code, Object object)
    {
        return SetData(id, message, error_code, object, this.success);
    }

    /**
     * Set the main result object values.
     *
     * @param id Action Identifier.
     * @param message Message to be displayed to the user.
     * @param error_code Code of error that occur, if some.
     * @param object Object holding data to be used in the result listener.
     * @param success Tells if the action was done successfully.
     * @return Current result object with the data set.
     */
    public Result SetData(String id, String message, String error_code, Object object, boolean success)
    {
        SetId(id);
        SetMessage(message);
        SetErrorCode(error_code);
        SetObject(object);
        SetSuccess(success);
        return this;
    }

    public String GetId()
    {
        return id;
    }
    public Result SetId(String id)
    {
        this.id = id;
        return this;
    }

    public String GetMessage()
    {
        return message;
    }
    public Result SetMessage(String message)
    {
        this.message = message;
        return this;
    }

    public String GetErrorCode()
    {
        return error_code;
    }
    public Result SetErrorCode(String error_code)
    {
        this.error_code = error_code;
        return this;
    }

    public boolean GetSuccess()
    {
        return success;
    }
    public Result SetSuccess(boolean success)
    {
        this.success = success;
        return this;
    }

    public Object GetObject()
    {
        return object;
    }
    public String GetObjectSerialized()
    {
        return object_serialized;
    }
    public Result SetObject(Object object)
    {
        this.object = object;
        // object_serialized is refreshed on every set, so it matches object even after a
        // serialization round trip drops the transient object.
        this.object_serialized = Serializer.ObjectToString(object);
        return this;
    }

    public String[] GetStringArray()
    {
        return string_array;
    }
    public Result SetStringArray(String[] string_array)
    {
        this.string_array = string_array;
        return this;
    }

    public int[] GetIntArray()
    {
        return int_array;
    }
    public Result SetIntArray(int[] int_array)
    {
        this.int_array = int_array;
        return this;
    }

    public double[] GetDoubleArray()
    {
        return double_array;
    }
    public Result SetDoubleArray(double[] double_array)
    {
        this.double_array = double_array;
        return this;
    }

    public float[] GetFloatArray()
    {
        return float_array;
    }
    public Result SetFloatArray(float[] float_array)
    {
        this.float_array = float_array;
        return this;
    }

    public boolean[] GetBooleanArray()
    {
        return boolean_array;
    }
    public Result SetBooleanArray(boolean[] boolean_array)
    {
        this.boolean_array = boolean_array;
        return this;
    }

    public Object[] GetObjectArray()
    {
        return object_array;
    }
    public Result SetObjectArray(Object[] object_array)
    {
        this.object_array = object_array;
        return this;
    }

    public String GetStringValue()
    {
        return value_string;
    }
    public Result SetStringValue(String value_string)
    {
        this.value_string = value_string;
        return this;
    }

    public int GetIntValue()
    {
        return value_int;
    }
    public Result SetIntValue(int value_int)
    {
        this.value_int = value_int;
        return this;
    }

    public long GetLongValue()
    {
        return value_long;
    }
    public Result SetLongValue(long value_long)
    {
        this.value_long = value_long;
        return this;
    }

    public float GetFloatValue()
    {
        return value_float;
    }
    public Result SetFloatValue(float value_float)
    {
        this.value_float = value_float;
        return this;
    }

    public double GetDoubleValue()
    {
        return value_double;
    }
    public Result SetDoubleValue(double value_double)
    {
        this.value_double = value_double;
        return this;
    }

    public boolean GetBooleanValue()
    {
        return value_boolean;
    }
    public Result SetBooleanValue(boolean value_boolean)
    {
        this.value_boolean = value_boolean;
        return this;
    }

    public Bundle GetBundle()
    {
        return bundle;
    }
    public Result SetBundle(Bundle bundle)
    {
        this.bundle = bundle;
        return this;
    }
    /**
     * Creates the bundle lazily. Types other than String, Integer, Float, Double and Boolean must
     * be Serializable, otherwise the cast throws ClassCastException. A null value reaches
     * putSerializable as null. Long values are stored as serializables, not with putLong.
     */
    public Result AddToBundle(String key, Object value)
    {
        if (bundle == null)
            bundle = new Bundle();

        if (value instanceof String)
            bundle.putString(key, (String) value);
        else if (value instanceof Integer)
            bundle.putInt(key, (Integer) value);
        else if (value instanceof Float)
            bundle.putFloat(key, (Float) value);
        else if (value instanceof Double)
            bundle.putDouble(key, (Double) value);
        else if (value instanceof Boolean)
            bundle.putBoolean(key, (Boolean) value);
        else
            bundle.putSerializable(key, (Serializable) value);

        return this;
    }
}
