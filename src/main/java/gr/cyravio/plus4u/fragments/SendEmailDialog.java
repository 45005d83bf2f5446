package gr.cyravio.plus4u.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.statics.GlobalStorage;

import java.util.Map;

/**
 * Dialog for sending a product suggestion by email. All state and view references are static, so
 * every instance shares them, and a new instance made with the parameterised constructor resets
 * the status for the next showing.
 */
public class SendEmailDialog extends DialogFragment
{


    // Globals
    // =====================================================================================================================================

    // Parameters to pass
    // ---------------------------------------
    static private String productId       = null;
    static private String senderName      = null;
    static private String senderEmail     = null;
    static private String caller          = null;
    static private Runnable onClosePressed = null;

    // Status variables
    // ---------------------------------------
    static private boolean viewsAreEnabled = true;
    /**
     * HTML status shown in viewStatus. It is kept static so onStart can show it again after the
     * dialog is recreated.
     */
    static private String  statusText      = "";


    // Limits
    // ---------------------------------------
    static private final int MAX_RECIPIENTS       = 5;
    /**
     * Enforced on the message box through an InputFilter.LengthFilter. Typing or pasting past 500
     * characters is cut off rather than refused.
     */
    static private final int MAX_MESSAGE_CHARACTERS = 500;


    // UI Controls
    // ---------------------------------------
    static private EditText  viewSenderName;
    static private EditText  viewSenderEmail;
    static private EditText  viewReceiver;
    static private EditText  viewMessage;
    static private nvkTextView viewStatus;

    static private Button viewSend;
    static private Button viewCancel;
    static private View   viewProgress;

    // Other
    // ---------------------------------------
    static private View viewBase;
    /**
     * Empty constructor the framework uses when it recreates the fragment. It leaves the static
     * parameters as they are, so a recreated dialog reuses the last values passed in.
     */
    public SendEmailDialog(){}



    // Constructor
    // =====================================================================================================================================
    public SendEmailDialog(String pCaller, String pProductId, String pSenderName, String pSenderEmail, Runnable pOnClosePressed)
    {
        // Keep passed parameters
        productId       = pProductId;
        senderName      = pSenderName;
        senderEmail     = pSenderEmail;
        onClosePressed = pOnClosePressed;
        caller         = pCaller;

        // Reset globals
        viewsAreEnabled = true;
        statusText      = "";
    }



    // Initialization of the dialog
    // =====================================================================================================================================
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Actually Create The dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // generate the context
        LayoutInflater inflater         = getActivity().getLayoutInflater();
        View           layoutDefinition = inflater.inflate(R.layout.dialog_send_email, null);

        // Set layout title and manage it's views
        builder.setTitle("");

        // Using dialog's null parent as we do not have the actual layout yet.
        builder.setView(layoutDefinition);

        // Set the dialog to be uncloseable with the back button
        setCancelable(false);

        // Return created dialog
        return builder.create();
    }



    // Don't Create Views, dialog is externally Managed
    // =====================================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Resize the dialog when the onscreen keyboard is shown
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Get To View Container
        viewBase = inflater.inflate(R.layout.dialog_send_email, container, false);

        // The dialog content comes from onCreateDialog. Returning null keeps DialogFragment from
        // attaching a second view, and viewBase is replaced again in ManageViews.
        return null;
    }



    // Restore Views
    // =====================================================================================================================================
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Setup views
            ManageViews();


            // Apply parameters to necessary controls
            // ------------------------------------------------------

            // Set sender email to the one of the user, if it has not been filled in. This allows editing for sending to something else
            if (senderEmail!=null && viewSenderEmail.getText().toString().equals("")) viewSenderEmail.setText(senderEmail);
            // Focus is requested on the email box and then on the name box, so the name box ends
            // up focused when both are enabled.
            if (viewSenderEmail.isEnabled()) viewSenderEmail.requestFocus();


            // Set sender name to the one of the user, if it has not been filled in. This allows editing for changing the sender name
            if (senderName!=null && viewSenderName.getText().toString().equals("")) viewSenderName.setText(senderName);
            if (viewSenderName.isEnabled()) viewSenderName.requestFocus();


            // Limit the characters of the message.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(MAX_MESSAGE_CHARACTERS);
            // setFilters replaces any filters set in the layout with this single length filter.
            viewMessage.setFilters(filterArray);


            // Register button events.
            // ------------------------------------------------------
            viewSend.setOnClickListener(null);
            viewSend.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v) {

                    // Keep view reference for later keyboard hide
                    viewBase = v.getRootView();

                    SendButtonClicked();
                }});

            viewCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { DismissThisDialog(); }});


            // Show status if exists.
            // ------------------------------------------------------
            viewStatus.SetHtmlText(statusText);



            // Status restoration
            // ------------------------------------------------------

            // Restore all views to their state
            EnableDisableViews(viewsAreEnabled);

            // If we where showing the status message, enable close button
            if (!viewsAreEnabled)
            {
                // Make close button available and set its text to "Close"
                viewCancel.setEnabled(true);
                viewCancel.setTextColor(Color.WHITE);
                viewCancel.setText(getString(R.string.send_email_close_button));

                // Hide the send button
                viewSend.setVisibility(View.GONE);
            }
        }
        catch (Exception E) { ErrorHandler.PrintError(E); }
    }



    // Pause and resume events
    // =====================================================================================================================================
    public void onPause () {
        super.onPause();
        // The System.gc calls in onPause and onResume only ask the VM to collect. Nothing here
        // depends on them.
        try { System.gc(); } catch (Exception ignored) {}
    }
    
    public void onResume () {
        super.onResume();
        try { System.gc(); } catch (Exception ignored) {}
    }

    public void onDestroyView () {
        super.onDestroyView();
        // The static views are released with the dialog; a recreated dialog binds them again in onStart.
        viewSenderName = viewSenderEmail = viewReceiver = viewMessage = null;
        viewStatus = null;
        viewSend = viewCancel = null;
        viewProgress = viewBase = null;
    }



    // Activity was re-created. Restore pointers to views
    // =====================================================================================================================================
    private void ManageViews()
    {
        try
        {
            // Get references to different display units
            viewBase        = ((AlertDialog) getDialog()).findViewById(R.id.send_email_base);
            viewSenderName  = (EditText) viewBase.findViewById(R.id.send_email_sender_name);
            viewSenderEmail = (EditText) viewBase.findViewById(R.id.send_email_sender_email);
            viewReceiver    = (EditText) viewBase.findViewById(R.id.send_email_receiver);
            viewMessage     = (EditText) viewBase.findViewById(R.id.send_email_message);
            viewStatus      = (nvkTextView) viewBase.findViewById(R.id.send_email_status);
            viewSend        = (Button) viewBase.findViewById(R.id.send_email_send_button);
            viewCancel      = (Button) viewBase.findViewById(R.id.send_email_cancel_button);

            View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
            {
                @Override public void onFocusChange(View v, boolean hasFocus)
                {
                    try
                    {
                        // Runs when an EditText loses focus.
                        if (!hasFocus && v instanceof EditText) GlobalStorage.FixViewText((EditText)v);
                    }
                    catch (Exception ignored) { }
                }
            };

            viewSenderName .setOnFocusChangeListener(listener);
            viewSenderEmail.setOnFocusChangeListener(listener);
            viewReceiver   .setOnFocusChangeListener(listener);
            viewMessage    .setOnFocusChangeListener(listener);
        }
        catch (Exception ignored) { }
    }



    // Enable or disable views to prohibit change
    // =====================================================================================================================================
    public void EnableDisableViews(Boolean onOff)
    {
        // Disable / enable local views
        viewsAreEnabled = onOff;

        try
        {
            viewSend       .setEnabled(onOff);
            viewSend       .setTextColor(onOff?Color.BLACK:Color.GRAY);

            viewCancel     .setEnabled(onOff);
            viewCancel     .setTextColor(onOff?Color.WHITE:Color.GRAY);

            viewSenderName .setEnabled(onOff);
            viewSenderEmail.setEnabled(onOff);
            viewReceiver   .setEnabled(onOff);
            viewMessage    .setEnabled(onOff);
        }
        catch (Exception ignored) {}
    }



    // Called when the send button is clicked.
    // All boxes that contain information must be analyzed and send to the server PHP script
    // =====================================================================================================================================
    public void SendButtonClicked()
    {
        try
        {
            // Make sure we have all the views!
            ManageViews();

            // Check 1: Make sure we have a sender name
            if (viewSenderName.getText().toString().trim().equals(""))
            {
                statusText = getString(R.string.send_email_no_sender_name);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Check 2: Make sure we have a sender email
            if (viewSenderEmail.getText().toString().trim().equals(""))
            {
                statusText = getString(R.string.send_email_no_sender_email);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Check 3: Make sure we have a valid sender email
            if (!Strings.isValidEmail(viewSenderEmail.getText().toString()))
            {
                statusText = getString(R.string.send_email_invalid_sender_email) + " \"" + viewSenderEmail.getText().toString().trim() + "\"";
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Check 4: Make sure we have an email
            String mailRecipients = viewReceiver.getText().toString().trim();
            if (mailRecipients.equals(""))
            {
                statusText = getString(R.string.send_email_no_email);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Prepare for email check
            String[] mailRecipientsArray = mailRecipients.split(",");


            // Check 5: Are there any actual mails?
            if (mailRecipientsArray.length == 0)
            {
                statusText = getString(R.string.send_email_invalid_email);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Check 6: Are we submiting too much recipients?
            if (mailRecipientsArray.length > MAX_RECIPIENTS)
            {
                // The string resource holds a "###" placeholder, which is replaced with the limit,
                // for example 5.
                statusText = getString(R.string.send_email_max_recipients).replace("###","" + MAX_RECIPIENTS);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // Check 7: Check each one of the emails to make sure it is valid
            for (int t = 0; t < mailRecipientsArray.length; t++) if (!Strings.isValidEmail(mailRecipientsArray[t].trim()))
            {
                statusText = getString(R.string.send_email_invalid_email) + " \"" + mailRecipientsArray[t].trim() + "\"";
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }


            // We are now ready it seems. Prepare for sending remote request


            // Post "Hide Keyboard" to the view entities
            try {
                // Hides the keyboard after a 500 ms delay, once the views are disabled and the
                // status is shown.
                viewBase.postDelayed(new Runnable() {
                    @Override public void run() { Keyboard.HideKeyboard(viewBase); }
                }, 500);
            } catch (Exception ignored) {}


            // Disable all views
            EnableDisableViews(false);


            // Show the sending status
            try
            {
                // The two line breaks leave space under the text while the progress view is
                // showing.
                statusText = getString(R.string.send_email_sending) + "<br><br>";
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(getResources().getColor(R.color.green));
                viewStatus.setVisibility(View.VISIBLE);
            }
            catch (Exception ignored){ }

            // Display progress
            try {viewProgress.setVisibility(View.VISIBLE);} catch (Exception ignored) {}


            // Request to the remote server
            final Map<String,String> dataToSubmit = Remote.GetDefaultNameValuePairs();
            dataToSubmit.put("myname", viewSenderName.getText().toString());
            dataToSubmit.put("myemail", viewSenderEmail.getText().toString());
            dataToSubmit.put("email", viewReceiver.getText().toString());
            dataToSubmit.put("msg", viewMessage.getText().toString());
            dataToSubmit.put("orderids", productId);
            dataToSubmit.put("caller", caller);

            // A one-element array lets the background lambda hand its result to the completion
            // lambda.
            final String[] result = new String[1];
            Threads.RunOnBackground(
                    ()->{ result[0] = Remote.GetRemoteData("https://www.shop.example/suggest.phtml",dataToSubmit); },
                    ()->{ SendEmailResponse(result[0]);}
            );
        }

        // An exception occured disregard this request
        catch (Exception E) { ErrorHandler.PrintError(E); }
    }



    // SendButtonClicked() has completed executing the remote request.
    // =====================================================================================================================================
    public void SendEmailResponse(String result)
    {
        // Prepare status message
        if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) statusText = "<font color='red'>" + viewStatus.getResources().getString(R.string.send_email_send_failed) + "</font><br>";
        else statusText = result + "<br><br>" + viewStatus.getResources().getString(R.string.send_email_sent_completed);
        try { viewStatus.SetHtmlText(statusText); } catch (Exception ignored) {}


        // Hide progress
        try {viewProgress.setVisibility(View.GONE);} catch (Exception ignored) {}


        // Enable close button and change its text to "Close"
        try
        {
            viewCancel.setEnabled(true);
            viewCancel.setTextColor(Color.WHITE);
            viewCancel.setText(getString(R.string.send_email_close_button));
        }
        catch (Exception ignored){ }


        // Hide send button
        try{ viewSend.setVisibility(View.GONE); } catch (Exception ignored) {}
    }



    // Spinner was dismissed from the user
    // =====================================================================================================================================
    public static void SpinnerDismissed()
    {
        try
        {
            // Prepare new receiver text
            String emailText = "";
            for (int i = 0; i < SpinnerDialog.SpinnerListItems.size(); i++)
            {
                emailText += (i > 0?", ":"") + SpinnerDialog.SpinnerListItems.get(i).Title;
            }

            // Append new emails to the already existing ones.
            String currentEmailText = viewReceiver.getText().toString().trim();
            currentEmailText += currentEmailText.length()>0?", ":"";
            emailText = currentEmailText + emailText;

            // Save new text to send email window
            viewReceiver.setText(emailText);
        }
        catch (Exception E) { ErrorHandler.PostError(E); }
    }



    // Dismiss this dialog with a small delay
    // =====================================================================================================================================
    private void DismissThisDialog()
    {
        // Dismiss dialog immediately
        dismiss();

        // Post "Hide Keyboard" to the view entities
        try { viewBase.postDelayed(new Runnable() { @Override public void run() { Keyboard.HideKeyboard(viewBase); }}, 500); } catch (Exception ignored) {}

        // Post closing runnable to the view entities
        try { viewBase.postDelayed(onClosePressed , 100); } catch (Exception ignored) {}
    }
}
