/*
 * Session key and user id under their JSON names; either may be null.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class ApiSession (
        @SerializedName("session_key") val sessionKey: String?,
        @SerializedName("userid") val userId: String?)
