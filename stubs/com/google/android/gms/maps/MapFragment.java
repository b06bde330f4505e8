/*
 * Stand-in for the Google Maps Android API (play-services-maps is not served here). A renderer is
 * not rebuilt: this keeps the map state the app sets (type, camera, markers, lines, zones) and
 * draws nothing. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The map view: an empty area in place of the rendered map. getMapAsync hands the map to the
 * callback on the main thread, as the real fragment does once the map is ready.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
