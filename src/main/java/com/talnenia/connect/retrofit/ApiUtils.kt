package com.talnenia.connect.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {
    /** The backend, on this machine unless a test or the start points it elsewhere. */
    var BASE_URL = "http://localhost:8085/"

    // Callbacks are posted to the main thread, as Retrofit does on a device.
    fun getUserService(): UserService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(UserService::class.java)
}
