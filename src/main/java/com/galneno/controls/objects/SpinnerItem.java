package com.galneno.controls.objects;

/**
 * One row of an nvkSpinner: the text shown, the value it stands for and whether it is selected.
 */
public class SpinnerItem {
    public CharSequence text;       //Shown text, plain or styled
    public Object tag;              //Value the row stands for
    public boolean isSelected;      //Selection flag, written by nvkSpinner
    public int state;               //Caller's own state of the row (e.g. 1 for unavailable)

    public SpinnerItem(CharSequence text, Object tag, boolean isSelected, int state) {
        this.text = text;
        this.tag = tag;
        this.isSelected = isSelected;
        this.state = state;
    }
}
