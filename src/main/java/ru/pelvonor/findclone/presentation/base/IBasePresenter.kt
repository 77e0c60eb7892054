/*
 * Lifecycle hooks that BaseActivity calls from its own onStart and onStop.
 */
package ru.pelvonor.findclone.presentation.base

interface IBasePresenter {
    fun onStart()
    fun onStop()
}
