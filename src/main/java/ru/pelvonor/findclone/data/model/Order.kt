/*
 * The server sends capitalised field names, which @SerializedName maps to these properties; id is
 * matched unchanged.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class Order(val id: Int,
                 @SerializedName("Amount")val amount: Float,
                 @SerializedName("Period") val period: Int,
                 @SerializedName("Quantity") val quantity: Int,
                 @SerializedName("Name") val name: String)
