/*
 * Runs the profile-creation screen: it fills the form from the shared session, checks the input,
 * sends it off for registration and stores the server's reply. onCreate binds every view, sets
 * hints by login type and only then calls listener() to attach the click handlers. The create
 * button validates the fields in a fixed order and passes them to tryRegister. tryRegister hands
 * the request to CommonFunctionsEvent and, on success, writes the returned profile into the
 * session and preferences before finishing with RESULT_OK. Cancel, back and the toolbar's up arrow
 * all clear the social-login flags and client ids before closing.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Keeps its view references in fields so that the anonymous listeners built in listener() and the
 * response handler in tryRegister can read and change them after onCreate returns.
 */
public class RegisterActivity extends BaseActivity {
	AppCompatEditText editCreateProfileName;
	AppCompatEditText editCreateProfileSurname;
    AppCompatEditText editCreateProfileCompany;
    AppCompatEditText editCreateProfilePosition;
	AppCompatEditText editCreateProfileMail;
	AppCompatEditText editCreateProfilePwd;
	AppCompatEditText editCreateProfileConfirmPwd;
	AppCompatButton cancelCreate, creaProfilo;
	/**
	 * Set to this in onCreate and used by every listener for toasts, alerts and strings, so it
	 * must be assigned before listener() runs.
	 */
	Activity context;
	RelativeLayout progressBar;

    /**
     * Holds the access code; its row is hidden unless the application marks the code as mandatory,
     * and only then is the code sent.
     */
    AppCompatEditText editCode;
    LinearLayout layoutCode;

    /**
     * The privacy row has a checkbox that is forced to stay checked, so the privacy value sent at
     * registration is always true.
     */
    LinearLayout layoutPrivacyText;
    CheckBox privacyCheckbox;
    TextView privacyText;

    /**
     * Each optional consent has four views: a row, a checkbox read on submit, an explanation text
     * that starts hidden, and a link that reveals it.
     */
    LinearLayout layoutGeolocalizationConsent;
    CheckBox checkboxGeolocalizationConsent;
    TextView textviewGeolocalizationConsentMoreInfo;
    TextView linkGeolocalizationConsentMoreInfo;

    LinearLayout layoutProfilingConsent;
    CheckBox checkboxProfilingConsent;
    TextView textviewProfilingConsentMoreInfo;
    TextView linkProfilingConsentMoreInfo;

    LinearLayout layoutMarketingConsent;
    CheckBox checkboxMarketingConsent;
    TextView textviewMarketingConsentMoreInfo;
    TextView linkMarketingConsentMoreInfo;

    LinearLayout layoutThirdMarketingConsent;
    CheckBox checkboxThirdMarketingConsent;
    TextView textviewThirdMarketingConsentMoreInfo;
    TextView linkThirdMarketingConsentMoreInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or every lookup would
		// return null.
		setContentView(R.layout.create_profile_view);
		context = this;

		// The overlay is also handed to CommonFunctionsEvent.tryRegister, and the response handler
		// hides it after a null check.
		progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        editCreateProfileName = (AppCompatEditText) findViewById(R.id.editCreateProfileName);
		editCreateProfileSurname = (AppCompatEditText) findViewById(R.id.editCreateProfileSurname);
        editCreateProfileCompany = (AppCompatEditText) findViewById(R.id.editCreateProfileCompany);
		editCode = (AppCompatEditText) findViewById(R.id.edit_codice);
        editCreateProfilePosition = (AppCompatEditText) findViewById(R.id.editCreateProfilePosition);
		editCreateProfileMail = (AppCompatEditText) findViewById(R.id.editCreateProfileMail);
		editCreateProfilePwd = (AppCompatEditText) findViewById(R.id.editCreateProfilePwd);
		editCreateProfileConfirmPwd = (AppCompatEditText) findViewById(R.id.editCreateProfileConfirmPwd);
		creaProfilo = (AppCompatButton) findViewById(R.id.createProfile);
		cancelCreate = (AppCompatButton) findViewById(R.id.cancelCreate);
		layoutCode = (LinearLayout) findViewById(R.id.layout_codice_obbligatorio);

        layoutPrivacyText = (LinearLayout) findViewById(R.id.layout_privacy_text);
        privacyCheckbox = (CheckBox) findViewById(R.id.privacy_checkbox);
		privacyText = (TextView) findViewById(R.id.privacy_text);

		layoutGeolocalizationConsent = (LinearLayout) findViewById(R.id.layout_geolocalization_consent);
        checkboxGeolocalizationConsent = (CheckBox) findViewById(R.id.checkbox_geolocalization_consent);
        textviewGeolocalizationConsentMoreInfo= (TextView) findViewById(R.id.tetview_geolocalization_consent_more_info);
        linkGeolocalizationConsentMoreInfo= (TextView) findViewById(R.id.link_geolocalization_consent_more_info);

		layoutProfilingConsent = (LinearLayout) findViewById(R.id.layout_profiling_consent);
        checkboxProfilingConsent = (CheckBox) findViewById(R.id.checkbox_profiling_consent);
        textviewProfilingConsentMoreInfo= (TextView) findViewById(R.id.tetview_profiling_consent_more_info);
        linkProfilingConsentMoreInfo= (TextView) findViewById(R.id.link_profiling_consent_more_info);

		layoutMarketingConsent = (LinearLayout) findViewById(R.id.layout_marketing_consent);
        checkboxMarketingConsent = (CheckBox) findViewById(R.id.checkbox_marketing_consent);
        textviewMarketingConsentMoreInfo= (TextView) findViewById(R.id.tetview_marketing_consent_more_info);
        linkMarketingConsentMoreInfo= (TextView) findViewById(R.id.link_marketing_consent_more_info);

		layoutThirdMarketingConsent = (LinearLayout) findViewById(R.id.layout_third_marketing_consent);
        checkboxThirdMarketingConsent = (CheckBox) findViewById(R.id.checkbox_third_marketing_consent);
        textviewThirdMarketingConsentMoreInfo= (TextView) findViewById(R.id.tetview_third_marketing_consent_more_info);
        linkThirdMarketingConsentMoreInfo= (TextView) findViewById(R.id.link_third_marketing_consent_more_info);

		// hide access code
		if (!PineventApplication.getInstance().isMandatoryCode())
			layoutCode.setVisibility(View.GONE);

		// Marks this screen as current; onResume repeats it so the value is right again after
		// returning from the privacy page.
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);

		// Name, company, title and mail come from the session, so details already held there
		// appear pre-filled; both password fields always start empty.
		editCreateProfileName.setText(PineventApplication.getInstance().getSession().getFirstName());
		editCreateProfileSurname.setText(PineventApplication.getInstance().getSession().getLastName());
        editCreateProfileCompany.setText(PineventApplication.getInstance().getSession().getCompanyName());
        editCreateProfilePosition.setText(PineventApplication.getInstance().getSession().getTitle());
        editCreateProfileMail.setText(PineventApplication.getInstance().getSession().getMail());
        editCreateProfilePwd.setText("");
		editCreateProfileConfirmPwd.setText("");
		editCreateProfileMail.setHint(getString(R.string.mail_hint));

        // For Facebook or LinkedIn sessions the company, position and password hints say the field
        // is optional, which matches the validation below, where such sessions may leave those
        // fields blank.
        if (PineventApplication.getInstance().getSession().isFacebook() || PineventApplication.getInstance().getSession().isLinkedin()) {
            editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome_opzionale));
            editCreateProfilePosition.setHint(context.getString(R.string.azienda_position_opzionale));
			editCreateProfilePwd.setHint(context.getString(R.string.psw_hint_opzionale));
        }
        else {
            editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome));
            editCreateProfilePosition.setHint(context.getString(R.string.azienda_position));
            editCreateProfilePwd.setHint(context.getString(R.string.psw_hint));
        }

	// Header
	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	// The toolbar may be absent from the layout; when present, its up arrow reaches
	// onOptionsItemSelected, which behaves like back.
	if (toolbar != null) {
		toolbar.setTitle(getString(R.string.crea_profilo));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// Attaches the handlers only after every view field above has been assigned.
	listener();
	}
	
    /**
     * Wires the privacy checkbox and text, the four more-info links, and the create and cancel
     * buttons.
     */
    private void listener() {

		// privacy consent is mandatory: the checkbox cannot be unchecked
		privacyCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A CheckBox toggles itself before its click listener runs, so setting it back to
				// true here undoes an uncheck and then explains why with an alert.
				privacyCheckbox.setChecked(true);
				BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.privacy_mandatory));
			}
		});

        linkThirdMarketingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus from the first field before the animation keeps focus on the form
                // from interfering with the expanding text.
                editCreateProfileName.clearFocus();
                // Expanding the text while collapsing its own link makes each link a one-time
                // reveal; nothing here hides the text again.
                AnimationFactory.expand(textviewThirdMarketingConsentMoreInfo);
                AnimationFactory.collapse(linkThirdMarketingConsentMoreInfo);
            }
        });
        linkMarketingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCreateProfileName.clearFocus();
                AnimationFactory.expand(textviewMarketingConsentMoreInfo);
                AnimationFactory.collapse(linkMarketingConsentMoreInfo);
            }
        });
        linkProfilingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCreateProfileName.clearFocus();
                AnimationFactory.expand(textviewProfilingConsentMoreInfo);
                AnimationFactory.collapse(linkProfilingConsentMoreInfo);
            }
        });
        linkGeolocalizationConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCreateProfileName.clearFocus();
                AnimationFactory.expand(textviewGeolocalizationConsentMoreInfo);
                AnimationFactory.collapse(linkGeolocalizationConsentMoreInfo);
            }
        });
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Opens the privacy policy in a Custom Tab with the app colour and slide
					// animations. Any failure is caught: debug builds print the trace and other
					// builds send it to Crashlytics, so a missing browser cannot crash the screen.
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(ContextCompat.getColor(RegisterActivity.this, R.color.pinevent_blue));

					builder.setStartAnimations(RegisterActivity.this, R.anim.pull_in_right, R.anim.push_out_left);
					builder.setExitAnimations(RegisterActivity.this, R.anim.pull_in_left, R.anim.push_out_right);

					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(RegisterActivity.this, Uri.parse("https://www.app-vendor.example/privacy_policy_app.html"));
				}
				catch (Exception ex) {
					if (PLog.isDebuggable())
						ex.printStackTrace();
					else
						Crashlytics.getInstance().core.logException(ex);
				}
			}
		});


    	creaProfilo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is sent on every tap, before validation, so it counts
				// attempts rather than successful sign-ups.
				CommonFunctions.analyticsSendEvent("Login", "Registrazione", null, context);
				
				String name, surname, company, role, mail, password, confirmpwd, code;

                Boolean geoFlag = false;
                Boolean profileFlag = false;
                Boolean marketingFlag = false;
                Boolean thirdMarketingFlag = false;

                // Text fields are trimmed, so input of only spaces counts as empty; the passwords
                // are read untrimmed, so spaces inside them count toward length and matching.
                name = editCreateProfileName.getText().toString().trim();
				surname = editCreateProfileSurname.getText().toString().trim();
				company = editCreateProfileCompany.getText().toString().trim();
                role = editCreateProfilePosition.getText().toString().trim();
                mail = editCreateProfileMail.getText().toString().trim();
				password = editCreateProfilePwd.getText().toString();
				confirmpwd = editCreateProfileConfirmPwd.getText().toString();
				geoFlag = checkboxGeolocalizationConsent.isChecked();
				profileFlag = checkboxProfilingConsent.isChecked();
				marketingFlag = checkboxMarketingConsent.isChecked();
				thirdMarketingFlag = checkboxThirdMarketingConsent.isChecked();

				// The access code is read untrimmed, so a code of only spaces passes the empty
				// check.
				code = editCode.getText().toString();
				//Check for name
				if (name.length() < 1) {
					// Validation is one else-if chain: the first failing check shows its toast and
					// nothing is sent, so the user fixes one problem per tap.
					Toast.makeText(context, getString(R.string.nome_mancante), Toast.LENGTH_SHORT).show();
				} else if (name.startsWith(" ") || name.endsWith(" ")) {
					name = name.trim();
				} else if (surname.length() < 1) {
					Toast.makeText(context, getString(R.string.cognome_mancante), Toast.LENGTH_SHORT).show();
				} else if (surname.startsWith(" ") || surname.endsWith(" ")) {
					surname = surname.trim();
				}
				else if (mail.length() < 1) {
					Toast.makeText(context, getString(R.string.mail_mancante), Toast.LENGTH_SHORT).show();
				} else if ((mail.length() > 0) && !((mail.contains("@")) && (mail.contains(".")))) {
					Toast.makeText(context, getString(R.string.mail_non_valida2), Toast.LENGTH_SHORT).show();
                } else if (password.length() < 1 && !(PineventApplication.getInstance().getSession().isLinkedin()) &&
                        !(PineventApplication.getInstance().getSession().isFacebook()) && !(PineventApplication.getInstance().getSession().isTwitter())) {
					// A blank password is allowed only when the session is LinkedIn, Facebook or
					// Twitter; for a plain sign-up it stops here.
					Toast.makeText(context, getString(R.string.password_mancante), Toast.LENGTH_SHORT).show();
				} else if ((password.length() < 6) && (password.length() > 0)) {
					// Any non-empty password shorter than six characters fails, social sessions
					// included: "abc12" (5) is rejected and "abc123" (6) passes. Empty skips this
					// check.
					Toast.makeText(context, getString(R.string.psw_corta), Toast.LENGTH_SHORT).show();
				} else if (password.compareTo(confirmpwd) != 0) {
					// Password and confirmation must match exactly, character for character; two
					// empty fields match, which lets social sessions through.
					Toast.makeText(context, getString(R.string.psw_non_corrispondenti), Toast.LENGTH_SHORT).show();
                } else if ((!(PineventApplication.getInstance().getSession().isFacebook()) && !(PineventApplication.getInstance().getSession().isLinkedin()))
						&& !(PineventApplication.getInstance().getSession().isTwitter()) &&
                        ((!(company.length() > 0) || !(role.length() >0)))) {
					// Company and role are both required unless the session is Facebook, LinkedIn
					// or Twitter; one missing value is enough to fail.
					Toast.makeText(context, getString(R.string.azienda_mancante), Toast.LENGTH_SHORT).show();
				} else if (PineventApplication.getInstance().isMandatoryCode() && code.length() < 1) {
					// This check runs last, so a missing mandatory code is reported only after
					// every other field is valid.
					Toast.makeText(context, getString(R.string.text_toast_code_mandatory), Toast.LENGTH_SHORT).show();

				} else {
					PLog.d("code: " + code);

					// The text from the field is not null here, so this branch follows
					// isMandatoryCode alone: the code is sent only when it is mandatory, and
					// otherwise null is sent even if something was typed. Privacy is always passed
					// as true because the checkbox cannot be unchecked.
					if ((code !=null) && (PineventApplication.getInstance().isMandatoryCode()))
						tryRegister(name, surname, company, role, mail, password, code, true, geoFlag, profileFlag, marketingFlag, thirdMarketingFlag);
					else
						tryRegister(name, surname, company, role, mail, password, null, true, geoFlag, profileFlag, marketingFlag, thirdMarketingFlag);

					PLog.d(context, "Register activity - QUI");

				}
			}
		});
	
    	cancelCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling clears all three social-login flags and the client ids, so the next
				// screen does not treat the user as signed in through a social network. The
				// activity finishes without setResult, so the caller gets RESULT_CANCELED.
				PineventApplication.getInstance().getSession().setIsLinkedin(false);
				PineventApplication.getInstance().getSession().setIsFacebook(false);
				PineventApplication.getInstance().getSession().setIsTwitter(false);
				FacebookClient.getInstance().id = "";
				LinkedinClient.idLk = "";
				TwitterClient.getInstance().id = "";

				RegisterActivity.this.finish();
			}
		});
    	
	}
    
    /**
     * Builds the handler for the server reply and passes it, with the progress overlay and all
     * form values, to CommonFunctionsEvent.tryRegister, which sends the request; the outcome
     * arrives only through onResponse.
     */
    public void tryRegister(String nome, String cognome, String azienda, String ruolo, String mail, String pass, String code, boolean privacy, boolean geoFlag, boolean profileFlag, boolean marketingFlag, boolean thirdMarketingFlag) {
    	PLog.d("tryRegister");

		Response.Listener responseListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The overlay is hidden first, so it disappears on every reply, including parse
				// failures and error codes.
				if (progressBar != null)
	        		progressBar.setVisibility(View.GONE);

				PLog.d("MyRegResponse: " + response);

				// A null result from JSONParser.getObject is treated as a failed registration and
				// shows the generic toast in the else branch at the end.
				JSONObject json = JSONParser.getObject(response);
				if (json != null) {
					try {
						// getInt throws JSONException when "error" is missing or not numeric; the
						// catch below only prints the trace, so the user then sees no message.
						int error = json.getInt("error");
						// Zero means success. -1, -100, -3 and -5 each get their own message,
						// while -10 and any other value get the generic cannot-register message.
						if (error == 0) {

							// "uid" and "token" are read with getString and throw if absent, which
							// aborts the rest of the success path before the session is updated or
							// the screen finishes.
							CommonFunctions.firebaseAnalyticsSendEvent(json.getString("uid"), JSONParser.getString(json, "mail"), null, "login", getBaseContext());
							CommonFunctions.setSingleMultiple(json);

							// The session id must be set before saveSharePreferenceUid, because
							// that call reads the id back from the session rather than from the
							// JSON.
							PineventApplication.getInstance().getSession().setId(json.getString("uid"), context);

							PreferencesManager.saveSharePreferenceToken(json.getString("token"), context);
							PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);

							// Profile fields are replaced with the server's values, not the typed
							// ones, so any normalisation done by the server is what the session
							// keeps.
							PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(json, "name"));
							PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(json, "surname"));
							PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(json, "company"));
							PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(json, "role"));
							PineventApplication.getInstance().getSession().setMail(JSONParser.getString(json, "mail"));

							PineventApplication.getInstance().getSession().setPic(JSONParser.getString(json, "pic"));

							PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(json, "push_channels"));

							// consent flags
							PineventApplication.getInstance().getSession().setFlagGeo("1".equals(JSONParser.getString(json, "geoFlag")) ? 1 : 0);
							// A flag becomes 1 only for the exact string "1"; a missing key,
							// "true" or any other value gives 0. The third-party flag is read from
							// the key "thirdFlag".
							PineventApplication.getInstance().getSession().setFlagProfile("1".equals(JSONParser.getString(json, "profileFlag")) ? 1 : 0);
							PineventApplication.getInstance().getSession().setFlagMarketing("1".equals(JSONParser.getString(json, "marketingFlag")) ? 1 : 0);
							PineventApplication.getInstance().getSession().setFlagThirdMarketing("1".equals(JSONParser.getString(json, "thirdFlag")) ? 1 : 0);

							// RESULT_OK with an empty intent tells the calling screen that
							// registration succeeded; the profile itself travels through the
							// session and preferences.
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							RegisterActivity.this.finish();

						} else if (error == -1) {
							Toast toast = Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG);
							toast.show();
						} else if (error == -10) {
							Toast toast = Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG);
							toast.show();
						} else if (error == -100) {
							Toast toast = Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG);
							toast.show();
						} else if (error == -3) {
							Toast toast = Toast.makeText(context,  context.getString(R.string.dati_errati), Toast.LENGTH_LONG);
							toast.show();
						} else if (error == -5) {
							Toast toast = Toast.makeText(context,  context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG);
							toast.show();
						} else {
							Toast toast = Toast.makeText(context,  context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG);
							toast.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast toast = Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG);
					toast.show();
				}

			}
		};

		// The listener is attached to the request here; this method returns before any reply, so
		// callers must not expect the session to be updated yet.
		CommonFunctionsEvent.tryRegister(nome, cognome, azienda, ruolo, mail, pass, code, context, progressBar, responseListener, privacy, geoFlag, profileFlag, marketingFlag, thirdMarketingFlag);

    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every return to the screen, for example after closing the privacy Custom
		// Tab.
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);
	}

	@Override
	public void onBackPressed() {
		// Back performs the same reset as the cancel button, so leaving by either path leaves the
		// session in the same state.
		PineventApplication.getInstance().getSession().setIsLinkedin(false);
		PineventApplication.getInstance().getSession().setIsFacebook(false);
		PineventApplication.getInstance().getSession().setIsTwitter(false);
		FacebookClient.getInstance().id = "";
		LinkedinClient.idLk = "";
		TwitterClient.getInstance().id = "";

		finish();

	}
	
	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

		// Every menu item, the toolbar's up arrow included, goes through onBackPressed, so the
		// reset and finish happen before the superclass handles the item.
		onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
