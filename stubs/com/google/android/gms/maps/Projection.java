// Stand-in for Google Maps' Projection: the region the camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final VisibleRegion visibleRegion;

    /**
     * The constructor is public, which the library's Projection lacks.
     */
    public Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
