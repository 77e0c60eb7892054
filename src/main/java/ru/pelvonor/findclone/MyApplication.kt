/*
 * Stores the login session in the private "auth" preferences and pushes it into APIClient, so
 * later requests carry the session key and user id. setSession writes both values and configures
 * the client; loadSession restores them on a later start and reports whether they were found;
 * deleteSession removes both stored keys. The companion instance is assigned during construction,
 * before onCreate runs.
 */
package ru.pelvonor.findclone

import android.content.Context
import android.support.multidex.MultiDexApplication

import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.ApiSession
import ru.pelvonor.findclone.data.model.Profile

class MyApplication : MultiDexApplication() {

    var profile: Profile? = null

    companion object {
        const val AUTH = "auth"
        const val USER_ID_KEY = "useridString"
        const val SESSION_KEY = "session"
        lateinit var instance: MyApplication

    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Both fields must be non-null: the !! calls throw NullPointerException, but only after the
     * preferences write has already been queued.
     */
    fun setSession(apiSession: ApiSession) {
        val preferences = getSharedPreferences(AUTH, Context.MODE_PRIVATE)
        preferences.edit()
                .putString(SESSION_KEY, apiSession.sessionKey)
                .putString(USER_ID_KEY, apiSession.userId)
                .apply()
        APIClient.setSession(apiSession.sessionKey!!)
        APIClient.setUserid(apiSession.userId!!)
    }

    fun loadSession(): Boolean {
        val preferences = getSharedPreferences(AUTH, Context.MODE_PRIVATE)
        // Both keys are required, so a half-stored session counts as absent and leaves APIClient
        // unchanged.
        if (!preferences.contains(SESSION_KEY)||!preferences.contains(USER_ID_KEY))
            return false
        val sessionKey = preferences.getString(SESSION_KEY, "")
        APIClient.setSession(sessionKey!!)
        val userid = preferences.getString(USER_ID_KEY, "")
        APIClient.setUserid(userid!!)
        return true
    }

    fun deleteSession() {
        val preferences = getSharedPreferences(AUTH, Context.MODE_PRIVATE)
        preferences.edit()
                .remove(SESSION_KEY)
                .remove(USER_ID_KEY)
                .apply()

    }
}
