package com.galneno.controls.statics;

import android.widget.HorizontalScrollView;

// Runnable that smoothly scrolls a scroll view horizontally to a given position
class ScrollHorizontalRunnable implements Runnable {
    final HorizontalScrollView viewScroll; final int x;

    ScrollHorizontalRunnable(final HorizontalScrollView viewScroll, int x) { this.viewScroll = viewScroll; this.x = x; }

    @Override
    public void run() {
        try { viewScroll.smoothScrollTo(x, 0); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
