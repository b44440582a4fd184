/*
 * Organizer tools for an event, shown as a tab of the event card: broadcast chat, poll management,
 * slide management and photo approval. Everything depends on the parent card fragment that
 * newInstance places in a plain field; the arguments bundle stays empty. If that field is null, as
 * when the fragment is made without newInstance, onCreateView skips the button lookup and
 * listener() attaches nothing. Each button logs an analytics event and then opens its screen.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.elnemex.pinevent.ChatActivity;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class SchedaEventoOrganizerFragment extends Fragment {

    SchedaEventoFragmentCommon parentFragment;

    Button sendBroadcast;
    Button pollButton;
    Button slideButton;
    Button photoApprovButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.scheda_evento_organizer, container,
                false);


        // The buttons are looked up only when a parent exists, and listener() also returns early
        // in that case, so the button fields are never used while null.
        if (parentFragment != null) {
            slideButton = (Button) v.findViewById(R.id.slideButton);
            pollButton = (Button) v.findViewById(R.id.pollButton);
            sendBroadcast = (Button) v.findViewById(R.id.sendBroadcast);
            photoApprovButton = (Button) v.findViewById(R.id.photoApprovazioneButton);
        }

        listener();

        return v;

    }


    // Associo i listener a interazioni che avvengono nella scheda
    private void listener() {

        // A parent with no event yet leaves the buttons without handlers. The handlers read
        // parentFragment.event when clicked, so they use whatever event the parent holds at that
        // moment.
        if (parentFragment == null || parentFragment.event == null)
            return;

        // invio broadcast a tutti
        sendBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Evento", "Multi chat", parentFragment.event.name, getActivity());

                // Chat is opened with userId "-1", the event name as username, the event id and
                // broadcast set to 1.
                Intent i = new Intent(getActivity(), ChatActivity.class);
                i.putExtra("userId", "-1");
                i.putExtra("username", parentFragment.event.name);
                i.putExtra("eid", parentFragment.event.id);
                i.putExtra("broadcast", 1);
                startActivity(i);
            }
        });

        // sondaggio al pubblico
        pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Evento", "Gestione sondaggio", parentFragment.event.name, getActivity());

                Intent intent = new Intent(getContext(), PollOrganization.class);

                // The whole event goes over to the poll and slide screens as a Gson JSON string
                // under the key "event".
                intent.putExtra("event", new Gson().toJson(parentFragment.event));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // gestione slide
        slideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Evento", "Gestione slide", parentFragment.event.name, getActivity());

                Intent intent = new Intent(getContext(), SlideOrganization.class);

                intent.putExtra("event", new Gson().toJson(parentFragment.event));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // gestione foto da approvare
        photoApprovButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // analytics
                CommonFunctions.analyticsSendEvent("Evento", "Gestione galleria", parentFragment.event.name, getActivity());

                // activity photoApprovazione
                Intent intent = new Intent(getContext(), ActivityApprovationGallery.class);
                // The same "event" key carries only the event id here, not JSON, so the approval
                // screen must read it as an id.
                intent.putExtra("event", parentFragment.event.id);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }


    public void onBackPressed() {
        // Back handling is passed to the parent card, so this needs a parent set by newInstance.
        parentFragment.onBackPressedSuper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: " + requestCode);
    }


    /**
     * The placeholder argument is not stored; only the parent reference is kept.
     */
    public static SchedaEventoOrganizerFragment newInstance(RelativeLayout placeholder, SchedaEventoFragmentCommon parentFragment) {
        SchedaEventoOrganizerFragment f = new SchedaEventoOrganizerFragment();
        f.parentFragment = parentFragment;
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }
}
