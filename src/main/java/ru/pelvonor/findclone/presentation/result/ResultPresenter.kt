/*
 * Splits search-result users into absolute matches (score at or above 0.7) and the rest, and hands
 * each group to the view separately. startLoad chooses between fetching the first page by history
 * id and fetching the next page, while loadResult and loadMoreResult do the requests. Both
 * requests run on the io scheduler, deliver on the main thread, switch the view's loading flag on
 * before the request and off after it, and send errors to the view through ErrorHandler.
 * Subscriptions go into compositeDisposable from BasePresenter. The two held lists are shared
 * state, and their combined size is the paging offset.
 */
package ru.pelvonor.findclone.presentation.result

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.data.model.SearchMoreResponse
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

class ResultPresenter(val view: IResultView) : BasePresenter(), IResultPresenter {

    // Users scored at or above 0.7 are shown as absolute matches
    private var usersAbs: List<User> = ArrayList()
    /**
     * Users scored below 0.7; together with usersAbs, its size is the offset for the next page.
     */
    private var users: List<User> = ArrayList()

    /**
     * Page size for both requests; a page shorter than this marks the end of results.
     */
    private val PAGE_SIZE = 8

    override fun startLoad(users: List<User>, history: History?) {
        // Only a fresh screen with a history entry loads the first page by id; any users passed in
        // or already held mean the next page is fetched instead. Users passed to a fresh screen are
        // held and shown first, so the next page starts after them.
        if (users.isEmpty() && this.users.isEmpty() && usersAbs.isEmpty() && history != null) {
            loadResult(history.id)
        } else {
            // Passed users are only taken if nothing is held yet. For example, 10 passed users
            // with 3 scored at or above 0.7 give 3 absolute and 7 other users, so the next page
            // starts at offset 10.
            if (this.users.isEmpty() && usersAbs.isEmpty() && users.isNotEmpty()) {
                usersAbs = users.filter { it.score >= 0.7 }
                this.users = users.filter { it.score < 0.7 }
                view.showResult(this.users)
                view.showResultAbsolute(usersAbs)
            }
            loadMoreResult()
        }
    }

    override fun loadResult(id: Int) {
        view.setInLoading(true)
        // The first page replaces both held lists rather than appending to them.
        compositeDisposable.add(APIClient.instance.apiInterface.getSearch(id, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: ResultResponse ->
                            response.data?.let {
                                usersAbs = it.filter { it.score >= 0.7 }
                                users = it.filter { it.score < 0.7 }
                                view.showResult(users)
                                view.showResultAbsolute(usersAbs)
                            }
                            view.setInLoading(false)
                        },
                        { e: Throwable ->
                            view.setInLoading(false)
                            this.view.showError(ErrorHandler.parseError(view, e))
                        }))
    }

    override fun loadMoreResult() {
        view.setInLoading(true)
        compositeDisposable.add(APIClient.instance.apiInterface
                .getOtherResults(users.size + usersAbs.size, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: SearchMoreResponse ->
                            val data: List<User> = response.data
                            // A short page, such as 5 of 8, is the last one. An exactly full last
                            // page leaves the flag unset, so one more request comes back empty.
                            if (data.size < PAGE_SIZE) {
                                view.setLoadedAll(true)
                            }
                            usersAbs = usersAbs + data.filter { it.score >= 0.7 }
                            users = users + data.filter { it.score < 0.7 }
                            // Unlike loadResult, only the new page's users reach the view, while
                            // the held lists keep every page.
                            view.showResult(data.filter { it.score < 0.7 })
                            view.showResultAbsolute(data.filter { it.score >= 0.7 })
                            view.setInLoading(false)
                        },
                        { e: Throwable ->
                            view.setInLoading(false)
                            this.view.showError(ErrorHandler.parseError(view, e))
                        }))
    }
}
