/*
 * Backs a list of sponsors, where each row shows a logo loaded by Picasso and the sponsor's name.
 * Sponsors arrive as arrays: one call appends them and the other replaces the whole list, and both
 * refresh the view.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class SponsorListAdapter extends BaseAdapter {
    private ArrayList<Sponsor> sponsors;
    private final Context context;

    public SponsorListAdapter(Context context){
        this.context = context;
        sponsors = new ArrayList<>();
    }

    public void addSponsors(Sponsor[] newSponsors){
        sponsors.addAll(Arrays.asList(newSponsors));
        notifyDataSetChanged();
    }

    /**
     * Clearing first turns the append into a replace, and addSponsors then sends the single change
     * notification.
     */
    public void addSponsorsAndClean(Sponsor[] newSponsors){
        sponsors.clear();
        addSponsors(newSponsors);
    }

    @Override
    public int getCount() {
        return sponsors.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return (position < sponsors.size() ? sponsors.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call rather than reusing convertView, so no logo from
        // another sponsor can linger in it.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_item_sponsor,parent,false);

        ImageView imageSponsor = (ImageView) v.findViewById(R.id.image_sponsor);
        String logoUrl = sponsors.get(position).getLogo();
        // Without a logo URL the image view keeps its layout default.
        if(logoUrl!=null && !logoUrl.isEmpty())
            Picasso.with(context).load(logoUrl).into(imageSponsor);

        ((TextView)v.findViewById(R.id.name_sponsor)).setText(sponsors.get(position).getName());
        return v;
    }
}
