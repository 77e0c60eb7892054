/*
 * Hosts the list of tariffs and acts as the view for PaymentListPresenter. The presenter is
 * created in onCreateView. onViewCreated then wires the RecyclerView, the adapter, the tap
 * handling and the scroll-driven bottom bar. Every onStart asks the presenter to load orders,
 * which come back through showPayments into the adapter. A tap on an entry pushes PaymentFragment
 * for that order's id.
 */
package ru.pelvonor.findclone.presentation.payment_list

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.Order
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter
import ru.pelvonor.findclone.presentation.payment.PaymentFragment

class PaymentListFragment : BaseFragment(), IPaymentListView {

    private lateinit var adapter: PaymentAdapter

    private lateinit var presenter: IPaymentListPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment_list, container, false)
        // Created here so it already exists when onStart calls getPayments.
        presenter = PaymentListPresenter(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<TextView>(R.id.toolbar_title).text = getTitle()
        getView()!!.findViewById<RecyclerView>(R.id.payment_list).layoutManager =
                LinearLayoutManager(context)
        // Starts empty and is filled only when the presenter calls showPayments.
        adapter =
                PaymentAdapter(ArrayList())
        adapter.setOnItemClickListener(object: PaymentAdapter.OnItemClickListener {
            override fun onItemClick(v: View, pos: Int) {
                // Entries whose name is exactly "Trial" (case-sensitive) ignore taps and never
                // open a payment screen.
                if (adapter.getPayments()[pos].name != "Trial") {
                    goToPayment(adapter.getPayments()[pos].id)
                }
            }
        })

        // Nested scrolling is turned off so the list scrolls as part of the outer
        // NestedScrollView, whose listener below sees the movement.
        ViewCompat.setNestedScrollingEnabled(getView()!!.findViewById(R.id.payment_list), false)

        // The bottom app bar is shown only while scrolling up
        getView()!!.findViewById<NestedScrollView>(R.id.nested_scroll).setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                    val activity = context
                    // With any other host, the scroll listener does nothing. For example, scrollY
                    // 200 after oldScrollY 250 is an upward scroll, so the bar is shown.
                    if (activity is MainActivity) {
                        activity.setBottomAppbarVisibility(scrollY < oldScrollY)
                    }
                })

        getView()!!.findViewById<RecyclerView>(R.id.payment_list).adapter = adapter
    }

    override fun showPayments(payments: List<Order>) {
        // The list is made visible only once data has arrived.
        view!!.findViewById<RecyclerView>(R.id.payment_list).visibility = View.VISIBLE
        adapter.setPayments(payments)
    }

    override fun goToPayment(id: Int) {
        fragmentNavigation.pushFragment(PaymentFragment.newInstance(id))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from PaymentFragment reloads the orders and
        // refreshes the highlighted card. The following line assumes the host is a BaseActivity
        // and shows its back control.
        presenter.getPayments()
        (context as BaseActivity).setBackVisibility(true)
    }

    override fun onStop() {
        // Hides the back control again so that other screens of the host do not inherit it.
        super.onStop()
        (context as BaseActivity).setBackVisibility(false)
    }

    override fun getPresenter(): IBasePresenter? {
        return presenter
    }

    override fun getTitle(): String {
        return "Тарифы"
    }

}
