package com.galneno.controls.statics;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

public class WebRequest {

    /**
     * An empty answer for a web view request that is blocked: no content, so nothing loads.
     */
    public static final WebResourceResponse EMPTY_WEB_RESOURCE_RESPONSE =
            new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
}
