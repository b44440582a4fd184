/*
 * Lists one event's PDFs for the organizer, one row per entry of event.getPdfList(), showing
 * relator and title plus three switches for presale, download and enable. Binding sets each switch
 * from the Pdf's flags and attaches click listeners. A click calls putPdf, which queues an
 * organizer.php request carrying the PDF id, a type code (1 presale, 2 download, 3 enable) and
 * status 1 or 0. The model flag changes at once, and the error listener reverts both the switch
 * and the flag. The event and the progress bar live in static fields, so every holder reads what
 * the most recently constructed adapter stored there.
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
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class PdfCardOrganizerListAdapter extends RecyclerView.Adapter<PdfCardOrganizerListAdapter.ListItemViewHolder> {

    /**
     * Static and shared by every adapter and holder of this class. The nested static holder reads
     * it directly, and both the item count and binding take their list from it.
     */
    static Event event;
    static Activity activity;
    /**
     * Shown while a request is in flight and hidden by the response, error or getRequest failure
     * paths. It may be null, so every use checks it first.
     */
    static RelativeLayout progressBar;


    public PdfCardOrganizerListAdapter(Activity activity, Event event, RelativeLayout progressBar) {
        PdfCardOrganizerListAdapter.event = event;
        PdfCardOrganizerListAdapter.activity = activity;
        // progressBar is static, so this assignment writes the class field despite the this
        // qualifier.
        this.progressBar = progressBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.organizer_pdf_list_item, null);
        return new ListItemViewHolder(view, viewGroup.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        // Passes the Pdf at position; bindListItemViewHolder looks the same index up again.
        holder.bindListItemViewHolder(event.getPdfList().get(position), position);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the event's list, so that list must be non-null, and
        // changes to it need the usual RecyclerView notify calls.
        return event.getPdfList().size();
    }

    public static class ListItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Type codes sent as the type parameter of put_pdf, telling the server which flag the
         * status applies to.
         */
        final int PRESALE = 1;
        final int DOWNLOAD = 2;
        final int ENABLE = 3;

        TextView row1, row2, row3;
        RelativeLayout layoutView;
        Switch s_presale, s_download, s_enable;
        /**
         * Context of the parent RecyclerView, used for analytics, the token lookup, strings and
         * toasts.
         */
        Context context;

        public ListItemViewHolder(View v, Context context) {
            super(v);
            row1 = (TextView) v.findViewById(R.id.row1);
            row2 = (TextView) v.findViewById(R.id.row2);
            row3 = (TextView) v.findViewById(R.id.row3);
            layoutView = (RelativeLayout) v.findViewById(R.id.user_front);
            s_download = (Switch) v.findViewById(R.id.switch_download);
            s_enable = (Switch) v.findViewById(R.id.switch_enable);
            s_presale = (Switch) v.findViewById(R.id.switch_presale);
            this.context = context;
        }

        /**
         * position must be a valid index into event.getPdfList(). onBindViewHolder passes the
         * element at that same index as pdf, so pdf and listedPdf are the same item.
         */
        public void bindListItemViewHolder(Pdf pdf, int position) {
            PLog.d("bind ");
            Pdf listedPdf = event.getPdfList().get(position);
            PLog.d("pdf " + listedPdf);
            // A null entry returns before any text, switch or listener is set, so the row keeps
            // what the holder showed for its previous item.
            if (listedPdf == null) {
                return;
            }

            row1.setText(listedPdf.getRelator());
            row2.setText(listedPdf.getTitle());

            // Switches are set from the Pdf before listener runs. setChecked fires no click
            // listener, so restoring the state here sends no request.
            if (!pdf.isEnable()) {
                s_enable.setChecked(false);
            } else
                s_enable.setChecked(true);

            if (!pdf.isDownloadPdf()) {
                s_download.setChecked(false);
            } else
                s_download.setChecked(true);

            if (!pdf.isPresale()) {
                s_presale.setChecked(false);
            } else
                s_presale.setChecked(true);

            // Listeners are reattached on every bind, so a recycled holder's switches act on the
            // Pdf now shown, not on the one bound earlier.
            listener(listedPdf);
        }

        /**
         * Wires the three switches. In onClick, isChecked() already holds the state the user just
         * chose, so checked sends status 1 and unchecked sends status 0. The model flag is set
         * right after the request is queued, without waiting for the reply. The error listener
         * flips the switch and the flag back.
         */
        private void listener(final Pdf pdf) {

            // Example: turning presale on sends type 1, status 1 and sets presale true. If the
            // request then fails, the switch and the flag both go back to false.
            s_presale.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide presale", event.name, context);
                    if (s_presale.isChecked()) {
                        PLog.d("checked");
                        putPdf(pdf.getPdfId(), PRESALE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                // The Volley error is wrapped in a RuntimeException for reporting.
                                // The switch is then put back to unchecked and the user is told to
                                // check the connection.
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_presale.setChecked(false);
                                pdf.setPresale(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        // Runs right after putPdf queues the request, before any reply, so the
                        // model already holds the new state while the progress bar is visible.
                        pdf.setPresale(true);
                    } else {
                        PLog.d("unchecked");
                        putPdf(pdf.getPdfId(), PRESALE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_presale.setChecked(true);
                                pdf.setPresale(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setPresale(false);
                    }
                }
            });

            // Example: turning download off sends type 2, status 0 and sets downloadPdf false. On
            // failure the switch and downloadPdf return to true.
            s_download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide download", event.name, context);
                    if (s_download.isChecked()) {
                        PLog.d("checked");
                        putPdf(pdf.getPdfId(), DOWNLOAD, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_download.setChecked(false);
                                pdf.setDownloadPdf(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setDownloadPdf(true);
                    } else {
                        PLog.d("unchecked");
                        putPdf(pdf.getPdfId(), DOWNLOAD, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_download.setChecked(true);
                                pdf.setDownloadPdf(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });

                        pdf.setDownloadPdf(false);
                    }
                }
            });

            // Same pattern with type 3: checked sends status 1 and unchecked sends status 0. On
            // error, enable and the switch take back their previous value.
            s_enable.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide enable", event.name, context);
                    if (s_enable.isChecked()) {
                        PLog.d("checked");
                        putPdf(pdf.getPdfId(), ENABLE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_enable.setChecked(false);
                                pdf.setEnable(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setEnable(true);
                    } else {
                        PLog.d("unchecked");
                        putPdf(pdf.getPdfId(), ENABLE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                s_enable.setChecked(true);
                                pdf.setEnable(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setEnable(false);
                    }
                }
            });
        }

        /**
         * Builds the put_pdf form for organizer.php and queues it through
         * CommonFunctions.getRequest. The progress bar is shown first and hidden by whichever of
         * the response, error or failure paths runs. The response handler never touches switches
         * or flags, so the clicked value stands unless errorListener fires.
         */
        public void putPdf(int pdf_id, int type, int status, Response.ErrorListener errorListener) {

            try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Every value is concatenated into a String. The user id comes from the
                // application session, the event id from the shared static event, and the token
                // from preferences.
                HashMap params = new HashMap<>();
                params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
                params.put("pdf_id", "" + pdf_id);
                params.put("eid", "" + event.id);
                params.put("token", PreferencesManager.getSharePreferenceToken(context));
                params.put("action", "put_pdf");
                params.put("udid", PineventApplication.getInstance().getDeviceId_2());
                params.put("type", "" + type);
                params.put("status", "" + status);

                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("Response: " + response);
                        // Parses the reply only while the application instance exists. A parse
                        // failure or a missing key is reported rather than thrown.
                        if (PineventApplication.getInstance() != null) {
                            try {
                                JSONObject dataValue = new JSONObject(response);
                                JSONObject dataValueJSONObj = dataValue.getJSONObject("data");
                                if (dataValueJSONObj != null) {
                                    // Status 0 under data is only logged. Any other status leaves
                                    // the switch and flag at the value the click set.
                                    int status = dataValueJSONObj.getInt("status");
                                    if (status == 0) {
                                        PLog.d("ok");
                                    }
                                }
                            } catch (Exception e) {
                                PLog.sendException(e);
                            }
                        }
                        // Hidden on every reply, including one that failed to parse.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };
                try {
                    // If getRequest itself throws, the stack trace is printed in debug builds and
                    // logged to Crashlytics otherwise. The bar is then hidden and a connection
                    // error toast shown. errorListener is not called on this path, so the switch
                    // and model keep the clicked value.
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
                // Covers failures while building the parameters and only reports them. Unlike the
                // inner catch, it neither hides the progress bar nor shows a toast.
                PLog.sendException(e);
            }
        }
    }

}//Fine ListAdapter
