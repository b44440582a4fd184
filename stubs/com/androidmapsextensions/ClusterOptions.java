// Stand-in for Android Maps Extensions' ClusterOptions: the stand-in map makes no clusters, so these options go unused.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Every setter ignores its argument and returns this.
 */
public class ClusterOptions {
    public ClusterOptions anchor(float u, float v) {
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
