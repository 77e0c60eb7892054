/*
 * Holds a payment link that Gson reads from the JSON key Payment_url.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class Payment( @SerializedName("Payment_url") val url: String )
