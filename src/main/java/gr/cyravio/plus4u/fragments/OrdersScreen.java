/*
 * A list screen of the user's orders. fillOrders reads the local database into an Orders object
 * and binds it through OrdersAdapter. Orders reach that database in two ways: GetOrdersFromServer
 * posts the stored credentials and saves every returned order, and addNewOrderNumber downloads one
 * order's XML by number into the cache directory, then SearchForOrder parses it and stores it.
 * Both network paths run the download in the background. Their completion step gets the result
 * through a one-element array, then refreshes the list or opens the order's detail screen.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.parsers.OrderParser;
import gr.cyravio.plus4u.parsers.OrdersParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.Order;
import gr.cyravio.plus4u.structures.Orders;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class OrdersScreen extends ListFragment {
    OrdersScreen Me = this;

    View view;
    Context context;
    Activity activity;
    DBHelper dbHelper;

    private String addedOrderNumber = "";
    Orders orders;

    SimpleCursorAdapter orderView;



    /**
     * ADAPTER VIEW used to display Orders to LISTVIEW
     */
    private class OrdersAdapter extends ArrayAdapter<Order> {
        /**
         * The same list the fragment keeps in orders.ListOrders, so getView reads whatever
         * fillOrders put there.
         */
        private ArrayList<Order> adapterListItems;
        private LayoutInflater layoutInflater;

        public OrdersAdapter(Context context, int textViewResourceId, ArrayList<Order> data) {
            super(context, textViewResourceId, data);
            adapterListItems = data;
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parentView) {
            // Recycled rows carry their ViewHolder in the tag, so the findViewById lookups below
            // happen only when a row is first inflated.
            ViewHolder viewHolder = (convertView == null) ? new ViewHolder() : (ViewHolder) convertView.getTag();

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.orders_list_item, parentView, false);

                viewHolder.viewCode = (nvkTextView) convertView.findViewById(R.id.order_id);
                viewHolder.viewTotalQnt = (nvkTextView) convertView.findViewById(R.id.order_items);
                viewHolder.viewTotalPrice = (nvkTextView) convertView.findViewById(R.id.order_price);
                viewHolder.viewDate = (nvkTextView) convertView.findViewById(R.id.order_date);

                convertView.setTag(viewHolder);
            }

            // If the item or its Code cannot be read, the row is returned with whatever text it
            // already had and the optional fields below are skipped.
            final Order order ;
            try {
                order = adapterListItems.get(position);

                viewHolder.viewCode.SetHtmlText(order.Code);
                // Clears the optional fields first, so a recycled row never shows a previous
                // order's values when one of the later steps throws.
                viewHolder.viewTotalQnt.SetHtmlText("");
                viewHolder.viewTotalPrice.SetHtmlText("");
                viewHolder.viewDate.SetHtmlText("");
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
                return convertView;
            }

            try { viewHolder.viewTotalQnt.SetHtmlText(getString(R.string.order_quantity) + " " + Integer.toString(order.TotalQuantity));
            } catch (Exception e) {
            }
            // Two decimals in the default locale, so a price of 12.5 shows as 12.50€, or 12,50€
            // where the locale uses a decimal comma.
            try { viewHolder.viewTotalPrice.SetHtmlText(getString(R.string.order_total) + " " + String.format("%.2f", order.TotalPrice) + "€,");
            } catch (Exception e) {
            }

            // The first six characters of the order code hold its date (yyMMdd)
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                order.Code.substring(0, 6);
                // A code shorter than six characters, or one whose first six are not a valid
                // yyMMdd, throws here and the date field stays empty.
                Date date = sdf.parse(order.Code.substring(0, 6));
                viewHolder.viewDate.SetHtmlText(DateFormat.format("dd/MM/yyyy", date).toString());
            } catch (Exception e) {
            }

            return convertView;
        }
    }
    private static class ViewHolder {
        nvkTextView viewCode;
        nvkTextView viewTotalQnt;
        nvkTextView viewTotalPrice;
        nvkTextView viewDate;
    }
    OrdersAdapter ordersAdapter;



    // ===== INITIALIZATION METHODS =========================================================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // The application context is used for the database and the adapter, while the activity is
        // kept for inflating views and showing dialogs.
        context = activity.getApplicationContext();

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.orders_base, container, false);

        dbHelper = new DBHelper(context);



        // Refreshing from the server needs credentials, so the button only works for a logged-in
        // user; fillOrders and the server response handler set it again.
        view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn);
        ((View) view.findViewById(R.id.orders_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewOrderNumber(v);
            }
        });
        ((View) view.findViewById(R.id.orders_update_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetOrdersFromServer();
            }
        });


        // The list is filled from the local database straight away; server data only arrives
        // later, through GetOrdersFromServer.
        fillOrders();

        Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets a long press on a list row open a context menu.
        registerForContextMenu(getListView());
    }

    /**
     * Static, so the flag is shared by every instance: only the first resume after the class
     * loads, and only when logged in, starts an automatic download.
     */
    private static boolean firstTimeHere = true;
    @Override
    public void onResume() {
        super.onResume();
        ExtendedFragmentManager.currentFragment = this;
        if (firstTimeHere && ApplicationClass.isLoggedIn)
            view.post(new Runnable() { public void run() { GetOrdersFromServer(); }});
        firstTimeHere = false;

        try { System.gc(); } catch (Exception e) { }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the database handle while the screen is not visible; fillOrders also closes it
        // after each read.
        try { dbHelper.close(); } catch (Exception e) { }
        try { System.gc(); } catch (Exception e) { }
    }


    // ===== BASIC OPERATIONAL METHODS ========================================================================================================================================================

    /**
     * Fill ListView with data from local database
     */
    public void fillOrders() {
        try {
            view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn);
        }
        catch (Exception ee) { }

        try {
            Cursor cursor = dbHelper.returnOrders();

            orders = new Orders();

            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and the empty-list label is shown.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Order singleCategory = new Order();
                singleCategory.Code = cursor.getString(cursor.getColumnIndex("orderID"));
                singleCategory.TotalQuantity = cursor.getInt(cursor.getColumnIndex("totalitems"));
                // The total is read as a string and parsed. A non-numeric value throws, which
                // skips the rest of this method and leaves the previous adapter in place.
                singleCategory.TotalPrice = Float.parseFloat(cursor.getString(cursor.getColumnIndex("totalprice")));
                orders.ListOrders.add(singleCategory);
            }

            cursor.close();
            dbHelper.close();


            ordersAdapter = new OrdersAdapter(context, R.layout.orders_list_item, orders.ListOrders);
            setListAdapter(ordersAdapter);


            // The "no orders" label is visible only while the list is empty.
            view.findViewById(R.id.order_no_orders).setVisibility(orders.ListOrders.isEmpty() ? View.VISIBLE : View.GONE);
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
    public void addNewOrderNumber(View parent) {
        // Cleared for each new dialog, so SearchForOrder only stores a number that was entered in
        // this dialog.
        addedOrderNumber = "";

        LayoutInflater factory = LayoutInflater.from(activity);
        View inputContent = factory.inflate(R.layout.dialog_add_order, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(inputContent);
        dialog = alert.create();


        final View dialogProgress = (View) inputContent.findViewById(R.id.order_dialog_progress);
        final Button addOrderNumber = (Button) inputContent.findViewById(R.id.add_order_button);
        final Button cancelButton = (Button) inputContent.findViewById(R.id.cancel_order_button);
        final EditText newOrder = (EditText) inputContent.findViewById(R.id.order_number);
        dialogProgress.setVisibility(View.INVISIBLE);

        addOrderNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String orderNumber = newOrder.getText().toString();
                // An empty entry or "0" is ignored and the dialog stays open for another try.
                if (orderNumber.equals("0") | orderNumber.equals("")) return;

                addedOrderNumber = orderNumber;

                // The inputs are locked and the progress view shown, so no second download can
                // start while one is running.
                newOrder.setEnabled(false);
                addOrderNumber.setEnabled(false);
                cancelButton.setEnabled(false);
                dialogProgress.setVisibility(View.VISIBLE);

                final String fnOrderNo = orderNumber;
                String url = "https://www.shop.example/android/status.php?id=" + fnOrderNo;
                String file = "shop_order###.xml".replace("###", fnOrderNo);
                // One-element array, because the lambdas can only capture effectively final
                // variables, yet the background step has to pass its outcome to the completion
                // step.
                final boolean[] result = { false };
                Threads.RunOnBackground(
                        () -> {
                            File target = new File(LocalFiles.CacheDirectory + file);
                            try {
                                // The order number is part of the file name, so a number
                                // containing path segments such as "../x" could point outside the
                                // cache. In that case, or when the path cannot be resolved,
                                // nothing is downloaded and result stays false.
                                if (!isInsideDirectory(new File(LocalFiles.CacheDirectory), target)) return;
                            } catch (IOException e) {
                                return;
                            }
                            result[0] = Remote.DownloadFile(url, target);
                        },
                        () -> {
                            // On failure the sentinel string is passed instead of a path, so
                            // SearchForOrder only closes the dialog.
                            SearchForOrder(result[0] ? LocalFiles.CacheDirectory + file.replace("###", fnOrderNo) : "#!DOWNLOADER_ERROR!#");
                        }
                );
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the prefix is compared.
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/cache2/x" from matching a base of
        // "/data/cache".
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }
    public void SearchForOrder(String filePath) {
        try {
            // The entry dialog is closed first on every outcome: success, not found or a download
            // error.
            if (dialog != null) dialog.dismiss();

            if (Strings.NullToEmpty(filePath).equals("#!DOWNLOADER_ERROR!#")) return;

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
            OrderParser orderParser = new OrderParser();
            String[] searchResult = orderParser.parse(bis);

            // An order counts as found only if a number is pending and the parser returned a
            // non-empty array whose first element is not empty.
            if (!addedOrderNumber.equals("") && searchResult != null && searchResult.length != 0 && !searchResult[0].equals("")) {
                // The parser's result holds the total price at index 4 and the quantity at index
                // 5; a new entry's status is stored as "0".
                dbHelper.addOrder(addedOrderNumber, Float.valueOf(searchResult[4]), Integer.parseInt(searchResult[5]), "0");

                Bundle data = new Bundle();
                data.putString("passedArgument", addedOrderNumber );
                // Opens the detail screen for the new order, with its number under the key
                // passedArgument.
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, data, null);
                return;
            }
            else {
                Toast.makeText(activity ,getString(R.string.order_order_not_found), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        // After a not-found result or a failed read, the pending number is cleared.
        addedOrderNumber = "";
    }


    /**
     * Set by GetOrdersFromServer and dismissed by its response handler on both the success and the
     * error path.
     */
    private Dialog DownloaderProgressDialog;
    private Dialog dialog;
    public void onListItemClick(ListView lv, View v, int position, long cid) {
        // The row's Order from the adapter; its Code is passed to the detail screen under the same
        // key SearchForOrder uses.
        Order order = (Order) getListView().getItemAtPosition(position);

        Bundle data = new Bundle();
        data.putString("passedArgument", order.Code );
        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, data, null);
    }



    // ===== OPERATIONAL RELATED METHODS ================================================================================================================================================================

    /**
     * Performs a refresh of listview with database data
     */
    public void performUpdateData() {
        fillOrders();
    }
    /**
     * Starts downloading the user's orders from the server
     */
    public void GetOrdersFromServer() {
        DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

        // The credentials are added to the default request pairs, and a null username or password
        // is sent as an empty string.
        Map nameValuePairs = Remote.GetDefaultNameValuePairs();
        nameValuePairs.put("email", Strings.NullToEmpty(ApplicationClass.Username));
        nameValuePairs.put("password", Strings.NullToEmpty(ApplicationClass.Password));

        // Carries the raw response from the background request to the completion step.
        final String[] result = new String[1];
        Threads.RunOnBackground(
                () -> {
                    result[0] = Remote.GetRemoteData("https://www.shop.example/android/orders.php", nameValuePairs);
                },
                () -> {
                    GetOrdersFromServerResponse(result[0]);
                }
        );
    }
    /**
     * Stores the orders returned by the server in the local database and refreshes the list
     */
    public void GetOrdersFromServerResponse(final String response) {
        // A download error only closes the progress dialog; the list and the local database stay
        // as they were.
        if (Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
            try { DownloaderProgressDialog.dismiss(); } catch(Exception e) { }
            return;
        }

        try {
            Orders data = new Orders();
            // The parser fills the Orders passed to it, and the returned object is the one whose
            // ListOrders is read below.
            Orders data2 = new OrdersParser().returnOrders(data, Remote.ConvertResponseToInputStream(response));

            // Opened with the activity rather than the fragment's dbHelper; each parsed order is
            // written with its code, price, quantity and status.
            DBHelper tempDB = new DBHelper(activity);
            for (int i = 0; i < data2.ListOrders.size(); i++) {
                Order eachOrder = data2.ListOrders.get(i);
                tempDB.addOrder(eachOrder.Code, eachOrder.TotalPrice, eachOrder.TotalQuantity, eachOrder.Status);
            }

            try {
                // Reloads the list from the database so the newly saved orders appear.
                performUpdateData();
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }


        // Runs after a parse error as well, so the button state is refreshed and the progress
        // dialog is closed in every case that gets past the early return.
        try { view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn); } catch(Exception e) { }
        try { DownloaderProgressDialog.dismiss(); } catch(Exception e) { }
    }
}
