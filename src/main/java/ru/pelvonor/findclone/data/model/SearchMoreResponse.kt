/*
 * Extra page of search results. Gson reads the count from Total and the users from data.
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class SearchMoreResponse(
    @SerializedName("Total") val total: Int,
    val data: List<User>
)
