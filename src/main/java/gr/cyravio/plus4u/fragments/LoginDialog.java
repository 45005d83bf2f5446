/*
 * Shows a translucent, centred login dialog, validates the entered e-mail and password, and posts
 * them in the background to a login endpoint. The reply is parsed into an AccountInfo. The views
 * live in static fields shared by every instance, so GetAllViewsInDialog is called again before
 * each use. onDestroyView releases them. A successful login stores the credentials in
 * ApplicationClass and sets isLoggedIn before the dialog closes, then notifies dialogCaller
 * through reflection and refreshes the current orders or wishlist screen and the swipe menu. A
 * separate reset-password path sends the address after the user confirms.
 */
package gr.cyravio.plus4u.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.SwipeMenu;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LoginDialog extends DialogFragment {
    /**
     * Set true in onCreateDialog and cleared in onPause, so it tracks whether a login dialog is
     * currently showing.
     */
    public static boolean isDialogAlreadyOpened = false;
    /**
     * After a successful close, its public no-argument LoginSuccess method is invoked by
     * reflection. A null caller or a missing method only causes a swallowed exception.
     */
    public static Object dialogCaller;

    /**
     * Latest instance, set in onCreateDialog and cleared in onDestroyView, so RemoteFinish can
     * dismiss it from outside.
     */
    private static LoginDialog staticThis;

    private static View vLoginDialog;

    /**
     * Static, so a newer dialog overwrites these. Each entry point rebinds them from its own
     * layout first.
     */
    private static EditText etUsername, etPassword;
    private static Button viewLoginButton;
    private static nvkTextView tvLoginResponse;
    private static View vLoginProgress;

    /**
     * Opening the dialog marks the user as logged out and asks the activity to rebuild its options
     * menu, so the menu reflects that state while the dialog is up.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        staticThis=this;

        isDialogAlreadyOpened=true;
        Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        // The -2 arguments are WRAP_CONTENT for width and height.
        d.addContentView(getActivity().getLayoutInflater().inflate(R.layout.login_base,null), new LinearLayout.LayoutParams(-2,-2));

        ApplicationClass.isLoggedIn = false;
        getActivity().supportInvalidateOptionsMenu();

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup vg,Bundle b) {
        // Inflates a detached copy only to give the static fields early values. Returning null
        // leaves the content to the dialog from onCreateDialog, and onStart rebinds the fields to
        // that dialog's real views.
        vLoginDialog=lf.inflate(R.layout.login_base, vg, false);
        GetAllViewsInDialog(vLoginDialog);

        return null;
    }

    @Override public void onStart() {
        super.onStart();
        final Dialog d=getDialog();
        if (d!=null) {
            vLoginDialog = d.findViewById(R.id.login_layout);

            /* center the dialog and set its size */
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            // Starts from the window's current attributes so only gravity, size and flags change.
            // The flags field is replaced outright rather than OR-ed.
            wmlp.copyFrom(d.getWindow().getAttributes());
            wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            wmlp.width = Metrics.DIPS_300;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            d.getWindow().setAttributes(wmlp);

            // Points the static fields at the views actually shown in this dialog, replacing the
            // detached copies bound in onCreateView.
            GetAllViewsInDialog(vLoginDialog);

            nvkTextView tvLoginTitle = d.findViewById(R.id.login_title);
            tvLoginTitle.setText(R.string.login_title);

            viewLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Re-reads the layout from this dialog at click time, so LoginButtonClicked
                    // binds this dialog's fields even if another instance has changed the static
                    // reference.
                    vLoginDialog = d.findViewById(R.id.login_layout);
                    LoginButtonClicked();
                }
            });

            // Local variable shadowing the static field. The prefill uses the in-memory username
            // if set, else the stored "username" preference, else an empty string.
            final EditText etUsername = d.findViewById(R.id.login_username);
            if (etUsername!=null){
                etUsername.setText(ApplicationClass.Username!=null?ApplicationClass.Username:ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("username", ""));
            }

            final EditText etPassword = d.findViewById(R.id.login_password);
            if (etPassword!=null){
                // The in-memory password is used as is. The stored one is passed through
                // Strings.DecryptAscii first.
                etPassword.setText(ApplicationClass.Password!=null?ApplicationClass.Password:Strings.DecryptAscii(ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("password", "")));
            }

            // Enter, acted on at key-up only, moves focus from username to password. In the
            // password field Enter clicks the login button, so the form can be submitted from the
            // keyboard.
            etUsername.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction()==KeyEvent.ACTION_UP){
                        if (i==KeyEvent.KEYCODE_ENTER){
                            etPassword.requestFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });

            etPassword.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (keyEvent.getAction()==KeyEvent.ACTION_UP){
                        if (i==KeyEvent.KEYCODE_ENTER){
                            viewLoginButton.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });

            final View vLoginResetPassword = d.findViewById(R.id.login_reset_password);
            vLoginResetPassword.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ResetPasswordPressed();
                }
            });
        }
    }

    /**
     * Requests garbage collection and clears the open flag. onResume also requests collection but
     * does not set the flag again.
     */
    @Override public void onPause() {
        super.onPause();
        try{
            System.gc();
        } catch (Exception e){}
        isDialogAlreadyOpened=false;
    }

    @Override public void onResume() {
        super.onResume();

        try{
            System.gc();
        } catch (Exception e){}
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The static views are released with the dialog; a recreated dialog binds them again.
        staticThis = null;
        vLoginDialog = vLoginProgress = null;
        etUsername = etPassword = null;
        viewLoginButton = null;
        tvLoginResponse = null;
    }

    /**
     * Rebinds from the live dialog, then toggles the button and both fields. The button text is
     * black when enabled and gray when disabled. Any failure, such as there being no dialog, is
     * swallowed.
     */
    public void EnableDisableViews(Boolean enabled){
        try {
            vLoginDialog = getDialog().findViewById(R.id.login_layout);

            GetAllViewsInDialog(vLoginDialog);

            viewLoginButton.setEnabled(enabled);
            viewLoginButton.setTextColor(getResources().getColor(enabled?R.color.black:R.color.gray));

            if (etUsername!=null){
                etUsername.setEnabled(enabled);
            }

            if (etPassword!=null){
                etPassword.setEnabled(enabled);
            }
        } catch (Exception e){}
    }

    /**
     * Checks run in order: empty username, e-mail shape, empty password. Each failure shows a red
     * message, focuses the field and returns before any request is made.
     */
    public void LoginButtonClicked(){
        GetAllViewsInDialog(vLoginDialog);

        String Username=etUsername.getText().toString();
        String Password=etPassword.getText().toString();

        if (Username.length()==0){
            if (tvLoginResponse!=null) tvLoginResponse.SetHtmlText(getResources().getString(R.string.login_no_username));
            tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
            etUsername.requestFocus();
            return;
        }

        Boolean Valid=false;

        if (Username.split("@").length==2){
            int lio = Username.split("@")[1].lastIndexOf(".");

            if (lio>0 && lio<Username.split("@")[1].length()-1){
                Valid=true;
            }
        }

        if (!Valid){
            if (tvLoginResponse!=null) tvLoginResponse.SetHtmlText(getResources().getString(R.string.login_invalid_username));
            tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
            etUsername.requestFocus();
            return;
        }

        if (Password.length()==0){
            if (tvLoginResponse!=null) tvLoginResponse.SetHtmlText(getResources().getString(R.string.login_no_password));
            tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
            etPassword.requestFocus();
            return;
        }

        try {
            // Progress stays visible until LoginRequestResponse hides it.
            vLoginProgress.setVisibility(View.VISIBLE);
        } catch (Exception e){}

        /* Show message for getting user data */
        try {
            tvLoginResponse.SetHtmlText(getString(R.string.login_please_wait));
            tvLoginResponse.setTextColor(getResources().getColor(R.color.black));
        } catch (Exception e){}

        // Inputs stay disabled while the request is in flight. The error-marker and rejection
        // paths re-enable them.
        EnableDisableViews(false);

        // The request carries the device UUID, both credentials, an OS tag and the integer app
        // version as text.
        final Map<String,String> params = new HashMap<>();

        params.put("uuid",Application.UUID);
        params.put("username",Username);
        params.put("password",Password);
        params.put("os","android");
        params.put("app_version",""+Application.VERSION_INT);

        // A one-element array lets the background lambda hand its result to the completion lambda,
        // since lambdas may capture only effectively final locals.
        final String[] response = new String[1];

        // The first runnable fetches the reply and the second passes that string to
        // LoginRequestResponse.
        Threads.RunOnBackground(() -> {
            /* get remote data as string */
            response[0] = Remote.GetRemoteData("https://www.shop-portal.example/android/login.php",params);
        }, () -> LoginRequestResponse(response[0]));
    }

    /**
     * Always clears the logged-in flag first, and it stays false unless parsing succeeds. On the
     * downloader error marker it hides the progress view, re-enables the inputs and returns.
     */
    public void LoginRequestResponse(String r){
        try {
            ApplicationClass.isLoggedIn=false;

            /* download failed, so we only let the user try again */
            if (Strings.NullToEmpty(r).equals("#!DOWNLOADER_ERROR!#")) {
                try {
                    vLoginProgress.setVisibility(View.GONE);
                } catch (Exception e){}
                EnableDisableViews(true);
                return;
            }

            /* create InputStream from response string for further processing */
            InputStream is = Remote.ConvertResponseToInputStream(r);

            /* parse Content and set objects */
            parseLoginResponse(is);
        } catch (Exception e){
            // A conversion or parse failure is logged, keeps the user logged out and shows a short
            // error toast. The toast call has its own catch in case the fragment is detached.
            ErrorHandler.PrintError(e);
            ApplicationClass.isLoggedIn=false;
            try {
                Toast.makeText(Application.current_activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            } catch (Exception e2){}
        }

        // Reached after every path except the downloader-marker return, so progress is hidden
        // however parsing ended.
        try {
            vLoginProgress.setVisibility(View.GONE);
        } catch (Exception e){}
    }

    /**
     * Three outcomes. A null AccountInfo gives a long "no login" toast. A non-empty message is the
     * server's rejection, shown in red. An empty message means success. The first two re-enable
     * the inputs.
     */
    private void parseLoginResponse(InputStream is){
        final AccountInfo ai=new AccountInfo().createFromXML(is);
        if (ai==null) {
            Toast.makeText(Application.current_activity, R.string.login_no_login, Toast.LENGTH_LONG).show();
            try {
                tvLoginResponse.SetHtmlText("");
            } catch (Exception e){}
            EnableDisableViews(true);
        } else {
            if (ai.message.length()>0){
                try {
                    tvLoginResponse.SetHtmlText(ai.message);
                    tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
                } catch (Exception e){}
                try {
                    etUsername.requestFocus();
                } catch (Exception e){}
                EnableDisableViews(true);
            } else {
                /* Show message for updating account data */
                try {
                    tvLoginResponse.SetHtmlText(getString(R.string.login_updating_account_data));
                    tvLoginResponse.setTextColor(getResources().getColor(R.color.green));
                } catch (Exception e){}
                try {
                    vLoginProgress.setVisibility(View.VISIBLE);
                } catch (Exception e){}

                // The stored credentials are read from the fields as they are now. isLoggedIn is
                // set before saving and dismissing, so the callbacks in DismissThisDialog see a
                // logged-in state.
                ApplicationClass.Username=etUsername.getText().toString();
                ApplicationClass.Password=etPassword.getText().toString();
                ApplicationClass.isLoggedIn = true;
                ai.SaveDataLocally();

                try {
                    vLoginProgress.setVisibility(View.GONE);
                } catch (Exception e){}
                Toast.makeText(Application.current_activity, R.string.login_account_updated, Toast.LENGTH_LONG).show();

                /* Dismiss this dialog */
                DismissThisDialog();
            }
        }
    }

    /**
     * Dismisses first, then runs each follow-up in its own try block, so one failing step does not
     * skip the later ones.
     */
    private void DismissThisDialog(){
        /* Close dialog */
        LoginDialog.this.dismiss();

        /* invoke caller's LoginSuccess method (if it exists) */
        try {
            // A null parameter-type array is treated as empty, so this looks up a public
            // LoginSuccess that takes no arguments.
            Method m=dialogCaller.getClass().getMethod("LoginSuccess",null);
            m.invoke(dialogCaller, null);
        } catch (Exception ex){}

        /* try to update orders screen any way */
        try {
            // Compares exact classes, so subclasses are not refreshed. The fragment is then
            // fetched by its "orders" tag.
            if (ExtendedFragmentManager.currentFragment.getClass()== OrdersScreen.class){
                ((OrdersScreen) ExtendedFragmentManager.fragmentManager.findFragmentByTag("orders")).GetOrdersFromServer();
            }
        } catch (Exception e){}

        /* try to update wishlist */
        try {
            if (ExtendedFragmentManager.currentFragment.getClass()== WishlistFragment.class){
                ((WishlistFragment) ExtendedFragmentManager.fragmentManager.findFragmentByTag("wishlist")).performUpdateData(false);
            }
        } catch (Exception e){}

        /* try to update menu items */
        try{
            // Menu items are updated, and an open swipe menu is closed by toggling it.
            SwipeMenu.updateMenuItems();

            if (SwipeMenu.isShowingMenu){
                SwipeMenu.toggleMenu();
            }
        } catch (Exception e){}

        try {
            // Uses the response view only as a handle to hide the soft keyboard.
            Keyboard.HideKeyboard(tvLoginResponse);
        } catch (Exception e){}
    }

    /**
     * Overwrites all five static references with lookups under v. Any id missing under v leaves
     * its field null.
     */
    public void GetAllViewsInDialog(View v){
        etUsername=v.findViewById(R.id.login_username);
        etPassword=v.findViewById(R.id.login_password);

        tvLoginResponse=v.findViewById(R.id.login_response);
        vLoginProgress=v.findViewById(R.id.login_progress);

        viewLoginButton=v.findViewById(R.id.login_login_button);
    }

    /**
     * Checks the username with Strings.isValidEmail instead of the login's split test, then asks
     * for confirmation before sending anything.
     */
    private void ResetPasswordPressed(){
        try {
            GetAllViewsInDialog(vLoginDialog);

            final String userName = etUsername.getText().toString();
            if (userName.length() == 0) {
                if (tvLoginResponse != null)
                    tvLoginResponse.SetHtmlText(getResources().getString(R.string.login_no_username));
                tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
                etUsername.requestFocus();
                return;
            }

            if (!Strings.isValidEmail(userName)) {
                if (tvLoginResponse != null)
                    tvLoginResponse.SetHtmlText(getResources().getString(R.string.login_invalid_username));
                tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
                etUsername.requestFocus();
                return;
            }

            final AlertDialog dialogEmail = new AlertDialog.Builder(Application.current_activity)
                    .setMessage(getString(R.string.login_reset_password_message))
                    .setPositiveButton(getString(R.string.goon), null)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            dialogEmail.show();
            // The positive button is given a null listener and overridden after show(), because
            // getButton returns the button only once shown. Pressing it therefore does not close
            // the prompt automatically.
            dialogEmail.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stays empty when the reply has no message element, so the toast or dialog
                    // below can show a blank text.
                    String body="";

                    try {
                        // prepare throws if the current thread already has a Looper, and that
                        // exception is ignored.
                        Looper.prepare();
                    } catch (Exception e){}

                    try {
                        /* create map of parameters to post to server */
                        Map<String,String> data = new HashMap<>();

                        data.put("uuid",Application.UUID);
                        data.put("os","android");
                        data.put("app_version",""+Application.VERSION_INT);

                        data.put("email",userName);
                        data.put("type","forget_pass");

                        /* get remote data as a string */
                        String response = Remote.GetRemoteData("https://www.shop-portal.example/android/user_change.php",data);
                        // For a reply such as "<r><message>Sent</message>", i moves 9 characters
                        // past "<message>" to the text start, and the substring up to "</message>"
                        // gives "Sent".
                        if (!response.equals("")){
                            int i=response.indexOf("<message>");
                            if (i>0) {
                                i+=9;
                                int j = response.indexOf("</message>",i);
                                if (j>0) {
                                    body = response.substring(i,j);
                                }
                            }

                            // Success is detected by the literal substring "<result>1</result>".
                            // On success the prompt closes, the server message is shown, and OK
                            // also closes the login dialog. Otherwise the message is toasted and
                            // the prompt stays open.
                            if (response.contains("<result>1</result>")){
                                dialogEmail.dismiss();

                                AlertDialog ad = new AlertDialog.Builder(Application.current_activity)
                                        .setMessage(body)
                                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                DismissThisDialog();
                                            }
                                        })
                                        .create();
                                ad.show();
                            } else {
                                Toast.makeText(Application.current_activity,body,Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e){
                        ErrorHandler.PrintError(e);
                    }
                }
            });


        } catch (Exception e){
            ErrorHandler.PrintError(e);
        }
    }

    /* Helper functions */

    public static void RemoteFinish(){
        try {
            staticThis.dismiss();
        } catch (Exception e){
        }
    }
}
