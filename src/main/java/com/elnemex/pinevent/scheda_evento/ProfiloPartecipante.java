/*
 * Shows another participant's profile: it reads a serialized user from the launching intent, then
 * asks the server for fresh details and redraws the screen from the reply. onCreate wires the
 * social buttons to the intent's user at once, then getUser fetches the full record and hands it
 * to refresh, which fills the header, photo, social buttons, action buttons and skill list, and
 * rebinds the social buttons to the new data. The add/remove button calls setContact, whose reply
 * flips the friend flag and, for profile-originated calls, runs refresh again. The progress bar
 * overlay is shown before each request and hidden in its callbacks.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.ChatActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfiloPartecipante extends BaseActivity {

    CircleImageView iv;
    AppCompatTextView profileName;
    AppCompatTextView profileCompany;
    AppCompatTextView profilePosition;
    Toolbar toolbar;
    FloatingActionButton addUser;
    FloatingActionButton chat;
    /**
     * Set from the name view's position at the end of each refresh.
     */
    float y;
    CoordinatorLayout coordinatorLayout;
    RelativeLayout progressBar;
    ImageButton lk;

    /**
     * Source codes passed to setContact as src; only CONTACT_FROM_PROFILE makes the success
     * callback redraw this screen.
     */
    public static final int CONTACT_FROM_PARTECIPANTI = 0;
    public static final int CONTACT_FROM_CONTATTI = 1;
    public static final int CONTACT_FROM_ULTIMI_VISITATI = 2;
    public static final int CONTACT_FROM_PROFILE = 3;

    CollapsingToolbarLayout mCollapsingToolbar;

    Context context;
    LinearLayout layoutPrincipaleSkills;

    ImageButton tw;
    ImageButton fb;

    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;

    /**
     * Event the profile is viewed from, or 0 when the intent carries none; getUser leaves out the
     * "eid" parameter when it is 0 and the social-button events report it as text.
     */
    int eventId = 0;

    Boolean ioChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById below, or every view field would be
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_user2);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILO_PARTECIPANTE);

        tw = (ImageButton) findViewById(R.id.tw);
        lk = (ImageButton) findViewById(R.id.lk);
        fb = (ImageButton) findViewById(R.id.fb);

        profileName = (AppCompatTextView) findViewById(R.id.profileName);
        profileCompany = (AppCompatTextView) findViewById(R.id.profileCompany);
        profilePosition = (AppCompatTextView) findViewById(R.id.profilePosition);
        iv = (CircleImageView) findViewById(R.id.profilePic);
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        addUser = (FloatingActionButton) findViewById(R.id.fab_add_contact);
        chat = (FloatingActionButton) findViewById(R.id.fab_chat);

        layoutPrincipaleSkills = (LinearLayout) findViewById(R.id.layout_principale_skills);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        context = this;

        // The "user" extra is a JSON string of a PinEventUser; a missing extras bundle or user
        // string makes this screen fail during creation.
        Gson gson = new Gson();
        String profile = getIntent().getExtras().getString("user");

        // Bundle returns 0 for a missing "event_id" and false for a missing "io_checked", so both
        // have safe defaults.
        eventId = getIntent().getExtras().getInt("event_id");
        ioChecked = getIntent().getExtras().getBoolean("io_checked");

        PLog.d(context,"ProfiloPartecipanti - eventID: "+eventId +", "+ioChecked);

        final PinEventUser user = gson.fromJson(profile, PinEventUser.class);

        // Binds the social buttons to the intent's user right away so they react before the server
        // reply arrives; refresh later rebinds them to the fetched data.
        onClick(user);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar title stays empty because the collapsing toolbar shows the name set in
        // refresh.
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null));

        PLog.d(context,"getUser");
        // Fires the asynchronous fetch; the screen is drawn fully only when the reply reaches
        // refresh.
        getUser(this, user.id, eventId);

    }

    /**
     * Attaches click handlers to the three social buttons, each capturing the given user; calling
     * it again replaces the earlier handlers, which is how refresh swaps in updated URLs.
     */
    public void onClick(final PinEventUser user){

        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each social click opens the profile link, logs an analytics event, sends a
                // Firebase event only when the session and its mail are set, and records the visit
                // with a network code: 2 for Twitter, 1 for LinkedIn, 0 for Facebook.
                openUrl(user.twurl, context);

                CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto twitter", null, context);

                if(PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), eventId + "", "PROFILE_VISIT_TW", context);

                CommonFunctions.sendProfileVisit(2, user.id, ProfiloPartecipante.this);


            }
        });

        lk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openUrl(user.lkurl, context);

                CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto linkedin", null, context);

                CommonFunctions.sendProfileVisit(1, user.id, ProfiloPartecipante.this);

                if(PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), eventId + "", "PROFILE_VISIT_LK", context);

            }
        });

        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The finally block makes sure the visit is recorded and the Firebase event sent
                // even when reading the Facebook URL or logging throws.
                try {
                    openUrl(user.getFbUrl(), context);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto facebook", null, context);
                } catch (Exception e) {
                    PLog.sendException(e);
                }finally {
                    CommonFunctions.sendProfileVisit(0, user.id, ProfiloPartecipante.this);
                    if(PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), eventId + "", "PROFILE_VISIT_FB", context);
                }
            }
        });

    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; any failure, such as no app able to open
     * it, is printed and swallowed so a bad link never closes the screen.
     */
    public void openUrl(String url, Context context) {
        try {
            PLog.d("Apri url: " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the theme's actionBarSize as pixels, yielding -1 when the attribute has no value; the
     * TypedArray is recycled before returning because it is a shared pooled object.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Redraws every part of the profile from the given user; it runs after each successful fetch
     * and after each successful contact change.
     */
    public void refresh(final PinEventUser contact) {

        mCollapsingToolbar.setTitle(contact.name + " " + contact.surname);

        profileCompany.setText(contact.company);

        profilePosition.setText(contact.role);

        // Only a picture value longer than ten characters is treated as a real URL; anything
        // shorter, or null, shows the placeholder without a network load.
        if (contact.pic != null && contact.pic.length() > 10) {

            // Images are decoded as RGB_565 to halve memory per pixel and cached on disk only, so
            // revisiting a profile avoids a download without holding the bitmap in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageForEmptyUri(R.drawable.placeholder).cacheInMemory(false)
                    .cacheOnDisk(true).build();

            ImageLoader.getInstance().displayImage(contact.pic, iv, options);
        } else {

            iv.setImageResource(R.drawable.placeholder);
        }

        // A social button is hidden when its value is null or at most one character long,
        // otherwise it is styled and shown; the same rule applies to LinkedIn, Twitter and
        // Facebook below.
        if (contact.lkurl == null || contact.lkurl.length() <= 1) {

            lk.setVisibility(View.GONE);
        } else {

            lk.setBackgroundColor(context.getResources().getColor(
                    R.color.social_colour));
            lk.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.user_linkedin_white));
            lk.setVisibility(View.VISIBLE);
        }

        if (contact.twurl == null || contact.twurl.length() <= 1) {

            tw.setVisibility(View.GONE);
        } else {

            tw.setBackgroundColor(context.getResources().getColor(
                    R.color.social_colour));
            tw.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.user_twitter_white));
            tw.setVisibility(View.VISIBLE);
        }

        if (contact.fbid == null || contact.fbid.length() <= 1) {

            fb.setVisibility(View.GONE);
        } else {

            fb.setBackgroundColor(context.getResources().getColor(
                    R.color.social_colour));
            fb.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.user_facebook_white));
            fb.setVisibility(View.VISIBLE);
        }

        // The icon mirrors the friend flag: a remove icon for an existing contact, an add icon
        // otherwise.
        if (contact.friend) {
            addUser.setImageResource(R.drawable.ic_person_remove_white_24dp);
        } else {
            addUser.setImageResource(R.drawable.ic_person_add_white_24dp);
        }

        chat.setImageResource(R.drawable.icon_messages_white);
        // Opens the chat with this user, passing the id and the full display name as extras.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("userId", contact.id);
                intent.putExtra("username", contact.name + " " + contact.surname);
                context.startActivity(intent);
            }
        });

        // When the profile is the logged-in user's own, the chat button is taken out of the
        // layout; the view is removed for good, so later refreshes cannot bring it back.
        if(contact.id.compareTo(PineventApplication.getInstance().getSession().getId())==0)
            coordinatorLayout.removeView(chat);

        // The handler reads contact.friend at click time, so after setContact flips the flag the
        // same button toggles the other way.
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PLog.d(context, "addUser");

                if (contact.friend) {
                    setContact("remove", contact, CONTACT_FROM_PROFILE);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Rimosso dalla rubrica", null, context);
                } else {
                    setContact("add", contact, CONTACT_FROM_PROFILE);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aggiunto in rubrica", null, context);
                }
            }
        });

        if(contact.id.compareTo(PineventApplication.getInstance().getSession().getId())==0)
            coordinatorLayout.removeView(addUser);

        // Clears earlier skill views first so a second refresh does not duplicate the list.
        layoutPrincipaleSkills.removeAllViews();
        // Requires a non-null skills list; the list built in getUser always is one, even when the
        // reply has no skills.
        if(contact.skills.size()>0) {

            AppCompatTextView appCompatTextViewSkills = new AppCompatTextView(context);
            appCompatTextViewSkills.setText(context.getString(R.string.competenze_principali));
            appCompatTextViewSkills.setTextColor(getResources().getColor(R.color.pinevent_blue));
            appCompatTextViewSkills.setTextSize(22);
            appCompatTextViewSkills.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams paramsSkills = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsSkills.setMargins(10, 10, 10, 10);
            appCompatTextViewSkills.setLayoutParams(paramsSkills);
            appCompatTextViewSkills.setPadding(10, 10, 10, 10);

            layoutPrincipaleSkills.addView(appCompatTextViewSkills);

            // At most the first ten skills are shown one per row; for example 13 skills give 10
            // rows here and the remaining three are laid out below.
            int nSkills;
            if(contact.skills.size()<10)
                nSkills = contact.skills.size();
            else
                nSkills = 10;


            for(int i=0; i<nSkills; i++){

                AppCompatTextView appCompatTextViewSkill = setTextViewSkill(contact.skills.get(i));

                layoutPrincipaleSkills.addView(appCompatTextViewSkill);

            }
            // Past ten, a second heading with the person's first name is added and the rest are
            // shown two per horizontal row.
            if(contact.skills.size()>10) {

                AppCompatTextView appCompatTextViewSkills10 = new AppCompatTextView(context);
                appCompatTextViewSkills10.setText(context.getString(R.string.altre_competenze) + " " + contact.name);
                appCompatTextViewSkills10.setTextColor(getResources().getColor(R.color.pinevent_blue));
                appCompatTextViewSkills10.setTextSize(22);
                appCompatTextViewSkills10.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams paramsSkills10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsSkills10.setMargins(10, 10, 10, 10);
                appCompatTextViewSkills10.setLayoutParams(paramsSkills10);
                appCompatTextViewSkills10.setPadding(10, 10, 10, 10);

                layoutPrincipaleSkills.addView(appCompatTextViewSkills10);

                // Steps by two and reads index i and i+1; with 13 skills the rows hold indexes 10
                // and 11, then 12 alone, the missing 13 being caught and logged.
                for(int i=10; i<contact.skills.size(); i=i+2){

                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    // The row's weight sum of 2 matches the weight 1 given to each skill view, so
                    // two skills split the row evenly.
                    paramsLinear.weight = 2;
                    linearLayout.setLayoutParams(paramsLinear);

                    linearLayout.addView(setTextViewSkill(contact.skills.get(i)));
                    try {
                        linearLayout.addView(setTextViewSkill(contact.skills.get(i + 1)));
                    }catch(IndexOutOfBoundsException e){
                        PLog.d(context, "skills dispari");
                    }

                    layoutPrincipaleSkills.addView(linearLayout);

                }

            }

        }

        y = profileName.getY();

        // Rebinds the social buttons so their clicks use the freshly fetched URLs instead of the
        // ones from the intent.
        onClick(contact);

    }

    /**
     * Builds one skill label: 18sp text in a rounded, thin-bordered box with weight 1 so it shares
     * a horizontal row evenly.
     */
    private AppCompatTextView setTextViewSkill(String text){

        AppCompatTextView appCompatTextView = new AppCompatTextView(context);
        appCompatTextView.setText(text);
        appCompatTextView.setTextSize(18);

        PLog.d(context, "test!!");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        params.weight = 1;

        appCompatTextView.setLayoutParams(params);
        appCompatTextView.setPadding(10, 10, 10, 10);
        appCompatTextView.setTextColor(context.getResources().getColor(R.color.pinevent_black));

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(5);
        shape.setStroke(1, getResources().getColor(R.color.pinevent_black));
        // setBackground only exists from API 16 (Jelly Bean), so older devices fall back to the
        // older setBackgroundDrawable call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            appCompatTextView.setBackgroundDrawable(shape);
        } else {
            appCompatTextView.setBackground(shape);
        }

        return appCompatTextView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as current again each time the activity returns to the foreground, not
        // just when it is created.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILO_PARTECIPANTE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide-out animation after the activity starts closing.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Requests the full profile of userId as seen by the logged-in user; the reply is parsed into
     * a new PinEventUser and drawn by refresh.
     */
    public void getUser(final Context context, String userId, int eventId) {

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("pid", userId);
        if(eventId!=0)
            params.put("eid", eventId+"");
        // The request token is the MD5 hash of the session id followed by a fixed suffix.
        params.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId() + "stringafissa"));

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d(context, "MyDetailsResponse: " + response);

                try {
                    JSONObject o = new JSONObject(response);

                    // Turns the Twitter id into a profile intent URL; a missing or empty id
                    // becomes the text "null".
                    String twurl = JSONParser.getString(o, "twid");
                    if (twurl.equals("null") || twurl.equals(""))
                        twurl = "null";
                    else
                        twurl = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(o, "twid");

                    PLog.d(context, JSONParser.getString(o, "twid") + ", " + twurl);

                    JSONArray jsonArray = JSONParser.getArray(o, "skills");

                    PLog.d(context, "skills: "+jsonArray);

                    ArrayList<String> skills = new ArrayList<String>();

                    // A reply without a skills array leaves the list empty rather than null, which
                    // refresh needs.
                    if(jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array entry is cast to String, so a non-string entry throws and
                            // is handled by the catch below, leaving the screen unrefreshed.
                            skills.add((String) jsonArray.get(i));
                        }
                    }

                    PinEventUser user = new PinEventUser(
                            JSONParser.getString(o, "uid"),
                            JSONParser.getString(o, "name"),
                            JSONParser.getString(o, "surname"),
                            JSONParser.getString(o, "company"),
                            JSONParser.getString(o, "role"),
                            JSONParser.getString(o, "pic"),
                            JSONParser.getString(o, "fbid"),
                            JSONParser.getString(o, "lkurl"),
                            twurl,
                            JSONParser.getBoolean(o, "is_checked"),
                            JSONParser.getBoolean(o, "is_friend"),
                            skills);

                    // The chat flag and Facebook URL are not constructor arguments, so they are
                    // set afterwards, before the user is drawn.
                    user.setIsChat(JSONParser.getBoolean(o, "is_chat"));

                    PLog.d("fbUrl: "+JSONParser.getString(o, "fburl"));

                    user.setFbUrl(JSONParser.getString(o, "fburl"));

                    refresh(user);

                } catch (Exception e) {

                    // Any parse or drawing error is reported and the screen keeps what it showed
                    // before.
                    PLog.sendException(e);
                }


                // Hidden whether parsing worked or not, so the overlay never stays up after a
                // reply.
                progressBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);

                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));

            }
        };

        // A failure to even queue the request hides the overlay and tells the user about the
        // connection problem.
        try {
            CommonFunctions.getRequest("get_user.php", listener, errorListener, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(coordinatorLayout, context.getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Adds or removes contact from the logged-in user's address book; tipoAzione is sent as the
     * method and is expected to be "add" or "remove".
     */
    public void setContact(final String tipoAzione, final PinEventUser contact, final int src) {

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("cid", contact.id);
        params.put("method", tipoAzione);
        // This call uses the stored preference token, not the MD5 token built in getUser.
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressBar.setVisibility(View.GONE);

                PLog.d(context, "MyAddContactsResponse: " + response);

                try {
                    JSONObject o = new JSONObject(response);

                    // Only an error value of 0 counts as success; any other value leaves the flag
                    // and icon unchanged.
                    int error = JSONParser.getInt(o, "error");
                    if (error == 0) {
                        // Any action other than "add" is handled as a removal when updating local
                        // state.
                        if(tipoAzione.compareTo("add") == 0) {
                            contact.friend = true;
                            addUser.setImageResource(R.drawable.ic_person_remove_white_24dp);
                        }
                        else {
                            contact.friend = false;
                            addUser.setImageResource(R.drawable.ic_person_add_white_24dp);
                        }

                        // Redraws the whole profile so the button's handler and icon stay in step
                        // with the new friend flag.
                        if(src == CONTACT_FROM_PROFILE)
                            refresh(contact);
                    }

                } catch (Exception e) {

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);

                // A network failure only hides the overlay and reports the error; the friend flag
                // is left as it was.
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));

            }
        };

        // If the request cannot be queued, a connection error snackbar is shown.
        try {
            CommonFunctions.getRequest("contacts.php", listener, errorListener, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            Snackbar.make(coordinatorLayout, context.getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }
}
