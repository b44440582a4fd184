// Stand-in for Android Maps Extensions' SupportMapFragment: a support Fragment whose view (a plain FrameLayout) holds the stand-in GoogleMap.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) callback.onMapReady(map);
        waiting.clear();
        return view;
    }

    /** Hands over the map: at once once the view exists, else when it is made. */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        if (map != null) callback.onMapReady(map);
        else waiting.add(callback);
    }
}
