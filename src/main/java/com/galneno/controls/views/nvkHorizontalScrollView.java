/*
 * Horizontal scroller that can let content be dragged past either edge and then springs back.
 * CreateOverScrolledDummyViews rebuilds the single child LinearLayout as a start spacer, a
 * container holding the real views, and an end spacer, each spacer one viewport wide, and tells
 * them apart by tag. On finger-up, onTouchEvent scrolls back inside the real container's range.
 * The view can also stop listed ancestor views (looked up by id) from stealing touches, center
 * narrow content, and scroll to a nested descendant. The same-named fields hold the pieces the
 * measure, touch and scroll methods share, and ForceDestroy clears them.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

import java.util.ArrayList;

public class nvkHorizontalScrollView extends HorizontalScrollView implements CommonViewInterface
{
    /**
     * Tags used to recognize the real container and the two spacers when the layout is rebuilt.
     */
    public static final String realContainerTag="#NVK_REAL_CONTAINER#";
    public static final String startDummyTag="#NVK_DUMMY_START#",endDummyTag="#NVK_DUMMY_END#";

    //region FIELDS
    public boolean keep_contents=false;
    /**
     * Set by CreateOverScrolledDummyViews; the snap-back in onTouchEvent runs only while this is
     * true.
     */
    public boolean canOverScroll=false;
    public boolean centerContents=false;
    /**
     * When true, each listed ancestor id is told not to intercept touches, so nested horizontal
     * drags stay with this view.
     */
    public boolean dispatchTouch=false;
    public ArrayList<Integer> parentIds=new ArrayList<>();
    //endregion

    //region REAL VIEWS
    private Context context;
    private LinearLayout viewScrollLayout=null;
    private LinearLayout viewRealContainer=null;
    private View viewDummyStart=null;
    private View viewDummyEnd=null;
    //endregion

    public nvkHorizontalScrollView(Context context)
    {
        super(context);
        this.context=context;
    }
    public nvkHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context=context;
    }
    public nvkHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context=context;
    }

    //region ENABLE OVERSCROLL
    public void CreateOverScrolledDummyViews()
    {
        try
        {
            canOverScroll=true;

            viewRealContainer=new LinearLayout(context);viewRealContainer.setOrientation(LinearLayout.HORIZONTAL);
            viewRealContainer.setTag(realContainerTag);

            // Children must be a LinearLayout, or the cast throws and the catch below only logs
            // it. No child gives null, which leads to a new layout being built.
            viewScrollLayout=(LinearLayout)getChildAt(0); //reuse an existing child layout if there is one
            if(viewScrollLayout==null)
            {
                viewScrollLayout=new LinearLayout(context);
                viewScrollLayout.setOrientation(LinearLayout.HORIZONTAL);
                addView(viewScrollLayout);
            }
            else
            {
                View child;
                // Walking backwards while inserting at index 0 keeps the original order of
                // the kept views. Contents of an older real container are unwrapped the same way,
                // so calling this again does not nest containers. Old dummies are dropped and made
                // fresh.
                for(int j=viewScrollLayout.getChildCount()-1;j>=0;j--)
                {
                    child=viewScrollLayout.getChildAt(j);
                    viewScrollLayout.removeView(child);
                    if(child.getTag()==null) viewRealContainer.addView(child,0);
                    else if(child.getTag().equals(startDummyTag)||child.getTag().equals(endDummyTag)){}
                    else if(child.getTag().equals(realContainerTag))
                    {
                        int subJ;
                        ViewGroup subContainer=(ViewGroup)child;
                        for(subJ=subContainer.getChildCount()-1;subJ>=0;subJ--)
                        {
                            child=subContainer.getChildAt(subJ);
                            subContainer.removeView(child);
                            viewRealContainer.addView(child,0);
                        }
                    }
                    else viewRealContainer.addView(child,0);
                }
                // The loop has already removed every child; this makes sure the layout is empty
                // before it is rebuilt.
                viewScrollLayout.removeAllViews();
            }

            // With the layout just emptied or newly created, this normally finds nothing, so a new
            // start spacer is made.
            viewDummyStart=viewScrollLayout.findViewWithTag(startDummyTag);
            if(viewDummyStart==null)
            {
                viewDummyStart=new View(context);
                viewDummyStart.setTag(startDummyTag);
                // The spacer is as wide as this view's current measured width, which is 0 before
                // the first measure pass.
                viewScrollLayout.addView(viewDummyStart,0,new LinearLayout.LayoutParams(getMeasuredWidth(),2));
            }
            viewScrollLayout.addView(viewRealContainer,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

            viewDummyEnd=viewScrollLayout.findViewWithTag(endDummyTag);
            if(viewDummyEnd==null)
            {
                viewDummyEnd=new View(context);
                viewDummyEnd.setTag(endDummyTag);
                viewScrollLayout.addView(viewDummyEnd,viewScrollLayout.getChildCount(),new LinearLayout.LayoutParams(getMeasuredWidth(),2));
            }

            // Posted so the scroll happens after layout, starting with the start spacer scrolled
            // out of sight.
            post(new Runnable(){@Override
            public void run(){smoothScrollTo(viewDummyStart.getMeasuredWidth(),0);}});
        }
        catch(Exception exception){ErrorHandler.PrintError(exception);}
    }
    //endregion

    //region MEASURE & TOUCH
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Gravity is chosen from widths measured in the previous pass, before this one runs. A
        // 300-wide container in a 500-wide view is centered; a 600-wide one aligns left.
        if(centerContents&&viewRealContainer!=null) viewRealContainer.setGravity((viewRealContainer.getMeasuredWidth()<getMeasuredWidth())?Gravity.CENTER_HORIZONTAL:Gravity.LEFT);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public boolean onTouchEvent(MotionEvent ev)
    {
        if(ev.getAction()==MotionEvent.ACTION_UP)
        {
            if(canOverScroll&&viewDummyStart!=null&&viewDummyEnd!=null&&viewRealContainer!=null)
            {
                // The allowed range is from S to S+C-V, where S is the start spacer width, C the
                // container width and V the viewport width. With S=400, C=1000 and V=400, a scroll
                // position of 100 springs back to 400, and 1200 springs back to 1000.
                if(getScrollX()<viewDummyStart.getMeasuredWidth()) post(new Runnable(){@Override public void run(){smoothScrollTo(viewDummyStart.getMeasuredWidth(),0);}});
                else if(getScrollX()+getMeasuredWidth()>viewDummyStart.getMeasuredWidth()+viewRealContainer.getMeasuredWidth()) post(new Runnable(){@Override public void run(){smoothScrollTo(viewDummyStart.getMeasuredWidth()+viewRealContainer.getMeasuredWidth()-getMeasuredWidth(),0);}});
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Ancestors are looked up from the root view on every intercept call. Only ViewPager,
        // ListView, ScrollView and GridView types are told to stop intercepting; other views are
        // ignored.
        if(dispatchTouch&&parentIds!=null) for(int j=0;j<parentIds.size();j++)
        {
            final View parent=getRootView().findViewById(parentIds.get(j));
            if(parent!=null)
            {
                if(parent instanceof ViewPager) ((ViewPager)parent).requestDisallowInterceptTouchEvent(true);
                else if(parent instanceof ListView)((ListView)parent).requestDisallowInterceptTouchEvent(true);
                else if(parent instanceof ScrollView) ((ScrollView)parent).requestDisallowInterceptTouchEvent(true);
                else if(parent instanceof GridView) ((GridView)parent).requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    //endregion

    //region FOLLOW DEEP CHILD & CLEAN UP
    public void ScrollToDeepChild(View child, boolean smoothScroll)
    {
        Point childOffset=new Point();
        // Builds the child's offset relative to this view by adding the left and top of the child
        // and of each ancestor below this view.
        getDeepChildOffset(child.getParent(), child,childOffset);

        //the child position
        Rect rectangle=new Rect(childOffset.x,childOffset.y,childOffset.x+child.getWidth(),childOffset.y+child.getHeight());

        //ask scroll container to set the location
        int deltax=computeScrollDeltaToGetChildRectOnScreen(rectangle);
        // The delta is only horizontal; the vertical part of the rectangle does not affect the
        // scroll.
        final int finalDeltax=deltax;

        //scroll to the position
        post(new Runnable(){@Override public void run(){if(smoothScroll) smoothScrollBy(finalDeltax,0); else scrollBy(finalDeltax,0);}});
    }

    /**
     * The child must be a descendant of this view, or the upward walk reaches a non-ViewGroup or a
     * missing parent and throws. Example: a child at left 20, in a container at left 400, in a
     * layout at left 0, gives x=420.
     */
    private void getDeepChildOffset(final ViewParent viewParent, final View child, final Point accumulatedOffset)
    {
        ViewGroup parentGroup=(ViewGroup)viewParent;
        accumulatedOffset.x+=child.getLeft();
        accumulatedOffset.y+=child.getTop();
        if(parentGroup==this) return;else getDeepChildOffset(parentGroup.getParent(),parentGroup,accumulatedOffset);
    }

    @Override protected void onDetachedFromWindow(){super.onDetachedFromWindow(); if(keep_contents) return; else ForceDestroy();}
    /**
     * After teardown, the touch handlers still run without error because they null-check parentIds
     * and the spacer and container references, which this clears.
     */
    @Override public void ForceDestroy()
    {
        if(parentIds!=null) parentIds.clear();
        context=null;
        parentIds=null;
        viewScrollLayout=null;
        viewRealContainer=null;
        viewDummyStart=null;
        viewDummyEnd=null;
        try{removeAllViews();}catch(Exception ignored){}
    }
    //endregion
}
