/*
 * Collects a buyer's name, surname, email and phone for one PDF of an event and submits a presale
 * request. onCreate reads the pdf_id int and the JSON event from the intent extras, prefills name,
 * surname and mail from the application session, and wires the send button to validate the fields
 * before calling presale. presale shows the progress overlay and sends session, device, token and
 * form values to get_pdf.php; on status 0 it shows a confirmation toast and closes the screen.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class FormAcquista extends BaseActivity {
    Context context;
    /**
     * eid is copied from the deserialized event's id and sent as the eid parameter; pdfId comes
     * from the pdf_id extra and is passed straight to presale.
     */
    int eid, pdfId;
    String eventTitle;
    Event event;

    EditText nome, cognome, mail, tel;
    AppCompatButton button;
    LinearLayout layout;
    RelativeLayout pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        PLog.d(context,"FOrmAcquista");
        setContentView(R.layout.activity_form_acquista);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.ACQUISTA_ATTI);

        pb = (RelativeLayout) findViewById(R.id.progress_bar);
        nome = (EditText) findViewById(R.id.editText_nome);
        cognome = (EditText) findViewById(R.id.editText_cognome);
        tel = (EditText) findViewById(R.id.editText_tel);
        mail = (EditText) findViewById(R.id.editText_mail);
        button = (AppCompatButton) findViewById(R.id.invia);
        layout = (LinearLayout) findViewById(R.id.layout);
        PLog.d(context,"dati: " + PineventApplication.getInstance().getSession().getFirstName()+","+PineventApplication.getInstance().getSession().getLastName()+","+PineventApplication.getInstance().getSession().getMail());
        // Only name, surname and mail are prefilled; the phone field starts empty and must be
        // typed before sending is allowed.
        nome.setText(PineventApplication.getInstance().getSession().getFirstName());
        cognome.setText(PineventApplication.getInstance().getSession().getLastName());
        mail.setText(PineventApplication.getInstance().getSession().getMail());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Gson gson = new Gson();
        // getExtras() is used without a null check, so the launching intent must carry pdf_id and
        // the event JSON; the event's id and name are cached for the request and the analytics
        // calls.
        pdfId = getIntent().getExtras().getInt("pdf_id");
        event = gson.fromJson(getIntent().getExtras().getString("event"), Event.class);
        eid = event.id;

        eventTitle = event.name;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nome.getText() != null && !nome.getText().toString().equals("") && cognome.getText() != null && !cognome.getText().toString().equals("") && mail.getText() != null && !mail.getText().toString().equals("")) {
                    if (mail.getText().toString().contains("@") && mail.getText().toString().contains(".")) {
                        if (tel.getText().toString().equals("")) {
                            Snackbar.make(layout, getString(R.string.tel_non_valido), Snackbar.LENGTH_SHORT).show();
                        } else {
                            presale(pdfId);
                        }
                    } else {
                        Snackbar.make(layout, getString(R.string.mail_non_valida), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(layout, getString(R.string.param_mancanti), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }


    public void presale(int pdfId) {
        if (pb != null) pb.setVisibility(View.VISIBLE);
        // The analytics event is sent before the request, so it is recorded even when the request
        // fails.
        CommonFunctions.analyticsSendEvent("Slide","Richiesta-Presale",eventTitle,FormAcquista.this);
        HashMap<String, String> params = new HashMap<>();
        // Numeric values become strings by concatenation with "", so a pdfId of 42 is sent as
        // "42".
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("name", nome.getText().toString());
        params.put("surname", cognome.getText().toString());
        params.put("mail", mail.getText().toString());
        if (tel.getText() != null && !tel.getText().toString().equals("")) {
            params.put("tel", tel.getText().toString());
        }
        params.put("eid", "" + eid);
        params.put("token", PreferencesManager.getSharePreferenceToken(this));
        params.put("action", "presale");
        params.put("pdf_id", "" + pdfId);

        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "MyDetailsResponse: " + response);

                try {
                    JSONObject jobj = new JSONObject(response);
                    JSONObject data = jobj.getJSONObject("data");
                    if (data != null) {
                        int status = data.getInt("status");
                        PLog.d("status: " + status);
                        // Only status 0 counts as success, formatting the event organizer into the
                        // presale_invio_ok toast and leaving via onBackPressed; any other status
                        // just hides the overlay and keeps the form open.
                        if (status == 0) {
                            Toast.makeText(FormAcquista.this, String.format(getString(R.string.presale_invio_ok), event.organizer), Toast.LENGTH_LONG).show();
                            onBackPressed();

                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing data or status key is reported here, then
                    // execution falls through to hide the overlay.
                    PLog.sendException(e);
                }
                pb.setVisibility(View.GONE);


            }
        };

        com.android.volley.Response.ErrorListener errorHandler = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors delivered to this listener only hide the overlay and report the error;
                // the user sees no message.
                pb.setVisibility(View.GONE);

                PLog.sendException(new RuntimeException("Errore listener : " + error.toString() + " --- " + error.getMessage()));


            }
        };

        // Only exceptions thrown while issuing the request reach this catch, the one path that
        // shows the connection-error snackbar.
        try {
            CommonFunctions.getRequest("get_pdf.php", listener, errorHandler, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            pb.setVisibility(View.GONE);
            Snackbar.make(layout, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Every toolbar item, including the up arrow, sends the closing analytics event and leaves
        // the form.
        CommonFunctions.analyticsSendEvent("Slide","Chiusura-Presale",eventTitle,FormAcquista.this);
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
