package com.ralremex.tripper.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The server that answers the API and draws the map images. The system property
     * "tripec.server" points runs and tests at another one, such as the stub on this machine.
     */
    val SERVER_URL: String = System.getProperty("tripec.server") ?: "http://203.0.113.10:3193"

    val instance: TripecApi by lazy {
        Retrofit.Builder()
            .baseUrl("$SERVER_URL/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TripecApi::class.java)
    }
}
