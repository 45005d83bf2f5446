/*
 * Runs a three-step checkout (promo, basic details, validation) inside a ViewPager, where the Next
 * and Previous buttons move between pages and check the order data before each forward move. The
 * order state lives in static fields: orderAccountData, currentStep, the box_now locker fields,
 * firstRun, and the running sum and item count. Because of this it survives the fragment being
 * destroyed and recreated, and it is started afresh by resetCheckout. On the last page the user
 * must accept a terms dialog; acceptance re-checks the basket through Basket.instance and then
 * either opens a card-payment web dialog or posts the order directly. A card payment posts the
 * order through continueWithOrder once the web dialog reports success, and the server reply
 * reaches sendOrder on the UI thread, which stores the order, empties the basket and opens the
 * thank-you screen.
 */
package gr.cyravio.plus4u.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.objects.DialogWebPay;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.ResponseParser;
import gr.cyravio.plus4u.parsers.VProductsParser;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GAnalytics;
import gr.cyravio.plus4u.structures.AccountInfo;
import gr.cyravio.plus4u.structures.AccountInfoAddress;
import gr.cyravio.plus4u.structures.AccountInfoInvoice;
import gr.cyravio.plus4u.structures.ItemX;
import gr.cyravio.plus4u.structures.ListItem;
import gr.cyravio.plus4u.structures.ListItems;
import gr.cyravio.plus4u.views.CheckoutViewPager;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds its live instance in a static field and keeps all order data in statics, so other screens
 * (account, address and invoice lists, login) can hand results back through the public callback
 * methods below.
 */
public class Checkout extends subFragment {
    // static objects
    public static Checkout instance = null;
    /**
     * Page index of the pager. It is saved in onPause and restored in assignViewListeners, and
     * because it is static it keeps the step across fragment recreation. It is reset to 0 by
     * resetCheckout and after a successful order.
     */
    public static int currentStep;
    /**
     * Locker chosen for the box_now delivery option. onClickNext clears it when another delivery
     * option is selected, and it is added to either request only when box_now is selected and the
     * value is non-empty.
     */
    public static String box_now_locker_id;
    public static String box_now_locker_postal;
    public static String box_now_locker_address;
    /**
     * Cleared together with the other three locker fields in onClickNext.
     */
    public static String box_now_locker_message;
    /**
     * Account, address, invoice, payment and delivery data for the order being built. It is
     * replaced by resetCheckout, by the PROMO step for account orders and by
     * accountSavedCaseQuick, and every request builder and validator below reads it.
     */
    public static AccountInfo orderAccountData;
    /**
     * Number of pager pages. It serves as the adapter count and as the denominator of the step
     * label, so on the second page the label reads as step 2 / 3.
     */
    private static int MAX_STEP = 3;
    /**
     * Page indices; they must match the order returned by StepFragmentCollection.getItem and the
     * branches in onClickNext and onClickPrev.
     */
    public static final int PROMO_PAGE = 0;
    public static final int BASIC_PAGE = 1;
    public static final int VALIDATE_PAGE = 2;
    /**
     * Stays true until the first onCreateView has initialised the checkout. resetCheckout and a
     * successful order set it back to true so the next entry starts with fresh data, while
     * configuration changes keep the current order.
     */
    public static boolean firstRun = true;
    public static final Map<String,String> extra_checkout_params = new HashMap<String,String>();
    /**
     * Basket total and item count. continueWithOrder and OpenCardPayment recompute both from the
     * database, and sendOrder stores them with the order and in the analytics event.
     */
    private static Float sum = 0F;
    private static Integer sumItems = 0;
    /**
     * Copy of the basket rows made during the same database pass. It is handed to ThankyouFragment
     * after a successful order, because by then the basket table has been emptied.
     */
    private ArrayList<ItemX> basketList;

    // fragment objects
    private final CheckoutPromo checkoutPromo = new CheckoutPromo();
    /**
     * The three step fragments are created once per Checkout and returned by the adapter, so the
     * same instances come back each time onResume builds a new adapter.
     */
    public final CheckoutBasic checkoutBasic = new CheckoutBasic();
    private final CheckoutValidate checkoutValidate = new CheckoutValidate();

    // view objects
    private View view;
    /**
     * Found in initViews; onStepChanged sets their captions for each page.
     */
    private nvkTextView btnNext;
    private nvkTextView btnPrev;
    private CheckoutViewPager checkoutPager;
    private nvkTextView tvShowStep;

    // class objects
    private Dialog dialogTerms;
    /**
     * Static so that an open terms dialog can be shown again after the fragment is recreated or
     * resumed. ShowTermsDialog sets it, and each of the dialog's three close paths clears it.
     */
    private static boolean TermsDialogIsVisible = false;
    /**
     * Progress dialog used by performOloklirosi, continueWithOrder, XmlDownloaded and sendOrder.
     * Every dismiss is wrapped in try/catch because the dialog may never have been created.
     */
    private Dialog DownloaderProgressDialog;
    /**
     * Created in assignViewListeners and dropped in onPause together with the pager's adapter.
     */
    private StepFragmentCollection stepFragmentCollection;

    /**
     * Sets instance before anything else, inflates the layout, pops back if the basket is empty,
     * initialises the checkout state only on the first run, and reopens the terms dialog if the
     * static flag says it was showing.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // initialize it before fragment's objects!
        instance = this;

        // define the view
        this.view = inflater.inflate(R.layout.checkout_base, container, false);

        // αν το καλάθι είναι άδειο, γύρνα πίσω
        if(isBasketEmpty())
            ExtendedFragmentManager.PopBackStack();

        // αρχικοποίησε τα checkout data μόνο την πρώτη φορά, όχι σε config changes
        if(firstRun) {
            // resetCheckout itself sets firstRun back to true, so the flag must be cleared after
            // the call, not before it.
            resetCheckout();
            firstRun = false;
        }

        // αρχικοποίηση των views
        initViews();

        // αν ήταν ανοιχτοί οι όροι χρήσης, ξανάνοιξέ τους
        if(TermsDialogIsVisible)
            ShowTermsDialog();

        // return the view
        return this.view;
    }

    /**
     * The adapter is attached here rather than in onCreateView because onPause removes it. Each
     * resume builds a new adapter, restores currentStep and reopens the terms dialog when the flag
     * is set but no dialog object exists.
     */
    public void onResume() {
        super.onResume();

        // αν το καλάθι είναι άδειο, γύρνα πίσω
        if(isBasketEmpty())
            ExtendedFragmentManager.PopBackStack();

        // στήσε το viewpager και τους listeners
        assignViewListeners();

        // αν ήταν ανοιχτοί οι όροι χρήσης πριν το pause, ξανάνοιξέ τους
        if(TermsDialogIsVisible && dialogTerms == null)
            ShowTermsDialog();
    }

    /**
     * Saves the current page before detaching the adapter, since once setAdapter(null) runs the
     * position is gone. The terms dialog is dismissed and dialogTerms nulled so that onResume can
     * rebuild it from the static flag.
     */
    public void onPause() {
        super.onPause();

        // σώσε το τρέχον βήμα και αφαίρεσε τον adapter
        currentStep = checkoutPager.getCurrentItem();
        // Detaching the adapter lets onResume attach a new adapter over the same step fragments.
        checkoutPager.setAdapter(null);
        stepFragmentCollection = null;

        // κλείσε το dialog των όρων χρήσης αν είναι ανοιχτό
        if(dialogTerms != null) {
            // If dismiss throws, the next line is skipped and dialogTerms stays non-null, so
            // onResume will not reopen the dialog.
            try {
                dialogTerms.dismiss();
                dialogTerms = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only looks up the views and sizes the step label; the listeners and the adapter are attached
     * later, on every resume, in assignViewListeners.
     */
    private void initViews() {
        // τα κουμπιά επόμενο και προηγούμενο
        btnNext = ((nvkTextView) view.findViewById(R.id.btnNext));
        btnPrev = ((nvkTextView) view.findViewById(R.id.btnPrev));

        // το viewpager
        checkoutPager = ((CheckoutViewPager) view.findViewById(R.id.checkoutPager));

        // η ετικέτα με το τρέχον βήμα
        tvShowStep = ((nvkTextView) view.findViewById(R.id.tvShowStep));

        // σε tablet μεγαλύτερο κείμενο
        tvShowStep.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_SMALL * (Metrics.isTablet ? 1.4 : 1)));
    }

    /**
     * Rebuilds the pager on every resume: a new adapter, the page transformer, the page listener,
     * the restored step and the button handlers.
     */
    private void assignViewListeners() {
        // στήσε το viewpager
        checkoutPager.setOffscreenPageLimit(0);
        // getChildFragmentManager keeps the step fragments nested under this fragment.
        stepFragmentCollection = new StepFragmentCollection(getChildFragmentManager());
        // Rotates each page about its Y axis by 30 degrees per page of offset. A page half a page
        // to the right (position 0.5) turns by -15 degrees, and the centred page (position 0) does
        // not turn.
        checkoutPager.setPageTransformer(true, (page, position) -> {
            float rotation = 30f * position;
            try {
                page.setRotationY(-1 * rotation);
            } catch (Exception ignored) {
            }
        });
        checkoutPager.setAdapter(stepFragmentCollection);
        checkoutPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // αλλαγή σελίδας
            public void onPageSelected(int position) {
                // Fired on swipes and on setCurrentItem calls that change the page; it refreshes
                // the captions and, on the validation page, re-validates the basket products.
                onStepChanged(position);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // onStepChanged is also called directly, so the captions and label are set even when
        // restoring the step fires no page-change event.
        checkoutPager.setCurrentItem(currentStep);
        onStepChanged(currentStep);

        // τα κουμπιά επόμενο/προηγούμενο
        btnNext.setOnClickListener(this::onClickNext);
        btnPrev.setOnClickListener(this::onClickPrev);
    }

    /**
     * Sets the button captions for the page. On PROMO, Previous reads as cancel because
     * onClickPrev leaves checkout from there. On VALIDATE, Next reads as send because it opens the
     * terms dialog.
     */
    private void onStepChanged(int step) {
        // updateStepLabel reads the pager's current item, not the step argument.
        updateStepLabel();
        switch(step) {
            case PROMO_PAGE:
                btnNext.SetHtmlText(getString(R.string.checkout_btn_next));
                btnPrev.SetHtmlText(getString(R.string.checkout_btn_prev_cancel));
                break;

            case BASIC_PAGE:
                btnNext.SetHtmlText(getString(R.string.checkout_btn_next));
                btnPrev.SetHtmlText(getString(R.string.checkout_btn_prev));
                break;

            case VALIDATE_PAGE:
                btnNext.SetHtmlText(getString(R.string.checkout_btn_next_send));
                btnPrev.SetHtmlText(getString(R.string.checkout_btn_prev));

                // έλεγξε τα προϊόντα του καλαθιού και γέμισε τη λίστα
                if(checkoutValidate != null && Basket.instance != null) {
                    // The product list on the validation page is filled only in the basket's
                    // validation callback, and any exception from FillProducts is swallowed.
                    Basket.instance.ValidateProducts(() -> {
                        try {
                            checkoutValidate.FillProducts();
                        } catch (Exception ignored) {
                        }
                    });
                }
                break;
        }
    }

    private void updateStepLabel() {
        // Shows the page as 1-based: current item 1 gives the label followed by 2 / 3.
        tvShowStep.SetHtmlText(getString(R.string.checkout_step_label) + " " + (checkoutPager.getCurrentItem() + 1) + " / " + MAX_STEP);
    }

    /**
     * Builds a full-screen translucent dialog in code, with a WebView showing the terms above a
     * Decline button and an Accept button. Accept closes the dialog and calls performOloklirosi;
     * Decline and cancel only close it. All three paths clear the static flag. If building the
     * dialog throws, the error is logged and no dialog appears.
     */
    private void ShowTermsDialog() {
        WebView web;
        try {
            LinearLayout dialogOuter = new LinearLayout(getActivity().getApplicationContext());
            dialogOuter.setOrientation(LinearLayout.VERTICAL);
            // Semi-transparent black backdrop behind the panel.
            dialogOuter.setBackgroundColor(Color.parseColor("#77000000"));
            // Inner panel with the dialog background and a DIPS_20 padding on every side.
            LinearLayout mainContainer = new LinearLayout(getActivity().getApplicationContext());
            dialogOuter.addView(mainContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            Views.setBackground(mainContainer, getResources().getDrawable(R.drawable.dialog_background));
            mainContainer.setPadding(Metrics.DIPS_20, Metrics.DIPS_20, Metrics.DIPS_20, Metrics.DIPS_20);
            mainContainer.setGravity(Gravity.CENTER);

            // το webview γεμίζει τον διαθέσιμο χώρο
            web = new WebView(getActivity().getApplicationContext());
            // A height of 0 with weight 1 makes the WebView take all the height left after the
            // button row.
            mainContainer.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            ((LinearLayout.LayoutParams) web.getLayoutParams()).weight = 1;
            // Zoom and wide viewport are off so the page lays out to the dialog width, and
            // LOAD_NO_CACHE fetches the terms again on each showing.
            web.getSettings().setSupportZoom(false);
            web.getSettings().setBuiltInZoomControls(false);
            web.getSettings().setUseWideViewPort(false);
            web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // An initial scale of 0 leaves the scaling to the WebView's default.
            web.setInitialScale(0);

            // Horizontal row holding the two buttons under the WebView.
            LinearLayout buttonsContainer = new LinearLayout(getActivity().getApplicationContext());
            mainContainer.addView(buttonsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);

            TextView btnCancel = new TextView(getActivity().getApplicationContext());
            // Width 0 with weight 1 on both buttons splits the row in half; the DIPS_02 margins on
            // their facing sides make the gap between them.
            buttonsContainer.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) btnCancel.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) btnCancel.getLayoutParams()).rightMargin = Metrics.DIPS_02;
            btnCancel.setMinHeight(Metrics.ConvertDipToPixels(40));
            Views.setBackground(btnCancel, getResources().getDrawable(R.drawable.button));
            btnCancel.setPadding(0, Metrics.ConvertDipToPixels(5), 0, Metrics.ConvertDipToPixels(5));
            btnCancel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            btnCancel.setText(R.string.checkout_step_validate_decline);
            btnCancel.setTextColor(Color.BLACK);
            btnCancel.setGravity(Gravity.CENTER);
            // Clearing the static flag stops onCreateView and onResume from reopening the dialog.
            btnCancel.setOnClickListener(v -> {
                dialogTerms.dismiss();
                dialogTerms = null;
                TermsDialogIsVisible = false;
            });

            TextView btnConfirm = new TextView(getActivity().getApplicationContext());
            buttonsContainer.addView(btnConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) btnConfirm.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) btnConfirm.getLayoutParams()).leftMargin = Metrics.DIPS_02;
            btnConfirm.setMinHeight(Metrics.ConvertDipToPixels(40));
            Views.setBackground(btnConfirm, getResources().getDrawable(R.drawable.button));
            btnConfirm.setPadding(0, Metrics.ConvertDipToPixels(5), 0, Metrics.ConvertDipToPixels(5));
            btnConfirm.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            btnConfirm.setText(R.string.checkout_step_validate_accept);
            btnConfirm.setTextColor(Color.BLACK);
            btnConfirm.setGravity(Gravity.CENTER);
            // Accept closes the dialog and clears the flag before the order starts, so a progress
            // dialog shown by performOloklirosi is not covered.
            btnConfirm.setOnClickListener(v -> {
                dialogTerms.dismiss();
                dialogTerms = null;
                TermsDialogIsVisible = false;

                // αν πατήσει ΑΠΟΔΟΧΗ, ολοκλήρωσε την παραγγελία
                performOloklirosi();
            });

            // ο dialog που γεμίζει την οθόνη
            dialogTerms = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            // The content view is MATCH_PARENT, and FixWebDialogSize also stretches the window, so
            // the backdrop covers the whole screen.
            dialogTerms.setContentView(dialogOuter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Cancelable so that the back key closes the dialog through the cancel listener below.
            dialogTerms.setCancelable(true);
            dialogTerms.show();
            // A back-press cancel resets the same state as Decline.
            dialogTerms.setOnCancelListener(dialogInterface -> {
                dialogTerms.dismiss();
                dialogTerms = null;
                TermsDialogIsVisible = false;
            });
            // Runs after show() so the full-screen size overrides the window's default size.
            FixWebDialogSize();

            // φόρτωσε τους όρους με μικρή καθυστέρηση
            dialogOuter.postDelayed(() -> web.loadUrl("https://shop.example/android/company/terms.html"), 500);

            // για να ξανανοίξει το dialog μετά από config changes
            TermsDialogIsVisible = true;

            // στατιστικά
            GAnalytics.SendScreenView(getActivity(), "Προβολή Όρων Χρήσης");
        } catch (Exception ex) {
            // Any failure leaves the flag unchanged if it came before the flag was set.
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Pins the dialog window to the top-left corner and sets its size to Metrics.screenWidth by
     * Metrics.screenHeight, so the translucent dialog covers the whole screen instead of wrapping
     * its content.
     */
    private void FixWebDialogSize() {
        // αν ο dialog δεν υπάρχει
        if(dialogTerms == null)
            return;

        // Does nothing if dialogTerms is null.
        WindowManager.LayoutParams params = dialogTerms.getWindow().getAttributes();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = Metrics.screenWidth;
        params.height = Metrics.screenHeight;
        dialogTerms.getWindow().setAttributes(params);
    }

    /**
     * Handles Next for the current page. PROMO prepares orderAccountData and moves to BASIC. BASIC
     * validates the form, then the account data through ValidateData, and moves to VALIDATE only
     * when it returns 0. VALIDATE opens the terms dialog. Callbacks from the account, address and
     * invoice dialogs and LoginSuccess call it again with a null view, so v must not be used here.
     */
    private void onClickNext(View v) {
        // Branches on the pager's page, not on currentStep, which is updated only in onPause.
        int step = checkoutPager.getCurrentItem();

        // PROMO
        if(step == PROMO_PAGE) {
            // For account orders the object is rebuilt from the stored user data each time PROMO
            // is left, and isQuickOrder is forced false on the new object.
            if(!orderAccountData.isQuickOrder) {
                // στοιχεία του συνδεδεμένου χρήστη
                orderAccountData = (new AccountInfo()).GetDataFromUserPreferences();
                orderAccountData.isQuickOrder = false;
            }
            // γρήγορη παραγγελία: πρόσθεσε προεπιλεγμένη διεύθυνση και τιμολόγιο αν λείπουν
            else {
                // DEFAULT ADDRESS
                if(orderAccountData.addresses.size() == 0) {
                    // Quick orders get a placeholder address and invoice, selected at once, so
                    // that the BASIC page and isBasicInfoOk, which read index 0, always have an
                    // entry to fill.
                    AccountInfoAddress newAddress = new AccountInfoAddress();
                    newAddress.title = getString(R.string.checkout_step_basic_default_address);
                    orderAccountData.addresses.add(newAddress);
                    orderAccountData.selectedAddress = newAddress;
                }

                // DEFAULT INVOICE
                if(orderAccountData.invoices.size() == 0) {
                    AccountInfoInvoice newInvoice = new AccountInfoInvoice();
                    newInvoice.title = getString(R.string.checkout_step_basic_default_invoice);
                    orderAccountData.invoices.add(newInvoice);
                    orderAccountData.selectedInvoice = newInvoice;
                }
            }

            // ανανέωσε τη σελίδα
            checkoutBasic.UpdatePage();

            // πήγαινε στο επόμενο βήμα
            checkoutPager.setCurrentItem(BASIC_PAGE, true);
        }

        // BASIC
        else if(step == BASIC_PAGE) {

            // διάβασε τις επιλεγμένες μεθόδους πληρωμής και αποστολής
            checkoutBasic.getSelectedOptions();

            // αν τα στοιχεία της φόρμας είναι σωστά
            if(isBasicInfoOk()) {
                // παραγγελία με λογαριασμό
                if(!orderAccountData.isQuickOrder) {
                    // αν είναι συνδεδεμένος
                    if(ApplicationClass.isLoggedIn) {
                        // έλεγχος στοιχείων λογαριασμού
                        int statusCode = orderAccountData.ValidateData();

                        // The ValidateData codes handled here are: 0 all valid, 1 personal
                        // details, 2 address, 3 invoice. Any other value does nothing.
                        switch(statusCode) {
                            // όλα σωστά
                            case 0:
                                // On success the pager moves to VALIDATE after the validation page
                                // has been refreshed with the current data.
                                orderAccountData.isQuickOrder = false;

                                // ανανέωσε τη σελίδα επιβεβαίωσης
                                checkoutValidate.UpdatePage();

                                // πήγαινε στην επιβεβαίωση
                                checkoutPager.setCurrentItem(VALIDATE_PAGE, true);
                                break;

                            // λείπουν προσωπικά στοιχεία: άνοιξε την οθόνη λογαριασμού
                            case 1:
                                // The string argument matches the accountSaved method below, which
                                // runs Next again once the saved data validates.
                                AccountScreen screen = new AccountScreen();
                                screen.ShowDialog(getActivity(), this, orderAccountData, orderAccountData.isQuickOrder, false, false, true, "accountSaved", false);
                                break;

                            // λάθος διεύθυνση: επιλογή διεύθυνσης
                            case 2:
                                // After the address picker closes, Next is retried only when every
                                // code now passes. That repeats the BASIC checks and then moves to
                                // VALIDATE.
                                new AccountAddressList().ShowDialog(getActivity(), orderAccountData, true, () -> {
                                    // αν τα στοιχεία είναι πλέον σωστά, συνέχισε
                                    if(orderAccountData.ValidateData() == 0)
                                        onClickNext(null);
                                });
                                break;

                            // λάθος τιμολόγιο: επιλογή τιμολογίου
                            case 3:
                                // Same retry as for the address, after the invoice picker closes.
                                new AccountInvoiceList().ShowDialog(getActivity(), orderAccountData, true, () -> {
                                    // αν τα στοιχεία είναι πλέον σωστά, συνέχισε
                                    if(orderAccountData.ValidateData() == 0)
                                        onClickNext(null);
                                });
                                break;
                        }
                    }
                    // δεν είμαστε συνδεδεμένοι: άνοιξε το login
                    else {
                        // αν το login dialog είναι ήδη ανοιχτό, μην το ξανανοίξεις
                        if(!LoginDialog.isDialogAlreadyOpened) {
                            // The static flag prevents a second login dialog from stacking.
                            // dialogCaller is set to this instance, whose LoginSuccess presses
                            // Next again.
                            LoginDialog dialog = new LoginDialog();
                            LoginDialog.dialogCaller = this;
                            dialog.show(ExtendedFragmentManager.fragmentManager, "login");
                        }
                    }
                }
                // γρήγορη παραγγελία
                else {
                    // Quick orders are fixed on the form itself: the container of the failing
                    // section gets a click effect and a long toast explains the problem.
                    switch(orderAccountData.ValidateData()) {
                        case 0:
                            // isQuickOrder is set explicitly before moving on, as in the account
                            // branch above.
                            orderAccountData.isQuickOrder = true;

                            // ανανέωσε τη σελίδα επιβεβαίωσης
                            checkoutValidate.UpdatePage();

                            // πήγαινε στην επιβεβαίωση
                            checkoutPager.setCurrentItem(VALIDATE_PAGE, true);
                            break;
                        case 1:
                            Media.ClickEffect(view.findViewById(R.id.checkout_basic_personal_container));
                            Toast.makeText(getActivity(), getString(R.string.checkout_basic_personal_error_msg), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Media.ClickEffect(view.findViewById(R.id.checkoutbasic_delivery_container));
                            Toast.makeText(getActivity(), getString(R.string.checkout_basic_address_error_msg), Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Media.ClickEffect(view.findViewById(R.id.checkoutbasic_invoice_container));
                            Toast.makeText(getActivity(), getString(R.string.checkout_basic_invoice_error_msg), Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                // αν η αποστολή δεν είναι box now, καθάρισε τα στοιχεία του locker
                if(orderAccountData.deliveryOption == null || !orderAccountData.deliveryOption.box_now) {
                    // Clears leftover locker data whenever the chosen delivery is not box_now;
                    // this runs after the validation switch, whatever its result.
                    box_now_locker_id = null;
                    box_now_locker_postal = null;
                    box_now_locker_address = null;
                    box_now_locker_message = null;
                }

                // box now χωρίς επιλεγμένο locker
                if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && Strings.isEmptyOrNull(box_now_locker_id)) {
                    Toast.makeText(getActivity(), getString(R.string.accountscreen_box_now_select_locker), Toast.LENGTH_LONG).show();
                }
            }
        }

        // VALIDATE
        else if(step == VALIDATE_PAGE)
            ShowTermsDialog();
    }

    /**
     * Adopts the object saved on the account screen as the order data, marks it as a quick order
     * and retries Next if it now validates. Nothing happens when the screen was closed without
     * saving.
     */
    public void accountSavedCaseQuick() {
        if(AccountScreen.thisAccountData.savePressed) {
            // κράτα τα αποθηκευμένα στοιχεία για την παραγγελία
            orderAccountData = AccountScreen.thisAccountData;
            orderAccountData.isQuickOrder = true;

            if(orderAccountData.ValidateData() == 0)
                onClickNext(null);
        }
    }

    /**
     * Unlike accountSavedCaseQuick, it keeps the current orderAccountData and only retries Next
     * when the account screen reported a save and the data now validates.
     */
    public void accountSaved() {
        if(AccountScreen.thisAccountData.savePressed) {
            if(orderAccountData.ValidateData() == 0)
                onClickNext(null);
        }
    }

    /**
     * Moves back one page and refreshes the target page first so it shows the current order data;
     * on PROMO it leaves checkout by popping the back stack.
     */
    private void onClickPrev(View v) {
        // πρώτο βήμα: έξοδος από το checkout
        if(checkoutPager.getCurrentItem() == PROMO_PAGE)
            ExtendedFragmentManager.PopBackStack();

        // βασικό βήμα: πίσω στο promo
        else if(checkoutPager.getCurrentItem() == BASIC_PAGE) {
            checkoutPromo.UpdatePage();
            checkoutPager.setCurrentItem(PROMO_PAGE, true);
        }

        // επιβεβαίωση: πίσω στο βασικό βήμα
        else if(checkoutPager.getCurrentItem() == VALIDATE_PAGE) {
            checkoutBasic.UpdatePage();
            checkoutPager.setCurrentItem(BASIC_PAGE, true);
        }
    }

    /**
     * Returns true when the back key was used to step back, which is on any page after PROMO. On
     * PROMO it returns false so the caller handles the key.
     */
    public boolean SendBackKey() {
        // αν δεν είμαστε στο πρώτο βήμα, πήγαινε ένα βήμα πίσω
        if(checkoutPager.getCurrentItem() != 0) {
            // Goes through the Previous button so the back key and the button share onClickPrev.
            btnPrev.performClick();
            return true;
        }

        // αλλιώς το back δεν χειρίστηκε εδώ
        return false;
    }

    /**
     * Calls GetDataFromUserPreferences on the order data, then presses Next, which runs the
     * current page's checks again now that the user is logged in.
     */
    public void LoginSuccess() {
        // φόρτωσε τα στοιχεία του χρήστη
        orderAccountData.GetDataFromUserPreferences();

        // συνέχισε στο επόμενο βήμα
        btnNext.performClick();
    }

    /**
     * Counts the basket rows through a new DBHelper. Any failure is reported and counted as an
     * empty basket, so both callers pop back out of checkout.
     */
    private boolean isBasketEmpty() {
        DBHelper dbHelper = null;
        try {
            dbHelper = new DBHelper(getActivity());
            Cursor cur = dbHelper.getBasketItems();
            int itemCount = cur.getCount();

            dbHelper.close();

            return itemCount == 0;
        } catch (Exception ex) {
            // The helper is closed in the catch as well, since the exception may have come after
            // it was opened.
            ErrorHandler.PostError(ex);

            if(dbHelper != null) {
                try { dbHelper.close(); }
                catch(Exception ex1) { ErrorHandler.PrintError(ex1); }
            }

            // σε σφάλμα θεώρησε το καλάθι άδειο
            return true;
        }
    }

    /**
     * Checks the BASIC form in a fixed order and stops at the first problem with a short toast.
     * The order is: quick-order personal fields, payment option and bank, delivery option, address
     * or locker, then invoice fields. Quick orders read the first address and invoice, which the
     * PROMO step makes sure exist.
     */
    private boolean isBasicInfoOk() {
        // γρήγορη παραγγελία: τα προσωπικά στοιχεία πρέπει να είναι συμπληρωμένα
        if(orderAccountData.isQuickOrder) {
            // ReplaceInvalidSymbols writes its result back into the order data, so the stored
            // values change even when a later check fails.
            orderAccountData.firstName = Strings.ReplaceInvalidSymbols(orderAccountData.firstName);
            orderAccountData.lastName = Strings.ReplaceInvalidSymbols(orderAccountData.lastName);
            orderAccountData.email = Strings.ReplaceInvalidSymbols(orderAccountData.email);
            orderAccountData.phone = Strings.ReplaceInvalidSymbols(orderAccountData.phone);

            if(Strings.isEmptyOrNull(orderAccountData.firstName)) {
                Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
            if(Strings.isEmptyOrNull(orderAccountData.lastName)) {
                Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
            if(Strings.isEmptyOrNull(orderAccountData.email)) {
                Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The email format is checked only after the emptiness check, so an empty email gets
            // the generic personal-details message instead.
            if(!Strings.isValidEmail(orderAccountData.email)) {
                Toast.makeText(getActivity(), R.string.send_email_invalid_email, Toast.LENGTH_SHORT).show();
                return false;
            }
            // One message covers both a missing and a malformed phone.
            if(Strings.isEmptyOrNull(orderAccountData.phone) || !Strings.isValidPhone(orderAccountData.phone)) {
                Toast.makeText(getActivity(), R.string.accountscreen_invalid_phone, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // τρόπος πληρωμής
        if(orderAccountData.paymentOption == null) {
            // With no payment option the check stops here, before any delivery checks.
            Toast.makeText(getActivity(), R.string.checkout_basic_payment_error_msg, Toast.LENGTH_SHORT).show();
            return false;
        } else {

            // κάρτα: δεν χρειάζεται τράπεζα
            if(orderAccountData.paymentOption.value.equals(CheckoutBasic.PAYMENT_OPTION_CARD)) {
            }

            // κατάθεση σε τράπεζα: πρέπει να έχει επιλεγεί τράπεζα
            else if(orderAccountData.paymentOption.value.equals(CheckoutBasic.PAYMENT_OPTION_BANK) && orderAccountData.paymentBank == null) {
                // Bank deposit needs a chosen bank, while the card branch above passes without
                // further checks.
                Toast.makeText(getActivity(), R.string.checkout_basic_bank_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // τρόπος αποστολής
        if(orderAccountData.deliveryOption == null) {
            // The delivery option must exist before the address and locker checks below read its
            // value and box_now fields.
            Toast.makeText(getActivity(), R.string.checkout_basic_delivery_error_msg, Toast.LENGTH_SHORT).show();
            return false;
        }

        // αν η αποστολή δεν είναι παραλαβή από κατάστημα ή box now, η διεύθυνση είναι υποχρεωτική
        if(orderAccountData.isQuickOrder && !orderAccountData.deliveryOption.value.equals(CheckoutBasic.DELIVERY_OPTION_SHOP) && !orderAccountData.deliveryOption.box_now) {
            // address
            if(Strings.NullToEmpty(orderAccountData.addresses.get(0).address).equals("")) {
                // Address, number, city and tk must each be non-empty for quick orders delivered
                // to an address. Shop pickup and box_now skip these checks.
                Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // address no
            if(Strings.NullToEmpty(orderAccountData.addresses.get(0).addressno).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // city
            if(Strings.NullToEmpty(orderAccountData.addresses.get(0).city).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // tk
            if(Strings.NullToEmpty(orderAccountData.addresses.get(0).tk).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else if(orderAccountData.deliveryOption.box_now) {
            // This branch is reached for every box_now order, quick or not, and requires a locker
            // id.
            if(Strings.isEmptyOrNull(box_now_locker_id)) {
                Toast.makeText(getActivity(), R.string.accountscreen_box_now_select_locker, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // αν ζητήθηκε τιμολόγιο, τα πεδία του δεν μπορεί να είναι κενά
        if(orderAccountData.isQuickOrder && orderAccountData.isInvoice) {
            // company
            if(Strings.NullToEmpty(orderAccountData.invoices.get(0).company).equals("")) {
                // When a quick order asks for an invoice, company, profession, address, afm and
                // doy must all be filled in the first invoice entry.
                Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // profession
            if(Strings.NullToEmpty(orderAccountData.invoices.get(0).profession).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // address
            if(Strings.NullToEmpty(orderAccountData.invoices.get(0).address).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // afm
            if(Strings.NullToEmpty(orderAccountData.invoices.get(0).afm).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }

            // doy
            if(Strings.NullToEmpty(orderAccountData.invoices.get(0).doy).equals("")) {
                Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Reached only when every applicable check passed.
        return true;
    }

    /**
     * Shows a progress dialog, asks Basket.instance to validate the basket, then dismisses the
     * dialog and routes by payment option: card opens the payment dialog, any other option sends
     * the order directly. Does nothing when Basket.instance is null.
     */
    private void performOloklirosi() {
        // μόνο αν υπάρχει το καλάθι
        if(Basket.instance != null) {
            // προβολή φόρτωσης
            try {
                // A failure to show the progress dialog is ignored; the later dismiss calls are
                // guarded for that case.
                DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
            } catch (Exception ignored) {
            }

            int engagedItmes = 1;

            // έλεγχος των προϊόντων του καλαθιού
            Basket.instance.validateBasketProducts(engagedItmes, () -> {
                // The validation callback dismisses the progress dialog before routing, because
                // both routes open their own dialogs.
                try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}

                // πληρωμή με κάρτα: άνοιξε τη σελίδα πληρωμής
                if(orderAccountData != null && orderAccountData.paymentOption != null && Strings.NullToEmpty(orderAccountData.paymentOption.value).equals(CheckoutBasic.PAYMENT_OPTION_CARD)) {
                    OpenCardPayment();
                } else {
                    // NON CARD METHOD => CONT...
                    continueWithOrder();
                }
            }, false);
        }
    }

    /**
     * Handles a product list returned by the server for the basket. The downloader error marker
     * leads to the no-network screen. Otherwise each returned item's price is compared with the
     * stored basket price and updated, and if anything changed the user is sent back to the
     * basket; if nothing changed the order continues with the same card or non-card routing as
     * performOloklirosi.
     */
    public void XmlDownloaded(String response) {
        DBHelper dbHelper = null;
        try {
            // σφάλμα λήψης: οθόνη "no network"
            if(Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
                try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}

                // Returns right after, so no basket rows are read or changed on a download error.
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
                return;
            }

            // τα προϊόντα από τον server
            ListItems rItems = (new VProductsParser()).parse(new BufferedInputStream(Remote.ConvertResponseToInputStream(response)));

            // αν άλλαξε κάτι στο καλάθι
            Boolean difference = false;

            // Opened after parsing, so a parse failure skips the database and goes to the catch.
            dbHelper = new DBHelper(getActivity());

            // ενημέρωσε τις τιμές που άλλαξαν και αφαίρεσε τα προϊόντα με μηδενική τιμή
            for(ListItem rItem : rItems) {
                // Prices are compared as Float, so a stored 12.5 and a returned 12.50 count as
                // equal, while 12.5 against 13.00 rewrites the stored price and marks a
                // difference.
                if(!Float.valueOf(Float.parseFloat(dbHelper.getSingleBasketItem(rItem.id))).equals(Float.parseFloat(rItem.price))) {
                    dbHelper.changePrice(rItem.id, rItem.price);
                    difference = true;
                }
                else if(rItem.price.equals("0.00") || rItem.price.equals("0") || Strings.NullToEmpty(rItem.price).equals("")) {
                    // A price of 0.00, 0 or empty removes the product from the basket.
                    dbHelper.deleteItemFromBasket(rItem.id);
                    difference = true;
                }
            }

            // Closed here and again in finally; the second close is wrapped in its own try.
            try { dbHelper.close(); } catch (Exception ignored) {}

            try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}


            // αν η τιμή κάποιου προϊόντος άλλαξε, ενημέρωσε
            if(difference) {
                // A changed basket stops the flow: the dialog's only button returns to the basket
                // screen instead of placing the order.
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setMessage(getString(R.string.basket_ask_changed));
                dlg.setNegativeButton(getString(R.string.basket_validate), (dialog, which) -> {
                    dialog.cancel();
                    ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
                });
                dlg.create().show();
            } else {
                // πληρωμή με κάρτα: άνοιξε τη σελίδα πληρωμής
                if(orderAccountData != null && orderAccountData.paymentOption != null && Strings.NullToEmpty(orderAccountData.paymentOption.value).equals(CheckoutBasic.PAYMENT_OPTION_CARD)) {
                    OpenCardPayment();
                } else {
                    // NON CARD METHOD => CONT...
                    continueWithOrder();
                }
            }
        } catch (Exception ex) {
            // Any failure is reported and the order is not continued.
            ErrorHandler.PostError(ex);
        } finally {
            if(dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds the order request from the basket rows and orderAccountData and posts it on a
     * background thread, and the reply goes to sendOrder on the UI thread. It also recomputes sum,
     * sumItems and basketList, which sendOrder uses. A failure before the post shows a generic
     * error toast.
     */
    private void continueWithOrder() {
        // δηλωμένα έξω από το try ώστε να κλείνουν στο τέλος
        Cursor cursor = null;
        // Declared outside the try so the cleanup at the end can close whatever an exception left
        // open.
        DBHelper dbHelper = null;

        try {
            dbHelper = new DBHelper(getActivity());
            cursor = dbHelper.getBasketItems();

            cursor.moveToFirst();

            // μηδένισε τα σύνολα
            sum = 0.0f;
            sumItems = 0;

            // basket list
            basketList = new ArrayList<>();

            // Products are sent as quantity, x, id, space, two-decimal price, joined by ';'. Two
            // of item 15 at 4.5 and one of item 7 at 10 give 2x15 4.50;1x7 10.00, with the decimal
            // separator following the default locale. Promo ids are joined by ',' as 15,7.
            String itemsPlain = "";
            String itemsPromosPlain = "";
            if(cursor != null) {
                while(!cursor.isAfterLast()) {
                    // Read once for the promo list and the products string; ItemX.Id reads the
                    // same column again.
                    String itemID = cursor.getString(cursor.getColumnIndex("itemID"));

                    // ποσότητα
                    Integer quantity = cursor.getInt(cursor.getColumnIndex("itemQuantity"));

                    // τιμή σε λεπτά
                    Float price = Float.parseFloat(cursor.getString(cursor.getColumnIndex("itemPrice"))) * 100;

                    // είναι προϊόν προσφοράς?
                    boolean itemHasDiscount = cursor.getInt(cursor.getColumnIndex("isItemPromo")) != 0;

                    // σύνολο για το προϊόν
                    Float price_total = quantity * price / 100;
                    // The price is scaled to cents and back, so price_total is quantity times unit
                    // price: two items at 4.50 give 2 * 450 / 100 = 9.0, added to sum, while
                    // sumItems grows by 2.
                    sum += price_total;
                    sumItems += quantity;

                    // add this item to the basket array
                    ItemX itemx = new ItemX();
                    // ItemX stores the unit price back in whole units, and Description carries the
                    // quantity as text.
                    itemx.Price = String.valueOf(price / 100);
                    itemx.Description = String.valueOf(quantity);
                    itemx.Title = cursor.getString(cursor.getColumnIndex("itemTitle"));
                    itemx.Id = cursor.getString(cursor.getColumnIndex("itemID"));
                    itemx.Availability = cursor.getString(cursor.getColumnIndex("itemAvailability"));
                    itemx.imageUrls.add(cursor.getString(cursor.getColumnIndex("itemImage")));
                    basketList.add(itemx);

                    // τα προϊόντα προσφοράς χωριστά
                    if(itemHasDiscount)
                        itemsPromosPlain += ((itemsPromosPlain.length() > 0 ? "," : "") + itemID);

                    // ποσότητα x id τιμή
                    itemsPlain += ((itemsPlain.length() == 0 ? "" : ";") + String.valueOf(quantity) + "x" + itemID + " " + String.format("%.2f", price / 100));

                    // Advances until isAfterLast, so each basket row is read exactly once.
                    cursor.moveToNext();
                }
            }

            // κλείσε...
            cursor.close();
            // Closed and nulled right away so the cleanup at the end of the method skips them on
            // the normal path.
            dbHelper.close();
            cursor = null;
            dbHelper = null;

            // παράμετροι
            final Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
            // GetDefaultNameValuePairs supplies the base map, and the order fields are added on
            // top of it.
            nameValuePairs.put("products", Strings.NullToEmpty(itemsPlain));
            nameValuePairs.put("promoproducts", Strings.NullToEmpty(itemsPromosPlain));

            // δεδομένα πελάτη
            nameValuePairs.put("EMail", Strings.NullToEmpty(orderAccountData.email));
            nameValuePairs.put("LastName", Strings.NullToEmpty(orderAccountData.lastName));
            nameValuePairs.put("FirstName", Strings.NullToEmpty(orderAccountData.firstName));
            nameValuePairs.put("Phone", Strings.NullToEmpty(orderAccountData.phone));
            nameValuePairs.put("Mobile", Strings.NullToEmpty(orderAccountData.mobile));

            // τρόποι αποστολής και πληρωμής
            nameValuePairs.put("cboShiping", orderAccountData.deliveryOption.value);
            // Pickup ids are sent only for non-delivery options that have a pickup point set.
            if(!orderAccountData.deliveryOption.isDelivery && orderAccountData.pickup_point != null) {
                nameValuePairs.put("cboPickup", Strings.NullToEmpty(orderAccountData.pickup_point.id));
                nameValuePairs.put("apostoli_id", Strings.NullToEmpty(orderAccountData.pickup_point.checkout_apostoli));
                nameValuePairs.put("admin_ship_id", Strings.NullToEmpty(orderAccountData.pickup_point.admin_ship_id));
            }
            nameValuePairs.put("cboPay", orderAccountData.paymentOption.value);

            // τράπεζα
            nameValuePairs.put("optBank", orderAccountData.paymentBank != null ? orderAccountData.paymentBank.value : "");

            // έκπτωση
            nameValuePairs.put("txtOfferCode", "");

            // στοιχεία παράδοσης
            nameValuePairs.put("txtAddrTitle", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.title : ""));
            // Each address field falls back to an empty string when no address is selected.
            nameValuePairs.put("txtAddress", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.address : ""));
            nameValuePairs.put("txtAddressNo", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.addressno : ""));
            nameValuePairs.put("txtAddrTK", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.tk : ""));
            nameValuePairs.put("txtAddrCity", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.city : ""));
            nameValuePairs.put("cboAddrNomos", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.area : ""));
            // The country is sent as a name in Greek: Cyprus when the selected address is not in
            // Greece, otherwise Greece, including when no address is selected.
            nameValuePairs.put("cboAddrCountry", Strings.NullToEmpty((orderAccountData.selectedAddress != null && !orderAccountData.selectedAddress.countryGreece) ? "Κύπρος" : "Ελλάδα"));
            nameValuePairs.put("txtAddrPhone", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone : "")));
            nameValuePairs.put("txtAddrPhone2", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone2 : "")));
            nameValuePairs.put("txtAddrComments", Strings.NullToEmpty(orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.comment : ""));

            // στοιχεία τιμολογίου
            nameValuePairs.put("txtInvoiceTitle", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.title : ""));
            // Invoice fields fall back to empty strings in the same way when no invoice is
            // selected.
            nameValuePairs.put("txtInvoiceCompany", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.company : ""));
            nameValuePairs.put("txtInvoiceProfession", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.profession : ""));
            nameValuePairs.put("txtInvoiceAddress", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.address : ""));
            nameValuePairs.put("txtInvoiceAFM", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.afm : ""));
            nameValuePairs.put("txtInvoiceDOY", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.doy : ""));
            nameValuePairs.put("txtInvoicePhone", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.phone : ""));

            // box now data
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_id))
                nameValuePairs.put("box_now_locker_id", box_now_locker_id);
            // Like the id above, the postal code and address are added only for box_now delivery
            // and only when they are non-empty.
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_postal))
                nameValuePairs.put("box_now_locker_postal", box_now_locker_postal);
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_address))
                nameValuePairs.put("box_now_locker_address", box_now_locker_address);

            // προβολή φόρτωσης
            DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.basket_sending));

            // αποστολή της παραγγελίας στο background
            Threads.RunOnBackground(() -> {
                // The network call runs off the UI thread. Failures are only logged, and sendOrder
                // runs only when a response arrives.
                try {
                    // Blocks the background thread until the server replies.
                    String response = Remote.GetRemoteData("https://shop.example/android/checkout.php", nameValuePairs);

                    // επεξεργασία της απάντησης στο UI thread
                    Threads.RunOnUI(() -> sendOrder(response));
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });
        } catch (Exception ex) {
            // Any failure before the post is reported and shown to the user as a generic error
            // toast.
            ErrorHandler.PostError(ex);

            Toasts.Show(R.string.checkout_unknown_error);
        }

        // σίγουρο κλείσιμο
        if(cursor != null) {
            // Reached only when an exception left the cursor or helper open, because the normal
            // path has nulled both.
            try {
                cursor.close();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
        if(dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    }

    /**
     * Builds the card-payment form from the basket and orderAccountData and opens a DialogWebPay
     * with it. When the dialog reports success it posts the order through continueWithOrder;
     * otherwise it shows the message it received. It repeats the basket pass and totals of
     * continueWithOrder but sends products without prices.
     */
    private void OpenCardPayment() {
        // δηλωμένα έξω από το try ώστε να κλείνουν στο τέλος
        Cursor cursor = null;
        DBHelper dbHelper = null;

        try {
            dbHelper = new DBHelper(getActivity());
            cursor = dbHelper.getBasketItems();

            cursor.moveToFirst();

            // μηδένισε τα σύνολα
            sum = 0.0f;
            sumItems = 0;

            // basket-items list
            basketList = new ArrayList<>();

            // Here products are sent as quantity, x and id joined by ';', for example 2x15;1x7,
            // without prices.
            String itemsPlain = "";
            String itemsPromosPlain = "";
            if(cursor != null) {
                while(!cursor.isAfterLast()) {
                    String itemID = cursor.getString(cursor.getColumnIndex("itemID"));

                    // ποσότητα
                    Integer quantity = cursor.getInt(cursor.getColumnIndex("itemQuantity"));

                    // τιμή σε λεπτά
                    Float price = Float.parseFloat(cursor.getString(cursor.getColumnIndex("itemPrice"))) * 100;

                    // είναι προϊόν προσφοράς?
                    boolean itemHasDiscount = cursor.getInt(cursor.getColumnIndex("isItemPromo")) != 0;

                    // σύνολο για το προϊόν
                    Float price_total = quantity * price / 100;
                    sum += price_total;
                    sumItems += quantity;

                    // add this item to the basket array
                    ItemX itemx = new ItemX();
                    itemx.Price = String.valueOf(price / 100);
                    itemx.Description = String.valueOf(quantity);
                    itemx.Title = cursor.getString(cursor.getColumnIndex("itemTitle"));
                    itemx.Id = cursor.getString(cursor.getColumnIndex("itemID"));
                    itemx.Availability = cursor.getString(cursor.getColumnIndex("itemAvailability"));
                    itemx.imageUrls.add(cursor.getString(cursor.getColumnIndex("itemImage")));
                    basketList.add(itemx);

                    // τα προϊόντα προσφοράς χωριστά
                    if(itemHasDiscount)
                        itemsPromosPlain += ((itemsPromosPlain.length() > 0 ? "," : "") + itemID);

                    // ποσότητα x id
                    itemsPlain += ((itemsPlain.length() == 0 ? "" : ";") + String.valueOf(quantity) + "x" + itemID);

                    cursor.moveToNext();
                }
            }

            // κλείσε...
            cursor.close();
            dbHelper.close();
            cursor = null;
            dbHelper = null;

            // παράμετροι της πληρωμής
            final Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
            nameValuePairs.put("action", "pay0");

            // γρήγορη παραγγελία ή με λογαριασμό
            nameValuePairs.put("quickorder", (orderAccountData.isQuickOrder) ? "1" : "0");

            // τα προϊόντα του καλαθιού
            nameValuePairs.put("txtBasketStore", Strings.NullToEmpty(itemsPlain));

            // τρόποι αποστολής και πληρωμής
            nameValuePairs.put("cboShiping", orderAccountData.deliveryOption.value);
            // Pickup ids follow the same rule as in continueWithOrder.
            if(!orderAccountData.deliveryOption.isDelivery && orderAccountData.pickup_point != null) {
                nameValuePairs.put("cboPickup", Strings.NullToEmpty(orderAccountData.pickup_point.id));
                nameValuePairs.put("apostoli_id", Strings.NullToEmpty(orderAccountData.pickup_point.checkout_apostoli));
                nameValuePairs.put("admin_ship_id", Strings.NullToEmpty(orderAccountData.pickup_point.admin_ship_id));
            }

            // χώρα αποστολής
            nameValuePairs.put("cbShipCountry", (orderAccountData.selectedAddress != null && !orderAccountData.selectedAddress.countryGreece) ? "2" : "1");

            // tk
            nameValuePairs.put("txtShipTk", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.tk : "")));

            // customer data
            nameValuePairs.put("txtEMail", Strings.NullToEmpty(orderAccountData.email));
            nameValuePairs.put("txtFirstName", Strings.NullToEmpty(orderAccountData.firstName));
            nameValuePairs.put("txtLastName", Strings.NullToEmpty(orderAccountData.lastName));

            // txtAddress
            nameValuePairs.put("txtAddress", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.address : "")));
            nameValuePairs.put("txtAddressNo", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.addressno : "")));
            nameValuePairs.put("txtAddrTK", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.tk : "")));
            nameValuePairs.put("txtAddrCity", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.city : "")));
            nameValuePairs.put("cboAddrNomos", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.area : "")));
            // Same mapping as cbShipCountry: 1 for Greece or no address, 2 otherwise. This differs
            // from continueWithOrder, which sends country names.
            nameValuePairs.put("cboAddrCountry", (orderAccountData.selectedAddress == null || orderAccountData.selectedAddress.countryGreece) ? "1" : "2");
            nameValuePairs.put("txtAddrPhone", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone : "")));
            nameValuePairs.put("txtAddrPhone2", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone2 : "")));
            nameValuePairs.put("txtAddrComments", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.comment : "")));

            // τιμολόγιο ή απόδειξη
            nameValuePairs.put("cboInvType", (orderAccountData.isInvoice) ? "INVOICE" : "RECEIPT");
            nameValuePairs.put("txtInvoiceCompany", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.company : ""));
            nameValuePairs.put("txtInvoiceProfession", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.profession : ""));
            nameValuePairs.put("txtInvoiceAddress", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.address : ""));
            nameValuePairs.put("txtInvoiceAFM", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.afm : ""));
            nameValuePairs.put("txtInvoiceDOY", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.doy : ""));
            nameValuePairs.put("txtInvoicePhone", Strings.NullToEmpty(orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.phone : ""));

            // box now data
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_id))
                nameValuePairs.put("box_now_locker_id", box_now_locker_id);
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_postal))
                nameValuePairs.put("box_now_locker_postal", box_now_locker_postal);
            if(orderAccountData.deliveryOption != null && orderAccountData.deliveryOption.box_now && !Strings.isEmptyOrNull(box_now_locker_address))
                nameValuePairs.put("box_now_locker_address", box_now_locker_address);

            // OPTIONAL FIELDS
            nameValuePairs.put("optWrap", "0");
            nameValuePairs.put("txtGiftMsg", "");
            nameValuePairs.put("txtOfferCode", "");

            // αποδοχή όρων
            nameValuePairs.put("accept", "on");

            // τρόπος πληρωμής
            nameValuePairs.put("cboPay", orderAccountData.paymentOption.value);

            // ποσό και δόσεις
            nameValuePairs.put("installments_amount", "" + sum);
            // installments_amount carries the recomputed sum as Float text, for example 9.0 for
            // the two-item example in continueWithOrder, while installments is fixed at 0.
            nameValuePairs.put("installments", "0");
            nameValuePairs.put("ref", "app");

            nameValuePairs.put("use_old_shipping", "1");

            // άνοιξε τη σελίδα πληρωμής
            Threads.RunOnUI(() -> {
                // Posted to the UI thread because DialogWebPay builds a dialog.
                try {
                    // DialogWebPay reports through a message. arg1 == 1 means success and posts
                    // the order. Otherwise obj holds the error text, which is shown in a message
                    // box when arg2 == 1 and in a toast in all other cases. The handler returns
                    // true every time, a null message included.
                    new DialogWebPay(getActivity(), nameValuePairs, (message) -> {
                        // χωρίς μήνυμα δεν γίνεται τίποτα
                        if(message == null)
                            return true;

                        // επιτυχής πληρωμή: συνέχισε με την παραγγελία
                        if(message.arg1 == 1) {
                            Toasts.Show(R.string.webpay_success);

                            // Posts the order the same way as non-card payments, reading the
                            // basket and totals again.
                            continueWithOrder();
                        } else {
                            // arg2 == 1: το μήνυμα σφάλματος σε dialog, αλλιώς σε toast
                            if(message.arg2 == 1) {
                                Dialogs.MessageBox(getActivity(), null, (String) message.obj);
                            } else {
                                Toasts.Show((String) message.obj);
                            }
                        }

                        return true;
                    });
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            });
        } catch (Exception ex) {
            // Any failure while building the form is reported, and the cleanup below closes the
            // database.
            ErrorHandler.PostError(ex);
        }

        // σίγουρο κλείσιμο
        if(cursor != null) {
            try {
                cursor.close();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
        if(dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
    }

    /**
     * Parses the checkout reply. When result equals successful, it stores the order with the
     * static totals, empties the basket, resets the checkout state, leaves this fragment and opens
     * the thank-you screen with the order id. Any other result, or an exception, shows an error
     * dialog. The progress dialog is dismissed at the end in every case.
     */
    public void sendOrder(String response) {
        DBHelper dbHelper = null;
        try {
            // η απάντηση του server
            final Map<String, String> order_data = (new ResponseParser()).parse(response);
            if(Strings.isEqual(order_data.get("result"), "successful", true)) {
                dbHelper = new DBHelper(getActivity());

                // αποθήκευσε την παραγγελία
                dbHelper.addOrder(order_data.get("order_id"), sum, sumItems, "0");

                // άδειασε το καλάθι
                dbHelper.emptyBasket();

                // ανανέωσε το badge του καλαθιού
                dbHelper.UpdateNewMainBasketBadge();

                // dbHelper stays non-null after this close, so the check after the try closes it
                // again inside its own try.
                dbHelper.close();

                // επαναφορά του checkout
                firstRun = true;
                // Resetting firstRun and currentStep makes the next checkout entry start on PROMO
                // with fresh data through resetCheckout.
                currentStep = 0;
                // Moves the pager to PROMO as well, so that onPause, if it runs, saves step 0.
                checkoutPager.setCurrentItem(PROMO_PAGE);

                // The fragment is removed and popped before the thank-you screen is shown.
                ExtendedFragmentManager.RemoveFragment(this);
                ExtendedFragmentManager.PopBackStack();

                // στοιχεία για την οθόνη ευχαριστιών
                ThankyouFragment.basketList = basketList;
                // The thank-you screen reads these statics. basketList still holds the items
                // because it was built before the basket was emptied.
                ThankyouFragment.MY_NAME = Strings.NullToEmpty(orderAccountData.firstName) + " " + Strings.NullToEmpty(orderAccountData.lastName);
                ThankyouFragment.MY_EMAIL = orderAccountData.email;

                // May be null when the reply has no extra_message entry.
                ThankyouFragment.extra_message = order_data.get("extra_message");

                // στατιστικά
                GAnalytics.SendEvent(getActivity(), "Αποστολή παραγγελίας", "Order done", "ID: " + order_data.get("order_id") + " Price: " + sum + " Quantity: " + sumItems, System.currentTimeMillis());

                // οθόνη ευχαριστιών
                Bundle bundle = new Bundle();
                bundle.putString("orderID", order_data.get("order_id"));
                // The order id goes to the thank-you screen both in the bundle and through the
                // analytics event above.
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.THANK_YOU, bundle, null);
            } else {
                // A reply that is not successful leaves the basket and the checkout state as they
                // were, so the user can try again.
                showErrorDialog(getString(R.string.basket_order_sent_error));
            }
        } catch (Exception ex) {
            showErrorDialog(getString(R.string.basket_order_sent_error));

            ErrorHandler.PostError(ex);
        }

        if(dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        // Dismissed last so the loading view stays up until the result has been handled.
        try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}
    }

    /**
     * Shows the message as HTML text in a padded view inside an alert titled with the app name,
     * with one button that only closes it.
     */
    private void showErrorDialog(String message) {
        nvkTextView msg = new nvkTextView(getActivity());
        msg.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);
        msg.SetHtmlText(message);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM);

        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setView(msg);
        dlg.setTitle(getResources().getString(R.string.app_name));
        dlg.setNeutralButton(getString(R.string.basket_continue), (dialog, which) -> dialog.dismiss());
        dlg.create().show();
    }

    /**
     * Starts a new order: step 0, a blank AccountInfo, quick-order mode when no user is logged in,
     * and firstRun set to true. Being static, it needs no Checkout instance.
     */
    public static void resetCheckout() {
        try {
            currentStep = 0;
            orderAccountData = new AccountInfo();
            orderAccountData.isQuickOrder = !ApplicationClass.isLoggedIn;
            firstRun = true;
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns 0 before the views exist.
     */
    public int GetActualPage() {
        return checkoutPager != null ? checkoutPager.getCurrentItem() : 0;
    }

    /**
     * Pager adapter over the three fixed step fragments held by the enclosing Checkout; a new one
     * is built on every resume.
     */
    public class StepFragmentCollection extends FragmentStatePagerAdapter {
        public StepFragmentCollection(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the same fragment instances each time; any index outside 0 to 2 gives null.
            switch (i) {
                case PROMO_PAGE: return checkoutPromo;
                case BASIC_PAGE: return checkoutBasic;
                case VALIDATE_PAGE: return checkoutValidate;
                default: return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so the pages are rebuilt instead of kept.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Always three pages, from MAX_STEP.
            return MAX_STEP;
        }

        /**
         * Gives the same text as updateStepLabel, but for the page passed in.
         */
        public CharSequence getPageTitle(int page) {
            return getString(R.string.checkout_step_label) + " " + (page+1) + " / " + MAX_STEP;
        }
    }
}
