/*
 * Receives the loaded payment, whose url the payment screen opens.
 */
package ru.pelvonor.findclone.presentation.payment

import ru.pelvonor.findclone.data.model.Payment
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IPaymentView : IBaseView {
    fun showPayment(payment: Payment)
}
