/*
 * Declares the single presenter action for the payment list: fetching the payments.
 */
package ru.pelvonor.findclone.presentation.payment_list

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface IPaymentListPresenter: IBasePresenter {
    fun getPayments()
}
