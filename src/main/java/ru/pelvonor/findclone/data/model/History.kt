/*
 * One history entry with a Long date, an Int id and a thumbnail string.
 */
package ru.pelvonor.findclone.data.model

import java.io.Serializable

data class History(val date: Long, val id: Int, val thumbnail: String): Serializable
