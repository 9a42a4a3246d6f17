package com.vellatra.teacher.base

import io.reactivex.Flowable
import okhttp3.MultipartBody
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

@JvmSuppressWildcards
interface HttpService {

    /**
     * Posts the map as a form. The server tells operations apart by the "action" entry.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun getDatas(@Path("path") path: String, @FieldMap map: Map<String, String?>): Flowable<String>

    @Multipart
    @POST("{path}")
    fun getFileData(@Path("path") path: String, @Part parts: List<MultipartBody.Part>): Flowable<String>
}
