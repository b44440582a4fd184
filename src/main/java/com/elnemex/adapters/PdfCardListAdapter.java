/*
 * Shows the slide PDFs of one event as cards, reading event.getPdfList() for both binding and the
 * item count. Each bind clears the blur and tap handler, then picks a state from when the event
 * runs (finished, not yet started or in progress), the app-wide slide-always-available flag, the
 * PDF's own flags and whether the user has checked in. A card either goes through showSlide, which
 * sets up the buy or download button and opens the PDF on tap, or gets an explanatory message,
 * usually with the blur shown and the button hidden. The progress bar is never touched here and is
 * only passed on to PdfCommonFunctions.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PdfCommonFunctions;
import com.elnemex.utility.Utils;

import java.util.Date;

/**
 * La classe PdfCardListAdapter gestisce gli elementi relativi alle CARD degli slide e li passa
 * al framework che rappresenta il singolo element
 * */
public class PdfCardListAdapter extends RecyclerView.Adapter<PdfCardListAdapter.ListItemViewHolder> {
    /**
     * The event, activity and progress bar of this adapter, read by its holders.
     */
    Event event;
    Activity activity;
    /**
     * Passed unchanged to every buttonBuyDownload call.
     */
    RelativeLayout progressBar = null;

    public PdfCardListAdapter(Activity activity, Event event, RelativeLayout progressBar) {
        this.event = event;
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_list_item, null);
        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        holder.bindListItemViewHolder(event.getPdfList().get(position), position);
    }

    @Override
    public int getItemCount() {
        return event.getPdfList().size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1;
        TextView row2;
        TextView row3;
        Button buy;
        Context context;
        ImageView blurImage;
        RelativeLayout layoutView;


        public ListItemViewHolder(View view, Context context) {
            super(view);
            this.row1 = (TextView) view.findViewById(R.id.row1);
            this.row2 = (TextView) view.findViewById(R.id.row2);
            this.row3 = (TextView) view.findViewById(R.id.row3);
            this.buy = (Button) view.findViewById(R.id.buyButton);
            this.layoutView = (RelativeLayout) view.findViewById(R.id.user_front);
            this.blurImage = (ImageView) view.findViewById(R.id.imageForBlur);
            this.context = context;
        }

        public void bindListItemViewHolder(Pdf source, final int position) {
            PLog.d("bind ");
            // This is the same list element that onBindViewHolder passed as source. Texts come
            // from pdf and the visibility flags from source.
            final Pdf pdf = event.getPdfList().get(position);
            PLog.d("pdf " + pdf);
            // A recycled holder may still show the blur and open the slide of its previous item.
            blurImage.setVisibility(View.INVISIBLE);
            layoutView.setOnClickListener(null);
            if (pdf != null) {

                row1.setText(pdf.getRelator());
                row2.setText(pdf.getTitle());

                // The event counts as finished when its end date, shifted by Utils.addHourToDate,
                // is already before the current date and hour.
                // An event without an end date is not finished.
                Date addedHourToDate = event.dataObjectEnd == null ? null : Utils.addHourToDate(event.dataObjectEnd);
                Date dateAndHourOfToday = Utils.getDateAndHourOfToday();
                boolean isAddedHourBeforeThanDateAndHourOfToday = addedHourToDate != null && addedHourToDate.before(dateAndHourOfToday);
                // For a finished event without slideAlwaysAvailable, the finished message is shown
                // and the buy/download button is still set up, but there is no blur and no tap to
                // open. With the flag set, a disabled slide, or one needing a check-in the user
                // lacks, is blurred; otherwise it is shown.
                if (isAddedHourBeforeThanDateAndHourOfToday) {
                    if(!PineventApplication.getInstance().isSlideAlwaysAvailable()){
                        row3.setText(context.getString(R.string.text_slide_card_for_event_finished));
                        PdfCommonFunctions.buttonBuyDownload(buy, event, pdf, progressBar, activity, pdf.getPdfId());
                    } else {
                        if(!source.isEnable()){
                            blurImage.setVisibility(View.VISIBLE);
                            row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                            buy.setVisibility(View.GONE);
                        } else if(!source.ispdfVisibleAlsoWithoutCheckin() && !event.checked){
                            blurImage.setVisibility(View.VISIBLE);
                            row3.setText(context.getString(R.string.partecipants_header_event_finished));
                            buy.setVisibility(View.GONE);
                        } else {
                            showSlide(pdf);
                        }
                    }
                } else {
                    // Unlike the end date, the start date has no null check, so every event that
                    // is not finished must have one.
                    if (event.dataObject.after(Utils.getDateAndHourOfToday())) { //l'evento deve ancora iniziare
                        // Before the start, a slide that is not visible early gets only the
                        // message, with no blur. Otherwise its enable flag decides between showing
                        // and blurring.
                        if(!source.isPdfVisibleBeforeStartingEvent()){
                            row3.setText(context.getString(R.string.text_slide_card_before_event));
                            buy.setVisibility(View.GONE);
                        } else if(source.isEnable()){
                            showSlide(pdf);
                        } else if (!source.isEnable()) {
                            blurImage.setVisibility(View.VISIBLE);
                            row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                            buy.setVisibility(View.GONE);
                        }
                    } else { //e' in corso in quesot momento
                        // During the event, disabled slides are blurred first. An enabled slide is
                        // shown if it needs no check-in or the user has checked in. For example,
                        // enabled, check-in required and event.checked false gives the blur and
                        // the have-to-checkin message.
                        if (!source.isEnable()) {
                            blurImage.setVisibility(View.VISIBLE);
                            row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                            buy.setVisibility(View.GONE);
                        } else if(source.ispdfVisibleAlsoWithoutCheckin()||event.checked) {
                            showSlide(pdf);
                        } else {
                            blurImage.setVisibility(View.VISIBLE);
                            row3.setText(context.getString(R.string.text_slide_card_have_to_checkin));
                            buy.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }

        /**
         * mostriamo card se non abbiamo problemi con quel event nello slide
         * @param pdf pdf di riferimento da scaricare e visualizzare
         */
        private void showSlide(final Pdf pdf){
            // Undoes any blur left from an earlier state. The tap listener set here is the only
            // one, since bind cleared it at the start.
            blurImage.setVisibility(View.INVISIBLE);
            row3.setText(""); //eliminiamo il messaggio, nella row 3
            PdfCommonFunctions.buttonBuyDownload(buy, event, pdf, progressBar, activity, pdf.getPdfId());
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PdfCommonFunctions.toPDFActivity(event, context, pdf);
                }
            });
        }
    }
}
