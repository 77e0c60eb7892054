/*
 * What presenters drive on a screen: progress, errors, forced re-login, and access to the screen's
 * presenter.
 */
package ru.pelvonor.findclone.presentation.base

interface IBaseView {
    fun showProgress()
    fun hideProgress()
    fun showError(error: String?)
    fun relogin()
    fun getPresenter(): IBasePresenter?
}
