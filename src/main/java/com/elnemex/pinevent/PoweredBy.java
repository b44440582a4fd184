/*
 * Shows the powered-by screen: it marks POWERED_BY as the current screen, shows MainActivity's
 * toolbar with its title, and opens the address from R.string.indirizzo in the Google Maps app
 * when the place text is tapped.
 */
package com.elnemex.pinevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.PLog;

public class PoweredBy extends Fragment {


    public static Fragment newInstance(int index) {
        Fragment f = new PoweredBy();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("", index);
        f.setArguments(args);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.powered_by_view, container, false);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.POWERED_BY);
        // The host activity must be a MainActivity, because the toolbar and title fields are
        // reached through this cast.
        final MainActivity m =(MainActivity) this.getActivity();
        m.toolbar.setVisibility(View.VISIBLE);
        m.title.setText(getString(R.string.powered_by));

        TextView place = (TextView) view.findViewById(R.id.place);
        place.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
        place.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.d("click q=" + getString(R.string.indirizzo));
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/?q=" + getString(R.string.indirizzo));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limits the intent to the Google Maps app; resolveActivity returns null when that
                // app is missing, and then the tap does nothing.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (PoweredBy.this.getActivity() != null && mapIntent.resolveActivity(PoweredBy.this.getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        return view;

    }


}
