package com.obvevia.militarygps.health_care.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The two health care pages. Each base URL already is the whole address (the info one ends in the
 * city), so both ask for the base itself.
 */
public interface HealthCareMethods {
    @GET(".")
    Call<String> getHealthCareInfo();

    @GET(".")
    Call<String> getHealthCareList();
}
