/*
 * Declares callbacks for showing a profile and history, going to the payment list, confirming
 * logout, and setting the loading and all-loaded flags.
 */
package ru.pelvonor.findclone.presentation.other

import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.Profile
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IOtherView : IBaseView {
    fun showProfile(profile: Profile)
    fun showHistory(history: List<History>)
    fun goToPaymentList()
    fun successLogout()
    fun setInLoading(isLoading: Boolean)
    fun setLoadedAll(isLoadedAll: Boolean)
}
