/*
 * Spinner adapter for category strings whose closed and drop-down views both come from
 * getCustomView, which inflates a fresh spinner_view row on each call and writes the item text
 * into its spinner_item TextView.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnemex.pinevent.R;

public class CategorySpinnerAdapter extends ArrayAdapter<String> {


    Context context;

    /**
     * Starts with no items; strings are added through the inherited ArrayAdapter methods.
     */
    public CategorySpinnerAdapter(Context context) {
        super(context, R.layout.spinner_view);
        this.context = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row; inflating against parent
        // without attaching keeps the row's layout params.
        View row = inflater.inflate(R.layout.spinner_view, parent, false);


        String item = getItem(position);

        TextView main_text = (TextView) row.findViewById(R.id.spinner_item);
        main_text.setText(item);

        return row;
    }
}
