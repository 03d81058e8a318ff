/*
 * Fetches the health care page for a named city as raw text and passes it to a string callback.
 * The constructor reads the server address once from private preferences. Each getHealthCareInfo
 * call then builds its own client and Retrofit service for that city and queues the request
 * asynchronously. Every failure reaches the callback as null.
 */
package com.obvevia.militarygps.health_care.request;

import android.content.Context;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.health_care.HealthCarePrepareActivity;
import com.obvevia.militarygps.health_care.interfaces.HealthCareMethods;
import com.obvevia.militarygps.health_care.interfaces.IStringCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RequestHealthCareInfo {
    /** Preferences holding the health care services' addresses; each defaults to the service itself. */
    public static final String PREFS_NAME = "HealthCare";
    public static final String INFO_SERVER_KEY = "healthCareInfoServer";

    private HealthCarePrepareActivity context;
    private String baseUrl = "https://www.numbeo.com/health-care/in/";

    public RequestHealthCareInfo(HealthCarePrepareActivity context) {
        try{
            this.context = context;
            // A stored value replaces the default; if this throws, for example on a null context,
            // the error is recorded and the default address is kept.
            baseUrl = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(INFO_SERVER_KEY, baseUrl);
        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void getHealthCareInfo(String cityName,IStringCallback iStringCallback){
        try{

            // Retrofit rejects a base URL without a trailing slash, hence the added one; with
            // cityName "Paris" the request goes to the stored address followed by "Paris/".
            String cityUrl = baseUrl + cityName+"/";

            OkHttpClient clientSetup = new OkHttpClient().newBuilder().connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES).build();
            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(cityUrl).client(clientSetup).build();
            HealthCareMethods retrofitService = retrofit.create(HealthCareMethods.class);

            Call<String> repos = retrofitService.getHealthCareInfo();

            repos.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // body() is null for a non-2xx status, so callers cannot tell it apart from a
                    // network failure.
                    iStringCallback.execute(response.body());
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    iStringCallback.execute(null);
                }
            });

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
            // Setup errors, such as a city name that yields an invalid URL, are reported like
            // request failures, as null.
            iStringCallback.execute(null);
        }
    }

}
