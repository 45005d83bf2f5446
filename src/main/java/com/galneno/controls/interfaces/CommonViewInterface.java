package com.galneno.controls.interfaces;

/**
 * Implemented by the library's views so that Fragment.OnFinish can release what each view holds.
 */
public interface CommonViewInterface {

    /**
     * Drops the references the view holds (listeners, contents, context), so they can be
     * collected once the screen is gone.
     */
    void ForceDestroy();
}
