/*
 * Declares the Retrofit endpoints used once a session exists: orders and payment, PIN
 * registration, profile, history, photo upload, face selection and search results. Each call
 * returns a Flowable of the parsed body, except logout, which only signals completion. Overloads
 * on the same path differ only in the query parameters they send, such as start and count for
 * paging. Paths are relative, so the base URL comes from the Retrofit instance that builds this
 * interface.
 */
package ru.pelvonor.findclone.data

import io.reactivex.Completable
import io.reactivex.Flowable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import ru.pelvonor.findclone.data.model.ApiSession
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.Order
import ru.pelvonor.findclone.data.model.Payment
import ru.pelvonor.findclone.data.model.Profile
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.data.model.SearchMoreResponse

interface ApiInterface {

    @GET("order")
    fun getOrders(): Flowable<List<Order>>

    @GET("register")
    fun checkPinCode(@Query("pin") pinCode: String): Flowable<ApiSession>

    @FormUrlEncoded
    @POST("register")
    fun regPassword(@Field("pin") pinCode: String,
                    @Field("password") password: String): Flowable<Profile>

    @GET("exit")
    fun logout(): Completable

    @GET("profile")
    fun getProfile(): Flowable<Profile>

    @GET("hist")
    fun getHistory(): Flowable<List<History>>

    @GET("hist")
    fun getHistory(@Query("start") start: Int, @Query("count") count: Int): Flowable<List<History>>

    /**
     * Shares the "order" path with getOrders. Retrofit leaves out a query parameter whose value is
     * null, so phone and email are sent only when given.
     */
    @GET("order")
    fun getPayment(@Query("id") id: Int, @Query("phone") phone: String? = null,
                   @Query("email") email: String? = null
    ): Flowable<Payment>

    @GET("search")
    fun getSearch(@Query("id") id: Int): Flowable<ResultResponse>

    @GET("search")
    fun getSearch(@Query("id") id: Int, @Query("count") count: Int): Flowable<ResultResponse>

    @GET("upload3")
    fun selectFace(@Query("id") id: Int): Flowable<ResultResponse>

    /**
     * The whole photo travels as one multipart part that the caller builds.
     */
    @Multipart
    @POST("upload2")
    fun uploadPhoto(@Part filePart: MultipartBody.Part): Flowable<ResultResponse>

    @GET("searchmore")
    fun getOtherResults(@Query("start") start: Int, @Query("count") count: Int): Flowable<SearchMoreResponse>


}
