/*
 * Shows a full-screen dialog that lists an account's saved addresses under a leading "new address"
 * row, and lets the user pick, edit, add or delete addresses. ShowDialog stores the parent
 * activity, account data, mode and close callback in static fields. onStart, FillList, the adapter
 * and the delete handler all read those fields, so ShowDialog must run before the dialog starts.
 * FillList builds a sorted copy of the account's addresses for ListAdapter. The row listeners open
 * AccountAddressDialog, change the selected address, or delete an address through the server or
 * locally, and each of these paths redraws by calling FillList again.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.structures.AccountInfoAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AccountAddressList extends DialogFragment {
    private LinearLayout viewBase;
    /**
     * Static, so it is shared by every instance, and the most recent ShowDialog call decides which
     * account all of them read and change.
     */
    public static AccountInfo thisAccountData;
    private static boolean selectMode;
    private static Activity activity;
    private static Runnable callBack;
    private static Dialog DownloaderProgressDialog;
    /**
     * Index into the unsorted thisAccountData.addresses, not the displayed list. It is set just
     * before a delete and read again once the server answers.
     */
    private static int deleteIndex = -1;

    /**
     * In select mode, tapping a real address makes it the selected one and closes the dialog.
     * Otherwise tapping a row opens the editor. The callback runs on every close through
     * dismissThisDialog.
     */
    public void ShowDialog(Activity parent, AccountInfo accountdata, boolean selectmode, Runnable callback) {
        activity = parent;
        thisAccountData = accountdata;
        selectMode = selectmode;
        callBack = callback;
        // Not cancelable, so the back button in the layout is the only way out, and that path
        // always runs the callback.
        setCancelable(false);
        show(ExtendedFragmentManager.fragmentManager, "account_address_list");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, title-less theme lets the layout draw its own full-screen background.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.account_list);
        dialog.setCancelable(false);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            viewBase = (LinearLayout) inflater.inflate(R.layout.account_list, container, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return viewBase;
    }

    @Override
    public void onResume() {
        super.onResume();
        try { System.gc(); } catch (Exception ex) { /* Ignore */ }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // The current window attributes are copied first, so only gravity, size and flags are
            // overridden and every other setting is kept.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.gravity = Gravity.CENTER;
            // Metrics supplies the screen size, which makes the dialog cover the whole screen.
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dialog.getWindow().setAttributes(lp);
            Button button = (Button) dialog.findViewById(R.id.accountlist_back);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media.ClickEffect(v);
                    dismissThisDialog();
                }
            });

            // This runs on every start, so the list is rebuilt from the current account data each
            // time the dialog becomes visible again.
            FillList();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try { System.gc(); } catch (Exception ex) { /* Ignore */ }
    }

    private void FillList() {
        try {
            ListView listView = (ListView) viewBase.findViewById(R.id.accountlist_list);
            ArrayList<AccountInfoAddress> listItems = new ArrayList<>();

            // Add "add new address" dummy entry to the top of the list
            AccountInfoAddress newItem = new AccountInfoAddress();
            newItem.isDummy = true;
            newItem.title = "";                     // Force the new entry at the top of list (empty has smallest ASCII value)
            listItems.add(newItem);

            // Add all others
            for (int i = 0; i < thisAccountData.addresses.size(); i++) {
                listItems.add(thisAccountData.addresses.get(i));
            }
            // compareToIgnoreCase puts the empty title before any non-empty one, so the dummy row
            // stays at position 0. For example, titles "Work", "", "home" sort to "", "home",
            // "Work". The adapter relies on position 0 being the dummy.
            Collections.sort(listItems, new AddressesComparator());

            // The resource passed here only satisfies the ArrayAdapter constructor. getView
            // inflates account_listitem for each row itself.
            ListAdapter listAdapter = new ListAdapter(activity, R.layout.account_list, listItems);
            listAdapter.hasStableIds();
            listView.setAdapter(listAdapter);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void ServerResponse_Delete(String serverResponse) {
        // The progress dialog is closed before the response is checked, so it disappears whatever
        // the answer is. If it is missing, the dismiss failure is ignored.
        try { DownloaderProgressDialog.dismiss(); } catch (Exception ex) { /* Ignore */ }

        try {
            // The marker string comes back when the download failed. In that case the method
            // returns without a toast and the list is left unchanged.
            if (Strings.NullToEmpty(serverResponse).equals("#!DOWNLOADER_ERROR!#"))
                return;

            if (serverResponse.equals("")) {
                // Do nothing

            } else {
                String message = "";
                // 9 is the length of "<message>", so the text starts right after the opening tag.
                // For example, in "<r><message>Deleted</message>" posStart is 3 and the substring
                // runs from 12 to the closing tag, giving "Deleted".
                int posStart = serverResponse.indexOf("<message>");
                if (posStart > 0) {
                    int posEnd = serverResponse.indexOf("</message>", posStart + 9);
                    if (posEnd > 0) {
                        message = serverResponse.substring(posStart + 9, posEnd);
                    }
                }

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                // Only a response containing result 1 removes the item. If deleteIndex is -1 or
                // out of range, the remove fails silently and the list is redrawn unchanged.
                if (serverResponse.contains("<result>1</result>")) {
                    try { thisAccountData.addresses.remove(deleteIndex); } catch (Exception ex) { /* Ignore */ }
                    FillList();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * The callback runs even if dismiss throws, so the caller is always told the dialog closed.
     * Errors from the callback are logged and not passed on.
     */
    private void dismissThisDialog() {
        try {
            dismiss();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        // Notify the GUI that we just closed
        if (callBack != null) {
            try {
                callBack.run();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    }

    private class AddressesComparator implements Comparator<AccountInfoAddress> {
        public int compare(AccountInfoAddress leftItem, AccountInfoAddress rightItem) {
            // Assumes every compared item has a non-null title.
            return leftItem.title.compareToIgnoreCase(rightItem.title);
        }
    }

    private class ListAdapter extends ArrayAdapter<AccountInfoAddress> {
        /**
         * The adapter keeps the same list object that FillList built, so reading by position here
         * matches what the ArrayAdapter base displays.
         */
        private ArrayList<AccountInfoAddress> listItems = new ArrayList<>();
        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int textViewResourceId, ArrayList<AccountInfoAddress> arrayList) {
            super(context, textViewResourceId, arrayList);
            listItems = arrayList;
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // This is the view-holder pattern. A recycled row carries its holder in its tag, so
            // findViewById only runs when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.account_listitem, parent, false);
                holder.viewText = convertView.findViewById(R.id.accountlistitem_title);
                holder.viewEdit = convertView.findViewById(R.id.accountlistitem_edit);
                holder.viewDelete = convertView.findViewById(R.id.accountlistitem_delete);
                holder.viewDefault = convertView.findViewById(R.id.accountlistitem_default);
                convertView.setTag(holder);
            }

            try {
                final AccountInfoAddress listItem = listItems.get(position);

                // If there is only 1 address then make it default
                if (position == 1 && listItems.size() == 2) {
                    listItem.isDefault = true;

                    thisAccountData.selectedAddress = listItem;
                    if (!thisAccountData.isQuickOrder) {
                        // The selected title is saved only for non-quick orders. commit writes it
                        // synchronously before the call returns.
                        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedAddress", Strings.NullToEmpty(listItem.title)).commit();
                    }
                }

                // The tick shows for an item flagged default, or for one whose title matches the
                // selected address. A match on title alone also marks another item that has the
                // same title.
                holder.viewDefault.setVisibility(listItem.isDefault || (thisAccountData.selectedAddress != null && thisAccountData.selectedAddress.title.equals(listItem.title)) ? View.VISIBLE : View.INVISIBLE );

                holder.viewText.SetHtmlText((listItem.isDummy ? "<b>" + getString(R.string.accountlist_new_address) + "</b>" : "<b>" + Strings.NullToEmpty(listItem.title) + "</b><br><small>" + Strings.NullToEmpty(listItem.address) + " " + Strings.NullToEmpty(listItem.addressno) + "</small>"));
                holder.viewEdit.setVisibility((selectMode && position > 0 ? View.VISIBLE : View.GONE) );
                holder.viewDelete.setVisibility((position > 0 ? View.VISIBLE : View.GONE) );

                // Listeners are attached again on every bind because a recycled row would
                // otherwise keep the closures, and so the item and position, of the row it showed
                // before.
                holder.viewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Media.ClickEffect(v);
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.accountscreen_delete_item))
                                .setPositiveButton(getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // The displayed list is sorted, so look the item up in the unsorted source list
                                        deleteIndex = thisAccountData.addresses.indexOf(listItem);
                                        if (ApplicationClass.isLoggedIn) {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("uuid", Application.UUID);
                                            params.put("os", "android");
                                            params.put("app_version", "" + Application.VERSION_INT);
                                            params.put("type", "address");
                                            params.put("action", "delete");
                                            params.put("email", Strings.NullToEmpty(ApplicationClass.Username));
                                            params.put("password", Strings.NullToEmpty(ApplicationClass.Password));
                                            params.put("txtAddrTitle", Strings.NullToEmpty(listItem.title));

                                            DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
                                            // Lambdas can only capture effectively final locals,
                                            // so a one-element array carries the response from the
                                            // background task to the second runnable.
                                            final String[] serverResponse = new String[1];
                                            // The first lambda fetches the server reply. The
                                            // second passes that reply to ServerResponse_Delete,
                                            // which updates the list only on success.
                                            Threads.RunOnBackground(
                                                    () -> serverResponse[0] = Remote.GetRemoteData("https://www.shop.example/android/user_change.php", params),
                                                    () -> ServerResponse_Delete(serverResponse[0]) );

                                        } else {
                                            // When logged out there is no server copy, so the
                                            // address is removed from local account data right
                                            // away.
                                            try { thisAccountData.addresses.remove(deleteIndex); } catch (Exception ex) { /* Ignore */ }
                                            FillList();
                                        }

                                    }
                                })
                                .setNegativeButton(getString(R.string.answer_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                });

                holder.viewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Media.ClickEffect(v);
                        AccountAddressDialog dialog = new AccountAddressDialog();
                        // When the editor closes, the list is rebuilt so that changes to the item
                        // show up.
                        dialog.ShowDialog(activity, listItem, thisAccountData, new Runnable() {
                            @Override
                            public void run() {
                                FillList();
                            }
                        });
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Media.ClickEffect(v);

                        // Position 0 is the dummy row, so even in select mode it falls through to
                        // the editor instead of being selected.
                        if (selectMode && position > 0) {
                            // Mark as default and then close this dialog
                            thisAccountData.ClearDefaultAddress();

                            listItem.isDefault = true;
                            thisAccountData.selectedAddress = listItem;
                            if (!thisAccountData.isQuickOrder) {
                                ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedAddress", Strings.NullToEmpty(listItem.title)).commit();
                            }

                            // Clicking the back button reuses its close path, which dismisses the
                            // dialog and then runs the caller's callback.
                            getDialog().findViewById(R.id.accountlist_back).performClick();

                        } else {
                            AccountAddressDialog dialog = new AccountAddressDialog();
                            dialog.ShowDialog(activity, listItem, thisAccountData, new Runnable() {
                                @Override
                                public void run() {
                                    FillList();
                                }
                            });
                        }
                    }
                });
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }

            return convertView;
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter or fragment. It only caches the four
     * child views of one row.
     */
    private static class ViewHolder {
        nvkTextView viewText;
        ImageView viewEdit;
        ImageView viewDelete;
        ImageView viewDefault;
    }
    
}
