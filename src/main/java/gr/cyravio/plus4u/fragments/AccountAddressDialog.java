/*
 * Edits one delivery address in a full-screen dialog and saves it into the account's address list,
 * in memory only, on the server or in local storage. ShowDialog puts the caller's address, account
 * and callback into static fields, then onStart wires the buttons and fills the form once from a
 * copy of the address. Save validates the form, rewrites the address list with the edited copy at
 * the front and, for a logged-in user, posts it and lets ServerUpdateResponse keep the change or
 * roll the list back. Every path that closes the dialog runs the caller's onDismiss, which can
 * read the outcome from the public data field.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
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

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.ExtendedSpinnerContent;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.structures.AccountInfoAddress;
import gr.cyravio.plus4u.structures.Area;
import gr.cyravio.plus4u.views.ExtendedSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAddressDialog extends DialogFragment {

    /**
     * The static fields below are shared by every instance and outlive any one of them; ShowDialog
     * must set them before show() leads to onStart, which reads them.
     */
    private static Activity                                           activity;
    /**
     * Result handed back to the caller: the edited copy after a valid save, or the original
     * address when the user discards changes.
     */
    public static AccountInfoAddress                                  data;
    private static AccountInfo                                        accountInfo;
    /**
     * The caller's own object, never edited by the form; its title is the key Save uses to find
     * the entry to replace and the id sent to the server.
     */
    private static AccountInfoAddress                                 initialAddress;
    /**
     * Working copy that ReadFields and the country buttons write into, so the caller's object
     * stays as it was until Save assigns the copy to data.
     */
    private static AccountInfoAddress                                 thisAddress;
    public static Runnable                                            onDismiss;
    /**
     * Set to true by Cancel and to false by Save before either goes on.
     */
    public static boolean                                             cancelPressed;
    private        LinearLayout                                       viewBase;
    /**
     * Per instance, not static: stops FillFields from running on a later onStart, which would
     * overwrite what the user has already typed.
     */
    private        boolean                                            fieldsFilled;
    private static Dialog                                             DownloaderProgressDialog;
    /**
     * Shallow copy of the list taken by Save just before it edits the list; ServerUpdateResponse
     * puts it back when the server does not confirm.
     */
    private static ArrayList<AccountInfoAddress>                      addressesBeforeSave;
    /**
     * The entries that were default at that moment. Save clears isDefault on the shared objects
     * themselves, so restoring the copied list alone would not bring those flags back.
     */
    private static ArrayList<AccountInfoAddress>                      defaultsBeforeSave;

    /**
     * Entry point for showing the dialog; callData must be non-null because copyClass is called on
     * it. The fragment is made non-cancelable so Back or an outside tap cannot close it without
     * going through a path that runs onDismiss.
     */
    public void ShowDialog(Activity callActivity, AccountInfoAddress callData, AccountInfo callAccountInfo, Runnable callOnDismiss) {

        // This clears the title on the caller's own object, which is also initialAddress. A dummy
        // address therefore compares as unchanged while the title field is empty, and a save sends
        // "New" as the address id.
        if ((callData != null) && (callData.isDummy)) callData.title = "";

        activity = callActivity;
        data = callData;
        accountInfo = callAccountInfo;
        initialAddress = callData;
        thisAddress = callData.copyClass();
        onDismiss = callOnDismiss;

        cancelPressed = false;
        setCancelable(false);
        show(ExtendedFragmentManager.fragmentManager, "account_address_dialog");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout set here is replaced by the view returned from onCreateView, which
        // DialogFragment installs as the dialog's content. As a result, dialog.findViewById in
        // onStart and viewBase.findViewById elsewhere search the same tree.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.account_address);
        dialog.setCancelable(false);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // viewBase is the tree that FillFields, ReadFields, DataValidation and the focus
            // listeners read from.
            viewBase = (LinearLayout) inflater.inflate(R.layout.account_address, container, false);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return viewBase;
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only a hint to the VM to collect garbage; the catch keeps any failure from breaking
            // the lifecycle call, as in onPause.
            System.gc();
        } catch (Exception e) {
        }
    }


    @Override
    public void onStart() {

        super.onStart();

        // All of the setup shares this one try with an empty catch, so an exception at any step
        // silently skips everything after it, including later listeners and the filling of the
        // fields.
        try {
            final Dialog dialog = getDialog();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.gravity = Gravity.CENTER;
            params.width = Metrics.screenWidth;
            params.height = Metrics.screenHeight;
            // The window is sized to the whole screen from Metrics and centred. flags is assigned,
            // not combined, so any flags copied from the window's attributes are replaced by
            // FLAG_LAYOUT_IN_SCREEN alone.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dialog.getWindow().setAttributes(params);

            // The two country buttons act as a pair: the chosen one gets the normal background and
            // the other the disabled one, so the backgrounds track thisAddress.countryGreece. Both
            // listeners must exist before FillFields, which selects the stored country by clicking
            // one of them.
            dialog.findViewById(R.id.accountaddress_greece).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    thisAddress.countryGreece = true;
                    dialog.findViewById(R.id.accountaddress_greece).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button : R.drawable.button_disabled);
                    dialog.findViewById(R.id.accountaddress_cyprus).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button_disabled : R.drawable.button);
                }
            });

            dialog.findViewById(R.id.accountaddress_cyprus).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    thisAddress.countryGreece = false;
                    dialog.findViewById(R.id.accountaddress_greece).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button : R.drawable.button_disabled);
                    dialog.findViewById(R.id.accountaddress_cyprus).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button_disabled : R.drawable.button);
                }
            });

            // Cancel first reads the form into thisAddress, so SomethingChanged compares what is
            // on screen with initialAddress. With changes, a confirmation offers to discard or to
            // return; with none, the dialog closes at once. Closing always runs onDismiss inside a
            // try, so an exception from the callback is only logged.
            dialog.findViewById(R.id.accountaddress_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Media.ClickEffect(view);
                    cancelPressed = true;
                    ReadFields();
                    if (SomethingChanged()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(AccountAddressDialog.this.getString(R.string.something_changed))
                                .setPositiveButton(getString(R.string.answer_discard_changes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int id) {
                                        dialogInterface.dismiss();
                                        dialog.dismiss();
                                        // Puts the untouched original back as the result. A server
                                        // save that failed earlier leaves data pointing at the
                                        // edited copy, and this undoes that.
                                        data = initialAddress;
                                        try {
                                            onDismiss.run();
                                        } catch (Exception e) {
                                            ErrorHandler.PrintError(e);
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.answer_return), new DialogInterface.OnClickListener() {
                            // Return closes only the confirmation, leaving the edit dialog open
                            // with its contents as typed.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    } else {
                        AccountAddressDialog.this.dismiss();
                        try {
                            onDismiss.run();
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    }
                }
            });

            // Save reads the form and then validates the widgets themselves. On failure,
            // DataValidation has already shown a toast and focused the field, and nothing else
            // happens.
            dialog.findViewById(R.id.accountaddress_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Media.ClickEffect(view);
                    cancelPressed = false;
                    ReadFields();

                    if (DataValidation()) {
                        // From here the copy is a real address and the result, and the account's
                        // list is changed in place.
                        thisAddress.isDummy = false;
                        data = thisAddress;
                        try {
                            // The list as it stands, so that ServerUpdateResponse can take back a
                            // save that the server does not confirm.
                            addressesBeforeSave = new ArrayList<>(accountInfo.addresses);
                            defaultsBeforeSave = new ArrayList<>();
                            for (AccountInfoAddress address : accountInfo.addresses) if (address.isDefault) defaultsBeforeSave.add(address);
                            // Drop the edited address from the list (and clear other defaults if this one is default)
                            int i;
                            for (i = 0; i < accountInfo.addresses.size(); i++) {
                                if (data.isDefault) {
                                    accountInfo.addresses.get(i).isDefault = false;
                                }
                                if (accountInfo.addresses.get(i).title.equals(initialAddress.title)) {
                                    accountInfo.addresses.remove(i);
                                    i--;
                                }
                            }
                            // The loop only ends with i equal to the list's size, so this always
                            // inserts at index 0; in the example the list becomes [edited B, A,
                            // C]. Because titles are the key, an address whose original title was
                            // empty also displaces any entry with an empty title.
                            accountInfo.addresses.add(i >= accountInfo.addresses.size() ? 0 : i, data);

                            // In quick-order mode the change stays in memory only: nothing is
                            // posted or stored locally, and defaults are handled only by the
                            // clearing in the loop above.
                            if (accountInfo.isQuickOrder) {
                                AccountAddressDialog.this.dismiss();
                                try {
                                    onDismiss.run();
                                } catch (Exception e) {
                                    ErrorHandler.PrintError(e);
                                }
                            } else {
                                // A logged-in user's change goes to the server as form fields.
                                // Each text passes through NullToEmpty, so no null reaches the
                                // map, and the two flags become "0"/"1" strings, with Greece sent
                                // as country "0" and the other country as "1".
                                if (ApplicationClass.isLoggedIn) {
                                    Map<String, String> postData = new HashMap<>();
                                    postData.put("uuid", Application.UUID);
                                    postData.put("os", "android");
                                    postData.put("app_version", "" + Application.VERSION_INT);
                                    postData.put("type", "address");
                                    postData.put("action", "update");
                                    postData.put("email", Strings.NullToEmpty(ApplicationClass.Username));
                                    postData.put("password", Strings.NullToEmpty(ApplicationClass.Password));
                                    // The server identifies the address by its original title, not
                                    // the edited one; when that title is empty (a dummy or new
                                    // address) the id sent is "New".
                                    postData.put("cboAddrID", Strings.NullToEmpty(Strings.NullToEmpty(initialAddress.title).equals("") ? "New" : initialAddress.title));
                                    postData.put("txtAddrTitle", Strings.NullToEmpty(data.title));
                                    postData.put("txtAddress", Strings.NullToEmpty(data.address));
                                    postData.put("txtAddressNo", Strings.NullToEmpty(data.addressno));
                                    postData.put("txtAddrTK", Strings.NullToEmpty(data.tk));
                                    postData.put("txtAddrCity", Strings.NullToEmpty(data.city));
                                    postData.put("cboAddrNomos", Strings.NullToEmpty(data.area));
                                    postData.put("cboAddrCountry", data.countryGreece ? "0" : "1");
                                    postData.put("txtAddrPhone", Strings.NullToEmpty(data.phone));
                                    postData.put("txtAddrPhone2", Strings.NullToEmpty(data.phone2));
                                    postData.put("txtAddrComments", Strings.NullToEmpty(data.comment));
                                    postData.put("isdefault", data.isDefault ? "1" : "0");

                                    // Kept in a static field so that ServerUpdateResponse can
                                    // close it.
                                    DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading,getString(R.string.accountlist_updating));
                                    // A one-element array, because the lambdas can only capture an
                                    // effectively final variable. The background task stores the
                                    // reply in it, and the second runnable hands that reply to
                                    // ServerUpdateResponse.
                                    final String[] response = new String[1];
                                    Threads.RunOnBackground(() -> response[0] = Remote.GetRemoteData("https://www.shop.example/android/user_change.php", postData)
                                            , () -> ServerUpdateResponse(response[0]));
                                } else {
                                    // A guest's address is saved only on the device. For a default
                                    // address, isDefault is set again on data right after
                                    // ClearDefaultAddress, since data is now in the list, so data
                                    // ends up marked default whatever that call changed. The
                                    // choice is kept by title in the "accountdata" preferences,
                                    // and commit writes it synchronously before the dialog closes.
                                    if (data.isDefault) {
                                        accountInfo.ClearDefaultAddress();
                                        data.isDefault = true;
                                        accountInfo.selectedAddress = data;
                                        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedAddress", Strings.NullToEmpty(data.title)).commit();
                                    }
                                    accountInfo.SaveAddressesAndInvoicesLocally();
                                    AccountAddressDialog.this.dismiss();
                                    try {
                                        onDismiss.run();
                                    } catch (Exception e) {
                                        ErrorHandler.PrintError(e);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                    }
                }
            });


            // Each area entry shows Area.text and carries Area.value in stringValue1. ReadFields
            // stores that value in thisAddress.area, and FillFields turns it back into a position
            // through getAreaByValue, so the spinner must be initialized before FillFields runs.
            ExtendedSpinner spinnerArea = (ExtendedSpinner) dialog.findViewById(R.id.accountaddress_area);
            ArrayList<ExtendedSpinnerContent> contents = new ArrayList<>();
            for (int a = 0; a < GlobalStorage.Areas.size(); a++) {
                ExtendedSpinnerContent content = new ExtendedSpinnerContent();
                Area area = GlobalStorage.Areas.get(a);
                content.Text = area.text;
                content.stringValue1 = area.value;
                contents.add(content);
            }
            spinnerArea.Initialize(activity, AccountAddressDialog.this, "", contents, true);

            if (!fieldsFilled) {
                FillFields();
                fieldsFilled = true;
            }


            // When one of the eight text fields below loses focus, its EditText is passed to
            // GlobalStorage.FixViewText, and any exception from that is ignored.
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
            viewBase.findViewById(R.id.accountaddress_title).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_address).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_addressno).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_city).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_tk).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_phone).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_phone2).setOnFocusChangeListener(onFocusChangeListener);
            viewBase.findViewById(R.id.accountaddress_comment).setOnFocusChangeListener(onFocusChangeListener);

        } catch (Exception e) {
        }
    }

    /**
     * Finishes a logged-in save with the raw reply. Only a reply containing "<result>1</result>"
     * counts as success and closes the dialog; any other reply leaves it open for another try or a
     * cancel.
     */
    public void ServerUpdateResponse(String responseText) {

        String message = "";

        // Closed first, in its own try, so that a failure here cannot stop the handling of the
        // reply.
        try {
            DownloaderProgressDialog.dismiss();
        } catch (Exception e) {
        }

        try {
            // Unless the server confirms the save, the list goes back to how it was, so a retry
            // or a cancel starts from it again.
            if (!Strings.NullToEmpty(responseText).contains("<result>1</result>")) {
                // Restores the membership and order of the list, then sets isDefault back on the
                // former defaults. The edited copy stays in data and in the form.
                accountInfo.addresses.clear();
                accountInfo.addresses.addAll(addressesBeforeSave);
                for (AccountInfoAddress address : defaultsBeforeSave) address.isDefault = true;
            }
            // The downloader's error marker means no usable reply. The dialog stays open so the
            // user can retry, and the no-connection message is shown, as for an empty reply below.
            if (Strings.NullToEmpty(responseText).equals("#!DOWNLOADER_ERROR!#")) {
                Dialogs.MessageBox(activity, R.string.network_no_connection, R.string.network_no_network);
                return;
            }

            // For a non-empty reply, the text between <message> and </message> is shown as a
            // toast. If either tag is missing, or "<message>" is found only at index 0, the
            // message stays empty. Example: in "<result>1</result><message>Saved</message>",
            // "<message>" is at 18, pos1 becomes 27, "</message>" is at 32, and the message is
            // "Saved".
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

                // A confirmed save gets the same default handling as the guest path, then closes
                // the dialog, stores the list locally and runs onDismiss. An unconfirmed reply
                // only shows its toast, with the list already rolled back above.
                if (responseText.contains("<result>1</result>")) {
                    if (data.isDefault) {
                        accountInfo.ClearDefaultAddress();
                        data.isDefault = true;
                        accountInfo.selectedAddress = data;
                        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedAddress", Strings.NullToEmpty(data.title)).commit();
                    }
                    dismiss();
                    accountInfo.SaveAddressesAndInvoicesLocally();
                    try {
                        onDismiss.run();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
            } else {
                // An empty reply gets the same no-connection message as the downloader's error
                // marker, and the dialog stays open.
                Dialogs.MessageBox(activity, R.string.network_no_connection, R.string.network_no_network);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        } catch (Exception e) {
        }
    }


    /**
     * Copies thisAddress into the widgets. The country is set by clicking its button, so the
     * listener also updates both backgrounds. An exception is logged and leaves the remaining
     * widgets unfilled.
     */
    private void FillFields() {
        try {
            viewBase.findViewById(thisAddress.countryGreece ? R.id.accountaddress_greece : R.id.accountaddress_cyprus).performClick();
            ((EditText) viewBase.findViewById(R.id.accountaddress_title)).setText(Strings.NullToEmpty(thisAddress.title));
            ((EditText) viewBase.findViewById(R.id.accountaddress_address)).setText(Strings.NullToEmpty(thisAddress.address));
            ((EditText) viewBase.findViewById(R.id.accountaddress_addressno)).setText(Strings.NullToEmpty(thisAddress.addressno));
            ((EditText) viewBase.findViewById(R.id.accountaddress_city)).setText(Strings.NullToEmpty(thisAddress.city));
            ((ExtendedSpinner) viewBase.findViewById(R.id.accountaddress_area)).SetSelectedPosition(GlobalStorage.getAreaByValue(thisAddress.area).index);
            ((EditText) viewBase.findViewById(R.id.accountaddress_tk)).setText(Strings.NullToEmpty(thisAddress.tk));
            ((EditText) viewBase.findViewById(R.id.accountaddress_phone)).setText(Strings.NullToEmpty(thisAddress.phone));
            ((EditText) viewBase.findViewById(R.id.accountaddress_phone2)).setText(Strings.NullToEmpty(thisAddress.phone2));
            ((EditText) viewBase.findViewById(R.id.accountaddress_comment)).setText(Strings.NullToEmpty(thisAddress.comment));
            ((CheckBox) viewBase.findViewById(R.id.accountaddress_default)).setChecked(thisAddress.isDefault);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }


    /**
     * The reverse of FillFields: the untrimmed text of each widget, the area value of the selected
     * spinner item and the checkbox state go into thisAddress. The country is not read here,
     * because the buttons write it directly. An exception stops the copy, so later fields keep
     * their previous values.
     */
    private void ReadFields() {
        try {
            thisAddress.title = ((EditText) viewBase.findViewById(R.id.accountaddress_title)).getText().toString();
            thisAddress.address = ((EditText) viewBase.findViewById(R.id.accountaddress_address)).getText().toString();
            thisAddress.addressno = ((EditText) viewBase.findViewById(R.id.accountaddress_addressno)).getText().toString();
            thisAddress.city = ((EditText) viewBase.findViewById(R.id.accountaddress_city)).getText().toString();
            thisAddress.area = ((ExtendedSpinner) viewBase.findViewById(R.id.accountaddress_area)).SelectedItem.stringValue1;
            thisAddress.tk = ((EditText) viewBase.findViewById(R.id.accountaddress_tk)).getText().toString();
            thisAddress.phone = ((EditText) viewBase.findViewById(R.id.accountaddress_phone)).getText().toString();
            thisAddress.phone2 = ((EditText) viewBase.findViewById(R.id.accountaddress_phone2)).getText().toString();
            thisAddress.comment = ((EditText) viewBase.findViewById(R.id.accountaddress_comment)).getText().toString();
            thisAddress.isDefault = ((CheckBox) viewBase.findViewById(R.id.accountaddress_default)).isChecked();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Compares field by field and returns at the first difference. Strings go through NullToEmpty,
     * so null and "" count as equal, while the country and default flags are compared as booleans.
     */
    private boolean SomethingChanged() {
        if (thisAddress.countryGreece != initialAddress.countryGreece) return true;

        if (!Strings.NullToEmpty(thisAddress.title).equals(Strings.NullToEmpty(initialAddress.title))) return true;

        if (!Strings.NullToEmpty(thisAddress.address).equals(Strings.NullToEmpty(initialAddress.address))) return true;

        if (!Strings.NullToEmpty(thisAddress.addressno).equals(Strings.NullToEmpty(initialAddress.addressno))) return true;

        if (!Strings.NullToEmpty(thisAddress.city).equals(Strings.NullToEmpty(initialAddress.city))) return true;

        if (!Strings.NullToEmpty(thisAddress.area).equals(Strings.NullToEmpty(initialAddress.area))) return true;

        if (!Strings.NullToEmpty(thisAddress.tk).equals(Strings.NullToEmpty(initialAddress.tk))) return true;

        if (!Strings.NullToEmpty(thisAddress.phone).equals(Strings.NullToEmpty(initialAddress.phone))) return true;

        if (!Strings.NullToEmpty(thisAddress.phone2).equals(Strings.NullToEmpty(initialAddress.phone2))) return true;

        if (!Strings.NullToEmpty(thisAddress.comment).equals(Strings.NullToEmpty(initialAddress.comment))) return true;

        if (thisAddress.isDefault != initialAddress.isDefault) return true;

        return false;
    }


    /**
     * Checks six required fields in a fixed order: title, street, number, city, tk and phone. Text
     * is trimmed, so a field holding only spaces fails. The first empty field gets a toast of the
     * prefix plus its name, receives focus, and false is returned. phone2, comment, area and
     * country are not checked. An exception also returns false, so Save does nothing.
     */
    private boolean DataValidation() {
        try {
            String prefix = getString(R.string.accountaddress_please_fill_fields) + " ";
            EditText field = (EditText) viewBase.findViewById(R.id.accountaddress_title);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_title), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountaddress_address);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_address), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountaddress_addressno);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_addressno), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountaddress_city);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_city), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountaddress_tk);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_tk), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            field = (EditText) viewBase.findViewById(R.id.accountaddress_phone);
            if (field.getText().toString().trim().equals("")) {
                Toast.makeText(activity, prefix + getString(R.string.accountaddress_please_fill_fields_phone), Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return false;
            }

            return true;

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return false;
    }
}
