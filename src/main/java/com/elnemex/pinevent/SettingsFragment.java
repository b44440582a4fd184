/*
 * Shows the logged-in user's notification choices as checkboxes and sends them to the server when
 * the edit button is pressed. The choices come from the session's push channel string, where each
 * position is one channel's flag; loadSettings reads it by position and modificaImpostazioni
 * rebuilds it. Ticking a box only sends an analytics event. Nothing is stored until the button is
 * pressed, which writes the calendar preference and the session string and then posts them through
 * aggiornaPushChannels. The progress overlay shown for that request is hidden by whichever Volley
 * listener answers, or by the catch block if sending throws.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * The hosting activity, set in onCreateView. The listeners and save methods use it for toasts,
     * analytics and preferences, so they rely on onCreateView having run first.
     */
    Context context;
    AppCompatButton cambiaImpostazioni;
    /**
     * checkBox0, checkBox1, checkBox2, checkBox4 and checkBox5 hold positions 1 to 5 of the push
     * channel string, in that order.
     */
    AppCompatCheckBox checkBox0, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5;
    AppCompatCheckBox eventiSulCalCheckbox;
    /**
     * Holds position 0 of the push channel string.
     */
    AppCompatCheckBox checkBoxNotifiche0;
    RelativeLayout progressBar;
    LinearLayout parentView;
    TextView placeholder;

    /**
     * Handles the push_channels.php reply. The integer "error" in the JSON picks the toast: 0
     * means saved, -1 shows the generic error text followed by the server's "message", and any
     * other value means not saved.
     */
    Response.Listener<String> responseListenerPushChannels = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Hidden first, so the overlay goes away on every path through the reply, including
            // parse failures.
            progressBar.setVisibility(View.GONE);
            PLog.d(context, "MyUpdateResponse: " + response);
            JSONObject responseObj = JSONParser.getObject(response);
            // When JSONParser gives no object, the user still gets the not-saved toast.
            if (responseObj != null) {
                try {
                    // getInt throws JSONException when "error" is missing or not a number, which
                    // ends in the catch and the not-saved toast.
                    int error = responseObj.getInt("error");
                    if (error == 0)
                        Toast.makeText(context, context.getString(R.string.modifica_fatta), Toast.LENGTH_SHORT).show();
                    else if(error == -1){
                        Toast.makeText(context, context.getString(R.string.errore)+responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Volley delivers network and server failures here. The overlay is hidden, the error is
     * reported through PLog.sendException, and the not-saved toast is shown.
     */
    Response.ErrorListener errorListenerPushChannels = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            PLog.sendException(new RuntimeException("Errore listener push channels: "+error.toString()+" --- "+error.getMessage()));
            Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_view, container, false);
        // getActivity is taken here, so context is only valid once the view has been created.
        context = getActivity();

        // Set again in onResume, so returning to this fragment marks the settings screen as
        // current once more.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SETTINGS);
        PLog.d(context, "push_ch: " + PineventApplication.getInstance().getSession().getPushChannel());

        progressBar = (RelativeLayout) v.findViewById(R.id.progress_bar);
        checkBoxNotifiche0 = (AppCompatCheckBox) v.findViewById(R.id.checkBoxNotifiche0);
        placeholder = (TextView) v.findViewById(R.id.placeholder);



        checkBox0 = (AppCompatCheckBox) v.findViewById(R.id.checkBox0);
        checkBox1 = (AppCompatCheckBox) v.findViewById(R.id.checkBox1);
        checkBox2 = (AppCompatCheckBox) v.findViewById(R.id.checkBox2);
        checkBox3 = (AppCompatCheckBox) v.findViewById(R.id.checkBox3);
        checkBox4 = (AppCompatCheckBox) v.findViewById(R.id.checkBox4);
        checkBox5 = (AppCompatCheckBox) v.findViewById(R.id.checkBox5);

        eventiSulCalCheckbox = (AppCompatCheckBox) v.findViewById(R.id.eventi_sul_cal);
        cambiaImpostazioni = (AppCompatButton) v.findViewById(R.id.editProfile);
        parentView = (LinearLayout) v.findViewById(R.id.parent_view);

        // Only logged-in users get their saved settings loaded and the panel shown. Otherwise the
        // panel is hidden and the placeholder asks them to log in.
        if(PineventApplication.getInstance().getSession().isLogged()) {
            loadSettings(v);
            parentView.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        }
        else {
            placeholder.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.GONE);
            placeholder.setText(getString(R.string.devi_essere_loggato));
        }

        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.toolbar.setVisibility(View.VISIBLE);
        mainActivity.title.setText(getString(R.string.impostazioni));

        // Saving happens only through this button, never when a box is toggled.
        cambiaImpostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modificaImpostazioni();
            }
        });

        return v;
    }

    /**
     * Sets each box from one character of the push channel string, by position. A box is checked
     * only when that position exists and holds '1', so a short or empty string leaves the missing
     * boxes unchecked. For "101", notifiche0 and checkBox1 are checked, while checkBox0,
     * checkBox2, checkBox4 and checkBox5 are not.
     */
    private void loadSettings(View v) {

        if(PineventApplication.getInstance().getSession().getPushChannel().length()>0 && PineventApplication.getInstance().getSession().getPushChannel().charAt(0)=='1')
            checkBoxNotifiche0.setChecked(true);
        else
            checkBoxNotifiche0.setChecked(false);
        if(PineventApplication.getInstance().getSession().getPushChannel().length()>1 && PineventApplication.getInstance().getSession().getPushChannel().charAt(1)=='1')
            checkBox0.setChecked(true);
        else
            checkBox0.setChecked(false);
        if(PineventApplication.getInstance().getSession().getPushChannel().length()>2 && PineventApplication.getInstance().getSession().getPushChannel().charAt(2)=='1')
            checkBox1.setChecked(true);
        else
            checkBox1.setChecked(false);
        if(PineventApplication.getInstance().getSession().getPushChannel().length()>3 && PineventApplication.getInstance().getSession().getPushChannel().charAt(3)=='1')
            checkBox2.setChecked(true);
        else
            checkBox2.setChecked(false);
        // Position 4 goes to checkBox4, matching the order in which modificaImpostazioni writes
        // the flags back.
        if(PineventApplication.getInstance().getSession().getPushChannel().length()>4 && PineventApplication.getInstance().getSession().getPushChannel().charAt(4)=='1')
            checkBox4.setChecked(true);
        else
            checkBox4.setChecked(false);
        PLog.d("lungh: "+PineventApplication.getInstance().getSession().getPushChannel().length());
        if(PineventApplication.getInstance().getSession().getPushChannel().length()>5 && PineventApplication.getInstance().getSession().getPushChannel().charAt(5)=='1')
            checkBox5.setChecked(true);
        else
            checkBox5.setChecked(false);

        // The calendar option comes from local preferences, not from the push string: 1 means
        // checked and any other value means unchecked.
        if(PreferencesManager.getEventiSulCal(context)==1)
            ((AppCompatCheckBox)v.findViewById(R.id.eventi_sul_cal)).setChecked(true);
        else
            ((AppCompatCheckBox)v.findViewById(R.id.eventi_sul_cal)).setChecked(false);



        ((AppCompatCheckBox)v.findViewById(R.id.checkBoxNotifiche0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // These listeners are attached after the boxes are set above, so the initial
            // setChecked calls send no analytics events. From here on, each toggle only logs On or
            // Off and changes nothing that is saved.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica di tipo 0", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica di tipo 0", "Off", context);
            }
        });


        ((AppCompatCheckBox)v.findViewById(R.id.checkBox0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Messaggi", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Messaggi", "Off", context);
            }
        });

        ((AppCompatCheckBox)v.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Settimanale", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Settimanale", "Off", context);
            }
        });

        ((AppCompatCheckBox)v.findViewById(R.id.checkBox2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Giornaliera", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Giornaliera", "Off", context);
            }
        });

        ((AppCompatCheckBox)v.findViewById(R.id.checkBox4)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Checkin", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Checkin", "Off", context);
            }
        });

        ((AppCompatCheckBox)v.findViewById(R.id.checkBox5)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Profilo", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Profilo", "Off", context);
            }
        });



        ((AppCompatCheckBox)v.findViewById(R.id.eventi_sul_cal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The calendar box also only reports the change; modificaImpostazioni writes the
            // preference.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    CommonFunctions.analyticsSendEvent("Utente", "Aggiungi Evento sul calendario utente", "On", context);
                else
                    CommonFunctions.analyticsSendEvent("Utente", "Aggiungi Evento sul calendario utente", "Off", context);
            }
        });


    }

    /**
     * Builds the fragment and stores the given position in its arguments bundle.
     */
    public static Fragment newInstance(int position) {
        SettingsFragment f = new SettingsFragment();
        Bundle b = new Bundle();
        b.putInt("", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SETTINGS);
    }

    /**
     * Turns the boxes into 0 or 1 flags, stores the calendar choice locally, writes the new
     * channel string to the session and only then sends it. The string is the six flags in
     * position order followed by ten '1' characters, 16 in all. With only messaggi unticked it is
     * "1011111111111111".
     */
    public void modificaImpostazioni() {

        CommonFunctions.analyticsSendEvent("Utente", "Salva impostazioni di notifica", null, context);


        int notifiche0 = (checkBoxNotifiche0.isChecked()) ? 1 : 0;
        int messaggi = (checkBox0.isChecked()) ? 1 : 0;
        int settimanale = (checkBox1.isChecked()) ? 1 : 0;
        int giornaliera = (checkBox2.isChecked()) ? 1 : 0;
        int checkin = (checkBox4.isChecked()) ? 1 : 0;
        int profilo = (checkBox5.isChecked()) ? 1 : 0;

        int addToCal = (eventiSulCalCheckbox.isChecked()) ? 1 : 0;

        // Saved before the request, so the calendar choice stays even if the server call fails.
        PreferencesManager.setEventiSulCal(context, addToCal);

        // One flag per channel, the remaining channels are always enabled
        PineventApplication.getInstance().getSession().setPushChannel(""+notifiche0+messaggi+settimanale+giornaliera+checkin+profilo+"1111111111");

        // The session already holds the new string at this point and keeps it whatever the
        // request's outcome.
        aggiornaPushChannels();

    }

    /**
     * Sends the user id, device id, the session's channel string and the stored token to
     * push_channels.php. The reply goes to the two listeners above, which hide the overlay again.
     */
    public void aggiornaPushChannels(){
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> stringHashMap = new HashMap<>();
        stringHashMap.put("uid",""+PineventApplication.getInstance().getSession().getId());
        stringHashMap.put("udid", PineventApplication.getInstance().getDeviceId_2());
        stringHashMap.put("channels", PineventApplication.getInstance().getSession().getPushChannel());
        stringHashMap.put("token", PreferencesManager.getSharePreferenceToken(context));

        try {
            CommonFunctions.getRequest("push_channels.php", responseListenerPushChannels, errorListenerPushChannels, stringHashMap, true, context);
        } catch (Exception e){
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_SHORT).show();
        }
    }


}
