/*
 * Grid view that can size itself to the full height of its content and notifies an optional
 * listener after every measure pass. In FULL_HEIGHT or WRAP_CONTENTS style it measures with a
 * near-unbounded height and writes the result, plus extraHeight for WRAP_CONTENTS, into its layout
 * params. lock_scroll blocks touch handling so no scroll gesture starts. On detach it drops its
 * adapter, listener and children unless keep_contents is set.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

@SuppressWarnings({"ALL", "unused"})
public class nvkGridView extends GridView implements CommonViewInterface
{
    public interface Events
    {
        void Measured();
    }

    @Override
    public void ForceDestroy()
    {
        // Each teardown step swallows its own exception, so one failing step does not stop the
        // others.
        try{setAdapter(null);}catch(Exception exception){}
        events=null;
        try{removeAllViews();}catch(Exception ignored){}
    }

    public Events events;

    public enum STYLE{NORMAL, FULL_HEIGHT, WRAP_CONTENTS}

    public STYLE style=STYLE.NORMAL;public int extraHeight;
    public boolean keep_contents=false;
    public boolean lock_scroll=false;

    public nvkGridView(final Context context){super(context);Initialize();}
    public nvkGridView(final Context context, final AttributeSet attrs){super(context,attrs);Initialize();}
    public nvkGridView(final Context context, final AttributeSet attrs, final int defStyleAttr){super(context,attrs,defStyleAttr);Initialize();}
    private void Initialize()
    {
        try{setCacheColorHint(Color.TRANSPARENT);}
        catch(Exception exception){ErrorHandler.PrintError(exception);}
    }

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        if(style==STYLE.FULL_HEIGHT)
        {
            // The size must fit in the 30 bits a measure spec leaves beside its mode bits, so the
            // largest int is shifted right by two; AT_MOST with that size lets the grid measure
            // every row.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            // Writing the measured height into the layout params keeps parent layouts at full
            // height; this needs layout params to already be set.
            getLayoutParams().height=getMeasuredHeight();
        } else if(style==STYLE.WRAP_CONTENTS)
        {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            getLayoutParams().height=getMeasuredHeight()+extraHeight;
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after every measure pass, whatever the style.
        if(events!=null) events.Measured();
    }
    @Override public int computeVerticalScrollOffset(){return super.computeVerticalScrollOffset();}

    public int getColumnsCount(){return getNumColumns();/*in theory <0 if unknown yet*/}
    public int getRowCount()
    {
        // Zero columns returns 0 rows, so there is never a division by zero.
        int cols=getColumnsCount();if(cols==0)return 0;

        ListAdapter adapter=getAdapter();
        // Counts adapter items when there is an adapter, and only falls back to the attached child
        // views without one.
        int children=(adapter==null)?getChildCount():adapter.getCount();
        if(children==0) return 0;

        // Rounds up the division: 7 items in 3 columns gives floor(2.33)=2 plus 1 for the
        // remainder, so 3 rows.
        return (int)Math.floor((float)children/cols)+((children%cols>0)?1:0);
    }

    @Override protected void onDetachedFromWindow(){super.onDetachedFromWindow(); if(keep_contents) return; else ForceDestroy();}

    @Override public boolean onTouchEvent(MotionEvent ev)
    {
        if(ev.getAction()==MotionEvent.ACTION_DOWN)
        {
            // When locked, the down event is rejected, so the grid never starts a gesture; other
            // actions still reach the default handling.
            return !lock_scroll&&super.onTouchEvent(ev);}
        else return super.onTouchEvent(ev);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When locked, the grid never intercepts touches, so its children still receive them.
        return !lock_scroll&&super.onInterceptTouchEvent(ev);}
    
}
