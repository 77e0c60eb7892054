/*
 * Holds the message from a JSON body whose field name is the capitalised "Error".
 */
package ru.pelvonor.findclone.data.model

import com.google.gson.annotations.SerializedName

data class Error(@SerializedName("Error") val error: String)
