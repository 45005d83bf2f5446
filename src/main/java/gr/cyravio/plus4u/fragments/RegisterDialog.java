/*
 * Collects an email, a password entered twice, and a first and last name in a translucent dialog
 * without a title. It checks these fields locally and posts them to a registration endpoint on a
 * background thread. RegisterResponse shows the server's message. When the result is 1, it saves
 * the username and the Strings.EncryptAscii form of the password in the "accountdata" preferences,
 * starts a login request whose reply goes to AccountInfo.ParseAutoLoginResponse, and dismisses the
 * dialog. Creating the dialog marks the user as logged out. Static fields let other code see
 * whether the dialog is in the foreground and close the newest instance through RemoteFinish.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.util.HashMap;
import java.util.Map;

public class RegisterDialog extends DialogFragment {
    private View viewBase;
    private EditText viewUsername, viewPassword, viewPasswordConfirm, viewFirstName, viewLastName;
    private nvkTextView viewResponse;
    private View viewProgress;
    private Button viewRegister;

    public static Object dialogCaller = null;
    /**
     * isDialogAlreadyOpened is true from creation or resume until pause.
     */
    public static boolean isDialogAlreadyOpened = false;

    /**
     * Holds the most recently created instance, the one that RemoteFinish dismisses.
     */
    private static RegisterDialog staticThis;

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        staticThis = this;
        isDialogAlreadyOpened = true;
        final Dialog dialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.addContentView(this.getActivity().getLayoutInflater().inflate(R.layout.register_base, null), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Opening registration clears the login flag and rebuilds the options menu so it reflects
        // the logged-out state.
        ApplicationClass.isLoggedIn = false;
        this.getActivity().supportInvalidateOptionsMenu();
        return dialog;
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fields are bound from this returned layout, so ManageViews must run after it is
        // inflated.
        viewBase = inflater.inflate(R.layout.register_base, container, false);

        //Set Views
        this.ManageViews();

        try {
            Dialog dialog = this.getDialog();
            // Copies the current window attributes, then centers the window at 300 dip wide with
            // wrapped height. The flags are assigned, not added, so FLAG_LAYOUT_IN_SCREEN becomes
            // the only flag.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.copyFrom(dialog.getWindow().getAttributes());
            p.gravity = Gravity.CENTER;
            p.width = Metrics.DIPS_300;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dialog.getWindow().setAttributes(p);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        //Return
        return viewBase;
    }

    private void ManageViews() {
        try {
            viewUsername = viewBase.findViewById(R.id.register_username);
            viewPassword = viewBase.findViewById(R.id.register_password);
            viewPasswordConfirm = viewBase.findViewById(R.id.register_password_confirm);
            viewFirstName = viewBase.findViewById(R.id.register_first_name);
            viewLastName = viewBase.findViewById(R.id.register_last_name);
            viewResponse = viewBase.findViewById(R.id.register_response);
            viewProgress = viewBase.findViewById(R.id.register_progress);
            viewRegister = viewBase.findViewById(R.id.register_register_button);
            viewRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Media.ClickEffect(view);

                    String username, password, passwordConfirm, firstName, lastName;

                    try {
                        viewResponse.SetHtmlText("");
                        viewResponse.setTextColor(Color.RED);

                        // Checks run in order and the first failure shows its message, focuses its
                        // field and stops. Example: an empty email shows register_empty_email and
                        // none of the later fields are checked.
                        username = viewUsername.getText().toString().trim();
                        if (username.length() == 0) {
                            viewResponse.setText(R.string.register_empty_email);
                            viewUsername.requestFocus();
                            return;
                        }
                        if (!Strings.isValidEmail(username)) {
                            viewResponse.setText(R.string.register_invalid_email);
                            viewUsername.requestFocus();
                            return;
                        }

                        password = viewPassword.getText().toString().trim();
                        // Both passwords are trimmed before comparison, so "abc " and "abc" count
                        // as matching and are sent trimmed.
                        passwordConfirm = viewPasswordConfirm.getText().toString().trim();
                        if (password.length() == 0) {
                            viewResponse.setText(R.string.register_empty_password);
                            viewPassword.requestFocus();
                            return;
                        }
                        if (!password.equals(passwordConfirm)) {
                            viewResponse.setText(R.string.register_different_password);
                            viewPassword.requestFocus();
                            return;
                        }

                        firstName = viewFirstName.getText().toString().trim();
                        if (firstName.length() == 0) {
                            viewResponse.setText(R.string.register_empty_first_name);
                            viewFirstName.requestFocus();
                            return;
                        }

                        lastName = viewLastName.getText().toString().trim();
                        if (lastName.length() == 0) {
                            viewResponse.setText(R.string.register_empty_last_name);
                            viewLastName.requestFocus();
                            return;
                        }

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("uuid", Application.UUID);
                        params.put("txtEMail", username);
                        params.put("txtPassword", password);
                        params.put("txtPassword2", passwordConfirm);
                        params.put("txtFirstName", firstName);
                        params.put("txtLastName", lastName);
                        params.put("os", "android");
                        params.put("app_version", "" + Application.VERSION_INT);

                        final String url = "https://www.shop.example/android/register.php";
                        final String[] response = new String[1];
                        // The one-element array carries the reply from the background lambda to
                        // RegisterResponse in the completion lambda.
                        Threads.RunOnBackground(
                                () -> response[0] = Remote.GetRemoteData(url, params),
                                () -> RegisterResponse(response[0]));
                        // The base view stays disabled until RegisterResponse re-enables it at its
                        // end.
                        viewBase.setEnabled(false);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        } catch (Exception ex) {
        }
        // Cleared on pause and set again on resume, so the flag follows the foreground state, not
        // just creation.
        isDialogAlreadyOpened = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isDialogAlreadyOpened = true;
        try {
            System.gc();
        } catch (Exception ex) {
        }
    }

    public void RegisterResponse(String response) {
        try {
            viewProgress.setVisibility(View.GONE);
        } catch (Exception ex) {
        }

        try {
            final String error = "#!DOWNLOADER_ERROR!#";
            // A reply equal to the marker returns at once and shows no message.
            if (Strings.NullToEmpty(response).equals(error))
                return;

            //Strip message tag
            String text = response;
            // Strips the CDATA wrapper only when the opening tag sits after index 0. Example:
            // "<r><message><![CDATA[Done]]></message>" becomes "Done" after both cuts. A reply
            // without the tags is shown unchanged.
            int offset = text.indexOf("<message><![CDATA[");
            if (offset > 0)
                text = text.substring(offset + 18);
            int end = text.indexOf("]]></message>");
            if (end > 0)
                text = text.substring(0, end);
            viewResponse.SetHtmlText(text);

            // The reply is lowercased first, so the result tag matches in any letter case.
            if (response.toLowerCase().contains("<result>1</result>")) {
                viewResponse.setTextColor(Color.GREEN);

                String user = viewUsername.getText().toString().trim();
                String pass = viewPassword.getText().toString().trim();

                //Remember Username
                try {
                    this.getActivity().getSharedPreferences("accountdata", 0).edit().putString("username", user).commit();
                } catch (Exception ex) {
                }

                //Remember Password (Encrypted)
                try {
                    this.getActivity().getSharedPreferences("accountdata", 0).edit().putString("password", Strings.EncryptAscii(pass)).commit();
                } catch (Exception ex) {
                }

                //Trigger Login
                final Map<String, String> params = new HashMap<String, String>();
                params.put("uuid", Application.UUID);
                params.put("username", user);
                params.put("password", pass);
                params.put("os", "android");
                params.put("app_version", "" + Application.VERSION_INT);

                final String url = "https://www.shop.example/android/login.php";
                final String[] autologin_response = new String[1];
                Threads.RunOnBackground(
                        () -> autologin_response[0] = Remote.GetRemoteData(url, params),
                        () -> AccountInfo.ParseAutoLoginResponse(autologin_response[0], user, pass));
                // The dialog closes right after the login request is started, without waiting for
                // its reply.
                this.dismiss();
            } else {
                viewResponse.setTextColor(Color.RED);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            try {
                // Any exception during handling also shows the register_error toast through the
                // application context.
                Toast.makeText(ApplicationClass.context, R.string.register_error, Toast.LENGTH_LONG).show();
            } catch (Exception xe) {
            }
        }
        try {
            // Runs after both success and failure to hide progress and unlock the form again.
            viewProgress.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        try {
            viewBase.setEnabled(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the last created instance; with none, or when dismiss fails, the exception is
     * swallowed.
     */
    public static void RemoteFinish() {
        try {
            staticThis.dismiss();
        } catch (Exception ex) {
        }
    }
}
