/*
 * A single shared instance drives Facebook sign-in and account linking. joinFacebook either uses
 * the current access token or presses the activity's login button. fbGraphRequest copies profile
 * fields into public fields, then setFBProfile sends them to the backend. That goes to tryJoin,
 * which links the signed-in user, or to tryLogin, which logs in or registers. Both listeners
 * dismiss the optional progress dialog and report failure with toasts. setActivity must run before
 * any request, because every step reads the shared context. tryShareEvent opens the share dialog.
 */
package com.elnemex.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {
	
	
    /**
     * getAbsoluteUrl prefixes relative paths with this base.
     */
    private static final String BASE_URL = "https://graph.facebook.com/";
    
    /**
     * Created on the first getInstance call, then reused everywhere.
     */
    private static FacebookClient istanza;
    
    /**
     * Filled by the Graph callback and empty until then. They are sent to the backend and copied
     * into the session on registration.
     */
    public String id = "";
    public String firstName = "";
    public String lastName = "";
    /**
     * title and companyName are assigned nowhere in this class, so they stay empty unless set from
     * outside.
     */
    public String title = "";
    public String companyName = "";
    public String mail = "";
    public String pic = "";
    public String token = "";
    public String fburl = "";
    private boolean mailRichiesta = false;
    private boolean publishRichieste = false;
    /**
     * Chooses tryJoin over tryLogin in setFBProfile. joinFacebook sets it to true, and this class
     * never resets it.
     */
    public boolean join = false;
    public int objective = OBJECTIVE_OPEN;
    public Runnable azionePublish = null;
    
    /**
     * Must be assigned by the caller before tryShareEvent, because it is dereferenced there.
     */
    public ShareDialog shareDialog;

    public static final int OBJECTIVE_OPEN = 0;
    public static final int OBJECTIVE_GETINFO = 1;
    public static final int OBJECTIVE_PUBLISH = 2;
    public ImageButton buttonFacebook;
    
    /**
     * Lazily creates the shared instance. Callers reach fields through this rather than holding
     * their own references.
     */
    public static FacebookClient getInstance(){
        if(istanza == null) istanza = new FacebookClient();
        return istanza;
         
    }

    Activity context;
    /**
     * Writes through istanza, so the instance must already exist through getInstance.
     */
    public void setActivity(Activity a){
        istanza.context = a;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Sets the instance up for account linking and remembers the button to recolour on success.
     * Asks for the email read permission, then fetches the profile at once if a token exists.
     * Otherwise it clicks the activity's Facebook login button.
     */
    public void joinFacebook(ImageButton b, final BaseActivity c){
        getInstance().join = true;
        getInstance().buttonFacebook = b;
        c.loginFB.setReadPermissions("email");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            getInstance().fbGraphRequest(accessToken);
        } else {
            PLog.d("current profile =null");
            if (c != null) {
                c.loginFB.performClick();
            }
        }
    }

    /**
     * Runs after the profile fields are filled. Login passes the stored push id and the device id.
     */
    public void setFBProfile() {
        if (join) {
            tryJoin();
        } else {
            tryLogin(PreferencesManager.getSharePreferenceRegId(context), PineventApplication.getInstance().getDeviceId_2());
        }
    }


    /**
     * Listeners dismiss the dialog only when it is non-null, and this class never creates one.
     */
    ProgressBar pb;
    ProgressDialog load = null;


    /**
     * Requests the listed fields with a large picture. On success it stores the token and fields
     * in the singleton, then continues with setFBProfile. On a Graph error the callback does
     * nothing further.
     */
    public void fbGraphRequest(final AccessToken accessToken) {
        GraphRequest.GraphJSONObjectCallback requestCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                if (graphResponse.getError() == null) {
                    getInstance().token = accessToken.getToken();
                    PLog.d("my profile " + Profile.getCurrentProfile());
                    getInstance().mail = jsonObject.optString("email");
                    getInstance().firstName = jsonObject.optString("first_name");
                    getInstance().lastName = jsonObject.optString("last_name");
                    getInstance().id = jsonObject.optString("id");
                    getInstance().fburl = jsonObject.optString("link");
                    JSONObject json_response = graphResponse.getJSONObject();
                    // The picture URL is nested under picture.data.url. If that nesting is
                    // missing, JSONException is caught and pic keeps its earlier value.
                    if (json_response.has("picture")){
                        try {
                            json_response.getJSONObject("picture").getJSONObject("data").getString("url");
                            getInstance().pic = json_response.getJSONObject("picture").getJSONObject("data").getString("url");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    PLog.d("mail: " +  getInstance().mail + ", " + jsonObject.optString("id") + ", " +
                            jsonObject.optString("name") + ", " + getInstance().pic);
                    getInstance().setFBProfile();
                }
            }
        };
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,link,picture.type(large)");
        GraphRequest request = GraphRequest.newMeRequest(accessToken, requestCallback);
        request .setParameters(parameters);
        request.executeAsync();

    }



    /**
     * Sends the Facebook identity, push token, device id and app version to login.php. If the
     * version lookup fails, "versione" is simply left out.
     */
    private void tryLogin(final String regId, final String deviceId) {
    	
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_facebook", id);
        params.put("token_facebook", token);
        params.put("pushtoken",regId);
        params.put("fburl",fburl);
        // The stored access code is hashed with a fixed suffix. The retry for error -5 relies on
        // this re-reading the code saved by the prompt.
        params.put("code",Utils.md5(PreferencesManager.getSharePreferenceCode(context)+"pinevent"));
        params.put("udid",deviceId);
        try {
        	 params.put("versione", ""+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        // Derived from the Facebook id, so it is only meaningful after fbGraphRequest has set id.
        final String authCheck = Utils.md5( id + "AUTH_SECRET_PLACEHOLDER");
        params.put("auth",authCheck);
        
        
        Response.Listener<String> listener =  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	if (load != null) load.dismiss();
                PLog.d(context,"FB Login Response: " + response);
                JSONObject res = JSONParser.getObject(response);
                if (res != null) {
                    try {
                        // Handles the result codes. 0 completes login. -1 means registration: fill
                        // the session, then open RegisterActivity or register directly. -5, when a
                        // code is mandatory, prompts for a code and retries. Any other value shows
                        // a login error.
                        if (res.getInt("error") == 0) {
                            CommonFunctions.responseLoginCommonLine(res,context);
                            loggedLoadInfo();

                            //Se utente ha fatto login con linkedin aggiornare skill con quelle di linkedin
                            if(PineventApplication.getInstance().getSession().isLinkedin()){
                                CommonFunctions.refreshTokenLinkedinToUpdateSkill(context);
                            }
                        } else if(res.getInt("error") == -1) {
                            PineventApplication.getInstance().getSession().setIsFacebook(true);
                            PineventApplication.getInstance().getSession().setFirstName(firstName);
                            PineventApplication.getInstance().getSession().setLastName(lastName);
                            PineventApplication.getInstance().getSession().setCompanyName(companyName);
                            PineventApplication.getInstance().getSession().setTitle(title);
                            PineventApplication.getInstance().getSession().setMail(mail);
                            PineventApplication.getInstance().getSession().setPic(pic);
                            if(!PineventApplication.getInstance().isRegistrationMoreSimply()) {
                                Intent i = new Intent(context, RegisterActivity.class);
                                context.startActivityForResult(i,1);
                            }else{
                                // With no email from Facebook, registration uses an address built
                                // from the Facebook id instead.
                                if (mail == null || mail.isEmpty()) {
                                    CommonFunctionsEvent.tryRegisterBefore(context, FacebookClient.getInstance().id + "@mail.example",
                                            firstName, lastName, companyName, title);
                                } else {
                                    CommonFunctionsEvent.tryRegisterBefore(context, mail,
                                            firstName, lastName, companyName, title);
                                }
                            }  
                        }else if(res.getInt("error") == -5 && PineventApplication.getInstance().isMandatoryCode()){
                            // The code is saved before calling tryLogin again, so the retry hashes
                            // the new code into "code".
                            PopupInsertCode alert = new PopupInsertCode(FacebookClient.this.context, 0, R.string.access_code_hint) {
                                @Override
                                public void onTextEntered(String reply) {
                                    PLog.d("reply " + reply);
                                    PreferencesManager.saveSharePreferenceCode(reply, FacebookClient.this.context);
                                    tryLogin(regId, deviceId);
                                }
                            };
                            alert.show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    if (load != null) load.dismiss();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	if (load != null) load.dismiss();
            	String errorMessage = volleyError.toString() + " --- " + volleyError.getMessage();
            	Exception e = new RuntimeException("Errore listener login fb: "+errorMessage);
            	PLog.sendException(e);
                if(context!=null)
                Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
            }
        };
        
    	// Catches exceptions thrown while issuing the request. Debug builds print them, and other
    	// builds log them to Crashlytics.
    	try{
            CommonFunctions.getRequest("login.php", listener, errorListener, params, true, context);
        } catch (Exception e) {
        	if(PLog.isDebuggable(context)) e.printStackTrace();
        	else Crashlytics.getInstance().core.logException(e);
        	if (load != null) load.dismiss();
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Casts the context to MainActivity, so a successful login must start from that activity.
     */
    private void loggedLoadInfo(){
        MainActivity a = (MainActivity) context;
        a.loggedLoadInfo();
    }

    /**
     * Links Facebook to the session user's uid on socialjoin.php. On error 0 the session is marked
     * as Facebook and the remembered button is recoloured.
     */
    private void tryJoin() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid",PineventApplication.getInstance().getSession().getId());
        params.put("id_facebook", id);
        params.put("token_facebook", token);
        
        final String authCheck = Utils.md5( id + "AUTH_SECRET_PLACEHOLDER");
        params.put("auth",authCheck);


        Response.Listener<String> listener =  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	if (load != null) load.dismiss();
                PLog.d(context,"FB Join Response: " + response);
                JSONObject res = JSONParser.getObject(response);
                if (res != null) {
                    try {
                        if (res.getInt("error") == 0) {
                            PineventApplication.getInstance().getSession().setIsFacebook(true);
                            Toast.makeText(context,context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();
                            try {
                                if(buttonFacebook!=null)
                                    buttonFacebook.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(context,context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } 
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (load != null) load.dismiss();
				String errorMessage = volleyError.toString() + " --- " + volleyError.getMessage();
            	Exception e = new RuntimeException("Errore listener socialjoin fb: "+errorMessage);
            	PLog.sendException(e);
				if(context!=null)
            		Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
			}
		};
        try{
            CommonFunctions.getRequest("socialjoin.php", listener, errorListener, params, true,context);
        } catch (Exception e) {
        	PLog.sendException(e);
        	if (load != null) load.dismiss();
        	if(context!=null)
        		Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the shared context with the caller's activity. The shared link is a fixed resource
     * URL quoting the event name. The description is only converted from HTML for logging. Nothing
     * is shown if the dialog cannot show link content or the event is null.
     */
    public void tryShareEvent(Event evento, String typeAnalytics, String sponsorName, Activity context) {
        this.context = context;
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            if(evento!=null) {
                String desc = evento.desc;
                PLog.d("desc: " + desc);
                if(desc!=null) {
                    desc = Html.fromHtml(desc).toString();
                    // Descriptions over 100 characters are cut to their first 100, trimmed and
                    // followed by "..." in the log.
                    PLog.d("share desc: " + (desc.length()>100?desc.substring(0, Math.min(100, evento.desc.length())).trim()+"...":desc));
                }
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setQuote(evento.name)
                        .setContentUrl(Uri.parse(context.getString(R.string.link_evento_fb)))
                        .build();
                shareDialog.show(linkContent);
            }
        }
    }
}
