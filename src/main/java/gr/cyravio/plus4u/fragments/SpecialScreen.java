/*
 * Downloads the specials XML into the cache on a background thread while a loading dialog shows,
 * then parses it into a Special and fills the screen with two images, an HTML description and a
 * countdown. When the countdown finishes it calls prepareXML again, so the download and parse
 * cycle repeats for as long as the timer is allowed to run. The countDownTimer field holds the
 * current timer, which is cancelled before a replacement is stored and when the view is destroyed.
 * The banner splits touches into thirds for three destinations, and addSpecialToBasket stores the
 * parsed special as an order line.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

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
import gr.cyravio.plus4u.objects.DBHelper;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.SpecialsParser;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.Special;
import gr.cyravio.plus4u.views.ImageUpstretchView2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpecialScreen extends subFragment
{

    Context context;
    Activity activity;
    View view;
    /**
     * Set by prepareXML as the download target and read back by parseXML, so both work on the same
     * cached file.
     */
    File file;
    /**
     * Stays null until parseXML succeeds; the item click listener and addSpecialToBasket read it,
     * so they need a completed parse first.
     */
    public Special special;
    private Dialog DownloaderProgressDialog;
    /**
     * Kept so a new parse or view destruction can cancel the previous countdown instead of leaving
     * several timers ticking.
     */
    private CountDownTimer countDownTimer;


    // =====================================================================================================================================
    // Fragment creation.
    // =====================================================================================================================================
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get the activity
        activity = getActivity();
        // The application context serves the package lookup, the database helper and the toast,
        // none of which need the activity.
        context = activity.getApplicationContext();
        super.onCreateView(inflater,container,savedInstanceState);
        view = inflater.inflate(R.layout.specials_base, container, false);
        ManageViews();

        // Any failure while starting the download is dropped here, so the view is still returned
        // without content.
        try {  prepareXML();} catch(Exception E) {}

        return view;
    }

    @Override public void onDestroyView()
    {
        // Without this the timer would keep writing to the countdown view and would call
        // prepareXML again after the view is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    private void ManageViews()
    {
        try
        {
            View webImage  = view.findViewById(R.id.special_link_banner);
            webImage.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        // The height is split into thirds with integer division; with a measured
                        // height of 300, a touch at y 80 opens the newsletter, y 250 opens the
                        // crazy screen, and y 150 falls to the middle branch.
                        if(motionEvent.getY() <= view.getMeasuredHeight() / 3)
                            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NEWSLETTER, null, null);

                        else if(motionEvent.getY() >= view.getMeasuredHeight() * 2 / 3)
                            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.CRAZY, null, null);

                        else
                        {
                            try
                            {
                                // This lookup throws when the app package is not installed, and
                                // the catch then opens the web page instead; a failing
                                // startActivity takes the same path.
                                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                Intent fbAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000"));
                                getActivity().startActivity(fbAppIntent);
                            }
                            catch (Exception E) { WebViewScreen.Show("https://www.facebook.com/pages/shop/000000000000000?ref=ts"); }
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the view's own handling
                    // still runs after the navigation.
                    return false;
                }});


        }
        catch (Exception E) { ErrorHandler.PrintError(E);}
    }

    // =====================================================================================================================================
    // SpecialsParser New Calls
    // =====================================================================================================================================

    public void prepareXML()
    {
        try
        {
            file = new File(LocalFiles.CacheDirectory + "plus4u_specials.xml");
            // This dialog is dismissed in XmlDownloaded on both the success and the failure
            // branch.
            DownloaderProgressDialog = Dialogs.ProgressDialog(this.getActivity(), R.layout.dialog_loading);


            // A one-element array lets the background lambda store its outcome; the second lambda
            // turns false into the same error marker string that XmlDownloaded checks for.
            boolean[] result = new boolean[1];
            Threads.RunOnBackground(
                    ()->{result[0] = Remote.DownloadFile("https://www.shop.example/android/eshopspecials.php",file);},
                    ()->{XmlDownloaded(result[0]?"OK":"#!DOWNLOADER_ERROR!#");}
            );
        }
        catch (Exception E) { ErrorHandler.PrintError(E); }
    }

    public void XmlDownloaded(String result)
    {
        // The download was successful
        if (!Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
        {
            // Parsing runs before the dismiss, so the loading dialog stays up while the screen is
            // filled.
            parseXML();
            try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}
        }
        else
        {
            try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) {}
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
        }
    }

    public void parseXML()
    {
        try
        {
            SpecialsParser specialsParser = new SpecialsParser();
            InputStream stream = new BufferedInputStream(new FileInputStream(file));
            special = specialsParser.parse(stream);

            ImageUpstretchView2 prodImage = (ImageUpstretchView2) activity.findViewById(R.id.specials_image);
            String prodSrc = special.getProductImage();

            try { new ImageDownloader().DownloadImage(prodImage, prodSrc, false); } catch (Exception E) {}

            ImageUpstretchView2 prodImage2 = (ImageUpstretchView2) activity.findViewById(R.id.special_footer);
            String prodSrc2 = special.getImagePrice();

            try { new ImageDownloader().DownloadImage(prodImage2, prodSrc2, false); } catch (Exception E) {}

            WebView webView = (WebView) activity.findViewById(R.id.web_special_info);

            // Tablets get larger WebView text; other devices keep the default size.
            if (Metrics.isTablet)webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);


            // A null base URL means relative links in the description have no base to resolve
            // against.
            webView.loadDataWithBaseURL(null, special.getDescr1(), "text/html", "utf-8", null);

            final nvkTextView countDownBox = (nvkTextView)activity.findViewById(R.id.countdown_timer);

            try
            {
                prodImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        try
                        {
                            Bundle args = new Bundle();
                            // The item screen receives the special's id both inside the URL and as
                            // a separate argument, plus the title.
                            args.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + special.getId());
                            args.putString("passedArgument", special.getId());
                            args.putString("passedFragmentTitle", special.getTitle());
                            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, args, special.getTitle());
                        }
                        catch (Exception ignored) {}
                    }
                });
            }
            catch (Exception ignored) {}

            // getTimeLeft is treated as seconds, so 90 gives a 90,000 ms countdown that ticks once
            // per second.
            CountDownTimer t = new CountDownTimer(special.getTimeLeft().intValue() * 1000, 1000)
            {
                @Override public void onTick(long millisUntilFinished)
                {
                    // For 3,725,000 ms left this yields 5 seconds, 2 minutes and 1 hour, shown as
                    // "1h 2m 5s"; hours wrap at 24, so whole days are not shown.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    int hours   = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                    countDownBox.SetHtmlText(hours + "h " + minutes + "m " + seconds + "s");
                }

                @Override public void onFinish()
                { try { prepareXML(); } catch (Exception ignored) {}
                }
            };

            if (countDownTimer != null) countDownTimer.cancel();
            countDownTimer = t;
            t.start();
        }
        catch (Exception E) { ErrorHandler.PrintError(E); }
    }
    public void addSpecialToBasket(View view) throws IOException {
        DBHelper dbUtils = new DBHelper(context);
        // The price is converted through its string form, so a value that does not parse as a
        // float throws from here.
        Float price = Float.parseFloat(special.getPrice().toString());
        // The special is added with quantity 1, an empty string and 0 for the last two fields.
        dbUtils.addItemToOrder(special.getId(),special.getTitle(),price,1,special.getImage(),"",0);
        Toast.makeText(context,getString(R.string.specials_added_to_basket), Toast.LENGTH_SHORT).show();
    }


}
