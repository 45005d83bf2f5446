package com.galneno.controls.statics;

import java.text.SimpleDateFormat;
import java.util.Date;

import gr.cyravio.plus4u.statics.Compatibility;

public class Dates {

    /**
     * The current date and time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String GetCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Compatibility.GetLocale()).format(new Date());
    }
}
