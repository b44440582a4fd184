/*
 * Drives the start screen, where the user signs in with LinkedIn, Facebook, Twitter or email and
 * password, or skips signing in. Button taps lead either to other activities, whose results come
 * back through onActivityResult by request code (1 registration, 2 email login, 6 LinkedIn, 140
 * Twitter), or to requests sent through CommonFunctions.getRequest to login.php or check.php. Each
 * successful server answer is copied into the shared session from PineventApplication, into
 * PreferencesManager (uid and token) and into the LinkedIn, Facebook and Twitter clients, and then
 * MainActivity.loggedLoadInfo takes over. The static context and progressBar fields are set in
 * onCreateView and also used by the static tryRegister, so a view must have been created before
 * tryRegister runs. The stored-login check also prunes expired cached files through checkFilePdf.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.DialogTwoButton;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.elnemex.utility.linkedin.LinkedinAuthActivity;
import com.elnemex.utility.linkedin.LinkedinSession;
import com.elnemex.utility.linkedin.model.LinkedinUserV2;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity: onCreateView and several listeners cast the activity to it and
 * use its toolbar, contentFrame, loginFB button and navigation methods.
 */
public class StartFragment extends Fragment {

    /**
     * Push registration id; only newInstance sets it, and onCreateView starts the automatic check
     * only when it is non-null and non-empty.
     */
    String regId;
    String deviceId;
    Button loginOther;
    Button loginFacebook;
    Button loginPE;
    Button skipButton;
    Button loginLinkedIn;
    /**
     * Static so that the static tryRegister and the network listeners can reach it; each
     * onCreateView overwrites it with the current host activity, so all instances share the most
     * recent one.
     */
    static Activity context;
    /**
     * Shared the same way as context; the listeners below null-check it before hiding it, because
     * tryRegister can run when no view has set it.
     */
    public static RelativeLayout progressBar;
    /**
     * Container of the login buttons; hidden while check.php is in flight and shown again by both
     * its response and error listeners, so the user cannot start a second login meanwhile.
     */
    RelativeLayout layoutButtons;
    MainActivity mainActivity;

    /*Twitter start*/
    Button twitterLoginButtonFinto;
    /**
     * Holds the visible Twitter button; the real TwitterLoginButton below is never tapped by the
     * user but clicked from code.
     */
    RelativeLayout twitterLoginLayout;
    TwitterLoginButton twitterButtonStartView;
    /*Twitter end*/

    boolean tryCheck = false;

    /**
     * Login callback bound to the hidden TwitterLoginButton through
     * MainActivity.buttonTwitterLogin; on success it passes the user id, token and session to
     * TwitterClient.loadMyInfo, which continues the Twitter login; on failure it only logs.
     */
    Callback<TwitterSession> callback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            // The SDK can report after the fragment was detached; without this guard getActivity()
            // would be null in the call below.
            if(getActivity()!=null && isAdded()) {
                // Reads the active session from TwitterCore rather than from result, so it relies
                // on the SDK having stored the session before calling success.
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                PLog.d("userid" + session.getUserId());
                PLog.d(session.getUserName());

                final TwitterClient twitterClient = TwitterClient.getInstance();
                twitterClient.loadMyInfo(session.getUserId(), authToken.token, session, getActivity());
            }
        }
        @Override
        public void failure(TwitterException exception) {
            PLog.d("twitterButton: failure");
        }
    };


    /**
     * Picks the layout, binds the views and listeners, hides the toolbar, and starts the
     * stored-login check at once when a uid, a token and a regId are all present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The email-only layout is chosen when the application is set for email and password only;
        // the same ids are looked up afterwards, so both layouts must contain every button found
        // below.
        if(PineventApplication.getInstance().isLoginOnlyEmailPsw()){
            view = inflater.inflate(R.layout.start_view_only_mail_psw, container, false);
        } else {
            view = inflater.inflate(R.layout.start_view, container, false);
        }

        // Marks this screen as current; onResume does the same when the user comes back to it.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.START);

        context = getActivity();
        // Fails with a ClassCastException if the host is not MainActivity.
        mainActivity = (MainActivity)getActivity();


        loginLinkedIn = (Button)view.findViewById(R.id.loginLinkedIn);
        loginOther = (Button)view.findViewById(R.id.loginOther);
        loginFacebook = (Button)view.findViewById(R.id.loginFacebook);
        loginPE = (Button)view.findViewById(R.id.loginPE);
        skipButton = (Button)view.findViewById(R.id.skipButton);

        /*Twitter start*/
        twitterButtonStartView = (TwitterLoginButton)view.findViewById(R.id.twitter_login_button_startview);
        ((MainActivity) getActivity())
                .buttonTwitterLogin(twitterButtonStartView, callback);
        // The user taps this plain button; its listener clicks the hidden TwitterKit button for
        // it.
        twitterLoginButtonFinto = (Button)view.findViewById(R.id.twitter_login_button_finto);
        twitterLoginLayout = (RelativeLayout)view.findViewById(R.id.twitter_login_layout);
        /*Twitter end*/
        progressBar = (RelativeLayout)view.findViewById(R.id.progress_bar);

        layoutButtons = (RelativeLayout)view.findViewById(R.id.layout_buttons);

        // Skip is offered only when the application allows using it without login.
        if(!PineventApplication.getInstance().isPossibleSkipLogin()){
            skipButton.setVisibility(View.GONE);
        }

        mainActivity.toolbar.setVisibility(View.GONE);
        // Runs after all findViewById calls, because each listener reads the button fields.
        onClick();
        PLog.d("fine oncreate");
        // Stored credentials from an earlier login; they are sent to check.php as uid and token.
        String uidSharedPrefUser = PreferencesManager.getSharePreferenceUid(context);
        PLog.d("UID: " + uidSharedPrefUser);
        String tokenSharedPrefUser = PreferencesManager.getSharePreferenceToken(context);
        // All four conditions must hold: for example uid "15" with token "ab" (length 2) gives no
        // check, while a token of 3 or more characters passes. A fragment not built by newInstance
        // has a null regId and so never checks automatically; newInstance sets tryCheck to true,
        // but the value is recomputed here.
        if(uidSharedPrefUser.length()>0&&tokenSharedPrefUser.length()>2&&regId!=null&&!regId.equals("")){
            tryCheck = true;
        }else{
            tryCheck = false;
        }
        if(tryCheck) {
            // skip 0 marks a normal check of the stored login, not a skip.
            tryAuthenticationAndCheckCache(getActivity(), regId, PineventApplication.getInstance().getDeviceId_2(),progressBar, 0);
        }
        return view;
    }

    /**
     * Attaches every button listener; each one that needs the activity checks getActivity() and
     * isAdded() first, because taps can arrive while the fragment is being detached.
     */
    public void onClick(){
        loginLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLinkedinLogin();
            }
        });
        loginOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap on loginOther hides it and reveals the other login options with an
                // animation.
                AnimationFactory.collapse(loginOther);
                AnimationFactory.expand(loginFacebook);
                AnimationFactory.expand(loginPE);
                AnimationFactory.expand(twitterButtonStartView);
                AnimationFactory.expand(twitterLoginButtonFinto);
                AnimationFactory.expand(twitterLoginLayout);
            }
        });
        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null && isAdded()) {
                    CommonFunctions.analyticsSendEvent("Login", "Facebook", "Auth", getActivity());
                    // Clears FacebookClient's join flag before the login starts; the Twitter path
                    // does the same with TwitterClient.
                    FacebookClient.getInstance().join = false;
                    loginFacebook();
                }
            }
        });
        twitterLoginButtonFinto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null && isAdded()) {
                    CommonFunctions.analyticsSendEvent("Login", "Twitter", "Auth", getActivity());
                    PLog.d("OnClick bottone twitter");
                    TwitterClient.getInstance().join = false;
                    ((MainActivity) getActivity())
                            .buttonTwitterLogin(twitterButtonStartView, callback);
                    twitterButtonStartView.performClick(); //un evento onClick segnalato programmaticamente dal bottone originale di TwitterKit
                }
            }
        });
        loginPE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null && isAdded()) {

                    // ok leads to login with an existing account (request 2) and no leads to
                    // registration (request 1); both results come back in onActivityResult.
                    DialogTwoButton dialogButton = new DialogTwoButton(getActivity(), getString(R.string.login_mail), getString(R.string.account_esistente), getString(R.string.fai_login), getString(R.string.crea_acoount)) {
                        @Override
                        public void ok() { //per fare il login con un account esistente

                            if(getActivity()!=null && isAdded()) {

                                Intent loadIntent = new Intent(getActivity(), LoginActivity.class);
                                // Request code 2 makes onActivityResult call tryLogin with the
                                // mail and pwd extras returned by LoginActivity.
                                startActivityForResult(loadIntent, 2);

                                CommonFunctions.analyticsSendEvent("Login", "Mail", "Signin", getActivity());
                            }
                        }

                        @Override
                        public void no() { //per creare un nuovo account

                            if(getActivity()!=null && isAdded()) {

                                Intent loadIntent;
                                // The simplified registration form replaces the full one when the
                                // application enables it; both return under request code 1.
                                if (!PineventApplication.getInstance().isRegistrationMoreSimply())
                                    loadIntent = new Intent(getActivity(), RegisterActivity.class);
                                else
                                    loadIntent = new Intent(getActivity(), RegisterSimplifiedActivity.class);
                                startActivityForResult(loadIntent, 1);
                                CommonFunctions.analyticsSendEvent("Login", "Mail", "Signup", getActivity());
                            }
                        }
                    };
                    // Called before show(), as Android requires window features to be requested
                    // before the dialog content is set up.
                    dialogButton.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogButton.show();
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override //proceed without login button
            public void onClick(View v) {
                if(getActivity()!=null && isAdded()) {
                    // Read from preferences on each tap; this local shadows the regId field.
                    String regId = PreferencesManager.getSharePreferenceRegId(getActivity());
                    CommonFunctions.analyticsSendEvent("Login", "Skip", null, getActivity());
                    // Session id "0" marks the user as not logged in; check.php is then called
                    // with skip 1, and an answer without a uid moves to the event search screen.
                    PineventApplication.getInstance().getSession().setId("0", getActivity());
                    tryAuthenticationAndCheckCache(getActivity(), regId, PineventApplication.getInstance().getDeviceId_2(),progressBar, 1);
                }
            }
        });
    }

    /**
     * With a current Facebook AccessToken, asks FacebookClient for the user data through a Graph
     * request; otherwise clicks MainActivity's loginFB button so the Facebook SDK shows its login,
     * whose result is handled outside this fragment.
     */
    public void loginFacebook(){
        PLog.d("loginFacebook");
        MainActivity activity = (MainActivity)getActivity() ;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Set on every call, so the email permission is requested whichever branch runs.
        activity.loginFB.setReadPermissions(Arrays.asList("email"));

        if (accessToken != null) {
            //method responsible to return fb data through a GraphRequest
            FacebookClient.getInstance().fbGraphRequest(accessToken);
        } else {
            PLog.d("current profile =null");

            if (activity != null) {
                activity.loginFB.performClick();
            }
        }
    }


    /**
     * Routes results by request code; other codes, and any result code except RESULT_OK for 1, 2
     * and 6, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.d("onActivityResult di start fragment: " + requestCode + ", " + resultCode + ", " + data);
        if(requestCode==1){ //registrazione
            // A completed registration goes straight to loggedLoadInfo, which loads the logged-in
            // state.
            if(resultCode == Activity.RESULT_OK){
                ((MainActivity)context).loggedLoadInfo();
            }
        } else if(requestCode==2) { //login
            if (resultCode == Activity.RESULT_OK) {
                // LoginActivity returns the typed mail and password, and the login request itself
                // is sent here.
                tryLogin(data.getStringExtra("mail"), data.getStringExtra("pwd"));
            }
        } else if(requestCode == 140){
            //!!! pur non facendo nulla è fondamentale propagare il risultato al SDK Twitter, altrimenti il button non si disattiva più!!!
            twitterButtonStartView.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode == 6) {
            // LinkedinAuthActivity returns the access_token extra; it is stored first, because
            // getLinkedinID then reads the profile through LinkedinSession.
            if (resultCode == Activity.RESULT_OK) {
                // Set the access token in LinkedinSession and load the user's info
                String accessToken = data.getStringExtra("access_token");
                LinkedinSession.getInstance().setAccessToken(accessToken);
                getLinkedinID();
            }
        }
    }

    /**
     * Loads the LinkedIn profile; on success it stores the id, names and picture in the session,
     * marks the session as LinkedIn and calls linkedinLogin. onError is empty, so a failed profile
     * load ends the flow with no message.
     */
    private void getLinkedinID() {
        LinkedinSession.UserListener userListener = new LinkedinSession.UserListener() {
            @Override
            public void onSuccess(LinkedinUserV2 user) {
                LinkedinSession.getInstance().setLinkedinId(user.getId());
                PineventApplication.getInstance().getSession().setIsLinkedin(true);
                String name = user.getFirstName();
                String surname = user.getLastName();
                PLog.d("firstName: " + name + " | lastName: " + surname);
                PineventApplication.getInstance().getSession().setFirstName(name);
                PineventApplication.getInstance().getSession().setLastName(surname);
                // A missing picture is stored as an empty string rather than null.
                String pic = "";
                if( user.getPic()!=null){
                    pic = user.getPic();
                }
                PineventApplication.getInstance().getSession().setPic(pic);
                linkedinLogin();
            }

            @Override
            public void onError() {

            }
        };

        LinkedinSession.getInstance().getInfoUser(userListener);
    }

    /**
     * Sends the LinkedIn id and token to login.php. error 0 fills the session the same way the
     * check.php answer does and calls loggedLoadInfo; error -1 fetches the email and opens
     * registration; any other error, or an unreadable answer, only logs the response.
     */
    private void linkedinLogin() {
        HashMap<String, String> params = new HashMap<>();

        // The activity kept in context, not getContext(): this and the answers may come after the
        // user left this screen, when the fragment has no context any more.
        String id = LinkedinSession.getInstance().getLinkedinId();
        String token = PreferencesManager.getSharePreferenceRegId(context);

        params.put("id_linkedin", id);
        params.put("token_linkedin", LinkedinSession.getInstance().getAccessToken());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("pushtoken", token);
        // auth is the MD5 of the LinkedIn id joined to a fixed suffix, so it depends only on the
        // id.
        String super_str = id + "stringafissa";
        //md5 hash codification
        String auth = Utils.md5(super_str);
        params.put("auth", auth);

        // When the package lookup fails, versione is just left out of the request.
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            params.put("versione", "" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Response.ErrorListener myFailureListenerReg = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError response){
                // Reports the error, then shows a long toast with the static context, which stays
                // valid after this fragment has gone.
                PLog.sendException(new RuntimeException("Errore listener login lk: " + response.toString() + " --- " + response.getMessage()));
                Toast.makeText(context, R.string.errore_login, Toast.LENGTH_LONG).show();
                PLog.d("error: " + response.toString());
            }
        };

        Response.Listener<String> myResponseListenerReg = new Response.Listener<String>(){
            @Override
            public void onResponse(String response){
                JSONObject obj = JSONParser.getObject(response);
                if(obj!=null){
                    try {
                        // A JSONException, for example a missing uid or token, ends the copy part
                        // way and is swallowed, leaving the fields already set in place.
                        if(obj.getInt("error")==0){

                            CommonFunctions.setSingleMultiple(obj);
                            PineventApplication.getInstance().getSession().setId(obj.getString("uid"), context);
                            PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);
                            PreferencesManager.saveSharePreferenceToken(obj.getString("token"), context);
                            PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(obj, "name"));
                            PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(obj, "surname"));
                            PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(obj, "company"));
                            PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(obj, "role"));
                            PineventApplication.getInstance().getSession().setMail(JSONParser.getString(obj, "mail"));
                            PineventApplication.getInstance().getSession().setPic(JSONParser.getString(obj, "pic"));
                            PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(obj, "push_channels"));

                            LinkedinSession.getInstance().setLinkedinId(JSONParser.getString(obj, "lkid"));
                            LinkedinSession.getInstance().setAccessToken(JSONParser.getString(obj, "lkauth"));
                            // A LinkedIn link counts only with a valid id and a token longer than
                            // 6 characters: "abc1234" (7) sets the flag, "abc123" (6) does not.
                            // The Facebook check below uses the same rule.
                            if(Utils.isValidId(LinkedinSession.getInstance().getLinkedinId()) && LinkedinSession.getInstance().getAccessToken().length()>6) {
                                PineventApplication.getInstance().getSession().setIsLinkedin(true);
                            }

                            FacebookClient.getInstance().id = JSONParser.getString(obj, "fbid");
                            FacebookClient.getInstance().token = JSONParser.getString(obj, "fbauth");
                            if(Utils.isValidId(FacebookClient.getInstance().id) && FacebookClient.getInstance().token.length()>6){
                                PineventApplication.getInstance().getSession().setIsFacebook(true);
                            }

                            //Twitter
                            TwitterClient.id = JSONParser.getString(obj, "twid");
                            // For Twitter only the id is checked, since no token is returned here.
                            if(Utils.isValidId(TwitterClient.id)){
                                PineventApplication.getInstance().getSession().setIsTwitter(true);
                            }

                            mainActivity.loggedLoadInfo();
                        }
                        else if(obj.getInt("error")==-1) {//non esiste l'utente
                            // -1 means the LinkedIn account has no user yet, so the email is
                            // fetched to start registration.
                            getEmailFromLinkedin();
                        }
                    } catch (JSONException e) {
                    }
                }

                PLog.d("login response linkedin: " + response);
            }
        };

        try {
            // getRequest can also throw before sending; that case is logged (stack trace in debug
            // builds, Crashlytics otherwise) and shown as a connection error.
            CommonFunctions.getRequest("login.php", myResponseListenerReg, myFailureListenerReg, params, true, context);
        } catch (Exception e) {
            if (PLog.isDebuggable()) {
                e.printStackTrace();
            } else {
                Crashlytics.getInstance().core.logException(e);
            }
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the LinkedIn email into the session and opens RegisterActivity under request code 1,
     * so a completed registration reaches loggedLoadInfo through onActivityResult. onError is
     * empty, so nothing happens when the email cannot be read.
     */
    private void getEmailFromLinkedin() {
        PLog.d("getEmailFromLinkedin");

        LinkedinSession.EmailListener emailListener = new LinkedinSession.EmailListener() {
            @Override
            public void onSuccess(String email) {
                PLog.d("email: " + email);
                PineventApplication.getInstance().getSession().setMail(email);
                // Uses getContext() and startActivityForResult, so this works only while the
                // fragment is still attached.
                Intent loginIntent = new Intent(getContext(), RegisterActivity.class);
                startActivityForResult(loginIntent, 1);
            }

            @Override
            public void onError() {

            }
        };

        LinkedinSession.getInstance().getEmail(emailListener);
    }

    /**
     * Sends mail, password, push token, device id, hashed access code, api level and app version
     * to login.php. error 0 stores the login through CommonFunctions.responseLoginCommonLine and
     * calls loggedLoadInfo; error -5, when the app requires an access code, asks for the code and
     * retries.
     */
    public void tryLogin(final String currMail, final String currPwd) {
        // Cast from the static context, so the activity used on success is the one that last
        // created this screen's view.
        final MainActivity parent = (MainActivity) context;
        // Shown before the request and hidden in both listeners and in the catch below.
        progressBar.setVisibility(View.VISIBLE);
        String token = PreferencesManager.getSharePreferenceRegId(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("mail", currMail);
        params.put("pass", currPwd);
        params.put("pushtoken", token);
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("os", "1");
        // The stored access code is joined to a fixed suffix and hashed with MD5;
        // tryAuthenticationAndCheckCache builds its code parameter the same way, so both requests
        // carry the same value.
        String code = PreferencesManager.getSharePreferenceCode(context);
        params.put("code", Utils.md5(code+"pinevent"));
        params.put("api", Constants.api);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("versione", "" + pInfo.versionCode);
            PLog.d(context, "version code: " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Response.Listener<String> responseListenerLoginCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Hidden before the attachment check, so the spinner stops even when the fragment
                // has gone.
                progressBar.setVisibility(View.GONE);

                PLog.d("responseListenerLoginCheck: MyLoginResponse: " + response);

                JSONObject obj = JSONParser.getObject(response);
                if(getActivity()!=null && isAdded()) {
                    if (obj != null) {
                        try {
                            if (obj.getInt("error") == 0) {

                                CommonFunctions.responseLoginCommonLine(obj, getActivity());
                                Toast.makeText(getActivity(), context.getString(R.string.accesso_effettuato) + " "
                                        + PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName(), Toast.LENGTH_SHORT).show();
                                parent.loggedLoadInfo();
                            } else if (obj.getInt("error") == -5 && PineventApplication.getInstance().isMandatoryCode()) {
                                new PopupInsertCode(context, 0, R.string.access_code_hint) {
                                    @Override
                                    public void onTextEntered(String cod) {
                                        PLog.d("reply " + cod);
                                        PreferencesManager.saveSharePreferenceCode(cod, context);
                                        tryLogin(currMail, currPwd);
                                    }
                                }.show();

                            } else {
                                Toast.makeText(getActivity(), context.getString(R.string.utente_inesistente), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else { //(obj==null)
                        // An unreadable answer shows the generic login error.
                        Toast.makeText(getActivity(), context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();  //errore login
                    }
                    // Runs after every answer while attached, including failures, as long as the
                    // session is marked as LinkedIn.
                    if (PineventApplication.getInstance().getSession().isLinkedin()) {
                        CommonFunctions.refreshTokenLinkedinToUpdateSkill(getActivity());
                    }
                }
            }
        }; //fine new Response.Listener

        Response.ErrorListener myFailureListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {

                // Runs before the attachment check so the spinner always stops; the toast needs an
                // attached fragment.
                progressBar.setVisibility(View.GONE);

                if (getActivity() != null && isAdded()) {
                    PLog.sendException(new RuntimeException("Errore listener login: " + response.toString() + " --- " + response.getMessage()));
                    Toast.makeText(getActivity(), context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();  //errore login
                }
            }
        };

        try {
            // If sending throws, the spinner is hidden and a Snackbar is shown on MainActivity's
            // contentFrame.
            CommonFunctions.getRequest("login.php", responseListenerLoginCheck, myFailureListener, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parent.contentFrame, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.START);
    }

    /**
     * Static entry used from the registration screens: it saves the access code first, so later
     * login and check requests send it, and CommonFunctionsEvent.tryRegister sends the request and
     * calls responseListenerReg. It depends on context and progressBar set by an earlier
     * onCreateView.
     */
    public static void tryRegister(final String nome, final String cognome, final String azienda, final String ruolo, final String mail, final String pwd, final String code,
                                   boolean privacy, boolean geoFlag, boolean profileFlag, boolean marketingFlag, boolean thirdMarketingFlag){

        PLog.d("tryRegister");
        PreferencesManager.saveSharePreferenceCode(code, context);
        Response.Listener<String> responseListenerReg = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // progressBar is static and may never have been set, hence the null check.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                MainActivity parent = (MainActivity) context;
                PLog.d("MyRegResponse: " + response);

                JSONObject obj = JSONParser.getObject(response);
                if(obj!=null){
                    // Known errors map to their own toasts: -1 mail, -10 cannot register, -100
                    // registration code, -3 wrong data, -5 access code; any other value also shows
                    // cannot register.
                    int error = 0;
                    try {
                        error = obj.getInt("error");
                        if(error==0) {
                            // Records the uid and mail with the analytics event before the session
                            // is filled.
                            CommonFunctions.firebaseAnalyticsSendEvent(obj.getString("uid"), JSONParser.getString(obj, "mail"), null, "login", context);
                            CommonFunctions.setSingleMultiple(obj);
                            PineventApplication.getInstance().getSession().setId(obj.getString("uid"), context);
                            PreferencesManager.saveSharePreferenceToken(obj.getString("token"), context);
                            PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);
                            PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(obj, "name"));
                            PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(obj, "surname"));
                            PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(obj, "company"));
                            PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(obj, "role"));
                            PineventApplication.getInstance().getSession().setMail(JSONParser.getString(obj, "mail"));
                            PineventApplication.getInstance().getSession().setPic(JSONParser.getString(obj, "pic"));
                            PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(obj, "push_channels"));
                            // Flags are read as integers here, while the check.php handler
                            // compares the string "1" instead.
                            PineventApplication.getInstance().getSession().setFlagPrivacy(JSONParser.getInt(obj, "authFlag"));
                            PineventApplication.getInstance().getSession().setFlagGeo(JSONParser.getInt(obj, "geoFlag"));
                            PineventApplication.getInstance().getSession().setFlagProfile(JSONParser.getInt(obj, "profileFlag"));
                            PineventApplication.getInstance().getSession().setFlagMarketing(JSONParser.getInt(obj, "marketingFlag"));
                            PineventApplication.getInstance().getSession().setFlagThirdMarketing(JSONParser.getInt(obj, "thirdFlag"));
                            // The cast at the top of this listener requires context to be
                            // MainActivity.
                            parent.loggedLoadInfo();
                        }else if(error==-1){
                            Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
                        }
                        else if(error==-10){
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        }
                        else if(error==-100){
                            Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
                        }
                        else if(error==-3){
                            Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
                        }
                        else if(error==-5){
                            Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                }
            }
        };

        CommonFunctionsEvent.tryRegister(nome, cognome, azienda, ruolo, mail, pwd, code, context, progressBar,responseListenerReg,privacy,geoFlag,profileFlag,marketingFlag,thirdMarketingFlag);
    }

    // check.php
    public void tryAuthenticationAndCheckCache(final Activity context, String regId, String deviceId, final RelativeLayout progressBar, final int skip){
        // Sends the stored uid and token, device id, hashed access code, push token, skip flag and
        // app version to check.php, and then prunes the file cache with checkFilePdf, which runs
        // as soon as the request is queued whatever its outcome. The progressBar and context
        // parameters shadow the fields; the body always uses the static StartFragment.progressBar.
        PLog.d("tryAuthenticationAndCheckCache - progressBar: " + StartFragment.progressBar);
        if(StartFragment.progressBar != null)
            StartFragment.progressBar.setVisibility(View.VISIBLE);
        // Buttons stay hidden until either listener shows them again.
        layoutButtons.setVisibility(View.GONE);
        PLog.d(context, "UDID: " + deviceId);
        HashMap<String, String> params = new HashMap<>();

        params.put("uid", PreferencesManager.getSharePreferenceUid(context));
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        params.put("udid", deviceId);
        String code = PreferencesManager.getSharePreferenceCode(context);
        params.put("code", Utils.md5(code+"pinevent"));

        params.put("pushtoken", regId);
        // 0 for a stored-login check, 1 when the skip button started it.
        params.put("skip", "" + skip);
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            params.put("versione", "" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Response.Listener<String> responseListenerLoginCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                layoutButtons.setVisibility(View.VISIBLE);

                if(StartFragment.progressBar != null)
                    StartFragment.progressBar.setVisibility(View.GONE);
                PLog.d("responseListenerLoginCheck: MyLoginResponse: " + response);

                JSONObject obj = JSONParser.getObject(response);
                if(obj!=null){
                    try {
                        int error = obj.getInt("error");
                        if(error==0){
                            CommonFunctions.setSingleMultiple(obj);
                            // A uid in the answer means the stored login is valid: the session,
                            // preferences and social clients are filled and loggedLoadInfo runs.
                            // Without a uid, only a skip (skip 1) moves on to the event search
                            // screen; with skip 0 the buttons simply stay visible.
                            if(obj.has("uid")){
                                PineventApplication.getInstance().getSession().setId(obj.getString("uid"), context);
                                PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);
                                PreferencesManager.saveSharePreferenceToken(obj.getString("token"), context);
                                PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(obj, "name"));
                                PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(obj, "surname"));
                                PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(obj, "company"));
                                PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(obj, "role"));
                                PineventApplication.getInstance().getSession().setMail(JSONParser.getString(obj, "mail"));
                                PineventApplication.getInstance().getSession().setPic(JSONParser.getString(obj, "pic"));
                                // Each flag becomes 1 only for the string "1"; "0", another value
                                // or a missing key all give 0.
                                PineventApplication.getInstance().getSession().setFlagPrivacy(("1".equals(JSONParser.getString(obj, "authFlag")) ? 1:0));
                                PineventApplication.getInstance().getSession().setFlagGeo(("1".equals(JSONParser.getString(obj, "geoFlag")) ? 1:0));
                                PineventApplication.getInstance().getSession().setFlagProfile(("1".equals(JSONParser.getString(obj, "profileFlag")) ? 1:0));
                                PineventApplication.getInstance().getSession().setFlagMarketing(("1".equals(JSONParser.getString(obj, "marketingFlag")) ? 1:0));
                                PineventApplication.getInstance().getSession().setFlagThirdMarketing(("1".equals(JSONParser.getString(obj, "thirdFlag")) ? 1:0));
                                PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(obj, "push_channels"));

                                LinkedinSession.getInstance().setLinkedinId(JSONParser.getString(obj, "lkid"));
                                LinkedinSession.getInstance().setAccessToken(JSONParser.getString(obj, "lkauth"));
                                // Same rule as in linkedinLogin: a valid id and a token longer
                                // than 6 characters.
                                if(Utils.isValidId(LinkedinSession.getInstance().getLinkedinId()) && LinkedinSession.getInstance().getAccessToken().length()>6) {
                                    PineventApplication.getInstance().getSession().setIsLinkedin(true);
                                }

                                FacebookClient.getInstance().id = JSONParser.getString(obj, "fbid");
                                FacebookClient.getInstance().token = JSONParser.getString(obj, "fbauth");
                                if(Utils.isValidId(FacebookClient.getInstance().id) && FacebookClient.getInstance().token.length()>6){
                                    PineventApplication.getInstance().getSession().setIsFacebook(true);
                                }
                                //Twitter
                                TwitterClient.id = JSONParser.getString(obj, "twid");
                                if(Utils.isValidId(TwitterClient.id)){
                                    PineventApplication.getInstance().getSession().setIsTwitter(true);
                                }
                                Toast.makeText(context, context.getString(R.string.accesso_effettuato) + " "
                                        + PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName(), Toast.LENGTH_SHORT).show();
                                mainActivity.loggedLoadInfo();
                            } else {
                                if(skip == 1)
                                    mainActivity.selectItem(R.id.ricerca_eventi);
                            }
                        }
                        else if(error==-5 && PineventApplication.getInstance().isMandatoryCode()){
                            // The retry after entering a code always sends skip 0 and reads the
                            // push token from preferences again, even if skip started the first
                            // request.
                            new PopupInsertCode(getActivity(),0, R.string.access_code_hint){
                                @Override
                                public void onTextEntered(String cod) {
                                    PLog.d("reply " + cod);
                                    PreferencesManager.saveSharePreferenceCode(cod, context);
                                    String regId1 = PreferencesManager.getSharePreferenceRegId(getActivity());
                                    tryAuthenticationAndCheckCache(getActivity(), regId1, PineventApplication.getInstance().getDeviceId_2(),StartFragment.progressBar, 0);
                                }
                            }.show();

                        } else
                        {
                            // Any other error shows the unknown-user toast; the buttons are
                            // already visible again.
                            Toast.makeText(context, context.getString(R.string.utente_inesistente), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else { //(obj==null)
                    Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();  //errore login
                }
                // Runs after every parsed or unparsed answer when the session is marked as
                // LinkedIn, whether or not it was set by this answer.
                if(PineventApplication.getInstance().getSession().isLinkedin()){
                    CommonFunctions.refreshTokenLinkedinToUpdateSkill(context);
                }
            }
        }; //fine new Response.Listener
        Response.ErrorListener myFailureListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError response){
                if(StartFragment.progressBar != null)
                    StartFragment.progressBar.setVisibility(View.GONE);

                // The buttons come back so the user can pick a login method by hand.
                layoutButtons.setVisibility(View.VISIBLE);
                PLog.sendException(new RuntimeException("Errore listener login: " + response.toString() + " --- " + response.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();  //errore login
            }
        };

        try {
            // If sending throws, the error is logged and a Snackbar is attached to layoutButtons.
            CommonFunctions.getRequest("check.php", responseListenerLoginCheck, myFailureListener, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            Snackbar.make(layoutButtons, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

        // check cached file
        checkFilePdf();
    }

    /**
     * Opens LinkedinAuthActivity with the client identifiers, redirect URI and scope as extras; it
     * answers under request code 6 with an access_token extra, handled in onActivityResult.
     */
    private void showLinkedinLogin() {
        Intent loginIntent = new Intent(getContext(), LinkedinAuthActivity.class);
        loginIntent.putExtra("clientId", "YOUR_LINKEDIN_CLIENT_ID");
        loginIntent.putExtra("clientSecret", "YOUR_LINKEDIN_CLIENT_SECRET");
        loginIntent.putExtra("redirectUri", "http://linkedin");
        // Comma-separated LinkedIn permissions asked of the user.
        String scope = "r_emailaddress,r_liteprofile,w_member_social";
        loginIntent.putExtra("scope", scope);
        startActivityForResult(loginIntent, 6);
    }

    /**
     * The cache map from PreferencesManager holds file names in the cache directory with an expiry
     * timestamp. Entries whose timestamp is older than CommonFunctions.getTimestamp() have their
     * file deleted and are dropped; the others are kept, and the kept set replaces the stored map.
     * For example, with now at 1500, an entry at 1000 is deleted and one at 2000 is kept.
     */
    public void checkFilePdf(){
        HashMap<String,Long>  mapCache = PreferencesManager.getMap(getContext());
        HashMap<String,Long>  mapCacheNew = new HashMap<>();

        // With no stored map nothing is deleted and the preferences are not rewritten.
        if(mapCache!=null) {
            for (Map.Entry<String, Long> entry : mapCache.entrySet()) {
                String key = entry.getKey();
                Long value = entry.getValue();
                PLog.d("chiave-valore:" + key + value);
                if (value < CommonFunctions.getTimestamp()) {
                    File tree = new File(getContext().getCacheDir(), key);
                    // An expired entry whose file is already gone is still dropped from the map.
                    if (tree.exists()) {
                        PLog.d("esiste il file " + key);
                        boolean ret = tree.delete();
                        PLog.d("ret: " + ret);
                    } else {
                        PLog.d("non esiste il file " + key);
                    }
                } else {
                    mapCacheNew.put(key, value);
                }
            }

            // Writes only the unexpired entries, so a deleted file is never looked up again.
            PreferencesManager.replaceMap(mapCacheNew, getContext());
        }
    }

    /**
     * Builds the fragment with the push registration id and the device id; this is the only place
     * regId is set, which onCreateView needs before it can start the automatic check.
     */
    public static StartFragment newInstance(String regId, String deviceId){
        StartFragment startFragment = new StartFragment();
        startFragment.regId = regId;
        startFragment.deviceId = deviceId;
        startFragment.tryCheck = true;
        return startFragment;
    }
}
