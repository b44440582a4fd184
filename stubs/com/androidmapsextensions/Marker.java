// Stand-in for Android Maps Extensions' Marker: a pin on the stand-in map, never a cluster.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Marker {
    private final LatLng position;
    private BitmapDescriptor icon;
    boolean visible = true;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCluster() {
        return false;
    }

    /** The markers this one stands for: itself alone. */
    public List<Marker> getMarkers() {
        return Collections.singletonList(this);
    }

    /** MarkerOptions here take no title. */
    public String getTitle() {
        return null;
    }
}
