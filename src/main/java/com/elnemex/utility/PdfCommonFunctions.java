/*
 * Drives the slide card's action button and opens slides in the viewer. Both paths put Gson JSON
 * of the Event, and for viewing also of the Pdf, into an Intent and launch it through start, which
 * adapts the launch to the kind of Context. The download branch hands the file to the system
 * DownloadManager and reports the outcome with a toast.
 */
package com.elnemex.utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdflib.FormAcquista;
import com.artifex.mupdflib.PDFActivity;
import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.R;

/**
 * The slide card's buy/download button and the opening of a slide in PDFActivity.
 */
public class PdfCommonFunctions {

    /**
     * A PDF on presale can only be bought (FormAcquista with "pdf_id" and the event as JSON); a
     * downloadable one is saved to Downloads by the DownloadManager; otherwise the button hides.
     */
    public static void buttonBuyDownload(Button button, final Event event, final Pdf pdf, RelativeLayout pb, final Context context, final int pdfId) {
        // Made visible first because the last branch hides it; a button hidden for an earlier PDF
        // would otherwise stay hidden.
        button.setVisibility(View.VISIBLE);
        // Presale is checked first, so a PDF that is both on presale and downloadable shows only
        // the buy action.
        if (pdf.isPresale()) {
            button.setText(R.string.pdf_buy);
            button.setOnClickListener(v -> {
                Intent i = new Intent(context, FormAcquista.class);
                i.putExtra("pdf_id", pdfId);
                // The whole Event travels as one JSON string extra rather than as separate fields.
                i.putExtra("event", new Gson().toJson(event, Event.class));
                start(context, i);
            });
        } else if (pdf.isDownloadPdf() && pdf.getLinkPdf() != null) {
            button.setText(R.string.pdf_download);
            button.setOnClickListener(v -> {
                // Sent before the request is built, so attempts that later fail are counted as
                // downloads too.
                CommonFunctions.analyticsSendEvent("Slide", "Download", event.name, context);
                try {
                    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(pdf.getLinkPdf()));
                    r.setTitle(pdf.getTitle());
                    r.setMimeType("application/pdf");
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // For pdfId 42 the file is slide_42.pdf in the public Downloads folder. Its
                    // notification shows while the download runs and stays after it completes.
                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "slide_" + pdfId + ".pdf");
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
                    Toast.makeText(context, context.getString(R.string.pdf_download_started), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    PLog.sendException(e);
                    Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // INVISIBLE rather than GONE, so the button still takes its space and the card layout
            // does not shift.
            button.setVisibility(View.INVISIBLE);
        }
    }

    /** Opens the slide in PDFActivity ("pdf" and "event" as JSON). */
    public static void toPDFActivity(Event event, Context context, Pdf pdf) {
        Gson gson = new Gson();
        Intent i = new Intent(context, PDFActivity.class);
        i.putExtra("pdf", gson.toJson(pdf, Pdf.class));
        i.putExtra("event", gson.toJson(event, Event.class));
        start(context, i);
    }

    private static void start(Context context, Intent i) {
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
        if (!(context instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
