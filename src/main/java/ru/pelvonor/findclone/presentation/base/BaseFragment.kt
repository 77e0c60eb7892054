package ru.pelvonor.findclone.presentation.base

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View

/**
 * Shared base for the tabs' screens: forwards onStart and onStop to the presenter, hands progress,
 * errors and relogin to the hosting BaseActivity, and navigates through the activity.
 */
abstract class BaseFragment : Fragment(), IBaseView {

    /**
     * The hosting activity's navigation, taken when the fragment is attached.
     */
    lateinit var fragmentNavigation: FragmentNavigation

    interface FragmentNavigation {
        fun pushFragment(fragment: BaseFragment)
        fun replaceFragment(fragment: BaseFragment)
        fun isRootFragment(): Boolean
    }

    abstract fun getTitle(): String

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is FragmentNavigation) fragmentNavigation = context
    }

    override fun onStart() {
        super.onStart()
        getPresenter()?.onStart()
    }

    override fun onStop() {
        super.onStop()
        getPresenter()?.onStop()
    }

    /** The support library's Fragment has no requireView. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")

    override fun showProgress() {
        (activity as? BaseActivity)?.showProgress()
    }

    override fun hideProgress() {
        (activity as? BaseActivity)?.hideProgress()
    }

    override fun showError(error: String?) {
        (activity as? BaseActivity)?.showError(error)
    }

    override fun relogin() {
        (activity as? BaseActivity)?.relogin()
    }
}
