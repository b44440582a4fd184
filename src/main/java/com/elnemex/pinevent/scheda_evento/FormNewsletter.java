/*
 * Collects an email address for an event's newsletter and hands it back to the activity that
 * started it. onCreate fills the field with the session user's mail and reads "eid" and
 * "event_title" from the intent. The send button checks the text, logs an analytics event labelled
 * with the event title, and finishes with RESULT_OK carrying the address in the "mail" extra.
 * Nothing is sent to a server here; the address reaches the caller only through the activity
 * result.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class FormNewsletter extends BaseActivity {

    String eventTitle;
    int eid;
    EditText mail;
    AppCompatButton button;
    LinearLayout layout;
    RelativeLayout pb;


    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        PLog.d(context, "FOrmAcquista");
        setContentView(R.layout.activity_form_newsletter);


        // Marks the newsletter form as the application's current screen.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NEWSLETTER);

        this.pb = (RelativeLayout) findViewById(R.id.progress_bar);

        this.mail = (EditText) findViewById(R.id.editText_mail);
        this.button = (AppCompatButton) findViewById(R.id.invia);
        this.layout = (LinearLayout) findViewById(R.id.layout);

        PLog.d(context, "dati: "+PineventApplication.getInstance().getSession().getMail());
        // Prefilled from the session, so a logged-in user can send without typing.
        this.mail.setText(PineventApplication.getInstance().getSession().getMail());

        // Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras() must be non-null; eventTitle is used as the label of both analytics events.
        this.eid = getIntent().getExtras().getInt("eid");
        this.eventTitle = getIntent().getExtras().getString("event_title");


        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows the missing-parameters snackbar and returns, keeping the
                // form open.
                if(mail.getText()==null || mail.getText().toString().equals("") ){
                    Snackbar.make(layout, getString(R.string.param_mancanti), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if(!mail.getText().toString().contains("@") || !mail.getText().toString().contains(".") ){
                    Snackbar.make(layout, getString(R.string.mail_non_valida), Snackbar.LENGTH_SHORT).show();
                    return;
                }



                CommonFunctions.analyticsSendEvent("Newletter", "Iscrizione-Newletter", eventTitle, FormNewsletter.this);



                Intent i = new Intent();
                i.putExtra("mail", mail.getText().toString());
                // The caller reads the address from the "mail" extra of this result.
                setResult(RESULT_OK, i);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {


        // Hardware back skips the close analytics event, and with no result set the caller gets
        // RESULT_CANCELED.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item logs a close event before going back; the form then returns
        // RESULT_CANCELED like hardware back.
        CommonFunctions.analyticsSendEvent("Newletter", "Chiusura-Newletter", eventTitle, FormNewsletter.this);
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
