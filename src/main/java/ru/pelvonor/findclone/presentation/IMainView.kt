/*
 * Callbacks the presenter uses to store the photo URI and to open either the result screen or the
 * face-selection screen.
 */
package ru.pelvonor.findclone.presentation

import android.net.Uri

import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IMainView : IBaseView {
    fun goToResult(resultResponse: ResultResponse)
    fun goToFaceSelect(resultResponse: ResultResponse)
    fun setPhotoUri(uri: Uri)
}
