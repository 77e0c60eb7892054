/*
 * Shows the account screen: tariff, remaining quantity, a ticking period countdown and a
 * two-column paged search history, with logout and a way into the payment list. An OtherPresenter
 * is created with each new view. It fetches data and reports back through the IOtherView callbacks
 * such as showProfile, showHistory, setInLoading and setLoadedAll. onStart requests the profile
 * and the next history page and attaches an end-of-scroll pager. onStop cancels the countdown
 * timer and detaches that pager. The isLoading and isLoadedAll flags, which the presenter sets,
 * gate the pager: one page request runs at a time, and none runs after the last page.
 */
package ru.pelvonor.findclone.presentation.other

import android.content.Intent
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.card.MaterialCardView
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.Profile
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter
import ru.pelvonor.findclone.presentation.login.LoginActivity
import ru.pelvonor.findclone.presentation.payment_list.PaymentListFragment
import ru.pelvonor.findclone.presentation.result.ResultFragment

/**Фрагмент с данным об аккаунте**/
class OtherFragment: BaseFragment(), IOtherView {

    /**
     * Built anew in onCreateView for every view, so its history offset starts at zero, matching
     * the fresh empty adapter made in onViewCreated.
     */
    private lateinit var presenter: IOtherPresenter

    private lateinit var adapter: HistoryAdapter

    /**
     * Holds the countdown started by the latest showProfile call; it is null until the first
     * profile arrives.
     */
    private var timer: Timer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_other, container, false).apply {
            presenter = OtherPresenter(this@OtherFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toolbar_title).text = getTitle()
        // The account block stays hidden until showProfile or hideProgress reveals it.
        requireView().findViewById<LinearLayout>(R.id.main_wrap).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.btn_toolbar_logout).setOnClickListener {
            // The dialog cannot be dismissed by tapping outside it, so only its buttons close it,
            // and only the "Выйти" button reaches presenter.logout.
            AlertDialog.Builder(context!!)
                    .setTitle("Выход")
                    .setMessage("Вы действительно хотите выйти?")
                    .setCancelable(false)
                    .setPositiveButton("Выйти") { _, _ -> presenter.logout() }
                    .setNegativeButton("Отмена", null)
                    .show()
        }
        requireView().findViewById<MaterialButton>(R.id.btn_payments).setOnClickListener { goToPaymentList() }
        requireView().findViewById<RecyclerView>(R.id.history_list).apply {
            layoutManager = GridLayoutManager(this@OtherFragment.context, 2)
            this@OtherFragment.adapter = HistoryAdapter(mutableListOf()).apply {
                onItemClickListener = (object : HistoryAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Remembered so that the next onStart can scroll the grid back to the item
                        // that was opened.
                        lastPosition = position
                        fragmentNavigation.pushFragment(ResultFragment.newInstance(this@OtherFragment.adapter.getHistory()[position]))
                    }
                })
            }
            adapter = this@OtherFragment.adapter
            // The list does not scroll on its own inside the outer NestedScrollView; paging is
            // driven by that outer view's scroll position.
            ViewCompat.setNestedScrollingEnabled(this, false)
        }
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).apply {
            // Scrolling up (scrollY below oldScrollY) shows the bottom app bar, while scrolling
            // down hides it. This applies only when the host is MainActivity.
            setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
                if (this@OtherFragment.context is MainActivity) {
                    (this@OtherFragment.context as MainActivity).setBottomAppbarVisibility(scrollY < oldScrollY)
                }
            }
        }
        // Clears the end-of-history flag so the fresh, empty adapter can page again from the
        // start.
        isLoadedAll = false
    }

    /**
     * The paging listener of the current start; onStop removes it from the tree observer.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    private fun nestedPaginateInit() {
        // This adds a new listener on every onStart, and onStop removes it, so one start holds one.
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).viewTreeObserver.addOnScrollChangedListener(object: ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // Ticks can arrive after the view is gone, and requireView below would then throw,
                // so this returns early.
                if (view?.findViewById<NestedScrollView>(R.id.nested_scroll) == null)
                    return

                // Fires only when the last child's bottom exactly meets the visible bottom edge.
                // For example, bottom 2400 minus (height 1600 + scrollY 800) gives 0. It also
                // requires that no request is running and that the last page has not arrived yet.
                if (requireView().findViewById<NestedScrollView>(R.id.nested_scroll).getChildAt(requireView().findViewById<NestedScrollView>(R.id.nested_scroll).childCount - 1).bottom - (requireView().findViewById<NestedScrollView>(R.id.nested_scroll).height + requireView().findViewById<NestedScrollView>(R.id.nested_scroll).scrollY) == 0 && !isLoadedAll && !isLoading) {
                    presenter.loadHistory()
                }
            }
        }.also { scrollListener = it })
    }

    /**
     * Mirrors whether the presenter has a page request in flight; it is set through setInLoading.
     */
    private var isLoading = false
    /**
     * Becomes true once a page comes back shorter than the presenter's page size.
     */
    private var isLoadedAll = false
    private var lastPosition = 0

    override fun setInLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        // The paginate_loading indicator is shown for exactly as long as the request flag is set.
        requireView().findViewById<View>(R.id.paginate_loading).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun setLoadedAll(isLoadedAll: Boolean) {
        this.isLoadedAll = isLoadedAll
    }

    override fun showHistory(history: List<History>) {
        // Appends only the newly received page. The card stays hidden while the adapter holds no
        // items, for example when the very first page is empty.
        adapter.addHistories(history)
        requireView().findViewById<MaterialCardView>(R.id.history_wrap).visibility = if (adapter.getHistory().isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Remaining period in seconds. It is decremented on the timer thread, and the formatted value
     * is written on the UI thread.
     */
    var currentTime: Long = 0

    override fun showProfile(profile: Profile) {
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.main_wrap).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.user_info).text = "Тариф \"${profile.paymentTypeTitle}\""
        requireView().findViewById<TextView>(R.id.quantity_value).text = profile.quantity.toString()
        currentTime = profile.period
        requireView().findViewById<TextView>(R.id.period_value).text = getFormatTimerString(currentTime)
        timer?.cancel()
        timer = Timer()
        // Ticks every 1000 ms starting immediately, so the displayed value drops by one second per
        // tick. A timer from an earlier showProfile call is cancelled before it is replaced, and
        // onStop cancels the latest one; a tick that lands after the view is gone changes nothing.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                currentTime--
                (context as BaseActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        view?.findViewById<TextView>(R.id.period_value)?.text = getFormatTimerString(currentTime)
                    }
                })
            }
        }, 0L, 1000L)
    }

    /**
     * Returns only the largest nonzero unit, truncated. For example, 90061 s splits into 1 day 1 h
     * 1 min 1 s and returns "1 д", and 59 returns "59 сек". Zero and negative values fall through
     * to "ИСТЕК", because every component is then zero or below; the countdown keeps decrementing
     * past zero.
     */
    fun getFormatTimerString(time: Long): String {
        val minutes = time / 60
        val second = time % 60
        val hours = minutes / 60
        val minute = minutes % 60
        val days = hours / 24
        val hour = hours % 24

        return when {
            days > 0 -> "$days д"
            hour > 0 -> "$hour ч"
            minute > 0 -> "$minute мин"
            second > 0 -> "$second сек"
            else -> "ИСТЕК"
        }
    }

    override fun successLogout() {
        // Clears the stored session before opening the login screen, then finishes the hosting
        // activity.
        MyApplication.instance.deleteSession()
        startActivity(Intent(context, LoginActivity::class.java))
        activity?.finish()
    }

    override fun goToPaymentList() {
        fragmentNavigation.pushFragment(PaymentListFragment())
    }

    override fun getTitle() = "Профиль"

    override fun getPresenter(): IBasePresenter? {
        return presenter
    }

    override fun onStart() {
        super.onStart()

        // These run on every start, so the profile and countdown refresh each time, and another
        // history page is requested at the offset the presenter has reached.
        presenter.loadUserInfo()
        presenter.loadHistory()
        nestedPaginateInit()
        // Guards against scrolling to an item the current adapter does not hold, for example after
        // the view was rebuilt with an empty list.
        if (adapter.getHistory().size > lastPosition) {
            requireView().findViewById<RecyclerView>(R.id.history_list).scrollToPosition(lastPosition)
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the ticking while the screen is not visible; the next onStart loads the profile
        // again, and showProfile starts a new timer.
        timer?.cancel()
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).viewTreeObserver.removeOnScrollChangedListener(scrollListener)
    }

    /**
     * Swaps the account block for the spinner; hideProgress does the reverse and reveals the block
     * even when no profile has been shown.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.main_wrap).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().findViewById<LinearLayout>(R.id.main_wrap).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }
}
