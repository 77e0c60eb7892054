/*
 * Contract the activity uses to have a chosen image normalized and then uploaded.
 */
package ru.pelvonor.findclone.presentation

import android.content.Context

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface IMainPresenter : IBasePresenter {
    fun normalizeImage(context: Context, path: String)
    fun uploadPhoto(path: String)
}
