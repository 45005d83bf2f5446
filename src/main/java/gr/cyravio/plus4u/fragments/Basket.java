/*
 * Shows the shopping basket stored in the local database as a list of swipeable rows, with a total
 * price, per-row actions and a server check before checkout. onCreateView builds the views and
 * calls fillBasket, which reads every basket row, recomputes line totals and the sum, and refills
 * ListItemAdapter. Each row is a three-page ViewPager: the outer pages are action menus and the
 * middle page is the item. Quantity edits, deletions and server price updates all write through
 * DBHelper and then call fillBasket again to redraw. validateBasketProducts and ValidateProducts
 * send the basket as comma-joined strings, and the parse methods compare the returned prices with
 * the stored ones, updating or deleting rows and asking the user to review before going on. The
 * workingOnSomething flag is shared by the row actions, so most taps are ignored while a quantity
 * dialog or a delete animation is running.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.parsers.VProductsParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.MemoryManagement;
import gr.cyravio.plus4u.structures.ItemX;
import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

public class Basket extends ListFragment implements ApplicationClass.MetricsInterface {

    /**
     * Static handle to this fragment, assigned in both onAttach and onCreateView, so it can be
     * reached without a fragment reference.
     */
    public static Basket instance;

    // Declare some objects
    private View view;
    /**
     * Created once per view in onCreateView. fillBasket calls close on it after reading, and later
     * calls in this class keep using the same instance.
     */
    private DBHelper dbHelper;
    /**
     * Rebuilt from scratch on each fillBasket call. In each entry, Price holds the line total
     * (unit price times quantity) and Description holds the quantity, both as strings.
     */
    private ArrayList<ItemX> basketList;
    private ListView viewList;
    private nvkTextView tvPriceTotal;
    private nvkTextView tvEmptyItems;
    private Button oloklirosi;
    private Dialog DownloaderProgressDialog;
    /**
     * Items parsed from the most recent server response. It is overwritten by both parse methods
     * and by ValidateProducts.
     */
    public static ListItems listItems;
    private int last_scroll_y;

    /**
     * Set while a quantity dialog is open or a row is being deleted. The menu buttons and the item
     * click check it and return early, so a second action cannot start on top of the first.
     */
    private boolean workingOnSomething = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers this fragment as the application's metrics listener; ListItemMeasured is its
        // implementation of that callback.
        ApplicationClass.metricsInterface = this;
        instance = this;
    }

    /**
     * Construct the basket fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set again here so the static handle points at this fragment whenever its view is
        // rebuilt.
        instance = this;

        // Get a local copy of the root view
        view = inflater.inflate(R.layout.basket_base, container, false);

        // Initialize database helper
        dbHelper = new DBHelper(getActivity());

        // Initialize all the views
        initViews();

        // Add any listeners to the views
        assignViewListeners();

        // Read all items from the basket & fill the view
        fillBasket();

        // Fix the breadcrumb navigation on the screen
        Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this fragment as the one currently on screen for ExtendedFragmentManager.
        ExtendedFragmentManager.currentFragment = this;
        ListItemMeasured();
        // Mode 0 refreshes the stored prices and availability through parseUpdateBasketProducts
        // and does not navigate. No callback is passed.
        validateBasketProducts(0, null, false);

        // Rerun garbage collector
        try {
            System.gc();
        } catch (Exception excp) {
        }
    }

    @Override
    public void ListItemMeasured() {
        try {
            // Only redraws the list. The null check covers the case where this is called before
            // onCreateView has assigned the list.
            if (this.viewList != null) this.viewList.invalidate();
        } catch (Exception excp) {
            ErrorHandler.PrintError(excp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rerun garbage collector
        try {
            System.gc();
        } catch (Exception excp) {
        }
    }

    /**
     * Initialize views: Initialize views from their id & set some initial display options
     */
    private void initViews() {
        try {
            // ListFragment looks for a ListView with the id android.R.id.list in a custom layout,
            // so the basket layout must use that id.
            viewList = (ListView) view.findViewById(android.R.id.list);

            tvEmptyItems = (nvkTextView) view.findViewById(R.id.empty);
            tvPriceTotal = (nvkTextView) view.findViewById(R.id.price_total);
            oloklirosi = (Button) view.findViewById(R.id.oloklirosh);

            // All three views start hidden; fillBasket later shows either the empty message or the
            // total and the checkout button, depending on the item count.
            tvEmptyItems.setVisibility(View.GONE);
            oloklirosi.setVisibility(View.GONE);
            tvPriceTotal.setVisibility(View.GONE);

            // The adapter starts with an empty list and keeps that list as its backing data;
            // fillBasket fills it through UpdateItems.
            viewList.setAdapter(new ListItemAdapter(getActivity(), LayoutManager.getLayoutResource("Lists.list_item"), new ArrayList<>()));
        } catch (Exception excp) {
        }
    }

    /**
     * Assign listeners to all the views that need them
     */
    private void assignViewListeners() {
        try {
            // Completion button: validate the basket, then go on to checkout
            oloklirosi.setOnClickListener(view -> {
                // Mode 1 with nextCheckoutState true goes to parseValidationBasketProducts, which
                // opens checkout only if no stored price had to change.
                validateBasketProducts(1, null, true);
            });
        } catch (Exception excp) {
        }
    }

    /**
     * Fill the shopping basket with items and display
     */
    private void fillBasket() {
        try {
            // Read the basket items from the database
            Cursor account = dbHelper.getBasketItems();
            ItemX tmpItem;
            basketList = new ArrayList<>();

            // Set initial basket price to 0.00
            Float sum = Float.parseFloat("0");
            Float itemPrice;
            Float itemTotalPrice;
            Integer quantity;

            // Walk through the basket items
            account.moveToFirst();
            while (!account.isAfterLast()) {
                // The price is scaled by 100 and the line total is divided by 100 again. For
                // example, "2.50" with quantity 3 gives 250 * 3 / 100 = 7.5. All of this math is
                // done in Float.
                itemPrice = Float.parseFloat(account.getString(account.getColumnIndex("itemPrice"))) * 100f;
                quantity = Integer.parseInt(account.getString(account.getColumnIndex("itemQuantity")));
                itemTotalPrice = ((quantity) * itemPrice) / 100;
                sum += itemTotalPrice;
                tmpItem = new ItemX();
                // The line total is stored in Price and the quantity in Description. getView turns
                // these into text such as "7.50€" and "x 3".
                tmpItem.Price = String.valueOf(itemTotalPrice);
                tmpItem.Description = String.valueOf(quantity);
                tmpItem.Title = account.getString(account.getColumnIndex("itemTitle"));
                tmpItem.Id = account.getString(account.getColumnIndex("itemID"));
                tmpItem.Availability = account.getString(account.getColumnIndex("itemAvailability"));
                // Only the first image URL is read later, through imageUrls.get(0).
                tmpItem.imageUrls.add(account.getString(account.getColumnIndex("itemImage")));
                basketList.add(tmpItem);
                account.moveToNext();
            }

            // Release resources
            account.close();
            // This closes the fragment's helper, but the same helper is used again for later
            // deletes and price changes.
            dbHelper.close();
            dbHelper.FixBasketGETParameter(true);

            // Display basket price
            tvPriceTotal.SetHtmlText(getString(R.string.basket_sum_label) + " " + String.format("%.2f", sum) + "€");

            // Fill up the list of basket items
            ((ListItemAdapter) viewList.getAdapter()).UpdateItems(basketList);

            // Decide what to display
            if (basketList.size() <= 0) {
                // With no rows, only the empty-basket message is shown.
                tvEmptyItems.setVisibility(View.VISIBLE);
                tvPriceTotal.setVisibility(View.GONE);
                oloklirosi.setVisibility(View.GONE);
            } else {
                tvEmptyItems.setVisibility(View.GONE);
                tvPriceTotal.setVisibility(View.VISIBLE);
                oloklirosi.setVisibility(View.VISIBLE);
            }
        } catch (Exception excp) {
            ErrorHandler.PrintError(excp);
        }
    }

    private void OpenItemDetails(String itemId) {
        // The progress overlay is shown right away. The navigation is queued with post, so it runs
        // after the current click event finishes, and the overlay is hidden again in the same
        // queued block.
        view.findViewById(R.id.basket_progress_container).setVisibility(View.VISIBLE);
        view.post(() -> {
            // Initialize a bundle to be passed to the fragment
            Bundle parameters = new Bundle();
            String tmpUrl = "https://www.shop.example/android/itemx.php?id=" + itemId;
            // The item screen receives both a prebuilt item URL and the raw item id.
            parameters.putString("passedPreURL", tmpUrl);
            parameters.putString("passedArgument", itemId);
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, parameters, null);
            view.findViewById(R.id.basket_progress_container).setVisibility(View.GONE);
        });
    }

    /**
     * Collapses and fades the tapped row over 500 ms, then deletes the item and refills the
     * basket. The delete button passes the row view three parents above itself.
     */
    private void RemoveItemFromBasket(final String itemID, final View selectedListRow) {
        try {
            workingOnSomething = true;
            // The row height is captured before the animation starts, because each animation frame
            // sets the height as a fraction of this starting value.
            final int startHeight = selectedListRow.getMeasuredHeight();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    try {
                        // Fade the row out and collapse its height
                        if (interpolatedTime == 1) {
                            // On the last frame the row is hidden entirely, so no zero-height
                            // remnant is left.
                            selectedListRow.setVisibility(View.GONE);
                        }
                        // The alpha byte is prefixed to a fixed RGB value as two hex digits. At
                        // time 0 it is "ff", at 0.5 it is (int)127.5 = 127, written "7f", and at 1
                        // it is "00", giving an ARGB color string.
                        selectedListRow.setBackgroundColor(Color.parseColor("#" + String.format("%02x", (int) (255f - interpolatedTime * 255f)) + "FFD50F"));
                        // The height shrinks in proportion to the interpolated time. For example,
                        // a 120 px row at time 0.25 gets 120 * 0.75 = 90 px.
                        selectedListRow.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime));
                        selectedListRow.requestLayout();
                    } catch (Exception excp) {
                        // Reset variables
                        workingOnSomething = false;
                    }
                }
            };
            a.setInterpolator(new DecelerateInterpolator());
            a.setDuration(500);
            // fillAfter keeps the collapsed state after the animation ends, until fillBasket
            // rebuilds the rows.
            a.setFillAfter(true);
            a.setRepeatCount(0);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animator) {
                }

                @Override
                public void onAnimationRepeat(Animation p1) {
                }

                @Override
                public void onAnimationEnd(Animation animator) {
                    try {
                        // The database delete and refill are posted to the list, so they run after
                        // this animation callback returns. The flag below is cleared before that
                        // posted work runs.
                        viewList.post(() -> {
                            try {
                                dbHelper.deleteItemFromBasket(itemID);
                                fillBasket();
                            } catch (Exception excp) {
                                ErrorHandler.PrintError(excp);
                            }
                        });
                        // Reset variables
                        workingOnSomething = false;
                    } catch (Exception excp) {
                        ErrorHandler.PrintError(excp);
                    }
                }
            });
            selectedListRow.startAnimation(a);
        } catch (Exception excp) {
            // Reset variables
            workingOnSomething = false;
        }
    }

    /**
     * Change the quantity of the selected shopping basket item
     *
     * @param itemId Item id of the product whose quantity will be changed
     */
    private void ChangeQuantity(final String itemId) {
        // Set data gathering state
        workingOnSomething = true;
        // Construct an alert dialog to assign product quantity
        final Dialog alert_dialog = new Dialog(getActivity(), R.style.TransparentDialogDimmedStyle);
        // The dialog layout is inflated with no parent; setContentView below attaches it.
        View content_container = (View) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_quantity, null);
        final EditText quantity_slider = content_container.findViewById(R.id.dialog_quantity_edit);
        // The dialog always opens at 1, whatever quantity the item currently has.
        quantity_slider.setText("1");
        // Create the minus button for the dialog
        content_container.findViewById(R.id.dialog_quantity_minus).setOnClickListener(view -> {
            // Empty text counts as 0. The result is clamped to 0..99, so pressing minus at "0"
            // gives -1, which is clamped back to 0.
            int tmpValue = (quantity_slider.getText().toString().trim().length() > 0 ? Integer.parseInt(quantity_slider.getText().toString()) : 0);
            tmpValue--;
            if (tmpValue < 0) {
                tmpValue = 0;
            } else if (tmpValue > 99) {
                tmpValue = 99;
            }
            quantity_slider.setText(String.valueOf(tmpValue));
        });
        // Create the plus button for the dialog
        content_container.findViewById(R.id.dialog_quantity_plus).setOnClickListener(view -> {
            // Same clamp as the minus button, so pressing plus at "99" gives 100, which is clamped
            // back to 99.
            int tmpValue = (quantity_slider.getText().toString().trim().length() > 0 ? Integer.parseInt(quantity_slider.getText().toString()) : 0);
            tmpValue++;
            if (tmpValue < 0) {
                tmpValue = 0;
            } else if (tmpValue > 99) {
                tmpValue = 99;
            }
            quantity_slider.setText(String.valueOf(tmpValue));
        });
        // Create the OK button to update the item's quantity
        content_container.findViewById(R.id.dialog_quantity_ok).setOnClickListener(view -> {
            // Update Variables
            int tmpValue = (quantity_slider.getText().toString().trim().length() > 0 ? Integer.parseInt(quantity_slider.getText().toString()) : 0);
            // A typed value is clamped too. For example, "250" is saved as 99 and "0" takes the
            // delete branch below.
            if (tmpValue < 0) {
                tmpValue = 0;
            } else if (tmpValue > 99) {
                tmpValue = 99;
            }
            quantity_slider.setText(String.valueOf(tmpValue));
            // Remove or update the item based on the requested action
            if (tmpValue == 0) {
                // A quantity of 0 removes the row instead of storing a zero quantity.
                dbHelper.deleteItemFromBasket(itemId);
            } else {
                dbHelper.changeQuantity(tmpValue, itemId);
            }
            // The dialog is dismissed before the refill. Its dismiss listener also clears
            // workingOnSomething.
            alert_dialog.dismiss();
            fillBasket();
            workingOnSomething = false;
        });
        // Show the dialog to the user
        alert_dialog.setContentView(content_container);
        // The dialog can be cancelled with back or an outside tap. Cancelling dismisses it, which
        // clears the flag through the listener below.
        alert_dialog.setCancelable(true);
        alert_dialog.show();
        // The flag is cleared on every kind of dismissal, not only through the OK button.
        alert_dialog.setOnDismissListener(dialog -> workingOnSomething = false);
        // The window attributes are changed after show(), centering the dialog and wrapping it to
        // its content.
        WindowManager.LayoutParams lp = alert_dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert_dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds three strings from the basket rows: comma-joined ids, comma-joined ids of promo
     * items, and "idxquantity" pairs. For example, rows (12, qty 2, promo) and (15, qty 1) give
     * "12,15", "12" and "12x2,15x1". An empty basket gives three empty strings, and on an
     * exception the strings built so far are returned.
     */
    public String[] GetProductsValidationString() {
        String[] retArr = new String[3];
        StringBuilder basketItemsIdString = new StringBuilder();
        StringBuilder basketItemsPromoString = new StringBuilder();
        StringBuilder basketItemsQuantString = new StringBuilder();

        try {
            // Uses its own DBHelper on the current activity rather than the fragment's field;
            // ValidateProducts calls this method inside its background task.
            DBHelper dbh = new DBHelper(Application.current_activity);
            Cursor cursorBasketItems = dbh.getBasketItems();
            // The count is checked first because the do-while reads a row before it tests
            // moveToNext, which would fail on an empty cursor.
            if (cursorBasketItems.getCount() > 0) {
                String tmpItemId;
                String tmpItemPromo;
                int tmpItemQuant;
                cursorBasketItems.moveToFirst();
                if (cursorBasketItems != null) {
                    do {
                        tmpItemId = cursorBasketItems.getString(cursorBasketItems.getColumnIndex("itemID"));
                        tmpItemQuant = cursorBasketItems.getInt(cursorBasketItems.getColumnIndex("itemQuantity"));
                        // Any nonzero isItemPromo value counts as promo.
                        tmpItemPromo = (cursorBasketItems.getInt(cursorBasketItems.getColumnIndex("isItemPromo")) != 0 ? "1" : "0");
                        if (tmpItemPromo.equals("1")) {
                            // A comma is added only when the builder already has content, so the
                            // string has no leading separator.
                            basketItemsPromoString.append(basketItemsPromoString.length() > 0 ? "," : "");
                            basketItemsPromoString.append(tmpItemId);
                        }
                        basketItemsIdString.append(basketItemsIdString.length() > 0 ? "," : "");
                        basketItemsIdString.append(tmpItemId);
                        basketItemsQuantString.append(basketItemsQuantString.length() > 0 ? "," : "");
                        basketItemsQuantString.append(tmpItemId).append("x").append(tmpItemQuant);
                    } while (cursorBasketItems.moveToNext());
                }
                cursorBasketItems.close();
            }
        } catch (Exception e) {
            ErrorHandler.PostError(e);
        }
        retArr[0] = basketItemsIdString.toString();
        retArr[1] = basketItemsPromoString.toString();
        retArr[2] = basketItemsQuantString.toString();
        return retArr;
    }

    /**
     * With navigateToCheckout 0 the response goes to parseUpdateBasketProducts; with any other
     * value it goes to parseValidationBasketProducts. The callback runs only when the chosen parse
     * method returns true.
     */
    public void validateBasketProducts(int navigateToCheckout, final Runnable callback, final boolean nextCheckoutState) {
        try {
            // Get values to send to server
            String[] product_arrs = GetProductsValidationString();

            // Check that we have items in the basket
            if (Strings.isEmptyOrNull(product_arrs[0]) && Strings.isEmptyOrNull(product_arrs[1])) {
                if (navigateToCheckout == 1) {
                    Toast.makeText(getActivity(), getString(R.string.basket_no_items), Toast.LENGTH_LONG).show();
                } else {
                    tvEmptyItems.setVisibility(View.VISIBLE);
                    tvPriceTotal.setVisibility(View.GONE);
                    oloklirosi.setVisibility(View.GONE);
                }
            } else {
                // Kept in a field because the parse methods dismiss it once the response has been
                // handled.
                DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

                // Build the request parameters
                Map<String, String> remoteDataPairs = Remote.GetDefaultNameValuePairs();
                // The id and basket fields are always sent. promoproducts is sent only when
                // non-empty, and shipping_method only once Checkout holds a delivery option.
                remoteDataPairs.put("id", product_arrs[0]);
                remoteDataPairs.put("basket", product_arrs[2]);
                if (!Strings.isEmptyOrNull(product_arrs[1])) {
                    remoteDataPairs.put("promoproducts", product_arrs[1]);
                }
                if ((Checkout.orderAccountData != null) && (Checkout.orderAccountData.deliveryOption != null)) {
                    remoteDataPairs.put("shipping_method", Checkout.orderAccountData.deliveryOption.value);
                }
                // A one-element array lets the fetch lambda hand its result to the completion
                // lambda, since captured locals must be effectively final.
                final String[] resp = new String[1];
                // The first lambda stores the server response in resp[0], and the second reads it
                // to choose the parse method.
                Threads.RunOnBackground(() -> resp[0] = Remote.GetRemoteData("https://www.shop.example/android/productsx.php", remoteDataPairs), () -> {
                    boolean hasToReset = false;
                    if (navigateToCheckout == 0) {
                        hasToReset = parseUpdateBasketProducts(resp[0]);
                    } else {
                        hasToReset = parseValidationBasketProducts(resp[0], nextCheckoutState);
                    }
                    // Both parse methods return true only after a full parse with no exception.
                    // The validation parse also needs no price changes, so the callback is skipped
                    // whenever the user is asked to review the basket.
                    if (hasToReset) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ErrorHandler.PostError(ex);
        }
    }

    /**
     * Stores the server's price and availability for every returned item without comparing them,
     * then refills the basket. It returns true on success and false on a download error or an
     * exception.
     */
    public boolean parseUpdateBasketProducts(String userInput) {
        boolean resetItems = false;
        try {
            // NullToEmpty makes a null response compare as an empty string, so only the exact
            // sentinel text takes this branch.
            if (Strings.NullToEmpty(userInput).equals("#!DOWNLOADER_ERROR!#")) {
                // Dismiss the progress dialog
                try {
                    // Wrapped in a try because the dialog field may not be set when this method is
                    // called.
                    DownloaderProgressDialog.dismiss();
                } catch (Exception ex) {
                }
                // Display downloading error message
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
                return resetItems;
            }

            // Parse the server response
            VProductsParser vpp = new VProductsParser();
            listItems = vpp.parse(Remote.ConvertResponseToInputStream(userInput));

            for (ListItem li : listItems) {
                // Update local database based on server input
                dbHelper.changePrice(li.id, li.price);
                dbHelper.changeAvailability(li.id, li.availability);
            }

            // The refill recomputes all line totals and the sum from the updated rows.
            fillBasket();
        } catch (Exception ex) {
            ErrorHandler.PostError(ex);
            resetItems = true;
        }
        try {
            // Dismiss the progress dialog
            DownloaderProgressDialog.dismiss();
        } catch (Exception ex) {}
        // The flag is inverted, so true means the update completed.
        return !resetItems;
    }

    /**
     * Does the fetch, the parse and the database updates all inside one background task using a
     * fresh DBHelper, then shows the result on the UI thread. afterValidation runs only when the
     * server response leaves every stored price unchanged.
     */
    public void ValidateProducts(final Runnable afterValidation) {
        try {
            DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
        } catch (Exception e) {
        }
        try {
            Threads.PrepareLooper();
            Threads.RunOnBackground(() -> {
                try {
                    // One-element arrays carry results out of the background lambda into the UI
                    // lambda.
                    final String[] dialog_message = new String[1];
                    final boolean[] itemDeleted = new boolean[1];
                    // Get products string
                    String[] product_arrs = GetProductsValidationString();
                    // Build the request parameters
                    Map<String, String> remoteDataPairs = Remote.GetDefaultNameValuePairs();

                    remoteDataPairs.put("id", product_arrs[0]);
                    remoteDataPairs.put("basket", product_arrs[2]);
                    if (!Strings.isEmptyOrNull(product_arrs[1])) {
                        remoteDataPairs.put("promoproducts", product_arrs[1]);
                    }

                    if ((Checkout.orderAccountData != null) && (Checkout.orderAccountData.deliveryOption != null)) {
                        remoteDataPairs.put("shipping_method", Checkout.orderAccountData.deliveryOption.value);
                    }

                    String userInput = Remote.GetRemoteData("https://www.shop.example/android/productsx.php", remoteDataPairs);
                    if (Strings.NullToEmpty(userInput).equals("#!DOWNLOADER_ERROR!#")) {
                        dialog_message[0] = "#!DOWNLOADER_ERROR!#";
                    } else {
                        // Parse the server response
                        VProductsParser vpp = new VProductsParser();
                        // The response string is turned back into a UTF-8 byte stream for the
                        // parser.
                        listItems = vpp.parse(new ByteArrayInputStream(userInput.getBytes(StandardCharsets.UTF_8)));
                        // Update local database based on server input
                        DBHelper dbHelper = new DBHelper(Application.current_activity);
                        dbHelper.openRO();
                        for (ListItem li : listItems) {
                            // An empty price removes the item before any float parse is attempted,
                            // and marks the basket as changed.
                            if (Strings.NullToEmpty(li.price).equals("")) {
                                dbHelper.deleteItemFromBasket(li.id);
                                itemDeleted[0] = true;
                                continue;
                            }
                            // The stored value for the item is parsed and compared as a Float with
                            // the server price. For example, stored "2.50" against server "2.5"
                            // compares equal, while "2.75" updates the stored price and marks a
                            // change.
                            Float product_price_power = Float.valueOf(Float.parseFloat(dbHelper.getSingleBasketItem(li.id)));
                            if (!product_price_power.equals(Float.valueOf(Float.parseFloat(li.price)))) {
                                dbHelper.changePrice(li.id, li.price);
                                itemDeleted[0] = true;
                            } else if (li.price.equals("0.00") || li.price.equals("0") || Strings.NullToEmpty(li.price).equals("")) {
                                dbHelper.deleteItemFromBasket(li.id);
                                itemDeleted[0] = true;
                            }
                        }
                    }
                    // The progress dialog is dismissed first, then the path is chosen: the
                    // no-network screen, a message box, a review prompt, or the continuation.
                    Threads.RunOnUI(() -> {
                        try {
                            DownloaderProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                        try {
                            if (Strings.NullToEmpty(dialog_message[0]).equals("#!DOWNLOADER_ERROR!#")) {
                                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
                            } else {
                                if (!Strings.isEmptyOrNull(dialog_message[0])) {
                                    Dialogs.MessageBox(Application.current_activity, null, dialog_message[0]);
                                } else {
                                    if (itemDeleted[0]) {
                                        // When anything changed, the only button refreshes the
                                        // basket, and afterValidation is not run on this path.
                                        new AlertDialog.Builder(Application.current_activity)
                                                .setMessage(R.string.basket_ask_changed)
                                                .setNegativeButton(R.string.basket_validate, (dialog, which) -> {
                                                    dialog.cancel();
                                                    fillBasket();
                                                })
                                                .create()
                                                .show();
                                    } else {
                                        // Runs only when no row was deleted or repriced.
                                        if (afterValidation != null) {
                                            afterValidation.run();
                                        }
                                    }
                                }
                            }
                        } catch (Exception excp2) {
                            ErrorHandler.PrintError(excp2);
                        }
                    });
                } catch (Exception ex2) {
                    ErrorHandler.PrintError(ex2);
                }
            });
        } catch (Exception excp) {
            ErrorHandler.PrintError(excp);
        }
    }

    /**
     * Checks the server's prices against the stored ones before checkout. If none change and
     * ForceCheckout is set, it resets checkout and opens it; otherwise it shows a prompt to review
     * the basket. It returns true only when the basket was unchanged and no exception occurred.
     */
    public boolean parseValidationBasketProducts(String userInput, boolean ForceCheckout) {
        boolean resetItems = false;
        try {
            // On a download error it returns false, so the caller's callback is skipped.
            if (Strings.NullToEmpty(userInput).equals("#!DOWNLOADER_ERROR!#")) {
                // Dismiss the progress dialog
                try {
                    DownloaderProgressDialog.dismiss();
                } catch (Exception ex) {
                }
                // Display downloading error message
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
                return resetItems;
            }

            // Parse the server response
            VProductsParser vpp = new VProductsParser();
            // Replaces the static listItems with this response.
            listItems = vpp.parse(Remote.ConvertResponseToInputStream(userInput));

            // Update local database based on server input
            dbHelper.openRO();
            Float product_price_power;
            Boolean showDialog = false;
            for (ListItem li : listItems) {
                // An empty price removes the item before either price is parsed, as the basket
                // screen may have stored it already. A price mismatch updates the stored price, and
                // a matching zero price removes the item. Each case stops checkout and asks the user.
                if (Strings.NullToEmpty(li.price).equals("")) {
                    dbHelper.deleteItemFromBasket(li.id);
                    showDialog = true;
                    continue;
                }
                // Reads the stored value through the fragment's own helper for the same Float
                // comparison that ValidateProducts uses.
                product_price_power = Float.valueOf(Float.parseFloat(dbHelper.getSingleBasketItem(li.id)));
                if (!product_price_power.equals(Float.valueOf(Float.parseFloat(li.price)))) {
                    dbHelper.changePrice(li.id, li.price);
                    showDialog = true;
                } else if (li.price.equals("0.00") || li.price.equals("0") || Strings.NullToEmpty(li.price).equals("")) {
                    dbHelper.deleteItemFromBasket(li.id);
                    showDialog = true;
                }
            }

            // Display an alert dialog
            if (!showDialog) {
                if (ForceCheckout) {
                    Checkout.resetCheckout();
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.CHECKOUT, null, null);
                }
            } else {
                // The review prompt has a single button, which refills the basket from the updated
                // rows.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.basket_ask_changed));
                builder.setNegativeButton(getString(R.string.basket_validate), (dialog, which) -> {
                    dialog.cancel();
                    fillBasket();
                });
                builder.create().show();
                // Marking a reset makes this method return false, so the caller skips its
                // callback.
                resetItems = true;
            }
        } catch (Exception ex) {
            ErrorHandler.PostError(ex);
            resetItems = true;
        }

        try {
            // Dismiss the progress dialog
            DownloaderProgressDialog.dismiss();
        } catch (Exception ex) {
        }

        return !resetItems;
    }

    /**
     * Public entry point for refilling the basket view from the database.
     */
    public void performUpdateData() {
        // Refresh the data
        fillBasket();
    }

    /**
     * Text watcher that caps a quantity field. Any value above 100 is replaced with 99, so "150"
     * becomes "99".
     */
    private class CheckQ implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals("")) {
                Integer store = Integer.valueOf(Integer.parseInt(s.toString()));
                if (store > 100) {
                    s.replace(0, s.length(), "99");
                }
            }
        }
    }

    /**
     * ArrayAdapter keeps the passed list as its data, so clearing and refilling adapterListItems
     * changes what the list shows.
     */
    private class ListItemAdapter extends ArrayAdapter<ItemX> {

        private final ArrayList<ItemX> adapterListItems;
        private int layoutResourceId;

        public ListItemAdapter(Context context, int layoutResourceId, ArrayList<ItemX> listItems) {
            super(context, layoutResourceId, listItems);
            this.adapterListItems = listItems;
            this.layoutResourceId = layoutResourceId;
        }

        /**
         * The backing list is replaced in place and the list is told to refresh.
         */
        public void UpdateItems(ArrayList<ItemX> listItems) {
            adapterListItems.clear();
            adapterListItems.addAll(listItems);
            notifyDataSetChanged();
        }

        /*
         * Build a swipeable row for a basket item
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is never reused, so each bind
            // creates a fresh ViewPager.
            LinearLayout rowView = new LinearLayout(ApplicationClass.context);

            try {
                // Get the item for the current row
                ItemX item = adapterListItems.get(position);
                // One page per row part: menu, item, menu
                ArrayList<ItemX> container = new ArrayList<>();
                // The same item is added three times so the pager has three pages: positions 0 and
                // 2 become menu pages and position 1 becomes the item page.
                container.add(item);
                container.add(item);
                container.add(item);
                final ViewPager tmpViewDeck = new ViewPager(ApplicationClass.context);

                // Every row has a fixed height taken from GlobalStorage.
                rowView.addView(tmpViewDeck, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalStorage.GetListItemHeight()));

                tmpViewDeck.setAdapter(new ListRowPageAdapter(layoutResourceId, container));
                tmpViewDeck.setOnTouchListener((View v, MotionEvent event) -> {
                    // Asks the ListView not to intercept touches, so horizontal swipes reach the
                    // pager. Returning false leaves the pager to handle the event itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
                tmpViewDeck.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                        // The same request is repeated while a page is scrolling, so the list does
                        // not take over the swipe halfway through.
                        tmpViewDeck.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            } catch (Exception excp) {
                ErrorHandler.PrintError(excp);
            }
            return rowView;
        }

    }

    /**
     * Pager adapter for one basket row. Each position gets its own view, and the views are keyed
     * by identity.
     */
    public class ListRowPageAdapter extends PagerAdapter {

        private int layoutResource;
        private ArrayList<ItemX> parts;

        public ListRowPageAdapter(int layoutResource, ArrayList<ItemX> parts) {
            this.layoutResource = layoutResource;
            this.parts = parts;
        }

        @Override
        public int getCount() {
            return parts.size();
        }

        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(View collection, int position) {
            try {

                // Fix default values
                final ItemX tmpItem = parts.get(position);
                // The container passed in is the row's ViewPager, which is needed both to add the
                // page and to switch pages from the buttons.
                final ViewPager pager = (ViewPager) collection;
                // Get a local copy of LayoutInflater Object
                LayoutInflater local_layout_inflater = LayoutInflater.from(getActivity());
                View layoutToReturn = null;

                // Positions 0 and 2 get the action menu, so the user can reach it by swiping
                // either way from the item page.
                if (position != 1) {
                    // Inflate the new layout with the buttons on top of items
                    final LinearLayout basketItem_itemMenuView = (LinearLayout) local_layout_inflater.inflate(R.layout.basket_item_menu, null);

                    // Set Tag values
                    basketItem_itemMenuView.setTag(tmpItem.Id);

                    // Assign change quantity button listener
                    basketItem_itemMenuView.findViewById(R.id.basket_item_menu_quantity).setOnClickListener(view -> {
                        // Ignored while a dialog or delete animation is active.
                        if (workingOnSomething) {
                            return;
                        }
                        // Swipes back to the item page with animation, then opens the quantity
                        // dialog.
                        pager.setCurrentItem(1, true);

                        ChangeQuantity(tmpItem.Id);
                    });

                    // Assign view button listener
                    basketItem_itemMenuView.findViewById(R.id.basket_item_menu_view_item).setOnClickListener(view -> {
                        if (workingOnSomething) {
                            return;
                        }
                        // Jumps to the item page without animation before opening the item screen.
                        pager.setCurrentItem(1, false);

                        OpenItemDetails(tmpItem.Id);
                    });

                    // Assign delete button listener
                    basketItem_itemMenuView.findViewById(R.id.basket_item_menu_delete).setOnClickListener(view -> {
                        if (workingOnSomething) {
                            return;
                        }
                        pager.setCurrentItem(1, true);

                        // Passes the ancestor three levels above the button as the row that the
                        // delete animation collapses.
                        RemoveItemFromBasket(tmpItem.Id, (View) view.getParent().getParent().getParent());
                    });

                    // Push the inflated layout to ViewPager and return it
                    pager.addView(basketItem_itemMenuView);
                    return basketItem_itemMenuView;
                }

                // The middle page shows the item. setCurrentItem(1) below makes it the page that
                // is visible first.
                final ViewGroup basketItem_mainLayout = (ViewGroup) local_layout_inflater.inflate(layoutResource, null);

                // The line total is formatted to two decimals and suffixed with "€". For example,
                // Price "7.5" is shown as "7.50€" and Description "3" as "x 3".
                LayoutManager.ApplyListItemLayout(basketItem_mainLayout, tmpItem.imageUrls.get(0), tmpItem.Title, null, tmpItem.Availability, tmpItem.Id, String.format("%.2f", Float.valueOf(tmpItem.Price)) + "€", null, "x " + tmpItem.Description);

                basketItem_mainLayout.setOnClickListener(view -> {
                    if (workingOnSomething) {
                        return;
                    }

                    // Display the specific item to the user
                    OpenItemDetails(tmpItem.Id);
                });

                // A long press swipes to the left menu page. Returning false does not consume the
                // event.
                basketItem_mainLayout.setOnLongClickListener(view -> {
                    pager.setCurrentItem(0, true);
                    return false;
                });

                // Push the inflated layout to ViewPager and return it
                pager.addView(basketItem_mainLayout);

                // Set the current page
                pager.setCurrentItem(1);

                layoutToReturn = basketItem_mainLayout;
                return layoutToReturn;
            } catch (Exception excp) {
                ErrorHandler.PrintError(excp);
            }
            // Returns null if building the page failed.
            return null;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            View aView = (View) view;
            // Drawables are recycled before the page view is removed from the pager.
            MemoryManagement.RecycleDrawables(aView);
            ((ViewPager) collection).removeView(aView);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the right match.
            return arg0 == arg1;
        }
    }

}
