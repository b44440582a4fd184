/*
 * Contacts screen. It binds an adapter to the session's shared contact list, then, for a logged-in
 * user, calls contacts.php with uid, method and token. It rebuilds that same list from the JSON,
 * sorts it by surname and refreshes the adapter. Because the adapter and the request share one
 * list object, the list is refilled in place, never replaced. A progress overlay shows during the
 * request and is hidden after success, parse failure, network error or a thrown request error.
 * Users who are not logged in see a placeholder message instead.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.adapters.BigliettiDaVisitaListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigliettiDaVisitaFragment extends Fragment{

    ListView contactListView;
    TextView contViewPlaceholder;
    Context context;
	RelativeLayout progressBar;
	LinearLayout parentView;
    
    @Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
 	{
        View view = inflater.inflate(R.layout.contacts_view, container, false);
        context=getActivity();
        contViewPlaceholder = (TextView)view.findViewById(R.id.contViewPlaceholder);
        contactListView = (ListView)view.findViewById(R.id.contListView); 
        progressBar=(RelativeLayout)view.findViewById(R.id.progress_bar);
		parentView = (LinearLayout)view.findViewById(R.id.parent_view);

        // This has to run before getContacts, because the response handler casts the ListView's
        // adapter to BigliettiDaVisitaListAdapter and calls notifyDataSetChanged on it.
        initListaContatti(null);
		contactListView.setSelection(0);
        MainActivity main = (MainActivity)context;

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONTATTI);
        main.toolbar.setVisibility(View.VISIBLE);
        main.title.setText(getString(R.string.contatti));
        
        // The list is shown at once with whatever contacts the session already holds while the
        // request runs. The response may later swap in the placeholder if none come back.
        if(PineventApplication.getInstance().getSession().isLogged())
        {
        	getContacts(contactListView,contViewPlaceholder,PineventApplication.getInstance().getSession().listaContatti,view,context);
        	contViewPlaceholder.setVisibility(View.GONE);
        	contactListView.setVisibility(View.VISIBLE);        		
        }
        else
        {
			contViewPlaceholder.setVisibility(View.VISIBLE);
			contViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
			contactListView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * single_event is handed straight to the adapter; this fragment always passes null.
     */
    private void initListaContatti(Event single_event){
        BigliettiDaVisitaListAdapter adapter = new BigliettiDaVisitaListAdapter(getActivity(),R.layout.partecipant_list_item,
                PineventApplication.getInstance().getSession().listaContatti,single_event);
        contactListView.setAdapter(adapter);
    	adapter.isContact=true;
    }
	
	/**
	 * listaContatti is the session list, the same object the adapter holds, so clearing and
	 * refilling it is what updates the screen.
	 */
	private void getContacts(final ListView contListView,final TextView contViewPlaceholder,
			final ArrayList<PinEventUser> listaContatti, View view, final Context context)
	{
		progressBar.setVisibility(View.VISIBLE);
		final HashMap<String, String> params = new HashMap<>();
		params.put("uid", PineventApplication.getInstance().getSession().getId());
		params.put("method", "list");
		params.put("token",PreferencesManager.getSharePreferenceToken(context));
		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) 
			{
				PLog.d(context, "MyContactsResponse: " + response);
				try 
				{
					JSONObject json = new JSONObject(response);
					JSONArray contacts = json.getJSONArray("contacts");
					// The list is cleared only after the reply parses into an object with a
					// contacts array, so a malformed reply leaves the old list intact.
					listaContatti.clear();
					for(int i=0; i < contacts.length(); i++)
					{
						JSONObject appo = contacts.getJSONObject(i);
						// A twid other than the text "null" becomes a Twitter intent address
						// carrying that user id. Example: twid 123 yields user_id=123. The text
						// "null" is kept, so the PinEventUser constructor turns it into a real
						// null.
						String twurl = JSONParser.getString(appo, "twid");
						if(!twurl.equals("null"))
							twurl = "https://twitter.com/intent/user?user_id="+ JSONParser.getString(appo, "twid");
						else
							twurl = "null";
						PLog.d(context, JSONParser.getString(appo, "twid")+", "+twurl);

						// skills is passed as null. fbid, lkurl and the twid result must be
						// non-null strings for this constructor.
						listaContatti.add(new PinEventUser(JSONParser.getString(appo, "uid"),
								JSONParser.getString(appo, "name"), JSONParser.getString(appo, "surname"),
								JSONParser.getString(appo, "company"), JSONParser.getString(appo, "role"),
								JSONParser.getString(appo, "pic"), JSONParser.getString(appo, "fbid"),
								JSONParser.getString(appo, "lkurl"), twurl,
								JSONParser.getBoolean(appo, "is_checked"), JSONParser.getBoolean(appo, "is_friend"),null));
					}
					// String.compareTo makes the order case-sensitive, so uppercase sorts before
					// lowercase; for example "Zeta" comes before "abate".
					Collections.sort(listaContatti, new Comparator<PinEventUser>()
					{
						@Override
						public int compare(PinEventUser one, PinEventUser other) {
							return one.surname.compareTo(other.surname);
						}
					});
					if(contListView == null)
					{
						PLog.d(context, "chatList null");
					}
					else
					{
						((BigliettiDaVisitaListAdapter) contListView.getAdapter()).notifyDataSetChanged();
						contListView.setSelection(0);
					}
					// An empty result shows the placeholder with the text it already has. A
					// non-empty one shows the list.
					if(listaContatti.size()==0)
					{
						contViewPlaceholder.setVisibility(View.VISIBLE);
						contListView.setVisibility(View.GONE);
					} else {
						contListView.setVisibility(View.VISIBLE);
						contViewPlaceholder.setVisibility(View.GONE);
					}				
				} 
				catch (Exception e)
				{
					// A parse error only prints the trace. The list keeps whatever it held when
					// the error hit, possibly partly refilled, and the overlay is still hidden
					// below.
					e.printStackTrace();
				}
								
				progressBar.setVisibility(View.GONE);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				progressBar.setVisibility(View.GONE);
				// Network failures hide the overlay and are reported through PLog.sendException,
				// with no message shown to the user.
				PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage())) ;

			}
		};
		// This catch covers exceptions thrown while building or queueing the request. Failures of
		// the request itself arrive in errorListener instead.
		try	{
			CommonFunctions.getRequest("contacts.php", listener, errorListener, params, true, context);
		} catch(Exception e)	{
			if(PLog.isDebuggable(context))
				e.printStackTrace();
			else
				Crashlytics.getInstance().core.logException(e);
			progressBar.setVisibility(View.GONE);	
			Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Factory that stores the position in the arguments bundle.
	 */
	public static Fragment newInstance(int position) {
		BigliettiDaVisitaFragment f = new BigliettiDaVisitaFragment();
		Bundle b = new Bundle();
		b.putInt("", position);
		f.setArguments(b);
		return f;
	}

	/**
	 * Sets the current screen again when the user returns here, since onCreateView may not run
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONTATTI);
	}
}
