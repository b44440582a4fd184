/*
 * Runs once per process. onCreate stores the instance for getInstance, copies the build's flags
 * and indice_cronologia from resources into fields, then initialises the image loader, Facebook,
 * Firebase, Twitter and the LinkedIn request queue. The rest of the app reads those values through
 * the getters and shares the single session and device id kept here. singleMultiEvents and
 * mandatoryCode start from defaults and change at run time through their setters.
 */
package com.elnemex.pinevent;

import android.app.Application;
import android.content.res.Resources;

import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventSession;
import com.elnemex.utility.Constants;
import com.elnemex.utility.linkedin.LinkedinSession;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.twitter.sdk.android.core.Twitter;

/**
 * The application: holds the one session, the device id and the white-label flags (res/values/bools.xml),
 * and sets up the libraries at start.
 */
public class PineventApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static PineventApplication instance;

    /**
     * Final, so one session object lasts for the whole process and is changed in place, never
     * replaced.
     */
    private final PinEventSession session = new PinEventSession();
    private String deviceId;
    private PinEventScreen currentScreen;
    private int singleMultiEvents = Constants.singleMultiEvents.MULTI_EVENTS;
    private boolean mandatoryCode = false;
    private FirebaseAnalytics firebaseAnalytics;

    private boolean partecipantsVisible, registrationMoreSimply, slideAlwaysAvailable, possibleSkipLogin,
            checkinWithQrcodeReader, thereIsTutorial, photoGallery, loginOnlyEmailPsw,
            hideLiveTweetWithoutHashtag, creditsPage;
    private int indiceCronologia;

    public static PineventApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so every later step of onCreate can already use
        // getInstance.
        instance = this;
        // The resource values are read once per process and served from the fields afterwards.
        Resources r = getResources();
        partecipantsVisible = r.getBoolean(R.bool.partecipants_visible);
        registrationMoreSimply = r.getBoolean(R.bool.registration_more_simply);
        slideAlwaysAvailable = r.getBoolean(R.bool.slide_always_available);
        possibleSkipLogin = r.getBoolean(R.bool.possible_skip_login);
        checkinWithQrcodeReader = r.getBoolean(R.bool.checkin_with_qrcode_reader);
        thereIsTutorial = r.getBoolean(R.bool.there_is_tutorial);
        photoGallery = r.getBoolean(R.bool.photo_gallery);
        loginOnlyEmailPsw = r.getBoolean(R.bool.login_only_email_psw);
        hideLiveTweetWithoutHashtag = r.getBoolean(R.bool.hide_live_tweet_without_hashtag);
        creditsPage = r.getBoolean(R.bool.credits_page);
        indiceCronologia = r.getInteger(R.integer.indice_cronologia);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(this);
        FirebaseApp.initializeApp(this);
        Twitter.initialize(this);
        LinkedinSession.getInstance().createVolleyQueue(this);
    }

    public PinEventSession getSession() {
        return session;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the id given to setDeviceId, or null before that; PollOrganization sends it as
     * "udid".
     */
    public String getDeviceId_2() {
        return deviceId;
    }

    public void setCurrentScreen(PinEventScreen currentScreen) {
        this.currentScreen = currentScreen;
    }

    public int getSingleMultiEvents() {
        return singleMultiEvents;
    }

    public void setSingleMultiEvents(int singleMultiEvents) {
        this.singleMultiEvents = singleMultiEvents;
    }

    public boolean isMandatoryCode() {
        return mandatoryCode;
    }

    public void setMandatoryCode(boolean mandatoryCode) {
        this.mandatoryCode = mandatoryCode;
    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public FirebaseAnalytics getDefaultTracker() {
        if (firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        return firebaseAnalytics;
    }

    /**
     * Returns indice_cronologia as read in onCreate.
     */
    public int getIndiceCronologiaDaNasconderePerSingleEvents() {
        return indiceCronologia;
    }

    public boolean isPartecipantsVisible() {
        return partecipantsVisible;
    }

    public boolean isRegistrationMoreSimply() {
        return registrationMoreSimply;
    }

    public boolean isSlideAlwaysAvailable() {
        return slideAlwaysAvailable;
    }

    public boolean isPossibleSkipLogin() {
        return possibleSkipLogin;
    }

    public boolean isCheckinWithQrcodeReader() {
        return checkinWithQrcodeReader;
    }

    public boolean isThereIsTutorial() {
        return thereIsTutorial;
    }

    public boolean isPhotoGallery() {
        return photoGallery;
    }

    public boolean isLoginOnlyEmailPsw() {
        return loginOnlyEmailPsw;
    }

    public boolean isHideLiveTweetWithoutHashtag() {
        return hideLiveTweetWithoutHashtag;
    }

    public boolean isCreditsPage() {
        return creditsPage;
    }
}
