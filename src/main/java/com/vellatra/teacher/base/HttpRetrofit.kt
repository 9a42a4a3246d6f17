package com.vellatra.teacher.base

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object HttpRetrofit {

    /**
     * The server address is the system property "vellatra.server", read when the first request
     * builds the Retrofit; it must end with "/".
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(System.getProperty("vellatra.server", "http://127.0.0.1:8080/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Bodies come back as plain Strings, calls as RxJava 2 types.
     */
    fun getStringRetrofit(): Retrofit = retrofit
}
