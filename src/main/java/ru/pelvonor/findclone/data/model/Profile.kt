/*
 * Account profile mapped by Gson: a payment type code with its title, period and quantity, plus
 * optional session key and user id.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class Profile(
    @SerializedName("Type") val paymentType: Int,
    @SerializedName("TypeName") val paymentTypeTitle: String,
    @SerializedName("Period") val period: Long,
    @SerializedName("Quantity") val quantity: Int,
    @SerializedName("session_key") val sessionKey: String?,
    @SerializedName("userid") val userId: String?
)
