/*
 * Sends the chosen face id to the API and routes the reply back to the view. The request runs on
 * an io thread and its result arrives on the main thread. The subscription is held in the
 * compositeDisposable inherited from BasePresenter.
 */
package ru.pelvonor.findclone.presentation.select_face

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

class SelectFacePresenter(val view: ISelectFaceView) : BasePresenter(), ISelectFacePresenter {

    override fun selectFace(id: Int) {
        // Progress is shown before the request and hidden on both success and failure.
        view.showProgress()
        compositeDisposable.add(
                APIClient.instance
                        .apiInterface.selectFace(id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { response: ResultResponse ->
                                    view.hideProgress()
                                    // A response without data hides progress but neither navigates
                                    // nor shows an error, so the user stays on this screen.
                                    if (response.data != null) {
                                        view.goToResult(response)
                                    }
                                },
                                {throwable: Throwable ->
                                    view.hideProgress()
                                    // ErrorHandler turns the throwable into the message shown.
                                    view.showError(ErrorHandler.parseError(view, throwable))
                                }
                        )
        )
    }


}
