/*
 * Declares the calls made before a session exists: login posts phone and password as form fields
 * and returns the Profile, and regPhone starts registration for a phone number.
 */
package ru.pelvonor.findclone.data

import io.reactivex.Flowable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import ru.pelvonor.findclone.data.model.Profile
import ru.pelvonor.findclone.data.model.RegPhoneResponse

interface LoginApiInterface {

    @FormUrlEncoded
    @POST("login")
    fun login(@Field("phone") login: String,
              @Field("password") password: String): Flowable<Profile>

    @GET("register")
    fun regPhone(@Query("phone") phone: String): Flowable<RegPhoneResponse>

}
