/*
 * Loads the profile, performs logout and pages through search history via APIClient. Each request
 * runs on the io scheduler and delivers results to the given IOtherView on the Android main
 * thread. Every subscription is kept in compositeDisposable from BasePresenter. History paging is
 * offset-based: the number of items received so far is the offset of the next request.
 */
package ru.pelvonor.findclone.presentation.other

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

/**Презентер для профиля**/
class OtherPresenter(val view: IOtherView): BasePresenter(), IOtherPresenter {

    override fun loadUserInfo() {
        view.showProgress()
        compositeDisposable.add(
                APIClient.instance.apiInterface.getProfile()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { profile ->
                                    MyApplication.instance.profile = profile
                                    // The profile is cached in MyApplication.instance before it is
                                    // shown. On failure the view gets the parsed error, and
                                    // hideProgress still reveals the account block.
                                    view.showProfile(profile)
                                    view.hideProgress()
                                },
                                { err ->
                                    view.showError(ErrorHandler.parseError(view, err))
                                    view.hideProgress()
                                }
                        )
        )
    }

    override fun logout() {
        view.showProgress()
        compositeDisposable.addAll(
                APIClient.instance.apiInterface.logout()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    view.hideProgress()
                                    // The spinner is hidden before successLogout clears the
                                    // session and leaves this screen.
                                    view.successLogout()
                                },
                                { err ->
                                    view.showError(ErrorHandler.parseError(view, err))
                                    view.hideProgress()
                                }
                        )
        )
    }

    /**
     * A page shorter than this size marks the end of the history.
     */
    private val PAGE_SIZE = 8

    /**
     * Every page received so far; only its size is read, as the offset for the next request.
     */
    private var history: List<History> = mutableListOf()

    override fun loadHistory() {
        view.setInLoading(true)
        compositeDisposable.add(
                APIClient.instance.apiInterface.getHistory(history.size, PAGE_SIZE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { list ->
                                    if (list.size < PAGE_SIZE) {
                                        // For example, after two full pages the offset is 16. A
                                        // reply of 5 items sets this flag before the loading flag
                                        // is cleared, so the view's pager never sees both flags
                                        // clear after the last page.
                                        view.setLoadedAll(true)
                                    }
                                    history += list
                                    view.setInLoading(false)
                                    view.showHistory(list)
                                },
                                { err ->
                                    view.setInLoading(false)
                                    // The loading flag was cleared just above and history did not
                                    // grow, so the next scroll to the bottom retries the same
                                    // offset.
                                    view.showError(ErrorHandler.parseError(view, err))
                                }
                        )
        )
    }
}
