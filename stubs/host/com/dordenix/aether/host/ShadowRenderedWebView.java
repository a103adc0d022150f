/*
 * Host stand-in for the WebView's renderer, which Robolectric doesn't have: a page asked for is
 * reported loaded, as a renderer would once it had drawn it.
 */
package com.dordenix.aether.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
