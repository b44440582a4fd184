/*
 * Shows a poll's results as a swipeable pager with one page per question. onCreate reads the
 * intent extras: a JSON string whose "questions" array sets both the page count and a row of
 * indicator views, the event JSON whose type picks the highlight colour, and a flag passed on to
 * every page. SectionPagerAdapter turns each array entry into a Question with Gson and hands it to
 * a new InstantPoolingResponseFragment. The page-change listener keeps the "n of total" label and
 * the indicator row in step with the current page. The adapter and listener read the questions and
 * colour fields, so onCreate sets both before it attaches the adapter.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InstantPoolingResponseContainer extends AppCompatActivity {

    RelativeLayout progressBar;
    JSONArray questions;
    Event event;
    String eventId;

    int n = 0;
    /**
     * Stays -1 until onCreate sets it from the event type. It is then used as a background
     * resource for the indicator and passed to each page.
     */
    int colour = -1;
    /**
     * Copied into every page; a page shows its vote count only when this is 1.
     */
    int showNumberResponse = 0;

    TextView numberQuestion;
    LinearLayout indicator;
    List<TextView> indicatorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_pooling);

        String questionsString;

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        numberQuestion = (TextView) findViewById(R.id.number_question);
        indicator = (LinearLayout) findViewById(R.id.indicator);


        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.INSTANT_POOLING);

        questionsString = getIntent().getExtras().getString("poll");
        // Falls back to null when the extra is absent.
        eventId = getIntent().getExtras().getString("eid", null);
        PLog.d("eventId: " + eventId);
        event = new Gson().fromJson(getIntent().getExtras().getString("event"), Event.class);
        // Bundle.getInt gives 0 when the key is missing, which hides the vote counts.
        showNumberResponse = getIntent().getExtras().getInt("show_number_response");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            toolbar.setTitle(getString(R.string.poll_results));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (event != null) {
                // The header is tinted by event type only in multi-event mode.
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                    CommonFunctionsEvent.setColourHeader(toolbar, this, event.type, null);
                }
                CommonFunctions.analyticsSendEvent("Evento", "Mostra Risultati Poll", event.name, this);
            }

        }

        colour = CommonFunctionsEvent.getColourPrimary(event.type);
        questions = JSONParser.getArray(JSONParser.getObject(questionsString), "questions");
        PLog.d("questionsString: " + questions);

        indicatorTextView = new ArrayList<>();

        // The weight sum equals the question count and each view has weight 1, so the views share
        // the width equally; four questions give four quarter-width segments.
        indicator.setWeightSum(questions.length());
        for (int i = 0; i < questions.length(); i++) {
            TextView txt = new TextView(this);
            txt.setBackgroundResource(R.color.background_chat);
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the weight of 1
            // applies in this LinearLayout.
            txt.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            indicatorTextView.add(txt);
            indicator.addView(txt);
        }
        numberQuestion.setText(String.format(getString(R.string.question_number), 1, questions.length()));
        // Guards an empty questions array, which adds no indicator views.
        if (indicatorTextView != null && indicatorTextView.size() != 0) {
            indicatorTextView.get(0).setBackgroundResource(colour);
        }

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PLog.d(InstantPoolingResponseContainer.this, "onPageSelected: " + position);
                numberQuestion.setText(String.format(getString(R.string.question_number), position + 1, questions.length()));
                // Colours the current segment and resets every later one, so the row works as a
                // progress bar. With 3 questions, selecting page 1 colours segment 1 and clears
                // segment 2; going back to page 0 clears segments 1 and 2.
                indicatorTextView.get(position).setBackgroundResource(colour);
                for (int i = position + 1; i < questions.length(); i++) {
                    indicatorTextView.get(i).setBackgroundResource(R.color.background_chat);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Builds the results fragment for the question at the given page.
            Gson gson = new Gson();
            Question question = null;
            try {
                // The index is always below getCount(), which is the array length, so get() stays
                // in range.
                question = gson.fromJson(questions.get(position).toString(), Question.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PLog.d(InstantPoolingResponseContainer.this, "getItem: " + position);
            InstantPoolingResponseFragment instantPoolingResponseFragment = new InstantPoolingResponseFragment();
            // Fields are filled in directly, not as arguments; the fragment saves them itself for
            // a later restore.
            instantPoolingResponseFragment.title = question.getDescription();
            instantPoolingResponseFragment.counter = question.getCounter();
            instantPoolingResponseFragment.showNumberResponse = showNumberResponse;
            instantPoolingResponseFragment.question = question;

            instantPoolingResponseFragment.answers = question.getAnswers();
            instantPoolingResponseFragment.colour = colour;
            return (instantPoolingResponseFragment);
        }

        @Override
        public int getCount() {
            return questions.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return "";
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up arrow, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
