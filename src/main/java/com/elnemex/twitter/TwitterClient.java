/*
 * Signs a user in to the app's backend from a Twitter session, or links the Twitter account to the
 * user who is already signed in. loadMyInfo and loadMyInfoAndJoin fetch the profile through
 * UserService and store the split name and the picture address in static fields. They then post to
 * login.php through tryLogin or to socialjoin.php through tryJoin. tryLogin works only on the
 * activity stored by setActivity, which must be a MainActivity by the time a login succeeds. The
 * join flag on the shared instance picks the branch. Static helpers also follow a user and open
 * the tweet composer.
 */
package com.elnemex.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterClient {
    /**
     * Static activity that tryLogin and its listeners use for preferences, toasts and starting
     * registration. setActivity must store it before loadMyInfo reaches the login branch.
     */
    static AppCompatActivity activityInstance;
    /**
     * Profile values shared across calls. id, token, firstName, lastName and pic are written here
     * before the backend requests read them. This class never assigns companyName, title or mail,
     * so they keep whatever other code set, empty by default.
     */
    public static String id = "", firstName = "", lastName = "", companyName = "", title = "", mail = "", pic = "", token = "";
    /**
     * Created on the first getInstance call and returned from then on; the join flag lives on this
     * one instance.
     */
    private static TwitterClient istanza = null;
    /**
     * When true, loadMyInfo links the account through tryJoin instead of logging in.
     */
    public boolean join = false;

    public static TwitterClient getInstance() {
        if (istanza == null) {
            istanza = new TwitterClient();
        }
        return istanza;
    }

    public void setActivity(AppCompatActivity activity){
        activityInstance=activity;
    }





    /**
     * Sends an analytics event, then queues a friendships create request with follow=true. The
     * caller's callback receives the reply or the failure.
     */
    public static void follow(TwitterLoginButton loginButton, Context context, TwitterSession session,  String screen_name, String user_id, Callback<Tweet> onfollow){
        CommonFunctions.analyticsSendEvent("Bacheca", "Follow", "", context);
        (new PinEventTwitterApi(session)).follow().follow(true, screen_name, user_id).enqueue(onfollow);
    }

    /**
     * Stores id and token in the static fields before the lookup, because tryLogin and tryJoin
     * read them later. A progress dialog stays up until the reply or a failure arrives.
     */
    public void loadMyInfo(long twid, String token, TwitterSession session, final Activity activity) {
        final ProgressDialog load = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
        TwitterClient.id = Long.valueOf(twid).toString();
        TwitterClient.token = token;

        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
        UserService userService = twitterApiClient.getUserService();
        Call<TwitterUser> call = userService.show(twid);
        call.enqueue(new Callback<TwitterUser>() {
            @Override
            public void onResponse(Call<TwitterUser> call, Response<TwitterUser> response) {
                TwitterUser result = response.body();
                if (load != null) load.dismiss();
                if (result == null) return; // an HTTP error status brings no user: the sign-in stops, as on a failure

                String name = result.name;
                // firstName is cleared first because the loop appends to it. lastName takes the
                // last space-separated word. For "Ada Mary King", lastName becomes King and the
                // loop builds "Ada", then "Ada Mary". A one-word name leaves firstName empty.
                firstName = "";
                if (name != null) {
                    String[] array = name.split(" ");
                    TwitterClient.lastName = array[array.length - 1];
                    for (int i = 0; i < array.length - 1; i++)
                        TwitterClient.firstName += (i > 0 ? " " : "") + array[i];
                }

                // Removes the "_normal" size suffix, so "photo_normal.jpg" becomes "photo.jpg". A
                // null address leaves the earlier pic in place.
                String pic = result.profile_image_url;
                if (pic != null)
                    TwitterClient.pic = pic.replace("_normal", "");

                PLog.d(activity, "image: " + TwitterClient.pic);
                PLog.d(activity, "name: " + firstName + ", " + lastName);

                // The join flag picks the backend step. tryLogin uses the stored activityInstance,
                // not the activity passed to this method.
                if (join)
                    tryJoin(activity);
                else
                    tryLogin();
            }

            @Override
            public void onFailure(Call<TwitterUser> call, Throwable t) {
                if (load != null) load.dismiss();
                PLog.d(activity, "loadmyinfo - failure " + t.getMessage());
            }
        });
    }

    /**
     * Runs the same lookup and name handling as loadMyInfo, but always ends in tryJoin with the
     * given activity, whatever the join flag holds.
     */
    public static void loadMyInfoAndJoin(long twid, String token, TwitterSession session, int networkButton, final Activity context) {
        final ProgressDialog load = ProgressDialog.show(context, null, context.getString(R.string.loading));
        TwitterClient.id = Long.valueOf(twid).toString();
        TwitterClient.token = token;

        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
        UserService userService = twitterApiClient.getUserService();
        Call<TwitterUser> call = userService.show(twid);
        call.enqueue(new Callback<TwitterUser>() {

            @Override
            public void onResponse(Call<TwitterUser> call, Response<TwitterUser> response) {
                TwitterUser result = response.body();
                if (load != null) load.dismiss();
                if (result == null) return; // an HTTP error status brings no user: the sign-in stops, as on a failure

                String name = result.name;
                firstName = "";
                if (name != null) {
                    String[] array = name.split(" ");
                    TwitterClient.lastName = array[array.length - 1];
                    for (int i = 0; i < array.length - 1; i++)
                        TwitterClient.firstName += (i > 0 ? " " : "") + array[i];
                }

                String pic = result.profile_image_url;
                if (pic != null)
                    TwitterClient.pic = pic.replace("_normal", "");

                PLog.d(context, "image: " + TwitterClient.pic);
                PLog.d(context, "name: " + firstName + ", " + lastName);

                tryJoin(context);
            }

            @Override
            public void onFailure(Call<TwitterUser> call, Throwable t) {
                if (load != null) load.dismiss();
                PLog.d(context, "loadmyinfo - failure " + t.getMessage());
            }
        });

    }

    /**
     * Hands control to MainActivity to load the signed-in user's data. activityInstance must be a
     * MainActivity here, or the cast throws ClassCastException.
     */
    private void loggedLoadInfo() {
        ((MainActivity) activityInstance).loggedLoadInfo();
    }

    /**
     * Posts the Twitter id and token, the push registration id, the device id and the hashed
     * access code to login.php, then branches on the reply's error value. 0 completes the login
     * and -1 starts registration. -5 asks for an access code when one is required and then
     * retries. Any other value shows a login error.
     */
    private void tryLogin() {
        final String pushReg = PreferencesManager.getSharePreferenceRegId(activityInstance);
        Map<String, String> post_values = new HashMap<>();

        post_values.put("id_twitter", id);
        post_values.put("token_twitter", token);
        post_values.put("pushtoken", pushReg);
        post_values.put("udid", PineventApplication.getInstance().getDeviceId_2());
        // The access code is not sent as stored; it is MD5-hashed together with a fixed suffix.
        // The auth value below is the Twitter id hashed the same way with another suffix.
        post_values.put("code", Utils.md5(PreferencesManager.getSharePreferenceCode(activityInstance) + "pinevent"));

        post_values.put("auth", Utils.md5(id+"stringafissa"));

        com.android.volley.Response.Listener<String> listener_login = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(activityInstance.getApplicationContext(), "MyLoginResponse: " + response);

                JSONObject object = JSONParser.getObject(response);
                if (object != null) {
                    try {
                        // getInt throws JSONException when "error" is missing or not a number. The
                        // catch below turns that into the same login error toast.
                        if (object.getInt("error") == 0) {
                            CommonFunctions.responseLoginCommonLine(object, activityInstance);

                            // The outer instance is named because "this" here is the anonymous
                            // listener.
                            TwitterClient.this.loggedLoadInfo();

                            if (PineventApplication.getInstance().getSession().isLinkedin()) {
                                CommonFunctions.refreshTokenLinkedinToUpdateSkill(activityInstance);
                            }

                        } else if (object.getInt("error") == -1) {
                            // Error -1 means the backend has no account for this Twitter id. The
                            // profile values are copied into the session, so registration can read
                            // them.
                            PineventApplication.getInstance().getSession().setIsTwitter(true);
                            PineventApplication.getInstance().getSession().setFirstName(TwitterClient.firstName);
                            PineventApplication.getInstance().getSession().setLastName(TwitterClient.lastName);
                            PineventApplication.getInstance().getSession().setCompanyName(TwitterClient.companyName);
                            PineventApplication.getInstance().getSession().setTitle(TwitterClient.title);
                            PineventApplication.getInstance().getSession().setMail(TwitterClient.mail);
                            PineventApplication.getInstance().getSession().setPic(TwitterClient.pic);
                            PLog.d(activityInstance.getApplicationContext(), "openProfiloCreato");

                            // Either opens RegisterActivity with request code 1, whose result
                            // returns to activityInstance, or registers at once with a mail
                            // address built from the Twitter id and the name fields.
                            if (!PineventApplication.getInstance().isRegistrationMoreSimply()) {
                                Intent regIntent = new Intent(activityInstance, RegisterActivity.class);
                                activityInstance.startActivityForResult(regIntent, 1);
                            } else {
                                CommonFunctionsEvent.tryRegisterBefore(activityInstance, TwitterClient.id + "@mail.example",
                                        TwitterClient.firstName, TwitterClient.lastName, TwitterClient.companyName, TwitterClient.title);
                            }
                        } else if (object.getInt("error") == -5 && PineventApplication.getInstance().isMandatoryCode()) {
                            // -5 is handled here only when a code is mandatory; otherwise it falls
                            // through to the generic error toast. The popup saves the entered code
                            // and calls tryLogin again, which hashes the new code. Each rejected
                            // code repeats this loop.
                            PopupInsertCode popup = new PopupInsertCode(activityInstance, 0, R.string.access_code_hint) {
                                @Override
                                public void onTextEntered(String reply) {
                                    PLog.d("reply " + reply);
                                    PreferencesManager.saveSharePreferenceCode(reply, activityInstance);
                                    TwitterClient.this.tryLogin();
                                }
                            };
                            popup.show();
                        } else {
                            Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Network and HTTP errors are reported as an exception and shown as a login error. The
        // toast appears only when an activity has been set.
        com.android.volley.Response.ErrorListener errorLoginListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PLog.sendException(new RuntimeException("Errore listener login tw: " +volleyError.toString() + " --- " + volleyError.getMessage()));

                if (activityInstance != null)
                    Toast.makeText(activityInstance, activityInstance.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
            }
        };

        // Exceptions thrown while building or queuing the request end here and show a connection
        // error. That is a different message from a login rejected by the server.
        try {
            CommonFunctions.getRequest("login.php", listener_login, errorLoginListener, post_values, true, activityInstance);
        } catch (Exception ex) {
            PLog.sendException(ex);
            if (activityInstance != null)
                Toast.makeText(activityInstance, activityInstance.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Posts the signed-in session user's id, the Twitter id, the token and the hashed auth value
     * to socialjoin.php. Reply error 0 marks the session as Twitter-linked and confirms it with a
     * toast. Any other value shows an association error.
     */
    private static void tryJoin(final Activity context) {
        Map<String, String> post_values = new HashMap<>();
        post_values.put("uid", PineventApplication.getInstance().getSession().getId());
        post_values.put("id_twitter", TwitterClient.id);
        post_values.put("token_twitter", TwitterClient.token);
        post_values.put("auth", Utils.md5(TwitterClient.id + "stringafissa"));

        com.android.volley.Response.Listener<String> listener_join = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context.getApplicationContext(), "MyJoinResponse: " + response);

                // A reply that does not parse as an object gives no message at all. A missing or
                // non-numeric "error" only prints the stack trace.
                JSONObject object = JSONParser.getObject(response);
                if (object != null) {
                    try {
                        if (object.getInt("error") == 0) {
                            PineventApplication.getInstance().getSession().setIsTwitter(true);
                            Toast.makeText(context, context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Transport or HTTP failures of the join request are reported as an exception, and the
        // user sees the association error.
        com.android.volley.Response.ErrorListener errorJoinListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PLog.sendException(new RuntimeException("Errore listener social join tw: " +volleyError.toString() + " --- " + volleyError.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
            }
        };

        try {
            CommonFunctions.getRequest("socialjoin.php", listener_join, errorJoinListener, post_values, true, context);
        } catch (Exception ex) {
            PLog.sendException(ex);
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the SDK's tweet composer prefilled with the given text. The analytics event carrying
     * the event's name is sent inside createIntent, so it fires while show builds the composer
     * intent.
     */
    public static void composeTweet(String tweet, final Event event, final Context context){
        TweetComposer.Builder builder = new TweetComposer.Builder(context){
            @Override
            public Intent createIntent() {
                CommonFunctions.analyticsSendEvent("Evento",
                        "Condiviso via twitter", event.name, context);
                return super.createIntent();
            }
        };
        builder.text(tweet);
        builder.show();
    }


}
