/*
 * Intercepts WebView navigation: any URL containing redirectUri is handed to the listener instead
 * of being loaded, and other URLs load normally.
 */
package com.elnemex.utility.linkedin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnemex.utility.PLog;

public class LinkedinWebViewClient extends WebViewClient {
    private LinkedinRequestListener linkedinRequestListener;

    /**
     * Used until setLinkedinRedirectUri replaces it.
     */
    private String redirectUri = "http://linkedin";

    public void setLinkedinRequestListener(LinkedinRequestListener linkedinRequestListener) {
        this.linkedinRequestListener = linkedinRequestListener;
    }

    public void setLinkedinRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains(redirectUri)) {
            PLog.d("linkedin redirect uri: " + redirectUri);
            if (linkedinRequestListener != null) {
                linkedinRequestListener.onLinkedinRequest(url);
            }
            // Returning true stops the WebView from loading the redirect itself.
            return true;
        }
        return false;
    }
}
