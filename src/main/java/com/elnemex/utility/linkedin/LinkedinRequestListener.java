/*
 * Carries a redirect URL from LinkedinWebViewClient to LinkedinAuthActivity.
 */
package com.elnemex.utility.linkedin;

interface LinkedinRequestListener {
    void onLinkedinRequest(String url);
}
