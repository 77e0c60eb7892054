/*
 * Declares the callbacks a result presenter uses to drive the screen: the loading and end-of-data
 * flags, adding users to either list, and showing the request photo.
 */
package ru.pelvonor.findclone.presentation.result

import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IResultView : IBaseView {
    fun setInLoading(isLoading: Boolean)
    fun setLoadedAll(isLoadedAll: Boolean)
    fun showResult(users: List<User>)
    fun showResultAbsolute(users: List<User>)
    fun showPhotoRequest(history: History)
}
