/*
 * Matched person with a score, thumbnail and photos. Serializable, and its UserPhoto details are
 * Serializable too.
 */
package ru.pelvonor.findclone.data.model

import java.io.Serializable

data class User(
    val age: Int?,
    val city: String?,
    val firstname: String,
    val score: Double,
    val thumbnail: String,
    val details: List<UserPhoto>
) : Serializable
