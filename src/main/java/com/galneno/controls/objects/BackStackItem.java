package com.galneno.controls.objects;

/**
 * Navigator and breadcrumb data of one fragment on the back stack.
 */
public class BackStackItem {
    public String tag;          //Tag of the navigator that created the fragment
    public String title;        //Breadcrumb title
    public String link;         //Link of the fragment
    public boolean is_root;     //Root of its navigator
}
