/*
 * Shows a list of offers read from an XML file, with a fixed banner as the first row. prepareXML
 * checks the cached copy in LocalFiles.CacheDirectory. If the copy is stale, the file is
 * downloaded off the UI thread behind a progress dialog and XmlDownloaded carries on; otherwise
 * parseXML runs at once. parseXML turns the file into returnedCrazyStuff and binds it through
 * CrazyAdapter, and onListItemClick reads the same list by position to open the item screen. The
 * file field is set in prepareXML and must be set before parseXML runs.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.parsers.CrazyParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.structures.CrazyItem;
import gr.cyravio.plus4u.structures.CrazyStuff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CrazyScreen extends ListFragment {

    /**
     * Both are refreshed on every onCreateView; context holds the application context taken from
     * activity, and it is the context CrazyAdapter is built with.
     */
    Activity activity;
    Context context;

    /**
     * Created only when a download starts; it stays null on the cached path, which is why each
     * dismiss call is wrapped in its own try/catch.
     */
    private Dialog DownloaderProgressDialog;
    View view;
    File file;

    /**
     * Starts as an empty CrazyStuff so onListItemClick always has a list; parseXML replaces it,
     * and CrazyAdapter is built over the same object, so row positions and click positions index
     * one list.
     */
    private CrazyStuff returnedCrazyStuff = new CrazyStuff();

    private CrazyAdapter crazyAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = activity.getApplicationContext();

        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.crazy_base, container, false);

        // A failure in the cache check or the download setup is only logged, so the inflated view
        // is still returned and the breadcrumb still updated.
        try {
            prepareXML();
        }
        catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        // Records this screen in the breadcrumb trail from its tag and arguments, after loading
        // has been started (with a fresh cache, parsing has already finished here).
        Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground registers this instance as the current fragment in
        // ExtendedFragmentManager.
        ExtendedFragmentManager.currentFragment = this;
        try {
            // System.gc only requests a collection; the empty catch keeps it from ever
            // interrupting the lifecycle call.
            System.gc();
        } catch (Exception ex){}
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        }  catch (Exception ex){}
    }


    public void prepareXML() throws FileNotFoundException {

        file = new File(LocalFiles.CacheDirectory + "plus4u_crazy.xml");

        // lastModified returns 0 for a missing file, so a missing cache always counts as stale.
        // 1000*60*60 is 3,600,000 ms, one hour: a file written 30 minutes ago gives 1,800,000,
        // which is not greater, so the cached copy is parsed instead.
        if (System.currentTimeMillis() - file.lastModified() > 1000*60*60) {

            DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

            // A one-element array because lambdas can only capture effectively final locals;
            // BackgroundAction writes the download result into it and UIthreadAction reads it.
            final boolean[] downloaded = new boolean[1];

            final Runnable BackgroundAction = () -> downloaded[0] = Remote.DownloadFile("https://www.store.example/android/crazysundays.php", file);
            // Maps the boolean onto the string protocol of XmlDownloaded: true becomes "OK", false
            // becomes the error sentinel.
            final Runnable UIthreadAction = () -> XmlDownloaded(downloaded[0] ? "OK" : "#!DOWNLOADER_ERROR!#");

            Threads.RunOnBackground(BackgroundAction, UIthreadAction);
        }
        else {
            parseXML();
        }
    }

    public void XmlDownloaded(String result) {
        // Only the exact sentinel counts as failure; NullToEmpty lets a null result fall into the
        // success branch instead of throwing.
        if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) {
            try { DownloaderProgressDialog.dismiss(); } catch (Exception ex) {}
            // The dialog is dismissed before switching to the no-network screen, and no parsing is
            // attempted.
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
        }
        else {
            // Parsing comes before dismissal, so the loading dialog stays up until the adapter has
            // been set.
            parseXML();
            try { DownloaderProgressDialog.dismiss(); } catch (Exception ex) {}
        }
    }

    public void parseXML() {
        try {
            BufferedInputStream bInputStream = new BufferedInputStream(new FileInputStream(file));
            CrazyParser xlp = new CrazyParser();

            CrazyItem ci = new CrazyItem();
            ci.setTitle("blank");

            returnedCrazyStuff = xlp.returnCrazyStuff(bInputStream);

            // The empty-list view is shown only when the parser returned no entries, and hidden
            // otherwise, so a later parse resets it.
            if (returnedCrazyStuff.isEmpty()){
                view.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            }
            else{
                view.findViewById(R.id.empty_list).setVisibility(View.GONE);
            }

            // Memorize the data read from the parser
            crazyAdapter = new CrazyAdapter(context, R.layout.crazy_item, returnedCrazyStuff);
            setListAdapter(crazyAdapter);
        }
        catch (Exception ex) {
            // Any failure opening or parsing the file is only logged; the list keeps whatever
            // adapter it had before.
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The banner row is tagged "banner" while item rows are tagged with their Integer
        // position, so only taps on the banner are ignored.
        if (v.getTag()!=null && v.getTag().toString().equalsIgnoreCase("banner"))
            return;

        CrazyItem oi = returnedCrazyStuff.get(position);

        // Carries the id, a URL built from it and the title; an id of "123" gives a passedPreURL
        // ending in itemx.php?id=123.
        Bundle b = new Bundle();

        b.putString("passedArgument", oi.getId());
        b.putString("passedPreURL", "https://www.store.example/android/itemx.php?id=" + oi.getId());
        b.putString("passedFragmentTitle", oi.getTitle());

        ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, b,
                oi.getTitle());
    }

    /**
     * Renders position 0 as the banner and every other position as an item row for
     * crazyPack.get(position). Rows are recycled by their tag: "banner" for the banner, an Integer
     * position for item rows.
     */
    private class CrazyAdapter extends ArrayAdapter<CrazyItem> {

        private LayoutInflater layoutInflater;
        private ArrayList<CrazyItem> crazyPack;

        public CrazyAdapter(Context context, int layoutResourceId, ArrayList<CrazyItem> crazyPack) {
            super(context, layoutResourceId, crazyPack);
            this.crazyPack = crazyPack;
            // The inflater comes from the hosting Activity, so the adapter can only be built while
            // the fragment is attached.
            layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, final ViewGroup parent) {
            View row = null;

            try {
                // Position 0 is always the banner, so element 0 of crazyPack is never drawn as an
                // item row.
                if (position==0) {
                    // A recycled view is reused here only if it is already a banner; otherwise a
                    // new banner layout is inflated and tagged.
                    if (convertView != null && convertView.getTag().equals("banner")) {
                        row = convertView;
                    }
                    else {
                        row = layoutInflater.inflate(R.layout.crazy_banner_row, null);

                        try {
                            row.setTag("banner");
                        }
                        catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                            return row;
                        }
                    }

                    try {
                        ImageView crazy_1_row = (ImageView) row.findViewById(R.id.crazy_1_row);
                        crazy_1_row.setImageResource(R.drawable.crazybanner2x);

                        // The second banner image follows the current day of the week; Sunday and
                        // Monday share one drawable and each other day has its own.
                        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        ImageView crazy_2_row = (ImageView) row.findViewById(R.id.crazy_2_row);

                        switch (dow) {
                            case Calendar.SUNDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays62);
                                break;
                            case Calendar.MONDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays62);
                                break;
                            case Calendar.TUESDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays52);
                                break;
                            case Calendar.WEDNESDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays42);
                                break;
                            case Calendar.THURSDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays32);
                                break;
                            case Calendar.FRIDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays22);
                                break;
                            case Calendar.SATURDAY:
                                crazy_2_row.setImageResource(R.drawable.crazysundays12);
                                break;
                        }
                    }
                    catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
                else {
                    // Item rows reuse any recycled view that is not the banner, since the banner
                    // comes from a different layout than the item views looked up below.
                    if (convertView != null && !convertView.getTag().equals("banner")) {
                        row = convertView;
                    }
                    else {
                        row = layoutInflater.inflate(LayoutManager.getLayoutResource("CrazyScreen.crazy_item"), null);
                    }

                    try {
                        nvkTextView crazy_title = row.findViewById(R.id.crazy_title);
                        // Sizes are in pixels from Metrics.TEXT_SIZE_DEFAULT. On tablets they are
                        // scaled by 1.3 for the title and availability and 1.5 for both prices,
                        // then truncated to int. A default of 20 gives 26 and 30 px on a tablet
                        // and 20 on a phone.
                        crazy_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
                        nvkTextView crazy_price = row.findViewById(R.id.crazy_price);
                        crazy_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1)));
                        nvkTextView crazy_price_old = row.findViewById(R.id.crazy_price_old);
                        crazy_price_old.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1)));
                        nvkTextView crazy_availability = row.findViewById(R.id.crazy_availability);
                        crazy_availability.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
                        ImageView crazy_icon = row.findViewById(R.id.crazy_icon);
                        crazy_icon.getLayoutParams().height = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
                        crazy_icon.getLayoutParams().width = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
                        ImageView crazysundays = row.findViewById(R.id.crazysundays);

                        // The Integer tag replaces any earlier tag, which is what marks this view
                        // as a non-banner row when it is recycled.
                        row.setTag(Integer.valueOf(position));
                        CrazyItem work = crazyPack.get(position);

                        if (work != null) {
                            crazy_title.SetHtmlText(work.getTitle());
                            Float price = work.getPrice();
                            Float pricec = work.getPriceCrazy();
                            Float priceo = work.getPriceOld();
                            String image = work.getOfferImage();
                            String availability = "";


                            // Missing prices become 0 so the formatting and comparisons below
                            // never unbox a null.
                            if (price == null) {
                                price = 0f;
                            }
                            if (pricec == null) {
                                pricec = 0f;
                            }
                            if (priceo == null) {
                                priceo = 0f;
                            }

                            // The placeholder goes in first so a recycled row does not keep the
                            // previous item's image while the new one loads.
                            crazy_icon.setImageResource(R.drawable.ico_placeholder);
                            try {
                                new ImageDownloader().DownloadImage(crazy_icon, image, false);
                            }
                            catch (Exception ex) {}

                            // %.2f formats with two decimals in the default locale; an old price
                            // of 12.5 shows as 12.50 followed by the euro sign.
                            crazy_price_old.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + String.format("%.2f", priceo) + "€");

                            // A zero regular price (including one that was null) with a crazy
                            // price of zero or more gets the exhausted stamp, shows the crazy
                            // price and hides availability; price 0 and crazy 9.9 show "9.90€".
                            // Any other case gets the logo stamp, the regular price and visible
                            // availability.
                            if (price == 0f && pricec >= 0f) {
                                crazysundays.setImageResource(Metrics.isTablet ? R.drawable.exhausted_stamp_tablet_portrait : R.drawable.exhausted_stamp);
                                crazy_price.SetHtmlText(String.format("%.2f", pricec) + "€");
                                // INVISIBLE hides the text while still reserving its space in the
                                // row layout.
                                crazy_availability.setVisibility(View.INVISIBLE);
                            }
                            else {
                                crazysundays.setImageResource(Metrics.isTablet ? R.drawable.crazy_logo_stamp_tablet_portrait : R.drawable.crazy_logo_stamp);
                                crazy_price.SetHtmlText(String.format("%.2f", price) + "€");
                                crazy_availability.setVisibility(View.VISIBLE);
                            }

                            // If reading availability fails, the field is set to empty, so a
                            // recycled row does not show the previous item's text.
                            try {
                                availability = work.getAvailability();
                                crazy_availability.SetHtmlText(availability);
                            }
                            catch (Exception e) {
                                crazy_availability.SetHtmlText("");
                            }
                        }
                    }
                    catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            }
            catch (Exception ex) {
                // On an unexpected failure the recycled view is returned unchanged, which is null
                // when none was passed in.
                row = convertView;
                ErrorHandler.PrintError(ex);
            }

            return row;
        }
    }

}
