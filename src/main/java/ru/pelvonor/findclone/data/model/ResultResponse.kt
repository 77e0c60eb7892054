/*
 * Search result of matched users, face boxes and a thumbnail. Both lists may be null.
 */
package ru.pelvonor.findclone.data.model

import java.io.Serializable

data class ResultResponse(
    val data: List<User>?,
    val faceBoxes: List<FaceBox>?,
    val thumbnail: String
) : Serializable
