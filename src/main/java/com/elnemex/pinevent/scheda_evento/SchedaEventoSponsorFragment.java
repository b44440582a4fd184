/*
 * Shows the current event's sponsors in a list and opens a detail screen for the one tapped.
 * onCreateView builds the adapter and the click handling, then each onStart fills the adapter from
 * the event held by the parent fragment. Because onStart runs after onCreateView, the adapter
 * already exists when loadSponsors reads it.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnemex.adapters.SponsorListAdapter;
import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.SponsorDetailActivity;

public class SchedaEventoSponsorFragment extends Fragment {

    private SponsorListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheda_evento_sponsor, container, false);


        ListView listView = (ListView) view.findViewById(R.id.list_sponsor);
        adapter = new SponsorListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the ListView backed by this same adapter, so it indexes the
                // adapter's own items; a null item opens nothing.
                Sponsor sponsor = (Sponsor) adapter.getItem(position);

                if (sponsor != null) {
                    Intent intent = new Intent(getActivity(), SponsorDetailActivity.class);
                    // The whole Sponsor object travels in the Intent under the key "sponsor".
                    intent.putExtra("sponsor", sponsor);
                    getActivity().startActivity(intent);
                }
            }
        });

        Log.d("onCreateView", "scheda evento sponsor");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        loadSponsors();
    }

    private void loadSponsors() {

        // The adapter is created only in onCreateView, so this skips filling when there is no view
        // yet.
        if (adapter != null) {

            // The parent fragment must be a SchedaEventoFragmentCommon, otherwise this cast
            // throws; the sponsors come from its event field.
            SchedaEventoFragmentCommon fragmentCommon = (SchedaEventoFragmentCommon) getParentFragment();
            adapter.addSponsorsAndClean(fragmentCommon.event.getSponsors());
        }
    }
}
