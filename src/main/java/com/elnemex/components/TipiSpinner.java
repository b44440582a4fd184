/*
 * A Spinner used as a multi-select filter. setItems loads the labels and selects only index 0.
 * setListContainer builds one checkbox row per label in a scroll view and adds it to a container
 * the caller supplies. onCheckedChanged keeps the boolean selection array and the checkboxes in
 * step. Index 0 is an exclusive "all" choice that comes back whenever nothing else is chosen. The
 * closed spinner shows one summary string and never opens its own dropdown. setItems must run
 * before setListContainer, setSelection(int) or reset, because they read the arrays it creates.
 */
package com.elnemex.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.Arrays;
import java.util.List;

public class TipiSpinner extends Spinner implements
        CompoundButton.OnCheckedChangeListener {

    Context context;

    /**
     * Labels by position. Null until setItems, and parallel to mSelection and checkboxes.
     */
    String[] _items = null;
    /**
     * One flag per label. Index 0 is the "all" entry and is kept exclusive with the rest.
     */
    boolean[] mSelection = null;
    /**
     * Filled by setListContainer. setSelection(int) and reset dereference its entries, so they
     * need it built first.
     */
    CheckBox[] checkboxes = null;
    /**
     * After setItems it holds exactly one string, which is what the closed spinner displays.
     */
    TipiSpinnerAdapter simple_adapter;

    /**
     * Renders entries with spinner_view for both the closed view and the dropdown rows.
     */
    public class TipiSpinnerAdapter extends ArrayAdapter<String> {
        Context context;

        public TipiSpinnerAdapter(Context context) {
            super(context, R.layout.spinner_view);
            this.context = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // Called for each row, by getView and by getDropDownView
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so rows are never
            // recycled.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate your custom row layout as usual
            View view = inflater.inflate(R.layout.spinner_view, parent, false);

            // Get references to the views in spinner_view.xml
            TextView label = (TextView) view.findViewById(R.id.spinner_item);

            label.setText(getItem(position));
            return view;
        }
    }


    /**
     * The adapter goes through super.setAdapter because this class's own setAdapter override
     * always throws.
     */
    public TipiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        simple_adapter = new TipiSpinnerAdapter(context);
        super.setAdapter(simple_adapter);
        this.context = context;
    }


    /**
     * Each call creates a new checkbox array and adds another scroll view to the container. Rows
     * read their initial checked state from mSelection.
     */
    public void setListContainer(ViewGroup container, Context context) {

        this.context = context;


        LinearLayout popupContainer = new LinearLayout(getContext());
        popupContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupContainer.setBackgroundColor(Color.TRANSPARENT);
        popupContainer.setOrientation(LinearLayout.VERTICAL);

        checkboxes = new CheckBox[_items.length];


        for (int i = 0; i < _items.length; i++) {

            LinearLayout checkboxRow = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.type_checkbox, null, false);

            // The row layout must contain a MyCheckBox with this id, or the cast or the calls
            // below fail.
            MyCheckBox cb = (MyCheckBox) checkboxRow.findViewById(R.id.mycheckbox);
            ImageView colore = (ImageView) checkboxRow.findViewById(R.id.colore);
            // Row 0 hides its colour image, and rows 1 and 2 get green and red circles. Later rows
            // keep whatever image the layout defines.
            if(i==0){
                PLog.d(context,"elemento 0: "+_items[i]);
                cb.setVisibility(VISIBLE);
                checkboxRow.setVisibility(VISIBLE);
                colore.setVisibility(INVISIBLE);
            }else if(i==1){
                colore.setImageResource(R.drawable.circle_green);
            }else if(i==2){
                colore.setImageResource(R.drawable.circle_red);
            }

            // The offset lets onCheckedChanged recover the position. Checkbox 2 gets id 4002, and
            // 4002 - 4000 = 2.
            cb.setId(i + 4000);
            cb.setText(_items[i]);
            cb.setChecked(mSelection[i]);
            cb.setTextColor(Color.BLACK);
            cb.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size_medium));
            cb.setBackgroundColor(Color.TRANSPARENT);
            cb.setOnCheckedChangeListener(this);
            // Below KitKat the left padding is 48dp instead of 10dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                cb.setPadding(Utils.dpToPx(context, 10), Utils.dpToPx(context, 10),
                        Utils.dpToPx(context, 5), Utils.dpToPx(context, 10));
            }else{
                cb.setPadding(Utils.dpToPx(context, 48), Utils.dpToPx(context, 10),
                        Utils.dpToPx(context, 5), Utils.dpToPx(context, 10));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, Utils.dpToPx(context, 2), 0, 0);
            cb.setLayoutParams(params);

            popupContainer.addView(checkboxRow);
            checkboxes[i] = cb; // Save reference to created checkbox
        }


        // Wrap the container with a scroll view and add it to the given group

        ScrollView sv = new ScrollView(getContext());
        sv.setBackgroundColor(Color.TRANSPARENT);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(popupContainer);
        container.addView(sv);

    }

    @Override
    public void onCheckedChanged(CompoundButton chk, boolean isChecked) {

        // An id below 4000 gives a negative index, which passes the length check and fails on
        // array access.
        int which = chk.getId() - 4000;

        // The user clicked on the "Tutti" option, reset all to false (if another
        // option was previously selected) and select "Tutti"


        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;
            if (isChecked) {
                CommonFunctions.analyticsSendEvent("Filtri", "Tipo selezionato", _items[which], context);
            } else {
                CommonFunctions.analyticsSendEvent("Filtri", "Tipo deselezionato", _items[which], context);
            }
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }

        // Trace with items [all, A, B] and state [T,F,F]. Checking B gives [T,F,T], then index 0
        // is cleared to give [F,F,T]. Unchecking B gives [F,F,F], so anySelected is false and
        // index 0 returns, giving [T,F,F]. Unchecking box 0 directly is undone here, so it cannot
        // stay unchecked.
        if (which == 0) {
            mSelection[0] = true;
            for (int i = 1; i < mSelection.length; i++) {
                mSelection[i] = false;
            }
        } else {
            //verifica se ce ne è compresente un altro
            boolean anySelected = false;
            for (int i = 0; i < mSelection.length; i++) {
                if (mSelection[i]) {
                    anySelected = true;
                }
            }
            if (!anySelected) {
                mSelection[0] = true;
            }
            //deseleziona tutti
            if (isChecked && which > 0) {
                mSelection[0] = false;
            }
        }

        //seleziona gli altri che sono rimasti
        for (int i = 0; i < mSelection.length; i++) {
            // The listener is detached while syncing so that setChecked does not re-enter this
            // method for every box.
            CheckBox c = checkboxes[i];
            if (c != null) {
                c.setOnCheckedChangeListener(null);
                c.setChecked(mSelection[i]);
                c.setOnCheckedChangeListener(this);
            }
        }

        // The summary is rebuilt so the closed spinner reflects the new count.
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());



    }

    /**
     * The adapter is fixed by the constructor, and replacing it would break the single-summary
     * display.
     */
    @Override
    @SuppressWarnings({"NullableProblems", "ConstantConditions"})
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    /**
     * An empty array throws at index 0. The spinner shows the first label rather than the summary,
     * and existing checkboxes are not rebuilt.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
        mSelection[0] = true;
    }

    public void setItems(List<String> al) {
        // Same as the array overload, after copying the list into _items.
        _items = al.toArray(new String[al.size()]);
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
        mSelection[0] = true;
    }

    /**
     * Only sets flags and never clears them. Checkboxes and summary are left untouched, and labels
     * with no match are ignored.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(cell)) {
                    mSelection[j] = true;
                }
            }
        }
    }

    /**
     * Clears every flag first, then sets the matches and refreshes the summary. Checkboxes are not
     * updated here.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(sel)) {
                    mSelection[j] = true;
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());


    }

    @Override
    public void setSelection(int index) {
        PLog.d(context,"seleziona " + index + ", num elementi= " + mSelection.length);
        if (index >= 0 && index < mSelection.length) {
            mSelection[index] = true;
            // The listener is attached, so this setChecked can trigger onCheckedChanged, which
            // applies the "all" exclusivity before the summary below.
            checkboxes[index].setChecked(true);

        } else {
            throw new IllegalArgumentException("Index " + index
                    + " is out of bounds.");
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }



    /**
     * Maps chosen positions to comma-separated code groups. Positions 1, 2 and 3 add "0,1,2", "3"
     * and "4,7". Position 0 and positions above 3 add nothing, so "all" alone gives "". Positions
     * 1 and 3 give "0,1,2,4,7". A comma is added only when the string already has content.
     */
    public String getRealSelectedNumbers() {
        String selectedStrings = "";
        if(_items!=null) {
            for (int i = 0; i < _items.length; i++) {
                if (mSelection[i]) {
                    PLog.d(getContext(), "tipi: selection: " + i);
                    if(i==1) {
                        if(selectedStrings.equals(""))
                            selectedStrings += "0,1,2";
                        else
                            selectedStrings += ",0,1,2";
                    }
                    if(i==3) {
                        if(selectedStrings.equals(""))
                            selectedStrings += "4,7";
                        else
                            selectedStrings += ",4,7";
                    }
                    if(i==2) {
                        if(selectedStrings.equals(""))
                            selectedStrings += "3";
                        else
                            selectedStrings += ",3";
                    }
                    PLog.d(getContext(), "tipi: selection: " + selectedStrings);
                }
            }
        }
        return selectedStrings;
    }



    /**
     * Counts chosen positions from 1 upward, skipping "all". Two chosen gives the title plus " 2".
     * None gives the title joined directly to the all-categories text, with no space.
     */
    private String buildSelectedItemString() {
        int selected = 0;
        for (int i = 1; i < _items.length; ++i) {
            if (mSelection[i]) {
                selected += 1;
            }
        }

        if (selected == 0) {
            return context.getString(R.string.title_filters_categories) + context.getString(R.string.elements_filters_all_categories);
        } else {
            return context.getString(R.string.title_filters_categories) + " " + selected;
        }
    }

    /**
     * Returns without calling super, so the spinner's dropdown never opens. Choices come only from
     * the checkbox list.
     */
    @Override
    public boolean performClick() {
        return true;

    }

    /**
     * Needs setListContainer first. Checking box 0 fires onCheckedChanged, which already unchecks
     * the others, so the later setChecked(false) calls meet boxes that are already unchecked.
     */
    public void reset() {
        mSelection[0]=true;
        checkboxes[0].setChecked(true);
        for (int idx = 1; idx < mSelection.length; ++idx) {
            mSelection[idx] = false;
            checkboxes[idx].setChecked(false);
        }
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());

    }


}
