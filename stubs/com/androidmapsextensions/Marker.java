// Stand-in for Android Maps Extensions' Marker: a pin on the stand-in map, or a cluster of the pins on one spot.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * Icon and visibility are only stored here, and nothing is ever drawn.
 */
public class Marker {
    private final LatLng position;
    private BitmapDescriptor icon;
    boolean visible = true;
    private final List<Marker> cluster;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        cluster = null;
    }

    Marker(List<Marker> cluster) {
        position = cluster.get(0).position;
        this.cluster = cluster;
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
        return cluster != null;
    }

    /** The markers this one stands for: the cluster's, or itself alone. */
    public List<Marker> getMarkers() {
        return cluster != null ? cluster : Collections.singletonList(this);
    }

    /** MarkerOptions here take no title. */
    public String getTitle() {
        return null;
    }
}
