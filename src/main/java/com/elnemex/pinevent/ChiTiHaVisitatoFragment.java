/*
 * Shows the users who visited the logged-in user's profile. onCreateView binds the views and
 * attaches a VisitorListAdapter over listaVisitatori. It then either asks visitors.php for the
 * visits or, when logged out, shows a login message instead of the list. The response listener
 * parses each JSON row into a PinEventProfileVisit and refills listaVisitatori in place, since the
 * adapter holds that same list object. It then notifies the adapter and switches between list and
 * placeholder. Network failures only hide the progress bar, while parse failures also show a
 * Snackbar.
 */
package com.elnemex.pinevent;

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
import com.elnemex.adapters.VisitorListAdapter;
import com.elnemex.models.PinEventProfileVisit;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChiTiHaVisitatoFragment extends Fragment{


    ListView lista;
    RelativeLayout progressBar;
    TextView visitViewPlaceholder;
    LinearLayout parentView;
    /**
     * The adapter is built over this exact list object, so updates must clear and refill it;
     * assigning a new list would leave the adapter showing the old rows.
     */
    ArrayList<PinEventProfileVisit> listaVisitatori = new ArrayList<PinEventProfileVisit>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.visitors_view, container, false);
        // Records this screen in the application singleton; onResume records it again when the
        // user comes back.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_TI_HA_VISITATO);
        lista = (ListView) rootView.findViewById(R.id.visitListView);
        progressBar = (RelativeLayout)rootView.findViewById(R.id.progress_bar);
        visitViewPlaceholder = (TextView) rootView.findViewById(R.id.visitViewPlaceholder);
        parentView = (LinearLayout)rootView.findViewById(R.id.visitContainerView);

        // The adapter is attached before any request is sent, so the response listener's cast of
        // lista.getAdapter() always finds a VisitorListAdapter.
        initListaVisitatoriCommonFunction();
        lista.setSelection(0);
        // Only a MainActivity host gets its toolbar shown and titled; any other host keeps its own
        // toolbar.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = ((MainActivity) getActivity());
            activity.toolbar.setVisibility(View.VISIBLE);
            activity.title.setText(getString(R.string.visite_profilo));
        }
        // When logged in, the list is made visible at once, still empty, while the request runs.
        // When logged out, no request is sent and the placeholder carries the login message.
        if (PineventApplication.getInstance().getSession().isLogged()) {
            getVisitors();
            lista.setVisibility(View.VISIBLE);
            visitViewPlaceholder.setVisibility(View.GONE);
        } else {
            visitViewPlaceholder.setVisibility(View.VISIBLE);
            lista.setVisibility(View.GONE);
            visitViewPlaceholder.setText( getString(R.string.devi_essere_loggato));
        }


        return rootView;
    }


    /**
     * Binds listaVisitatori to the ListView through a VisitorListAdapter using the
     * partecipant_list_item row layout.
     */
    public void initListaVisitatoriCommonFunction()
    {
        VisitorListAdapter adapter=new VisitorListAdapter(getActivity(),R.layout.partecipant_list_item,listaVisitatori);
        lista.setAdapter(adapter);

    }



    /**
     * Sends the session uid and stored token to visitors.php and shows the progress bar. Each
     * outcome hides the bar again: the success listener, the error listener, or the catch for a
     * request that fails to start.
     */
    public void getVisitors() {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap();
        map.put("uid", PineventApplication.getInstance().getSession().getId());
        map.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                PLog.d("MyVisitorsResponse: " + response);
                try  {
                    JSONObject jsonObject=new JSONObject(response);
                    // A reply without a "visitors" array throws here and goes to the catch,
                    // leaving the shown list as it was.
                    JSONArray jArray=jsonObject.getJSONArray("visitors");
                    // The rows are read into their own list, which replaces the shown one only
                    // once every row parsed, so a malformed reply keeps the previous list.
                    ArrayList<PinEventProfileVisit> letti = new ArrayList<PinEventProfileVisit>();
                    for(int i=0;i<jArray.length();i++)
                    {
                        JSONObject singleJSONObject = jArray.getJSONObject(i);
                        String lkURL;
                        String twitterURL;
                        PinEventUser element;


                        String twid = JSONParser.getString(singleJSONObject,"twid");
                        int isFriendInt = JSONParser.getInt(singleJSONObject,"is_friend");
                        // Only the value 1 counts as a friend; 0 or any other number gives false.
                        boolean isFriend = isFriendInt ==1;


                        String uid = JSONParser.getString(singleJSONObject,"uid");
                        String name = JSONParser.getString(singleJSONObject,"name");
                        String surname = JSONParser.getString(singleJSONObject,"surname");
                        String company = JSONParser.getString(singleJSONObject,"company");
                        String role = JSONParser.getString(singleJSONObject,"role");
                        String pic = JSONParser.getString(singleJSONObject,"pic");
                        String fbID = JSONParser.getString(singleJSONObject,"fbid");

                        lkURL = JSONParser.getString(singleJSONObject,"lkurl");
                        boolean isChecked = JSONParser.getBoolean(singleJSONObject,"is_checked");

                        if (!twid.equals("null")) {
                            twitterURL = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(singleJSONObject,"twid");
                        } else {
                            twitterURL = "null";
                        }
                        PLog.d(twid + ", " + twitterURL);

                        element = new PinEventUser(uid, name, surname, company, role, pic, fbID, lkURL, twitterURL,  isChecked, isFriend, null);

                        // The visit keeps the user together with its numeric type and the date as
                        // the raw string from the reply.
                        int type = JSONParser.getInt(singleJSONObject,"type");
                        String dateString = JSONParser.getString(singleJSONObject,"date");
                        PinEventProfileVisit profileVisit = new PinEventProfileVisit(element,type,dateString);
                        // The timestamp arrives as a string. A non-numeric value throws, which
                        // ends the loop in the catch below.
                        long timeStamp = Long.parseLong(JSONParser.getString(singleJSONObject,"timestamp"));
                        profileVisit.setTimestamp(timeStamp);
                        letti.add(profileVisit);
                    }
                    // Only reached after every row parsed; the shown list is refilled in place so
                    // the adapter sees the new rows.
                    listaVisitatori.clear();
                    listaVisitatori.addAll(letti);
                    if(lista==null)
                    {
                        PLog.d("visitList null");
                    }
                    else
                    {
                        ((VisitorListAdapter)lista.getAdapter()).notifyDataSetChanged();
                        // Scrolls back to the first row after each refresh.
                        lista.setSelection(0);
                    }
                    // An empty reply hides the list and shows the placeholder. When logged in,
                    // that placeholder keeps its layout text, because the login message is set
                    // only in the logged-out branch.
                    if (listaVisitatori.size() == 0) {
                        visitViewPlaceholder.setVisibility(View.VISIBLE);
                        lista.setVisibility(View.GONE);
                    } else {
                        lista.setVisibility(View.VISIBLE);
                        visitViewPlaceholder.setVisibility(View.GONE);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Snackbar.make(parentView, R.string.errore_caricamento, Snackbar.LENGTH_LONG).show();
                }
                // Runs after both the success path and the catch, so the progress bar never stays
                // up after a reply.
                progressBar.setVisibility(View.GONE);


            }
        };

        // A network or server error hides the progress bar and reports the error, but shows the
        // user no message and leaves the list unchanged.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));

            }
        };

        // Covers a request that fails to start. Debug builds print the stack trace, other builds
        // send it to Crashlytics, and the user sees a connection-error Snackbar.
        try {
            CommonFunctions.getRequest("visitors.php", responseListener, errorListener, map, true, getActivity());
        } catch (Exception e) {
            if(PLog.isDebuggable()){
                e.printStackTrace();
            }
            else{
                Crashlytics.getInstance().core.logException(e);
            }
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();

        }
    }

    /**
     * Returning to this fragment only re-marks the current screen; the visitor list is not fetched
     * again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_TI_HA_VISITATO);
    }

    /**
     * parentType is ignored: the fragment is created without arguments.
     */
    public static Fragment newInstance(int parentType) {
        return new ChiTiHaVisitatoFragment();
    }


}
