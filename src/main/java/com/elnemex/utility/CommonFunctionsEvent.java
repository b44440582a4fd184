/*
 * Static helpers that keep no state of their own beyond constants. Most server actions build a
 * parameter map, usually starting from userParams' uid, token and udid. They call send (GET) or
 * postRequest (register only) and hand the raw reply to a caller's listener, sometimes after
 * updating the Event in place. Agenda changes chain into CommonFunctionsPermission's calendar
 * check with code 2 or 3. The calendar entry id is remembered in the preferences under
 * calendar_<eid> so deleteCalendarEntry can find it. The JSON readers turn server objects into
 * Event, Pdf and Photo, giving missing keys defaults rather than failing.
 */
package com.elnemex.utility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.PopupOneButton;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.models.Photo;
import com.elnemex.models.PinEventSession;
import com.elnemex.models.PinEventUser;
import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.QRCodeActivity;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.linkedin.LinkedinSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event actions shared by the list, the event sheet and their tabs: agenda, check-in, sharing,
 * registration, polls, gallery likes, calendar and the JSON-to-model readers.
 */
public class CommonFunctionsEvent {

    /** Metres from the event within which a geolocated check-in is allowed. */
    static final float CHECKIN_RADIUS = 1000;

    /**
     * Indexed by event type; getColourPrimary falls back to the blue colour outside 0..7.
     */
    private static final int[] TYPE_COLOURS = {R.color.event_colour_0, R.color.event_colour_1, R.color.event_colour_2,
            R.color.event_colour_3, R.color.event_colour_4, R.color.event_colour_5, R.color.event_colour_6, R.color.event_colour_7};

    // ---------------------------------------------------------------- server

    /**
     * GET on url with the progress shown while it runs; the listener gets every reply, a network
     * error only hides the progress and shows the connection toast.
     */
    private static void send(String url, HashMap<String, String> params, final Context c, final View pb, final Response.Listener<String> listener) {
        if (pb != null) pb.setVisibility(View.VISIBLE);
        try {
            // The trailing arguments are the parameter map, true and the context.
            CommonFunctions.getRequest(url, response -> {
                if (pb != null) pb.setVisibility(View.GONE);
                PLog.d(url + ": " + response);
                // The listener gets every reply that arrives, including one whose error field is
                // not 0; checking it with ok is up to the caller.
                listener.onResponse(response);
            }, error -> {
                if (pb != null) pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener " + url + ": " + error.toString()));
                Toast.makeText(c, c.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
            }, params, true, c);
        } catch (Exception e) {
            // Failures while building or queuing the request get the same toast as a network
            // error.
            PLog.sendException(e);
            if (pb != null) pb.setVisibility(View.GONE);
            Toast.makeText(c, c.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    private static HashMap<String, String> userParams(Context c) {
        // uid and udid come from the application object and token from the preferences; callers
        // add their own keys to the returned map.
        HashMap<String, String> p = new HashMap<>();
        p.put("uid", PineventApplication.getInstance().getSession().getId());
        p.put("token", PreferencesManager.getSharePreferenceToken(c));
        p.put("udid", PineventApplication.getInstance().getDeviceId_2());
        return p;
    }

    private static boolean ok(String response) {
        // Success means the reply's "error" field reads 0.
        return JSONParser.getInt(JSONParser.getObject(response), "error") == 0;
    }

    // ---------------------------------------------------------------- registration

    /**
     * register.php (POST). code null sends the stored access code; the id and token of a social
     * network the session signed in with go along, for the server to link them to the new user.
     */
    public static void tryRegister(String name, String surname, String company, String role, String mail, String pwd, String code,
                                   final Context c, final RelativeLayout pb, Response.Listener<String> listener,
                                   boolean privacy, boolean geo, boolean profile, boolean marketing, boolean thirdMarketing) {
        HashMap<String, String> p = new HashMap<>();
        p.put("name", name);
        p.put("surname", surname);
        p.put("company", company);
        p.put("role", role);
        p.put("mail", mail);
        p.put("pwd", pwd);
        // The server receives only the md5 of the access code with a fixed suffix appended.
        p.put("code", Utils.md5((code != null ? code : PreferencesManager.getSharePreferenceCode(c)) + "pinevent"));
        p.put("privacy", privacy ? "1" : "0");
        p.put("geo", geo ? "1" : "0");
        p.put("profile", profile ? "1" : "0");
        p.put("marketing", marketing ? "1" : "0");
        p.put("thirdMarketing", thirdMarketing ? "1" : "0");
        p.put("udid", PineventApplication.getInstance().getDeviceId_2());
        p.put("pushtoken", PreferencesManager.getSharePreferenceRegId(c));
        PinEventSession s = PineventApplication.getInstance().getSession();
        if (s.isFacebook()) {
            p.put("id_facebook", FacebookClient.getInstance().id);
            p.put("token_facebook", FacebookClient.getInstance().token);
        }
        if (s.isTwitter()) {
            p.put("id_twitter", TwitterClient.id);
            p.put("token_twitter", TwitterClient.token);
        }
        // A LinkedIn id held by LinkedinSession takes precedence over LinkedinClient's. It is sent
        // even when the session did not sign in with LinkedIn.
        String lk = LinkedinSession.getInstance().getLinkedinId();
        if (lk != null && lk.length() > 0) {
            p.put("id_linkedin", lk);
            p.put("token_linkedin", LinkedinSession.getInstance().getAccessToken());
        } else if (s.isLinkedin()) {
            p.put("id_linkedin", LinkedinClient.idLk);
            p.put("token_linkedin", LinkedinClient.tokenLk);
        }
        // Volley refuses null values in a POST body.
        p.values().removeAll(Collections.singleton(null));
        // Only the error path hides pb; on success, hiding it is left to the listener.
        if (pb != null) pb.setVisibility(View.VISIBLE);
        CommonFunctions.postRequest("register.php", listener, error -> {
            if (pb != null) pb.setVisibility(View.GONE);
            PLog.sendException(new RuntimeException("Errore listener register: " + error.toString()));
            Toast.makeText(c, c.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }, p, null, c);
    }

    /**
     * Simplified registration after a social sign-in found no user: registers the social profile
     * at once (privacy accepted as in RegisterSimplifiedActivity, no password), then goes on as a
     * successful sign-in: MainActivity loads the user, any other screen closes with RESULT_OK.
     */
    public static void tryRegisterBefore(final Activity a, String mail, String first, String last, String company, String title) {
        // Geo, profile and both marketing consents go as 0. Code null makes tryRegister send the
        // stored access code. pb is null, so nothing shows while it runs.
        tryRegister(first, last, company, title, mail, "", null, a, null, response -> {
            JSONObject o = JSONParser.getObject(response);
            int error = JSONParser.getInt(o, "error");
            if (error == 0) {
                CommonFunctions.responseLoginCommonLine(o, a);
                if (a instanceof MainActivity) {
                    ((MainActivity) a).loggedLoadInfo();
                } else {
                    a.setResult(Activity.RESULT_OK);
                    a.finish();
                }
            } else {
                // An error of -1 gets the mail message; any other non-zero error gets the generic
                // one.
                Toast.makeText(a, a.getString(error == -1 ? R.string.errore_mail : R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
            }
        }, true, false, false, false, false);
    }

    /**
     * The login invitation of RelatorsListAdapter: "ok" opens MainActivity, where the user signs in.
     */
    public static void invitoALoginSuLinkedin(final Context ctx, String testo) {
        BlockAlert alert = new BlockAlert(ctx);
        alert.setHeaderTitle(ctx.getString(R.string.linkedin_login));
        alert.setHeaderMessage(testo);
        alert.add(0, ctx.getString(R.string.ok), 0);
        alert.add(1, ctx.getString(R.string.no_grazie), 1);
        // Item 0 is "ok"; "no grazie" (item 1) just closes the alert.
        alert.setOnItemSelectedListener(item -> {
            if (item.getItemId() == 0) {
                CommonFunctions.analyticsSendEvent("Login", "Linkedin", "Auth", ctx);
                ctx.startActivity(new Intent(ctx, MainActivity.class));
            }
        });
        alert.show();
    }

    // ---------------------------------------------------------------- agenda and calendar

    /**
     * agenda.php req=add. On success the event is marked fav, added to the device calendar when
     * the setting asks for it, and the listener gets the reply.
     */
    public static void aggiungiPreferito(final Event e, final Activity a, final Response.Listener<String> listener, final ViewGroup container, String from) {
        // from is the analytics action, so each entry point is counted under its own label.
        CommonFunctions.analyticsSendEvent("Evento", from, e.name, a);
        agenda("add", e, a, container, listener);
    }

    /**
     * agenda.php req=remove. On success the event is no longer fav, its calendar entry (if any,
     * with the calendar permission) is deleted and the listener gets the reply.
     */
    public static void rimuoviPreferito(final Event e, final Activity a, final Response.Listener<String> listener, final ViewGroup container) {
        CommonFunctions.analyticsSendEvent("Evento", "Rimosso dall'agenda", e.name, a);
        agenda("remove", e, a, container, listener);
    }

    private static void agenda(final String req, final Event e, final Activity a, final ViewGroup container, final Response.Listener<String> listener) {
        HashMap<String, String> p = userParams(a);
        p.put("req", req);
        p.put("eid", "" + e.id);
        // No progress view: agenda calls show nothing while they run.
        send("agenda.php", p, a, null, response -> {
            // On a non-zero error only the connection toast shows. e.fav and the calendar are left
            // as they were, and the listener is not called.
            if (!ok(response)) {
                CommonFunctions.toastForCheckInternetConnection(a);
                return;
            }
            boolean add = req.equals("add");
            e.fav = add;
            // Removal always reaches the calendar step, with code 3, whatever the setting. Adding
            // reaches it, with code 2, only when the setting is 1.
            if (!add || PreferencesManager.getEventiSulCal(a) == 1)
                CommonFunctionsPermission.checkForCalendarPermission(e, a, container, add ? 2 : 3);
            // The listener runs after e.fav is already updated, so it can redraw from the event.
            listener.onResponse(response);
        });
    }

    private static String calendarKey(Integer eid) {
        // Example: event 42 is stored under "calendar_42".
        return "calendar_" + eid;
    }

    /**
     * Inserts the event in the first calendar the user can write to, once: the entry id is kept
     * in the preferences for deleteCalendarEntry.
     */
    public static void addEventToCalendar(Event e, Activity a) {
        // Without both dates there is nothing to insert. A stored key means an entry already
        // exists, so a second call adds nothing.
        if (e.dataObject == null || e.dataObjectEnd == null
                || PreferencesManager.getSharePreferenceEventCalendar(a, calendarKey(e.id)) != null)
            return;
        try {
            // Calendars where the user's access is at least contributor, which can take new
            // events; the first row in provider order is used.
            Cursor c = a.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[]{"" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}, null);
            if (c == null)
                return;
            // -1 marks no writable calendar; the cursor is closed before any insert.
            long calendarId = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            if (calendarId == -1)
                return;
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            v.put(CalendarContract.Events.TITLE, e.name);
            v.put(CalendarContract.Events.EVENT_LOCATION, e.place);
            v.put(CalendarContract.Events.DTSTART, e.dataObject.getTime());
            v.put(CalendarContract.Events.DTEND, e.dataObjectEnd.getTime());
            // Start and end are epoch milliseconds from the Date objects; the device's current
            // zone is recorded as the event's timezone.
            v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri = a.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
            // Example: an insert returning an events URI ending in 315 stores "315", which
            // deleteCalendarEntry later appends back to the events URI.
            if (uri != null)
                PreferencesManager.saveSharePreferenceEventCalendar(calendarKey(e.id), "" + ContentUris.parseId(uri), a);
        } catch (Exception ex) {
            // Without the calendar permission the provider throws a SecurityException, which ends
            // up here and is only logged.
            PLog.sendException(ex);
        }
    }

    public static void deleteCalendarEntry(Context c, Integer eid) {
        String id = PreferencesManager.getSharePreferenceEventCalendar(c, calendarKey(eid));
        if (id == null)
            return;
        try {
            // The key is removed only after delete returns, even if no row matched. A delete that
            // throws, or a stored id that does not parse, keeps the key for a later call.
            c.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id)), null, null);
            PreferencesManager.removeString(calendarKey(eid), c);
        } catch (Exception ex) {
            PLog.sendException(ex);
        }
    }

    // ---------------------------------------------------------------- check-in

    /** True from the event's start to its end. */
    public static boolean isEventInThisMoment(Event e) {
        // Both ends are inclusive: at exactly the start or end time the event counts as running. A
        // missing date, or no current date, gives false.
        Date now = Utils.getDateAndHourOfToday();
        return e.dataObject != null && e.dataObjectEnd != null && now != null
                && !now.before(e.dataObject) && !now.after(e.dataObjectEnd);
    }

    /**
     * The event is running and the user may check in now: online events (types 4 and 7), events
     * without geolocated check-in and events checked in by QR code need no position; the others
     * need the user within CHECKIN_RADIUS of the event.
     */
    public static boolean canDoCheckin(Event e, Context c) {
        if (!isEventInThisMoment(e))
            return false;
        // Any one of these skips the position check entirely.
        if (e.type == Constants.tipoEventi.WEBINAR4 || e.type == Constants.tipoEventi.WEBINAR7 || e.getGeolocated_checkin() == 0 || qrCheckin(e))
            return true;
        // A negative distance refuses the check-in. Example: 850 passes and 1200 does not, against
        // the 1000 radius.
        float d = e.distanceFrom(MainActivity.latLng);
        return d >= 0 && d <= CHECKIN_RADIUS;
    }

    /** True when the event's button is the check-in one (done or possible), false for agenda. */
    public static boolean checkIfCheckinOrSave(Event e, Context c) {
        // A check-in already done keeps the check-in button even after the event has ended.
        return e.checked || canDoCheckin(e, c);
    }

    private static boolean qrCheckin(Event e) {
        // Both the app-wide reader switch and the event's own flag must be on.
        return PineventApplication.getInstance().isCheckinWithQrcodeReader() && e.isCheckinOnlyWithQrcodeApp();
    }

    /**
     * checkin.php; the listener gets the reply (error 0 is success). With the QR reader on and an
     * event checked in only by QR code, QRCodeActivity opens instead; its result (123) carries
     * id_event.
     */
    public static void checkinAction(Activity context, Event e, Activity activity, Response.Listener<String> listener, RelativeLayout pb, String from) {
        CommonFunctions.analyticsSendEvent("Evento", from, e.name, context);
        if (qrCheckin(e)) {
            Intent i = new Intent(context, QRCodeActivity.class);
            // The cast unboxes e.id, so the event needs an id. The scan's result comes back with
            // code 123 to context's onActivityResult.
            i.putExtra("id_event", (int) e.id);
            i.putExtra("name_event", e.name);
            context.startActivityForResult(i, 123);
        } else {
            // pb is shown only on this path; the QR path has no progress.
            checkin(context, e.id, pb, listener);
        }
    }

    public static void doCheckInByEventID(Activity a, int eid, Response.Listener<String> listener) {
        // Same request with no progress view, for callers that only have an event id.
        checkin(a, eid, null, listener);
    }

    private static void checkin(Activity a, int eid, RelativeLayout pb, Response.Listener<String> listener) {
        HashMap<String, String> p = userParams(a);
        p.put("eid", "" + eid);
        send("checkin.php", p, a, pb, listener);
    }

    // ---------------------------------------------------------------- sharing

    /** Share buttons of a card (and of the sheet's toolbar, when given). */
    public static void clickCondividi(final BaseActivity a, final Event e, ImageButton share, final ImageButton shareToolbar, final TwitterLoginButton twitter, final int source) {
        // One listener serves both buttons; source only picks the analytics label.
        View.OnClickListener l = v -> {
            CommonFunctions.analyticsSendEvent("Evento", source == Constants.sourceFunctions.LIST_EVENTS ? "Condividi dalla lista" : "Condividi dalla scheda", e.name, a);
            shareEvent(e, a, shareToolbar, twitter);
        };
        share.setOnClickListener(l);
        if (shareToolbar != null)
            shareToolbar.setOnClickListener(l);
    }

    /**
     * Lets the user pick the network. Twitter signs in through twitterButton first when there is
     * no Twitter session; LinkedIn asks for a message, or to join LinkedIn when the user has not.
     */
    public static void shareEvent(final Event e, final BaseActivity a, final ImageButton button, final TwitterLoginButton twitterButton) {
        BlockAlert alert = new BlockAlert(a);
        alert.setHeaderTitle(a.getString(R.string.share_event_title));
        alert.setHeaderMessage(e.name);
        alert.add(0, "Facebook", 0);
        alert.add(1, "Twitter", 1);
        alert.add(2, "LinkedIn", 2);
        // Example: name "Expo" with hashtag "#expo" gives "Expo #expo"; with a null or empty
        // hashtag, just "Expo".
        final String text = e.name + (e.hashtag != null && e.hashtag.length() > 0 ? " " + e.hashtag : "");
        alert.setOnItemSelectedListener(item -> {
            if (item.getItemId() == 0) {
                FacebookClient.getInstance().tryShareEvent(e, "Evento", null, a);
            } else if (item.getItemId() == 1) {
                // With no session and no button, the composer opens anyway without a login.
                if (TwitterCore.getInstance().getSessionManager().getActiveSession() == null && twitterButton != null) {
                    a.buttonTwitterLogin(twitterButton, new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            TwitterClient.composeTweet(text, e, a);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            PLog.d("share twitter: login failure");
                        }
                    });
                    // The callback above runs only if the login result reaches
                    // twitterButton.onActivityResult; the sheet's tabs forward code 140 to their
                    // buttons.
                    twitterButton.performClick();
                } else {
                    TwitterClient.composeTweet(text, e, a);
                }
            } else if (!PineventApplication.getInstance().getSession().isLinkedin()) {
                // Item 2 with no LinkedIn session: the join invitation is shown instead of the
                // message popup.
                CommonFunctions.invitoAJoinSuLinkedin(a, a.getString(R.string.operation_no_login), button);
            } else {
                new PopupOneButton(a, e.name, text, PopupOneButton.SHARE_LINKEDIN) {
                    @Override
                    public void onTextEntered(String msg) {
                        LinkedinClient.tryShareEvent(e, a, msg);
                    }
                }.show();
            }
        });
        alert.show();
    }

    // ---------------------------------------------------------------- cards and headers

    /** Icon, featured badge, organizer, place/date line and name of an event card. */
    public static void fillCardCommonPart(Event e, Activity a, ImageView icona, ImageView featured, AppCompatTextView organizzatore, AppCompatTextView data, AppCompatTextView nome) {
        Utils.setRemoteImagePic(icona, e.img, R.drawable.placeholder_img, a);
        featured.setVisibility(e.featured ? View.VISIBLE : View.INVISIBLE);
        organizzatore.setText(e.organizer != null ? e.organizer : "");
        // Online types replace the city with "Online". With no city the line is just the date;
        // example: city "Rome" gives "Rome, " followed by getBoxDateAB.
        String where = (e.type == Constants.tipoEventi.WEBINAR4 || e.type == Constants.tipoEventi.WEBINAR7) ? "Online" : (e.city != null ? e.city : "");
        data.setText(where.length() > 0 ? where + ", " + e.getBoxDateAB() : e.getBoxDateAB());
        nome.setText(e.name);
    }

    /** Colour resource of an event type. */
    public static int getColourPrimary(int type) {
        // Example: type 3 gives event_colour_3; type 9 or -1 gives the blue fallback.
        return type >= 0 && type < TYPE_COLOURS.length ? TYPE_COLOURS[type] : R.color.pinevent_blue;
    }

    /** Paints the toolbar, the status bar and, when given, one more view in the type's colour. */
    public static void setColourHeader(Toolbar toolbar, Activity a, int type, View other) {
        int colour = ContextCompat.getColor(a, getColourPrimary(type));
        toolbar.setBackgroundColor(colour);
        if (other != null)
            other.setBackgroundColor(colour);
        // The status bar colour can only be set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            a.getWindow().setStatusBarColor(colour);
    }

    // ---------------------------------------------------------------- polls and gallery

    /**
     * poll.php action=result; opens InstantPoolingResponseContainer with the reply's data.poll,
     * data.show_number_response, the event and its id.
     */
    public static void getResultPooling(final Activity a, RelativeLayout pb, final Event e) {
        HashMap<String, String> p = userParams(a);
        p.put("eid", "" + e.id);
        p.put("action", "result");
        send("poll.php", p, a, pb, response -> {
            JSONObject data = JSONParser.getObject(JSONParser.getString(JSONParser.getObject(response), "data"));
            String poll = JSONParser.getString(data, "poll");
            // A reply without data or poll, or a poll that does not parse as an object, gets the
            // no-poll toast and opens nothing.
            if (JSONParser.getObject(poll) == null) {
                Toast.makeText(a, a.getString(R.string.nessun_poll), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(a, InstantPoolingResponseContainer.class);
            i.putExtra("poll", poll);
            // eid goes as a string here, while show_number_response goes as an int.
            i.putExtra("eid", "" + e.id);
            i.putExtra("event", new Gson().toJson(e, Event.class));
            i.putExtra("show_number_response", JSONParser.getInt(data, "show_number_response"));
            a.startActivity(i);
        });
    }

    /** gallery.php action=set_like with the photo's current like state (1 or 0). */
    public static void setLike(Photo photo, Activity a, Response.Listener<String> listener) {
        HashMap<String, String> p = new HashMap<>();
        String uid = PineventApplication.getInstance().getSession().getId();
        p.put("uid", uid);
        p.put("action", "set_like");
        // Unlike userParams, the token here is the md5 of the uid with a fixed text appended, not
        // the stored token.
        p.put("token", Utils.md5(uid + "stringafissa"));
        p.put("photo_id", photo.getPhoto_id());
        p.put("like", photo.isLike() ? "1" : "0");
        send("gallery.php", p, a, null, listener);
    }

    /** Saves the bitmap loaded from url in the device's pictures. */
    public static void addImageToGallery(String url, Activity a, Bitmap bitmap, View v) {
        // The last path segment is used as both title and description; example: a URL ending in
        // "img/abc.jpg" gives "abc.jpg".
        String name = Uri.parse(url).getLastPathSegment();
        String saved = null;
        try {
            saved = MediaStore.Images.Media.insertImage(a.getContentResolver(), bitmap, name, name);
        } catch (Exception e) {
            PLog.sendException(e);
        }
        // insertImage returns null when it cannot save, which gets the same error message as an
        // exception.
        String msg = a.getString(saved != null ? R.string.photo_saved : R.string.errore_operazione);
        if (v != null)
            Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).show();
        else
            Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- JSON readers

    /** The loaded event with that id, or null. */
    public static Event fromEidToEvent(int eid, Activity a) {
        // Linear scan of the session's list; a null id is skipped, so the comparison never unboxes
        // a null.
        for (Event e : PineventApplication.getInstance().getSession().listaEventi)
            if (e.id != null && e.id == eid)
                return e;
        return null;
    }

    /**
     * Fills e from the keys named like Event's fields ("date"/"dateEnd" as "dd/MM/yyyy HH:mm",
     * timestamps in seconds, booleans as true/false or 1/0). Sponsors and relators are always set,
     * empty when the reply has none.
     */
    public static Event fromJsonObjectToEvent(JSONObject o, Event e) throws JSONException {
        // Missing numeric keys read as 0, except latitude and longitude, which read -1. Missing
        // strings read "" through optString, while desc, img and organizer go through str and stay
        // null.
        e.setParameters(o.optInt("id"), o.optString("name"), str(o, "desc"), o.optString("city"), o.optString("place"),
                o.optString("location"), o.optString("date"), o.optString("dateEnd"), o.optString("boxA"), o.optString("boxB"), o.optInt("type"),
                bool(o, "fav"), bool(o, "checked"), bool(o, "featured"), o.optString("hashtag"), o.optInt("macro_id"), str(o, "img"), str(o, "organizer"),
                ints(o.optJSONArray("eventCategory")), o.optInt("paid"), o.optInt("numeroPartecipanti"), strings(o.optJSONArray("listaFotoPartecipanti")),
                o.optInt("poll"), o.optInt("pdfCount"), o.optLong("timestampStart"), o.optLong("timestampEnd"),
                bool(o, "showPdfAfterFollow"), o.optDouble("latitude", -1), o.optDouble("longitude", -1), bool(o, "checkinOnlyViaQrCodeApp"));
        e.link = str(o, "link");
        e.screenNameOrganizer = str(o, "screenNameOrganizer");
        e.followOrganizer = bool(o, "followOrganizer");
        e.setGeolocated_checkin(o.optInt("geolocated_checkin"));
        e.setGallery(bool(o, "gallery"));
        e.setAllowUploadPhoto(bool(o, "allow_upload_photo"));
        e.setAllowModerationPhoto(bool(o, "allowModerationPhoto"));
        e.setQrcodeCheckin(bool(o, "qrcodeCheckin"));
        e.setReserved(bool(o, "reserved"));
        e.setAccessCode(str(o, "accessCode"));
        e.setIsOrganizer(bool(o, "isOrganizer"));
        ArrayList<PinEventUser> relatori = new ArrayList<>();
        JSONArray r = o.optJSONArray("listaRelatori");
        for (int i = 0; r != null && i < r.length(); i++) {
            // A relator entry that is not an object throws JSONException out of the whole read,
            // leaving e partly filled.
            JSONObject u = r.getJSONObject(i);
            relatori.add(new PinEventUser(JSONParser.getString(u, "id"), JSONParser.getString(u, "name"), JSONParser.getString(u, "surname"),
                    JSONParser.getString(u, "company"), JSONParser.getString(u, "role"), JSONParser.getString(u, "pic"),
                    JSONParser.getString(u, "fbid"), JSONParser.getString(u, "lkurl"), JSONParser.getString(u, "twurl"),
                    bool(u, "checked"), bool(u, "friend"), strings(u.optJSONArray("skills"))));
        }
        e.setListaRelatori(relatori);
        JSONArray s = o.optJSONArray("sponsors");
        // A sponsors list Gson cannot read throws JSONException through gson; an absent list
        // becomes an empty one.
        ArrayList<Sponsor> sponsors = s == null ? null : gson(s.toString(), new TypeToken<ArrayList<Sponsor>>() {}.getType());
        e.setSponsors(sponsors != null ? sponsors : new ArrayList<Sponsor>());
        return e;
    }

    /** Reads the keys named like Pdf's fields. */
    public static Pdf fromJsonObjectToPdf(JSONObject o) {
        // pdfId reads -1 when the key is missing.
        return new Pdf(bool(o, "downloadPdf"), o.optInt("pdfId", -1), str(o, "linkPdf"), o.optString("title"), bool(o, "presale"),
                bool(o, "enable"), o.optString("description"), o.optString("relator"),
                bool(o, "pdfVisibleAlsoWithoutCheckin"), bool(o, "pdfVisibleBeforeStartingEvent"));
    }

    /** Gson over the keys named like Photo's fields (booleans as true/false). */
    public static Photo fromJsonObjectToPhoto(JSONObject o) throws JSONException {
        return gson(o.toString(), Photo.class);
    }

    private static <T> T gson(String json, Type type) throws JSONException {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException ex) {
            // Re-thrown as JSONException so the readers' callers handle a single kind of parse
            // failure.
            throw new JSONException(ex.getMessage());
        }
    }

    /** null for a missing key or a JSON null. */
    private static String str(JSONObject o, String key) {
        // Example: {"img": null} and {} both give null, and {"img": "a.png"} gives "a.png".
        return o.isNull(key) ? null : o.optString(key);
    }

    private static boolean bool(JSONObject o, String key) {
        return JSONParser.getBoolean(o, key);
    }

    private static ArrayList<Integer> ints(JSONArray a) {
        ArrayList<Integer> l = new ArrayList<>();
        // A null array gives an empty list; elements that cannot be read as numbers become 0.
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optInt(i));
        return l;
    }

    private static ArrayList<String> strings(JSONArray a) {
        ArrayList<String> l = new ArrayList<>();
        // A null array gives an empty list; each element is turned into text, a JSON null
        // included.
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optString(i));
        return l;
    }
}
