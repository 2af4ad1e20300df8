package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): an androidx Fragment,
 * usable from a layout <fragment android:name="com.google.android.gms.maps.SupportMapFragment"/>,
 * showing a plain View and holding a stand-in GoogleMap, which getMapAsync hands over on the
 * main thread, as the real one does once its map is ready.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Shows an empty View, where the real fragment shows a map.
        return new View(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
