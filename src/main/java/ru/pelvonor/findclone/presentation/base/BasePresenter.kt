/*
 * Ties Rx subscriptions to the lifecycle. onStart creates a fresh CompositeDisposable and onStop
 * clears it, so subscriptions must be added only after onStart.
 */
package ru.pelvonor.findclone.presentation.base

import io.reactivex.disposables.CompositeDisposable

abstract class BasePresenter:  IBasePresenter {

    protected lateinit var compositeDisposable: CompositeDisposable


    override fun onStart() {
        compositeDisposable = CompositeDisposable()
    }

    override fun onStop() {
        compositeDisposable.clear()
    }


}
