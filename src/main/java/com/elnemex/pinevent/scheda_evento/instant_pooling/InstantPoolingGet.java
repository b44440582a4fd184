/*
 * Runs an instant poll one question at a time inside fragment_place. onCreate reads the "poll"
 * JSON, the "eid" and "event" extras, builds one indicator cell per question and shows question 0.
 * setContent parses one question with Gson and shows OneChooseQuestion for type 0 or OpenQuestion
 * for type 1. next moves currentQuestion forward and, after the last question, swaps in
 * InstantPoolingEnd. instantPoolingPush sends the answers for one question to "poll.php" as a
 * comma-joined list of ids, plus a description only for open questions.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.models.Answer;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantPoolingGet extends BaseActivity {

    /**
     * Index of the question on screen; only next changes it, and only upward.
     */
    int currentQuestion = 0;

    JSONArray questions;
    TextView numberQuestion;
    List<TextView> indicatorTextView;
    LinearLayout indicator;
    /**
     * Colour resource id taken from the event type; it fills indicator cells and is passed to each
     * question and end fragment.
     */
    int colour = -1;
    Event event;
    RelativeLayout progressBar;
    int isResultAvailable;
    /**
     * From the "eid" extra and null when absent; instantPoolingPush sends this value as eid, not
     * event.id.
     */
    String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instant_pooling);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        //inizializzazione variabili
        numberQuestion = (TextView)findViewById(R.id.number_question);
        indicator = (LinearLayout)findViewById(R.id.indicator);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.INSTANT_POOLING);
        // getExtras() must be non-null here, or onCreate throws.
        String poll = getIntent().getExtras().getString("poll");
        eventId = getIntent().getExtras().getString("eid", null);
        PLog.d("eventId: " + eventId);

        Gson gson = new Gson();
        event = gson.fromJson(getIntent().getExtras().getString("event"),Event.class);

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if(event !=null) {
                CommonFunctionsEvent.setColourHeader(toolbar, this, event.type, null);
                CommonFunctions.analyticsSendEvent("Evento","Mostra Poll",event.name,this);
            }
        }

        // event is dereferenced here outside the null check above, so a missing "event" extra
        // throws at this point.
        colour = CommonFunctionsEvent.getColourPrimary(event.type);

        JSONObject jobj = JSONParser.getObject(poll);
        // questions.length() is called next, so getArray must yield an array.
        questions = JSONParser.getArray(jobj, "questions");
        isResultAvailable = JSONParser.getInt(jobj, "is_result_available");

        PLog.d("isResultAvailable: " + isResultAvailable);

        PLog.d("questionsString: " + questions);

        indicatorTextView = new ArrayList<>();

        // The weight sum equals the question count and each cell has weight 1, so the cells split
        // the bar evenly; with 4 questions each cell takes a quarter.
        indicator.setWeightSum(questions.length());

        for(int i= 0; i<questions.length(); i++){
            TextView textView = new TextView(this);
            textView.setBackgroundResource(R.color.background_chat);
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout
            // accepts it; the third argument is the weight of 1.
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(params);

            indicatorTextView.add(textView);
            indicator.addView(textView);
        }

        setContent(currentQuestion);
    }

    private void setContent(int index){


        // With no event, or with no questions, no question fragment is shown; the empty case is
        // handled below.
        if(event != null && questions.length() != 0) {

            try {
                Gson gson = new Gson();
                Question q = gson.fromJson(questions.get(index).toString(), Question.class);

                // The label uses a 1-based index; with index 0 of 5 questions it receives 1 and 5.
                numberQuestion.setText(String.format(getString(R.string.question_number), index + 1, questions.length()));

                // Earlier cells are never reset, so the coloured cells grow as a progress bar:
                // after question 3 of 5, the first three are coloured.
                indicatorTextView.get(index).setBackgroundResource(colour);

                // A type other than 0 or 1 replaces nothing, so the previous fragment stays on
                // screen.
                if (q.getType() == 0) {
                    OneChooseQuestion question = new OneChooseQuestion();
                    question.title = q.getDescription();
                    question.questionId = q.getQuestion_id();
                    question.answers = q.getAnswers();
                    question.mandatory = q.getMandatory();
                    question.colour = colour;
                    question.maxNumberAnswer = q.getMax_answers();


                    // Fields are set before commit because the fragment reads them when its view
                    // is created.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_place, question, "one_choose").commit();
                } else if (q.getType() == 1) {

                    OpenQuestion question = new OpenQuestion();
                    question.title = q.getDescription();
                    question.questionId = q.getQuestion_id();
                    question.colour = colour;
                    question.mandatory = q.getMandatory();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_place, question, "open").commit();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A poll with no questions also had no indicator cells built; it shows a toast and closes
        // the screen.
        if(questions.length() == 0) {
            Toast.makeText(this, getString(R.string.nessun_poll), Toast.LENGTH_LONG).show();
            onBackPressed();

        }
    }

    public void next(){
        // Increment first, then compare. With 3 questions, next after index 2 makes it 3, which
        // fails the check and shows the end page.
        currentQuestion++;
        if (currentQuestion < questions.length())
            setContent(currentQuestion);
        else{
            Toast.makeText(this, getString(R.string.fine_poll), Toast.LENGTH_LONG).show();

            numberQuestion.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            // The end fragment's fields must be set before the commit, since its onCreateView
            // reads them.
            InstantPoolingEnd end = new InstantPoolingEnd();
            end.event = event;
            end.isResultAvailable = isResultAvailable;
            end.colour = colour;
            end.progressBar = progressBar;
            getFragmentManager().beginTransaction().replace(R.id.fragment_place, end, "fine").commit();

        }



    }

    public void instantPoolingPush(int questionId, List<Answer> answers, String description, int type){

        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Only open questions (type 1) send a description (getRequest URL-encodes it). Other types
        // send an empty string.
        String desc = "";
        if(type == 1) {
            desc = description;
        }

        String idAnswers ="";
        if(answers != null) {
            for (int i = 0; i < answers.size(); i++) {
                PLog.d("myAnswer: " + answers.get(i).getAnswer_id());

                // Ids are comma-joined; answers with ids 4 and 7 give "4,7". An empty list sends
                // "", while a null list sends "0".
                if(idAnswers.equals("")){
                    idAnswers = "" + answers.get(i).getAnswer_id();
                }else{
                    idAnswers =idAnswers+ "," + answers.get(i).getAnswer_id();
                }
            }
        }else{
            idAnswers = "0";
        }

        HashMap<String,String> params = new HashMap<>();
        // Here uid comes from stored preferences, while the analytics call below uses the session
        // id.
        params.put("uid",PreferencesManager.getSharePreferenceUid(this));
        params.put("token",PreferencesManager.getSharePreferenceToken(this));
        params.put("eid",eventId);
        params.put("action","push");
        params.put("question_id",""+questionId);
        params.put("answer_id",idAnswers);
        params.put("description",desc);



        Response.Listener<String> responseListenerPushPolloing = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is only logged, not parsed; any reply counts as delivered.
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                PLog.d("responseListenerPushPolloing:  " + response);

                if(PineventApplication.getInstance() != null) {
                    if (PineventApplication.getInstance().getSession() != null) {
                        // The analytics event is sent only when a session exists and has a mail
                        // address.
                        if (PineventApplication.getInstance().getSession().getMail() != null)
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "INSTANT_POLLING", getBaseContext());

                    }
                }

            }
        };
        Response.ErrorListener errorListenerPushPolloing = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // The failure is reported but the user gets no message, and the poll screen does
                // not react to it.
                RuntimeException exception = new RuntimeException("Errore listener pooling: "+volleyError.toString()+" --- "+volleyError.getMessage());
                PLog.sendException(exception);

            }
        };

        try {
            CommonFunctions.getRequest("poll.php", responseListenerPushPolloing, errorListenerPushPolloing, params, true, this);
        }catch (Exception e){
            PLog.sendException(e);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the poll screen.
        onBackPressed();


        return super.onOptionsItemSelected(item);
    }
}
