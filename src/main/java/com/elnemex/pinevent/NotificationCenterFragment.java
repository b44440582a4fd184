/*
 * Shows the user's notifications in a paged RecyclerView with pull-to-refresh. onCreateView reads
 * parentType and, when hosted by MainActivity, takes over that activity's toolbar title and badge.
 * It then wires the list and fetches the first page, but only for a logged-in user.
 * getNotifications asks for 10 rows starting at indexLast and stores them in the session's
 * listaNotifiche: a reply for offset 0 replaces the list and any other reply appends to it.
 * Pull-to-refresh resets indexLast to 0; reaching the end of the list sets it to the item count
 * and loads the next page.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.NotificationListAdapter;
import com.elnemex.models.PinEventNotification;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCenterFragment extends Fragment  {

    TextView contViewPlaceholder;
    /**
     * Stays null unless the host is MainActivity; then it is that activity's badge view, updated
     * after each reply.
     */
    TextView notificheBadgeTextview=null;
    SwipeRefreshLayout swipeRefreshLayout;
    RelativeLayout progressBar;
    LinearLayout parentView;

    RecyclerView listaNotifiche;


    /**
     * -1 until onCreateView reads the "parentType" argument.
     */
    int parentType =-1;

    /**
     * Offset of the next page to request. It also stops the scroll listener from asking for the
     * same page again while the list stays at the same length.
     */
    public int indexLast=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.notification_center_fragment, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);
        contViewPlaceholder =(TextView)rootView.findViewById(R.id.contViewPlaceholder);
        listaNotifiche = (RecyclerView)rootView.findViewById(R.id.listView);

        swipeRefreshLayout =(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar =(RelativeLayout)rootView.findViewById(R.id.progress_bar);
        parentView =(LinearLayout)rootView.findViewById(R.id.contContainerView);

        // getArguments() must be non-null, so this fragment has to be created through newInstance.
        parentType = getArguments().getInt("parentType");

        PLog.d("parentType: "+getArguments().getInt("parentType"));

        // Only for MAIN_ACTIVITY is the host cast and its toolbar changed. Any failure, such as a
        // host of another class, is caught and reported, and the badge view stays null.
        if (parentType == Constants.tipoActivity.MAIN_ACTIVITY)
        {
            try {
                MainActivity activity = (MainActivity) getActivity();
                activity.toolbar.setVisibility(View.VISIBLE);
                activity.title.setText(getString(R.string.notifiche));
                activity.notificheBadgeTextview.setVisibility(View.GONE);
                notificheBadgeTextview = activity.notificheBadgeTextview;
            }
            catch (Exception ex)
            {
                PLog.sendException(ex);
            }
        }

        initListaNotificationCommonFunction(notificheBadgeTextview);

        // Opening the screen resets the session's notification badge count to 0.
        PineventApplication.getInstance().getSession().setTextBadgeNotification(0);

        // A logged-out user gets no request and sees the placeholder with the login message
        // instead of the list.
        if (PineventApplication.getInstance().getSession().isLogged())
        {
            getNotifications(notificheBadgeTextview);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            contViewPlaceholder.setVisibility(View.GONE);
        }
        else
        {
            contViewPlaceholder.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            contViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
        }
        return rootView;
    }

    /**
     * Stores tipoActivity under "parentType", the key onCreateView reads.
     */
    public static NotificationCenterFragment newInstance(int tipoActivity) {
        NotificationCenterFragment f = new NotificationCenterFragment();

        Bundle args = new Bundle();
        args.putInt("parentType", tipoActivity);
        f.setArguments(args);

        return f;
    }

    public void initListaNotificationCommonFunction(final TextView notificheBadgeTextview)
    {
        // The adapter starts with null and the list is redrawn through notifyDataSetChanged once a
        // reply has filled listaNotifiche.
        NotificationListAdapter adapter = new NotificationListAdapter(getActivity(), null);
        listaNotifiche.setScrollContainer(false);

        final LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());

        listaNotifiche.setLayoutManager(mLayoutManager);
        listaNotifiche.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A zero delay still runs the reload on a later pass of the main thread, outside
                // the refresh callback.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // Resetting the offset makes the reply clear the stored list, so a refresh
                        // replaces the list rather than appending to it.
                        indexLast =0;
                        getNotifications(notificheBadgeTextview);
                    }
                }, 0);

            }
        });

        listaNotifiche.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, first visible 5, visible 5, total 10 gives 5+5>=10, so the end is
                // reached. The totalItemCount>0 test keeps an empty list from triggering a load.
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                PLog.d("-- "+pastVisiblesItems+"-"+visibleItemCount+"-"+totalItemCount);

                // End of the list reached: load the next page
                if (pastVisiblesItems + visibleItemCount >= totalItemCount && totalItemCount>0) {
                    // Reads the session list at the adapter's last position, which relies on the
                    // two holding the same number of items.
                    PinEventNotification notifica=PineventApplication.getInstance().getSession().listaNotifiche.get((totalItemCount-1));
                    // With 10 items indexLast becomes 10, and further scroll events at the end do
                    // nothing until more items arrive. If the next page comes back empty, the
                    // total stays 10 and no more requests are made.
                    if (notifica!=null &&  indexLast !=totalItemCount)
                    {
                        indexLast =totalItemCount;
                        PLog.d("onScroll "+pastVisiblesItems+"-"+visibleItemCount+"-"+totalItemCount);
                        PLog.d("Load more..."+notifica.message);
                        getNotifications(notificheBadgeTextview);
                    }
                }
            }
        });
    }

    public void getNotifications(final TextView notificheBadgeTextview) {

        if (progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);

        // Request parameters identify the user, device and session token, followed by the paging
        // pair.
        HashMap mapHeader =new HashMap();
        mapHeader.put("uid", PineventApplication.getInstance().getSession().getId());
        mapHeader.put("udid", PineventApplication.getInstance().getDeviceId_2());
        mapHeader.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));

        // Page size, sent as a string.
        mapHeader.put("limit", "10");
        // For example, after two full pages indexLast is 20, so the third request asks for rows 20
        // to 29. The answer is placed by this offset, whatever indexLast is when it comes.
        final int offset = indexLast;
        mapHeader.put("offset", ""+offset);

        Response.Listener<String> listener=new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("Notification Response: "+response);

                // Resets the session's badge count, then copies the stored value to the host's
                // badge view, showing it only when the value is above 0.
                PineventApplication.getInstance().getSession().setTextBadgeNotification(0);
                if (notificheBadgeTextview!=null) {
                    if (PineventApplication.getInstance().getSession().getTextBadgeNotification()>0) {
                        notificheBadgeTextview.setVisibility(View.VISIBLE);
                        notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                    }
                    else
                    {
                        notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                        notificheBadgeTextview.setVisibility(View.GONE);
                    }
                }

                try {
                    // The body must be a JSON array. A parse error or a missing field lands in the
                    // catch below, and items added before the failure stay in the list.
                    JSONArray arrayNotifice=new JSONArray(response);

                    // Only a reply for offset 0 clears the list, so a refresh replaces the
                    // contents while later pages append to them.
                    if (offset==0)
                        PineventApplication.getInstance().getSession().listaNotifiche.clear();

                    for (int i=0;i<arrayNotifice.length();i++) {
                        JSONObject notifica=arrayNotifice.getJSONObject(i);

                        // Each object must provide id, eid, timestamp, push_type, message and
                        // read, or getLong/getString/getInt throws.
                        PinEventNotification item = new PinEventNotification(notifica.getLong("id"),
                                notifica.getLong("eid"), notifica.getString("timestamp"),
                                notifica.getInt("push_type"), notifica.getString("message"),
                                notifica.getInt("read"));

                        PLog.d("messaggio: "+notifica.getString("message"));
                        PineventApplication.getInstance().getSession().listaNotifiche.add(item);
                    }

                    if (listaNotifiche == null)
                    {
                        PLog.d("ListView null");
                    }
                    else
                        ((NotificationListAdapter)listaNotifiche.getAdapter()).notifyDataSetChanged();

                    // An empty list after the update shows the placeholder. Its text is set only
                    // in the logged-out branch, so here it keeps whatever it already shows.
                    if (PineventApplication.getInstance().getSession().listaNotifiche.size()==0 && listaNotifiche!=null && contViewPlaceholder !=null)
                    {
                        contViewPlaceholder.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                    }
                    else
                    if (listaNotifiche!=null && contViewPlaceholder !=null)
                    {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        contViewPlaceholder.setVisibility(View.GONE);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops the pull spinner and hides the overlay whether parsing succeeded or not.
                if (swipeRefreshLayout!=null) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                if (swipeRefreshLayout!=null) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
                // The stored list is left as it was, and indexLast keeps the value set by the
                // scroll listener; a pull-to-refresh starts again from offset 0.
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        // Exceptions thrown while building or queuing the request hide the overlay and show a
        // connection-error Snackbar on parentView.
        try {
            CommonFunctions.getRequest("get_notifications.php", listener, errorListener, mapHeader, true, getActivity());
        }
        catch (Exception ex)
        {
            PLog.sendException(ex);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Marks NOTIFICATION again on resume, in case another screen changed the current-screen
        // marker.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);
    }

}
