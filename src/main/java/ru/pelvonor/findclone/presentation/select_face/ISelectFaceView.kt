/*
 * View contract for face selection: on top of the base view methods, it takes the response to open
 * as a result.
 */
package ru.pelvonor.findclone.presentation.select_face

import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.presentation.base.IBaseView

interface ISelectFaceView : IBaseView {
    fun goToResult(resultResponse: ResultResponse)
}
