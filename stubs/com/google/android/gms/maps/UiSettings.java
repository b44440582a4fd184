// Stand-in for Google Maps' UiSettings: the stand-in map draws no controls and takes no gestures, so there is nothing to set.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * These setters change nothing, unlike the library's.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
