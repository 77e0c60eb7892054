/*
 * Shows one order's payment page. newInstance stores the order id in the arguments, and each
 * onStart asks PaymentPresenter for that order's payment. showPayment then loads the payment's url
 * into the WebView that onViewCreated prepared. While the screen is started, the hosting
 * BaseActivity shows its back control; onStop hides it again.
 */
package ru.pelvonor.findclone.presentation.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.Payment
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter

/** Loads the payment page of one order in a WebView. */
class PaymentFragment : BaseFragment(), IPaymentView {

    companion object {
        private const val ID_KEY = "id"

        fun newInstance(id: Int): PaymentFragment {
            val fragment = PaymentFragment()
            // The id travels in the arguments, so it is kept when the system recreates the
            // fragment. onStart reads it back with !!, so a fragment built without newInstance
            // fails there.
            fragment.arguments = Bundle().apply { putInt(ID_KEY, id) }
            return fragment
        }
    }

    private lateinit var presenter: IPaymentPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        presenter = PaymentPresenter(this)
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = getTitle()
        requireView().findViewById<WebView>(R.id.webview).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps the page's own navigation inside this view instead of
            // passing it to another app.
            webViewClient = WebViewClient()
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.getPayment(arguments!!.getInt(ID_KEY))
        (context as BaseActivity).setBackVisibility(true)
    }

    override fun onStop() {
        super.onStop()
        (context as BaseActivity).setBackVisibility(false)
    }

    override fun showPayment(payment: Payment) {
        requireView().findViewById<WebView>(R.id.webview).loadUrl(payment.url)
    }

    override fun getPresenter(): IBasePresenter? = presenter

    override fun getTitle() = "Оплата"
}
