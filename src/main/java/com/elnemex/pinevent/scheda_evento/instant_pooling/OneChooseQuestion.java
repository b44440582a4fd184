/*
 * Asks one choice question during a poll and collects the picked answers in myAnswer. The host
 * sets title, answers, maxNumberAnswer, colour, mandatory and questionId before the view is built.
 * When maxNumberAnswer is 1, a tap keeps only the tapped answer; when it is larger, taps toggle
 * answers up to that limit. The arrow button passes myAnswer to InstantPoolingGet with questionId
 * and then moves the host to the next question.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnemex.models.Answer;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

public class OneChooseQuestion extends Fragment {

    TextView titleView;
    String title;
    Button arrow;
    List<Answer> answers;
    LinearLayout options;
    /**
     * The most answers that may be picked; 1 makes the buttons behave as a single choice.
     */
    int maxNumberAnswer = 1;
    /**
     * The answers picked so far; this is what the arrow sends.
     */
    List<Answer> myAnswer = new ArrayList<>();
    List<RadioButton> radioButtons = new ArrayList<>();
    int colour = -1;
    int mandatory = 1;
    int questionId;

    public OneChooseQuestion() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.one_choose_question, container, false);

        titleView = (TextView) rootView.findViewById(R.id.question);

        arrow = (Button) rootView.findViewById(R.id.arrow);
        // colour is a colour resource id, and -1 keeps the layout's own background.
        if (colour != -1) arrow.setBackgroundColor(getResources().getColor(colour));
        // The arrow stays hidden until the first answer is tapped, unless the question may be left
        // without one: optional, or with no options.
        arrow.setVisibility(mandatory == 1 && answers != null && !answers.isEmpty() ? View.GONE : View.VISIBLE);
        options = (LinearLayout) rootView.findViewById(R.id.options);
        titleView.setText(title);

        // A null list becomes empty, so the loop and the arrow's isEmpty check both work.
        answers = answers == null ? new ArrayList<Answer>() : answers;


        for (int i = 0; i < answers.size(); i++) {
            final RadioButton rb;
            final int finalI = i;
            final Answer answer = answers.get(i);

            rb = new RadioButton(getActivity());
            rb.setText(answer.getDescription());
            rb.setChecked(false);
            // Values below 1 attach no listener, so taps check the button but record nothing.
            if (maxNumberAnswer == 1)
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrow.setVisibility(View.VISIBLE);
                        // contains() keeps repeated taps on the same button from adding the answer
                        // twice.
                        if (!myAnswer.contains(answer))
                            myAnswer.add(answer);
                        // The buttons are not in a RadioGroup, so exclusivity is done by hand:
                        // every other button is unchecked and its answer dropped. Tapping 2 after
                        // 0 leaves only answer 2.
                        for (int j = 0; j < radioButtons.size(); j++) {
                            if (j != finalI) {
                                radioButtons.get(j).setChecked(false);
                                myAnswer.remove(answers.get(j));
                            }
                        }
                    }

                });
            else if (maxNumberAnswer > 1)
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrow.setVisibility(View.VISIBLE);
                        PLog.d("checked: " + rb.isChecked());
                        // A RadioButton checks itself on click, so the state is set explicitly. A
                        // picked answer is unpicked, and a new pick past the limit is unchecked
                        // again; with a limit of 2 and two picked, a third tap is undone.
                        if (myAnswer.contains(answer)) {
                            myAnswer.remove(answer);
                            rb.setChecked(false);
                        } else {
                            if (myAnswer.size() < maxNumberAnswer) {
                                myAnswer.add(answer);
                                rb.setChecked(true);
                            } else {
                                rb.setChecked(false);
                            }
                        }
                    }

                });

            options.addView(rb);
            // Buttons are added in answer order, so index j in radioButtons matches
            // answers.get(j).
            radioButtons.add(rb);
        }


        // When mandatory is 1, at least one answer is required (but for a question with no
        // options); otherwise an empty selection is also pushed. The host activity must be an
        // InstantPoolingGet, and answers are sent with null text and type 0.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mandatory == 1) {
                    if (myAnswer != null && (myAnswer.size() > 0 || answers.isEmpty())) {
                        ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, myAnswer, null, 0);
                        ((InstantPoolingGet) getActivity()).next();
                    } else Snackbar.make(rootView, getString(R.string.sondaggio_response_miss), Snackbar.LENGTH_LONG).show();
                } else {
                    ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, myAnswer, null, 0);
                    ((InstantPoolingGet) getActivity()).next();
                }
            }
        });



        return rootView;
    }
}
