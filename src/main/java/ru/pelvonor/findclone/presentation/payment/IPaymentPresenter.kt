/*
 * Asks the server for one order's payment and hands the result to the view.
 */
package ru.pelvonor.findclone.presentation.payment

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface IPaymentPresenter : IBasePresenter {
    fun getPayment(id: Int)
}
