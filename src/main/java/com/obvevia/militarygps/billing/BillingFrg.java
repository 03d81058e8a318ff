package com.obvevia.militarygps.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.PrepareActivity;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.SplashActivity;
import com.obvevia.militarygps.billing.model.Enums;

/**
 * The subscription screen the splash shows when no subscription is active: subscribe starts the
 * billing flow for the annual subscription (the splash goes on once the result stores one); close
 * goes on to the home screen without it.
 */
public class BillingFrg extends Fragment {

    public BillingFrg() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billing_fragment, container, false);

        view.findViewById(R.id.billingSubscribeBtn).setOnClickListener(v -> {
            try {
                ((SplashActivity) requireActivity()).scheduleTask(Enums.AppTaskName.SubscrToPro, "annually");
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        });
        view.findViewById(R.id.billingCloseBtn).setOnClickListener(v -> {
            startActivity(new Intent(requireActivity(), PrepareActivity.class));
            requireActivity().finish();
        });
        return view;
    }
}
