/*
 * Shows a full-screen, non-cancelable dialog listing an account's invoices, sorted by title,
 * behind a leading placeholder row for adding a new invoice. ShowDialog stores the activity,
 * account data, mode and callback in static fields before showing, and every lifecycle and click
 * handler reads them from there. onStart sizes the window, wires the back button and calls
 * FillList, which rebuilds the adapter from the account's invoice list each time. Row taps either
 * select an invoice (select mode) or open AccountInvoiceDialog, whose callback refills the list.
 * Deletion is applied locally at once, or only after a background server request succeeds when
 * logged in.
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
import gr.cyravio.plus4u.structures.AccountInfoInvoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountInvoiceList extends DialogFragment {

  private LinearLayout viewBase;
  /**
   * Static so that the handlers of any instance, and ServerResponse_Delete after a background
   * request, see the values last passed to ShowDialog.
   */
  private static Activity activity;
  private static Runnable callBack;
  /**
   * Held statically so ServerResponse_Delete can close the progress dialog opened by the delete
   * handler.
   */
  private static Dialog DownloaderProgressDialog;

  public static AccountInfo thisAccountData;
  /**
   * Enables the edit icons and makes tapping a real invoice select it instead of opening it for
   * editing.
   */
  private static boolean selectMode;
  /**
   * Index of the pending deletion in the unsorted invoice list; kept between the confirm handler
   * and the later server reply, and -1 before any delete.
   */
  private static int deleteIndex = -1;

  /**
   * Must run before the fragment starts, since onStart and FillList read the static fields set
   * here; non-cancelable, so only the back button closes it and runs the callback.
   */
  public void ShowDialog(Activity activity, AccountInfo thisAccountData, boolean selectMode, Runnable callBack) {
    AccountInvoiceList.activity = activity;
    AccountInvoiceList.thisAccountData = thisAccountData;
    AccountInvoiceList.selectMode = selectMode;
    AccountInvoiceList.callBack = callBack;
    this.setCancelable(false);
    this.show(ExtendedFragmentManager.fragmentManager, "account_invoice_list");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // DialogFragment puts the view returned by onCreateView into this dialog, so viewBase is the
    // layout that FillList searches.
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(R.layout.account_list);
    dialog.setCancelable(false);

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      viewBase = (LinearLayout) inflater.inflate(R.layout.account_list, container, false);
    } catch (Exception e) {
      ErrorHandler.PrintError(e);
    }
    // If inflation throws, the error is logged and whatever viewBase holds is returned, which is
    // null on first creation.
    return viewBase;
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      System.gc();
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    try {
      Dialog dialog = getDialog();
      // Copies the current window attributes and then overrides them; assigning flags replaces
      // every copied flag with FLAG_LAYOUT_IN_SCREEN alone.
      WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
      wmlp.copyFrom(dialog.getWindow().getAttributes());
      wmlp.gravity = Gravity.CENTER;
      wmlp.width = Metrics.screenWidth;
      wmlp.height = Metrics.screenHeight;
      wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      dialog.getWindow().setAttributes(wmlp);

      // Back is the only way out, because cancel is disabled; dismissThisDialog also runs the
      // caller's callback.
      Button btnDone = dialog.findViewById(R.id.accountlist_back);
      btnDone.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Media.ClickEffect(v);
          dismissThisDialog();
        }
      });

      // Runs on every start, so coming back to this dialog shows the current invoice data.
      FillList();
    } catch (Exception e) {
      ErrorHandler.PrintError(e);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      System.gc();
    } catch (Exception ignored) {
    }
  }

  /**
   * Orders case-insensitively by title; the placeholder's empty title compares lower than any
   * non-empty title, so it sorts to position 0. A null title makes the sort throw, which FillList
   * logs.
   */
  private class InvoicesComparator implements Comparator<AccountInfoInvoice> {

    @Override
    public int compare(AccountInfoInvoice invoice1, AccountInfoInvoice invoice2) {
      return invoice1.title.compareToIgnoreCase(invoice2.title);
    }
  }

  private void FillList() {
    try {
      final ListView viewList = (ListView) viewBase.findViewById(R.id.accountlist_list);

      // Fresh copy each time, so sorting never reorders the account's own list; getView depends on
      // position 0 being the placeholder.
      List<AccountInfoInvoice> listItems = new ArrayList<>();

      // Collections.sort is stable, so the placeholder, added first, stays ahead of any real
      // invoice that also has an empty title.
      AccountInfoInvoice item = new AccountInfoInvoice();
      item.isDummy = true;
      item.title = "";
      listItems.add(item);
      for (int c = 0; c < AccountInvoiceList.thisAccountData.invoices.size(); c++) listItems.add((AccountInfoInvoice) thisAccountData.invoices.get(c));

      Collections.sort(listItems, new InvoicesComparator());
      ListAdapter listAdapter = new ListAdapter(activity, R.layout.account_list, (ArrayList<AccountInfoInvoice>) listItems);
      listAdapter.hasStableIds();

      viewList.setAdapter(listAdapter);
    } catch (Exception e) {
      ErrorHandler.PrintError(e);
    }
  }

  private class ListAdapter extends ArrayAdapter<AccountInfoInvoice> {

    /**
     * The same list the ArrayAdapter was built with, read by position in getView.
     */
    private ArrayList<AccountInfoInvoice> listItems = new ArrayList<>();
    private LayoutInflater layoutInflater;

    public ListAdapter(Context context, int textViewResourceId, ArrayList<AccountInfoInvoice> objects) {
      super(context, textViewResourceId, objects);
      this.listItems = objects;

      layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
      final ViewHolder holder;
      // A new row gets a holder here and is inflated below; a recycled row brings back the holder
      // stored in its tag.
      if (itemView == null) {
        holder = new ViewHolder();
      } else {
        holder = (ViewHolder) itemView.getTag();
      }

      if (itemView == null) {
        itemView = layoutInflater.inflate(R.layout.account_listitem, parent, false);

        holder.viewText = itemView.findViewById(R.id.accountlistitem_title);
        holder.viewEdit = itemView.findViewById(R.id.accountlistitem_edit);
        holder.viewDelete = itemView.findViewById(R.id.accountlistitem_delete);
        holder.viewDefault = itemView.findViewById(R.id.accountlistitem_default);

        itemView.setTag(holder);
      }

      try {
        final AccountInfoInvoice listItem = listItems.get(position);
        // Size 2 means the placeholder plus one real invoice at position 1; it is re-marked and
        // re-persisted on each draw, and skipped in shared preferences for quick orders.
        if (position == 1 && listItems.size() == 2) { // always choose actual invoice as default when no other additional invoices exist
          listItem.isDefault = true;
          AccountInvoiceList.thisAccountData.selectedInvoice = listItem;
          if (!AccountInvoiceList.thisAccountData.isQuickOrder)
            ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedInvoice", Strings.NullToEmpty(listItem.title)).commit();
        }
        // Selection is matched by title, so two invoices with the same title both show the default
        // mark when either is selected.
        holder.viewDefault.setVisibility(listItem.isDefault || (AccountInvoiceList.thisAccountData.selectedInvoice != null && AccountInvoiceList.thisAccountData.selectedInvoice.title.equals(listItem.title)) ? View.VISIBLE : View.INVISIBLE);
        // The placeholder shows the localized new-invoice label; real rows show the title in bold
        // over the company in small text, nulls shown as empty.
        holder.viewText.SetHtmlText(listItem.isDummy ? ("<b>" + getString(R.string.accountlist_new_invoice) + "</b>") : ("<b>" + Strings.NullToEmpty(listItem.title) + "</b><br><small>" + Strings.NullToEmpty(listItem.company) + "</small>"));

        // Listeners below are set again on every call, so a recycled row never keeps the item of
        // its previous position.
        holder.viewEdit.setVisibility((selectMode && position > 0) ? View.VISIBLE : View.GONE);
        holder.viewDelete.setVisibility((position > 0) ? View.VISIBLE : View.GONE);

        // delete button
        holder.viewDelete.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Media.ClickEffect(view);
            new AlertDialog.Builder(activity)
              .setMessage(getString(R.string.accountscreen_delete_item))
              .setPositiveButton(getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();

                  // the displayed list is sorted, so look up the item's index in the unsorted source list
                  deleteIndex = AccountInvoiceList.thisAccountData.invoices.indexOf(listItem);

                  if (ApplicationClass.isLoggedIn) { // firstly delete it from server (if logged in)
                    // The server is told which invoice to delete only by its title.
                    Map<String, String> params = new HashMap<>();
                    params.put("uuid", Application.UUID);
                    params.put("os", "android");
                    params.put("app_version", Application.VERSION_INT + "");
                    params.put("type", "invoice");
                    params.put("action", "delete");
                    params.put("email", Strings.NullToEmpty((ApplicationClass.Username)));
                    params.put("password", Strings.NullToEmpty(ApplicationClass.Password));
                    params.put("txtInvoiceTitle", Strings.NullToEmpty((listItem.title)));

                    DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
                    final String[] url = new String[1];
                    // The one-element array carries the response from the background runnable to
                    // the completion runnable, which passes it to ServerResponse_Delete.
                    Threads.RunOnBackground(() -> url[0] = Remote.GetRemoteData("https://www.storefront.example/android/user_change.php", params), () -> ServerResponse_Delete(url[0]));

                  } else { // when not logged in just delete it from locally sourced data
                    try {
                      // Removes from the unsorted source list; FillList then rebuilds the sorted
                      // view.
                      AccountInvoiceList.thisAccountData.invoices.remove(deleteIndex);
                    } catch (Exception ignored) {
                    }
                    FillList();
                  }

                }
              })
              .setNegativeButton(getString(R.string.answer_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .create().show();
          }
        });

        // edit button
        holder.viewEdit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Media.ClickEffect(v);
            new AccountInvoiceDialog().ShowDialog(activity, listItem, AccountInvoiceList.thisAccountData, new Runnable() {
              @Override
              public void run() {
                FillList();
              }
            });
          }
        });

        // click on item
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Media.ClickEffect(v);
            // Position 0 is the placeholder, so it always opens the invoice dialog instead of
            // being selectable.
            if (selectMode && position > 0) {
              AccountInvoiceList.thisAccountData.ClearDefaultInvoice();
              listItem.isDefault = true;
              AccountInvoiceList.thisAccountData.selectedInvoice = listItem;
              if (!AccountInvoiceList.thisAccountData.isQuickOrder)
                ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("selectedInvoice", Strings.NullToEmpty(listItem.title)).commit();
              // Closing through the back button keeps a single exit path, so the callback runs
              // just as it does when the user presses it.
              getDialog().findViewById(R.id.accountlist_back).performClick();
            } else {
              // For the placeholder row this passes the placeholder item itself to the invoice
              // dialog; FillList refreshes the list after it completes.
              new AccountInvoiceDialog().ShowDialog(activity, listItem, AccountInvoiceList.thisAccountData, new Runnable() {
                @Override
                public void run() {
                  FillList();

                }
              });
            }
          }
        });
      } catch (Exception e) {
        ErrorHandler.PrintError(e);
      }
      return itemView;
    }
  }

  private static class ViewHolder {
    nvkTextView viewText;
    ImageView viewEdit;
    ImageView viewDelete;
    ImageView viewDefault;
  }

  public void ServerResponse_Delete(String result) {
    try {
      // Dismissed first, so the spinner closes whatever the reply holds.
      DownloaderProgressDialog.dismiss();
    } catch (Exception ignored) {
    }

    try {
      // A download error returns silently with nothing removed; a null result fails the next check
      // with an exception that is logged.
      if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) return;
      if (!result.equals("")) {
        String message = "";
        // A tag at index 0 is not matched. For "x<message>Done</message>", indexOf gives 1, adding
        // the tag length 9 gives 10, the closing tag is at 14, and the message is "Done".
        int fromIndex = result.indexOf("<message>");
        if (fromIndex > 0) {
          fromIndex += 9;
          int toIndex = result.indexOf("</message>", fromIndex);
          if (toIndex > 0) message = result.substring(fromIndex, toIndex);
        }
        // The toast is shown even when no message was found, with empty text.
        Toast toast = Toast.makeText(AccountInvoiceList.activity, message, Toast.LENGTH_LONG);
        toast.show();

        // Only this exact result marker triggers the local removal; any other reply leaves the
        // list as it is.
        if (result.contains("<result>1</result>")) { // everything went well
          try {
            AccountInvoiceList.thisAccountData.invoices.remove(deleteIndex);
          } catch (Exception ignored) {
          }

          FillList();
        }
      }
    } catch (Exception e) {
      ErrorHandler.PrintError(e);
    }
  }

  private void dismissThisDialog() {
    // Dismiss and callback fail independently, so the callback still runs if dismiss throws.
    try {
      dismiss();
    } catch (Exception e) {
      ErrorHandler.PrintError(e);
    }

    if (callBack != null) {
      try {
        callBack.run();
      } catch (Exception e) {
        ErrorHandler.PrintError(e);
      }
    }
  }

}
