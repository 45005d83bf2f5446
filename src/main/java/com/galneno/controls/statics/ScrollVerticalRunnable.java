package com.galneno.controls.statics;

import android.widget.ScrollView;

// Runnable that smoothly scrolls a scroll view vertically to a given position
class ScrollVerticalRunnable implements Runnable {
    final ScrollView viewScroll; final int y;

    ScrollVerticalRunnable(final ScrollView viewScroll, int y) { this.viewScroll = viewScroll; this.y = y; }

    @Override
    public void run() {
        try { viewScroll.smoothScrollTo(0, y); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
