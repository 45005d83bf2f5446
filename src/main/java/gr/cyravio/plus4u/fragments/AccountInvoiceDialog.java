/*
 * Edits one invoice profile of an account in a full-screen dialog that only its Cancel and Save
 * buttons can close. ShowDialog stores the caller's invoice, a working copy, the account and a
 * callback in static fields; onStart wires the buttons and fills the form once. Save validates the
 * form and puts the edited copy into the account's invoice list. It then keeps the change in
 * memory only, stores it locally, or posts it to the server, whose reply ServerUpdateResponse uses
 * to keep or roll back the list. Every path that closes the dialog runs the callback, and data
 * tells the caller which invoice won.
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
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.structures.AccountInfoInvoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountInvoiceDialog extends DialogFragment {

    /*********************************************************************************************************************************
     * Properties
     *********************************************************************************************************************************/

    private LinearLayout viewBase;
    /**
     * Stops onStart from refilling the form each time the dialog restarts, which would overwrite
     * what the user has typed since.
     */
    private boolean fieldsFilled;
    /**
     * What the caller reads after the callback: the starting invoice after a cancel, the edited
     * copy once Save passes validation. It is static, like the fields below, so all instances
     * share them and each ShowDialog call replaces them.
     */
    public static AccountInfoInvoice data;
    /**
     * initialInvoice is the caller's object; the form never writes to it, so it serves for
     * comparison and for finding its entry in the list by title. thisInvoice is the copy
     * ReadFields writes into.
     */
    private static AccountInfoInvoice initialInvoice, thisInvoice;
    /**
     * Owns the invoice list that Save rewrites and the default-invoice selection.
     */
    private static AccountInfo accountInfo;
    /**
     * Context for the toasts, the discard prompt and the message boxes.
     */
    private static Activity activity;
    /**
     * Set when Cancel is tapped and cleared when Save is tapped.
     */
    public static boolean cancelPressed;
    /**
     * Run after the dialog closes, on every closing path; its failures are only logged.
     */
    public static Runnable onDismiss;
    /**
     * Shown while the server request runs; ServerUpdateResponse dismisses it first.
     */
    private static Dialog DownloaderProgressDialog;
    /**
     * Snapshots taken just before Save changes the list: the whole list in its order, and the
     * invoices that were flagged default, since the save may clear those flags.
     */
    private static ArrayList<AccountInfoInvoice> invoicesBeforeSave, defaultsBeforeSave;

    /*********************************************************************************************************************************
     * Display
     *********************************************************************************************************************************/

    public void ShowDialog(final Activity actvt, AccountInfoInvoice invoice, AccountInfo inf, Runnable runOnDismiss) {
        // A dummy invoice's title is blanked on the caller's object before the copy is made. The
        // form then starts empty, the server request sends "New" as the invoice id, and the list
        // search matches entries with an empty title.
        if (invoice != null && invoice.isDummy) invoice.title = "";
        this.activity = actvt;
        this.data = invoice;
        this.accountInfo = inf;
        this.initialInvoice = invoice;
        // The form reads into this copy, so initialInvoice keeps the starting values for
        // SomethingChanged and for the discard path.
        this.thisInvoice = invoice.copyClass();
        this.onDismiss = runOnDismiss;
        this.cancelPressed = false;
        // With the fragment not cancelable, back presses and outside touches don't close the
        // dialog; only the buttons do.
        this.setCancelable(false);
        this.show(ExtendedFragmentManager.fragmentManager, "account_invoice_dialog");
    }

    /*********************************************************************************************************************************
     * Event Handlers
     *********************************************************************************************************************************/

    /*
     * Configure the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Translucent, titleless theme; onStart then stretches its window to the whole screen.
        Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(gr.cyravio.plus4u.R.layout.account_invoice);
        d.setCancelable(false);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation fails, the error is logged and a null view is returned; later lookups
        // through viewBase then fail inside their own try blocks.
        try {
            // Inflate the layout
            viewBase = (LinearLayout) inflater.inflate(gr.cyravio.plus4u.R.layout.account_invoice, container, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        // viewBase is the view that FillFields, ReadFields and DataValidation search; the buttons
        // are found through the dialog instead.
        return viewBase;
    }

    /*
     * Initializing stuff (should be done after OnCreateView)
     */
    @Override
    public void onStart() {
        super.onStart();
        try {

            // Dialog display parameters
            final Dialog d = getDialog();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starts from the window's current attributes, then overrides position, size and
            // flags.
            lp.copyFrom(d.getWindow().getAttributes());
            lp.gravity = Gravity.CENTER;
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            // The assignment replaces the flags wholesale, so any flags copied above are dropped
            // and only FLAG_LAYOUT_IN_SCREEN stays.
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            d.getWindow().setAttributes(lp);

            // Cancel button
            ((View) d.findViewById(gr.cyravio.plus4u.R.id.accountinvoice_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    cancelPressed = true;
                    // Reads the form first, so SomethingChanged compares what is on screen now
                    // with the starting invoice.
                    ReadFields();
                    if (SomethingChanged()) {
                        new android.app.AlertDialog.Builder(activity).
                                setMessage(getString(gr.cyravio.plus4u.R.string.something_changed)).
                                setPositiveButton(getString(gr.cyravio.plus4u.R.string.answer_discard_changes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // d is the fragment's own dialog, so this closes the
                                        // editor as well as the prompt.
                                        d.dismiss();
                                        // After a save the server did not confirm, data points to
                                        // the edited copy; this hands the caller its starting
                                        // invoice back.
                                        data = initialInvoice;
                                        // The try also absorbs the NullPointerException when no
                                        // callback was passed.
                                        try { onDismiss.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                                    }
                                }).
                                setNegativeButton(getString(gr.cyravio.plus4u.R.string.answer_return), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the prompt closes; the edits stay in the form.
                                        dialog.dismiss();
                                    }
                                }).
                                create().show();
                    } else {
                        // Nothing changed, so the dialog closes without asking.
                        dismiss();
                        try { onDismiss.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                    }
                }
            });

            // Save button
            ((View) d.findViewById(gr.cyravio.plus4u.R.id.accountinvoice_save)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    cancelPressed = false;
                    ReadFields();
                    // DataValidation checks the widgets, not thisInvoice; a failure leaves the
                    // dialog open with focus on the first blank field.
                    if (DataValidation()) {
                        // Saving always marks the invoice as no longer a dummy. From here on, data
                        // points to the edited copy, not the original. Each path below closes the
                        // dialog once the invoice is kept; a server save closes it only when the
                        // server confirms.
                        thisInvoice.isDummy = false;
                        data = thisInvoice;
                        // The list as it stands, so that ServerUpdateResponse can take back a save
                        // that the server does not confirm.
                        invoicesBeforeSave = new ArrayList<>(accountInfo.invoices);
                        defaultsBeforeSave = new ArrayList<>();
                        for (AccountInfoInvoice invoice : accountInfo.invoices) if (invoice.isDefault) defaultsBeforeSave.add(invoice);
                        int i;
                        for (i=0; i<accountInfo.invoices.size(); i++) {
                            // When the edited invoice is the default, every invoice in the list
                            // loses the flag, including entries that the next test removes.
                            if (data.isDefault) accountInfo.invoices.get(i).isDefault = false;
                            // Every entry whose title matches the starting title is removed,
                            // duplicates too; stepping i back keeps the entry that shifts into
                            // slot i from being skipped.
                            if (accountInfo.invoices.get(i).title.equals(initialInvoice.title)) {
                                accountInfo.invoices.remove(i);
                                i--;
                            }
                        }
                        // The loop always ends with i equal to the list size, so the test picks 0
                        // and the edited invoice goes to the front. Example: editing B in [A, B,
                        // C] removes B, the loop exits at i = 2 = size, and the result is [data,
                        // A, C].
                        accountInfo.invoices.add((i >= accountInfo.invoices.size() ? 0 : i), data);
                        // A quick-order account keeps the change in memory only: no server request
                        // and no local store.
                        if (accountInfo.isQuickOrder) {
                            dismiss();
                            try { onDismiss.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                        } else {
                            // Logged in: the server gets the change first, and the dialog stays
                            // open until ServerUpdateResponse reads the reply.
                            if (ApplicationClass.isLoggedIn) {
                                Map<String, String> post = new HashMap<>();
                                post.put("uuid", Application.UUID);
                                post.put("os", "android");
                                post.put("app_version", "" + Application.VERSION_INT);
                                post.put("type", "invoice");
                                post.put("action", "update");
                                post.put("email", Strings.NullToEmpty(ApplicationClass.Username));
                                post.put("password", Strings.NullToEmpty(ApplicationClass.Password));
                                // The server is told which invoice to update by its starting
                                // title, or by "New" when that title is empty, as it is for a
                                // dummy.
                                post.put("cboInvID", Strings.NullToEmpty(Strings.NullToEmpty(initialInvoice.title).equals("") ? "New" : initialInvoice.title));
                                post.put("txtInvoiceTitle", Strings.NullToEmpty(data.title));
                                post.put("txtInvoiceCompany", Strings.NullToEmpty(data.company));
                                post.put("txtInvoiceProfession", Strings.NullToEmpty(data.profession));
                                post.put("txtInvoiceAddress", Strings.NullToEmpty(data.address));
                                post.put("txtInvoiceAFM", Strings.NullToEmpty(data.afm));
                                post.put("txtInvoiceDOY", Strings.NullToEmpty(data.doy));
                                post.put("txtInvoicePhone", data.phone);
                                // The default flag travels as "1" or "0".
                                post.put("isdefault", data.isDefault ? "1" : "0");
                                DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), gr.cyravio.plus4u.R.layout.dialog_loading, getString(gr.cyravio.plus4u.R.string.accountlist_updating));
                                // A one-element array, so the background lambda can hand its
                                // result to the completion lambda.
                                final String[] responseXML = new String[1];
                                // The first task fetches the reply into responseXML; the second
                                // passes it to ServerUpdateResponse.
                                Threads.RunOnBackground(
                                    () -> responseXML[0] = Remote.GetRemoteData("https://www.invoicing.example/android/user_change.php", post),
                                    () -> ServerUpdateResponse(responseXML[0])
                                );
                            } else {
                                // Not logged in: the change is stored on the device alone, with
                                // the same default handling as a confirmed server save.
                                if (data.isDefault) {
                                    accountInfo.ClearDefaultInvoice();
                                    // The flag is set again after the clear, so data stays the
                                    // default whatever the clear touched.
                                    data.isDefault = true;
                                    accountInfo.selectedInvoice = data;
                                    // The default is remembered by title under "selectedInvoice";
                                    // commit writes synchronously.
                                    ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedInvoice", Strings.NullToEmpty(data.title)).commit();
                                }
                                accountInfo.SaveAddressesAndInvoicesLocally();
                                dismiss();
                                try { onDismiss.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                            }
                        }
                    }
                }
            });

            // Fill fields
            if (!fieldsFilled) {
                FillFields();
                fieldsFilled = true;
            }

            // Fix the field text when a field loses focus
            View.OnFocusChangeListener fcl = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        // Acts only when an EditText loses focus; any exception from FixViewText
                        // is swallowed.
                        if (!hasFocus && v instanceof EditText) {
                            GlobalStorage.FixViewText((EditText) v);
                        }
                    } catch (Exception ex) {};
                }
            };
            viewBase.findViewById(R.id.accountinvoice_title).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_company).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_profession).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_address).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_afm).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_doy).setOnFocusChangeListener(fcl);
            viewBase.findViewById(R.id.accountinvoice_phone).setOnFocusChangeListener(fcl);
            // The checkbox shares the listener, but since it is not an EditText the listener
            // leaves it alone.
            viewBase.findViewById(R.id.accountinvoice_default).setOnFocusChangeListener(fcl);

        } catch (Exception ex) {};
    }

    /*
     * Manually collect garbage on resume
     */
    @Override
    public void onResume() {
        super.onResume();
        // System.gc only asks the runtime to collect; the runtime may do nothing.
        try { System.gc(); } catch (Exception ex) {}
    }

    /*
    * Manually collect garbage on pause
    */
    @Override
    public void onPause() {
        super.onPause();
        try { System.gc(); } catch (Exception ex) {}
    }

    /*********************************************************************************************************************************
     * Collateral Functions
     *********************************************************************************************************************************/

    /*
     * Set the values to the UI fields
     */
    private void FillFields() {
        // Every field is filled from the working copy, with null shown as empty text; a failed
        // lookup stops the rest and is only logged.
        try {
            ((EditText) viewBase.findViewById(R.id.accountinvoice_title)).setText(Strings.NullToEmpty(thisInvoice.title));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_company)).setText(Strings.NullToEmpty(thisInvoice.company));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_profession)).setText(Strings.NullToEmpty(thisInvoice.profession));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_address)).setText(Strings.NullToEmpty(thisInvoice.address));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_afm)).setText(Strings.NullToEmpty(thisInvoice.afm));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_doy)).setText(Strings.NullToEmpty(thisInvoice.doy));
            ((EditText) viewBase.findViewById(R.id.accountinvoice_phone)).setText(Strings.NullToEmpty(thisInvoice.phone));
            ((CheckBox) viewBase.findViewById(R.id.accountinvoice_default)).setChecked(thisInvoice.isDefault);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); };
    }

    /*
     * Read the values from the UI fields
     */
    private void ReadFields() {
        // Values are copied as typed, untrimmed; if a lookup throws, the fields after it keep
        // their old values in thisInvoice.
        try {
            thisInvoice.title = ((EditText) viewBase.findViewById(R.id.accountinvoice_title)).getText().toString();
            thisInvoice.company = ((EditText) viewBase.findViewById(R.id.accountinvoice_company)).getText().toString();
            thisInvoice.profession = ((EditText) viewBase.findViewById(R.id.accountinvoice_profession)).getText().toString();
            thisInvoice.address = ((EditText) viewBase.findViewById(R.id.accountinvoice_address)).getText().toString();
            thisInvoice.doy = ((EditText) viewBase.findViewById(R.id.accountinvoice_doy)).getText().toString();
            thisInvoice.afm = ((EditText) viewBase.findViewById(R.id.accountinvoice_afm)).getText().toString();
            thisInvoice.phone = ((EditText) viewBase.findViewById(R.id.accountinvoice_phone)).getText().toString();
            thisInvoice.isDefault = ((CheckBox) viewBase.findViewById(R.id.accountinvoice_default)).isChecked();
        } catch (Exception ex) { ErrorHandler.PrintError(ex); };
    }

    /*
     * Check whatever there are changes in the data
     */
    private boolean SomethingChanged() {
        // Null and empty count as equal, so an invoice with a null company and an empty company
        // field shows no change; the first difference found returns true.
        if (!Strings.NullToEmpty(thisInvoice.title).equals(Strings.NullToEmpty(initialInvoice.title))) return true;
        if (!Strings.NullToEmpty(thisInvoice.company).equals(Strings.NullToEmpty(initialInvoice.company))) return true;
        if (!Strings.NullToEmpty(thisInvoice.profession).equals(Strings.NullToEmpty(initialInvoice.profession))) return true;
        if (!Strings.NullToEmpty(thisInvoice.address).equals(Strings.NullToEmpty(initialInvoice.address))) return true;
        if (!Strings.NullToEmpty(thisInvoice.doy).equals(Strings.NullToEmpty(initialInvoice.doy))) return true;
        if (!Strings.NullToEmpty(thisInvoice.afm).equals(Strings.NullToEmpty(initialInvoice.afm))) return true;
        if (!Strings.NullToEmpty(thisInvoice.phone).equals(Strings.NullToEmpty(initialInvoice.phone))) return true;
        if (thisInvoice.isDefault != initialInvoice.isDefault) return true;
        return false;
    }

    /*
     * Data validation
     */
    private boolean DataValidation() {
        // Fields are checked in form order, and the first blank one stops the check.
        // Whitespace-only input counts as blank, since "  " trims to "". The default checkbox is
        // not checked at all.
        try {

            // Check the fields
            EditText control = (EditText) viewBase.findViewById(R.id.accountinvoice_title);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_title), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_company);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_company), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_profession);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_profession), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_address);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_address), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_afm);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_afm), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_doy);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_doy), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }
            control = (EditText) viewBase.findViewById(R.id.accountinvoice_phone);
            if (control.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_phone), Toast.LENGTH_SHORT).show();
                control.requestFocus();
                return false;
            }

            // Done
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); };
        // Reached only after an exception, so a failure while checking also blocks the save.
        return false;
    }

    /*
     * Got Server's response while the dialog is still open
     */
    public void ServerUpdateResponse(String rawData) {

        // Remove progress bar
        try { DownloaderProgressDialog.dismiss(); } catch (Exception ex) {}

        try {

            // Unless the server confirms the save, the list goes back to how it was, so a retry
            // or a cancel starts from it again.
            if (!Strings.NullToEmpty(rawData).contains("<result>1</result>")) {
                // clear and addAll put back the saved order, and the loop below flags the old
                // defaults again. Any reply without a result of 1 triggers this, network errors
                // included.
                accountInfo.invoices.clear();
                accountInfo.invoices.addAll(invoicesBeforeSave);
                for (AccountInfoInvoice invoice : defaultsBeforeSave) invoice.isDefault = true;
            }

            // Failure: the dialog stays open for a retry
            if (Strings.NullToEmpty(rawData).equals("#!DOWNLOADER_ERROR!#")) {
                // A downloader error marker means the request failed; the dialog stays open with
                // the form intact, so Save can be tapped again.
                Dialogs.MessageBox(activity, R.string.network_no_connection, R.string.network_no_network);
                return;
            }

            // Empty response
            if (rawData.equals("")) {
                // An empty reply is handled the same way as a network failure.
                Dialogs.MessageBox(activity, R.string.network_no_connection, R.string.network_no_network);
                return;
            }

            // If we have a result, extract it
            String ResultMsg = "";
            // Example: for "<result>1</result><message>OK</message>", "<message>" is found at 18,
            // adding its 9 characters gives 27, "</message>" starts at 29, and ResultMsg is "OK".
            // A missing tag leaves ResultMsg empty, and the toast still shows.
            int ResultStart = rawData.indexOf("<message>");
            if (ResultStart > 0) {
                ResultStart += 9;
                int ResultEnd = rawData.indexOf("</message>", ResultStart);
                if (ResultEnd > 0)
                    ResultMsg = rawData.substring(ResultStart, ResultEnd);
            }

            // Show the server's message
            Toast.makeText(activity, ResultMsg, Toast.LENGTH_LONG).show();

            // If we are successful, we also update the locals
            if (rawData.contains("<result>1</result>")) {

                // Dismiss the dialog
                dismiss();

                // Save the edited invoice
                if (data.isDefault) {
                    accountInfo.ClearDefaultInvoice();
                    data.isDefault = true;
                    accountInfo.selectedInvoice = data;
                    ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedInvoice", Strings.NullToEmpty(data.title)).commit();
                }
                // On a confirmed save the list already holds the edited invoice, so only the
                // default selection and the local copy are updated here. Any other reply only
                // shows its message and leaves the dialog open for another try.
                accountInfo.SaveAddressesAndInvoicesLocally();

                // Finally, do something after the dismissal of the dialog & save process is finished
                try { onDismiss.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
            }
        } catch (Exception onEx) { ErrorHandler.PrintError(onEx); }
    }
}
