/*
 * Signs a user in to the app through LinkedIn inside a WebView, then either logs in or links the
 * account on the app's own server. onCreate shows the LinkedIn login page with MyWebViewClient.
 * Once a finished page carries a cookie containing li_at, linkedRefresh swaps in its own client,
 * loads the OAuth2 authorization page and, when the redirect to CALLBACK arrives, exchanges the
 * code for a token. The token listener calls loadMyInfoAndJoinAfterRefreshLinkedin, which copies
 * the profile into LinkedinClient's static fields and ends with tryJoin or tryLogin, as chosen by
 * join. The static mWebView, context and join fields are shared by the static and instance
 * methods, and onCreate fills the first two.
 */
package com.elnemex.linkedin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.pinevent.StartFragment;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedinActivity extends BaseActivity {

	/**
	 * Redirect address for the OAuth2 flow. The token request passes this constant, while the
	 * authorization URL in linkedRefresh repeats the same value literally; OAuth2 requires the two
	 * to match, so changing one means changing both. Any page load starting with it is treated as
	 * the redirect carrying either the code or an error.
	 */
	final static String CALLBACK = "http://linkedin";
	/**
	 * Set in onCreate and reused by the static linkedRefresh, so the authorization runs in the
	 * visible view. It is null when no instance has been created, and linkedRefresh then builds a
	 * temporary WebView instead.
	 */
	static WebView mWebView;
	/**
	 * The running activity, set in onCreate. Static methods and every response listener use it for
	 * logging, toasts, preferences and requests, so it always refers to the most recently created
	 * instance.
	 */
	static Activity context;
	/**
	 * Read when the access token arrives: true sends the profile to tryJoin to link the current
	 * session, and false, the default, sends it to tryLogin.
	 */
	public static boolean join = false;

	/**
	 * Cookies are accepted before the page loads so the LinkedIn session cookie set at sign-in can
	 * later be read by MyWebViewClient.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.linkedin_oauth_view);
		((AppCompatTextView) findViewById(R.id.oauth_title)).setText(getString(R.string.accesso_lk));
		PLog.d(getBaseContext(), "webview linkedin");
		CookieManager.getInstance().setAcceptCookie(true);
		mWebView = (WebView) findViewById(R.id.oauth_webview);
		String oauth = "https://www.linkedin.com/uas/login";
		mWebView.loadUrl(oauth);

		mWebView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * Prima transazione con linkedin.
	 * Serve per autenticarsi sul servizio di linkedin ed ottenere un token da utilizzare in futuro per le varie richieste
	 *
	 * @param responseListener
	 * @param errorListener
	 * @param context
	 */
	public static void linkedRefresh(final Response.Listener<String> responseListener, final Response.ErrorListener
	errorListener, final Context context) {
		// When mWebView exists, setting a new client on it replaces MyWebViewClient, so that
		// client's onPageFinished stops firing and cannot start this method again. The listeners
		// passed in receive the token-exchange response; they are not called with the page loads
		// themselves.
		PLog.d(context, "LINKEDIN linkedRefresh");
		// Se la webview dell'activity non esiste se ne usa una temporanea, senza salvarla
		WebView newWebView = mWebView;
		if (newWebView == null) newWebView = new WebView(context);
		CookieManager.getInstance().setAcceptCookie(true);

		final WebView webView = newWebView;

		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				PLog.d(context, "LINKEDIN onPageFinished Url: " + url);
				// The cookie string for the finished URL is split on semicolons, and a part
				// containing li_at is split on equals with its second piece kept: "a=1; li_at=XYZ"
				// yields XYZ. If several parts match, the last one wins. The value is saved to
				// preferences, and pages without it leave the stored value unchanged.
				String oauth_cookies = CookieManager.getInstance().getCookie(url);
				PLog.d(context, "Cookies present: " + (oauth_cookies != null));
				String oauth_cookie = null;
				if (oauth_cookies != null) {
					String[] cookies = oauth_cookies.split(";");
					for (String cookie : cookies) {
						if (cookie.contains("li_at")) {
							String[] nameAndValue = cookie.split("=");
							oauth_cookie = nameAndValue[1];
						}
					}
				}
				PLog.d(context, "CookieValue present: " + (oauth_cookie != null));
				if (oauth_cookie != null)
					PreferencesManager.saveSharePreferenceCookie(oauth_cookie, context);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				PLog.d(context, "LINKEDIN Url loading... " + url);
				super.shouldOverrideUrlLoading(view, url);
				// Only redirects to CALLBACK are handled. Such a URL containing "error" anywhere
				// just shows a toast and leaves the view visible. Otherwise the view is hidden and
				// the code query parameter is sent in a POST to the token endpoint with an empty
				// body map, because every parameter travels in the query string. A missing code is
				// concatenated as "null".
				if (url.startsWith(CALLBACK)) {
					if (url.contains("error")) {
						Toast.makeText(context, context.getString(R.string.no_accesso), Toast.LENGTH_LONG).show();
					} else {
						webView.setVisibility(View.GONE);

						Uri uri = Uri.parse(url);
						final String code = uri.getQueryParameter("code");
						PLog.d(context, "LINKEDIN Code present: " + (code != null));

						// Scambio del codice di autorizzazione con il token
						String accessTokenUrl = "https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code&code=" + code + "&redirect_uri=" + CALLBACK
								+ "&client_id=YOUR_LINKEDIN_CLIENT_ID&client_secret=YOUR_LINKEDIN_CLIENT_SECRET";
						HashMap<String, String> postParams = new HashMap<String, String>();
						LinkedinClient.postRequestLinkedin(context, accessTokenUrl, responseListener, errorListener, postParams);
					}
				}
				// Returning false lets the WebView keep loading every URL, including CALLBACK
				// itself, whose load failure onReceivedError then ignores.
				return false;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				PLog.d(context, ("LINKEDIN Error: " + errorCode + ", " + description));
				// Errors on the CALLBACK address stay silent because the code has already been
				// read from that URL; any other failing load shows a connection toast.
				if (!failingUrl.startsWith(CALLBACK))
					Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				PLog.d(context, ("onProgressChanged " + progress));
			}
		});
		final String oauth = "https://www.linkedin.com/uas/oauth2/authorization" + "?response_type=code&client_id=" +
				"YOUR_LINKEDIN_CLIENT_ID&scope=r_basicprofile%20w_share%20r_emailaddress&state=tislamo&redirect_uri=http://linkedin";
		webView.loadUrl(oauth);
		PLog.d(context, "start linkedin url: " + oauth);
	}

	@Override
	protected void onResume() {
		PLog.d(context, "onresume linkedin ");
		super.onResume();
	}

	/**
	 * Seconda transazione di linkedin.
	 * Servve per recuperare ulteriori dati e chiedere il join al nostro server.
	 *
	 * @param join True se si vuole fare il join sul nostro servizio
	 */
	public void loadMyInfoAndJoinAfterRefreshLinkedin(final boolean join) {

		// Fetches the profile, copies its fields into LinkedinClient's statics, then calls tryJoin
		// or tryLogin from the finally block. A missing or malformed positions list therefore
		// still continues the flow, with company and title left as they were. If the response is
		// not a JSON object, nothing further happens and the activity stays open. A network error
		// shows a toast and finishes the activity. The join parameter hides the static field of
		// the same name.
		refreshLinkedin(new Response.Listener<String>() {
			@Override
			public void onResponse(String responseString) {
				PLog.d(context, "LINKEDIN" + "loadMyInfoAndJoinAfterRefreshLinkedin - MyInfoResponse: " + responseString);

				JSONObject response = JSONParser.getObject(responseString);
				if (response != null) {
					LinkedinClient.idLk = JSONParser.getString(response, "id");

					JSONObject jsonObject;

					// The first entry of pictureUrls.values is taken as the picture; if any key on
					// that path is missing, picLk keeps its previous value.
					try {
						LinkedinClient.picLk = response.getJSONObject("pictureUrls").getJSONArray("values").getString(0);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					PLog.d(context, "\n \n picture: " + LinkedinClient.picLk);
					LinkedinClient.firstNameLk = JSONParser.getString(response, "firstName");
					LinkedinClient.lastNameLk = JSONParser.getString(response, "lastName");
					LinkedinClient.mailLk = JSONParser.getString(response, "emailAddress");
					LinkedinClient.linkedinResponse = responseString;
					LinkedinClient.publicUrlLk = JSONParser.getString(response, "publicProfileUrl");

					try {
						// Only the first position flagged isCurrent supplies company and title. A
						// position lacking isCurrent throws, which ends the loop early.
						JSONArray jsonArrayPosition = response.getJSONObject("positions").getJSONArray("values");
						for (int i = 0; i < jsonArrayPosition.length(); i++) {
							jsonObject = jsonArrayPosition.getJSONObject(i);
							if (jsonObject.getBoolean("isCurrent")) {
								LinkedinClient.companyNameLk = jsonObject.getJSONObject("company").getString("name");
								LinkedinClient.titleLk = jsonObject.getString("title");
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						if (join) tryJoin();
						else tryLogin();
					}


				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				PLog.sendException(new RuntimeException("Errore listener fetch info lk: " + error.toString() + " --- " + error
						.getMessage()));
				if (context != null) {
					Toast.makeText(context, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
					finish();
				}

			}

		}, context);

	}

	/**
	 * Ultima transazione di linkedin.
	 * Serve per notificare al nostro server la volonta' da parte dell'utente di fare il join con il proprio account
	 *
	 */
	private void tryJoin() {
		// Necessario identificare l'utente sul nostro server,
		// per poter collegare il proprio account ad un account di LinkedIn
		HashMap<String, String> postParams = new HashMap<String, String>();
		// The session id ties the request to the user who is already logged in. auth is an MD5
		// hash of the LinkedIn id joined with a fixed suffix, and tryLogin sends the same value.
		postParams.put("uid", PineventApplication.getInstance().getSession().getId());
		postParams.put("id_linkedin", LinkedinClient.idLk);
		postParams.put("token_linkedin", LinkedinClient.tokenLk);
		PLog.d(context, "linkedin url: " + LinkedinClient.publicUrlLk);
		postParams.put("lkurl", LinkedinClient.publicUrlLk);
		postParams.put("auth", Utils.md5(LinkedinClient.idLk + "AUTH_SALT_PLACEHOLDER"));

		Response.Listener responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String responseString) {
				PLog.d(context, "LINKEDIN" + "MyJoinResponse: " + responseString);
				JSONObject obj = JSONParser.getObject(responseString);
				if (obj != null) {
					// Any reply that parses as a JSON object closes the activity before its error
					// code is examined. Error 0 marks the session as linked and tints
					// LinkedinClient.profileButton when it is set; any other code shows a failure
					// toast. A reply that is not an object also finishes the activity.
					LinkedinActivity.this.finish();
					try {
						int errorCode = obj.getInt("error");
						if (errorCode == 0) {
							PineventApplication.getInstance().getSession().setIsLinkedin(true);
							Toast.makeText(context, context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();
							try {
								if (LinkedinClient.profileButton != null)
									LinkedinClient.profileButton.setBackgroundColor(getResources().getColor(R.color.social_colour));
							} catch (Exception e) {
								e.printStackTrace();
							}
							PLog.d(context, "faccio il refresh del token di linkedin");
						} else {
							Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else LinkedinActivity.this.finish();
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				PLog.sendException(new RuntimeException("Errore listener social join lk: " + error.toString() + " --- " + error
						.getMessage()));
				if (context != null) {
					Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
					LinkedinActivity.this.finish();
				}
			}
		};
		try {
			// The call itself may throw before any listener runs. The exception then goes to
			// logcat in debuggable builds and to Crashlytics otherwise, and the user sees a
			// connection toast while the activity stays open.
			CommonFunctions.getRequest("socialjoin.php", responseListener, errorListener, postParams, true, context);
		} catch (Exception e) {
			if (PLog.isDebuggable(context)) {
				e.printStackTrace();
			} else {
				Crashlytics.getInstance().core.logException(e);
			}
			Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Utilizza il servizio di linkedin.
	 *
	 * @param responseListener
	 * @param errorListener
	 */
	public static void refreshLinkedin(Response.Listener<String> responseListener, Response.ErrorListener errorListener, Context context) {
		// The selector asks LinkedIn for id, names, positions, email, original picture URLs,
		// skills and public profile URL. loadMyInfoAndJoinAfterRefreshLinkedin reads them back
		// under camelCase keys such as firstName and pictureUrls. Exceptions thrown while building
		// the request are reported and shown as a toast, and in that case neither listener is
		// called.
		try {
			LinkedinClient.get(
					"people/~:(id,first-name,last-name,positions,email-address,picture-urls::(original),skills,public-profile-url)",
					new HashMap<String, String>(), responseListener, errorListener, context);

		} catch (Exception e) {
			PLog.sendException(e);
			if (context != null)
				Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fase di login.
	 *
	 */
	private void tryLogin() {
		// The login request carries the LinkedIn id and token, the email, the stored push
		// registration id, a device id, the same hashed auth as tryJoin, an MD5 of the saved code
		// joined with a fixed suffix, and the app's version code. If the package lookup fails,
		// versione is simply left out.
		String regId = PreferencesManager.getSharePreferenceRegId(context);
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("id_linkedin", LinkedinClient.idLk);
		postParams.put("token_linkedin", LinkedinClient.tokenLk);
		postParams.put("email", LinkedinClient.mailLk);
		postParams.put("pushtoken", regId);
		postParams.put("udid", PineventApplication.getInstance().getDeviceId_2());
		postParams.put("auth", Utils.md5(LinkedinClient.idLk + "AUTH_SALT_PLACEHOLDER"));
		postParams.put("code", Utils.md5(PreferencesManager.getSharePreferenceCode(context) + "pinevent"));
		try {
			postParams.put("versione", "" + context.getPackageManager().getPackageInfo(context.getPackageName
					(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Response.Listener responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String responseString) {
				PLog.d(context, "LINKEDIN" + "responseListener: MyLoginResponse: " + responseString);

				JSONObject obj = JSONParser.getObject(responseString);
				if (obj != null) {
					try {
						// Error 0 applies the shared login handling and returns RESULT_OK with
						// extra ok=1. Error -1 copies the LinkedIn profile into the session and
						// moves to registration. Error -5, only when a code is mandatory, asks for
						// a code and retries. Any other value shows a toast and leaves the
						// activity open.
						int errorCode = obj.getInt("error");
						// controllo utente autenticato
						if (errorCode == 0) {
							CommonFunctions.responseLoginCommonLine(obj, context);
							Intent in = new Intent();
							in.putExtra("ok", 1);
							setResult(Activity.RESULT_OK, in);
							finish();
						} else if (errorCode == -1) {

							PineventApplication.getInstance().getSession().setIsLinkedin(true);
							PineventApplication.getInstance().getSession().setFirstName(LinkedinClient.firstNameLk);
							PineventApplication.getInstance().getSession().setLastName(LinkedinClient.lastNameLk);
							PineventApplication.getInstance().getSession().setCompanyName(LinkedinClient.companyNameLk);
							PineventApplication.getInstance().getSession().setTitle(LinkedinClient.titleLk);
							PineventApplication.getInstance().getSession().setMail(LinkedinClient.mailLk);
							PineventApplication.getInstance().getSession().setPic(LinkedinClient.picLk);

							PLog.d(context, "LinkedinActivity register");
							// With simplified registration the LinkedIn email is used directly.
							// When LinkedIn gave no email, a synthetic address is formed by
							// appending a fixed domain to the LinkedIn id. Otherwise
							// RegisterActivity opens with request code 6, which onActivityResult
							// handles.
							if (PineventApplication.getInstance().isRegistrationMoreSimply()) {
								if (LinkedinClient.mailLk != null && !LinkedinClient.mailLk.equals(""))
									CommonFunctionsEvent.tryRegisterBefore(context, LinkedinClient.mailLk,
											LinkedinClient.firstNameLk, LinkedinClient.lastNameLk, LinkedinClient.companyNameLk,
											LinkedinClient.titleLk);
								else
									CommonFunctionsEvent.tryRegisterBefore(context, LinkedinClient.idLk + "@mail.example",
											LinkedinClient.firstNameLk, LinkedinClient.lastNameLk, LinkedinClient.companyNameLk,
											LinkedinClient.titleLk);
							} else {
								Intent inReg = new Intent(context, RegisterActivity.class);
								LinkedinActivity.this.startActivityForResult(inReg, 6);
							}
						} else if (errorCode == -5 && PineventApplication.getInstance().isMandatoryCode()) {

							// Se il controllo pin è attivo se l'utente non è censito
							// l'utene dovrà digitare il pin.
							new PopupInsertCode(context, 0, R.string.access_code_hint) {
								// The entered code is saved before tryLogin runs again, so the
								// retry recomputes the hashed code parameter from it. A code that
								// is still rejected can return -5 and prompt the user once more.
								@Override
								public void onTextEntered(String txt) {
									PLog.d("reply " + txt);
									PreferencesManager.saveSharePreferenceCode(txt, context);
									tryLogin();
								}
							}.show();

						} else {
							Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LinkedinActivity.this.finish();
					}
				} else LinkedinActivity.this.finish();

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				PLog.sendException(new RuntimeException("Errore listener login lk: " + error.toString() + " --- " + error
						.getMessage()));
				if (context != null) {
					Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
					LinkedinActivity.this.finish();
				}
			}
		};
		try {
			CommonFunctions.getRequest("login.php", responseListener, errorListener, postParams, true, context);
		} catch (Exception e) {
			if (PLog.isDebuggable(context)) {
				e.printStackTrace();
			} else {
				Crashlytics.getInstance().core.logException(e);
			}
			Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request 6 is the RegisterActivity started by tryLogin, and it closes this activity only on
	 * success. Request 1 receives registration data as extras and hands them to
	 * StartFragment.tryRegister before finishing, with missing boolean extras defaulting to false.
	 * A cancelled result for either code leaves the activity open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PLog.d(this, "onActivityResult di linkedin activity");
		switch (requestCode) {
			case 6:
				if (resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					String firstname = data.getStringExtra("firstName");
					String lastname = data.getStringExtra("lastName");
					String companyName = data.getStringExtra("companyName");
					String title = data.getStringExtra("title");
					String mail = data.getStringExtra("mail");
					String pwd = data.getStringExtra("pwd");
					String code = data.getStringExtra("code");
					boolean authFlag = data.getBooleanExtra("authFlag", false);
					boolean geoFlag = data.getBooleanExtra("geoFlag", false);
					boolean profileFlag = data.getBooleanExtra("profileFlag", false);
					boolean marketingFlag = data.getBooleanExtra("marketingFlag", false);
					boolean thirdMarketingFlag = data.getBooleanExtra("thirdMarketingFlag", false);

					StartFragment.tryRegister(
							firstname,
							lastname,
							companyName,
							title,
							mail,
							pwd,
							code,
							authFlag,
							geoFlag,
							profileFlag,
							marketingFlag,
							thirdMarketingFlag);
					finish();
				}
		}
	}

	/**
	 * Client for the login page shown by onCreate. Password-reset and sign-up pages are opened in
	 * an external app through ACTION_VIEW, and returning true keeps them out of the WebView; every
	 * other URL loads in place.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			PLog.d(getBaseContext(), "url shouldOverrideUrlLoading: " + url);
			if (url.equals("https://www.linkedin.com/uas/request-password-reset?session_redirect=") || url.startsWith
					("https://www.linkedin.com/reg/join")) {
				Context context = view.getContext();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				PLog.d(getBaseContext(), "password dimenticata override url");
				return true;
			}
			return false;
		}

		public void onPageFinished(WebView view, String url) {
			PLog.d(getBaseContext(), "url onPageFinished: " + url);
			super.onPageFinished(view, url);

			// Runs the same cookie scan as linkedRefresh, and the authorization flow starts only
			// when the cookie is found. The token response stores access_token in
			// LinkedinClient.tokenLk and moves on to the profile fetch. A reply lacking
			// access_token or expires_in, or a network error, finishes the activity.
			String oauth_cookies = CookieManager.getInstance().getCookie(url);
			PLog.d(getBaseContext(), "Cookies present: " + (oauth_cookies != null));
			String oauth_cookie = null;
			if (oauth_cookies != null) {
				String[] cookies = oauth_cookies.split(";");
				for (String cookie : cookies) {
					if (cookie.contains("li_at")) {
						String[] nameAndValue = cookie.split("=");
						oauth_cookie = nameAndValue[1];
					}
				}
			}
			PLog.d(getBaseContext(), "CookieValue present: " + (oauth_cookie != null));
			Response.Listener responseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String responseString) {
					PLog.d(LinkedinActivity.this, "LINKEDIN" + "OauthResponse received");
					try {
						JSONObject reader = new JSONObject(responseString);
						LinkedinClient.tokenLk = reader.getString("access_token");
						String expires = reader.getString("expires_in");
						PLog.d(LinkedinActivity.this, "\n\nLINKEDIN Token received, expires_in: " + expires);
						loadMyInfoAndJoinAfterRefreshLinkedin(join);
					} catch (JSONException e1) {
						e1.printStackTrace();
						LinkedinActivity.this.finish();
					}

				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (getBaseContext() != null) {
						PLog.d("LINKEDIN" + "Error: " + error.toString() + " --- " + error.getMessage());
						Toast.makeText(getBaseContext(), getString(R.string.errore_connessione),
								Toast.LENGTH_LONG).show();
						LinkedinActivity.this.finish();
					}
				}
			};
			if (oauth_cookie != null)
				linkedRefresh(responseListener, errorListener, context);
		}
	}
}
