/*
 * Shows a search result screen: a header with the request photo and date, and two two-column user
 * grids inside one NestedScrollView, with the second grid's card hidden until it receives users.
 * The arguments hold either a fresh ResultResponse or a saved History. onStart hands their users
 * and history to the presenter built in onCreateView, and the presenter is given this fragment as
 * its IResultView. Scrolling the outer view to its exact bottom asks for another page unless
 * setInLoading or setLoadedAll block it. Tapping a user opens the photo viewer and records which
 * list and position, so the next onStart scrolls back there.
 */
package ru.pelvonor.findclone.presentation.result

import android.content.Intent
import android.os.Bundle
import android.support.design.card.MaterialCardView
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter
import ru.pelvonor.findclone.presentation.user_photo_viewer.UserPhotoViewerActivity
import ru.pelvonor.findclone.utils.CommonUtils

class ResultFragment : BaseFragment(), IResultView {

    companion object {
        const val OBJECT_KEY = "result"
        const val HISTORY_TAG = "history"
        /**
         * Each factory stores exactly one argument key, and onViewCreated and onStart check for
         * that key to tell a new search from a history entry.
         */
        fun newInstance(resultResponse: ResultResponse): ResultFragment {
            val args = Bundle().apply {
                putSerializable(OBJECT_KEY, resultResponse)
            }
            val fragment = ResultFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstance(history: History): ResultFragment {
            val args = Bundle().apply {
                putSerializable(HISTORY_TAG, history)
            }
            val fragment = ResultFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This is lateinit: it is assigned in onCreateView, so onStart and getPresenter must not run
     * before that.
     */
    private lateinit var presenter: IResultPresenter
    private lateinit var adapter: UserAdapter
    private lateinit var adapterAbsolute: UserAdapter
    private var isLoadedAll: Boolean = false
    private var isLoading: Boolean = false
    /**
     * lastPosition and lastPositionAdapter are written together by the item click handlers and
     * read together in onStart to restore the scroll position after returning from the photo
     * viewer.
     */
    private var lastPosition: Int = 0
    // 0 - user_list, 1 - user_list_absolute
    private var lastPositionAdapter: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_result, container, false)
        // The presenter is rebuilt each time the view is created and receives this fragment as the
        // view it reports to.
        presenter = ResultPresenter(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = getTitle()
        requireView().findViewById<RecyclerView>(R.id.user_list).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.user_list_absolute).layoutManager =
            GridLayoutManager(context, 2)
        // Both adapters start empty and fill only through showResult and showResultAbsolute.
        adapter = UserAdapter(ArrayList())
        adapterAbsolute = UserAdapter(ArrayList())
        adapter.onItemClickListener = (object : UserAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                lastPosition = position
                // The 0 marks the main list, so onStart restores the position in user_list.
                lastPositionAdapter = 0
                startActivity(
                    Intent(context, UserPhotoViewerActivity::class.java).putExtra(
                        "user", adapter.users[position]
                    )
                )
            }
        })
        adapterAbsolute.onItemClickListener = (object : UserAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                lastPosition = position
                // The 1 marks the absolute list, so onStart restores the position in
                // user_list_absolute instead.
                lastPositionAdapter = 1
                startActivity(
                    Intent(context, UserPhotoViewerActivity::class.java).putExtra(
                        "user", adapterAbsolute.users[position]
                    )
                )
            }
        })
        requireView().findViewById<RecyclerView>(R.id.user_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.user_list_absolute).adapter = adapterAbsolute
        arguments?.let {
            // A ResultResponse argument takes precedence. It has no History of its own, so a
            // History is built from the current time in seconds, 0 and the response thumbnail. For
            // example, 1700000000123 ms becomes 1700000000.
            if (it.containsKey(OBJECT_KEY) && it[OBJECT_KEY] != null &&
                it[OBJECT_KEY] is ResultResponse
            ) {
                showPhotoRequest(
                    History(
                        Calendar.getInstance().timeInMillis / 1000,
                        0,
                        (it[OBJECT_KEY] as ResultResponse).thumbnail
                    )
                )
            } else if (it.containsKey(HISTORY_TAG) && it[HISTORY_TAG] != null &&
                it[HISTORY_TAG] is History
            ) {
                showPhotoRequest(it[HISTORY_TAG] as History)
            }
        }
        // With nested scrolling off, both grids move with the outer NestedScrollView. That is why
        // the scroll listeners below watch the NestedScrollView rather than the RecyclerViews.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<RecyclerView>(R.id.user_list), false)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<RecyclerView>(R.id.user_list_absolute), false)
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll)
            .setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
                override fun onScrollChange(
                    view: NestedScrollView?,
                    scrollX: Int, scrollY: Int,
                    oldScrollX: Int, oldScrollY: Int
                ) {
                    with(context) {
                        // The bottom app bar is shown while scrolling up, where scrollY <
                        // oldScrollY, and hidden otherwise. Nothing happens if the host is not a
                        // MainActivity.
                        if (this is MainActivity) this.setBottomAppbarVisibility(scrollY < oldScrollY)
                    }
                }
            })
        // The absolute card stays hidden until showResultAbsolute receives a non-empty list.
        requireView().findViewById<MaterialCardView>(R.id.users_absolute_wrap).visibility = View.GONE
    }

    override fun showPhotoRequest(history: History) {
        // history.date holds seconds, so it is multiplied by 1000 to get the milliseconds
        // SimpleDateFormat expects.
        requireView().findViewById<TextView>(R.id.request_date).text =
            SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(history.date * 1000)
        Glide.with(requireContext())
            .load(CommonUtils.imageFrom(history.thumbnail))
            .into(requireView().findViewById<CircleImageView>(R.id.request_photo))
    }

    /**
     * The paging listener of the current start; onStop removes it from the tree observer.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Called from every onStart; onStop removes the listener it adds, so one start holds one.
     */
    private fun nestedPaginateInit() {
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).viewTreeObserver
            .addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    // The tree observer can fire after the fragment's view is gone. requireView
                    // would then throw, so the listener returns early.
                    if (view?.findViewById<NestedScrollView>(R.id.nested_scroll) == null)
                        return
                    val lastChild: View = requireView().findViewById<NestedScrollView>(
                        R.id.nested_scroll
                    ).getChildAt(
                        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).childCount - 1
                    )
                    // diff is the distance from the visible bottom to the end of the content. For
                    // example, a last child bottom of 2400, a height of 1600 and a scrollY of 800
                    // give 0, meaning the view is at the very end.
                    val diff: Int = lastChild.bottom -
                            (requireView().findViewById<NestedScrollView>(R.id.nested_scroll).height +
                                    requireView().findViewById<NestedScrollView>(R.id.nested_scroll).scrollY)
                    // Paging runs only at the exact bottom and only while the presenter has not
                    // reported loading in progress or all results loaded.
                    if (diff == 0 && !isLoadedAll && !isLoading) {
                        presenter.loadMoreResult()
                    }

                }
            }.also { scrollListener = it })
    }

    /**
     * The same flag blocks the scroll listener and toggles the paging spinner, so both follow the
     * presenter's calls.
     */
    override fun setInLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        requireView().findViewById<View>(R.id.paginate_loading).visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    override fun setLoadedAll(isLoadedAll: Boolean) {
        // Once this is true, reaching the bottom no longer requests more pages.
        this.isLoadedAll = isLoadedAll
    }

    override fun onStart() {
        super.onStart()
        // Users come only from a ResultResponse argument. A History argument yields an empty list
        // here.
        val users = (arguments?.run {
            if (containsKey(OBJECT_KEY) &&
                getSerializable(OBJECT_KEY) is ResultResponse
            ) {
                return@run (getSerializable(OBJECT_KEY) as ResultResponse).data
            }
            return@run null
        } ?: ArrayList<User>())
        // With a ResultResponse argument there is no HISTORY_TAG entry, so the nullable cast gives
        // null.
        val history: History? = arguments?.run {
            return@run getSerializable(HISTORY_TAG) as History?
        }
        presenter.startLoad(users, history)
        nestedPaginateInit()
        // The size check skips restoring when the list now holds fewer items. For example,
        // lastPosition 5 with 4 users does not scroll.
        if (lastPositionAdapter == 1) {
            if (adapterAbsolute.users.size > lastPosition)
                requireView().findViewById<RecyclerView>(R.id.user_list_absolute)
                    .scrollToPosition(lastPosition)
        } else {
            if (adapter.users.size > lastPosition)
                requireView().findViewById<RecyclerView>(R.id.user_list).scrollToPosition(lastPosition)
        }
        (context as BaseActivity).setBackVisibility(true)
    }

    override fun onStop() {
        super.onStop()
        // This removes the listener added by the matching onStart, so listeners do not pile up
        // across stop and start cycles.
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).viewTreeObserver
            .removeOnScrollChangedListener(scrollListener)
        (context as BaseActivity).setBackVisibility(false)
    }

    /**
     * New users go to the main grid's adapter.
     */
    override fun showResult(users: List<User>) {
        adapter.addUsers(users)
    }

    override fun showResultAbsolute(users: List<User>) {
        // The card becomes visible only for a non-empty list and is never hidden again here.
        if (users.isNotEmpty()) requireView().findViewById<MaterialCardView>(R.id.users_absolute_wrap)
            .visibility = View.VISIBLE
        adapterAbsolute.addUsers(users)
    }

    /**
     * This returns the presenter built in onCreateView. Because the field is lateinit, calling
     * this earlier throws.
     */
    override fun getPresenter(): IBasePresenter? {
        return presenter
    }

    override fun getTitle(): String {
        return "Результат поиска"
    }
}
