/*
 * Collects search filters (a location text, category and type multi-selections, and a start/end
 * date range) and hands them back to the launching screen as a result. onCreate wires the views
 * and fills both spinners, then loadData pre-fills every field from the launching Intent's extras.
 * The date labels open picker dialogs whose choices return through onDateSet, where they are
 * checked against today and against each other. The fields minTime and maxTime are shared by
 * loadData, onDateSet, resetFilters and the filter button, and must be set before the button is
 * pressed. The filter button packs everything into result extras and finishes.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.CategorieSpinner;
import com.elnemex.components.TipiSpinner;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FiltersActivity extends BaseActivity implements CalendarDatePickerDialog.OnDateSetListener{

    CategorieSpinner catSpinner;
    TipiSpinner tipiSpinner;
    Button filterButton;
    AppCompatEditText place;
    AppCompatTextView startDateView, endDateView;

    /**
     * Start and end of the chosen range as midnight timestamps. They are first set in loadData and
     * then changed only by onDateSet or resetFilters.
     */
    Date minTime, maxTime;
    Context context;
    LinearLayout catSpinnerListContainer;
    LinearLayout tipiSpinnerListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters_scrollview);

        context=this;

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.FILTERS);

        //handling spinners
        catSpinner=(CategorieSpinner)findViewById(R.id.cat_spinner);
        tipiSpinner=(TipiSpinner)findViewById(R.id.type_spinner);
        filterButton=(Button)findViewById(R.id.filterButton);
        place=(AppCompatEditText)findViewById(R.id.editLuogo);
        place.clearFocus();
        startDateView =(AppCompatTextView)findViewById(R.id.textView2);
        endDateView =(AppCompatTextView)findViewById(R.id.textView4);

        catSpinnerListContainer=(LinearLayout)findViewById(R.id.cat_spinner_list_container);
        tipiSpinnerListContainer=(LinearLayout)findViewById(R.id.type_spinner_list_container);

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.filtri_ricerca));
            toolbar.setTitleTextColor(getResources().getColor(R.color.pinevent_colour_text));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label always holds "day/month/year" with a 1-based month, as written by
                // loadData, onDateSet and resetFilters. Splitting on "/" therefore gives [day,
                // month, year], and the month is lowered by one because the picker takes a
                // zero-based month; for example, a month part of "3" is passed as 2.
                String date = startDateView.getText().toString();
                String[] mDate = date.split("/");
                int mYear = Integer.parseInt(mDate[2]);
                int mMonth = Integer.parseInt(mDate[1]) - 1;
                int mDay = Integer.parseInt(mDate[0]);
                CalendarDatePickerDialog dpd = CalendarDatePickerDialog.newInstance(
                        FiltersActivity.this,
                        mYear,
                        mMonth,
                        mDay);
                CommonFunctions.analyticsSendEvent("Filtri","data inizio",mDay+"/"+mMonth+"/"+mYear,context);

                // The tag "da" is what onDateSet checks to tell the start dialog apart from the
                // end dialog.
                dpd.show(getSupportFragmentManager(), "da");
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = endDateView.getText().toString();
                String[] mDate = date.split("/");
                int mYear = Integer.parseInt(mDate[2]);
                int mMonth = Integer.parseInt(mDate[1]) - 1;
                int mDay = Integer.parseInt(mDate[0]);
                CalendarDatePickerDialog dpd = CalendarDatePickerDialog.newInstance(
                        FiltersActivity.this,
                        mYear,
                        mMonth,
                        mDay);
                CommonFunctions.analyticsSendEvent("Filtri","data fine",mDay+"/"+mMonth+"/"+mYear,context);
                // Any tag other than "da" is handled by onDateSet as the end date.
                dpd.show(getSupportFragmentManager(), "a");
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonFunctions.analyticsSendEvent("Filtri","Cerca",null,context);

                // The extra keys written below match the ones loadData reads, so the caller can
                // pass this result straight back on the next launch to restore the same filters.
                String locationSearchValue=place.getText().toString();
                String catNumSelected=null;
                String tipiNumSelected=null;

                if(catSpinner!=null)catNumSelected=catSpinner.getRealSelectedNumbers();
                if(tipiSpinner!=null)tipiNumSelected=tipiSpinner.getRealSelectedNumbers();

                Intent intent=new Intent();
                intent.putExtra("location",locationSearchValue);
                intent.putExtra("catNumSelected",catNumSelected);
                intent.putExtra("typeNumSelected",tipiNumSelected);
                // minTime and maxTime must already be set; loadData does this in onCreate, so the
                // button only works once loadData has run.
                intent.putExtra("minTime",minTime.getTime());
                intent.putExtra("maxTime",maxTime.getTime());
                setResult(RESULT_OK,intent);
                finish();

                onBackPressed();
            }
        });

        String[] catList=getResources().getStringArray(R.array.categorie);
        // Items and the list container are set and the spinner is reset before loadData runs, so
        // that its setSelection calls work on a filled spinner.
        catSpinner.setItems(catList);
        catSpinner.setListContainer(catSpinnerListContainer,context);
        catSpinner.reset();

        String[] tipi=getResources().getStringArray(R.array.tipi);
        ArrayList<String> tipoMenuElements = new ArrayList<String>(Arrays.asList(tipi));
        tipiSpinner.setItems(tipi);
        tipiSpinner.setListContainer(tipiSpinnerListContainer,context);
        tipiSpinner.reset();

        loadData();
    }

    /**
     * Reads every extra through getExtras(), so the launching Intent must carry a Bundle. A
     * missing minTime or maxTime reads as 0 from getLong and shows up as the epoch day.
     */
    public void loadData(){
        String loc=this.getIntent().getExtras().getString("location");
        if(loc!=null && !loc.equals(""))
            place.setText(loc);

        String catNumSelected=this.getIntent().getExtras().getString("catNumSelected");
        PLog.d(context, "catSel: "+catNumSelected);
        if(catNumSelected!=null && !catNumSelected.equals("")){
            // Category ids arrive comma-separated, for example "2,5". Each id is turned into a
            // spinner position by finding its index in the categorie_id array, so that array must
            // be in the same order as the categorie labels. An id not in the array gives an index
            // of -1.
            String[] catNumSel=catNumSelected.split(",");

            String[] catIds=getResources().getStringArray(R.array.categorie_id);
            ArrayList<String> catIdList = new ArrayList<String>(Arrays.asList(catIds));

            for(int i=0; i<catNumSel.length; i++) {
                PLog.d(context, "Cerco indice di " + catNumSel[i] + ": " + catIdList.indexOf(catNumSel[i]));
                catSpinner.setSelection(catIdList.indexOf(catNumSel[i]));
            }

        }

        String tipiNumSelected=this.getIntent().getExtras().getString("typeNumSelected");
        PLog.d(context, "tipiSel: "+tipiNumSelected);
        if(tipiNumSelected!=null && !tipiNumSelected.equals("")){
            String[] tipiNumSel=tipiNumSelected.split(",");
                // map type ids to spinner positions
                for(int i=0; i<tipiNumSel.length; i++) {
                    PLog.d(context, "tipo: "+tipiNumSel[i]);
                    if(tipiNumSel[i].equals("3"))
                        tipiSpinner.setSelection(2);
                    else if(tipiNumSel[i].equals("4") || tipiNumSel[i].equals("7"))
                        tipiSpinner.setSelection(3);
                    else if(tipiNumSel[i].equals("0") || tipiNumSel[i].equals("1") || tipiNumSel[i].equals("2"))
                        tipiSpinner.setSelection(1);
                }
        }

        // This calendar is used only for the log lines; the labels are built from the timestamps
        // received in the extras.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        Long minTimeL=this.getIntent().getExtras().getLong("minTime");
        Long maxTimeL=this.getIntent().getExtras().getLong("maxTime");
        Long currentTime=calendar.getTime().getTime();
        PLog.d(context, "date - " + minTimeL + ", " + currentTime + ", " + !minTimeL.equals(calendar.getTime()));
        minTime=new Date();
        minTime.setTime(minTimeL);
        calendar.setTimeInMillis(minTimeL);
        // The month is shown 1-based so that the click listeners can parse it back.
        startDateView.setText(calendar.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
        calendar.add(Calendar.MONTH,12);
        currentTime=calendar.getTime().getTime();
        PLog.d(context, "date - " + maxTimeL + ", " + currentTime + ", " + !maxTimeL.equals(calendar.getTime()));
        maxTime=new Date();
        maxTime.setTime(maxTimeL);
        calendar.setTimeInMillis(maxTimeL);
        endDateView.setText(calendar.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int month, int day) {
        month=month+1;
        if(dialog.getTag().toString().equals("da")){

            PLog.d(context, "date - da: " + day + "/" + month + "/" + year);

            Calendar newDateCalendar=Calendar.getInstance();

            // Set to midnight so it compares cleanly with today's midnight and with minTime and
            // maxTime, which are also midnights.
            newDateCalendar.set(year,month-1,day);
            newDateCalendar.set(Calendar.HOUR_OF_DAY,0);
            newDateCalendar.set(Calendar.MINUTE,0);
            newDateCalendar.set(Calendar.SECOND,0);
            newDateCalendar.set(Calendar.MILLISECOND,0);

            Date newDate = newDateCalendar.getTime();

            //get oggi
            Calendar currentCalendar=Calendar.getInstance();
            currentCalendar.set(Calendar.HOUR_OF_DAY,0);
            currentCalendar.set(Calendar.MINUTE,0);
            currentCalendar.set(Calendar.SECOND,0);
            currentCalendar.set(Calendar.MILLISECOND,0);
            Date currentDate=currentCalendar.getTime();

            // A start date is rejected if it is before today or after the current end date. On
            // rejection an alert is shown and both minTime and the label keep their old values.
            if(newDate.getTime()<currentDate.getTime())
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), this.context.getString(R.string.min_date_alert));
            else if(newDate.getTime()>maxTime.getTime())
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), this.context.getString(R.string.max_date_alert));
            else{
                minTime=newDate;
                startDateView.setText(day + "/" + month + "/" + year);
            }

        }
        else{
            PLog.d(context, "date - a: "+day+"/"+month+"/"+year);

            Calendar newDateCalendar=Calendar.getInstance();
            newDateCalendar.set(year,month-1,day);
            newDateCalendar.set(Calendar.HOUR_OF_DAY,0);
            newDateCalendar.set(Calendar.MINUTE,0);
            newDateCalendar.set(Calendar.SECOND,0);
            newDateCalendar.set(Calendar.MILLISECOND,0);

            Date newDate=newDateCalendar.getTime();

            //get oggi
            Calendar currentCalendar=Calendar.getInstance();
            currentCalendar.set(Calendar.HOUR_OF_DAY,0);
            currentCalendar.set(Calendar.MINUTE,0);
            currentCalendar.set(Calendar.SECOND,0);
            currentCalendar.set(Calendar.MILLISECOND,0);
            Date currentDate=currentCalendar.getTime();

            // An end date is rejected if it is before today or before the current start date.
            // Otherwise it replaces maxTime and the label.
            if(newDate.getTime()<currentDate.getTime())
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), this.context.getString(R.string.min_date_alert));
            else if(newDate.getTime()<minTime.getTime())
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), this.context.getString(R.string.max_date_alert));
            else {
                maxTime=newDate;
                endDateView.setText(day+"/"+month+"/"+year);
            }

        }
    }

    /**
     * The View parameter gives this method the click-handler signature. It logs the analytics
     * event and then delegates to the reset below.
     */
    public void resetFilters(View v){
        CommonFunctions.analyticsSendEvent("Filtri","Reset",null,this);
        resetFilters();
    }

    /**
     * Restores the defaults (no categories or types, empty location, today to twelve months from
     * today) and then presses the filter button. The defaults are therefore returned to the caller
     * at once, and the screen closes.
     */
    public void resetFilters(){
        CategorieSpinner catSpinner=(CategorieSpinner)findViewById(R.id.cat_spinner);
        catSpinner.reset();

        TipiSpinner tipiSpinner=(TipiSpinner)findViewById(R.id.type_spinner);
        tipiSpinner.reset();

        place.setText("");

        Calendar defaultStartDate=Calendar.getInstance();
        defaultStartDate.set(Calendar.HOUR_OF_DAY,0);
        defaultStartDate.set(Calendar.MINUTE,0);
        defaultStartDate.set(Calendar.SECOND,0);
        defaultStartDate.set(Calendar.MILLISECOND,0);
        minTime=defaultStartDate.getTime();
        startDateView.setText(defaultStartDate.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(defaultStartDate.get(Calendar.MONTH) + 1) + "/" + defaultStartDate.get(Calendar.YEAR));
        // Adding 12 months moves the same calendar from the start default to the end default; the
        // day of month is kept, and it is clamped if the target month is shorter.
        defaultStartDate.add(Calendar.MONTH,12);
        maxTime=defaultStartDate.getTime();
        endDateView.setText(defaultStartDate.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(defaultStartDate.get(Calendar.MONTH) + 1) + "/" + defaultStartDate.get(Calendar.YEAR));

        filterButton.performClick();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.FILTERS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item, including the toolbar's up arrow, simply goes back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
