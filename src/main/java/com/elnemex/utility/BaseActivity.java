/*
 * Base activity that registers Facebook login and share callbacks at creation and listens for push
 * broadcasts while it is resumed. onResume sets the shared isAppInForeground flag and registers
 * the receiver; onPause clears the flag and unregisters it, so the two must stay paired. Each push
 * is parsed into the type, push_id, sid and rid fields, updates the message or notification badge
 * in the application session, and ends in receiverPush, which subclasses may override.
 */
package com.elnemex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.pinevent.PineventApplication;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so it reflects whichever BaseActivity was last resumed or paused, not this instance
     * alone.
     */
    public static boolean isAppInForeground;
    public CallbackManager callbackManager;
    public LoginButton loginFB;
    ShareDialog shareDialog ;
    /**
     * These fields hold values from the most recent push; the receiver resets them to -1 or null
     * before parsing each one.
     */
    public int type =-1;
    public String sid = null;
    String rid = null;
    public int push_id=-1;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLog.d(context, "broadcastReceiver di BaseActivity");
            int eid;
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            type=-1;
            push_id=-1;
            rid=null;
            sid=null;
            // type and push_id arrive as string extras; missing extras or non-numeric text throw,
            // and the push is logged and dropped. If type parses but push_id fails, type keeps its
            // new value and push_id stays -1.
            try {
                type = Integer.parseInt(intent.getExtras().getString("type"));
                push_id = Integer.parseInt(intent.getExtras().getString("push_id"));

            }catch (Exception e){
                PLog.d(context, e.getMessage());
                return;
            }
            PLog.d(context, "type: "+type);
            // Type 1 is a chat message: vibrate 500 ms, record sender and receiver ids, set the
            // messages badge from the unread count, and report with push_id.
            if (type == 1) {
                v.vibrate(500);
                sid = intent.getExtras().getString("sender_id");
                rid = intent.getExtras().getString("receiver_id");
                PineventApplication.getInstance().getSession().setTextBadgeMessages(Integer.parseInt(intent.getExtras().getString("unread")));
                receiverPush(type,push_id);
            }else if (type == 10 || type == 11){

                // Types 10 and 11 carry an event id and neither vibrate nor touch badges;
                // Integer.decode also accepts hex and octal forms, so "0x1F" gives 31 and "010"
                // gives 8.
                String eid_string = intent.getExtras().getString("eid");
                PLog.d("eid: "+eid_string);
                eid = Integer.decode(eid_string);
                PLog.d("int eid: "+eid);
                receiverPush(type,eid);
            }else{
                // Every other type vibrates and updates the notification badge instead of the
                // messages badge.
                v.vibrate(500);
                PineventApplication.getInstance().getSession().setTextBadgeNotification(Integer.parseInt(intent.getExtras().getString("unread")));
                receiverPush(type,-1);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One CallbackManager is shared by the login callback and the share dialog callback
        // registered below.
        super.onCreate(savedInstanceState);

        //gestione Facebook
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                PLog.d("onsuccess");
                AccessToken accessToken = loginResult.getAccessToken();
                // A successful login hands its access token to the FacebookClient singleton for
                // its graph request.
                FacebookClient.getInstance().fbGraphRequest(accessToken);
            }

            @Override
            public void onCancel() {
                PLog.d("oncancel");
            }

            @Override
            public void onError(FacebookException exception) {
                PLog.d("onerror");
            }
        });
        //gestione Facebook share
        FacebookClient.getInstance().shareDialog = new ShareDialog(this);
        // Each onCreate replaces the singleton's share dialog with one bound to this activity,
        // reporting through the same callbackManager.
        FacebookClient.getInstance().shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PLog.d("onsuccess");

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                PLog.d("onError");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppInForeground = false;
        PLog.d(this, "isAppInForeground: "+isAppInForeground);
        // Pairs with the registration in onResume; the framework throws when removing a receiver
        // that is not registered.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAppInForeground = true;
        PLog.d(this, "isAppInForeground: "+isAppInForeground);
        // The permission argument limits delivery to senders holding the c2dm SEND permission, and
        // the filter matches the c2dm RECEIVE action.
        registerReceiver(broadcastReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"),
                "com.google.android.c2dm.permission.SEND", null);
    }

    public void buttonTwitterLogin( TwitterLoginButton loginButton, Callback<TwitterSession> callback ) {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        loginButton.setCallback(callback);
    }

    /**
     * Calls AppCompatActivity's onBackPressed directly, so a subclass that overrides onBackPressed
     * can still reach the default behaviour.
     */
    public void superOnBackPressed() {
        PLog.d("superOnBackPressed di schedaEventoActivity");
        super.onBackPressed();
    }

    //quando arriva la notifica invia le analitycs con il tipo di push ricevuta
    public void receiverPush(int type, int eid){
        // Maps the push type to an analytics action: 1 message, 10 slide update, 11 poll update, 2
        // weekly, 3 daily, 4 check-in, 5 profile visit, 0 general; any other type, such as 6 or
        // 12, sends nothing.
        if(type == 1){
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push messaggio", null, this);
        }else{
            if(type == 10){
                CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento slide", null, this);
            }else {
                if (type == 11) {
                    CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento sondaggio", null, this);
                } else {
                    if (type == 2) {
                        CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push settimanale", null, this);
                    } else {
                        if (type == 3) {
                            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push giornaliera", null, this);
                        } else {
                            if (type == 4) {
                                CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push checkin", null, this);
                            } else {
                                if (type == 5) {
                                    CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push visita profilo", null, this);
                                } else {
                                    if(type == 0) {
                                        CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push generale", null, this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
