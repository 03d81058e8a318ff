/*
 * Shows the latest fix as one marker on a Google map, and holds a pager whose current page index
 * goes with every copy and share request. Fixes arrive as UpdateLocationInfo messages on the host
 * activity's TaskInfo stream, while the map itself arrives later through getMapAsync. Either can
 * come first, so showLocation always stores the fix in lastLocation and onMapReady draws the
 * stored one. The buttons only forward to the host: satellites goes to showFragment, and copy and
 * share go to scheduleTask with the pager's current item. Each page compares that index with its
 * own and answers only when they match; GPSInfoFrg answers to 1.
 */
package com.obvevia.militarygps.gps_status_data.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.common.Enums;
import com.obvevia.militarygps.gps_status_data.map.view_pager.FragmentAdapter;
import com.obvevia.militarygps.gps_status_data.model.TaskInfo;

/**
 * Map page: the fix on a map, and below it the Coordinates and GPS Info pages, whose shown page
 * COPY and SHARE act on.
 */
public class MapFrg extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private GPSStatusDataPrepareActivity context;
    private ViewPager viewPager;
    private GoogleMap map;
    /**
     * Set after the first fix is drawn, so the camera zooms in only once and later fixes move only
     * the marker.
     */
    private boolean centred = false;
    /**
     * The latest fix, kept even while map is still null so that onMapReady can draw it.
     */
    private Location lastLocation;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any host other than GPSStatusDataPrepareActivity fails here with a ClassCastException,
        // and nothing catches it.
        this.context = (GPSStatusDataPrepareActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gps_status_data_fragment_map, container, false);
        try {
            viewPager = rootView.findViewById(R.id.mapViewPager);
            // The pages are nested in this fragment, so they belong to the child fragment manager.
            viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
            rootView.findViewById(R.id.mapSatellitesBtn).setOnClickListener(this);
            rootView.findViewById(R.id.mapCopyBtn).setOnClickListener(this);
            rootView.findViewById(R.id.mapShareBtn).setOnClickListener(this);
            // Tied to the view's lifecycle, so messages stop when the view is destroyed, and a
            // recreated view registers afresh.
            context.getTaskInfoForObserve().observe(getViewLifecycleOwner(), taskInfoObserver);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapMap)).getMapAsync(this);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Draws a fix that came in before the map was ready.
        if (lastLocation != null)
            showLocation(lastLocation);
    }

    private final Observer<TaskInfo> taskInfoObserver = taskInfo -> {
        // Every other message kind is ignored, and the instanceof check guards the untyped
        // payload.
        if (taskInfo.liveDataMsg == Enums.LiveDataMsg.UpdateLocationInfo && taskInfo.data instanceof Location)
            showLocation((Location) taskInfo.data);
    };

    /**
     * The marker follows the fix; the camera centres on the first one.
     */
    private void showLocation(Location location) {
        try {
            lastLocation = location;
            if (map == null)
                return;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Clearing first leaves exactly one marker, at the newest fix.
            map.clear();
            map.addMarker(new MarkerOptions().position(latLng));
            // Zoom level 15 is used for the first fix only.
            if (!centred)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            centred = true;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.mapSatellitesBtn:
                    context.showFragment(view);
                    break;
                case R.id.mapCopyBtn:
                    // Pager index 0 is the first page and 1 is the GPS info page; only the page
                    // that matches reacts to the message.
                    context.scheduleTask(Enums.LiveDataMsg.Copy, viewPager.getCurrentItem());
                    break;
                case R.id.mapShareBtn:
                    context.scheduleTask(Enums.LiveDataMsg.PrepareShare, viewPager.getCurrentItem());
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
