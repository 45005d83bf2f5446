package com.galneno.controls.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Scheduler extends BroadcastReceiver {
    /**
     * Tag for logging
     */
    public static final String TAG = "COMMON_SCHEDULER";

    /**
     * Description of the expected intent extras, appended to error logs
     */
    public static final String USAGE =  "\nIntent must contains:"+
            "\n\t[string] package: package name (required)" +
            "\n\t[string] class: class full name (required) { like com.example.MainActivity }"+
            "\n\t[string] method: method name (required)"+
            "\n\t[json array string] params: method arguments in json array format (optional)";


    @Override
    public void onReceive(Context context, Intent intent) {

        // ### CHECK INTENT
        // check intent
        if (intent == null) {
            Log.e(TAG, "No intent"+USAGE);
            return;
        }
        // check intent extras
        if (intent.getExtras() == null){
            Log.e(TAG, "No intent extras"+USAGE);
            return;
        }

        // check package arg
        if (!intent.getExtras().containsKey("package")){
            Log.e(TAG, "No package in intent extras"+USAGE);
            return;
        }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("package"))){
            Log.e(TAG, "Empty package in intent extras"+USAGE);
            return;
        }

        // check class arg
        if (!intent.getExtras().containsKey("class")){
            Log.e(TAG, "No class in intent extras"+USAGE);
            return;
        }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("class"))){
            Log.e(TAG, "Empty class in intent extras"+USAGE);
            return;
        }

        // check method arg
        if (!intent.getExtras().containsKey("method")){
            Log.e(TAG, "No method in intent extras"+USAGE);
            return;
        }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("method"))){
            Log.e(TAG, "Empty method in intent extras"+USAGE);
            return;
        }

        // ### PREPARE ARGUMENTS
        // readout package, class and method from extras
        String given_package = intent.getExtras().getString("package");
        String given_class = intent.getExtras().getString("class");
        String given_method = intent.getExtras().getString("method");
        List<String> given_method_arguments = new ArrayList<>();
        String given_method_arguments_raw = null;

        // if method arguments exist prepare list of them
        if (intent.getExtras().containsKey("params")) {
            given_method_arguments_raw = intent.getExtras().getString("params");
        }

        // do nothing if package name of intent is different from this package name
        if (!Strings.NullToEmpty(given_package).equals(context.getPackageName())){
            Log.e(TAG, "Broadcast is not for me");
            return;
        }

        // Parse method arguments if they are set
        if (!Strings.isEmptyOrNull(given_method_arguments_raw)) {
            try {
                // create json array from method arguments json array string
                JsonArray json_method_arguments = JsonArray.readFrom(given_method_arguments_raw);
                // write json arguments to cached vars
                for (int i = 0; i < json_method_arguments.size(); i++) {
                    given_method_arguments.add(json_method_arguments.get(i).toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Json parse error" +"\n"+ ErrorHandler.PrintError(e));
                return;
            }
        }

        // ### START REFLECTION
        // call the target static method with 0 to 4 String arguments
        // NOTE: method and arguments must be sonsistent. Voids or Strings arguments.
        try {
            if (given_method_arguments.size() <= 0) {
                // call target method of target class with 0 arguments
                Class.forName(given_class).getMethod(given_method, (Class<?>[]) null).invoke(Class.forName(given_class), (Object[]) null);

            } else if (given_method_arguments.size() == 1) {
                // call target method of target class with 1 argument
                Class.forName(given_class).getMethod(given_method, String.class).invoke(Class.forName(given_class), given_method_arguments.get(0));

            } else if (given_method_arguments.size() == 2) {
                // call target method of target class with 2 arguments
                Class.forName(given_class).getMethod(given_method, String.class, String.class).invoke(Class.forName(given_class), given_method_arguments.get(0), given_method_arguments.get(1));

            } else if (given_method_arguments.size() == 3) {
                // call target method of target class with 3 arguments
                Class.forName(given_class).getMethod(given_method, String.class, String.class, String.class).invoke(Class.forName(given_class), given_method_arguments.get(0), given_method_arguments.get(1), given_method_arguments.get(2));

            } else if (given_method_arguments.size() >= 4) {
                // call target method of target class with 4 arguments
                Class.forName(given_class).getMethod(given_method, String.class, String.class, String.class, String.class).invoke(Class.forName(given_class), given_method_arguments.get(0), given_method_arguments.get(1), given_method_arguments.get(2), given_method_arguments.get(3));
            }

        } catch (Exception e) {
            Log.e(TAG, "Reflection error" +"\n"+ ErrorHandler.PrintError(e));
        }
    }
}
