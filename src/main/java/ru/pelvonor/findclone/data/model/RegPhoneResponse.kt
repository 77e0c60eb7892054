/*
 * Phone registration reply read by Gson. timeout maps by its field name, the others by their
 * SerializedName keys.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

class RegPhoneResponse(
    @SerializedName("pin_size") val pinSize: Int,
    val timeout: Long,
    @SerializedName("userid") val userId: String?,
    @SerializedName("session_key") val sessionKey: String?
)
