/*
 * Last page of a poll, shown by InstantPoolingGet after the final question. The host sets event,
 * isResultAvailable, colour and progressBar directly on the instance before committing it.
 * onCreateView reads them to set up one button: a value of 0 closes the poll screen, and any other
 * value asks CommonFunctionsEvent.getResultPooling for the results. These values are not in the
 * fragment's arguments, so an instance the system recreates starts from the defaults: colour -1
 * and isResultAvailable 0.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Event;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctionsEvent;

public class InstantPoolingEnd extends Fragment{

    View rootView;
    TextView titleView;
    int questionId;
    Event event;
    Button arrow;
    /**
     * -1 means no colour was given, so the button keeps its layout background.
     */
    int colour = -1;
    RelativeLayout progressBar;
    int isResultAvailable;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.end_instant_pooling, container, false);

        titleView = (TextView)rootView.findViewById(R.id.question);
        arrow = (Button)rootView.findViewById(R.id.arrow);
        if(isResultAvailable == 0){
            arrow.setText(getString(R.string.go_to_event));
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The host activity must be InstantPoolingGet; its back press closes the poll.
                    InstantPoolingGet parent = (InstantPoolingGet) getActivity();
                    parent.onBackPressed();
                }
            });
        }else{
            arrow.setText(getString(R.string.go_to_result));
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonFunctionsEvent.getResultPooling(getActivity(), progressBar, event);
                }
            });
        }

        if(colour != -1) {
            try {
                // colour is a colour resource id; an id that cannot be resolved throws, and the
                // catch keeps the default background so the view is still returned.
                arrow.setBackgroundColor(getResources().getColor(colour));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }
}
