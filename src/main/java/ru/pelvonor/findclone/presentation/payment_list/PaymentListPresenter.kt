/*
 * Fetches the orders from the API and passes them to the list view. The request runs on the io
 * scheduler and its results are delivered on the Android main thread. Progress is shown before the
 * request and hidden on both success and failure. Each subscription is added to
 * compositeDisposable from BasePresenter.
 */
package ru.pelvonor.findclone.presentation.payment_list

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

class PaymentListPresenter (
    private var view: IPaymentListView
): BasePresenter(), IPaymentListPresenter {

    override fun getPayments() {
        view.showProgress()
        // Each call adds a new subscription, so repeated calls (one per fragment start) accumulate
        // in compositeDisposable.
        compositeDisposable.add(APIClient.instance.apiInterface.getOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showPayments(it)
                    view.hideProgress()
                }, {
                    // ErrorHandler turns the throwable into what showError displays.
                    view.showError(ErrorHandler.parseError(view, it))
                    view.hideProgress()
                })
        )
    }

}
