/*
 * Serializable holder of one Int and four Float values read as they arrive.
 */
package ru.pelvonor.findclone.data.model

import java.io.Serializable

data class FaceBox(val i: Int, val h: Float, val w: Float, val t: Float, val l: Float): Serializable
