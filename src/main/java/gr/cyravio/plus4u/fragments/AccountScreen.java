package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen "my account" dialog: the personal data of an AccountInfo, with the way to its
 * addresses and invoice details. State is held in static fields, so only one instance should be
 * shown at a time; callers read thisAccountData and its savePressed flag after it closes.
 */
public class AccountScreen extends DialogFragment {
    private LinearLayout viewBase;
    private boolean fieldsFilled;
    public static AccountInfo thisAccountData;
    private static Activity activity;
    private static Object caller;
    private static String callbackMethod;
    private static boolean showAddresses;
    private static boolean showInvoices;
    private static boolean showMissingFields;
    private static Dialog DownloaderProgressDialog;

    /**
     * Stores the caller's data in the static fields before showing. With editCopy the screen works
     * on a copy, so closing without saving leaves the caller's object as it was; otherwise the
     * given object is edited in place. After the dialog closes, the caller's public no-argument
     * method named callbackMethodName (if any) is invoked.
     */
    public void ShowDialog(Activity parent, Object dialogCaller, AccountInfo accountdata, boolean isQuickOrder, boolean showaddresses, boolean showinvoices, boolean showmissingfields, String callbackMethodName, boolean editCopy) {
        activity = parent;
        caller = dialogCaller;
        thisAccountData = editCopy ? accountdata.copyClass() : accountdata;
        thisAccountData.isQuickOrder = isQuickOrder;
        thisAccountData.savePressed = false;
        showAddresses = showaddresses;
        showInvoices = showinvoices;
        showMissingFields = showmissingfields;
        callbackMethod = callbackMethodName;
        setCancelable(false);
        show(ExtendedFragmentManager.fragmentManager, "account_screen");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            viewBase = (LinearLayout) inflater.inflate(R.layout.account_screen, container, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return viewBase;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.gravity = Gravity.CENTER;
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dialog.getWindow().setAttributes(lp);

            viewBase.findViewById(R.id.accountscreen_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    thisAccountData.savePressed = false;
                    dismissThisDialog();
                }
            });

            viewBase.findViewById(R.id.accountscreen_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    SavePressed();
                }
            });

            // Addresses and invoices are edited by their own lists; what they change is kept in
            // the same AccountInfo and stored on the device unless this is a quick order.
            viewBase.findViewById(R.id.accountscreen_addresses).setVisibility(showAddresses ? View.VISIBLE : View.GONE);
            viewBase.findViewById(R.id.accountscreen_addresses).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    new AccountAddressList().ShowDialog(activity, thisAccountData, false, new Runnable() {
                        @Override
                        public void run() {
                            if (!thisAccountData.isQuickOrder) thisAccountData.SaveAddressesAndInvoicesLocally();
                        }
                    });
                }
            });

            viewBase.findViewById(R.id.accountscreen_invoices).setVisibility(showInvoices ? View.VISIBLE : View.GONE);
            viewBase.findViewById(R.id.accountscreen_invoices).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    new AccountInvoiceList().ShowDialog(activity, thisAccountData, false, new Runnable() {
                        @Override
                        public void run() {
                            if (!thisAccountData.isQuickOrder) thisAccountData.SaveAddressesAndInvoicesLocally();
                        }
                    });
                }
            });

            // The message ValidateData left behind tells the user what is still missing.
            nvkTextView message = (nvkTextView) viewBase.findViewById(R.id.accountscreen_message);
            message.setText(Strings.NullToEmpty(thisAccountData.missingFieldsMessage));
            message.setVisibility(showMissingFields && !Strings.isEmptyOrNull(thisAccountData.missingFieldsMessage) ? View.VISIBLE : View.GONE);

            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    try {
                        if ((!b) && (view instanceof EditText))
                            GlobalStorage.FixViewText((EditText) view);
                    } catch (Exception e) {
                    }
                }
            };
            viewBase.findViewById(R.id.accountscreen_firstname).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountscreen_lastname).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountscreen_email).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountscreen_phone).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountscreen_mobile).setOnFocusChangeListener(onFocusChangeListener);

            if (!fieldsFilled) {
                FillFields();
                fieldsFilled = true;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    private void FillFields() {
        try {
            ((EditText) viewBase.findViewById(R.id.accountscreen_firstname)).setText(Strings.NullToEmpty(thisAccountData.firstName));
            ((EditText) viewBase.findViewById(R.id.accountscreen_lastname)).setText(Strings.NullToEmpty(thisAccountData.lastName));
            ((EditText) viewBase.findViewById(R.id.accountscreen_email)).setText(Strings.NullToEmpty(thisAccountData.email));
            ((EditText) viewBase.findViewById(R.id.accountscreen_phone)).setText(Strings.NullToEmpty(thisAccountData.phone));
            ((EditText) viewBase.findViewById(R.id.accountscreen_mobile)).setText(Strings.NullToEmpty(thisAccountData.mobile));
            // A signed-in user's e-mail is the login name, so it is not changed here.
            viewBase.findViewById(R.id.accountscreen_email).setEnabled(!(ApplicationClass.isLoggedIn && !thisAccountData.isQuickOrder));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Validates the fields, then keeps the data: in memory for a quick order, on the server and
     * the device for a signed-in user, on the device only otherwise.
     */
    private void SavePressed() {
        try {
            if (!DataValidation()) return;

            thisAccountData.firstName = ((EditText) viewBase.findViewById(R.id.accountscreen_firstname)).getText().toString().trim();
            thisAccountData.lastName = ((EditText) viewBase.findViewById(R.id.accountscreen_lastname)).getText().toString().trim();
            thisAccountData.email = ((EditText) viewBase.findViewById(R.id.accountscreen_email)).getText().toString().trim();
            thisAccountData.phone = ((EditText) viewBase.findViewById(R.id.accountscreen_phone)).getText().toString().trim();
            thisAccountData.mobile = ((EditText) viewBase.findViewById(R.id.accountscreen_mobile)).getText().toString().trim();

            if (thisAccountData.isQuickOrder) {
                thisAccountData.savePressed = true;
                dismissThisDialog();
            } else if (ApplicationClass.isLoggedIn) {
                Map<String, String> postData = new HashMap<>();
                postData.put("uuid", Application.UUID);
                postData.put("os", "android");
                postData.put("app_version", "" + Application.VERSION_INT);
                postData.put("type", "personal");
                postData.put("action", "update");
                postData.put("email", Strings.NullToEmpty(ApplicationClass.Username));
                postData.put("password", Strings.NullToEmpty(ApplicationClass.Password));
                postData.put("txtFirstName", Strings.NullToEmpty(thisAccountData.firstName));
                postData.put("txtLastName", Strings.NullToEmpty(thisAccountData.lastName));
                postData.put("txtPhone", Strings.NullToEmpty(thisAccountData.phone));
                postData.put("txtMobile", Strings.NullToEmpty(thisAccountData.mobile));

                DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
                final String[] response = new String[1];
                Threads.RunOnBackground(() -> response[0] = Remote.GetRemoteData("https://www.shop.example/android/user_change.php", postData)
                        , () -> ServerUpdateResponse(response[0]));
            } else {
                thisAccountData.SaveDataLocally();
                thisAccountData.savePressed = true;
                dismissThisDialog();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Reads the user_change.php reply the way the address and invoice dialogs do: the message is
     * toasted, and only result 1 stores the data and closes the dialog.
     */
    public void ServerUpdateResponse(String responseText) {
        String message = "";

        try { DownloaderProgressDialog.dismiss(); } catch (Exception ex) { /* Ignore */ }

        try {
            if (Strings.NullToEmpty(responseText).equals("#!DOWNLOADER_ERROR!#"))
                return;

            if (!responseText.equals("")) {
                int pos1 = responseText.indexOf("<message>"), pos2;
                if (pos1 > 0) {
                    pos1 += 9;
                    pos2 = responseText.indexOf("</message>", pos1);
                    if (pos2 > 0) {
                        message = responseText.substring(pos1, pos2);
                    }
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                if (responseText.contains("<result>1</result>")) {
                    thisAccountData.SaveDataLocally();
                    thisAccountData.savePressed = true;
                    dismissThisDialog();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    private boolean DataValidation() {
        try {
            String prefix = getString(R.string.please_fill_fields) + " ";
            EditText field = (EditText) viewBase.findViewById(R.id.accountscreen_firstname);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountscreen_please_fill_fields_onoma), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountscreen_lastname);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountscreen_please_fill_fields_onoma), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountscreen_email);
            if (!Strings.isValidEmail(field.getText().toString().trim())) {
                Toast.makeText(activity, prefix + getString(R.string.accountscreen_please_fill_fields_email), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return false;
    }

    /**
     * The caller is notified even if dismiss() throws; it reads savePressed to tell a save from a
     * cancel.
     */
    private void dismissThisDialog() {
        try {
            dismiss();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        if (caller != null && callbackMethod != null) {
            try {
                Method m = caller.getClass().getMethod(callbackMethod);
                m.invoke(caller);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    }
}
