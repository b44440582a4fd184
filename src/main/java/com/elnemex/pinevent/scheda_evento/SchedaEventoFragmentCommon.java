/*
 * Shows one event's detail screen as a ViewPager of child fragments and builds the list of pages
 * from the loaded Event and the application settings. getDatiEventoFromEid downloads the event
 * and, on the first load, runs toolbarSettings and then setTabLayout; setTabLayout creates the
 * children, appends the enabled ones to a shared list, computes each page's index into the
 * position fields and attaches SectionPagerAdapter. Those position fields are the state every
 * other method shares: onPageSelected, onBackPressed, onResume, onRequestPermissionsResult and
 * getPageTitle each compare an index against them to decide which child to address. The class also
 * routes activity and permission results to children, applies slide and poll pushes, and runs the
 * Twitter follow checks that gate the slides.
 */
package com.elnemex.pinevent.scheda_evento;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.RelationshipContainer;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class SchedaEventoFragmentCommon extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Loaded event that the screen shows; getDatiEventoFromEid fills it, and the position logic
     * and most page handlers read it without a null check, so they must run only after it is set.
     */
    public Event event;
    Toolbar toolbar;
    ImageButton buttonShareToolbar;
    ImageButton buttonBookmarkToolbar;
    TextView title;
    /**
     * Progress overlay shown during network calls; createFragment hands it to MultiPDFFragment and
     * SchedaEventoOrganizerFragment, so it must be assigned before setTabLayout runs.
     */
    RelativeLayout pb;
    /**
     * Passed to CommonFunctionsEvent.checkinAction by faiCheckin.
     */
    BaseActivity activity;


    /**
     * Child pages, all recreated together by createFragment on each setTabLayout call; only those
     * whose section is enabled go into fragments, but the handlers below still reach all of them
     * through these references.
     */
    SchedaEventoExternalInfoFragment info;
    SchedaEventoRelatorsFragment relators;
    SchedaEventoGalleryFragment gallery;
    SchedaEventoLiveTweetFragmentFabric liveTweet;
    MultiPDFFragment multiPdfFragment = null;
    SchedaEventoPartecipantiFragment partecipanti;
    SchedaEventoOrganizerFragment organizator;
    SchedaEventoSponsorFragment sponsors;

    /**
     * Id sent in the detail request and compared with MainActivity's push and app-link ids in
     * pushManager; the push receivers compare event.id instead.
     */
    public int eid;
    public int agenda;

    /**
     * When set, showFollow and checkSessionAndFollow click it in code to restart Twitter login if
     * there is no active session; when null, those login paths do nothing.
     */
    public TwitterLoginButton twitterLoginButton;
    ViewPager viewpager;
    /**
     * Index of the page last selected, written in onPageSelected and used to route back presses,
     * onResume and calendar permission results to the right child.
     */
    int activeTab = 0;


    /**
     * Page index of each optional section, or -1 when that section has no page; -1 never equals a
     * real pager index, so comparisons in onPageSelected, onBackPressed and getPageTitle skip
     * absent sections. The starting values are overwritten by setPosition, whose order must match
     * the order in which setTabLayout appends to fragments.
     */
    int relatoriPosition = -1;
    int LIVE_TWEET_POSITION = 0;
    int galleryPosition = -1;
    int pdfPosition;
    int INFO_POSITION = 1;
    int partecipanti_position = 2;
    int ORGANIZER_POSITION = -1;
    private int sponsorPosition = -1;

    /**
     * Holds a colour resource id, not a resolved colour: the event type's primary colour in
     * multi-event mode, otherwise R.color.pinevent_blue.
     */
    int colour;

    TabLayout tabLayout;
    /**
     * Set together with activeTab in onPageSelected; viewpagerSettings passes it to setCurrentItem
     * so a rebuilt pager reopens the last page.
     */
    private int currentPosition;

    /**
     * Ordered page list; SectionPagerAdapter keeps this same list object, so appending here and
     * then calling notifyDataSetChanged adds a page without building a new adapter.
     */
    private List<Fragment> fragments;
    SectionPagerAdapter sectionPagerAdapter = null;
    /**
     * Whether the relators and slides pages are present; setPositionAfterPartecipants reads both,
     * so they must be final before setPosition runs.
     */
    boolean pdf = false, relatori = false;
    /**
     * Whether the live tweet page is present; setPosition uses it to put info at 1 or 0.
     */
    boolean live_tweet = true;
    /**
     * Set by createOrganizerTab before setPosition, which adds ORGANIZER_POSITION only when this
     * is true.
     */
    boolean isPresentOrganizator = false;
    /**
     * Compared with Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY in toolbarSettings to
     * pick the menu navigation icon; -1 matches no parent.
     */
    int parent = -1;

    /**
     * Applies a pending push or app link aimed at this event once the pager exists. The static
     * MainActivity fields are reset after use so the redirect happens once and does not carry over
     * to another event screen. If the live tweet page is hidden, LIVE_TWEET_POSITION is -1 and
     * ViewPager clamps it to the first page. Failures in the push branch are reported through PLog
     * rather than thrown.
     */
    private void pushManager(ViewPager viewPager){
        try {
            PLog.d("controllo se è arrivata una push "+eid+" - "+MainActivity.eventidFromPush + " + "+ MainActivity.typeNotification+MainActivity.checkin);
            //controllo se è arrivata una push
            if (eid == MainActivity.eventidFromPush && MainActivity.typeNotification == 4 && !MainActivity.checkin) {
                //se la scheda è quella a cui è associata la push
                // e il tipo di push indicava il live tweet e l'apertura NON doveva essere
                //associata ad un checkin
                //effettuo un redirect alla scheda del live tweet
                viewPager.setCurrentItem(LIVE_TWEET_POSITION);
                //resetto eventIdFromPush
                MainActivity.eventidFromPush = -1;
                MainActivity.checkin = false;
                MainActivity.typeNotification = -1;
            }
        }catch (Exception e){
            PLog.sendException(e);
        }
        // The app-link id is cleared whether or not the push branch ran; no navigation is done for
        // it here.
        if (eid == MainActivity.eventIdFromAppLinks){
            MainActivity.eventIdFromAppLinks = -1;
        }
    }

    /**
     * Builds the page list for the loaded event and wires it to the pager; it needs event,
     * tabLayout, viewpager, title and pb in place and recreates every child, so it belongs to the
     * first load. Sections are appended in a fixed order (live tweet, info, partecipanti,
     * relators, slides, gallery, sponsors, organizer) and setPosition derives the indices from the
     * same flags, so a new section must go at the same place in both.
     */
    public void setTabLayout() {

        // In multi-event mode the tab strip takes the event type's colour; otherwise only the
        // colour field changes and the tab background stays as it is.
        if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
            colour = CommonFunctionsEvent.getColourPrimary(event.type);
            tabLayout.setBackgroundResource(colour);
        } else {
            colour = R.color.pinevent_blue;
        }

        // Each tab label is a single space whose one character carries an ImageSpan, so the tab
        // shows an icon instead of text.
        Drawable draw = getResources().getDrawable(R.drawable.tab_info_selected);
        draw.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(draw, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Tabs added by hand are replaced once setupWithViewPager runs below, because TabLayout
        // then rebuilds the strip from SectionPagerAdapter.getPageTitle.
        tabLayout.addTab(tabLayout.newTab().setText(sb));

        // Must run before any append below, since the list stores the instances it creates.
        createFragment();
        // A new list per call, so pages from an earlier call are not carried over.
        fragments = new Vector<>();//contiene l'elenco di tutti i fragment


        // With hiding enabled, only an event whose hashtag equals the empty string loses the live
        // tweet page; a null event or a null hashtag still gets it.
        if (PineventApplication.getInstance().isHideLiveTweetWithoutHashtag()) {

            if (event != null && event.hashtag != null && event.hashtag.equals("")) {
                live_tweet = false;
            } else {
                live_tweet = true;
                createTabLiveTweet();
                fragments.add(liveTweet);
            }
        } else {
            live_tweet = true;
            createTabLiveTweet();
            fragments.add(liveTweet);
        }

        // The info page is always present, at index 1 with live tweet and 0 without.
        fragments.add(info);

        // Appended right after info, so partecipanti is at index 2 or 1.
        if(PineventApplication.getInstance().isPartecipantsVisible()) {
            Drawable draw3 = getResources().getDrawable(R.drawable.tab_partecipants);
            draw3.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
            draw3.setBounds(0, 0, draw3.getIntrinsicWidth(), draw3.getIntrinsicHeight());
            SpannableString sb3 = new SpannableString(" ");
            ImageSpan imageSpan3 = new ImageSpan(draw3, DynamicDrawableSpan.ALIGN_BOTTOM);
            sb3.setSpan(imageSpan3, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            tabLayout.addTab(tabLayout.newTab().setText(sb3));
            fragments.add(partecipanti);
        }

        // Sets the flag that setPositionAfterPartecipants uses to reserve the index after
        // partecipanti for relators.
        if (event != null && event.getListaRelatori() != null && event.getListaRelatori().size() > 0) {//se ho almeno un relatore

            Drawable draw2 = getResources().getDrawable(R.drawable.tab_relator);
            draw2.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
            draw2.setBounds(0, 0, draw2.getIntrinsicWidth(), draw2.getIntrinsicHeight());
            SpannableString sb2 = new SpannableString(" ");
            ImageSpan imageSpan2 = new ImageSpan(draw2, DynamicDrawableSpan.ALIGN_BOTTOM);
            sb2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            tabLayout.addTab(tabLayout.newTab().setText(sb2));
            relatori = true;
            fragments.add(relators);

        }


        // createPdfTab sets pdf itself and returns true; storing its result keeps the flag ready
        // for setPosition.
        if (event != null && event.getPdfCount() > 0) {//se ho almeno una slide
            pdf = createPdfTab();
        }
        // The same gallery test is repeated in setPositionAfterPartecipants, so the two must
        // change together.
        if (event != null && (event.isGallery() || event.isAllowUploadPhoto())) {
            createGalleryTab();
        }
        // A null sponsor array skips the page here.
        if (event != null && event.getSponsors() != null && event.getSponsors().length > 0) {
            createTabSponsors();
        }
        // isPresentOrganizator stays false without an organizer page, and ORGANIZER_POSITION then
        // keeps its earlier value.
        if (event != null && event.isOrganizer()) {
            isPresentOrganizator = createOrganizerTab();
        }

        // Positions are derived only after every flag above is final; the pager listener compares
        // against them from the first selection.
        setPosition();


        PLog.d("pdf position: " + pdfPosition);
        // viewpagerSettings builds the adapter over fragments, so it must follow every append
        // above.
        ViewPager pager = viewpagerSettings();
        // Connect ViewPager into TabLayout
        tabLayout.setupWithViewPager(pager);
        //gestisco le push notification
        pushManager(pager);
    }


    /**
     * Adds only the tab strip entry; the caller appends liveTweet to fragments itself.
     */
    private void createTabLiveTweet() {
        Drawable draw1 = getResources().getDrawable(R.drawable.tab_tweet);
        draw1.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
        SpannableString sb1 = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb1.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb1));
    }

    /**
     * Unlike the live tweet helper, this also appends sponsors to fragments and notifies an
     * adapter that already exists, so a call after the pager is set up adds a page.
     */
    private void createTabSponsors() {
        Drawable draw4 = getResources().getDrawable(R.drawable.tab_tweet);
        draw4.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw4.setBounds(0, 0, draw4.getIntrinsicWidth(), draw4.getIntrinsicHeight());
        SpannableString sb4 = new SpannableString(" ");
        ImageSpan imageSpan4 = new ImageSpan(draw4, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb4.setSpan(imageSpan4, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb4));
        fragments.add(sponsors);
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fixes the indices of the two leading pages from live_tweet and derives the rest; without
     * live tweet, LIVE_TWEET_POSITION becomes -1 and info moves to 0.
     */
    private void setPosition() {
        if (live_tweet) {
            LIVE_TWEET_POSITION = 0;
            INFO_POSITION = 1;
        } else if (!live_tweet) {
            LIVE_TWEET_POSITION = -1;
            INFO_POSITION = 0;
        }
        setPositionAfterInfo();
    }

    /**
     * Passes setPositionAfterPartecipants the index of the last fixed page before the optional
     * sections: partecipanti's index when visible, otherwise info's index (1 with live tweet, 0
     * without). partecipanti_position becomes -1 when the page is hidden.
     */
    private void setPositionAfterInfo() {
        if(PineventApplication.getInstance().isPartecipantsVisible()) {
            if (live_tweet) {
                partecipanti_position = 2;
            } else {
                partecipanti_position = 1;
            }
            setPositionAfterPartecipants(partecipanti_position);
        }else{
            partecipanti_position = -1;
            if (live_tweet) {
                setPositionAfterPartecipants(1);
            } else {
                setPositionAfterPartecipants(0);
            }
        }
    }

    /**
     * Counts forward from partecipantsPosition in the append order relators, slides, gallery,
     * sponsors, organizer, giving each present section the next index. Example: live tweet on and
     * partecipanti visible give 2; with relators, no slides, a gallery, no sponsors and an
     * organizer, relators is 3, pdf -1, gallery 4, ORGANIZER_POSITION 5, matching liveTweet, info,
     * partecipanti, relators, gallery, organizator at 0 to 5. sponsorPosition and
     * ORGANIZER_POSITION are only assigned when present and otherwise keep their earlier value. It
     * reads event and its sponsor array directly.
     */
    private void setPositionAfterPartecipants(int partecipantsPosition) {
        if (relatori) {
            relatoriPosition = partecipantsPosition + 1;
            if (pdf) {
                pdfPosition = partecipantsPosition + 2;
                if (event.isGallery() || event.isAllowUploadPhoto()) {
                    galleryPosition = partecipantsPosition + 3;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 4;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 5;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 4;
                        }
                    }
                } else {
                    galleryPosition = -1;
                    //controllo se sono presenti gli sponsor
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 3;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 4;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }

                }
            } else {
                pdfPosition = -1;
                if (event.isGallery() || event.isAllowUploadPhoto()) {
                    galleryPosition = partecipantsPosition + 2;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 3;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 4;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }

                } else {
                    galleryPosition = -1;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 2;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 2;
                        }
                    }
                }
            }
        } else {
            relatoriPosition = -1;

            if (pdf) {
                pdfPosition = partecipantsPosition + 1;
                if (event.isGallery() || event.isAllowUploadPhoto()) {
                    galleryPosition = partecipantsPosition + 2;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 3;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 4;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }
                } else {
                    galleryPosition = -1;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 2;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 2;
                        }
                    }
                }
            } else {
                pdfPosition = -1;
                if (event.isGallery() || event.isAllowUploadPhoto()) {
                    galleryPosition = partecipantsPosition + 1;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 2;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 3;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 2;
                        }
                    }

                } else {
                    galleryPosition = -1;
                    if (event.getSponsors().length > 0){
                        sponsorPosition = partecipantsPosition + 1;
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 2;
                        }
                    }else{
                        if (isPresentOrganizator){
                            ORGANIZER_POSITION = partecipantsPosition + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the organizer tab and page, sets the flag, notifies an adapter that already exists and
     * returns true; no path returns false.
     */
    private boolean createOrganizerTab() {
        Drawable draw5 = getResources().getDrawable(R.drawable.ic_edit_white_24dp);
        draw5.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw5.setBounds(0, 0, draw5.getIntrinsicWidth(), draw5.getIntrinsicHeight());
        SpannableString sb4 = new SpannableString(" ");
        ImageSpan imageSpan4 = new ImageSpan(draw5, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb4.setSpan(imageSpan4, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb4));
        isPresentOrganizator = true;
        fragments.add(organizator);
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
        return isPresentOrganizator;
    }

    /**
     * Appends gallery as the next page and notifies an adapter that already exists.
     */
    private void createGalleryTab() {
        Drawable draw3 = getResources().getDrawable(R.drawable.ic_photo_white_24dp);
        draw3.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw3.setBounds(0, 0, draw3.getIntrinsicWidth(), draw3.getIntrinsicHeight());
        SpannableString sb3 = new SpannableString(" ");
        ImageSpan imageSpan3 = new ImageSpan(draw3, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb3.setSpan(imageSpan3, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb3));
        fragments.add(gallery);
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends multiPdfFragment as the last page and returns true; setTabLayout calls it before the
     * adapter exists and receiverPushUpdateSlide after, which is why an existing adapter is
     * notified.
     */
    private boolean createPdfTab() {
        Drawable draw1 = getResources().getDrawable(R.drawable.tab_slide);
        draw1.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
        SpannableString sb1 = new SpannableString(" ");
        ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb1));
        pdf = true;
        fragments.add(multiPdfFragment);
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
        return pdf;
    }

    /**
     * Creates a fresh instance of every child page, enabled or not; MultiPDFFragment and
     * SchedaEventoOrganizerFragment receive pb and this fragment, so pb must already be assigned.
     */
    private void createFragment() {
        multiPdfFragment = MultiPDFFragment.newInstance(pb, this);
        info = new SchedaEventoExternalInfoFragment();
        partecipanti = new SchedaEventoPartecipantiFragment();
        liveTweet = new SchedaEventoLiveTweetFragmentFabric();
        relators = new SchedaEventoRelatorsFragment();
        gallery = new SchedaEventoGalleryFragment();
        sponsors = new SchedaEventoSponsorFragment();
        organizator = SchedaEventoOrganizerFragment.newInstance(pb, this);
    }

    /**
     * Imposta adapter e listener del ViewPager.
     *
     * @return il ViewPager configurato
     */
    private ViewPager viewpagerSettings() {

        // When this fragment is nested inside another, the adapter uses the parent's child
        // fragment manager instead of this fragment's own.
        if (getParentFragment() != null) {//nel caso in cui il parent non sia null
            sectionPagerAdapter = new SectionPagerAdapter(getParentFragment().getChildFragmentManager(), fragments);
        } else {
            sectionPagerAdapter = new SectionPagerAdapter(getChildFragmentManager(), fragments);
        }
        // Replaces any earlier adapter, so pages from a previous setup are dropped.
        viewpager.setAdapter(sectionPagerAdapter);

        // Set listener which does something every time you select a view
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Method gets called when a page is selected
            @Override
            public void onPageSelected(int position) {

                // Each branch sets the title and current screen for the page at position; the
                // first field that matches wins, and -1 never matches.
                Utils.hideKeyboard(getActivity());

                // Stored before the branches so back, resume and permission routing follow the
                // page just selected.
                activeTab = position;

                PLog.d("pagina selezionata: " + position + ", pdf position: " + pdfPosition);

                // The follow check runs only when the end time is known, the slides are still open
                // (the time from Utils.getDateAndHourOfTodayPlusOneHour is not after
                // dataObjectEnd) or always available, and the event requires following a non-empty
                // organizer screen name.
                if (position == pdfPosition && multiPdfFragment != null) {
                    title.setText(getString(R.string.slide));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_MULTI_PDF);

                    //controllo se devo modificare il comportamento di visualizzazione della scheda in base a se l'utente ha fatto il follow su twitter
                    if(event.dataObjectEnd!=null && (!Utils.getDateAndHourOfTodayPlusOneHour().after(event.dataObjectEnd) || PineventApplication.getInstance().isSlideAlwaysAvailable()) && //------------------- controllo se l'evento è ancora aperto
                            event!= null && event.isShowPdfAfterFollow() && event.screenNameOrganizer!=null && !event.screenNameOrganizer.equals("")) { //se le slide si mostrano solo dopo il follow, controllo se l'utente segue l'organizzatore
                        // Only a response with error 0 and visibility false leads to the follow
                        // prompt; any other error, a true visibility or unparsable JSON leaves the
                        // slides as they are.
                        Response.Listener<String> newsletterListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                PLog.d("Newsletter Response: " + response);
                                int error;
                                JSONObject jObj = null;
                                try {
                                    jObj = new JSONObject(response);
                                    error = jObj.getInt("error");
                                    if (error == 0) {
                                        if (!jObj.getBoolean("visibility")) {//l'utente non fa il follow
                                            PLog.d("devo chiedere di fare il follow prima di mostrare le slide");
                                            followOrNewsletterBeforeShowSlide();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };


                        // multiPdfFragment makes the status request and calls newsletterListener
                        // with the raw response text.
                        if (multiPdfFragment!= null) {
                            multiPdfFragment.getNewsletterStatus(newsletterListener);

                        }

                    }
                } else if (position == partecipanti_position) {
                    title.setText(getString(R.string.partecipanti));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_PARTECIPANTI);
                    CommonFunctions.analyticsSendEvent("Evento", "Mostra partecipanti", event.name, getActivity());
                    //se sono in questa sezione senza loggarmi, mostro l'alert di login
                    if (!PineventApplication.getInstance().getSession().isLogged()) {

                        // In single-event mode the host activity is cast to MainActivity, so this
                        // page needs that host there.
                        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS){
                            ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        }else {
                            CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        }
                    }
                } else if (position == relatoriPosition) {
                    title.setText(getString(R.string.relators));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_RELATORI);

                    // The SPEAKER_VISIT event is sent only when the session has a mail;
                    // analyticsSendEvent below runs regardless.
                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null &&
                            PineventApplication.getInstance().getSession().getMail() != null) {
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), event.id + "",
                                "SPEAKER_VISIT", SchedaEventoFragmentCommon.this.getContext());
                    }

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra relatori", event.name, getActivity());
                    //se sono in questa sezione senza loggarmi, mostro l'alert di login
                    if (!PineventApplication.getInstance().getSession().isLogged()) {

                        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS){
                            ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        }else {
                            CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        }
                    }
                } else if (position == LIVE_TWEET_POSITION) {
                    title.setText(getString(R.string.live_tweet));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_LIVE_TWEET);
                    CommonFunctions.analyticsSendEvent("Evento", "Mostra bacheca", event.name, getActivity());
                } else if (position == INFO_POSITION) {
                    // The info page clears the title TextView instead of naming the section.
                    title.setText("");
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO);

                } else if (position == ORGANIZER_POSITION) {
                    title.setText(getString(R.string.title_tab_organizer));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_ORGANIZZATORE);
                    CommonFunctions.analyticsSendEvent("Evento", "Mostra organizzatore", event.name, getActivity());

                } else if (position == galleryPosition) {
                    title.setText(getString(R.string.title_tab_gallery_scheda));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_GALLERIA);
                    CommonFunctions.analyticsSendEvent("Evento", "Mostra galleria", event.name, getActivity());

                }else if(sponsorPosition == position){
                    title.setText(R.string.sponsor);
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_SPONSOR);
                    CommonFunctions.analyticsSendEvent("Evento", "Mostra sponsor", event.name, getActivity());
                }
                // Saved so viewpagerSettings can restore this page when the pager is set up again.
                currentPosition = position;
            }

            // Method gets called when swiping between screens
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }


        });
        // Restores the last selected page; the title for the info page is set here directly rather
        // than through the listener.
        viewpager.setCurrentItem(currentPosition);
        if (currentPosition == INFO_POSITION) {
            title.setText("");
        }

        // Refreshes the poll shown by info's inner fragment when it already exists.
        if (info != null && info.newFragment != null) {

            info.newFragment.updatePoll();
        }


        return viewpager;
    }

    /**
     * Counts rationale dialogs for the calendar request; the explanation is shown only while this
     * is 0, so at most once per fragment instance.
     */
    int readCalendarCount = 0;

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        PLog.d("***onRequestPermissionsResult info***");
        // Two results are expected, as if both calendar permissions were requested together; only
        // the first grant is read, and WRITE_CALENDAR is checked again before the bookmark is
        // added.
        if (requestCode == 0) {//RC_HANDLE_CALENDAR_PERM

            // Request for calendar permission.
            PLog.d("Received response for READ_CALENDAR permission request.");

            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Add the event to the calendar.
                PLog.d("READ_CALENDAR permission has now been granted. Showing preview.");
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // The bookmark is added by the page that asked for it, found through
                    // activeTab; on any other page a grant does nothing.
                    if (activeTab == INFO_POSITION) {
                        if (info != null && info.newFragment != null) {
                            info.newFragment.aggiungiPreferito("Aggiunto in agenda");
                        }
                    } else if (activeTab == partecipanti_position) {
                        partecipanti.aggiungiPreferito();
                    }

                }

            } else {
                PLog.d("READ_CALENDAR permission was NOT granted.");
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_CALENDAR);
                // A denial with no rationale to show, or after one explanation, is ignored.
                if (readCalendarCount == 0 && showRationale) {
                    CommonFunctionsPermission.explainPermissionCalendar(getActivity());
                    readCalendarCount++;
                }
            }
        } else if (requestCode == 3 || requestCode == 2) {
            // Codes 2 and 3 belong to the gallery and are passed on unchanged.
            if (gallery != null) {
                gallery.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched by request code to the child that started the request: 140 goes
        // to both liveTweet and info; 7, 103 and 104 to liveTweet; 4 to multiPdfFragment; 123 to
        // info; 2 and 3 to gallery. Any other code stops after the super call.
        super.onActivityResult(requestCode, resultCode, data);

        PLog.d("onActivityResult-  code: " + requestCode);

        if (requestCode == 140) {
            if (liveTweet != null) {
                liveTweet.onActivityResult(requestCode, resultCode, data);
            }

            if (info != null) {
                info.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode == 64206) {//facebook callback
            // The cast needs a BaseActivity host; a detached fragment returns null and the result
            // is dropped.
            BaseActivity act = (BaseActivity) getActivity();
            if (act != null) {
                act.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 7) {
            if (liveTweet != null) {
                liveTweet.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 4) {//carica pdf
            if (multiPdfFragment != null) {
                multiPdfFragment.onActivityResult(requestCode, resultCode, data);
            }
        }else if (requestCode == 123) {
            if (info != null ) {
                info.onActivityResult(requestCode, resultCode, data);
            }
        }else if(requestCode == 3 || requestCode == 2){
            if(gallery!=null){
                gallery.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode == 103 || requestCode == 104) {
            if (liveTweet != null) {
                liveTweet.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Chooses between checking the follow relationship, when the session says the user is on
     * Twitter, and asking multiPdfFragment to prompt a Twitter login; multiPdfFragment must exist.
     */
    public void followOrNewsletterBeforeShowSlide() {

        if(PineventApplication.getInstance().getSession().isTwitter()){
            PLog.d("Scheda - Sono loggata su twitter");
            followBeforeShowSlide();
        }else{
            PLog.d("Scheda - NON Sono loggata su twitter");
            multiPdfFragment.deviFareLoginSuTwitter();
        }
    }

    /**
     * Looks up the relationship between the user and event.screenNameOrganizer through showFollow
     * and stores it in event.followOrganizer; only a false following flag triggers the alert from
     * multiPdfFragment. Both outcomes hide pb, and a missing body or relationship leaves event
     * unchanged.
     */
    public void followBeforeShowSlide() {

        Callback<RelationshipContainer> showFollowReferent = new Callback<RelationshipContainer>() {
            @Override
            public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                PLog.d("showfollow - success");
                RelationshipContainer rel = response.body();
                if(pb!=null){
                    pb.setVisibility(View.GONE);
                }

                if (event != null && rel != null && rel.relationship != null && rel.relationship.source != null) {//controllo se l'utente mi fa il follow
                    PLog.d("follow - rel.source: " + rel.relationship.source);

                    Boolean isFollowingOrganizer = rel.relationship.source.following;
                    // Kept on the event so other code can read the follow state without another
                    // request.
                    event.followOrganizer = isFollowingOrganizer;

                    if (!isFollowingOrganizer) {
                        multiPdfFragment.alertDeviSeguireOrganizzatore();

                    }

                }
            }

            @Override
            public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                if(pb!=null){
                    pb.setVisibility(View.GONE);
                }
                PLog.d("showfollow - failure " + t.getMessage());
            }
        };

        showFollow(event.screenNameOrganizer,null,pb,showFollowReferent);
    }


    /**
     * Asks for a mandatory check-in with item ids 0 and 1; only id 0 starts faiCheckin, while id 1
     * just closes the alert. checkinDa is passed through unchanged to
     * CommonFunctionsEvent.checkinAction.
     */
    public void alertDeviFareCheckinDalleSlide(final String checkinDa) {

        final BlockAlert blockAlert = new BlockAlert(getActivity());
        blockAlert.setHeaderTitle(getString(R.string.checkin_));
        blockAlert.setHeaderMessage(getString(R.string.checkin_obbligatorio));
        blockAlert.add(0, getString(R.string.si), 0);
        blockAlert.add(1, getString(R.string.no), 1);
        blockAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Item ids come from the add calls above, where 0 is the affirmative choice.
                if (item.getItemId() == 0) {//"Si"

                    Response.Listener<String> checkinListener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            PLog.d("MyDoCheckinResponse: " + response);
                            if(pb!=null) {
                                pb.setVisibility(View.GONE);
                            }

                            //setto il tag sull'utente che ha fatto il checkin - contiene il nome dell'evento
                            PineventApplication.getInstance().getDefaultTracker()
                                    .setUserProperty("utente_con_checkin", event.name);

                            JSONObject jObj = null;
                            int error;
                            try {
                                jObj = new JSONObject(response);
                                error = jObj.getInt("error");
                                // On success every event in the session list with the same
                                // macro_id is marked checked as well as this one, so every entry
                                // sharing that macro_id is treated as checked.
                                if (error == 0) {
                                    //setto l'evento come checked = true
                                    List<Event> lista = PineventApplication.getInstance().getSession().listaEventi;
                                    for (Event e : lista) {
                                        if (e.macro_id == event.macro_id) {
                                            e.checked = true;
                                        }
                                    }
                                    event.checked = true;
                                }
                                // The slides are reloaded whenever the JSON parses, whatever the
                                // error value, so multiPdfFragment decides what to show from the
                                // event state.
                                multiPdfFragment.loadFragment();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    faiCheckin(checkinDa, checkinListener);

                }
            }
        });
        blockAlert.show();
    }


    /**
     * Needs an AppCompatActivity host, since the toolbar becomes its support action bar; with a
     * null event the title and colour stay untouched but the bar is still installed.
     */
    public void toolbarSettings() {
        // Set bar title as name of event and colour
        if (event != null) {

            toolbar.setTitle(event.name);

            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                CommonFunctionsEvent.setColourHeader(toolbar, getActivity(), event.type, null);
            }

        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The up arrow is enabled only when the support action bar was set.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Opened from MainActivity, the navigation button shows the menu icon instead of the
        // default up arrow.
        if (parent == Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);

        }


    }

    /**
     * Delegates the check-in to CommonFunctionsEvent with this screen's event, activity and pb;
     * listener receives the server response.
     */
    public void faiCheckin(String checkinDa, Response.Listener<String> listener) {
        CommonFunctionsEvent.checkinAction(getActivity(), event, activity, listener, pb, checkinDa);
    }

    /**
     * Scarica i dettagli dell'evento a partire dall'eid
     * @param first se true imposta anche toolbar e tab
     */
    public void getDatiEventoFromEid(boolean first) {
        // The request runs asynchronously, so the screen shows pb until a listener below hides it.
        PLog.d("getDatiEventoFromEid - SchedaEventoFragmentCommon");
        pb.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", PineventApplication.getInstance().getSession().getId() + "");
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("eid", eid + "");
        // The token is an MD5 of a fixed string followed by eid; receiverPushUpdatePoll builds it
        // the same way, so both must change together.
        params.put("token", Utils.md5("TOKEN_SALT_PLACEHOLDER" + eid));

        Response.Listener<String> detailsListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                pb.setVisibility(View.GONE);
                PLog.d("MyDetailsResponse: " + response);


                JSONObject objResponse;
                try {
                    objResponse = new JSONObject(response);
                    // A null event is replaced by a new one before parsing, and the object
                    // returned by fromJsonObjectToEvent becomes event.
                    if(event == null){
                        event = new Event();
                    }
                    event = CommonFunctionsEvent.fromJsonObjectToEvent(objResponse,event);

                    // Toolbar setup comes first because setTabLayout does not touch the toolbar;
                    // with first false only event is refreshed, and setTabLayout recreates every
                    // child page.
                    if(first) {
                        //settings della toolbar
                        toolbarSettings();

                        //setting dei campi della scheda
                        setTabLayout();
                    }

                } catch (Exception e) {
                    // A parse or setup failure is reported; pb is already hidden, and on a first
                    // load no pages are built.
                    PLog.sendException(e);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        // A synchronous failure of getRequest shows a connection error toast; asynchronous
        // failures only hide pb and report.
        try {
            CommonFunctions.getRequest("eventDetailV2.php", detailsListener, errorListener, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the child for activeTab handle back first; the info and live tweet pages, the sponsor
     * and organizer pages, and any missing child go straight to the activity's superOnBackPressed.
     * The host must be a BaseActivity.
     */
    public void onBackPressed() {
        PLog.d("onback di schedaEventoFragmentComon");
        if (activeTab == INFO_POSITION) {
            ((BaseActivity) getActivity()).superOnBackPressed();
        } else if (activeTab == partecipanti_position) {
            if (partecipanti != null) {
                partecipanti.onBackPressed();
            } else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else if (activeTab == LIVE_TWEET_POSITION) {
            ((BaseActivity) getActivity()).superOnBackPressed();
        } else if (activeTab == relatoriPosition) {
            if (relators != null) {
                relators.onBackPressed();
            } else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else if (activeTab == pdfPosition) {
            if(multiPdfFragment!=null) {
                multiPdfFragment.onBackPressed();
            }else{
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else if(activeTab == galleryPosition){
            if(gallery != null){
                gallery.onBackPressed();
            }else{
                ((BaseActivity) getActivity()).superOnBackPressed();
            }

        }
        else {
            ((BaseActivity) getActivity()).superOnBackPressed();
        }
    }

    /**
     * Lets a child skip its own back handling and go straight to the activity.
     */
    public void onBackPressedSuper() {
        ((BaseActivity) getActivity()).superOnBackPressed();
    }


    /**
     * Forwards the resume to info or gallery when one of them is the active page; live tweet and
     * partecipanti need nothing extra, and other pages get only this fragment's own resume.
     */
    @Override
    public void onResume() {
        PLog.d("SchedaEventoFragmentCommon - onResume");
        super.onResume();
        if (activeTab == LIVE_TWEET_POSITION) {
            // nulla da fare per il live tweet
        } else if (activeTab == INFO_POSITION) {
            if (info != null) {
                PLog.d("SchedaEventoFragmentCommon - onResume Info");
                info.onResume();
            } else {
                super.onResume();
            }
        } else if (activeTab == partecipanti_position) {
            PLog.d("SchedaEventoFragmentCommon - onResume Partecipanti");
        } else if(activeTab == galleryPosition){
            if (gallery!=null){
                gallery.onResume();
            }
        }
    }

    /**
     * Controlla la relazione twitter con l'utente indicato; se non c'è una sessione twitter attiva
     * fa rieffettuare il login.
     *
     * @param screenName screen name dell'utente twitter
     * @param userId id dell'utente twitter
     */
    public void showFollow(String screenName, String userId, final RelativeLayout pb, final Callback<RelationshipContainer> showFollowReferent) {

        // The login path needs a BaseActivity host for buttonTwitterLogin; pb here is the
        // parameter, not the field.
        BaseActivity ta = (BaseActivity) getActivity();

        final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // Without a session and with a login button set, the callback is attached to the button
        // and a click is simulated. After login it loads the user's info through TwitterClient but
        // makes no relationship lookup, so showFollowReferent is not called on that path.
        if (session == null) {
            //l'utente deve tornare a loggarsi su twitter

            if (twitterLoginButton!=null) {

                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente " + twitterLoginButton);

                final com.twitter.sdk.android.core.Callback<TwitterSession> tcb = new com.twitter.sdk.android.core.Callback<TwitterSession> (){
                    @Override
                    public void success(Result<TwitterSession> result) {
                        //logga
                        if(pb!=null) {
                            pb.setVisibility(View.GONE);
                        }
                        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager()
                                .getActiveSession();
                        TwitterAuthToken authToken = twitterSession.getAuthToken();
                        String token = authToken.token;
                        PLog.d("userid"+twitterSession.getUserId());
                        PLog.d(twitterSession.getUserName());
                        TwitterClient.getInstance().loadMyInfo(twitterSession.getUserId(), token, twitterSession, getActivity());

                    }

                    @Override
                    public void failure(TwitterException exception) {
                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                        PLog.d("twitterButton: failure");
                    }
                };

                // The callback must be attached before the click so the login result reaches it.
                ta.buttonTwitterLogin(twitterLoginButton,tcb);

                twitterLoginButton.performClick();
            }

        } else {//l'utente è loggato su twitter

            // With a session, the lookup is queued and its result goes to showFollowReferent;
            // userId may be null, as followBeforeShowSlide passes only a screen name.
            PinEventTwitterApi tw = new PinEventTwitterApi(session);
            tw.show().show(userId, screenName).enqueue(showFollowReferent);
        }
    }

    /**
     * Fa seguire all'utente l'organizzatore dell'evento; se non c'è una sessione twitter attiva
     * fa rieffettuare il login.
     *
     * @param showFollowReferent - la classe da associare all'esito dell'operazione su twitter
     */
    public void checkSessionAndFollow(final Callback<Tweet> showFollowReferent) {

        // Same login fallback as showFollow but without touching pb; after a forced login this
        // method sends no follow.
        BaseActivity ta = (BaseActivity) getActivity();

        final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if (session == null) {
            //l'utente deve tornare a loggarsi su twitter

            if (twitterLoginButton != null) {

                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente ");

                final com.twitter.sdk.android.core.Callback<TwitterSession> tcb = new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        //logga
                        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager()
                                .getActiveSession();
                        TwitterAuthToken authToken = twitterSession.getAuthToken();
                        String token = authToken.token;
                        PLog.d("userid" + twitterSession.getUserId());
                        PLog.d(twitterSession.getUserName());
                        TwitterClient.getInstance().loadMyInfo(twitterSession.getUserId(), token, twitterSession, getActivity());

                    }

                    @Override
                    public void failure(TwitterException exception) {
                        PLog.d("twitterButton: failure");
                    }
                };

                ta.buttonTwitterLogin(twitterLoginButton,tcb);

                twitterLoginButton.performClick();
            }


        } else {//l'utente è loggato su twitter

            // With a session, TwitterClient.follow follows event.screenNameOrganizer and reports
            // to showFollowReferent; event must be set.
            TwitterClient.follow(twitterLoginButton, getActivity(), session, event.screenNameOrganizer, null, showFollowReferent);
        }
    }

    /**
     * Handles a poll-update push only for type 11 and a matching event.id, so event must not be
     * null: it downloads the event details again into a throwaway Event and copies only the poll
     * into event, then refreshes info's poll view. Other fields of event stay as they were.
     */
    public void receiverPushUpdatePoll(int type, int eventId){
        PLog.d("Mostra info - selectedEvent");
        if (type == 11 && eventId == event.id){
            pb.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", PineventApplication.getInstance().getSession().getId() + "");
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            params.put("eid", eventId + "");
            // Same token rule as getDatiEventoFromEid, here built from eventId.
            params.put("token", Utils.md5("TOKEN_SALT_PLACEHOLDER" + eventId));

            Response.Listener<String> detailsListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    pb.setVisibility(View.GONE);
                    PLog.d("MyDetailsResponse: " + response);


                    JSONObject objResponse;
                    try {
                        objResponse = new JSONObject(response);
                        Event myEvent = new Event();

                        // Parsed into a separate Event so that replacing the whole object cannot
                        // disturb the state the pages already hold.
                        myEvent = CommonFunctionsEvent.fromJsonObjectToEvent(objResponse, myEvent);
                        // Only the poll is taken from the new data.
                        event.setPoll(myEvent.getPoll());
                        if (info!=null && info.newFragment!=null){
                            info.newFragment.updatePoll();

                        }



                    } catch (Exception e) {
                        PLog.sendException(e);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    pb.setVisibility(View.GONE);
                    PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                }
            };

            // A synchronous failure is printed in debuggable builds and sent to Crashlytics
            // otherwise, then shown as a connection error toast.
            try {
                CommonFunctions.getRequest("eventDetailV2.php", detailsListener, errorListener, params, true, getActivity());
            } catch (Exception e) {
                if(PLog.isDebuggable()){
                    e.printStackTrace();
                }else{
                    Crashlytics.getInstance().core.logException(e);
                }
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }


        }
    }
    /**
     * Handles a slides push (type 10) for the shown event; every case requires that the user can
     * check in or already has. With slides counted in event, an attached multiPdfFragment reloads
     * them; with none counted and no slides page yet, the page is appended; with none counted but
     * a page already added by an earlier push, it reloads. Anything else only logs.
     */
    public void receiverPushUpdateSlide(int type, int eventId) {
        PLog.d("receiverPush di SchedaEvento");

        if (type == 10) {
            if(event != null && eventId == event.id) {

                //caso 1
                if (multiPdfFragment != null && event!= null && event.getPdfCount()>0 && (CommonFunctionsEvent.canDoCheckin(event,getContext()) || event.checked)){
                    //se ho già i tab
                    PLog.d("caso1, c'è già la scheda pdf");
                    // getPdf is called only while the page is attached.
                    if (multiPdfFragment.isAdded()) {
                        multiPdfFragment.getPdf();
                    }

                } else if(multiPdfFragment != null && event !=null && event.getPdfCount()==0 && (CommonFunctionsEvent.canDoCheckin(event,getContext()) || event.checked) && !pdf){
                    //caso 2 se non ho i tab
                    PLog.d("caso2, non c'è già la scheda pdf");

                    // Repeats the outer test, so the page is appended whenever this branch is
                    // reached.
                    if(event!= null && (CommonFunctionsEvent.canDoCheckin(event,getContext()) || event.checked)){
                        pdf = createPdfTab();
                    }
                    // createPdfTab appends the slides after the tabs there are (the pager keeps
                    // each page at its position), so they take the last position and the others
                    // keep theirs
                    pdfPosition = fragments.size() - 1;

                }
                else if(multiPdfFragment != null && event !=null && event.getPdfCount()==0 && (CommonFunctionsEvent.canDoCheckin(event,getContext()) || event.checked) && pdf){
                    //caso 3 il tab è appena stato inserito
                    PLog.d("caso3, c'è già la scheda pdf perchè appena inserita");

                    if (multiPdfFragment.isAdded()) {
                        multiPdfFragment.getPdf();
                    }
                }else{
                    PLog.d("caso4");
                }
            }
        }
    }

    /**
     * Serves pages straight from the shared list, so its count and order follow fragments.
     * FragmentPagerAdapter keeps each created page under its index, so pages may only be appended;
     * inserting one in the middle would pair stored fragments with new indices.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        /**
         * The same list object as the outer fragments, not a copy made here.
         */
        private List<Fragment> fragments;

        public SectionPagerAdapter(FragmentManager fm, List<Fragment> fragments) {

            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the list entry itself; FragmentPagerAdapter calls this only when its manager
            // holds no fragment for that index yet.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            // Grows as soon as a page is appended to the shared list; the pager sees the change
            // after notifyDataSetChanged.
            return this.fragments.size();
        }

        /**
         * Builds each tab's icon from the same position fields as the listener, so the strip
         * follows setPosition; these icons carry no colour filter, unlike those added in
         * setTabLayout. The first field that matches wins.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            if (position == INFO_POSITION) {
                Drawable draw1 = getResources().getDrawable(R.drawable.tab_info_selected);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;
            } else if (position == partecipanti_position) {
                Drawable draw3 = getResources().getDrawable(R.drawable.tab_partecipants);
                draw3.setBounds(0, 0, draw3.getIntrinsicWidth(), draw3.getIntrinsicHeight());
                SpannableString sb3 = new SpannableString(" ");
                ImageSpan imageSpan3 = new ImageSpan(draw3, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb3.setSpan(imageSpan3, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb3;
            } else if (position == LIVE_TWEET_POSITION) {
                Drawable draw1 = getResources().getDrawable(R.drawable.tab_tweet);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;
            } else if (position == relatoriPosition) {
                Drawable draw2 = getResources().getDrawable(R.drawable.tab_relator);
                draw2.setBounds(0, 0, draw2.getIntrinsicWidth(), draw2.getIntrinsicHeight());
                SpannableString sb2 = new SpannableString(" ");
                ImageSpan imageSpan2 = new ImageSpan(draw2, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb2;
            } else if (position == pdfPosition) {
                Drawable draw1 = getResources().getDrawable(R.drawable.tab_slide);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;
            } else if (position == ORGANIZER_POSITION) {
                Drawable draw1 = getResources().getDrawable(R.drawable.ic_edit_white_24dp);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;

            } else if (position == galleryPosition) {
                Drawable draw1 = getResources().getDrawable(R.drawable.ic_photo_white_24dp);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;
            }
            else if (position == sponsorPosition) {
                //creo l'icona degli sponsor
                Drawable draw1 = getResources().getDrawable(R.drawable.ic_sponsor);
                draw1.setBounds(0, 0, draw1.getIntrinsicWidth(), draw1.getIntrinsicHeight());
                SpannableString sb1 = new SpannableString(" ");
                ImageSpan imageSpan1 = new ImageSpan(draw1, DynamicDrawableSpan.ALIGN_BOTTOM);
                sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb1;
            }else {
                // A position that matches no field gets the relators text instead of an icon.
                return getString(R.string.relators);
            }

        }
    }

    /**
     * Refreshes info's bookmark button and then notifies the adapter, which also makes the tab
     * strip rebuild its icons from getPageTitle; does nothing while info is null.
     */
    public void updateButtonBookmark() {
        if(info!=null) {
            info.updateButtonBookmark();
            if (sectionPagerAdapter != null) {
                sectionPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reloads the participant list only when that page is attached and the section is enabled.
     */
    public void refreshPartecipantsList() {
        if(partecipanti!=null && partecipanti.isAdded() && PineventApplication.getInstance().isPartecipantsVisible()){
            partecipanti.getPartecipants();
        }
    }
}
