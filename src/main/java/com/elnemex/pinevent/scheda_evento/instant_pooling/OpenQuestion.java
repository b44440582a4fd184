/*
 * Asks one free-text poll question. The host sets title, colour, mandatory and questionId before
 * the view is built. The arrow button checks the answer when the question is mandatory, then calls
 * next(), which sends the trimmed text to InstantPoolingGet and moves to the next question.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnemex.pinevent.R;

public class OpenQuestion extends Fragment {

    TextView titleView;
    String title;
    Button arrow;
    EditText response;
    int colour = -1;
    View rootView;
    int mandatory = 1;
    int questionId;

    public OpenQuestion() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.open_question, container, false);

        titleView = (TextView) rootView.findViewById(R.id.question);

        arrow = (Button) rootView.findViewById(R.id.arrow);

        response = (EditText) rootView.findViewById(R.id.edit_text_response);

        titleView.setText(title);
        // A bad resource id in colour only prints the stack trace, and the button keeps its
        // default look.
        if (colour != -1) {
            try {
                arrow.setBackgroundColor(getResources().getColor(colour));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mandatory == 1) {
                    // A mandatory answer must be non-empty once trimmed, as next() sends it.
                    if (response != null && response.getText() != null && !response.getText().toString().trim().equals("")) {
                        next();
                    } else Snackbar.make(rootView, getString(R.string.sondaggio_response_miss), Snackbar.LENGTH_LONG).show();
                } else {
                    next();
                }

            }
        });


        return rootView;
    }

    /**
     * Sends a null answer list and the trimmed text with type 1, which marks an open answer; the
     * host activity must be an InstantPoolingGet.
     */
    public void next() {
        ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, null, response.getText().toString().trim(), 1);
        ((InstantPoolingGet) getActivity()).next();
    }

}
