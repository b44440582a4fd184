/*
 * Static helpers shared across the app's screens. Most of the code builds Volley requests to the
 * app server: endpoint wrappers fill a parameter map with the uid and token saved at login and
 * pass it to getRequest or postRequest, which add os, api and language, build the query string and
 * queue the request on one lazily created RequestQueue. responseLoginCommonLine writes the login
 * reply into the application session and into static social-client fields, and later calls read
 * those values. Storage and camera permission flows check, explain through BlockAlert dialogs and
 * then request; other helpers cover analytics, shake animations, blurring and event ordering.
 */
package com.elnemex.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinActivity;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.animation.ShakeAnimator;
import com.elnemex.utility.animation.YoYo;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunctions {
    /**
     * These four codes choose the action string that sendProfileVisit puts in its query: 0 gives
     * visit_fb, 1 visit_lk, 2 visit_tw and 3 msg_send.
     */
    public final static int PROFILE_VISIT_FB = 0;
    public final static int PROFILE_VISIT_LK = 1;
    public final static int PROFILE_VISIT_TW = 2;
    public final static int MSG_SEND = 3;
    /**
     * Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
     * multiplier. The first attempt waits 60 s, and the one retry waits 60000 + 60000 × 1.0 =
     * 120000 ms, so a request can run for up to two attempts.
     */
    public static RetryPolicy mRetryPolicy = new DefaultRetryPolicy(60000, 1, 1.0f); // 1 minuto di attesa, 1 tentativo

    /** The one queue of the app's requests, made from the application context on first use. */
    private static RequestQueue requestQueue;

    /**
     * The method is synchronized so that two threads calling at the same moment cannot each build
     * their own queue. The application context is used because the queue lives as long as the
     * process and must not hold on to an Activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline. A network that is still connecting already counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static void toastForCheckInternetConnection(Context context) {
        // The toast text depends on the cause: with no connection it shows the connection error,
        // and otherwise the failure is reported as a generic operation error.
        if (!CommonFunctions.isOnline(context)) {
            Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.errore_operazione, Toast.LENGTH_SHORT).show();
        }
    }

    public static Long getTimestamp() {
        Calendar cal = Calendar.getInstance();
        // The result is seconds since the epoch. Integer division drops the milliseconds, so
        // 1234567 ms becomes 1234. The default time zone of the Calendar does not change the
        // instant.
        Long timestamp = Long.valueOf(cal.getTimeInMillis() / 1000L);
        return timestamp;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only success of this lookup counts as installed. NameNotFoundException is the only
            // exception treated as "not installed"; any other exception propagates to the caller.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void buttonTwitterLoginAndJoin(TwitterLoginButton button, Callback<TwitterSession> callback) {
        PLog.d("buttonTwitterLoginAndJoin");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The caller's callback receives the session or the failure from the login that this
        // button starts.
        button.setCallback(callback);
    }


    /**
     * Plays two 1200 ms shakes back to back, about 2.4 s in total. The second shake starts from
     * the first one's onAnimationEnd, so the two never overlap. Each play creates a new
     * ShakeAnimator by reflection. If that fails, the stack trace is printed and the chain stops
     * at that step.
     */
    public static void shakeOneTime(final View v, final Context context) {
        try {
            YoYo.with(ShakeAnimator.class.newInstance())
                    .duration(1200)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {

                                YoYo.with(ShakeAnimator.class.newInstance())
                                        .duration(1200)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                            }
                                        })
                                        .playOn(v);

                            } catch (java.lang.InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .playOn(v);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chains four 1200 ms shakes. Each one starts from the previous one's onAnimationEnd, so the
     * view shakes for about 4.8 s. As in shakeOneTime, a failure to instantiate at any level
     * prints its trace and ends the chain there.
     */
    public static void shakeThreeTime(final View v, final Context context) {
        try {
            YoYo.with(ShakeAnimator.class.newInstance())
                    .duration(1200)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {

                                YoYo.with(ShakeAnimator.class.newInstance())
                                        .duration(1200)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                try {

                                                    YoYo.with(ShakeAnimator.class.newInstance())
                                                            .duration(1200)
                                                            .interpolate(new AccelerateDecelerateInterpolator())
                                                            .withListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    super.onAnimationEnd(animation);
                                                                    try {

                                                                        YoYo.with(ShakeAnimator.class.newInstance())
                                                                                .duration(1200)
                                                                                .interpolate(new AccelerateDecelerateInterpolator())
                                                                                .withListener(new AnimatorListenerAdapter() {
                                                                                    @Override
                                                                                    public void onAnimationEnd(Animator animation) {
                                                                                        super.onAnimationEnd(animation);

                                                                                    }
                                                                                })
                                                                                .playOn(v);

                                                                    } catch (java.lang.InstantiationException e) {
                                                                        e.printStackTrace();
                                                                    } catch (IllegalAccessException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            })
                                                            .playOn(v);

                                                } catch (java.lang.InstantiationException e) {
                                                    e.printStackTrace();
                                                } catch (IllegalAccessException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .playOn(v);

                            } catch (java.lang.InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .playOn(v);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * A screen is logged as a VIEW_ITEM event, with item category "screen" and the screen name as
     * the item name.
     */
    public static void analyticsSendScreen(String screenName, final Context context) {
        FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * The event name is the itemCategory argument rather than a Firebase constant. productCategory
     * goes under the LOCATION key, and only when it is not null. Both numbers fall back to -1 when
     * they don't parse.
     */
    public static void firebaseAnalyticsSendEvent(String productId, String productName, String productCategory, String itemCategory, Context context) {
        FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
        PLog.d(context, "Analytics - " + productId + productName + itemCategory);
        Bundle params = new Bundle();
        int int_productId = -1;
        try {
            // Integer parsing throws NumberFormatException for null and for non-numeric text. So
            // "42" is sent as 42, while "abc" or null keep the default of -1.
            int_productId = new Integer(productId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.putInt(FirebaseAnalytics.Param.ITEM_ID, int_productId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, productName);
        if (productCategory != null) {
            int int_productCategory = -1;
            try {
                int_productCategory = new Integer(productCategory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.putInt(FirebaseAnalytics.Param.LOCATION, int_productCategory);
        }
        // Firebase takes the event name as given here, so callers decide the name through
        // itemCategory.
        mFirebaseAnalytics.logEvent(itemCategory, params);
    }

    /**
     * Joins the three strings with no separator for the debug log. No Firebase event is built in
     * this method.
     */
    public static void analyticsSendEvent(String fromWhere, String clickedElement, String label, Context context) {
        PineventApplication.getInstance().getDefaultTracker();
        PLog.d(context, "Analytics - " + fromWhere + clickedElement + label);
    }

    public static void invitoAJoinSuLinkedin(final Context context, String msg, final ImageButton loginLinkedinButton) {

        // A two-choice dialog. Item 0 starts the LinkedIn join with the given button. Item 1 has
        // no branch in the listener, so selecting it triggers nothing here.
        BlockAlert alert = new BlockAlert(context);
        alert.setHeaderTitle(context.getString(R.string.linkedin_login));
        alert.setHeaderMessage(msg);
        alert.add(0, context.getString(R.string.ok), 0);
        alert.add(1, context.getString(R.string.no_grazie), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    LinkedinClient.joinAccount(loginLinkedinButton, context);
                }
            }
        });
        alert.show();
    }

    public static void deviLoggartiSuLinkedin(final Context context, final ImageButton loginLinkedinButton) {

        // The override reports touches outside the dialog as intercepted; BlockAlert decides what
        // follows. There is a single OK choice, which starts the LinkedIn join.
        // refreshTokenLinkedinToUpdateSkill calls this with a null button.
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)
                    return true;
                else
                    return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.attenzione));
        alert.setHeaderMessage(context.getString(R.string.loggati_linkedin));
        alert.add(0, context.getString(R.string.ok), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    LinkedinClient.joinAccount(loginLinkedinButton, context);
                }
            }
        });
        alert.show();
    }

    /**
     * Marks push notification num as read with a GET to read_push.php, sending uid, push_id and
     * token. A session must exist, because its id is read without a check. Network failures go to
     * PLog.sendException. Only an exception thrown while the request is being built shows the
     * connection toast.
     */
    public static void readNotification(final int num, Response.Listener<String> listener, final Activity activity) {
        PLog.d("Segno una notifica come letta");
        final HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("uid", PineventApplication.getInstance().getSession().getId());
        // Concatenating with the empty string turns the int into its decimal text, so 17 becomes
        // "17".
        urlParams.put("push_id", "" + num);
        urlParams.put("token", PreferencesManager.getSharePreferenceToken(activity));

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("read_push.php", listener, errorListener, urlParams, true, activity);
        } catch (Exception e) {
            // Debuggable builds print the stack trace and other builds report to Crashlytics. In
            // both cases the user then sees the connection toast.
            if (PLog.isDebuggable(activity)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records an action on profile cid with a GET to analyticsV2.php. The call expects a session
     * with an id. A what value outside the four constants sends no action parameter at all. The
     * server reply is only logged.
     */
    public static void sendProfileVisit(final int what, final String cid, final Activity activity) {
        if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getId() != null) {
            // compareTo returns 0 only for identical strings. So a session id of "15" with cid
            // "15" returns early, while "15" with "015" still sends.
            if (PineventApplication.getInstance().getSession().getId().compareTo(cid) == 0)
                return; // non invio il visit su me stesso
        }
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("uid", PineventApplication.getInstance().getSession().getId());
        urlParams.put("cid", cid);
        if (what == PROFILE_VISIT_FB) {
            urlParams.put("action", "visit_fb");
        }
        if (what == PROFILE_VISIT_LK) {
            urlParams.put("action", "visit_lk");
        }
        if (what == PROFILE_VISIT_TW) {
            urlParams.put("action", "visit_tw");
        }
        if (what == MSG_SEND) {
            urlParams.put("action", "msg_send");
        }
        urlParams.put("token", PreferencesManager.getSharePreferenceToken(activity));
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                PLog.d(activity, "RISP: " + response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener print error: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("analyticsV2.php", listener, errorListener, urlParams, true, activity);
        } catch (Exception e) {
            if (PLog.isDebuggable(activity)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a LinkedIn token to update_linkedin.php as a POST. uid, api and versione go in the
     * query string, and token and token_lk go in the form body. If the version lookup fails,
     * versione is simply left out. Replies and errors are only logged.
     */
    public static void tryLinkedinRefresh(String tokenLk, final Context context) {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("uid", PreferencesManager.getSharePreferenceUid(context));
        // postRequest puts api again with the same value, so this key is just overwritten.
        urlParams.put("api", "" + Constants.api);
        try {
            urlParams.put("versione", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("token", PreferencesManager.getSharePreferenceToken(context));
        paramMap.put("token_lk", tokenLk);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "Response: " + response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("Error: " + error.toString() + " --- " + error.getMessage());
            }
        };
        // postRequest always joins the name to BASE_URL, so only the script name is passed here.
        CommonFunctions.postRequest("update_linkedin.php", listener, errorListener, paramMap, urlParams, context);
    }


    /**
     * The path depends on whether a cookie is stored. With a cookie, it first asks linkedRefresh
     * for a new token, stores access_token in LinkedinClient.tokenLk, and then fetches the
     * profile. Without one, it fetches the profile with the current token and shows the login
     * prompt on failure. The object returned by JSONParser.getObject is not kept here.
     */
    public static void refreshTokenLinkedinToUpdateSkill(final Context context) {
        PLog.d(context, "faccio il refresh del token di linkedin");
        String cookie = PreferencesManager.getSharePreferenceCookie(context);
        if (cookie != null) {
            LinkedinActivity.linkedRefresh(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "LINKEDIN OauthResponse: " + response);
                    try {
                        JSONObject jobject = new JSONObject(response);
                        // A reply without access_token throws JSONException here, so the profile
                        // fetch is skipped and only the trace is printed. tokenLk is set before
                        // expires_in is read, so a reply that lacks only expires_in still updates
                        // the token but skips the fetch.
                        LinkedinClient.tokenLk = jobject.getString("access_token");
                        String expire_in = jobject.getString("expires_in");
                        PLog.d(context, "\n\nLINKEDIN Token ricevuto, expires_in: " + expire_in);
                        LinkedinActivity.refreshLinkedin(new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                PLog.d(context, "LINKEDINMyInfoResponse: " + response);
                                JSONParser.getObject(response);
                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                PLog.d("LINKEDINError: " + error.toString() + " --- " + error.getMessage());
                            }
                        }, context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PLog.d("LINKEDIN Error: " + error.toString() + " --- " + error.getMessage());
                }
            }, context);
        } else {
            PLog.d(context, "provo a usare il token attuale per prendere le skill");
            // Uses whatever token LinkedinClient already holds, such as the one set by
            // responseLoginCommonLine.
            LinkedinActivity.refreshLinkedin(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "LINKEDINMyInfoResponse: " + response);
                    JSONParser.getObject(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PLog.d("LINKEDINError: " + error.toString() + " --- " + error.getMessage());
                    // The null button is passed on to LinkedinClient.joinAccount if the user taps
                    // OK.
                    CommonFunctions.deviLoggartiSuLinkedin(context, null);
                }
            }, context);
        }
    }

    /**
     * Asks push.php for unread notifications and messages, sending uid, token and the device id;
     * the reply goes to the caller's listener. If the application or the session is missing, no
     * request is made and the listener is never called.
     */
    public static void getUnread(final Activity activity, Response.Listener<String> listener) {
        PLog.d("Check centro notifiche e messaggi");
        if (PineventApplication.getInstance() == null || PineventApplication.getInstance().getSession() == null)
            return;
        final HashMap<String, String> urlParams = new HashMap<String, String>();
        // "" + id turns a null id into the text "null", so the pair is kept rather than dropped by
        // getRequest.
        urlParams.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        urlParams.put("token", PreferencesManager.getSharePreferenceToken(activity));
        urlParams.put("udid", PineventApplication.getInstance().getDeviceId_2());
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener print error: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("push.php", listener, errorListener, urlParams, true, activity);
        } catch (Exception e) {
            if (PLog.isDebuggable(activity)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like a comparator: the result is negative when e1 sorts first. Each event gets a
     * reference date. An event that has not started yet uses its start date. An event that has
     * already started uses its end date when Utils.getDiffDays from start to end exceeds 5, and
     * uses today otherwise, so a short running event sorts as if it were happening now.
     */
    public static int confrontaDate(Event e1, Event e2) {

        // The same today instance can become the reference for both events, so two short running
        // events compare as exactly equal and go to the tie rules.
        Calendar today = Utils.getDateOfToday();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(e1.dataObject);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(e2.dataObject);
        // An event without an end date counts as ending when it starts.
        Calendar calE1 = Calendar.getInstance();
        calE1.setTime(e1.dataObjectEnd != null ? e1.dataObjectEnd : e1.dataObject);
        Calendar calE2 = Calendar.getInstance();
        calE2.setTime(e2.dataObjectEnd != null ? e2.dataObjectEnd : e2.dataObject);


        // ---- preparo la data da usare per il confronto
        Calendar reference1 = cal1;
        if (cal1.before(today)) {
            // ---- se è un evento già iniziato che dura più di 5 giorni uso la data di fine, altrimenti la data di oggi
            int diffDays = Utils.getDiffDays(cal1, calE1); // per 5 giorni
            // Example: e1 started 10 days ago and ends in 3 days, a difference of 13, so its
            // reference is the end date. e2 started 2 days ago and ends tomorrow, so its reference
            // is today. Today is before e1's end, so the result is 1 and e2 sorts first.
            if (diffDays > 5) {
                reference1 = calE1;
            } else {
                reference1 = today;
            }
        }

        // ---- preparo la data da usare per il confronto
        Calendar reference2 = cal2;
        // e2 gets the same rule, so both events are placed on the same scale before they are
        // compared.
        if (cal2.before(today)) {
            int diffDays = Utils.getDiffDays(cal2, calE2); // per 5 giorni
            if (diffDays > 5) {
                reference2 = calE2;
            } else {
                reference2 = today;
            }
        }

        // Calendar.compareTo compares exact milliseconds. A tie here mostly happens when both
        // events fall back to the same today instance, or when both have the same instant. Ties
        // are decided by the earlier end date first. If the end dates are also equal, the later
        // start comes first, so the signs of that comparison are deliberately reversed.
        if (reference1.compareTo(reference2) == 0) {
            // le date di confronto coincidono:
            // guardo le date di fine e poi quelle di inizio
            if (calE1.before(calE2)) {
                // An earlier end wins the tie, so the event about to finish is listed first.
                return -1;
            } else if (calE1.after(calE2)) {
                return 1;
            } else {
                // Example: e1 started 3 days ago and e2 1 day ago, both ending today. Both
                // references become today and the ends are equal. e1 starts earlier, so the result
                // is 1 and e2 sorts first.
                if (e1.dataObject.before(e2.dataObject)) {
                    return 1;
                } else if (e1.dataObject.after(e2.dataObject)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } else {
            // gli eventi sono in giorni diversi
            // se l'evento 1 è prima dell'evento 2 ritorno un numero negativo
            // se l'evento 1 è dopo l'evento 2 ritorno un numero positivo
            // altrimenti 0
            return reference1.before(reference2) ? -1 : reference1.after(reference2) ? 1 : 0;
        }
    }

    /**
     * Builds a GET URL from urlParams and queues it on the app's RequestQueue. A null map is replaced
     * with a new one. Otherwise the caller's map is modified in place with os, api, language and
     * versione. Only values are URL-encoded as UTF-8; keys go in raw. Pairs with null values are
     * dropped. The pair order follows the map's iteration, so it is not fixed.
     */
    public static void getRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> urlParams, boolean isAbsoluteUrl, Context context) throws Exception {
        PLog.d(context, "Url chiamato: " + url);
        if (urlParams == null) {
            urlParams = new HashMap<String, String>();
        }

        // These keys, together with versione, overwrite any keys of the same name that the caller
        // put in the map.
        urlParams.put("os", "" + Constants.os);
        urlParams.put("api", "" + Constants.api);
        urlParams.put("language", "" + Constants.language);
        try {
            // The app reads the versionCode of its own package. If the lookup fails, versione is
            // omitted and the request still goes out.
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            urlParams.put("versione", "" + code);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String params = "";
        // costruisco i parametri dalla mappa
        if (urlParams == null || urlParams.size() == 0)
            params = "";
        else {
            for (String key : urlParams.keySet()) {
                String value = urlParams.get(key);
                // Pairs with a null value are skipped entirely, so a null receiver or token never
                // reaches the URL.
                if (value != null) {
                    try {
                        // URLEncoder uses form encoding, so a space becomes + and & becomes %26.
                        // For example, message "a b" is sent as message=a+b.
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    PLog.d(key + " --> " + value);
                    // The first pair kept starts the string with no &, and each later pair is
                    // prefixed with &.
                    if (params.equals(""))
                        params += key + "=" + value;
                    else
                        params += "&" + key + "=" + value;
                }
            }
        }
        String absolute = url;
        // With isAbsoluteUrl false, url is used exactly as given, so it must already be a full
        // URL.
        if (isAbsoluteUrl)
            absolute = getAbsoluteUrl(url);
        PLog.d(context, "Metodo get di PInEventClient, absolute url: " + absolute + "?" + params);
        RequestQueue mRequestQueue = getRequestQueue(context);
        // params always holds at least os, api and language at this point, so the text after the ?
        // is never empty.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, absolute + "?" + params, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley caches a response only if shouldCache() is still true after
                // parseNetworkResponse returns. So a 12000-byte body is delivered but not stored,
                // while an 8000-byte body can still be cached if its headers allow it.
                if (response.data.length > 10000)
                    setShouldCache(false);
                return super.parseNetworkResponse(response);
            }
        };
        // This GET request gets its own policy like the one described at the top of the class: a
        // policy keeps its retry count and timeout, so it can't be shared.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // The listener and errorListener run on the main thread once Volley delivers the result.
        mRequestQueue.add(stringRequest);
    }

    /**
     * Requests a 540×540 QR chart whose content is the session id from the chart service at
     * Constants.CHART. Passing 0 for both max sizes makes Volley decode at full size. isAbsoluteUrl
     * is not read.
     */
    public static void getImageRequest(Response.Listener<Bitmap> listener, Response.ErrorListener errorListener, boolean isAbsoluteUrl, Context context) throws Exception {
        // Reads the session id directly, so a session must exist before this call.
        RequestQueue mRequestQueue = getRequestQueue(context);

        ImageRequest request = new ImageRequest(Constants.CHART + "?chs=540x540&cht=qr&chl=" + PineventApplication.getInstance().getSession().getId(),
                listener, 0, 0, ImageView.ScaleType.CENTER_CROP, null,
                errorListener) {
            @Override
            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                // The same 10000-byte cache cutoff as in getRequest applies here.
                if (response.data.length > 10000)
                    setShouldCache(false);
                return super.parseNetworkResponse(response);
            }
        };
        // The QR request gets its own retry policy, as the GET helper does.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // On success the listener gets the decoded Bitmap. Decode failures and network failures go
        // to errorListener.
        mRequestQueue.add(request);

    }


    /**
     * POSTs postParams as form data to url joined to BASE_URL; unlike getRequest, it has no
     * absolute-URL option. The caller's urlParams gains os, api and language and goes in the query
     * string. No retry policy is set, so the request keeps Volley's default.
     */
    public static void postRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, HashMap<String, String> postParams, HashMap<String, String> urlParams, Context context) {
        try {
            PLog.d(context, "Url chiamato: " + url);
            String params = "?";
            if (urlParams == null) {
                urlParams = new HashMap<String, String>();
            }
            // Unlike getRequest, this method adds no versione key.
            urlParams.put("os", "" + Constants.os);
            urlParams.put("api", "" + Constants.api);
            urlParams.put("language", "" + Constants.language);
            // costruisco i parametri dalla mappa
            if (urlParams != null) {
                for (String key : urlParams.keySet()) {
                    String value = urlParams.get(key);
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    PLog.d(key + " --> " + value);
                    if (params.equals(""))
                        params += key + "=" + value;
                    else
                        params += "&" + key + "=" + value;
                }
            }
            // postParams.toString() is logged before the request is built, so the form values
            // appear in the debug output.
            PLog.d(context, "Metodo post di PInEventClient, absolute url: " + getAbsoluteUrl(url) + params + ",  parametri in post: " + postParams.toString());
            RequestQueue requestQueue = getRequestQueue(context);

            // ---- codice per fare la POST in FORM DATA -----
            String absolute_url = getAbsoluteUrl(url);
            StringRequest postRequest =
                    new StringRequest(Request.Method.POST, absolute_url + params, listener, errorListener) {
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            if (response.data.length > 10000)
                                setShouldCache(false);
                            return super.parseNetworkResponse(response);
                        }

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley encodes the returned map as application/x-www-form-urlencoded
                            // UTF-8 in the body. The map is read when the body is built, so
                            // changes made to it before sending are included.
                            return postParams;
                        }
                    };
            // The request is queued without waiting. Results arrive later through listener or
            // errorListener.
            requestQueue.add(postRequest);
        } catch (NegativeArraySizeException e) {
            if (PLog.isDebuggable(context)) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    /**
     * Built once when the class initializes, from Constants.SERVER plus a trailing slash.
     */
    private static final String BASE_URL = Constants.SERVER + "/";

    public static String getAbsoluteUrl(String relativeUrl) {
        // Relative names are given without a leading slash: "push.php" becomes Constants.SERVER +
        // "/push.php".
        return BASE_URL + relativeUrl;
    }

    // Restituisce il raggio di blur in base alla densità dello schermo
    public static float returnRadius(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // DENSITY_XXHIGH is 480 dpi. A 480 or 640 dpi screen gets 19 and a 320 dpi screen gets 11.
        // Both values stay inside the 0 to 25 range that ScriptIntrinsicBlur accepts.
        return densityDpi >= DisplayMetrics.DENSITY_XXHIGH ? 19.0f : 11.0f;
    }

    /**
     * Renders _root into a bitmap sized from the display width and blurs it in place with
     * RenderScript's intrinsic Gaussian blur. The bitmap returned is the same object that
     * Utils.getBitmapFromView produced, and the result is null when that call returns null.
     */
    public static Bitmap setBlurImage(View _root, Activity activity) throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display width in pixels is the size given to Utils.getBitmapFromView, together with
        // an opaque color parsed from the hex string.
        int size = metrics.widthPixels;
        // Genero una bitmap calcolando la view da blurrare
        Bitmap origBitmap = Utils.getBitmapFromView(_root, Color.parseColor("#fff5f5f5"), size);
        if (origBitmap != null) {
            // Dichiaro le Allocation necessarie all'esecuzione dell'Algoritmo: 2 Allocation come in/out
            android.support.v8.renderscript.RenderScript rs = android.support.v8.renderscript.RenderScript.create(activity);
            // Creating the output with the input's type gives it the same size and element layout,
            // which forEach requires. The script is built for four 8-bit channels.
            android.support.v8.renderscript.Allocation allocIn = android.support.v8.renderscript.Allocation.createFromBitmap(rs, origBitmap);
            //Creo l'allocazione output con gli stessi parametri e dimensioni di quella di input
            final android.support.v8.renderscript.Allocation allocOut = android.support.v8.renderscript.Allocation.createTyped(rs, allocIn.getType());
            //Creo l'istanza dello script
            final android.support.v8.renderscript.ScriptIntrinsicBlur theIntrinsic = android
                    .support.v8.renderscript.ScriptIntrinsicBlur.create(rs, android.support.v8.renderscript.Element.U8_4(rs));
            // Setto il livello di blur che deve essere tra 0f e 25f
            theIntrinsic.setRadius(returnRadius(activity));
            // Setto l'allocazione di input
            theIntrinsic.setInput(allocIn);
            //Passo al metodo che renderizza lo script un allocazione output
            theIntrinsic.forEach(allocOut);
            //Con il metodo copyTo() copiamo il valore dell'allocazione su una bitmap
            allocOut.copyTo(origBitmap);
            //Eliminiamo i riferimenti
            rs.destroy();
            // By this point copyTo has written the blurred pixels over origBitmap, so no second
            // bitmap is allocated.
            allocIn.destroy();
            allocOut.destroy();
            theIntrinsic.destroy();
        }
        return origBitmap;
    }

    /**
     * Builds a request to messages.php and sends it through getRequest, using the caller's
     * listeners. uid, udid, receiver and token are always included. Everything else depends on
     * msg_type and msg.
     */
    public static void getMessages(String msg, String rid, int msg_type, int eid, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context) {
        PLog.d("getMessages: " + msg + ", " + eid);
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("uid", PreferencesManager.getSharePreferenceUid(context));
        // msg_type 0 is a direct exchange with rid: req=messages when msg is null, and req=send
        // with the message otherwise. Any other msg_type is tied to event eid: req=event to fetch,
        // req=broadcast to send. Example: msg "hi", msg_type 1, eid 5 gives req=broadcast, eid=5,
        // message=hi.
        if (msg_type == 0) {
            if (msg == null) {
                paramMap.put("req", "messages");
            } else {
                paramMap.put("req", "send");
                paramMap.put("message", msg);
            }
        } else {
            // messaggio broadcast
            if (msg == null) {
                paramMap.put("req", "event");
                paramMap.put("eid", "" + eid);
            } else {
                paramMap.put("req", "broadcast");
                paramMap.put("eid", "" + eid);
                paramMap.put("message", msg);
            }
        }
        paramMap.put("udid", PreferencesManager.getSharePreferenceUdid(context));
        // receiver is added even for event requests. A null rid is dropped by getRequest.
        paramMap.put("receiver", rid);
        paramMap.put("token", PreferencesManager.getSharePreferenceToken(context));
        PLog.d("parametri aggiunti");

        try {
            // Only exceptions thrown while building the request reach the catch below. Network
            // errors go to the caller's errorListener.
            CommonFunctions.getRequest("messages.php", listener, errorListener, paramMap, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
        PLog.d(context, "richiesta fatta");

    }


    /**
     * Below API 14 nothing happens at all. Below API 23 the image picker opens at once. From API
     * 23 it checks the permission: when granted it opens the picker, and otherwise it requests the
     * permission or explains why it is needed. requestForReadExternalStoragePermission does not
     * receive whereToReturn, so after a grant the picker is not opened by anything in this class.
     */
    public static void checkForReadExternalStoragePermission(Activity activity, int whereToReturn) {
        // versione da controllare per implementare il meccanismo per l'accesso al file system
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Permission has already been granted
                CommonFunctions.actionPermission(activity, whereToReturn);
            } else {
                // ----- Controllo se ho il permesso ----------
                int permission_result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission_result == PackageManager.PERMISSION_GRANTED) {
                    CommonFunctions.actionPermission(activity, whereToReturn);
                } else {
                    // se non ce l'ho, lo chiedo
                    requestForReadExternalStoragePermission(activity);
                }
            }
        }

    }

    /**
     * Logs the analytics line, then shows the system chooser for any image content. The chosen
     * item comes back in onActivityResult under request code whereToReturn.
     */
    public static void actionPermission(Activity activity, int whereToReturn) {
        analyticsSendEvent("Utente", "Cambia Foto", "Galleria", activity);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.seleziona_immagine)), whereToReturn);
    }

    //codice per chiedere il permesso
    public static void requestForReadExternalStoragePermission(Activity activity) {
        // shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
        // again", so the explanation dialog comes first. Otherwise the system prompt opens with
        // request code 1, which the Activity's onRequestPermissionsResult receives.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PLog.d("shouldShowRequestPermissionRationale true");
            explainPermissionReadExternalStorage(activity);

        } else {
            // Permission has not been granted yet. Request it directly.
            PLog.d("devo chiedere il permesso");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    public static void dispatchTakePictureIntent(Activity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, and then
        // nothing starts. Without EXTRA_OUTPUT the camera app returns only a small bitmap in the
        // result's "data" extra. The result arrives under request code 2.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(takePictureIntent, 2);
        }
    }

    public static void explainPermissionCamera(final Activity context) {
        // The dialog reports outside touches as intercepted, the same way the other permission
        // dialogs do.
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    return true;
                else
                    return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.permission_denied));
        alert.setHeaderMessage(context.getString(R.string.permission_camera_rationale));
        alert.add(0, context.getString(R.string.richiedi), 0);
        alert.add(1, context.getString(R.string.iam_sure), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Item 0 requests CAMERA again with code 8, the same code
                // requestForCameraPermission uses, so one result handler covers both. Item 1
                // closes without a request.
                if (item.getItemId() == 0) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 8);
                }
            }
        });
        alert.show();
    }

    //codice per chiedere il permesso
    public static void requestForWriteExternalStoragePermission(Activity activity) {
        // Without a rationale to show, the system prompt uses request code 9.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PLog.d("shouldShowRequestPermissionRationale true");
            explainPermissionWriteExternalStorage(activity);
        } else {
            // Permission has not been granted yet. Request it directly.
            PLog.d("devo chiedere il permesso");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
        }
    }

    /**
     * The title and message use the same string resources as the read-storage dialog. Item 0
     * requests WRITE_EXTERNAL_STORAGE again with code 9, matching
     * requestForWriteExternalStoragePermission.
     */
    public static void explainPermissionWriteExternalStorage(final Activity context) {
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    return true;
                else
                    return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.permission_denied));
        alert.setHeaderMessage(context.getString(R.string.permission_read_external_storage_rationale));
        alert.add(0, context.getString(R.string.richiedi), 0);
        alert.add(1, context.getString(R.string.iam_sure), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
                }
            }
        });
        alert.show();
    }

    //codice per chiedere il permesso
    public static void requestForCameraPermission(Activity activity) {
        // Follows the same rationale-or-request split as the storage flows, with code 8 for
        // CAMERA.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            PLog.d("shouldShowRequestPermissionRationale true");
            explainPermissionCamera(activity);
        } else {
            // Permission has not been granted yet. Request it directly.
            PLog.d("devo chiedere il permesso");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 8);
        }
    }
    /**
     * Runs the same API-level flow as checkForReadExternalStoragePermission, but ends in
     * dispatchTakePictureIntent. Nothing happens below API 14.
     */
    public static void checkForCameraPermission(Activity activity) {
        // versione da controllare per implementare il meccanismo per l'accesso al file system
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Permission has already been granted
                CommonFunctions.dispatchTakePictureIntent(activity);
            } else {
                // ----- Controllo se ho il permesso ----------
                int permission_result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (permission_result == PackageManager.PERMISSION_GRANTED) {
                    CommonFunctions.dispatchTakePictureIntent(activity);
                } else {
                    // se non ce l'ho, lo chiedo
                    CommonFunctions.requestForCameraPermission(activity);
                }
            }
        }

    }


    public static void explainPermissionReadExternalStorage(final Activity context) {
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    return true;
                else
                    return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.permission_denied));
        alert.setHeaderMessage(context.getString(R.string.permission_read_external_storage_rationale));
        alert.add(0, context.getString(R.string.richiedi), 0);
        alert.add(1, context.getString(R.string.iam_sure), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    // Uses code 1, the same code requestForReadExternalStoragePermission uses, so
                    // one permission-result branch handles both.
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        alert.show();
    }

    /**
     * setSingleMultiple runs first, then uid and token are read with getString. If either is
     * missing, a JSONException ends the method with a printed trace and leaves all later fields
     * unset. The remaining fields go through JSONParser helpers. Each social flag is only ever set
     * to true here, never cleared.
     */
    public static void responseLoginCommonLine(JSONObject response, Activity activity) {
        try {
            CommonFunctions.setSingleMultiple(response);

            PineventApplication.getInstance().getSession().setId(response.getString("uid"), activity);
            // The uid saved to preferences is read back from the session that was just set, so
            // both hold the same value.
            PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), activity);
            PreferencesManager.saveSharePreferenceToken(response.getString("token"), activity);

            PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(response, "name"));
            PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(response, "surname"));
            PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(response, "company"));
            PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(response, "role"));
            PineventApplication.getInstance().getSession().setMail(JSONParser.getString(response, "mail"));
            PineventApplication.getInstance().getSession().setPic(JSONParser.getString(response, "pic"));
            PineventApplication.getInstance().getSession().setFlagPrivacy((JSONParser.getInt(response, "authFlag")));
            PineventApplication.getInstance().getSession().setFlagGeo(JSONParser.getInt(response, "geoFlag"));
            PineventApplication.getInstance().getSession().setFlagMarketing(JSONParser.getInt(response, "marketingFlag"));
            PineventApplication.getInstance().getSession().setFlagThirdMarketing(JSONParser.getInt(response, "thirdFlag"));
            PineventApplication.getInstance().getSession().setFlagProfile(JSONParser.getInt(response, "profileFlag"));
            PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(response, "push_channels"));

            LinkedinClient.idLk = JSONParser.getString(response, "lkid");
            LinkedinClient.tokenLk = JSONParser.getString(response, "lkauth");
            // A LinkedIn link counts only with a valid id and a token of at least 7 characters. A
            // token of 6 characters leaves isLinkedin unchanged.
            if (Utils.isValidId(LinkedinClient.idLk) && LinkedinClient.tokenLk.length() > 6) {
                PineventApplication.getInstance().getSession().setIsLinkedin(true);
            }
            FacebookClient.getInstance().id = JSONParser.getString(response, "fbid");
            FacebookClient.getInstance().token = JSONParser.getString(response, "fbauth");
            // Facebook follows the same rule as LinkedIn: a valid id and a token longer than 6
            // characters.
            if (Utils.isValidId(FacebookClient.getInstance().id) && FacebookClient.getInstance().token.length() > 6) {
                PineventApplication.getInstance().getSession().setIsFacebook(true);
            }
            TwitterClient.getInstance().id = JSONParser.getString(response, "twid");
            // Twitter needs only a valid id; no token is read.
            if (Utils.isValidId(TwitterClient.getInstance().id)) {
                PineventApplication.getInstance().getSession().setIsTwitter(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * single_eid is read as a string and parsed with Integer.decode, which also accepts hex such
     * as "0x1F" (31) and treats a leading 0 as octal, so "010" gives 8. A missing key or an
     * unparsable value leaves 0, which selects multi-event mode. Any other value selects
     * single-event mode and is stored as the session's single event id.
     */
    public static void setSingleMultiple(JSONObject response){

        int singleEid=0;
        try {
            singleEid = Integer.decode(response.getString("single_eid"));
        } catch(Exception e){
            PLog.d("!!!!non c'è single_eid");
        }
        PLog.d("single_id "+singleEid);
        // 0 also stands for "absent", so a reply with single_eid "0" is handled the same way as
        // one without the key.
        if (singleEid==0){
            PineventApplication.getInstance().setSingleMultiEvents(Constants.singleMultiEvents.MULTI_EVENTS);
        } else {
            PineventApplication.getInstance().setSingleMultiEvents(Constants.singleMultiEvents.SINGLE_EVENTS);
            PLog.d("single_eid: "+singleEid);
            PineventApplication.getInstance().getSession().setSingleEid(singleEid);
        }
    }
}
