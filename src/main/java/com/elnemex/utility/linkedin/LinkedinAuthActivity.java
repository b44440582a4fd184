/*
 * Signs a member in through the LinkedIn OAuth 2 authorization-code flow shown in a WebView, and
 * returns the access token to the caller of this activity. onCreate reads clientId, redirectUri,
 * scope and clientSecret from the intent. onResume then loads the authorization page with a new
 * random state stored in csrf, and LinkedinWebViewClient hands any navigation to redirectUri to
 * onLinkedinRequest. That method checks the state and exchanges the code for a token with a Volley
 * GET. The activity finishes with RESULT_OK and an access_token extra, or with RESULT_CANCELED and
 * an error extra.
 */
package com.elnemex.utility.linkedin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class LinkedinAuthActivity extends AppCompatActivity implements LinkedinRequestListener {

    private WebView webView;
    private String csrf;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String redirectUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        LinkedinWebViewClient linkedinWebViewClient = new LinkedinWebViewClient();
        webView.setWebViewClient(linkedinWebViewClient);
        linkedinWebViewClient.setLinkedinRequestListener(this);
        setContentView(webView);

        // on extra data
        if (getIntent().hasExtra("clientId")
                && getIntent().hasExtra("redirectUri")
                && getIntent().hasExtra("scope")
                && getIntent().hasExtra("clientSecret")) {

            // All four extras are required. If any is missing the fields stay null,
            // createLinkedinUrl returns an empty string and onResume only shows a toast.
            clientId = getIntent().getStringExtra("clientId");
            redirectUri = getIntent().getStringExtra("redirectUri");
            // Without this call the WebView client keeps its own default redirect URI.
            linkedinWebViewClient.setLinkedinRedirectUri(redirectUri);
            scope = getIntent().getStringExtra("scope");
            clientSecret =  getIntent().getStringExtra("clientSecret");

        } else {
            Log.w("LinkedinAuthActivity", "clientId, clientSecret, redirectUri e scope mancanti.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // The URL, and with it csrf, is rebuilt on every resume. Returning to the activity
            // therefore reloads the page, and a redirect carrying an earlier state no longer
            // matches.
            String linkedinUrl = createLinkedinUrl();
            Log.d("url", linkedinUrl);
            if (!linkedinUrl.isEmpty()) {
                webView.loadUrl(linkedinUrl);
            } else {
                Toast.makeText(getApplicationContext(), "Linkedin url non valido.", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ogni usda crea comunque un nuovo token
    private String generateCsrf() {
        // The alphabet has 26 upper-case letters, 26 lower-case letters and 10 digits, 62
        // characters in all. Eight draws from SecureRandom give 62^8 possible values, about 2.2 ×
        // 10^14.
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        s += s.toLowerCase();
        s += "1234567890";
        int length = s.length();
        char key;
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int k = random.nextInt(length);
            key = s.charAt(k);
            stringBuilder.append(key);
        }
        return stringBuilder.toString();
    }

    private String generateScope(String scope) {
        try {
            // Scopes are given comma-separated and sent space-separated. URLEncoder turns spaces
            // into plus signs, so "a,b" becomes "a+b".
            scope = scope.replaceAll(",", " ");
            return URLEncoder.encode(scope, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * An empty return stands for a missing scope, clientId or redirectUri, and onResume tests for
     * it.
     */
    private String createLinkedinUrl() {
        // controllo scope
        if (scope == null || scope.isEmpty()) {
            return "";
        }
        // cotrollo clientId
        if (clientId == null || clientId.isEmpty()) {
            return "";
        }

        // cotrollo redirect uri
        if (redirectUri == null || redirectUri.isEmpty()) {
            return "";
        }
        /// ok altrimenti son null o vuoti!

        // il token!
        csrf = generateCsrf();

        // The state parameter carries csrf, and onLinkedinRequest rejects any redirect that does
        // not echo it back. clientId and redirectUri are appended without encoding.
        String url = "https://www.linkedin.com/oauth/v2/authorization";
        url += "?response_type=code";
        url += "&client_id=" + clientId;
        url += "&redirect_uri=" + redirectUri;
        url += "&state=" + csrf;
        url += "&scope=" + generateScope(scope);

        return url;
    }

    /**
     * The token request carries all of its parameters in the query string, and redirect_uri is the
     * same value sent on the authorization URL. An empty return means a code, clientId,
     * redirectUri or clientSecret is missing.
     */
    private String createAuthCodeLinkedinUrl(String code) {
        // controllo codice
        if (code == null || code.isEmpty()) {
            return "";
        }
        // cotrollo clientId
        if (clientId == null || clientId.isEmpty()) {
            return "";
        }

        // cotrollo redirect uri
        if (redirectUri == null || redirectUri.isEmpty()) {
            return "";
        }

        // cotrollo client secret
        if (clientSecret == null || clientSecret.isEmpty()) {
            return "";
        }

        String url = "https://www.linkedin.com/oauth/v2/accessToken";
        url += "?grant_type=authorization_code";
        url += "&code=" + code;
        url += "&redirect_uri=" + redirectUri;
        url += "&client_id=" + clientId;
        url += "&client_secret=" + clientSecret;

        return url;
    }

    /**
     * Called only after the state check in onLinkedinRequest; the reply arrives on
     * authCodeResponseListener or authCodeErrorListener.
     */
    private void createVolleyRequestForAccessToken(String authCode) {
        String url = createAuthCodeLinkedinUrl(authCode);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                authCodeResponseListener,
                authCodeErrorListener
        );

        RequestQueue requestQueue = CommonFunctions.getRequestQueue(getApplicationContext());
        requestQueue.add(stringRequest);
    }

    private Response.Listener<String> authCodeResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Gson fills LinkedinAuthModel by field name, so only the access_token key of the JSON
            // reply is kept.
            LinkedinAuthModel model = new Gson().fromJson(response, LinkedinAuthModel.class);
            onLinkedinLoginSuccess(model);
        }
    };
    private Response.ErrorListener authCodeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String msg = "Errore generico";
            if (error != null && error.networkResponse != null) {
                // When the server answered, its raw response body becomes the error text;
                // otherwise a fixed message is used.
                msg = new String(error.networkResponse.data);
            }
            onLinkedinLoginError(msg);
        }
    };

    /**
     * setResult must come before finish so the caller receives the token in its activity result
     * under the key access_token.
     */
    private void onLinkedinLoginSuccess(LinkedinAuthModel model) {
        Intent intent = new Intent();
        intent.putExtra("access_token", model.getAccessToken());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onLinkedinLoginError(String msg) {
        Intent intent = new Intent();
        intent.putExtra("error", msg);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onLinkedinRequest(String url) {
        Log.d("onLinkedinRequest (raw)", url);
        // The match is by substring. A redirect without "code=" (the user denied access, or
        // LinkedIn sent an error) ends the activity with its error.
        if (url.contains(redirectUri)) {
            // * il codice di autorizzazione *
            Uri uri = Uri.parse(url);
            if (url.contains("code=")) {
                String state = uri.getQueryParameter("state");
                // The state check runs before the code is read. A mismatch, or a missing csrf,
                // ends the activity with an error.
                if (csrf == null || !csrf.equals(state)) {
                    clearWebView();
                    onLinkedinLoginError("State non valido.");
                    return;
                }
                String authCode = uri.getQueryParameter("code");
                PLog.d("onLinkedinRequest (code): " + authCode);
                // non faccio caricare nulla alla webview
                clearWebView();
                createVolleyRequestForAccessToken(authCode);
            } else {
                // The error query parameter may be absent, in which case the error extra is null.
                onLinkedinLoginError(uri.getQueryParameter("error"));
            }
        }
    }

    /**
     * Replaces the page with a static notice so the WebView shows nothing from the redirect target
     * while the token request runs.
     */
    private void clearWebView() {
        webView.loadData("<div>Autenticazione in corso.. attendere.</div>", "text/html", "utf-8");
    }

    // dentro l'activity va
    class LinkedinAuthModel {
        /**
         * The field name must match the JSON key access_token because Gson maps it by name.
         * LinkedinSession also uses this class as the response type of sharePost.
         */
        private String access_token;

        public LinkedinAuthModel() { }
        public String getAccessToken() {
            return access_token;
        }
    }
}
