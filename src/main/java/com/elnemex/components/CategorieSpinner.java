/*
 * A Spinner used as a category multi-select: its own dropdown is disabled, and the choices appear
 * as a scrolling list of checkboxes added to a container the caller supplies. Item 0 is a
 * catch-all that is kept exclusive with the others. mSelection holds the state and the checkboxes
 * mirror it; after each change the adapter's single entry is replaced by a summary label. setItems
 * must come before setListContainer, and setListContainer before setSelection or reset, because
 * those use the checkbox array.
 */
package com.elnemex.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.elnemex.adapters.CategorySpinnerAdapter;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.Arrays;
import java.util.List;

public class CategorieSpinner extends Spinner implements CompoundButton.OnCheckedChangeListener {

    CategorySpinnerAdapter simple_adapter;
    String[] _items = null;
    /**
     * Parallel to _items; index 0 is the catch-all entry.
     */
    boolean[] mSelection = null;
    CheckBox[] checkboxes = null;
    View container;
    /**
     * Static, so every instance shares the last context passed to a constructor or to
     * setListContainer.
     */
    static Context c;

    public CategorieSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        simple_adapter = new CategorySpinnerAdapter(context);

        // Calls super because this class's own setAdapter throws.
        super.setAdapter(simple_adapter);
        c = context;
    }

    /**
     * setItems must run first, because _items and mSelection are read here. Calling it again adds
     * a second list to listContainer.
     */
    public void setListContainer(ViewGroup listContainer, Context context) {

        c = context;

        // For the click event,the checkbox contained in the
        // LinearLayout will handle it.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);

        checkboxes = new CheckBox[_items.length];

        for (int i = 0; i < _items.length; i++) {

            MyCheckBox cb = (MyCheckBox) LayoutInflater.from(getContext()).inflate(R.layout.cat_checkbox, null, false);
            // Each checkbox id is 4000 plus its item index; onCheckedChanged subtracts 4000 to get
            // the index back, e.g. id 4003 maps to item 3.
            cb.setId(4000 + i);
            cb.setText(_items[i]);
            cb.setChecked(mSelection[i]);
            cb.setTextColor(Color.BLACK);
            cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
            cb.setBackgroundColor(Color.TRANSPARENT);
            cb.setOnCheckedChangeListener(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                 cb.setPadding(Utils.dpToPx(c, 10), Utils.dpToPx(c, 10),
                     Utils.dpToPx(c, 5), Utils.dpToPx(c, 10));
            } else {
                cb.setPadding(Utils.dpToPx(c, 48), Utils.dpToPx(c, 10),
                        Utils.dpToPx(c, 5), Utils.dpToPx(c, 10));
            }
            // Every row after the first gets a 2dp top margin.
            if (i > 0) {// spacer
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Utils.dpToPx(c, 2), 0, 0);
                cb.setLayoutParams(params);
            }
            layout.addView(cb);
            checkboxes[i] = cb;

        }

        // For the scrolling list itself
        ScrollView scroll = new ScrollView(getContext());
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        scroll.addView(layout);
        listContainer.addView(scroll);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int which = buttonView.getId() - 4000;
        // An id that maps past the end of the selection array throws IllegalArgumentException.
        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;

            if (isChecked) {
                CommonFunctions.analyticsSendEvent("Filtri", "Categoria selezionata", _items[which], c);
            } else {
                CommonFunctions.analyticsSendEvent("Filtri", "Categoria deselezionata", _items[which], c);
            }

        } else {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }

        // Any change to item 0, checking or unchecking, forces it on and clears all others, so
        // tapping it cannot leave it unchecked.
        if (which == 0) {

            mSelection[0] = true;
            for (int j = 1; j < mSelection.length; j++) {
                mSelection[j] = false;
            }
        } else {

            // If the change left nothing checked, item 0 is checked again; e.g. unchecking the
            // only selected category 2 brings back the catch-all.
            boolean uno_selected = false;
            for (int j = 0; j < mSelection.length; j++) {
                if (mSelection[j]) {
                    uno_selected = true;
                }
            }

            if (!uno_selected) {
                mSelection[0] = true;
            }

            // Checking any specific category clears item 0.
            if (isChecked && which > 0) {
                mSelection[0] = false;
            }
        }

        for (int i = 0; i < mSelection.length; i++) {
            CheckBox cb = checkboxes[i];
            if (cb != null) {
                // The listener is detached while syncing; otherwise setChecked would re-enter
                // onCheckedChanged.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(mSelection[i]);
                cb.setOnCheckedChangeListener(this);
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());

    }

    @Override
    public boolean performClick() {
        // Returns true without calling super, so the spinner's own dropdown never opens.
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
    }


    /**
     * Selects only item 0. The array needs at least one entry, because _items[0] is read.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
        mSelection[0] = true;
    }

    /**
     * Same as the array version, after converting the list to an array.
     */
    public void setItems(List<String> items) {
        _items = items.toArray(new String[items.size()]);
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
        mSelection[0] = true;
    }

    @Override
    public void setSelection(int index) {
        PLog.d(c, "seleziona " + index + ", num elementi= " + mSelection.length);
        // Marks index selected without clearing others. If the box was unchecked, the setChecked
        // call below fires onCheckedChanged, which applies the exclusivity rules and refreshes the
        // label.
        if (index < 0 || index >= mSelection.length) {
            throw new IllegalArgumentException("Index " + index + " is out of bounds.");
        } else {
            mSelection[index] = true;
            checkboxes[index].setChecked(true);
            simple_adapter.clear();
            simple_adapter.add(buildSelectedItemString());
        }
    }

    /**
     * Joins the categorie_id entries of the selected indices with commas, e.g. with indices 1 and
     * 3 selected it returns id_categorie[1] + "," + id_categorie[3]. Returns an empty string when
     * nothing is selected or _items is null.
     */
    public String getRealSelectedNumbers() {

        String selectedItems = "";
        if (_items != null) {
            for (int i = 0; i < _items.length; i++) {
                if (mSelection[i]) {
                    PLog.d(getContext(), "cat: selection: " + i);

                    // Indexed in parallel with _items, so this resource array must be at least as
                    // long.
                    String[] id_categorie = getResources().getStringArray(R.array.categorie_id);
                    if (selectedItems.equals("")) {
                        selectedItems = selectedItems + (id_categorie[i]);
                    } else {
                        selectedItems = selectedItems + "," + (id_categorie[i]);
                    }
                    PLog.d(getContext(), "tipi: selection: " + selectedItems);

                }
            }
        }
        return selectedItems;
    }




    /**
     * Counts selections from index 1 on, ignoring the catch-all. Zero gives the all-categories
     * label; otherwise it gives the topic title, a space and the count, e.g. three picks end in "
     * 3".
     */
    private String buildSelectedItemString() {

        int found = 0;
        for (int i = 1; i < _items.length; i++) {
            if (mSelection[i]) {
                found++;
            }
        }

        if (found == 0)// verifico che sia stato selezionato almeno un tipo
        {
            return c.getString(R.string.title_filters_topic) + c.getString(R.string.elements_filters_all_categories);
        } else {
            return c.getString(R.string.title_filters_topic) + " " + found;
        }
    }

    /**
     * Needs the checkboxes from setListContainer. The setChecked calls fire onCheckedChanged for
     * any box whose state changes, and that handler applies the same rules again.
     */
    public void reset() {
        mSelection[0] = true;
        checkboxes[0].setChecked(true);
        for (int i = 1; i < mSelection.length; i++) {
            mSelection[i] = false;
            checkboxes[i].setChecked(false);
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }


}
