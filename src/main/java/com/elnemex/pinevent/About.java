/*
 * Credits screen fragment. On creation it records the app's current screen, shows the host's
 * toolbar with the credits title, and turns the place text into a link that opens the address
 * resource in the maps app.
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

public class About extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.about_view, container, false);
		
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_SIAMO);
		// The cast requires the host to be MainActivity, because toolbar and title are read from
		// its fields.
		MainActivity main = (MainActivity)getActivity();
		main.toolbar.setVisibility(View.VISIBLE);
		main.title.setText(getString(R.string.credits));
		
		TextView place = (TextView)view.findViewById(R.id.place);
		place.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
		place.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PLog.d("click q="+getString(R.string.about_address));
				Uri gmmIntentUri = Uri.parse("http://maps.google.com/?q="+getString(R.string.about_address));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

				// Pinning the package means the intent resolves only when that maps app is
				// installed. Otherwise resolveActivity returns null and the click does nothing.
				mapIntent.setPackage("com.google.android.apps.maps");
				
				// The click can arrive after the fragment has detached, when getActivity returns
				// null.
				if(getActivity()!=null)
				{
					if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(mapIntent);
					}
				}
				
			}
		});
		
		return view;

	}
	
	/**
	 * Factory that stores the position in the arguments bundle.
	 */
	public static Fragment newInstance(int position) {
		About f = new About();
		Bundle b = new Bundle();
		b.putInt("", position);
		f.setArguments(b);
		return f;
	}
}
