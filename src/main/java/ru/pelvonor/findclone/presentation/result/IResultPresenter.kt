package ru.pelvonor.findclone.presentation.result

import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.base.IBasePresenter

/**
 * startLoad() is called in the onStart method of ResultFragment
 */
interface IResultPresenter : IBasePresenter {
    /**
     * Passes only the id; no call to it appears in the fragment, which feeds results through
     * startLoad instead.
     */
    fun loadResult(id: Int)
    fun loadMoreResult()
    fun startLoad(users: List<User>, history: History?)
}
