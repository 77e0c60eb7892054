/*
 * Declares presenter actions for loading history and user info and for logging out.
 */
package ru.pelvonor.findclone.presentation.other

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface IOtherPresenter : IBasePresenter {
    fun loadHistory()
    fun loadUserInfo()
    fun logout()
}
