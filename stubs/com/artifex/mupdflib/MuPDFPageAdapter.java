// Stand-in for MuPDF's MuPDFPageAdapter: one plain white page per PDF page, showing its number.
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the page number is drawn, on white; MuPDF's adapter renders the page's content.
        TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        page.setBackgroundColor(Color.WHITE);
        page.setTextColor(Color.BLACK);
        page.setGravity(Gravity.CENTER);
        page.setText(String.valueOf(position + 1));
        return page;
    }
}
