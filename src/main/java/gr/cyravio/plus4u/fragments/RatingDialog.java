/*
 * Shows a dialog where the user grades a product from 1 to 10 by touching a horizontal bar, may
 * add a review and email, and posts them to a remote endpoint. All state lives in static fields.
 * The constructor seeds the product id, email, dismiss callback and status text. onCreateDialog
 * loads the previously stored grade, and onStart binds the views through ManageViews and wires the
 * listeners. SendButtonClicked checks that a grade was picked, disables input and sends the form
 * on a background thread, then hands the reply to RatingResponse. DismissThisDialog closes the
 * dialog and runs the callback on the UI thread.
 */
package gr.cyravio.plus4u.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.util.Map;

public class RatingDialog extends DialogFragment {
    /**
     * View references are static, so every instance shares them; ManageViews reassigns them and
     * onDestroyView clears them.
     */
    private static View viewBase;
    private static EditText viewMessage;
    private static EditText viewSenderEmail;
    private static nvkTextView viewStatus;
    private static View viewProgress;
    private static Button viewSend;
    private static Button viewCancel;
    private static View viewRate;
    /**
     * productId is both the preference key for the stored grade and the "kodikos" request value;
     * senderEmail only prefills the email field.
     */
    private static String productId;
    private static String senderEmail;
    private static String statusText;
    /**
     * viewsAreEnabled is kept across restarts so that onStart can restore the disabled state after
     * a send.
     */
    private static boolean viewsAreEnabled = true;
    /**
     * Applied in onStart as the single length filter on the message field, which replaces any
     * filters set by the layout.
     */
    private static final int MAX_MESSAGE_CHARACTERS = 500;
    private static Runnable run_on_dismiss;
    /**
     * oldRate is the grade saved by an earlier successful send, or 0 if there is none; it sets the
     * initial bar fill and is sent as "old_grade".
     */
    private static int oldRate;

    /**
     * The no-argument form changes no static state, so a dialog the framework recreates keeps the
     * values set by the last full constructor.
     */
    public RatingDialog() {
    }

    /**
     * Resets the enabled flag and status text so a new dialog does not inherit the state of a
     * previous send.
     */
    public RatingDialog(String product_id, String sender_email, Runnable run_on_dismiss) {
        productId = product_id;
        senderEmail = sender_email;
        RatingDialog.run_on_dismiss = run_on_dismiss;
        viewsAreEnabled = true;
        statusText = "";
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        builder.setTitle("");
        builder.setView(inflater.inflate(R.layout.dialog_rating, null));

        // Back and outside touches cannot close the dialog, so it closes only through the
        // Cancel/Close button and DismissThisDialog.
        this.setCancelable(false);

        try {
            // Any failure reading the "rating" preferences falls back to 0, which leaves the bar
            // empty.
            oldRate = ApplicationClass.context.getSharedPreferences("rating", 0).getInt(productId, 0);
        } catch (Exception ex) {
            oldRate = 0;
        }

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning null keeps the AlertDialog's own content; the layout inflated here is not the
        // one shown, and ManageViews looks the views up in the dialog instead.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        viewBase = inflater.inflate(R.layout.dialog_rating, container, false);
        return null;
    }

    public void onStart() {
        super.onStart();

        try {
            // Initialization
            this.ManageViews();

            // Fills the email only while the field is empty, so text typed before a restart is not
            // overwritten.
            if (senderEmail != null) {
                if (viewSenderEmail.getText().toString().equals("")) {
                    viewSenderEmail.setText(senderEmail);
                }
            }

            if (viewSenderEmail.isEnabled()) {
                viewSenderEmail.requestFocus();
            }
            InputFilter[] currentfilters = new InputFilter[1];
            currentfilters[0] = new InputFilter.LengthFilter(MAX_MESSAGE_CHARACTERS);
            viewMessage.setFilters(currentfilters);

            viewSend.setOnClickListener(null);
            viewSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinds viewBase to the live root so that the keyboard hiding in
                    // SendButtonClicked acts on the visible hierarchy.
                    viewBase = view.getRootView();
                    SendButtonClicked();
                }
            });

            viewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DismissThisDialog();
                }
            });

            final TextView viewRateValueText = viewBase.findViewById(R.id.rating_dialog_rating_value_text);
            viewRateValueText.setText(String.valueOf(oldRate));

            final View viewRateValue = viewBase.findViewById(R.id.rating_dialog_rating_value);

            // The bar has zero width until it is laid out, so the runnable reposts itself until a
            // width is measured. Example: oldRate 7 and width 400 give a fill of 400 × 0.7 = 280.
            viewRate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewRate.getMeasuredWidth() > 0)
                            viewRateValue.getLayoutParams().width = (int) (viewRate.getMeasuredWidth() * (oldRate / 10F));
                        else
                            viewRate.post(this);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            }, 0);


            viewRate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        int grade = 10;
                        // widthPerGrade uses integer division of the width by 10. Example: a width
                        // of 400 gives 40. A touch at x=130 gives grade 3 and a fill of 120. A
                        // touch at x=390 is past 400 − 20, so it snaps to 400 and gives grade 10.
                        // A touch at x=5 gives 0, which is raised to 1.
                        float widthPerGrade = view.getMeasuredWidth() / grade;

                        float x = motionEvent.getX(); //Horizontal offset
                        if (x < 0)
                            x = 0;
                        if (x > view.getMeasuredWidth() - widthPerGrade / 2F)
                            x = view.getMeasuredWidth(); //Set to MAX
                        if (x > view.getMeasuredWidth() + 1)
                            x = view.getMeasuredWidth() + 1; //FORCED TO MAX

                        grade = (int) (x / widthPerGrade);
                        if (grade <= 0)
                            grade = 1;
                        if (grade > 10)
                            grade = 10;

                        // The tag carries the chosen grade. SendButtonClicked treats a null tag as
                        // no grade, and RatingResponse saves the tag's value.
                        view.setTag(grade);

                        viewRateValue.getLayoutParams().width = (int) (grade * widthPerGrade);
                        viewRateValue.requestLayout();
                        viewRateValueText.setText(String.valueOf(grade));

                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                    // Consuming every event keeps the move events coming, so dragging along the
                    // bar updates the grade continuously.
                    return true;
                }
            });

            viewStatus.SetHtmlText(statusText);
            // After a send, viewsAreEnabled stays false, so a restarted dialog shows only an
            // enabled Close button and hides Send.
            this.EnableDisableViews(viewsAreEnabled);
            if (!viewsAreEnabled) {
                viewCancel.setEnabled(true);
                viewCancel.setTextColor(Color.WHITE);
                viewCancel.setText(this.getString(R.string.rating_dialog_close_button));
                viewSend.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            System.gc();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static views are released with the dialog; a recreated dialog binds them again in onStart.
        viewBase = viewProgress = viewRate = null;
        viewMessage = viewSenderEmail = null;
        viewStatus = null;
        viewSend = viewCancel = null;
    }

    private void ManageViews() {
        try {
            // Views are looked up in the dialog's window; any failure is swallowed and leaves the
            // previous references in place.
            viewBase = ((AlertDialog) this.getDialog()).findViewById(R.id.rating_dialog_base);
            viewSenderEmail = viewBase.findViewById(R.id.rating_dialog_sender_email);
            viewMessage = viewBase.findViewById(R.id.rating_dialog_message);
            viewStatus = viewBase.findViewById(R.id.rating_dialog_status);
            viewSend = viewBase.findViewById(R.id.rating_dialog_send_button);
            viewCancel = viewBase.findViewById(R.id.rating_dialog_cancel_button);
            viewRate = viewBase.findViewById(R.id.rating_dialog_rating_overlay);
        } catch (Exception ex) {
        }
    }

    /**
     * The flag is recorded before touching the views, so the state survives even when the views
     * are not bound and the updates throw.
     */
    public void EnableDisableViews(final Boolean enabled) {
        viewsAreEnabled = enabled;
        try {
            viewSend.setEnabled(enabled);
            viewSend.setTextColor(enabled ? Color.BLACK : Color.GRAY);
            viewCancel.setEnabled(enabled);
            viewCancel.setTextColor(enabled ? Color.WHITE : Color.GRAY);
            viewSenderEmail.setEnabled(enabled);
            viewMessage.setEnabled(enabled);
        } catch (Exception ex) {
        }
    }

    public void SendButtonClicked() {

        try {
            this.ManageViews();

            // A null tag means the bar was never touched; the error text is stored in statusText
            // so it reappears after a restart.
            if (viewRate.getTag() == null) {
                statusText = this.getString(R.string.rating_dialog_no_rate);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setTextColor(Color.RED);
                viewStatus.setVisibility(View.VISIBLE);
                return;
            }

            //Hide Keyboard
            try {
                // Hiding the keyboard is delayed by 500 ms on viewBase rather than done at once.
                viewBase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Keyboard.HideKeyboard(viewBase);
                    }
                }, 500);
            } catch (Exception ex) {
            }

            this.EnableDisableViews(false);

            try {
                statusText = this.getString(R.string.rating_dialog_sending);
                viewStatus.SetHtmlText(statusText);
                viewStatus.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }

            try {
                viewProgress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }

            // Starts from the default request pairs and adds the form fields, the product id (null
            // becomes empty), the new grade and the previous grade.
            final Map<String, String> params = Remote.GetDefaultNameValuePairs();
            params.put("email", viewSenderEmail.getText().toString());
            params.put("review", viewMessage.getText().toString());
            params.put("kodikos", Strings.NullToEmpty(productId));
            params.put("grade", viewRate.getTag().toString());
            params.put("old_grade", String.valueOf(oldRate));

            final String url = "https://www.shop.example/android/comments_add.php";
            // The one-element array lets the background lambda hand its result to the completion
            // lambda that calls RatingResponse.
            final String[] response = new String[1];
            Threads.RunOnBackground(() -> response[0] = Remote.GetRemoteData(url, params), () -> RatingDialog.this.RatingResponse(response[0]));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void RatingResponse(String response) {
        boolean success = false;

        final String error = "#!DOWNLOADER_ERROR!#";
        // A reply equal to this marker is replaced by the localized send error and never counts as
        // success.
        if (Strings.NullToEmpty(response).equals(error)) {
            response = viewStatus.getResources().getString(R.string.rating_dialog_sent_error);
        } else {
            // Success requires the literal "<result>1</result>" somewhere in the reply.
            if (response.contains("<result>1</result>"))
                success = true;

            if (response.contains("<message><![CDATA[") && response.contains("]]></message>")) {
                // 18 is the length of "<message><![CDATA[". Example:
                // "<r><message><![CDATA[Thanks]]></message></r>" yields "Thanks". Without both
                // tags, the whole reply is shown.
                int offset = response.indexOf("<message><![CDATA[") + 18;
                int end = response.indexOf("]]></message>");
                response = response.substring(offset, end);
            }
        }
        try {
            viewStatus.SetHtmlText(response);
        } catch (Exception ex) {
        }
        try {
            final int color = success ? this.getResources().getColor(R.color.green_thankyou_share_mail) : Color.RED;
            viewStatus.setTextColor(color);
        } catch (Exception ex) {
        }

        try {
            viewProgress.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        try {
            viewCancel.setEnabled(true);
        } catch (Exception ex) {
        }
        try {
            viewSend.setEnabled(true);
        } catch (Exception ex) {
        }
        // On success, the grade from the bar's tag is saved under productId, so the next dialog
        // for that product starts from it; Send is hidden and Cancel becomes Close.
        if (success) {
            try {
                ApplicationClass.context.getSharedPreferences("rating", Context.MODE_PRIVATE).edit().putInt(productId, Integer.valueOf(viewRate.getTag().toString())).commit();
            } catch (Exception ex) {
            }

            try {
                viewCancel.setEnabled(true); //Activate cancel button
                viewCancel.setTextColor(Color.WHITE);
                viewCancel.setText(this.getString(R.string.rating_dialog_close_button));
            } catch (Exception ex) {
            }
            try {
                viewSend.setVisibility(View.GONE);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dismisses first. The keyboard is hidden 500 ms later through viewBase, and the callback is
     * posted to the UI thread with any exception from it swallowed.
     */
    private void DismissThisDialog() {
        this.dismiss();

        try {
            viewBase.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Keyboard.HideKeyboard(viewBase);
                }
            }, 500);
        } catch (Exception ex) {
        }

        if (run_on_dismiss != null)
            Threads.RunOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        run_on_dismiss.run();
                    } catch (Exception ex) {
                    }
                }
            });
    }
}
