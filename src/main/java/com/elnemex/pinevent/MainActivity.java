/*
 * Hosts the app's main screen. It builds a navigation drawer with a profile header, swaps
 * fragments into content_frame, acts on push and app-link extras, keeps the toolbar's chat and
 * notification badges in step with counts from the server, and runs fused location updates.
 * onCreate wires the views, asks the server whether a code is mandatory, builds the location
 * client, schedules a permission check ten seconds later, then shows either the start fragment or
 * the tutorial. loggedLoadInfo fills the header, attaches the drawer listener and opens the first
 * screen or the push target; this class calls it when request code 1 returns OK. Badge text views
 * exist only after onCreateOptionsMenu has run, so every badge update checks them for null first.
 * The static fields are public hand-off points that push handling, app links and location fill in
 * here.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.MappaActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragment;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location client callback, failure listener, location listener and
 * permission-result callback, so buildGoogleApiClient and the FusedLocationApi calls pass "this"
 * and every answer comes back to methods of this class.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Filled by gestionePush from the "eventid" extra for push types 0, 2, 3, 4 and 11. It stays
     * -1 when the extra is absent, and it is static so other classes can read it after navigation.
     */
    static public int eventidFromPush = -1;
    /**
     * Read from the "agenda" extra in the same push branch as eventidFromPush, with -1 when the
     * extra is absent.
     */
    static public int agenda = -1;
    /**
     * Set on the UI thread from the "checkin" extra and read by the polling thread of the check-in
     * push. It is volatile so each turn of that loop sees the latest value.
     */
    public static volatile boolean checkin;
    /**
     * Read from the "type" extra in onCreate and onNewIntent. -1 means the intent came from no
     * push, so loggedLoadInfo opens the event search instead of calling gestionePush.
     */
    public static int typeNotification = -1; // 0 per push generali, 2 per push settimanale
    /**
     * Read from the "id" extra. onNewIntent reopens the event search whenever the value is not -1.
     */
    public static int eventIdFromAppLinks = -1;
    /**
     * Rebuilt on each location fix. While it is null, updateUI skips recalculating distances.
     */
    public static LatLng latLng;
    /**
     * True between onStart and onStop. The delayed review check reads it so the popup is not
     * raised on a stopped activity.
     */
    static boolean active;
    /**
     * Passed to every ListEventsFragment this class creates. This class only reads it.
     */
    public boolean isFirst = true;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    FrameLayout contentFrame;
    public Toolbar toolbar;
    SearchView searchView;
    AppCompatTextView name;
    AppCompatTextView email;
    CircleImageView circleView;
    TextView title;
    RelativeLayout headerLayout;
    ///////////////////////////////Location///////////////////////
    public Location mCurrentLocation;
    /**
     * Accuracy in metres of the last fix, -1 until the first one arrives. It is volatile because
     * the check-in polling thread reads it. The value is not reset between pushes, so a new
     * check-in wait starts from the previous fix's accuracy.
     */
    volatile float accuratezza = -1f;
    /**
     * Set to true by the 30-second timer thread and reset to false at the start of each check-in
     * wait. It ends the polling loop when no fix under 200 m arrives in time.
     */
    volatile boolean attesaTerminata = false;
    /**
     * Built in onCreate and rebuilt in onStart while no location request exists. onResume and
     * onPause use it without a null check, so they rely on onCreate having built it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until createLocationRequest runs. onStart uses that null to decide between
     * rebuilding the client and reconnecting it.
     */
    private LocationRequest mLocationRequest;
    /**
     * Local time of the last fix as formatted text, logged by updateUI and saved in
     * onSaveInstanceState.
     */
    private String mLastUpdateTime;
    /**
     * Set to this at the start of onCreate so the anonymous listeners and threads can reach the
     * activity.
     */
    private Activity context;
    //////////////////////////badges chat and notifications///////////////////
    MenuItem mappaBadge;
    /**
     * Badge text view inside the chat action's view, found in onCreateOptionsMenu. refreshBadge
     * and receiverPush skip it while it is null.
     */
    public TextView chatBadgeTextview;
    /**
     * Badge text view inside the notifications action's view, with the same lifetime as
     * chatBadgeTextview.
     */
    public TextView notificheBadgeTextview;



    /**
     * Shared handler for every unread-count request in this class: from loggedLoadInfo, onResume
     * and after a push is marked read in gestionePush.
     */
    Response.Listener<String> responseListenerPush =
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    PLog.d("MyUnreadResponse: " + response);
                    // The reply is expected to carry "badge" for unread chat messages and
                    // "push_badge" for unread notifications, for example
                    // {"badge":3,"push_badge":0}.
                    JSONObject jObject = JSONParser.getObject(response);

                    // When the reply cannot be turned into an object, the session counts and the
                    // badges stay as they were.
                    if (jObject != null) {
                        try {
                            // If "badge" is present but "push_badge" is missing, the message count
                            // is already stored when the JSONException is thrown. In that case
                            // refreshBadge is not reached, so the badges still show the older
                            // numbers.
                            PineventApplication.getInstance().getSession().setTextBadgeMessages(jObject.getInt("badge"));
                            PineventApplication.getInstance().getSession().setTextBadgeNotification(jObject.getInt("push_badge"));
                            PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() + ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());

                            // Pushes the two stored counts to the toolbar badges. With the example
                            // reply, the chat badge shows "3" and the notification badge is
                            // hidden.
                            refreshBadge();


                        } catch (JSONException e) {
                            PLog.sendException(e);
                        } catch (Exception e) {
                            PLog.sendException(e);
                        }
                    }

                }
            };

    //////////////////////////// Permissions ////////////////////////////
    int localizationPermissionCount = 0;
    /**
     * Counts how many times the calendar explanation has been shown in this activity instance.
     * After the first time it is not shown again.
     */
    int readCalendarCount = 0;
    int writeCalendarCount = 0;

    /**
     * Steps run in order: token request, views, drawer header and feature flags, notification
     * channel, toolbar, language, code check, review timer, location client and delayed permission
     * check, device id, social clients, then the first fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.d("MainActivity onCreate");
        context = this;
        setContentView(R.layout.main_activity_with_drawer);
        // The token arrives asynchronously. On success it is saved together with the app version.
        requestFcmToken();



        //Setup_toolbar_drawer

        loginFB = findViewById(R.id.login_fb);
        navigationView = findViewById(R.id.navigation_view);
        contentFrame = findViewById(R.id.content_frame);
        drawerLayout = findViewById(R.id.DrawerLayout);
        toolbar = findViewById(R.id.toolbar);


        //////////////////header//////////////
        View headerView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
        navigationView.addHeaderView(headerView);

        //Setup_on_onclick_header_of_navigation_drawer
        headerLayout = headerView.findViewById(R.id.header_layout);
        name = headerView.findViewById(R.id.name);
        email = headerView.findViewById(R.id.email);
        circleView = headerView.findViewById(R.id.circleView);

        //Inflate_menu_items
        navigationView.inflateMenu(R.menu.drawer);


        // Each flag from the application object hides one drawer entry (credits, gallery, QR
        // code). The entries stay in the menu, so selectItem still handles their ids.
        if (!PineventApplication.getInstance().isCreditsPage()) {

            PLog.d("nascondo credits");
            navigationView.getMenu().findItem(R.id.about).setVisible(false);

        }

        if (!PineventApplication.getInstance().isPhotoGallery()) {

            PLog.d("nascondo PhotoGallery");
            navigationView.getMenu().findItem(R.id.gallery).setVisible(false);

        }

        if (!PineventApplication.getInstance().isCheckinWithQrcodeReader()) {

            PLog.d("nascondo qrcode");
            navigationView.getMenu().findItem(R.id.qrcode).setVisible(false);

        }




        // The channel has to exist on API 26 and later before a notification can be posted to it.
        createNotificationChannel();



        // The toolbar becomes the action bar before getSupportActionBar is used. Without that the
        // call below has no action bar to configure.
        setSupportActionBar(toolbar);
        //Setup_drawer_toggle_in_toolbar
        if (null != toolbar) {

            // The up button is replaced by a menu icon. Tapping it opens the drawer instead of
            // navigating back, and onOptionsItemSelected does the same for android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }


        // The device language code, for example "it" or "en", becomes the global
        // Constants.language that the rest of the app reads.
        Locale l = Locale.getDefault(); // ottengo il locale predefinito
        final String language = l.getLanguage();
        Constants.language = language; // setto locale dinamicamente

         PLog.d("language: " + Constants.language);
        PLog.d("headerLayout:" + headerLayout);

        // Starts the asynchronous code-mandatory check. The result only sets a flag on the
        // application object.
        checkCode();

        // The header opens the profile when a session id exists and is not "0". Otherwise it falls
        // back to the start fragment.
        if (headerLayout != null) {

            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Any missing link in the chain (application, session, id) or the id "0"
                    // counts as not logged in.
                    if ((PineventApplication.getInstance() == null) || (PineventApplication.getInstance().getSession() == null) || (PineventApplication.getInstance().getSession().getId() == null) || (PineventApplication.getInstance().getSession().getId().equals("0"))) {
                        logoutAndStart(null);
                    } else {
                        searchView.setVisibility(View.GONE);
                        if (mappaBadge != null) {
                            mappaBadge.setVisible(false);
                        }
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        // The "il_tuo_profilo" tag lets onActivityResult and
                        // onRequestPermissionsResult find this fragment and forward results to it.
                        fragmentTransaction.replace(R.id.content_frame, IlTuoProfilo.newInstance(), "il_tuo_profilo");
                        try {
                            // commitAllowingStateLoss lets the swap go through even after the
                            // activity state has been saved. If it still throws
                            // IllegalStateException, the exception is logged and the screen stays
                            // as it was.
                            fragmentTransaction.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            PLog.sendException(e);
                        }

                    }
                    drawerLayout.closeDrawers();
                }
            });
        }


        // The review popup is scheduled only while the stored preference still asks for a review.
        // popupRecensione turns the preference off for two of its three answers.
        if (PreferencesManager.getSharePreferenceShowReview(context)) {

            waitForShowPopup();

        }

        // The client has to exist before the delayed permission task runs, because that task can
        // reach createLocationRequest, which connects this client.
        buildGoogleApiClient();

        // The first location permission check runs about ten seconds after launch, on the UI
        // thread.
        startTaskCheckForLocalizationPermission();


        title = findViewById(R.id.title);


    // searchView has to be assigned before logoutAndStart or tutorial runs below, because both
    // hide it.
    searchView = findViewById(R.id.search);

       //getDeviceID
        try {
            // When Play Services are missing, checkPlayServices shows a dialog or finishes the
            // activity. The device id below is still read and stored either way.
            if (checkPlayServices()) {

                getDeviceID();

            } else {
                PLog.d("No valid Google Play Services APK found.");
            }
            // ANDROID_ID is stored both on the application object and in preferences. Any
            // exception here is only logged.
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PineventApplication.getInstance().setDeviceId(deviceId);
            PreferencesManager.saveSharePreferenceUdid(deviceId, getBaseContext());
        } catch (Exception e) {
            PLog.sendException(e);
        }


        // Both social clients get this activity, presumably so their flows can be started from
        // here.
        FacebookClient.getInstance().setActivity(this);
        TwitterClient.getInstance().setActivity(this);


        // The push type is captured now and acted on later in loggedLoadInfo, once the user is
        // logged in.
        typeNotification = getIntent().getIntExtra("type", -1);


        PLog.d("controllo se sto aprendo una push -> type: " + typeNotification);

        // Example: once the second tutorial is marked shown, or the app has no tutorial, the start
        // fragment opens. Otherwise the tutorial fragment opens.
        if ((PreferencesManager.getSharePreferenceTutorial2Shown(context)) || (!PineventApplication.getInstance().isThereIsTutorial())) {

            logoutAndStart(null);

        } else {

            tutorial();

        }
    }



    /**
     * Registers one channel with id "0", named after the app plus " notification", at default
     * importance. On API levels below 26 nothing is done.
     */
    private void createNotificationChannel() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // api 26 and above

            // Create the NotificationChannel
            String channelId = "0";
            String appName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, appName + " notification", importance);
            channel.setDescription(appName + " notification");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // If a channel with this id already exists, the system keeps its importance, so
            // calling this on every onCreate does not reset what the user changed.
            notificationManager.createNotificationChannel(channel);
            PLog.d("Notification channel created");

        }


    }

    /**
     * Asks get_pin.php whether a code is mandatory and stores the answer as a boolean on the
     * application object. The error listener only logs, so a network failure leaves the previous
     * flag untouched.
     */
    private void checkCode() {
        Map<String, String> params = new HashMap<>();
        Map<String, String> files = new HashMap<>();

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener error: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d("Response: " + response);
                JSONObject jObject = JSONParser.getObject(response);

                if (jObject != null) {
                    // -1 stays only if the parse fails, and that path sets the flag to false in
                    // the catch below.
                    int ask_pin = -1;
                    try {
                        JSONObject data = jObject.getJSONObject("data");
                        ask_pin = data.getInt("ask_pin");

                        // Only the exact value 1 makes the code mandatory. Example: ask_pin 0 or 2
                        // both give false.
                        if (ask_pin == 1) {

                            PineventApplication.getInstance().setMandatoryCode(true);
                        } else {

                            PineventApplication.getInstance().setMandatoryCode(false);
                        }
                    } catch (Exception e) {
                        PLog.sendException(e);
                        // A missing "data" object or "ask_pin" field is treated as "no code
                        // required".
                        PineventApplication.getInstance().setMandatoryCode(false);
                    }
                }
            }

        };

        try {

            // When the request cannot even be built or queued, the flag is set to false and the
            // user sees a connection error toast.
            CommonFunctions.getRequest("get_pin.php", listener, errorListener, params, true, this);

        } catch (Exception e) {
            PLog.sendException(e);
            PineventApplication.getInstance().setMandatoryCode(false);
            Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Switches content_frame to the screen for a drawer item id and then closes the drawer. Each
     * branch also sets the search field and the map action for that screen. The fragment tags used
     * here ("eventi", "evento", "eventi_agenda", "eventi_recenti", "conversazioni", "gallery",
     * "qrcode") are how onActivityResult, onNewIntent, updateUI and receiverPush find the live
     * fragment.
     */
    public void selectItem(int index) {

        PLog.d(context, "index selected: " + index);

        // update the main content by replacing fragments


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each case builds its own fragment but commits the same transaction. Every commit is
        // wrapped because commitAllowingStateLoss can still throw IllegalStateException, for
        // example after the activity is destroyed.
        switch (index) {

            case R.id.ricerca_eventi:
                // In multi-event mode the search field and the map action stay visible on the
                // list. In single-event mode the toolbar is hidden and the event page for the
                // session's single event id is shown instead.
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                    if (mappaBadge != null) {
                        mappaBadge.setVisible(true);
                    }
                    searchView.setVisibility(View.VISIBLE);
                    // The third argument picks which list ListEventsFragment shows: 0 here, 1 for
                    // agenda and 2 for recently visited.
                    fragmentTransaction.replace(R.id.content_frame, ListEventsFragment.newInstance(index, isFirst, 0), "eventi");
                } else {

                    if (mappaBadge != null) {
                        mappaBadge.setVisible(false);
                    }
                    // Only the default branch below makes the toolbar visible again.
                    toolbar.setVisibility(View.GONE);
                    // Tagged "evento" so that push updates and activity results can reach the
                    // single-event page.
                    fragmentTransaction.replace(R.id.content_frame, SchedaEventoFragment.newInstance(PineventApplication.getInstance().getSession().getSingleEid(), 0), "evento");
                }
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.in_agenda:

            PLog.d(context,"select item 3");
            searchView.setVisibility(View.GONE);
            if (mappaBadge != null) {
                mappaBadge.setVisible(false);
            }
            // Same fragment class as the event search but with list kind 1 and a different tag.
            // onNewIntent and updateUI, which look up "eventi", do not reach it.
            fragmentTransaction.replace(R.id.content_frame, ListEventsFragment.newInstance(index, isFirst, 1), "eventi_agenda");
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                PLog.sendException(e);
            }
            break;
            case R.id.ultimi_visitati:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }
                fragmentTransaction.replace(R.id.content_frame, ListEventsFragment.newInstance(index, isFirst, 2), "eventi_recenti");
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.chat:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                // Tagged "conversazioni" so that receiverPush can refresh the list when a chat
                // push arrives.
                fragmentTransaction.replace(R.id.content_frame, ConversationsFragment.newInstance(Constants.tipoActivity.MAIN_ACTIVITY), "conversazioni");
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.notifiche:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                // Added without a tag, so nothing in this class looks it up later.
                fragmentTransaction.replace(R.id.content_frame, NotificationCenterFragment.newInstance(Constants.tipoActivity.MAIN_ACTIVITY));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.gallery:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, GalleryFavouriteFragment.newInstance(index), "gallery");
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.qrcode:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }
                fragmentTransaction.replace(R.id.content_frame, QrcodeFragment.newInstance(index), "qrcode");
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.contatti:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, BigliettiDaVisitaFragment.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.about:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, About.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;
            case R.id.powered_by:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, PoweredBy.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.impostazioni:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, SettingsFragment.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            case R.id.visitato:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, ChiTiHaVisitatoFragment.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

            // Any id not matched above, including unknown ones, opens the settings screen and
            // restores the toolbar.
            default:

                toolbar.setVisibility(View.VISIBLE);
                if (mappaBadge != null) {
                    mappaBadge.setVisible(false);
                }

                fragmentTransaction.replace(R.id.content_frame, SettingsFragment.newInstance(index));
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    PLog.sendException(e);
                }
                break;

        }

        // Closing drawer
        drawerLayout.closeDrawers();

    }



    /**
     * Shows the start fragment, handing it the stored FCM registration id and the second device
     * id. The headerLayout argument is not read.
     */
    public void logoutAndStart(RelativeLayout headerLayout) {


        searchView.setVisibility(View.GONE);
        if (mappaBadge != null) {
            mappaBadge.setVisible(false);
        }

        // The token is read from preferences, where requestFcmToken saves it when its task
        // succeeds.
        String regId = PreferencesManager.getSharePreferenceRegId(context);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The "startFragment" tag is how onActivityResult forwards request code 140 to this
        // screen.
        fragmentTransaction.replace(R.id.content_frame, StartFragment.newInstance(regId, PineventApplication.getInstance().getDeviceId_2()), "startFragment");
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PLog.sendException(e);
        }

    }

    /**
     * Shows the tutorial in place of the start fragment, with the search field and the map action
     * hidden.
     */
    public void tutorial() {


        searchView.setVisibility(View.GONE);
        if (mappaBadge != null) {
            mappaBadge.setVisible(false);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, TutorialFragment.newInstance());
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PLog.sendException(e);
        }


    }

    /**
     * Runs once the user is logged in. It fills the drawer header from the session, marks the
     * session logged, connects the drawer items to selectItem, opens either the push target or the
     * event search, fetches unread counts and reads the app-link id.
     */
    public void loggedLoadInfo() {

        PLog.d(context.getString(R.string.loading));

        // A missing first or last name shows up as the text "null" on its side of the space,
        // because Java string concatenation prints null that way.
        name.setText(PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName());
        email.setText(PineventApplication.getInstance().getSession().getMail());
        if (PineventApplication.getInstance().getSession().getPic() != null) {
            Utils.setRemoteImagePic(circleView, PineventApplication.getInstance().getSession().getPic(), R.drawable.placeholder);
        }

        // Marked only here, after the header is filled, so the logged flag is set only after the
        // session data has been read.
        PineventApplication.getInstance().getSession().setLogged(true);
        PLog.d("LOGGED TRUE");

        PLog.d("PineventApplication.getInstance().getSingleMultiEvents(): " + PineventApplication.getInstance().getSingleMultiEvents());

        // In single-event mode the history entry is hidden. Its position in the menu comes from
        // the application object, not from a menu id.
        if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
            navigationView.getMenu().getItem(PineventApplication.getInstance().getIndiceCronologiaDaNasconderePerSingleEvents()).setVisible(false);
        }

        // Drawer items do nothing until this listener is set, so before login the drawer only
        // reacts through its header.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //Mark the selected item as checked
                menuItem.setCheckable(true);
                // The tapped item is made checkable and checked so the drawer highlights it before
                // the screen switches.
                menuItem.setChecked(true);
                selectItem(menuItem.getItemId());
                return true;
            }
        });

        // A pending push type takes priority over the default event search.
        if (typeNotification != -1) {

            gestionePush(typeNotification);
        } else {

            selectItem(R.id.ricerca_eventi);

        }


        PLog.d("mainActivity - getUnread - loggedLoadInfo");
        // Unread counts are fetched again on every login so the badges match the server.
        CommonFunctions.getUnread(this, responseListenerPush);


        ///////////////app links///////

        try {
            // Without extras, the app-link id keeps its previous value.
            if ((getIntent() != null) && (getIntent().getExtras() != null)) {

                eventIdFromAppLinks = getIntent().getExtras().getInt("id", -1);

            }

            PLog.d("loggedLoadInfo - app links id: " + eventIdFromAppLinks);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows each badge with its session count when the count is above zero, and hides it
     * otherwise. Example: 0 messages and 7 notifications hide the chat badge and show "7" on the
     * notifications badge. Exceptions are logged, not thrown.
     */
    public void refreshBadge() {
        PLog.d("refreshBadge");

        try {

            PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() + ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());


            // Null until onCreateOptionsMenu has run. Then the stored counts are applied there
            // through ActionItemBadge instead.
            if (chatBadgeTextview != null ) {


                    // The text is set in both branches, so a hidden badge shows the right number
                    // if something else makes it visible.
                    if (PineventApplication.getInstance().getSession().getTextBadgeMessages() > 0) {

                        chatBadgeTextview.setVisibility(View.VISIBLE);
                        chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                    } else {

                        chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                        chatBadgeTextview.setVisibility(View.GONE);

                    }


            }

            if (notificheBadgeTextview != null ) {

                        if (PineventApplication.getInstance().getSession().getTextBadgeNotification() > 0) {

                            notificheBadgeTextview.setVisibility(View.VISIBLE);
                            notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                        } else {

                            notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                            notificheBadgeTextview.setVisibility(View.GONE);

                        }
            }


        } catch (Exception e) {
            PLog.sendException(e);
        }

    }

    /**
     * First redraws the badges from the cached counts, then restarts location updates, then asks
     * the server for fresh counts.
     */
    @Override
    public void onResume() {
        PLog.d("MainActivity onResume");
        super.onResume();

        PLog.d("MainActivity refreshBadge onResume");
        // Shows the cached counts at once. The server reply then corrects them through
        // responseListenerPush.
        refreshBadge();


        // Updates resume only with fine location granted and the client already connected.
        // Otherwise onConnected starts them once the connection comes up.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }


        PLog.d("mainActivity - getUnread - onResume");
        // The request is skipped until the menu exists, because its reply could not be shown
        // anyway.
        if ((chatBadgeTextview != null) || (notificheBadgeTextview != null)) {
            CommonFunctions.getUnread(this, responseListenerPush);
        }

    }

    /**
     * Marks the activity active and prepares the location client.
     */
    @Override
    public void onStart() {
        super.onStart();
        PLog.d("MainActivity onStart");
       // Read by the review timer thread.
       active = true;

        // While no request exists yet, the client is rebuilt, replacing the one from onCreate.
        // Once createLocationRequest has run, the existing client is reconnected, but only if fine
        // location is granted.
        if (mLocationRequest == null) {
            buildGoogleApiClient();
        } else {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            }

        }
    }

    /**
     * After 20 seconds, and only if the activity is still started, this either raises the review
     * popup or counts one more launch. Example: with the counter at 0, five such launches bring it
     * to 5, and the sixth shows the popup.
     */
    public void waitForShowPopup() {

        Thread t = new Thread() {

            public void run() {
                try {
                    // The sleep runs on a background thread. The preference and dialog work below
                    // go back to the UI thread through runOnUiThread.
                    sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Leaving the screen within the 20 seconds means the launch is not
                        // counted.
                        if (context != null && active) {
                            int contatoreAccessi = PreferencesManager.getContatoreAccessi(context);

                            PLog.d(context, "onCreate - contatoreAccessi: " + contatoreAccessi);
                            // The counter is not increased when the popup shows. While reviews
                            // stay enabled, every later qualifying launch shows the popup again
                            // until the user picks an answer that changes that.
                            if (contatoreAccessi == 5) {
                                popupRecensione();

                            } else {
                                // Counts this launch toward the next popup.
                                PreferencesManager.setContatoreAccessi(context, contatoreAccessi + 1);
                            }

                        }
                    }
                });
            }
        };

        t.start();
    }

    /**
     * Asks for a store review and offers three answers that change how waitForShowPopup behaves
     * later.
     */
    public void popupRecensione() {
        BlockAlert alertRecensione = new BlockAlert(this);
        alertRecensione.setHeaderTitle(getString(R.string.vota));
        alertRecensione.setHeaderMessage(getString(R.string.recensione));
        alertRecensione.add(0, getString(R.string.vota_ora), 0);
        alertRecensione.add(1, getString(R.string.no_voto), 0);
        alertRecensione.add(2, getString(R.string.vota_dopo), 0);
        alertRecensione.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem action) {

                // The ids are the ones given to add() above: 0 rate now, 1 never, 2 later.
                switch (action.getItemId()) {

                    case 0:
                        final String appPackageName = Constants.idApp;
                        // Opens the store listing for Constants.idApp through the market: scheme.
                        // It also turns off future review popups.
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        PreferencesManager.setSharePreferenceShowReview(context, false);
                        break;
                    // Declining turns off review popups without opening the store.
                    case 1:
                        PreferencesManager.setSharePreferenceShowReview(context, false);
                        break;
                    // Resetting the counter to 0 means five more counted launches before the popup
                    // returns.
                    case 2:
                        PreferencesManager.setContatoreAccessi(context, 0);
                        break;
                }
            }
        });
        alertRecensione.show();

    }

    /**
     * Clears the active flag and disconnects the location client.
     */
    @Override
    public void onStop() {
        super.onStop();
        PLog.d("MainActivity onStop");
      // From now on the review timer will not show its popup.
      active = false;

        // The disconnect happens only when fine location is granted, which is the same condition
        // under which onStart connects.
        if ((mGoogleApiClient != null)) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.disconnect();
            }
        }

    }

    /**
     * Stops location updates when leaving the foreground. removeLocationUpdates needs a connected
     * client, so that is checked first.
     */
    @Override
    public void onPause() {
        super.onPause();

        // mGoogleApiClient is built in onCreate, so it is not null here.
        if (mGoogleApiClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                stopLocationUpdates();
            }
        }
    }



    /**
     * Fetches the FCM instance token asynchronously. On success it stores the token and the app
     * version in preferences. A failed task returns without saving anything.
     */
    private void requestFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // If the task fails, no token or version is saved, so the stored registration id
                // keeps its earlier value.
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new FCM registration token
                String newToken = task.getResult().getToken();
                PLog.d("newToken from requestFcmToken: " + newToken);
                // The stored token is what logoutAndStart and invitoALoginSuLinkedin later hand to
                // StartFragment.
                PreferencesManager.saveSharePreferenceRegId(newToken, getApplicationContext());
                PLog.d("versione app: " + (int) getVersionApp());

                // The long version code is cast to int, so on API 28 and later only its low 32
                // bits are kept.
                PreferencesManager.saveSharePreferenceAppVersion(getApplicationContext(), (int) getVersionApp());


            }
        });
    }

    /**
     * Reads the installed version code: getLongVersionCode on API 28 and later, the int
     * versionCode field before that. If the package lookup fails, it returns 0.
     */
    private long getVersionApp() {
        Context context = getApplicationContext();
        long versionCode = 0;

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);


            // getLongVersionCode combines the major version in the high 32 bits with the ordinary
            // version code in the low 32 bits.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }


            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void getDeviceID() {



    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A recoverable error shows the library's dialog with
        // request code 9000 and returns false. An unrecoverable one finishes the activity and also
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                PLog.d(context, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Handles intents delivered to the running activity: search queries, push types and app-link
     * ids, in that order.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        PLog.d("onNewIntent");

        // setIntent has to come first, because everything below, and gestionePush, reads the
        // extras through getIntent().
        setIntent(intent);
        // A search query is saved to the recent-suggestions provider and run in the event list, if
        // that list is on screen.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.elnemex.search.PineventSuggestionProvider", 1);
            // The null second argument stores the query without an extra display line.
            suggestions.saveRecentQuery(query, null);


            PLog.d(context, "onNewIntent, search query: " + query);

            // Only the list tagged "eventi", opened by the event search in multi-event mode, can
            // run the query. Otherwise the query is only saved and shown in the search field.
            ListEventsFragment firstFragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
            searchView.setQuery(query, false);
            searchView.clearFocus();
            if (firstFragment != null) {
                // The search field is filled and loses focus before the list runs the query, so
                // the keyboard closes.
                firstFragment.searchAllEvents(query, true);
            }

        }

        PLog.d("onNewIntent");
        // A new push type overwrites the static value. Unlike onCreate, the push is handled right
        // away rather than waiting for login.
        typeNotification = getIntent().getIntExtra("type", -1);

        PLog.d("ONNEWINTENT controllo se sto aprendo una push -> type: " + typeNotification);
        if (typeNotification != -1) {

            gestionePush(typeNotification);
        }

        ///////////////links///////

        try {
            // When the intent has no extras, getExtras() returns null. The exception is caught and
            // eventIdFromAppLinks keeps its earlier value.
            eventIdFromAppLinks = getIntent().getExtras().getInt("id", -1);
            PLog.d("app links id: " + eventIdFromAppLinks);


            // Any app-link id brings back the event search, which in single-event mode is the
            // event page.
            if (eventIdFromAppLinks != -1) {

                selectItem(R.id.ricerca_eventi);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Marks the push read on the server, then opens the screen that matches its type and logs the
     * opening to analytics. Types 0, 2, 3, 4 and 11 carry an event id. Type 1 opens a chat and
     * type 5 opens profile visits. Other types only get marked read.
     */
    private void gestionePush(int type) {

        PLog.d("gestione push type: " + type);

        // A missing "push_id" extra sends -1. When the server answers, unread counts are fetched
        // again so the badges drop.
        CommonFunctions.readNotification(getIntent().getIntExtra("push_id", -1), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "Notification Response: " + response);

                try {
                    // analizzo la risposta e ne ricavo il numero di unreadMessages
                    CommonFunctions.getUnread(MainActivity.this, responseListenerPush);
                } catch (Exception e) {
                    PLog.sendException(e);
                }
            }
        }, this);

        try {

            // The event-related types share the reads of eventid and agenda before branching.
            if ((type == 0) || (type == 2) || (type == 3) || (type == 4) || (type == 11)) {


                // These statics are set before selectItem, so the fragment it creates can read
                // them.
                eventidFromPush = getIntent().getIntExtra("eventid", -1);

                agenda = getIntent().getIntExtra("agenda", -1);
                PLog.d(context, "agenda0: " + agenda);


               // Weekly (2) and daily (3) pushes open the agenda. The poll push (11) and the
               // general push (0) open the event search.
               if ((type == 2)) { //push settimanale

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push settimanale", eventidFromPush + "", this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Weekly");

                    // The in_agenda case in selectItem shows the agenda list.
                    selectItem(R.id.in_agenda);

                } else if ((type == 11)) { //push di sondaggio pubblicato

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push aggiornamento sondaggio", eventidFromPush + "", this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Poll");

                    selectItem(R.id.ricerca_eventi);

                } else if ((type == 3)) { //push giornaliera

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push giornaliera", eventidFromPush + "", this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Day");

                    selectItem(R.id.in_agenda);

                } else if ((type == 0)) { //push generale

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push generale", eventidFromPush + "", this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Promo");

                    // Id 0 is the general notification's id. Cancelling it takes the notification
                    // off the status bar.
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(0);

                    selectItem(R.id.ricerca_eventi);

                } else if ((type == 4)) { //push checkin

                    // A progress dialog blocks the screen while a precise enough location is
                    // awaited. It is dismissed on the UI thread when the wait ends.
                    final ProgressDialog load = ProgressDialog.show(context, null, context.getString(R.string.attesa_localizzazione));

                    // A false or missing extra stops the wait after the first two-second check.
                    checkin = getIntent().getBooleanExtra("checkin", false);

                    // Reset here because an earlier check-in wait may have left it true.
                    attesaTerminata = false;

                    // Upper bound for the wait. After 30 seconds this thread sets attesaTerminata
                    // and the polling loop stops at its next check.
                    Thread tAttesaMassima = new Thread() {

                        public void run() {
                            try {
                                sleep(30000); //attesa x 30 sec per la localizzazione
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            attesaTerminata = true;
                        }
                    };

                    tAttesaMassima.start();


                    // Checks every two seconds and keeps waiting while accuracy is 200 m or worse,
                    // time remains and check-in is still requested. Example: fixes of 350 m and
                    // then 120 m end the wait on the first check after the 120 m fix. If no fix
                    // beats 200 m, the wait ends at the first check after 30 s.
                    Thread t = new Thread() {

                        public void run() {
                            // do-while, so there is always at least one two-second wait. An
                            // accuracy of -1, meaning no fix yet, also ends the loop at that first
                            // check.
                            do {
                                try {
                                    sleep(2000); //aspetto x 2 sec
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                PLog.d(context, "..." + accuratezza + "attesaTerminata: " + attesaTerminata);
                            } while ((accuratezza >= 200.0f) && (!attesaTerminata) && (checkin == true));

                            // Dialog, notification and fragment work must happen on the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    load.dismiss();
                                    PLog.d(context, accuratezza + "attesaTerminata: " + attesaTerminata);


                                    PLog.d(context, "gestionePush tipo checkin");
                                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Id 4 is the check-in notification's id.
                                    manager.cancel(4);

                                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Checkin");
                                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push checkin", eventidFromPush + "", MainActivity.this);

                                    selectItem(R.id.in_agenda);
                                }
                            });
                        }
                    };

                    t.start();


                }
            } else {
                // The event search opens first, so returning from ChatActivity lands on it. The
                // chat opens for the push sender with eid -1 and broadcast 0.
                if ((type == 1)) { // push chat

                    selectItem(R.id.ricerca_eventi);


                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push messaggio", null, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Chat");
                    // userId and username are copied straight from the push intent, with no
                    // default when they are missing.
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("userId", getIntent().getStringExtra("userId"));
                    intent.putExtra("username", getIntent().getStringExtra("username"));
                    intent.putExtra("eid", -1);
                    intent.putExtra("broadcast", 0);
                    startActivity(intent);

                } else if ((type == 5)) { //push visita profilo

                    // Profile-visit pushes open the "visitato" screen.
                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push visita profilo", null, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Profile");
                    selectItem(R.id.visitato);


                }
            }

            PLog.d(this, "controllo se sto aprendo una push -> type, eid: " + type + ", " + eventidFromPush + "\n checkin: " + checkin);
            // Removing "type" means a later read of the same intent finds no push type. The static
            // typeNotification still keeps the old value.
            getIntent().removeExtra("type");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the user to log in with LinkedIn. OK shows the start fragment, and "no thanks" only
     * closes the alert. Strings come from the passed context, not from the activity.
     */
    public void invitoALoginSuLinkedin(final Context context, String message) {
        BlockAlert alert;
        alert = new BlockAlert(context);
        alert.setHeaderTitle(context.getString(R.string.linkedin_login));
        alert.setHeaderMessage(message);
        alert.add(0, context.getString(R.string.ok), 0);
        alert.add(1, context.getString(R.string.no_grazie), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem action) {

                // Only id 0, the OK button, does anything.
                if (action.getItemId() == 0) {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, StartFragment.newInstance(PreferencesManager.getSharePreferenceRegId(context), PineventApplication.getInstance().getDeviceId_2()), "startFragment");

                    try {
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        PLog.sendException(e);
                    }

                }

            }
        });
        alert.show();


    }

    /**
     * Sends each result to the fragment or handler that started the request. The three if-chains
     * check disjoint codes (140, 3, 2, 64206 / 1, 5 / 123), so every code reaches at most one of
     * them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        PLog.d(context, "onActivityResult-  code: " + requestCode);
        // Code 140 is forwarded to every matching fragment currently in the manager: start,
        // profile, single event (only in single-event mode) and event list. Each forward has its
        // own try.
        if (requestCode == 140) {


            //implemento il login twitter in pagina "inizio"
            try {

                StartFragment startF = (StartFragment) getSupportFragmentManager().findFragmentByTag("startFragment");
                if (startF != null) {
                    PLog.d("twitter login start fragment eseguito");
                    startF.onActivityResult(requestCode, resultCode, intent);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            //implemento il login twitter in pagina "il tuo profilo"
            try {

                IlTuoProfilo ituoprofilo = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");

                if (ituoprofilo != null) {
                    PLog.d(context, "twitter login 'il tuo profilo' eseguito");
                    ituoprofilo.onActivityResult(requestCode, resultCode, intent);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //implemento il login twitter dalla pagina dell'evento 'single eventi'
            try {


                // The "evento" lookup is limited to single-event mode, the only mode in which
                // selectItem creates that tag.
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                    SchedaEventoFragment singleEvent = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
                    if (singleEvent != null) {
                        PLog.d(context, "twitter login scheda evento eseguito");
                        singleEvent.onActivityResult(requestCode, resultCode, intent);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

//implemento il login twitter in pagina "listaEventi"

            try {
                // Multi-event list screen, which selectItem tags "eventi".
                ListEventsFragment listEvF = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
                if (listEvF != null) {
                    PLog.d("twitter login list events eseguito");
                    listEvF.onActivityResult(requestCode, resultCode, intent);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (requestCode == 3) {

            // Codes 3 and 2 are forwarded to the profile screen, and only when the result is OK.
            if (resultCode == Activity.RESULT_OK) {
                try {

                    IlTuoProfilo ituoprofilo = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");

                    if (ituoprofilo != null) {

                        ituoprofilo.onActivityResult(requestCode, resultCode, intent);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == 2) {

            // Same forwarding as code 3.
            if (resultCode == Activity.RESULT_OK) {
                try {

                    IlTuoProfilo ituoprofilo = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");

                    if (ituoprofilo != null) {
                        ituoprofilo.onActivityResult(requestCode, resultCode, intent);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if ((requestCode == 64206) && (resultCode == Activity.RESULT_OK)) {


            // Only an OK result for this code reaches callbackManager, which this class does not
            // declare.
            callbackManager.onActivityResult(requestCode, resultCode, intent);

        }

        // An OK result for code 1 completes login and loads the main screen through
        // loggedLoadInfo.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                loggedLoadInfo();
            }
        } else if (requestCode == 5) {

            if (resultCode == Activity.RESULT_OK) {

                // Code 5 comes from the map and the conversations screen, both started from the
                // toolbar.
                ListEventsFragment listEvF = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");


                // The intent is read only on RESULT_OK, when the started activity returned data.
                boolean markerClicked = intent.getBooleanExtra("markerClicked", false);
                // The map's icon shows also before the login, when no event list is there to fill.
                if (markerClicked && listEvF != null) {

                    // The clicked marker's data is handed over through the static
                    // PineventMapFragment.markerClickedParameter, not through the intent.
                    listEvF.popolaLista(PineventMapFragment.markerClickedParameter, false);

                }
            }

        }


        // Code 123 goes to the single-event page or to the event list, depending on the mode.
        if (requestCode == 123) {

            if (resultCode == Activity.RESULT_OK) {

                // Picks the fragment that selectItem created for the current mode.
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                    try {
                        SchedaEventoFragment singleEvent = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
                        if (singleEvent != null) {
                            singleEvent.onActivityResult(requestCode, resultCode, intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else {

                    try {
                        ListEventsFragment listEvF = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
                        if (listEvF != null) {
                            listEvF.onActivityResult(requestCode, resultCode, intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles permission answers. 0 is calendar, 4 is location, and 1 and 8 are forwarded to the
     * profile screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PLog.d("onRequestPermissionsResult MainActivity");

        // Calendar request: it counts as granted only when exactly two results arrive and the
        // first is granted.
        if (requestCode == 0) {

            PLog.d("Received response for READ_CALENDAR permission request." + grantResults.length);


            // A cancelled request returns an empty array, which falls into the not-granted branch.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                PLog.d("READ_CALENDAR permission has now been granted. Showing preview.");
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
            } else {
                PLog.d("READ_CALENDAR permission was NOT granted.");

                // The explanation depends on the rationale flag for WRITE_CALENDAR, even though
                // this branch is about the read result.
                boolean showRequestPermissionRationaleWriteCal = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_CALENDAR);

                // The explanation is shown at most once per activity instance.
                if (readCalendarCount == 0 && showRequestPermissionRationaleWriteCal) {

                    CommonFunctionsPermission.explainPermissionCalendar(this);

                    readCalendarCount++;
                }

            }
        } else if (requestCode == 4) {

            PLog.d("Received response for ACCESS_FINE_LOCATION permissions request.");


            // Location request code 4 comes from requestForLocalizationPermission. An empty or
            // denied result takes the else branch.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {


                // Once permission is granted, createLocationRequest connects the client, and
                // onConnected then starts updates.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    createLocationRequest();
                }

            } else {


                PLog.d("ACCESS_FINE_LOCATION permissions were NOT granted. " + localizationPermissionCount);
                // False after a denial usually means "don't ask again" was chosen, so only the app
                // settings can grant the permission.
                boolean showRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION);

                // When no rationale is shown, the settings dialog appears and the counter does not
                // move, so it reappears on each such denial. The rationale path raises the
                // counter, so later denials show nothing.
                if (localizationPermissionCount == 0) {
                    if (!showRequestPermissionRationale) {
                        permissionRequestNeverAskAgain(getString(R.string.text_toast_got_to_settings_permission_localization));

                    } else {
                        CommonFunctionsPermission.explainPermissionLocalization(this, getString(R.string.permission_localization_rationale));

                        localizationPermissionCount++;
                    }
                }
            }
        } else if (requestCode == 1) {

            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");

            // Code 1 is forwarded unchanged to the profile fragment when it is present.
            IlTuoProfilo ituoprofilo = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");

            if (ituoprofilo != null) {
                ituoprofilo.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }


        } else if (requestCode == 8) {
            try {

                // Code 8 is forwarded the same way, inside its own try.
                IlTuoProfilo ituoprofilo = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");

                if (ituoprofilo != null) {
                    ituoprofilo.onRequestPermissionsResult(requestCode, permissions, grantResults);

                }
            } catch (Exception e) {

                e.printStackTrace();
            }


        }
    }




    /**
     * Tells the user to enable location in the app settings. OK opens them and No only closes the
     * alert.
     */
    private void permissionRequestNeverAskAgain(String text) {
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent ev) {

                // Touches outside the alert are reported as handled and every other touch as not
                // handled.
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }

                return false;
            }
        };

        alert.setHeaderTitle(getString(R.string.title_permission_dialog));
        alert.setHeaderMessage(text);
        alert.add(0, getString(R.string.ok), 0);
        alert.add(1, getString(R.string.no), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem action) {

                // Opens the settings screen. The argument 4 is not read by goToSettings.
                if (action.getItemId() == 0) {

                    goToSettings(4);


                } else if (action.getItemId() == 1) {


                }

            }

        });
        alert.show();
    }

    /**
     * Opens this app's system details page, where permissions can be changed.
     */
    private void goToSettings(int code) {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen in its own task.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myAppSettings);

    }


    /**
     * If the helper reports the permission as available, the request is built and the client
     * connected at once. Otherwise the permission flow starts. The code argument is passed only to
     * the helper.
     */
    public void checkForLocalizationPermissionAndDoRequest(int code, String rationale) {
        //localization
        PLog.d("checkForLocalizationPermission - MainActivity");
        // The helper takes the activity and the request code.
        if (CommonFunctionsPermission.checkForLocalizationPermission(this, code)) {
            createLocationRequest();
        } else {
            requestForLocalizationPermission(rationale);
        }


    }

    /**
     * Shows the app's explanation when the system says one is due. Otherwise it asks the system
     * directly with code 4, whose answer comes back to onRequestPermissionsResult.
     */
    public void requestForLocalizationPermission(String rationale) {
        //localization

        boolean showRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION);

        PLog.d("shouldShowRequestPermissionRationale: " + showRequestPermissionRationale);
        // With a rationale shown, no system request is made here. The explanation helper is left
        // to follow up.
        if (showRequestPermissionRationale) {

            PLog.d(getString(R.string.permission_localization_rationale));
            CommonFunctionsPermission.explainPermissionLocalization(this, rationale);
        } else

        {
            // Code 4 sends the answer to the location branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);

        }


    }

    ///////////////////////LOCATOR//////////////////

    protected void createLocationRequest() {
        //localization
        PLog.d(context, "location - createLocationRequest");
        // Sets up the fused location request and then connects the client. The request must exist
        // before the connection completes, because onConnected passes it to
        // requestLocationUpdates.
        mLocationRequest = new LocationRequest();

        // Sets interval in milliseconds at which your app prefers to receive location updates. Note that the location
        // updates may be faster than the interval specified if other apps are receiving updates at a faster interval.
        mLocationRequest.setInterval(10000);

        // Sets the fastest rate in milliseconds at which the app receives location updates;
        // your app will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(5000);

        // Sets the ideal priority for handling location updates
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // Connecting leads to onConnected, which starts the updates. On failure it leads to
        // onConnectionFailed, which only logs.
        mGoogleApiClient.connect();

    }

    /**
     * Updates start as soon as the client connects. startLocationUpdates checks the permission
     * again.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        PLog.d(context, "location - onConnected");


        // Uses the mLocationRequest built in createLocationRequest.
        startLocationUpdates();

    }

    /**
     * On suspension the client reconnects immediately, and onConnected starts the updates again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        PLog.d(context, "location - onConnectionSuspended");
        // No limit or delay is applied to reconnecting.
        mGoogleApiClient.connect();
    }

    /**
     * Stores the fix, updates the shared latLng, refreshes distances and records the accuracy. The
     * client disconnects after the first fix better than 200 m.
     */
    @Override
    public void onLocationChanged(Location location) {
        PLog.d(context, "location - onLocationChanged");
        // The fix is stored before updateUI, which logs it.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        if (mCurrentLocation != null) {

            // Other classes read the static latLng as the last known position.
            latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        }


        // Distances are recalculated before the accuracy is updated, so the check-in wait sees the
        // new accuracy only after the list has been refreshed.
        updateUI();

        // Example: fixes of 500 m, then 250 m, then 150 m keep updates running until the 150 m
        // fix, which disconnects the client.
        accuratezza = location.getAccuracy();
        PLog.d(context, "attesa - accuratezza: " + accuratezza);
        // Disconnecting ends the updates until onStart reconnects the client.
        if ((accuratezza < 200.0f)) {
            mGoogleApiClient.disconnect();
        }

    }

    /**
     * Recalculates the distance of the session's visible events from the new position and redraws
     * the event list, if it is shown.
     */
    private void updateUI() {
        PLog.d(context, "Location: " + mCurrentLocation.toString() + "mLastUpdateTime: " + mLastUpdateTime);

        // latLng can only be null here before any fix with a location has arrived.
        if (latLng != null) {
            // per aggiornare le distanze
            Event.recalculateDistancesFrom(latLng, PineventApplication.getInstance().getSession().listaEventiVisibili);

            // Only the "eventi" list is redrawn. Other lists keep their old distances until they
            // are rebuilt.
            ListEventsFragment listEv = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
            if (listEv != null) {
                listEv.listaEventiView.getAdapter().notifyDataSetChanged();
            }

        }
    }

    /**
     * A failed connection is only logged, with no retry.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        PLog.d(context, "location - onConnectionFailed");
    }

    /**
     * Requests updates only while fine location is granted, since the fused API refuses location
     * requests without it.
     */
    protected void startLocationUpdates() {
        //localization
        PLog.d(context, "location - startLocationUpdates");
        // The same check guards every call into the location client in this class.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }
    }

    /**
     * Registers this activity for connection callbacks and failures and adds the location API.
     * Rebuilding replaces the previous client object.
     */
    protected synchronized void buildGoogleApiClient() {
        //localization
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    /**
     * Delays the first location permission check by ten seconds on a background thread, then runs
     * it on the UI thread with code 4.
     */
    private void startTaskCheckForLocalizationPermission() {

        Thread permissionTask = new Thread() {

            public void run() {
                try {
                    // An interrupt only cuts the wait short. The check still runs.
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Permission requests and dialogs must be started from the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {


                        checkForLocalizationPermissionAndDoRequest(4, getString(R.string.permission_localization_rationale));
                    }
                });
            }
        };


        permissionTask.start();

    }

    //localization
    protected void stopLocationUpdates() {

        // Removes this activity as listener from the connected client. onPause calls this only
        // when the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);

    }

    /**
     * Stores the update flag, the last fix and its time under fixed keys in the saved state
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always stored as true, whatever the state of the location updates.
        savedInstanceState.putBoolean("requesting-location-updates-key", true);
        savedInstanceState.putParcelable("location-key", mCurrentLocation);
        savedInstanceState.putString("last-updated-time-string-key", mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Back steps out one layer at a time: first the expanded search field, then the open drawer,
     * then the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        // Collapsing the search field also rebuilds the options menu.
        if ((searchView != null) && (!searchView.isIconified())) {

            searchView.setIconified(true);
            supportInvalidateOptionsMenu();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // With the drawer open, back closes it instead of leaving the screen.
            drawerLayout.closeDrawers();
        } else {


            // Only when nothing is expanded or open does back reach the default handling.
            super.onBackPressed();
        }
    }


    /**
     * TOOLBAR
     *
     * @param menu the options menu
     * @return true so that the menu is shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.main, menu);


        ///////////////chat//////////////


        Drawable aIcon = getResources().getDrawable(R.drawable.icon_messages_white);
        // Builds the toolbar actions. The chat and notification icons are tinted with the app's
        // icon colour and wrapped by ActionItemBadge with the session counts. Their badge text
        // views are then stored for refreshBadge and receiverPush.
        aIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        // The initial badge count comes from the session, which can be out of date until the
        // unread reply arrives.
        ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), aIcon, ActionItemBadge.BadgeStyles.RED, (PineventApplication.getInstance().getSession().getTextBadgeMessages()));
        // With a style, update() puts the library's badge layout in the item: its text view is the one shown.
        chatBadgeTextview = (TextView) menu.findItem(R.id.item_samplebadge).getActionView().findViewById(R.id.menu_badge);

        ///////////////mappa/////


        mappaBadge = menu.findItem(R.id.item_mappa);


        // The map icon gets the same tint. The item is hidden in single-event mode, where
        // selectItem never shows it either.
        Drawable aIcon2 = getResources().getDrawable(R.drawable.ic_map_white_36dp);
        aIcon2.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));

        mappaBadge.setIcon(aIcon2);

        // Single-event apps never show the map action.
        if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
            if (mappaBadge != null) {
                mappaBadge.setVisible(false);
            }
        }

        ////////////////notifiche//////////////////////////



        aIcon = getResources().getDrawable(R.drawable.ic_notifications_white_24dp);
        aIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        ActionItemBadge.update(this, menu.findItem(R.id.item_notifiche), aIcon, ActionItemBadge.BadgeStyles.RED, PineventApplication.getInstance().getSession().getTextBadgeNotification());
        // After this assignment refreshBadge can update the notification badge. Until then it is
        // skipped.
        notificheBadgeTextview = (TextView) menu.findItem(R.id.item_notifiche).getActionView().findViewById(R.id.menu_badge);


        return true;
    }

    /**
     * Handles the toolbar actions: chat, notifications, map and the drawer button. Every other
     * item goes to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Conversations are opened for a result with code 5, the same code as the map, so both
        // results go through the code-5 branch of onActivityResult.
        if (id == R.id.item_samplebadge) {

            PLog.d("onOptionsItemSelected: " + id);

            CommonFunctions.analyticsSendEvent("Centro Messaggi", "Open", "", this);
            Intent intentChat = new Intent(context, ConversationsActivity.class);
            // The result comes back to onActivityResult.
            startActivityForResult(intentChat, 5);

            return true;


        } else if (id == R.id.item_notifiche) {

            // Notifications are opened without asking for a result. The analytics event uses the
            // same category and action as chat.
            Intent intentNot = new Intent(context, NotificationCenterActivity.class);
            CommonFunctions.analyticsSendEvent("Centro Messaggi", "Open", "", this);
            startActivity(intentNot);

            return true;

            // mappa
        } else if (id == R.id.item_mappa) {


            // The "scheda" extra with value 2 is passed to MappaActivity unchanged.
            Intent intentMappa = new Intent(context, MappaActivity.class);
            intentMappa.putExtra("scheda", 2);

            // A marker click reported back under code 5 refills the event list in
            // onActivityResult.
            startActivityForResult(intentMappa, 5);

            return true;

        }
        // menu drawer
        else if (id == android.R.id.home) {
            // The toolbar's home button opens the drawer, the same as the navigation icon set in
            // onCreate.
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to a push that arrives while this activity is running.
     */
    @Override
    public void receiverPush(int typePush, int idFromPush) {

        // The base class runs first, so anything it does is already done when this method's
        // branches run.
        super.receiverPush(typePush, idFromPush);
        PLog.d("receiverPush di MainActivity");


        // Type 1, chat, refreshes the conversations list if it is shown and redraws the chat badge
        // from the session count. No count is fetched here.
        if (typePush == 1) {


            // Only found when the drawer's chat screen, tagged "conversazioni", is the current
            // content.
            ConversationsFragment fragment = (ConversationsFragment) getSupportFragmentManager().findFragmentByTag("conversazioni");
            if (fragment != null) {
                fragment.refresh();

            }

            // Same show-or-hide rule as refreshBadge: above zero shows the count, otherwise the
            // badge is hidden.
            if (chatBadgeTextview != null ) {


                if (PineventApplication.getInstance().getSession().getTextBadgeMessages() > 0) {

                    chatBadgeTextview.setVisibility(View.VISIBLE);
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                } else {

                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                    chatBadgeTextview.setVisibility(View.GONE);

                }

            }
        } else if (typePush == 10) {


            // Type 10 passes the slide update to the single-event page when it is shown.
            SchedaEventoFragment singleEvent = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
            if (singleEvent != null) {

                singleEvent.receiverPushUpdateSlide(typePush, idFromPush);

            }


        } else if (typePush == 11) {


            // Type 11 passes the poll update to the single-event page when it is shown.
            SchedaEventoFragment singleEvent = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
            if (singleEvent != null) {

                singleEvent.receiverPushUpdatePoll(typePush, idFromPush);

            }


        } else {
            // notifiche
            if (notificheBadgeTextview != null ) {


                // Every other type redraws the notification badge from the session count.
                if (PineventApplication.getInstance().getSession().getTextBadgeNotification() > 0) {

                    notificheBadgeTextview.setVisibility(View.VISIBLE);
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                } else {

                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                    notificheBadgeTextview.setVisibility(View.GONE);

                }

            }

        }


    }



}
