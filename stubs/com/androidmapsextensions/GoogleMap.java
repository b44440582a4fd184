// Stand-in for Android Maps Extensions' GoogleMap: keeps the markers and the camera, clusters markers on one spot, calls the listeners; draws nothing.
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves and marker taps take effect at once and call their listeners on the caller's
 * thread. Clustering ignores the size and provider in the settings.
 */
public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private boolean clustering;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Stand-in API: a tap on a shown marker of this map; returns what its click listener returns. With clustering
     * on, shown markers on the marker's very spot are one cluster, and the tap goes to it.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.visible || markerClickListener == null) return false;
        List<Marker> spot = new ArrayList<>();
        for (Marker m : markers)
            if (m.visible && m.getPosition().latitude == marker.getPosition().latitude
                    && m.getPosition().longitude == marker.getPosition().longitude) spot.add(m);
        return markerClickListener.onMarkerClick(clustering && spot.size() > 1 ? new Marker(spot) : marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The map is loaded at once: the callback runs on the main thread next. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    /** Markers on one spot cluster (see performMarkerClick); null settings turn clustering off. */
    public void setClustering(ClusteringSettings settings) {
        clustering = settings != null;
    }

    /**
     * Ignored here, so no location layer or my-location button ever appears, unlike the library.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            // Zoom to fit the bounds and the padding in the view (256 dp wide world at zoom 0; latitudes
            // taken as evenly spaced, without Mercator).
            LatLngBounds b = update.bounds;
            float[] size = sizeDp();
            float pad = 2 * update.padding / view.getResources().getDisplayMetrics().density;
            double fit = Math.min(Math.max(1, size[0] - pad) / (b.northeast.longitude - b.southwest.longitude),
                    Math.max(1, size[1] - pad) / (b.northeast.latitude - b.southwest.latitude)) * 360 / 256;
            camera = new CameraPosition(new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2),
                    (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2))));
        }
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves at once, then finishes the callback. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public Projection getProjection() {
        float[] size = sizeDp();
        // Latitudes are spread evenly here rather than by Mercator, so far from the equator the
        // visible region differs from the real map's.
        double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom)), lat = camera.target.latitude,
                lon = camera.target.longitude, dLat = size[1] * degreesPerDp / 2, dLon = size[0] * degreesPerDp / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(lat - dLat, lon - dLon),
                new LatLng(lat + dLat, lon + dLon))));
    }

    /** The map's size in dp: its view's, or the screen's before layout. */
    private float[] sizeDp() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
        int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        return new float[]{w / dm.density, h / dm.density};
    }
}
