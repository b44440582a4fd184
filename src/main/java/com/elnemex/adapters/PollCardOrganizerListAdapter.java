/*
 * Lists an event's poll questions for the organizer, one row per entry of the static
 * PollOrganization.questionsList. Each row shows a type label, the description and two switches,
 * show results and publish. The switches map inversely onto the question's hide and disabled
 * fields, which hold 0 when the switch is on. A click calls putPoll, which queues a put_poll
 * request to organizer.php with the question id, a type code (1 hide, 2 disabled) and the new
 * status. The question updates at once and reverts on error, and a reply with status 0 calls
 * instantPooling on the poll screen.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.models.Event;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.PollOrganization;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class PollCardOrganizerListAdapter extends RecyclerView.Adapter<PollCardOrganizerListAdapter.ListItemViewHolder> {

    static Event event;
    static Activity activity;
    /**
     * Static reference that the response handler uses to call instantPooling. Like the other
     * static fields, it holds the value given to the most recently constructed adapter.
     */
    static PollOrganization activityPoll;
    static RelativeLayout progressBar;
    PollOrganization pollActivity;


    /**
     * The same PollOrganization is stored in three fields: typed as Activity, as a static
     * PollOrganization and as an instance PollOrganization.
     */
    public PollCardOrganizerListAdapter(PollOrganization activity, Event event, RelativeLayout progressBar) {
        PollCardOrganizerListAdapter.event = event;
        PollCardOrganizerListAdapter.activity = activity;
        PollCardOrganizerListAdapter.activityPoll = activity;
        this.pollActivity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.organizer_poll_list_item, null);
        return new ListItemViewHolder(view, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        // Rows come from PollOrganization's static questionsList, not from the event passed in.
        // The event supplies only the analytics label and the eid parameter.
        holder.bindListItemViewHolder(PollOrganization.questionsList.get(position));
    }

    @Override
    public int getItemCount() {
        return PollOrganization.questionsList.size();
    }

    public static class ListItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Type codes for put_poll: 1 targets the hide field and 2 the disabled field.
         */
        final int HIDE = 1;
        final int DISABLED = 2;

        TextView row0, row1, row2, row3;
        RelativeLayout layoutView;
        Switch s_show_results, s_publish;
        Context context;

        public ListItemViewHolder(View v, Context context) {
            super(v);
            row0 = (TextView) v.findViewById(R.id.row0);
            row1 = (TextView) v.findViewById(R.id.row1);
            row2 = (TextView) v.findViewById(R.id.row2);
            row3 = (TextView) v.findViewById(R.id.row3);
            layoutView = (RelativeLayout) v.findViewById(R.id.user_front);
            s_publish = (Switch) v.findViewById(R.id.switch_publish);
            s_show_results = (Switch) v.findViewById(R.id.switch_show_results);
            this.context = context;
        }

        public void bindListItemViewHolder(Question question) {
            PLog.d("bind ");

            PLog.d("pdf " + question);
            if (question == null) {
                return;
            }

            // Type 1 is labelled as an open answer question. Every other value, including unknown
            // ones, is labelled multiple choice.
            if (question.getType() == 1) {
                row0.setText(context.getString(R.string.type_question_open_answer));
            } else {
                row0.setText(context.getString(R.string.type_question_multiple_choose));
            }

            row1.setText(question.getDescription());
            // row2 is cleared on each bind, so a recycled holder shows no text from an earlier
            // question.
            row2.setText("");

            // Inverse mapping: hide 0 means results are shown, so the switch is on, and any
            // non-zero value turns it off. The disabled field and the publish switch work the same
            // way.
            if (question.getHide() == 0) {
                s_show_results.setChecked(true);
            } else
                s_show_results.setChecked(false);

            if (question.getDisabled() == 0) {
                s_publish.setChecked(true);
            } else
                s_publish.setChecked(false);

            // Reattached on every bind, so a recycled holder's switches act on the question now
            // shown.
            listener(question);
        }

        private void listener(final Question question) {

            // isChecked() in onClick already reflects the user's new choice. The question is
            // updated right after queueing, without waiting for the reply. On error the switch
            // and the question are flipped back, and that setChecked triggers no click.
            s_show_results.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch sondaggio risultati", event.name, context);
                    // Example: switching results on sends type 1, status 0 and sets hide to 0. On
                    // error the switch goes off and hide returns to 1.
                    if (s_show_results.isChecked()) {
                        PLog.d("checked");
                        putPoll(question.getQuestion_id(), HIDE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_show_results.setChecked(false);
                                question.setHide(1);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setHide(0);
                    } else {
                        PLog.d("unchecked");
                        putPoll(question.getQuestion_id(), HIDE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_show_results.setChecked(true);
                                question.setHide(0);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setHide(1);
                    }

                }
            });

            s_publish.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch sondaggio pubblica", event.name, context);
                    // Example: switching publish off sends type 2, status 1 and sets disabled to
                    // 1. On error the switch goes back on and disabled returns to 0.
                    if (s_publish.isChecked()) {
                        PLog.d("checked");
                        putPoll(question.getQuestion_id(), DISABLED, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_publish.setChecked(false);
                                question.setDisabled(1);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setDisabled(0);
                    } else {
                        PLog.d("unchecked");
                        putPoll(question.getQuestion_id(), DISABLED, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_publish.setChecked(true);
                                question.setDisabled(0);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setDisabled(1);
                    }

                }
            });
        }

        /**
         * Same flow as putPdf in the PDF list, but with action put_poll and a question_id field. A
         * reply whose data.status is 0 also calls instantPooling on the poll screen.
         */
        public void putPoll(int question_id, int type, int status, Response.ErrorListener errorListener) {

            try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                HashMap params = new HashMap<>();
                params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
                params.put("question_id", "" + question_id);
                // eid comes from the static event, so it is the event given to the most recently
                // constructed adapter.
                params.put("eid", "" + event.id);
                params.put("token", PreferencesManager.getSharePreferenceToken(context));
                params.put("action", "put_poll");
                params.put("udid", PineventApplication.getInstance().getDeviceId_2());
                params.put("type", "" + type);
                params.put("status", "" + status);

                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("Response: " + response);
                        if (PineventApplication.getInstance() != null) {
                            try {
                                JSONObject dataValue = new JSONObject(response);
                                JSONObject dataValueJSONObj = dataValue.getJSONObject("data");
                                if (dataValueJSONObj != null) {
                                    int status = dataValueJSONObj.getInt("status");
                                    if (status == 0) {
                                        PLog.d("ok");
                                        // Runs only when the reply parses and data.status is 0.
                                        // Anything instantPooling throws is caught and reported
                                        // like a parse error.
                                        activityPoll.instantPooling();
                                    }
                                }
                            } catch (Exception e) {
                                PLog.sendException(e);
                            }
                        }
                        // Hidden on every reply, whether or not it parsed or triggered
                        // instantPooling.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };
                try {
                    // If getRequest throws, the stack trace is printed or sent to Crashlytics, the
                    // bar is hidden and a connection error toast shown. errorListener is not
                    // called, so the question keeps the clicked value.
                    CommonFunctions.getRequest("organizer.php", responseListener, errorListener, params, true, context);
                } catch (Exception e) {
                    if (PLog.isDebuggable()) {
                        e.printStackTrace();
                    } else
                        Crashlytics.getInstance().core.logException(e);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Reports failures while building the parameters. The progress bar shown above
                // stays as it is on this path.
                PLog.sendException(e);
            }
        }
    }

}//Fine ListAdapter
