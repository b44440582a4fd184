/*
 * Shows the signed-in user's favourite photos in a grid with pull-to-refresh. Each onResume calls
 * getPhotoGallery, which sends a request to gallery.php. Its response listener rebuilds the shared
 * gallery list from the JSON "gallery" array and then calls refresh. refresh rebinds a new grid
 * adapter on that list and shows either the swipe layout, when there are photos, or a placeholder
 * text, when there are none. A pull on the swipe layout calls getPhotoGallery again, so the cycle
 * repeats.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.adapters.SampleScrollListener;
import com.elnemex.models.Photo;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFavouriteFragment extends Fragment {

    LinearLayout containerLayout;
    /**
     * Filled only by the response listener and read by each adapter made in refresh. It is cleared
     * only on a status-0 response, so a failed or rejected request keeps the photos from the
     * previous load.
     */
    ArrayList<Photo> gallery=new ArrayList<Photo>();
    TextView peopleViewTextHeader, placeHolder;
    public GridView gridView;
    SearchView searchView;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_gallery_fragment, container, false);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_GALLERIA);
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.title.setText(getString(R.string.title_tab_gallery));

        searchView = (SearchView) view.findViewById(R.id.search_box);
        placeHolder = (TextView) view.findViewById(R.id.peopleViewPlaceholder);
        peopleViewTextHeader = (TextView) view.findViewById(R.id.peopleViewTextHeader);
        peopleViewTextHeader.setText(getString(R.string.personal_gallery_placeholder));

        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Hidden until refresh finds at least one photo, so the grid stays out of view while the
        // first load is running.
        swipeRefreshLayout.setVisibility(View.GONE);

        gridView = (GridView) view.findViewById(R.id.gridview);

        containerLayout = (LinearLayout) view.findViewById(R.id.container);

        // This first adapter binds the list while it is still empty; the photos appear after the
        // first response, when refresh sets a new adapter.
        gridView.setAdapter(new GalleryGridViewAdapter(getActivity(), gallery));

        gridView.setOnScrollListener(new SampleScrollListener(getActivity()));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Toast.makeText(getContext(), "click" + position, Toast.LENGTH_SHORT).show();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);



        return view;
    }

    /**
     * Refresh the list
     */
    public void refresh() {

        // Guards against responses that arrive after the fragment has been detached, since
        // getActivity() would then be null.
        if (getActivity() != null && isAdded()) {
            gridView.setAdapter(new GalleryGridViewAdapter(getActivity(), gallery));
            gridView.setOnScrollListener(new SampleScrollListener(getActivity()));
            if (gallery != null && gallery.size() > 0) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);

                // The listener is attached only once there are photos, because only then is the
                // swipe layout visible.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A delay of 0 posts the reload to the main thread's message queue instead
                        // of running it inside the refresh callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getPhotoGallery();
                            }
                        }, 0);
                    }
                });
                placeHolder.setVisibility(View.GONE);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                placeHolder.setText(getString(R.string.nessun_partecipante));
                placeHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Retrieve the user's favourite photo gallery
     */

    public void getPhotoGallery() {

        Map<String, String> data = new HashMap<String, String>();

        data.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        data.put("action", "get_favourite");
        // The token is the MD5 of the session id followed by a fixed string, sent next to the
        // plain uid.
        data.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId() + "stringafissa"));

        Thread thread = new Thread() {
            public void run() {
                try {
                    sleep(3000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d("MyDetailsResponse: " + response);
                // Hidden on every response; refresh shows it again only if the new list has
                // photos.
                swipeRefreshLayout.setVisibility(View.GONE);

                if (getActivity() != null && isAdded() && PineventApplication.getInstance() != null) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);

                        ArrayList<Object> partecipanti = new ArrayList<Object>();

                        // Only status 0 replaces the list; any other status leaves it as it was.
                        if (JSONParser.getInt(responseJSON, "status") == 0) {
                            // success
                            gallery.clear();

                            JSONArray photos = JSONParser.getArray(responseJSON, "gallery");

                            if (photos != null && photos.length() > 0) {

                                for (int j = 0; j < photos.length(); j++) {
                                    JSONObject singlePhotoJson = photos.getJSONObject(j);
                                    Photo photo = CommonFunctionsEvent.fromJsonObjectToPhoto(singlePhotoJson);

                                    gallery.add(photo);



                                }
                            }
                        }
                    } catch (Exception e) {
                        // If parsing fails partway, the photos added before the failure stay in
                        // the list and are shown by the refresh below.
                        PLog.sendException(e);
                    }
                }
                // Called even when the fragment is detached, because refresh does its own
                // attachment check.
                refresh();
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list and views are left unchanged; only the refresh
                // spinner is stopped.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        };

        try {
            CommonFunctions.getRequest("gallery.php", listener, errorListener, data, true, this.getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(this.getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a new fragment with no arguments.
     */
    public static Fragment newInstance(int position) {
        return new GalleryFavouriteFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The gallery is fetched again each time the fragment resumes, so it reflects favourites
        // changed on other screens.
        if (getActivity() != null) {
            getPhotoGallery();
        }

    }
}
