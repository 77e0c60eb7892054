/*
 * Fetches a payment on an io thread and delivers it on the main thread, with progress shown for
 * the whole request on either outcome. The subscription is added to compositeDisposable, which the
 * base presenter holds.
 */
package ru.pelvonor.findclone.presentation.payment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

class PaymentPresenter(private var view: IPaymentView) : BasePresenter(), IPaymentPresenter {

    override fun getPayment(id: Int) {
        view.showProgress()
        compositeDisposable.add(APIClient.instance.apiInterface.getPayment(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.hideProgress()
                    view.showPayment(it)
                }, {
                    view.hideProgress()
                    // ErrorHandler turns the failure into display text; for example, a 401 with no
                    // error body becomes "Ошибка авторизации.".
                    view.showError(ErrorHandler.parseError(view, it))
                })
        )
    }
}
