/*
 * Shows the session's events as clustered pins on an extended Google map, and turns a tap on a pin
 * into either opening the event's card in SchedaEventoMappaFragment or, for a stack of pins on one
 * spot, finishing the activity with a result. newInstance fills the fields and the paint, and
 * onCreateView then calls initMap. Once the map is ready, initMap asks for location, sets the
 * listeners and the cluster icon builder, builds the shared pin icon arrays and calls
 * ripopolaMappa, which adds one marker per event. clickMarker reads those arrays, the mappaMarker
 * map and the static selectedMarker, so it only works after ripopolaMappa has run. Most map work
 * goes through getExtendedMapAsync, so it happens once the map is ready rather than at the moment
 * of the call.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.SchedaEventoMappaFragment;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PineventMapFragment extends SupportMapFragment {
    public boolean isInit = false;
    /**
     * Maps an event id to the marker ripopolaMappa added for it. getMarkerFromEvent and
     * getEventFromMarker both look up through it, and each repopulation replaces the entries by
     * id.
     */
    HashMap<Integer, Marker> mappaMarker = new HashMap<>();
    /**
     * Holds the last instance made by newInstance, which getInstance returns; every newInstance
     * call replaces it together with the static context.
     */
    static PineventMapFragment pf;
    /**
     * Static, so every instance shares it and newInstance overwrites it; logging, Toasts,
     * permission calls, setResult and finish all go through it.
     */
    public static AppCompatActivity context;
    SchedaEventoMappaFragment parentFragment;
    Event event;
    View rootView;

    private Bitmap baseBitmap;
    /**
     * Holds cluster icons keyed by how many markers the cluster holds, up to 128 different counts,
     * so a count that has been drawn once is reused rather than drawn again.
     */
    private LruCache<Integer, BitmapDescriptor> cache = new LruCache<>(128);
    /**
     * One options object is reused for every cluster; getClusterOptions swaps its icon on each
     * call, and the anchor puts the icon's centre on the cluster position.
     */
    private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    /**
     * Marker currently showing the selected pin; clickMarker gives it back its type pin before
     * moving the selection, and because it is static it outlives a single instance.
     */
    public static Marker selectedMarker;

    static BitmapDescriptor pin0;
    static BitmapDescriptor pin1;
    /**
     * Indexed by Event.type with eight entries (0 to 7) and filled in initMap before ripopolaMappa
     * runs; callers fall back to entry 0 when the type is outside that range.
     */
    static BitmapDescriptor[] pinType;
    static BitmapDescriptor[] pinTypeFeatured;

    /**
     * Must be used to create the fragment, because onCreateView sets up the map only when
     * parentFragment was set here. The paint draws white, bold, centred text, sized from
     * font_size_small, onto copies of the cluster0 bitmap.
     */
    public static PineventMapFragment newInstance(AppCompatActivity activity, SchedaEventoMappaFragment parentFragment, Event event, View rootView) {
        pf = new PineventMapFragment();
        pf.parentFragment = parentFragment;
        context = activity;
        pf.event = event;
        PLog.d(context, "EVENTO nella mappa: " + event);

        pf.baseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cluster0);
        pf.paint.setColor(Color.rgb(255, 255, 255));
        pf.paint.setTextAlign(Paint.Align.CENTER);
        pf.paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        pf.paint.setTextSize(context.getResources().getDimension(R.dimen.font_size_small));
        pf.rootView = rootView;

        return pf;
    }


    /**
     * Returns null until newInstance has been called once.
     */
    public static PineventMapFragment getInstance() {
        return pf;
    }

    /**
     * viene chiamata quando crea la view DEL FRAGMENT!
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);


        View rootTemp = inflater.inflate(R.layout.list_events, container, false);

        // A copy the system re-created (after a rotation) lacks what newInstance sets, such as
        // parentFragment and baseBitmap, and SchedaEventoMappaFragment replaces it at once with a
        // new one: only a copy made by newInstance sets up the map.
        if (parentFragment == null) {
            return root;
        }

        try {
            // Any exception from the set-up is sent to Crashlytics in release builds, and printed
            // when debuggable or when there is no activity, so the fragment still returns its
            // view.
            initMap();
        } catch (Exception e) {
            if (getActivity() != null && !PLog.isDebuggable(getActivity())) {
                Crashlytics.logException(e);
            } else {
                e.printStackTrace();
            }
        }

        return root;


    }

    /**
     * All set-up runs inside the map-ready callback. ripopolaMappa comes last because it reads the
     * pinType and pinTypeFeatured arrays filled just before it.
     */
    private void initMap() {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Request code 4 is the same one requestForLocalizationPermission passes when it
                // asks the system directly.
                checkForLocalizationPermissionAndDoRequest(4, PineventMapFragment.this.getString(R.string.permission_localization_rationale), googleMap);

                // changePosition starts true and is cleared here, so only the first ready callback
                // of this instance jumps to MainActivity.latLng at zoom 12.
                if (MainActivity.latLng != null && changePosition) {
                    changePosition = false;
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MainActivity.latLng, 12));

                }

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Given an event, the camera jumps to it at zoom 12 and its marker is
                        // selected, using the marker ripopolaMappa added earlier in the same ready
                        // callback. The second clickMarker on the same marker first restores its
                        // type pin and then sets the selected pin again. Without an event, the
                        // view shows Italy and the stored MainActivity.latLng is dropped.
                        if (event != null) {
                            changeCameraStatic(new LatLng(event.latitude, event.longitude), 12);
                            clickMarker(getMarkerFromEvent(event.id));
                            changeCamera(new LatLng(event.latitude, event.longitude));
                            clickMarker(getMarkerFromEvent(event.id));
                        } else {
                            gotoItaly();
                            MainActivity.latLng = null;
                        }

                    }
                });

                UiSettings settings = googleMap.getUiSettings();
                settings.setZoomControlsEnabled(true);
                settings.setRotateGesturesEnabled(false);
                settings.setTiltGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(true);

                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        int tipoDiRicerca = Utils.lastSearchType;
                    }
                });


                // click su marker
                if (event == null)
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            PLog.d(getActivity(), "onMarkerClick");
                            clickMarker(marker);
                            // Returning true tells the map the tap was handled, so its own default
                            // reaction to a marker tap is skipped. This listener is only set when
                            // no single event was passed in.
                            return true;
                        }
                    });
                // The cluster size works out to 64 × 1.5 × 1.0 = 96. Each cluster icon is the
                // cluster0 bitmap with the marker count drawn in its centre, and icons are cached
                // by count.
                googleMap.setClustering(new ClusteringSettings().clusterOptionsProvider(new ClusterOptionsProvider() {
                    @Override
                    public ClusterOptions getClusterOptions(List<Marker> markers) {
                        int markersCount = markers.size();
                        BitmapDescriptor descriptor = cache.get(markersCount);
                        if (descriptor != null) {
                            return clusterOptions.icon(descriptor);
                        }
                        // Canvas needs a mutable bitmap, so a fresh ARGB_8888 copy is drawn on
                        // each time and baseBitmap itself stays blank for the next count.
                        Bitmap base = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        String text = String.valueOf(markersCount);
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        float x = base.getWidth() / 2.0f;
                        // Centres the text vertically: bounds.top is negative above the baseline.
                        // With a 60 px tall bitmap and text bounds from top -20 to bottom 0, y =
                        // (60 - 20) / 2 + 20 = 40, so the glyphs span 20 to 40.
                        float y = (base.getHeight() - bounds.height()) / 2.0f - bounds.top;
                        Canvas canvas = new Canvas(base);
                        canvas.drawText(text, x, y, paint);
                        descriptor = BitmapDescriptorFactory.fromBitmap(base);
                        cache.put(markersCount, descriptor);
                        return clusterOptions.icon(descriptor);
                    }
                }).clusterSize(64 * 1.5 * 1.0));


                // These icons are static and shared by all instances. Type 3 maps to the
                // formazione pins and every other index to the convegno pins, in both the plain
                // and featured arrays.
                pin0 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
                pin1 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
                pinType = new BitmapDescriptor[8];
                pinType[0] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[1] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[2] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[3] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_formazione);
                pinType[4] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[5] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[6] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[7] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);

                pinTypeFeatured = new BitmapDescriptor[8];
                pinTypeFeatured[0] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[1] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[2] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[3] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_formazione_featured);
                pinTypeFeatured[4] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[5] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[6] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[7] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);


                // isInit becomes true only here, after the icon arrays are filled and just before
                // the markers are added.
                isInit = true;

                ripopolaMappa();

            }
        });
    }


    boolean changePosition = true;

    /**
     * Animates over 300 ms to the position and keeps the current zoom.
     */
    public void changeCamera(final LatLng position) {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(googleMap.getCameraPosition().zoom).build()), 300, null);
            }
        });
    }

    /**
     * Jumps without animation and sets both the target and the zoom.
     */
    public void changeCameraStatic(final LatLng position, final float zoom) {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(zoom).build()));
            }
        });
    }


    /**
     * Clears the map and adds one marker per event in the session's listaEventi, choosing the icon
     * by type and featured flag.
     */
    public void ripopolaMappa() {
        PLog.d(context, "ripopolaMappa");
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // clear removes every marker from the map, but mappaMarker is not emptied; each
                // put below replaces the entry for that event id.
                googleMap.clear();
                try {
                    ArrayList<Event> eventi = PineventApplication.getInstance().getSession().listaEventi;
                    for (int i = 0; i < eventi.size(); i++) {
                        Event e = eventi.get(i);
                        if (e != null) {
                            PLog.d(context, "ripopolaMappa: " + e.latitude + ", " + e.longitude);
                        }
                        PLog.d(context, "getMarkerFromEvent");
                        if (e != null) {
                            PLog.d(context, "ripopolaMappa: " + e.latitude + ", " + e.longitude);
                        }

                        BitmapDescriptor descriptor;
                        try {
                            PLog.d(context, "tipo di pin: " + e.type + ", n di pin disponibili: " + pinType.length);
                            // For example, a non-featured event of type 3 gets pinType[3]. An
                            // event of type 9 throws ArrayIndexOutOfBoundsException, and the catch
                            // gives it pinType[0].
                            if (e.featured) descriptor = pinTypeFeatured[e.type];
                            else descriptor = pinType[e.type];
                        } catch (Exception exc) {

                            if (PLog.isDebuggable(context)) exc.printStackTrace();
                            if (e.featured) descriptor = pinTypeFeatured[0];
                            else descriptor = pinType[0];
                        }

                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(e.latitude, e.longitude))
                                .icon(descriptor));
                        mappaMarker.put(e.id, marker);

                        // se latitudine == 0 && longitudine == 0, non devo far vedere il marker
                        if (e.latitude == 0 && e.longitude == 0) {
                            marker.setVisible(false);
                        }
                    }
                } catch (Exception e) {
                    // Any exception escaping the loop stops it and shows the errore_caricamento
                    // Toast; markers added before the failure stay on the map.
                    if (PLog.isDebuggable(context)) e.printStackTrace();
                    Toast.makeText(context, getString(R.string.errore_caricamento), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Mostra una vista dell'italia
     */
    public void gotoItaly() {
        try {
            getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CommonFunctions.analyticsSendEvent("Mappa", "Mostra tutta Italia", null, context );
                    // Animates to the box from 34.6 N, 5.67 E to 47.28 N, 19.2 E, with 80 px of
                    // padding around it.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(34.6, 5.67), new LatLng(47.28, 19.2)), 80));

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static hand-off of the tapped cluster when clickMarker finishes the activity, since the
     * result intent carries only a boolean flag.
     */
    static Marker markerClickedParameter;

    /**
     * Moves the selection to the tapped marker. A cluster zooms in, or ends the activity if all
     * its markers share one spot; a single pin opens its event, asking for the access code first
     * when the event is reserved.
     */
    public void clickMarker(Marker markerClicked) {
        // The previous selection gets its type pin back, or pin0 if no event matches it; clusters
        // are skipped because their icon comes from the cluster provider.
        if (selectedMarker != null && !selectedMarker.isCluster()) {
            Event e = getEventFromMarker(selectedMarker);


            if (e == null) selectedMarker.setIcon(pin0);
            else {
                try {

                    if (e.featured) selectedMarker.setIcon(pinTypeFeatured[e.type]);
                    else selectedMarker.setIcon(pinType[e.type]);

                } catch (Exception ex) {

                    if (e.featured) selectedMarker.setIcon(pinTypeFeatured[0]);
                    else selectedMarker.setIcon(pinType[0]);
                }
            }

        }
        selectedMarker = markerClicked;
        PLog.d(context, "clickMarker, isCluster " + selectedMarker.isCluster());


        ArrayList<Event> eventi = PineventApplication.getInstance().getSession().listaEventi;
        // Sets every event's marker visible, including those ripopolaMappa hid at (0, 0).
        for (Event e: eventi) {
            Marker m = getMarkerFromEvent(e.id);
            if (m != null) m.setVisible(true);
        }

        if (markerClicked.isCluster()) {

            List<Marker> markers = markerClicked.getMarkers();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng firstLL = markers.get(0).getPosition();

            // Stays true only if every marker's latitude and longitude exactly equal the first
            // marker's.
            boolean isTheSame = true;

            for (Marker m: markers ) {
                builder = builder.include(m.getPosition());
                double lat = firstLL.latitude;
                double lon = firstLL.longitude;
                double lat1 = m.getPosition().latitude;
                double lon1 = m.getPosition().longitude;

                if ((lat != lat1) || (lon != lon1)) {
                    isTheSame = false;
                }
            }
            // When every marker sits on exactly the same spot, zooming cannot separate them.
            // Instead, the activity finishes with RESULT_OK and a markerClicked flag, and the
            // cluster is left in markerClickedParameter.
            if (isTheSame)  {
                PLog.d(context, "clickMarker, isTheSame " + isTheSame);
                Intent intent = new Intent();
                markerClickedParameter = markerClicked;
                intent.putExtra("markerClicked", true);

                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            }
            else {


                LatLngBounds bounds = builder.build();


                // Turns the markers' bounds into a square around their centre. For markers at
                // (45.0, 9.0) and (45.2, 9.6), the centre is (45.1, 9.3) and the half-spans are
                // 0.1 and 0.3. The larger, 0.3, gives a square from (44.8, 9.0) to (45.4, 9.6).
                LatLngBounds.Builder builder2 = new LatLngBounds.Builder();
                LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude)/2, (bounds.northeast.longitude + bounds.southwest.longitude)/2 );
                double latDistance = Math.max(Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / 2, Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / 2);
                double lonDistance = latDistance;
                builder2.include(new LatLng(center.latitude - latDistance, center.longitude - lonDistance));
                builder2.include(new LatLng(center.latitude + latDistance, center.longitude + lonDistance));

                bounds = builder2.build();
                // Diagonal of the square in degrees; for the square above it is about 0.85. When
                // it is below 0.0007 the camera is not moved.
                double sqrt = Math.sqrt(Math.pow(bounds.northeast.latitude - bounds.southwest.latitude, 2) + Math.pow(bounds.northeast.longitude - bounds.southwest.longitude, 2));
                if (sqrt < 0.0007) {

                } else {

                    // The 90 dp padding is converted to pixels, the unit newLatLngBounds expects.
                    final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(context, 90));

                    getExtendedMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.animateCamera(update, 300, null);
                        }
                    });
                }

            }

        } else {



            // Single pin: the tapped marker shows the selected pin before its event is looked up.
            pin1 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
            selectedMarker.setIcon(pin1);
            if (selectedMarker != null) {
                final Event e = getEventFromMarker(selectedMarker);

                // A reserved event opens at once if the code saved for its id matches
                // getAccessCode ignoring case; otherwise a popup asks for the code.
                if (e.isReserved()  ) {

                    String savedCode = PreferencesManager.getSharedPreferenceEventCode(e.id, context);

                    if (savedCode != null && savedCode.equalsIgnoreCase(e.getAccessCode())) {
                        parentFragment.setEventAndFillScheda(e);
                    }
                    else {

                        PopupInsertCode pi = new PopupInsertCode(context, 0, R.string.event_code_hint) {
                            @Override
                            public void onTextEntered(String result) {
                                PLog.d("code " + result);
                                // The entry is lowercased and MD5-hashed, then compared with the
                                // lowercased access code; for example, typing ABC compares the
                                // hash of abc. On a match the hash is saved, so the check at the
                                // top passes on the next tap.
                                if (result != null && e.getAccessCode() != null && Utils.md5(result.toLowerCase()).equals(e.getAccessCode().toLowerCase())) {
                                    PreferencesManager.saveSharePreferenceEventCode(Utils.md5(result.toLowerCase()), e.id, context);
                                    parentFragment.setEventAndFillScheda(e);
                                }
                                else {

                                    BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                }
                            }
                        };
                        pi.show();
                    }
                }
                else {
                    parentFragment.setEventAndFillScheda(e);
                }


            }


        }
        PLog.d(context, "markerClicked.getTitle(): " + markerClicked.getTitle());
    }

    /**
     * Scans the session list and compares each event's marker from mappaMarker with the given one;
     * returns null when none matches.
     */
    private Event getEventFromMarker(Marker marker) {
        ArrayList<Event> eventi = PineventApplication.getInstance().getSession().listaEventi;
        for (int i = 0; i < eventi.size(); i++) {
            Event e = eventi.get(i);
            if (e != null) {
                Marker m = getMarkerFromEvent(e.id);
                if (m.equals(marker)) {
                    return e;
                }
            }
        }
        return null;
    }

    public Marker getMarkerFromEvent(int eventId) {
        return mappaMarker.get(eventId);
    }

    /**
     * Linear scan of the session list by event id; returns the first match, or null.
     */
    public Event getEventFromId(int id) {
        ArrayList<Event> eventi = PineventApplication.getInstance().getSession().listaEventi;
        for (int i = 0; i < eventi.size(); i++) {
            Event e = eventi.get(i);
            if (e.id == id) {
                return e;
            }
        }

        return null;
    }

    /**
     * Turns on the my-location layer when the permission check passes; otherwise it asks for the
     * permission.
     */
    public void checkForLocalizationPermissionAndDoRequest(int code, String rationale, final GoogleMap googleMap) {
        PLog.d("checkForLocalizationPermission");


        if (CommonFunctionsPermission.checkForLocalizationPermission(context, code)) {
            createLocationRequest(googleMap);


        } else {
            requestForLocalizationPermission(rationale);
        }
    }


    protected void createLocationRequest(GoogleMap googleMap) {
        // setMyLocationEnabled needs the location permission granted, so it is only reached from
        // the granted path.
        googleMap.setMyLocationEnabled(true);
    }

    public void requestForLocalizationPermission(String rationale) {
        // per vedere se bisogna mostrare un dialog in più con la motivazione della richiesta, altrimenti proseguo
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        PLog.d("shouldShowRequestPermissionRationale: " + shouldShowRequestPermissionRationale);
        if (shouldShowRequestPermissionRationale) {

            PLog.d(getString(R.string.permission_localization_rationale));
            CommonFunctionsPermission.explainPermissionLocalization(getActivity(), rationale);
        } else {
            // Request the permission.
            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 4);
        }
    }
}
