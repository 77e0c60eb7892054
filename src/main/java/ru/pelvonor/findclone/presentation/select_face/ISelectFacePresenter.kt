/*
 * Declares the presenter call that sends a chosen face's id onward.
 */
package ru.pelvonor.findclone.presentation.select_face

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface ISelectFacePresenter : IBasePresenter {
    fun selectFace(id: Int)
}
