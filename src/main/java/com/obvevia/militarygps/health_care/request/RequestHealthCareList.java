/*
 * Fetches the health care list as raw text and passes it to a string callback. The address comes
 * from the same preferences file as the per-city request, under its own key. Unlike that request,
 * the Retrofit service is built once in the constructor and reused by every getHealthCareList
 * call. Each call is queued asynchronously, and its failures arrive as null.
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

public class RequestHealthCareList {
    public static final String LIST_SERVER_KEY = "healthCareListServer";

    private HealthCarePrepareActivity context;
    private String baseUrl = "https://api.healthcare.example/";
    /**
     * Field initializers run before the constructor body, so this client already exists when the
     * Retrofit instance is built below.
     */
    private OkHttpClient clientSetup = new OkHttpClient().newBuilder().connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES).build();
    private Retrofit retrofit;
    private HealthCareMethods retrofitService;

    public RequestHealthCareList(HealthCarePrepareActivity context) {
        try{
            this.context = context;
            // The stored address must end in a slash or Retrofit's builder throws; any such
            // exception leaves retrofitService null.
            baseUrl = context.getSharedPreferences(RequestHealthCareInfo.PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(LIST_SERVER_KEY, baseUrl);
            retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(baseUrl).client(clientSetup).build();
            retrofitService = retrofit.create(HealthCareMethods.class);
        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void getHealthCareList(IStringCallback iStringCallback){
        try{
            // If the constructor failed, retrofitService is null and this line throws; the catch
            // below then reports null to the callback.
            Call<String> repos = retrofitService.getHealthCareList();

            repos.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A non-2xx reply gives a null body, so the caller sees it the same way as a
                    // failed request.
                    iStringCallback.execute(response.body());
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    iStringCallback.execute(null);
                }
            });

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
            iStringCallback.execute(null);
        }
    }

}
