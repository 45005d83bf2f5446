package com.galneno.controls.objects;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Views;

/**
 * Base fragment that carries navigator and breadcrumb data and tears down custom child views when
 * it finishes.
 */
public class Fragment extends androidx.fragment.app.Fragment {
    public String NAVIGATOR_TAG;                                 //This is the tag of the navigator that created this fragment
    public String BREADCRUMB_TITLE;                              //This is the title use for the breadcrumb
    public boolean BREADCRUMB_IS_ROOT;                           //This defines if this fragment is root for the navigator
    public String BREADCRUMB_LINK;                              //This is the link of the fragment

    public String DEEP_LINK_URL;                                 //Saving the deep link URL in case you need it
    public String DEEP_LINK_APP;                                 //What Application the URL is coming from
    public String DEEP_LINK_SCHEME;                              //Saving the deep link scheme in case you need it
    /**
     * UNIQUE_TAG stays null until SetBackstack runs, and onCreateView uses that null to decide
     * whether to reapply the arguments.
     */
    public String UNIQUE_TAG;                                    //Unique identifier of this fragment, set to the link in SetBackstack

    public boolean DONT_UPDATE_CURRENT_FRAGMENT = false;

    public final BackStackItem back_stack_item = new BackStackItem();

    public void SetInitialArguments(Bundle mArguments) {

    }

    public void StoreAndDestroy() {

    }

    /**
     * Walks the whole view tree and calls ForceDestroy on every CommonViewInterface view; it does
     * nothing if the view has not been created or is already gone.
     */
    public void OnFinish() {
        try {
            ViewGroup mv = (ViewGroup) getView();
            if ( mv == null ) { return; }
            FinalizeViews(mv);
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        // The arguments are applied as soon as the fragment attaches, so subclasses can read them
        // before any view exists.
        SetInitialArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are applied again only while no backstack link has been set, so a fragment
        // placed through SetBackstack keeps the state it was given.
        if ( UNIQUE_TAG == null ) {
            SetInitialArguments(getArguments());
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Subclasses save their state here while the view hierarchy still exists, before the base
        // class tears it down.
        StoreAndDestroy();
        super.onDestroyView();
    }

    /**
     * Children are finalized before their parent, so a container is destroyed last. An exception
     * stops only the current branch of the walk.
     */
    private static void FinalizeViews(View mView) {
        try {
            if ( mView instanceof ViewGroup ) {
                for (int u=0;u<((ViewGroup) mView).getChildCount();u++) {
                    FinalizeViews(((ViewGroup) mView).getChildAt(u));
                }
            }
            if ( mView instanceof CommonViewInterface ) {
                ((CommonViewInterface)mView).ForceDestroy();
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Both overloads write the same values into the public fields and into back_stack_item, and
     * the two copies must stay in step. The call is ignored when the view sits inside a
     * subfragment.
     */
    public void SetBackstack(String mTag, String mBreadcrumb, String mLink, boolean mIsRoot) {
        if ( isSubfragment() ) { return; }
        NAVIGATOR_TAG = mTag;
        BREADCRUMB_TITLE = mBreadcrumb;
        BREADCRUMB_LINK = mLink;
        BREADCRUMB_IS_ROOT = mIsRoot;
        UNIQUE_TAG = mLink;
        back_stack_item.tag = mTag;
        back_stack_item.title = BREADCRUMB_TITLE;
        back_stack_item.link = BREADCRUMB_LINK;
        back_stack_item.is_root = BREADCRUMB_IS_ROOT;
    }

    public void SetBackstack(BackStackItem mItem) {
        if ( isSubfragment() ) { return; }
        back_stack_item.tag = mItem.tag;
        back_stack_item.title = mItem.title;
        back_stack_item.link = mItem.link;
        back_stack_item.is_root = mItem.is_root;
        NAVIGATOR_TAG = mItem.tag;
        BREADCRUMB_TITLE = mItem.title;
        BREADCRUMB_LINK = mItem.link;
        BREADCRUMB_IS_ROOT = mItem.is_root;
        UNIQUE_TAG = BREADCRUMB_LINK;
    }

    /**
     * This returns whatever Views.isInSubfragment says for the current view, which is null before
     * onCreateView and after onDestroyView.
     */
    public boolean isSubfragment() {
        return Views.isInSubfragment(getView());
    }
}
