// Stand-in for Android Maps Extensions' OnMapReadyCallback.
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
