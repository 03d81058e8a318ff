/*
 * Shows the health care information for a city: either the city where the host's savedLocation
 * lies, or one picked from the service's list. Location-updated local broadcasts, received only
 * while the fragment is resumed, start findCity until a city is set. The geocoder runs on a worker
 * thread and posts its result back to the main-thread handler. Both the picked city and the
 * geocoded one go through loadHealthCareInfo, which sets cityName, shows the spinner and requests
 * the info, which is then rendered as HTML. cityName and locating are read and written only on the
 * main thread.
 */
package com.obvevia.militarygps.health_care.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.health_care.HealthCarePrepareActivity;

import org.json.JSONArray;

/**
 * The health care information of a city: the city of the first fix (found with the geocoder), or
 * one picked from the service's city list.
 */
public class MainFrg extends Fragment implements View.OnClickListener {
    private View rootView;
    private HealthCarePrepareActivity context;

    private TextView cityTxt;
    private TextView infoTxt;

    /** The city shown; null until the first fix has been placed in one. */
    private String cityName;
    /**
     * True while a geocoder thread runs, so broadcasts that arrive meanwhile do not start a second
     * one.
     */
    private boolean locating = false;
    /**
     * Request and geocoder results are posted here, so views are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context_, Intent intent) {
            try {
                // Geocoding starts only when no city is set yet, no lookup is running and the host
                // has a location.
                if (cityName == null && !locating && context.savedLocation != null) {
                    findCity(context.savedLocation);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context_) {
        try {
            super.onAttach(context_);
            context = (HealthCarePrepareActivity) context_;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Inflated once; later calls return the same view with its current texts.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.health_care_fragment_main, container, false);
                cityTxt = rootView.findViewById(R.id.healthCareCityTxt);
                infoTxt = rootView.findViewById(R.id.healthCareInfoTxt);
                rootView.findViewById(R.id.healthCareCityBtn).setOnClickListener(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Registered in onResume and unregistered in onPause, so broadcasts arrive only while
            // the fragment is resumed.
            LocalBroadcastManager.getInstance(context).registerReceiver(locationUpdatedReceiver, new IntentFilter(NVApplication.locationUpdated));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationUpdatedReceiver);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.healthCareCityBtn) {
                context.customProgressBar.show();
                // The spinner goes up before the request; the callback is posted to the main
                // thread, where showCityList hides it.
                context.requestHealthCareList.getHealthCareList(data -> handler.post(() -> showCityList(data)));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////// City //////////////////////////////////////////////

    /** The geocoder may ask the network, so it runs off the main thread. */
    private void findCity(Location location) {
        // Set before the thread starts, so broadcasts that arrive in the meantime skip the lookup.
        locating = true;
        new Thread(() -> {
            String city = context.commonUtility.getCityName(location);
            handler.post(() -> {
                locating = false;
                // If a city was picked from the list in the meantime, the geocoded result is
                // dropped rather than overwriting it.
                if (cityName != null) return;
                if (city == null) {
                    // cityName stays null and locating is false again, so the next location
                    // broadcast retries the lookup.
                    infoTxt.setText(R.string.health_care_no_city);
                } else {
                    loadHealthCareInfo(city);
                }
            });
        }).start();
    }

    private void showCityList(String data) {
        try {
            context.customProgressBar.hide();
            // A null result means the list request failed.
            if (data == null) {
                infoTxt.setText(R.string.health_care_no_list);
                return;
            }
            // Expects a JSON array of strings, e.g. ["A","B"] gives names {"A","B"}; input that is
            // not such an array lands in the catch, which shows the no-list message.
            JSONArray cities = new JSONArray(data);
            String[] names = new String[cities.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = cities.getString(i);
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.health_care_pick_city)
                    .setItems(names, (dialog, which) -> loadHealthCareInfo(names[which]))
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
            infoTxt.setText(R.string.health_care_no_list);
        }
    }

    ////////////////////////////////////////////// Health care information //////////////////////////////////////////////

    private void loadHealthCareInfo(String city) {
        try {
            // Set before the request, so geocoding stops for good even if this request fails.
            cityName = city;
            cityTxt.setText(city);
            context.customProgressBar.show();
            context.requestHealthCareInfo.getHealthCareInfo(city, data -> handler.post(() -> showHealthCareInfo(data)));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showHealthCareInfo(String data) {
        try {
            context.customProgressBar.hide();
            if (data == null) {
                infoTxt.setText(R.string.health_care_no_info);
            } else {
                // Compact mode puts single line breaks between block elements instead of blank
                // lines.
                infoTxt.setText(HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
