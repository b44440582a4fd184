/*
 * Keeps the LinkedIn user's profile and access token in static fields that every method here reads
 * or writes. get adds the output format and the current token to the caller's parameters, prefixes
 * the API base URL and passes the call to CommonFunctions.getRequest. joinAccount raises the join
 * flag on LinkedinActivity and starts it, keeping the profile button. tryShareEvent sends session
 * and event data with the token to the app's share.php and turns the JSON status into a toast or a
 * join prompt. postRequestLinkedin queues a form POST whose headers get an li_at entry from the
 * stored cookie through addSessionCookie.
 */
package com.elnemex.linkedin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedinClient {
	public LinkedinClient() {}

	private static final String BASE_URL = "https://api.linkedin.com/v1/";
	/**
	 * Profile fields of the LinkedIn user, shared across the app as static state; each starts as
	 * an empty string rather than null.
	 */
	public static String firstNameLk = "";
	public static String lastNameLk = "";
	public static String publicUrlLk = "";
	public static String titleLk = "";
	public static String idLk = "";
	public static String mailLk = "";
	public static String companyNameLk = "";
	/**
	 * Access token read by get and tryShareEvent at the moment each request is built; while it is
	 * still empty, those requests carry an empty token value.
	 */
	public static String tokenLk = "";
	public static String picLk = "";
	public static String linkedinResponse;
	/**
	 * Holds the button passed to joinAccount; being static, it stays referenced after that call
	 * returns.
	 */
	static ImageButton profileButton;

	public static void get(final String url, HashMap<String, String> params, final Response.Listener<String> responseListener, Response.ErrorListener errorListener, final Context context) throws Exception {
		params.put("format", "json");
		params.put("oauth2_access_token", tokenLk);
		CommonFunctions.getRequest(getAbsoluteUrl(url), responseListener, errorListener, params, false, context);
	}


	private static String getAbsoluteUrl(final String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	/**
	 * The static join flag is set before startActivity, so it is already in place when the
	 * activity starts; the context must be able to start an activity.
	 */
	public static void joinAccount(ImageButton b, Context c) {
		LinkedinActivity.join = true;
		LinkedinClient.profileButton = b;
		Intent loginInt = new Intent(c, LinkedinActivity.class);
		c.startActivity(loginInt);
	}

	public static void tryShareEvent(final Event e, final Activity context, String messaggio) {
		ProgressDialog load = null;
		// If the dialog cannot be shown, the failure is only reported and the share still goes
		// ahead with a null dialog; both listeners check for null before dismissing.
		try {
			load = ProgressDialog.show(context, null, context.getString(R.string.pubblicando));
		}
		catch (Exception e1) {
			PLog.sendException(e1);
		}
		// Form fields for share.php: the session user's id and full name, the event name, image
		// and "date - place" text, the message, checked sent as "1" or "0", the stored app token
		// and the LinkedIn token.
		HashMap<String, String> par = new HashMap<String, String>();
		par.put("uid", PineventApplication.getInstance().getSession().getId());
		par.put("name", PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName());
		par.put("event_name", e.name);
		par.put("msg", messaggio);
		par.put("image_url", e.img);
		par.put("event_desc", e.getBoxDateAB() + " - " + e.place);
		par.put("checked", (e.checked) ? "1" : "0");
		par.put("token", PreferencesManager.getSharePreferenceToken(context));
		par.put("lkauth", tokenLk);
		// Only whether a token is present gets logged, never its value.
		PLog.d(context, "LINKEDINTOKEN: " + ((tokenLk != null && tokenLk.length() > 0) ? "present" : "missing"));

		final ProgressDialog pd = load;
		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (pd != null)
				    pd.dismiss();
				PLog.d("LINKEDIN - MyPostResponse: " + response);
				JSONObject o = JSONParser.getObject(response);
				// A response that does not parse into a JSON object dismisses the dialog but shows
				// no toast.
				if (o != null) {
					// status starts at 0, which the branch below treats as success, so a response
					// with no "status" key or a non-integer one still shows the shared toast and
					// sends the analytics event.
					int status = 0;
					try {
						status = o.getInt("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (status == 0) {
						Toast.makeText(context, context.getString(R.string.condiviso), Toast.LENGTH_SHORT).show();
						CommonFunctions.analyticsSendEvent("Evento", "Condiviso via linkedin", e.name, context);
					}
					else if (status == 401) {
						// Status 401 opens the LinkedIn join prompt instead of showing the error
						// toast.
						CommonFunctions.invitoAJoinSuLinkedin(context, context.getString(R.string.operation_no_login), null);
					}
					else {
						Toast.makeText(context, context.getString(R.string.errore_condivisione), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				if (pd != null)
					pd.dismiss();
				PLog.sendException(new RuntimeException("Errore listener share lk: " + error.toString() + " --- " + error.getMessage()));
				Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
			}
		};
		try {
			// "share.php" is passed without BASE_URL, unlike in get, and the boolean argument is
			// true here where get passes false.
			CommonFunctions.getRequest("share.php", listener, errorListener, par, true,context);
		} catch (Exception e1) {
			// Covers exceptions thrown while the request is being built: debuggable builds print
			// the stack trace, other builds send it to Crashlytics, and both show the connection
			// error toast.
			if (PLog.isDebuggable(context))
				e1.printStackTrace();
			else
				Crashlytics.getInstance().core.logException(e1);
			Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Leaves the headers untouched when the stored cookie is null or empty. Otherwise it builds a
	 * new li_at value from the stored cookie and, when li_at already exists, appends "; " and the
	 * old value, so nothing earlier is lost.
	 */
	public static final void addSessionCookie(Map<String, String> headers, Context context) {
		String cookie = PreferencesManager.getSharePreferenceCookie(context);
		if (cookie != null && cookie.length() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(cookie);
			builder.append("="); builder.append(cookie);
			if (headers.containsKey("li_at")) {
				builder.append(";");
			    builder.append(" ");
			    builder.append(headers.get("li_at"));
			}
			headers.put("li_at", builder.toString());
		}
	}

	/**
	 * Queues on the app's one RequestQueue. The params map is sent as the POST form body.
	 */
	public static void postRequestLinkedin(Context context, String absoluteUrl, Response.Listener<String> listener, Response.ErrorListener errorListener, final HashMap<String, String> params) {
		PLog.d(context, "Url chiamato: " + absoluteUrl);
		PLog.d(context, "Metodo post di PInEventClient, absolute url: " + absoluteUrl + ",  parametri in post: " + params.toString());
		RequestQueue queue = CommonFunctions.getRequestQueue(context);
		// Anonymous StringRequest that overrides caching, body and headers; context and params are
		// taken from the enclosing call.
		StringRequest r = new StringRequest(Request.Method.POST, absoluteUrl, listener, errorListener) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Responses over 10000 bytes are marked not to be cached before the usual parsing
				// runs.
				if(response.data.length>10000) {
					setShouldCache(false);
				}
				return super.parseNetworkResponse(response);
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes the returned map as the POST body; this is the same map the
				// caller passed in, so entries added before dispatch are sent too.
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();

				// Volley's default getHeaders gives an empty immutable map; a new HashMap takes
				// its place so addSessionCookie can put into it.
				if (headers == null
						|| headers.equals(Collections.emptyMap())) {
					headers = new HashMap<String, String>();
				}
				addSessionCookie(headers, context);
				return headers;
			}
		};
		queue.add(r);
	}
}
