/*
 * Draws the results of one poll question as a list of coloured bars. The fields are set by the
 * container's adapter or rebuilt in onCreate from the bundle that onSaveInstanceState writes: the
 * question as Gson JSON, plus colour and showNumberResponse. onCreateView shows the vote total,
 * then builds one row per answer. Each row has a percentage label and a bar whose filled width is
 * that answer's share of counter, with the answer text laid over the bar. Every row takes a random
 * light colour from generateRandomColor.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Answer;
import com.elnemex.models.Question;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InstantPoolingResponseFragment extends Fragment {

    TextView titleView, counterTextView, counterLine;
    LinearLayout options;
    /**
     * These fields are assigned by the creating adapter before the view is built. question must be
     * set, because onCreateView reads its type. A fragment the system restores (after a rotation,
     * say) gets them back from its saved state, as the pager then does not call getItem.
     */
    String title;
    List<Answer> answers;
    Question question;
    /**
     * Holds the text view of each answer row, in answer order.
     */
    List<TextView> responseList = new ArrayList<>();
    int colour = -1;
    int counter = -1;
    int showNumberResponse = 0;

    /**
     * Question type codes: 0 is single choice and 1 is open answer.
     */
    final int RISPOSTA_APERTA = 1, SCELTA_SINGOLA = 0;

    /**
     * Seeded with the current time, so the row colours change each time a fragment is created.
     */
    final Random mRandom = new Random(System.currentTimeMillis());


    public InstantPoolingResponseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null question means the adapter did not fill the fields in, so they are rebuilt from
        // the saved bundle. title, counter and answers come back from the question; colour and the
        // flag are stored separately.
        if (question == null && savedInstanceState != null) {
            question = new Gson().fromJson(savedInstanceState.getString("question"), Question.class);
            title = question.getDescription();
            counter = question.getCounter();
            answers = question.getAnswers();
            colour = savedInstanceState.getInt("colour");
            showNumberResponse = savedInstanceState.getInt("showNumberResponse");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("question", new Gson().toJson(question));
        outState.putInt("colour", colour);
        outState.putInt("showNumberResponse", showNumberResponse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.response_question, container, false);

        titleView = (TextView) rootView.findViewById(R.id.question);
        counterTextView = (TextView) rootView.findViewById(R.id.counter);
        counterLine = (TextView) rootView.findViewById(R.id.counter_line);



        options = (LinearLayout) rootView.findViewById(R.id.options);

        // Single-choice questions show the question's total counter; other types show how many
        // answers there are. For other types with null answers, the layout's own text stays.
        if (question.getType() == SCELTA_SINGOLA)
            counterTextView.setText(String.format(getString(R.string.voti), counter));
        else if (answers != null) counterTextView.setText(String.format(getString(R.string.voti), answers.size()));

        // Only the value 1 shows the count; any other value hides it along with its line.
        if (showNumberResponse == 1) {
            counterTextView.setVisibility(View.VISIBLE);
            counterLine.setVisibility(View.VISIBLE);
        } else {
            counterTextView.setVisibility(View.GONE);
            counterLine.setVisibility(View.GONE);
        }

        titleView.setText(title);
        PLog.d(getActivity(), "title: " + title);

        // Null answers leave the options list empty.
        if (answers != null)
            for (int i = 0; i < answers.size(); i++) {
                TextView rate;
                Answer answer = answers.get(i);
                int newColour = generateRandomColor();
                LinearLayout linearLayoutAnswer = new LinearLayout(getActivity());
                linearLayoutAnswer.setOrientation(LinearLayout.HORIZONTAL);
                rate = new TextView(getActivity());
                // The percentage label has a fixed width of 200 pixels.
                LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT);
                params0.setMargins(0, 0, 5, 0);
                rate.setLayoutParams(params0);
                rate.setBackgroundColor(newColour);
                float rateValue = getRate(answer);

                // One decimal place, so 33.333 becomes "33.3%"; the format uses the default
                // locale, so the separator may be a comma.
                rate.setText(String.format("%.1f", rateValue) + "%");
                PLog.d(getActivity(), "rate:" + rateValue);

                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // With a weight sum of 100 and the rate as the bar's weight, the bar fills that
                // percentage of the row; 25 fills a quarter.
                linearLayout.setWeightSum(100);


                TextView textColour = new TextView(getActivity());
                textColour.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT, rateValue));
                textColour.setBackgroundColor(newColour);

                linearLayout.addView(textColour);

                // Added to the RelativeLayout after the bar and with a transparent background, so
                // the answer text is drawn over the bar.
                TextView text = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                text.setLayoutParams(params);
                text.setBackgroundResource(R.color.pinevent_transparent);

                if (answer.getDescription() != null) {
                    if (question.getType() == SCELTA_SINGOLA) {
                        text.setText(answer.getDescription().trim());
                    }
                    else text.setText("- " + answer.getDescription().trim());
                }

                PLog.d("question.getType(): " + question.getType());

                // Open answers have no meaningful percentage, so the label is hidden.
                if (question.getType() == RISPOSTA_APERTA){
                    rate.setVisibility(View.GONE);
                }else {
                    rate.setVisibility(View.VISIBLE);
                }

                relativeLayout.addView(linearLayout);
                relativeLayout.addView(text);

                LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parm.setMargins(0, 10, 0, 10);

                rate.setPadding(10, 15, 10, 15);
                text.setPadding(10, 15, 10, 15);

                linearLayoutAnswer.setLayoutParams(parm);

                linearLayoutAnswer.addView(rate);
                linearLayoutAnswer.addView(relativeLayout);

                options.addView(linearLayoutAnswer);

                responseList.add(text);
            }

        return rootView;
    }

    /**
     * Averages white with a random colour, channel by channel, so each channel lies between 127
     * and 255 and the result is always light. A random red of 100 gives (255 + 100) / 2 = 177,
     * using integer division.
     */
    public int generateRandomColor() {
        int baseColor = Color.WHITE;

        final int baseRed = Color.red(baseColor);
        final int baseGreen = Color.green(baseColor);
        final int baseBlue = Color.blue(baseColor);

        final int red = (baseRed + mRandom.nextInt(256)) / 2;
        final int green = (baseGreen + mRandom.nextInt(256)) / 2;
        final int blue = (baseBlue + mRandom.nextInt(256)) / 2;

        return Color.rgb(red, green, blue);
    }


    /**
     * Returns the answer's share of the question total as a percentage: 3 of 12 votes gives 300 /
     * 12 = 25.0.
     */
    private float getRate(Answer answer) {
        int contatori = answer.getCounter();
        PLog.d(getActivity(), "contatori: " + contatori + " - " + counter);

        // Zero votes return 0 before any division, even when counter is 0.
        if (contatori == 0) return contatori *100;
        // The int product is cast to float before dividing, so the fraction is kept.
        return (float) (contatori * 100) / counter;
    }

}
