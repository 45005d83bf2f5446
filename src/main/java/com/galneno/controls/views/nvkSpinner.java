/*
 * Turns a text view into a spinner: a click opens a dialog listing SpinnerItem rows, and the
 * listener receives the items whose isSelected flag is set. In single-select mode, tapping a row
 * clears all flags, marks that row and reports at once. In multi-select mode, each row shows a
 * checkbox bound to its item's flag, and a separate button reports the checked items. setItems
 * either wraps strings into new SpinnerItems or stores the caller's list itself, so the dialog
 * edits the caller's objects. Static helpers restyle the selected-item text of a platform Spinner
 * through an item-selected listener.
 */
package com.galneno.controls.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;
import java.util.List;

public class nvkSpinner extends nvkTextView implements CommonViewInterface{

    public interface nvkSpinnerListener     {
        void onItemsSelected(List<SpinnerItem> items);
    }
    /**
     * Comes from the isMultiSelect attribute or a direct assignment. It is read each time the
     * dialog is built and each time a row is bound.
     */
    public boolean isMultiSelect = false;
    public int dialogTheme = 0;
    /**
     * Defaults to true, so detaching keeps the items and listener. When false,
     * onDetachedFromWindow calls ForceDestroy.
     */
    public boolean keep_contents = true;

    private Context context;
    private List<SpinnerItem> items;
    private nvkSpinnerListener listener;
    /**
     * Holds the latest dialog built by performClick, which ReturnSelected dismisses if it is
     * showing.
     */
    private Dialog dialogSpinner;

    public nvkSpinner(Context context) {
        // With a null attribute set, obtainStyledAttributes gives the default values, so the
        // fields keep false and 0.
        super(context, null);
        this.context = context;
        initializeProperties(context, null);
    }

    public nvkSpinner(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.context = context;
        initializeProperties(context, attributes);
    }

    public nvkSpinner(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        this.context = context;
        initializeProperties(context, attributes);
    }

    private void initializeProperties(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkSpinner);

            Boolean tmpIsMultiSelect = ta.getBoolean(R.styleable.nvkSpinner_isMultiSelect, isMultiSelect);
            Integer tmpDialogTheme = ta.getInteger(R.styleable.nvkSpinner_ctrl_dialogTheme, dialogTheme);

            if (tmpIsMultiSelect != null) {
                isMultiSelect = tmpIsMultiSelect;
            }

            if (tmpDialogTheme != null) {
                dialogTheme = tmpDialogTheme;
            }

        ta.recycle();
        // performClick is overridden and never calls super, so this listener does not re-enter
        // itself through performClick.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * Gathers flagged items in list order. The listener gets an empty list when items is null or
     * nothing is flagged, and the dialog is closed afterwards.
     */
    private void ReturnSelected() {
        List<SpinnerItem> selectedItems = new ArrayList<>();
        if(items!=null) {
            for(SpinnerItem item : items) {
                if(item.isSelected) {
                    selectedItems.add(item);
                }
            }
        }

        if(listener!=null) {
            listener.onItemsSelected(selectedItems);
        }

        if(dialogSpinner!=null&&dialogSpinner.isShowing()) dialogSpinner.dismiss();
    }

    @Override
    public boolean performClick() {

        try {
            // Each click builds a new dialog and overwrites dialogSpinner, so only the latest
            // dialog can be dismissed by ReturnSelected.
            dialogSpinner = new Dialog(this.getContext(), android.R.style.Theme_Translucent_NoTitleBar);

            LinearLayout layoutDialog = new LinearLayout(context);
            layoutDialog.setOrientation(LinearLayout.VERTICAL);
            layoutDialog.setGravity(Gravity.CENTER);
            layoutDialog.setBackgroundColor(Color.parseColor("#33000000"));

                LinearLayout boxCenterDialog = new LinearLayout(context);
                // The box width is Metrics.screenMinDimension times 0.8, and SetWidth below
                // applies the same width again.
                layoutDialog.addView(boxCenterDialog, Views.newLayoutParams(Metrics.screenMinDimension * 0.8f, LinearLayout.LayoutParams.WRAP_CONTENT));
                boxCenterDialog.setOrientation(LinearLayout.VERTICAL);
                boxCenterDialog.setBackgroundResource(R.drawable.box_white_rounded);
                boxCenterDialog.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);

                ListView listView = new ListView(context);
                boxCenterDialog.addView(listView, Views.newLayoutParams_Match_Wrap());

                TextView viewButton = new TextView(context);
                boxCenterDialog.addView(viewButton, Views.newLayoutParams_Wrap_Wrap());

                // The single-argument setTextAppearance exists from API 23. Older versions need
                // the overload that takes a context.
                if (Build.VERSION.SDK_INT >= 23) {
                    viewButton.setTextAppearance(R.style.cmn_button_yellow);
                } else {
                    viewButton.setTextAppearance(context, R.style.cmn_button_yellow);
                }

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewButton.getLayoutParams();
                // Right-aligns the button within the vertical box.
                lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                viewButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The multi-select close button reports the checked items and closes
                        // the dialog.
                        ReturnSelected();
                    }
                });
                // Single-select rows report as soon as they are tapped, so the button only appears
                // in multi-select mode.
                viewButton.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);

            // The adapter shares the items list, so taps and checkbox changes write straight into
            // the SpinnerItems that ReturnSelected scans.
            listView.setAdapter(new ListAdapter(context, R.layout.spinner_listitem, items));

            Views.SetDimensions(layoutDialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Views.SetWidth(boxCenterDialog, Metrics.screenMinDimension * 0.8f);

            dialogSpinner.setContentView(layoutDialog);
            if (dialogSpinner.getWindow() != null && dialogSpinner.getWindow().getAttributes() != null) {
                dialogSpinner.getWindow().getAttributes().windowAnimations = R.style.FadingDialogAnimation;
            }
            // A back press closes the dialog without reporting anything to the listener.
            dialogSpinner.setCancelable(true);
            dialogSpinner.show();
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // Returns true whether or not the dialog could be shown.
        return true;
    }

    /**
     * A null array leaves the current items in place but still replaces the listener. A list
     * stored earlier through the other overload is reused, so that caller's list is cleared and
     * refilled.
     */
    public void setItems(String[] tmpItems, nvkSpinnerListener listener) {

        if(tmpItems!=null) {
            if(items==null) items = new ArrayList<>();
            items.clear();
            for(int i=0; i<tmpItems.length; i++) {

                items.add(new SpinnerItem(Strings.Html(tmpItems[i]), tmpItems[i], false, 0));
            }
        }

        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy. Selection flags are written back into those
     * objects.
     */
    public void setItems(List<SpinnerItem> items, nvkSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Cached in the row's tag so that recycled rows skip the child lookups.
     */
    private static class ViewHolder {
        nvkTextView viewText;
        CheckBox viewCheck;
    }

    private class ListAdapter extends ArrayAdapter<SpinnerItem> {

        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int resource, List<SpinnerItem> items) {

            super(context, resource, items);
            layoutInflater = (LayoutInflater) context. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (convertView == null) {

                // The row layout must have the text view as its first child and the checkbox as
                // its second, or the casts fail.
                convertView = layoutInflater.inflate(R.layout.spinner_listitem, parent, false);

                ViewGroup layoutRow = (ViewGroup) convertView;
                holder.viewText = (nvkTextView) layoutRow.getChildAt(0);
                holder.viewCheck = (CheckBox) layoutRow.getChildAt(1);

                convertView.setTag(holder);
            }

            final SpinnerItem curItem = items.get(position);
            holder.viewText.setText(curItem.text);
            holder.viewCheck.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            // The old listener is removed before setChecked. Otherwise, restoring a recycled row's
            // state would fire the previous item's listener and overwrite that item's flag.
            holder.viewCheck.setOnCheckedChangeListener(null);
            holder.viewCheck.setChecked(curItem.isSelected);
            holder.viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    curItem.isSelected = isChecked;
                }
            });
            // In multi-select mode rows get no click listener here, so only the checkbox changes
            // an item's flag.
            if(!isMultiSelect) {
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Media.visualizeClickEvent(v);
                        // Clearing every flag first leaves exactly one item selected, so the
                        // listener receives a list of one item.
                        for(int i=0; i<items.size(); i++) {
                            items.get(i).isSelected = false;
                        }
                        curItem.isSelected = true;
                        ReturnSelected();
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(keep_contents) return;
        this.ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        // An open dialog is not dismissed here. Only the reference to it is dropped.
        items = null;
        listener = null;
        context = null;
        dialogSpinner = null;
    }

    /**
     * Each of the four setters passes one value and nulls for the rest. Each call installs a new
     * item-selected listener, so after two calls only the last setting is applied.
     */
    public static void SetSpinnerTextColor(Spinner spinner, final int color) {
        FormatSpinner(spinner, color, null, null, null);
    }

    public static void SetSpinnerPadding(Spinner spinner, final int padding) {
        FormatSpinner(spinner, null, padding, null, null);
    }

    public static void SetSpinnerGravity(Spinner spinner, final int gravity) {
        FormatSpinner(spinner, null, null, gravity, null);
    }

    public static void SetSpinnerBackground(Spinner spinner, final int background) {
        FormatSpinner(spinner, null, null, null, background);
    }

    public static void FormatSpinner(Spinner spinner, final Integer color, final Integer padding, final Integer gravity, final Integer background) {
        try {
            // Any item-selected listener the caller had set is replaced. Styling runs on each
            // selection callback, which applies it to the text shown for that selection.
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    try {
                        // The spinner's first child is taken as the displayed text view. A failed
                        // cast or another exception is ignored, which leaves the text unstyled.
                        TextView text = (TextView)parent.getChildAt(0);

                        if(color!=null) text.setTextColor(color);
                        if(padding!=null) text.setPadding(padding, padding, padding, padding);
                        if(gravity!=null) text.setGravity(gravity);
                        if(background!=null) Views.setBackground(text, background);
                    }
                    catch (Exception ignored) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        catch (Exception ignored) { }
    }
}
