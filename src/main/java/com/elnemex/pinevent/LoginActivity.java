/*
 * Collects an email and password, checks them locally and hands them back to the calling activity
 * as a result, without contacting the server for login; it can also ask the server to send a
 * password-recovery mail. onCreate binds the views and sets one listener on each of the three
 * buttons. The login button returns the credentials through setResult and finishes. The recovery
 * button checks the typed address, then calls recuperaPassword, which shows the progress overlay,
 * posts the address and turns the server reply into a toast. Both onCreate and onResume mark LOGIN
 * as the current screen in the shared application object.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    Button loginButton;
    Button cancelLogin;
    Button recuperPsw;

    EditText editLoginMail;
    EditText editLoginPwd;

    RelativeLayout progressBar;

    /**
     * Holds this activity so the anonymous click listeners can show toasts with it and pass it to
     * recuperaPassword.
     */
    Activity context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_view);
        context =this;

        editLoginMail =(EditText) findViewById(R.id.editLoginMail);
        editLoginPwd =(EditText)findViewById(R.id.editLoginPwd);
        progressBar =(RelativeLayout)findViewById(R.id.progress_bar);

        loginButton =(Button)findViewById(R.id.loginButton);
        cancelLogin =(Button)findViewById(R.id.cancelLogin);
        recuperPsw =(Button)findViewById(R.id.recuper_psw);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.login_pinevent));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // onResume repeats this call, so the LOGIN marker is restored when the user comes back
        // from another screen.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.LOGIN);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail =editLoginMail.getText().toString();
                String pwd =editLoginPwd.getText().toString();
                // Checks run in order and only the first failing one shows a toast. They test only
                // that "@" and "." are present, not where they are: "a@b" fails the address check,
                // while "x.y@z" passes it. The password needs at least 6 characters, so "12345"
                // gets the password_mancante toast.
                if (mail.length()<1)
                {
                    Toast.makeText(context,getString(R.string.mail_mancante),Toast.LENGTH_SHORT).show();
                }
                else if (!(mail.contains("@") && mail.contains(".")))
                {
                    Toast.makeText(context,getString(R.string.mail_non_valida),Toast.LENGTH_SHORT).show();
                }
                else if (pwd.length()<6)
                {
                    Toast.makeText(context,getString(R.string.password_mancante),Toast.LENGTH_SHORT).show();
                }
                else {
                    // No network call is made here; the caller must start this activity for a
                    // result to read the "mail" and "pwd" extras from this Intent.
                    Intent data =new Intent();
                    data.putExtra("mail",mail);
                    data.putExtra("pwd",pwd);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        cancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller gets Android's default
                // cancelled result and no extras.
                finish();
            }
        });

        recuperPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail =editLoginMail.getText().toString();
                if (mail.length()<1) {
                    Toast.makeText(context,getString(R.string.email_obbligatoria),Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Uses the same presence test for "@" and "." as the login button, but no
                    // password is needed to request recovery.
                    if (mail.contains("@") && mail.contains("."))
                        recuperaPassword(mail,progressBar,context);
                    else
                        Toast.makeText(context,getString(R.string.recuper_psw_mail_errata),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Takes the overlay and context as final parameters so both listeners below can capture them;
     * it also works for a caller other than this screen's button.
     */
    public void recuperaPassword(String mail, final  RelativeLayout progressBar, final Context context)
    {

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String,String> mapHeader =new HashMap<String,String>();
        // A null address falls back to the mail stored in the session. The button path never
        // passes null, because it rejects an empty field first.
        if (mail==null)
            mapHeader.put("mail",PineventApplication.getInstance().getSession().getMail());
        else
            mapHeader.put("mail",mail);

        Response.Listener<String> listener=new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);

                PLog.d(context,"Response: "+response);
                // The reply format depends on Constants.api. From 11 up the JSON "status" decides
                // the toast: -1 gives recuper_psw_mail_again, -2 gives
                // pass_recovery_mail_not_found, and any other value gives the success message. A
                // body that does not parse gives no toast, though the overlay is already hidden.
                if (new Integer(Constants.api)>=11)
                {
                    JSONObject json = JSONParser.getObject(response);
                    if (json!=null)
                    {
                        try {
                            int status =json.getInt("status");
                            if (status==-1)
                                Toast.makeText(context,context.getString(R.string.recuper_psw_mail_again),Toast.LENGTH_SHORT).show();
                            else if (status==-2)
                                Toast.makeText(context,context.getString(R.string.pass_recovery_mail_not_found),Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context,context.getString(R.string.recuper_psw_mail),Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception ex)
                        {
                            // Reached when "status" is missing or not a number; the error is
                            // reported and the user sees no toast.
                            PLog.sendException(ex);
                        }
                    }
                }
                else {
                    // For older api values an empty body means success. A non-empty body shows a
                    // toast only for status -1; any other status shows nothing.
                    if (!response.equals("")) {
                        JSONObject json = JSONParser.getObject(response);
                        if (json != null) {
                            try {

                                int status = json.getInt("status");
                                if (status == -1)
                                    Toast.makeText(context, context.getString(R.string.recuper_psw_mail_again), Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                PLog.sendException(ex);
                            }
                        }
                    } else
                        Toast.makeText(context, context.getString(R.string.recuper_psw_mail), Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the overlay, reports the Volley error with its message and tells the user
                // the request failed.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener recupera psw: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.recupera_psw_errore), Toast.LENGTH_SHORT).show();
            }
        };

        CommonFunctions.postRequest("recupera_password.php", listener, errorListener, mapHeader, null, context);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.LOGIN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        // Every menu item, including the up arrow enabled in onCreate, is handled as back
        // navigation.
        LoginActivity.this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
