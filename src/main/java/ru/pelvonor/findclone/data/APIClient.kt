package ru.pelvonor.findclone.data

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the two server interfaces. Every ApiInterface request carries the session as the headers
 * session-key and user-id; LoginApiInterface requests go without.
 */
class APIClient private constructor() {

    val apiInterface: ApiInterface = retrofit(OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                        .header("session-key", sessionKey)
                        .header("user-id", userid)
                        .build())
            }
            .build()).create(ApiInterface::class.java)

    val loginApiInterface: LoginApiInterface = retrofit(OkHttpClient()).create(LoginApiInterface::class.java)

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    companion object {
        /**
         * The server's address, ending in "/": the system property findclone.base_url, or by default
         * the server stand-in on this machine.
         */
        val BASE_URL: String = System.getProperty("findclone.base_url") ?: "http://127.0.0.1:8080/"

        val instance: APIClient by lazy { APIClient() }

        private var sessionKey = ""
        private var userid = ""

        fun setSession(key: String) {
            sessionKey = key
        }

        fun setUserid(id: String) {
            userid = id
        }
    }
}
