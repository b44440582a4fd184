/*
 * Shows a simplified profile-creation form prefilled from the app session, checks the entered
 * fields in a fixed order and passes them to CommonFunctionsEvent.tryRegister. onCreate binds the
 * views and installs the button listeners. The create button validates the form and calls
 * tryRegister, whose response listener writes the returned uid, token and profile data into the
 * session and preferences, then finishes with RESULT_OK. The session's social-login flags decide
 * which hints are shown and whether an empty password is accepted. Cancel, back and every toolbar
 * item clear those flags and the Facebook, LinkedIn and Twitter client ids before finishing.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSimplifiedActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous click listeners and the response callback can use it
     * for toasts, strings and preferences.
     */
    Activity context;

    AppCompatEditText editCreateProfileName;
    AppCompatEditText editCreateProfileSurname;
    AppCompatEditText editCreateProfileCompany;
    AppCompatEditText editCreateProfileMail;
    AppCompatEditText editCreateProfilePwd;
    AppCompatEditText editCreateProfileConfirmPwd;
    AppCompatButton creaProfilo;
    AppCompatButton cancelCreate;
    /**
     * Progress overlay handed to CommonFunctionsEvent.tryRegister; the response listener
     * null-checks it because findViewById returns null when the layout has no progress_bar.
     */
    RelativeLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_profile_view_semplified);

        context = this;

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        editCreateProfileName           = (AppCompatEditText) findViewById(R.id.editCreateProfileName);
        editCreateProfileSurname        = (AppCompatEditText) findViewById(R.id.editCreateProfileSurname);
        editCreateProfileCompany        = (AppCompatEditText) findViewById(R.id.editCreateProfileCompany);
        editCreateProfileMail           = (AppCompatEditText) findViewById(R.id.editCreateProfileMail);
        editCreateProfilePwd            = (AppCompatEditText) findViewById(R.id.editCreateProfilePwd);
        editCreateProfileConfirmPwd     = (AppCompatEditText) findViewById(R.id.editCreateProfileConfirmPwd);
        creaProfilo                     = (AppCompatButton)   findViewById(R.id.createProfile);
        cancelCreate                    = (AppCompatButton)   findViewById(R.id.cancelCreate);

        // Marks the current screen as CREATE_PROFILE; onResume sets it again each time the
        // activity returns to the foreground.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);

            // Prefills name, surname, company and mail from the session, while both password
            // fields always start empty.
            editCreateProfileName.setText(PineventApplication.getInstance().getSession().getFirstName());
            editCreateProfileSurname.setText(PineventApplication.getInstance().getSession().getLastName());
            editCreateProfileCompany.setText(PineventApplication.getInstance().getSession().getCompanyName());
            editCreateProfileMail.setText(PineventApplication.getInstance().getSession().getMail());
            editCreateProfilePwd.setText("");
            editCreateProfileConfirmPwd.setText("");
            editCreateProfileMail.setHint(getString(R.string.mail_hint));

            // For a Facebook or LinkedIn session the company and password hints use the optional
            // variants; any other session gets the plain ones.
            if(PineventApplication.getInstance().getSession().isFacebook() || PineventApplication.getInstance().getSession().isLinkedin())
            {
                editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome_opzionale));
                editCreateProfilePwd.setHint(context.getString(R.string.psw_hint_opzionale));
            }
            else
            {
                editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome));
                editCreateProfilePwd.setHint(context.getString(R.string.psw_hint));
            }

        Toolbar toolbarCreateProfile = (Toolbar) findViewById(R.id.toolbar);

        // check if the toolbarCreateProfile exists within the activity layout
        if (toolbarCreateProfile != null) {
            toolbarCreateProfile.setTitle(getString(R.string.crea_profilo));

            // The up arrow is enabled only after the toolbar becomes the action bar, so
            // getSupportActionBar is non-null here; tapping it reaches onOptionsItemSelected.
            setSupportActionBar(toolbarCreateProfile);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listener();

    }

    /**
     * Must run after the views are bound in onCreate, since both listeners dereference the view
     * fields.
     */
    private void listener() {

        creaProfilo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The analytics event fires on every tap before validation, so failed attempts are
                // counted too.
                CommonFunctions.analyticsSendEvent("Login", "Registrazione", null, context);

                // Text fields are trimmed but the passwords are taken as typed, so surrounding
                // spaces count toward the length check and must match in the confirmation.
                String nome         = editCreateProfileName.getText().toString().trim();
                String cognome      = editCreateProfileSurname.getText().toString().trim();
                String azienda      = editCreateProfileCompany.getText().toString().trim();
                String mail         = editCreateProfileMail.getText().toString().trim();
                String pwd          = editCreateProfilePwd.getText().toString();
                String confirmPwd   = editCreateProfileConfirmPwd.getText().toString();

                // Checks run top to bottom and stop at the first failure with a single toast;
                // tryRegister is called only when every check passes.
                if(nome.length() < 1) {
                    Toast.makeText(context, getString(R.string.nome_mancante), Toast.LENGTH_SHORT).show();
                } else if(nome.startsWith(" ") || nome.endsWith(" ")) {
                    nome = nome.trim(); // verificare se necessaria
                } else if(cognome.length() < 1) {
                    Toast.makeText(context, getString(R.string.cognome_mancante), Toast.LENGTH_SHORT).show();
                } else if(cognome.startsWith(" ") || cognome.endsWith(" ")) {
                    cognome = cognome.trim(); // verificare se necessaria
                } else if(mail.length() < 1) {
                    Toast.makeText(context, getString(R.string.mail_mancante), Toast.LENGTH_SHORT).show();
                } else if(mail.length() > 0 && (!mail.contains("@") || !mail.contains("."))) {
                    Toast.makeText(context, getString(R.string.mail_non_valida2), Toast.LENGTH_SHORT).show();
                } else if (pwd.length() < 1 && !PineventApplication.getInstance().getSession().isLinkedin()
                        && !PineventApplication.getInstance().getSession().isFacebook()
                        && !PineventApplication.getInstance().getSession().isTwitter() ) {
                    // Reached only for an empty password when none of the LinkedIn, Facebook or
                    // Twitter flags is set, so social sessions may register without a password.
                    Toast.makeText(context, getString(R.string.password_mancante), Toast.LENGTH_SHORT).show();
                } else if (pwd.length() < 6 && pwd.length() > 0) {
                    // Non-empty passwords of 1 to 5 characters are rejected, e.g. 'abc' has length
                    // 3 and shows psw_corta; an empty password skips this check.
                    Toast.makeText(context, getString(R.string.psw_corta), Toast.LENGTH_SHORT).show();
                } else if (pwd.compareTo(confirmPwd) != 0) {
                    // The confirmation must match exactly, so an allowed empty password also needs
                    // an empty confirmation.
                    Toast.makeText(context, getString(R.string.psw_non_corrispondenti), Toast.LENGTH_SHORT).show();
                } else {

                    // Role is sent as an empty string and mobile as null.
                    tryRegister(nome, cognome, azienda, "", mail, pwd, null);
                }

            }
        });

        cancelCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as onBackPressed: social flags off and the Facebook, LinkedIn and
                // Twitter ids emptied before closing.
                PineventApplication.getInstance().getSession().setIsLinkedin(false);
                PineventApplication.getInstance().getSession().setIsFacebook(false);
                PineventApplication.getInstance().getSession().setIsTwitter(false);

                FacebookClient.getInstance().id="";
                LinkedinClient.idLk="";
                TwitterClient.getInstance().id="";

                finish();
            }
        });
    }


    /**
     * Builds the response handler and hands it, with the form values and the progress overlay, to
     * CommonFunctionsEvent.tryRegister; the outcome arrives later in onResponse, not as a return
     * value.
     */
    public void tryRegister(String firstName, String lastName, String company, String role, String mail, String pwd, String mobile) {

        PLog.d("tryRegister");

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The overlay is hidden first, whatever the outcome.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                PLog.d("MyRegResponse: " + response);

                // A null result from JSONParser.getObject skips all code handling and shows the
                // generic impossibile_registrare toast.
                JSONObject responseObject = JSONParser.getObject(response);

                if (responseObject != null) {
                    try {
                        // getInt throws JSONException when 'error' is absent or not numeric; the
                        // catch below only prints the stack trace, so the user sees no toast in
                        // that case.
                        int errorInt = responseObject.getInt("error");

                        if (errorInt == 0) {

                            // Dati correttamente registrati

                            CommonFunctions.firebaseAnalyticsSendEvent(responseObject.getString("uid"), JSONParser.getString(responseObject, "mail"), null, "login", getBaseContext());

                            CommonFunctions.setSingleMultiple(responseObject);

                            // setId must run before saveSharePreferenceUid, which reads the uid
                            // back from the session rather than from the response.
                            PineventApplication.getInstance().getSession().setId(responseObject.getString("uid"), context);
                            PreferencesManager.saveSharePreferenceToken(responseObject.getString("token"), context);
                            PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);

                            PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(responseObject, "name"));
                            PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(responseObject, "surname"));
                            PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(responseObject, "company"));
                            PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(responseObject, "role"));
                            PineventApplication.getInstance().getSession().setMail(JSONParser.getString(responseObject, "mail"));
                            PineventApplication.getInstance().getSession().setPic(JSONParser.getString(responseObject, "pic"));
                            PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(responseObject, "push_channels"));


                            // RESULT_OK with an empty Intent signals success to the starting
                            // activity; the profile data travels through the session instead.
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();

                        } else if (errorInt == -1) {
                            // Each known nonzero error code maps to its own string resource, and
                            // any unlisted code falls back to impossibile_registrare.
                            Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
                        } else if (errorInt == -10) {
                            // errore registrazione
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        } else if (errorInt == -100) {
                            Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
                        } else if (errorInt == -3) {
                            Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
                        } else if (errorInt == -5) {
                            // Codice errato
                            Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // responseObject null
                    Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                }
            }
        };

        CommonFunctionsEvent.tryRegister(firstName, lastName, company, role, mail, pwd, mobile, context, progressBar, responseListener,
                true, false, false, false, false);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the screen marker on every resume, not only at creation.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);
    }

    @Override
    public void onBackPressed() {

        // Resets the social flags and client ids, then finishes without calling setResult, so a
        // caller waiting for a result gets RESULT_CANCELED.
        PineventApplication.getInstance().getSession().setIsLinkedin(false);
        PineventApplication.getInstance().getSession().setIsFacebook(false);
        PineventApplication.getInstance().getSession().setIsTwitter(false);

        FacebookClient.getInstance().id="";
        LinkedinClient.idLk="";
        TwitterClient.getInstance().id="";

        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used: every menu item, including the up arrow, goes through
        // onBackPressed.
        item.getItemId();

        onBackPressed();

        // By this point the activity is already finishing, and the superclass result is returned
        // unchanged.
        return super.onOptionsItemSelected(item);
    }

}
