/*
 * Declares the view callbacks for the payment list: rendering orders and opening one by id.
 */
package ru.pelvonor.findclone.presentation.payment_list

import ru.pelvonor.findclone.data.model.Order
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IPaymentListView: IBaseView {
    fun showPayments(payments: List<Order>)
    fun goToPayment(id: Int)
}
