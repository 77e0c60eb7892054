/*
 * Runs password login and a step-by-step sign-up against the API, each request on the io scheduler
 * with results delivered on the main thread. Sign-up runs in order: getCode stores the phone and
 * shows the code card, sendCode stores the code and shows the password card, and registration
 * sends that code with the password. repeatCode needs the phone from getCode, and registration
 * needs the code from sendCode. Every request is added to compositeDisposable, so calls must come
 * after onStart, and onStop drops requests still in flight.
 */
package ru.pelvonor.findclone.presentation.login

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.ApiSession
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.ErrorHandler

class LoginPresenter(private var view: ILoginView): BasePresenter(), ILoginPresenter {

    /**
     * Set by getCode and read by repeatCode. It stays null until getCode runs.
     */
    private var phone: String? = null
    /**
     * Set by sendCode before its request completes, so it keeps the code even if the check fails.
     * registration reads it.
     */
    private var pinCode : String? = null

    /**
     * Like the other methods, login shows progress, and every outcome hides it.
     */
    override fun login(phone: String, password: String) {
        view.showProgress()
        compositeDisposable.add(
                APIClient.instance.loginApiInterface.login(phone, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ responseProfile ->

                            if (responseProfile.userId == null || responseProfile.sessionKey == null) {
                                // A response missing either userId or sessionKey is treated as a
                                // failure, and no session is saved.
                                view.hideProgress()
                                view.showError("Ошибка регистрации")
                            } else {
                                // Both fields were checked non-null just above, so the session is
                                // saved before the main screen opens.
                                MyApplication.instance.setSession(ApiSession(responseProfile.sessionKey, responseProfile.userId))
                                view.hideProgress()
                                view.goToMain()

                            }


                        }, { error ->
                            view.hideProgress()
                            // The shown text comes from ErrorHandler.parseError.
                            // BaseActivity.showError offers relogin only when that text matches
                            // one of its two fixed strings.
                            view.showError(ErrorHandler.parseError(view, error))
                        })


        )

    }

    override fun getCode(phone: String) {

        // The phone is stored before the request, so repeatCode can resend to this number even if
        // this call fails.
        this.phone = phone

        view.showProgress()
        compositeDisposable.add(
                APIClient.instance.loginApiInterface.regPhone(phone)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->

                            if (response.userId == null || response.sessionKey == null) {
                                view.hideProgress()
                                view.showError("Ошибка регистрации")
                            } else {
                                // A session is already saved at the phone step, and sendCode later
                                // replaces it with the one its response returns.
                                MyApplication.instance.setSession(ApiSession(response.sessionKey, response.userId))
                                view.hideProgress()
                                // pinSize from the response is passed on to size the code card.
                                view.showRegCodeCard(response.pinSize)

                            }

                        }, { error ->
                            view.hideProgress()
                            view.showError(ErrorHandler.parseError(view, error))
                        })
        )
    }

    override fun repeatCode() {

        // If getCode has not run, phone is null and the method returns without showing progress or
        // an error.
        phone?.let { phone ->

            view.showProgress()
            // Calls the same regPhone endpoint as getCode and differs only in the success
            // feedback, so the saved session is replaced again.
            compositeDisposable.add(
                    APIClient.instance.loginApiInterface.regPhone(phone)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->

                                if (response.userId == null || response.sessionKey == null) {
                                    view.hideProgress()
                                    view.showError("Ошибка регистрации")
                                } else {
                                    MyApplication.instance.setSession(ApiSession(response.sessionKey, response.userId))
                                    view.hideProgress()
                                    view.showSuccessRepeatCode()

                                }

                            }, { error ->
                                view.hideProgress()
                                view.showError(ErrorHandler.parseError(view, error))
                            })
            )

        }
    }

    override fun sendCode(code: String) {

        pinCode = code

        view.showProgress()

        // Goes through apiInterface rather than loginApiInterface, so the pin check uses a
        // different API interface from the phone step.
        compositeDisposable.add(
                APIClient.instance.apiInterface.checkPinCode(code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if(response.sessionKey == null || response.userId == null) {

                                view.hideProgress()
                                view.showError("Ошибка регистрации")


                            } else {
                                // Unlike the other steps, the response itself is passed to
                                // setSession instead of building a new ApiSession.
                                MyApplication.instance.setSession(response)
                                view.hideProgress()
                                view.showRegPasswordCard()
                            }

                        }, { error ->
                            view.hideProgress()
                            view.showError(ErrorHandler.parseError(view, error))
                        })
        )
    }

    override fun registration(password: String) {

        // With no pinCode, the user is told to retry and returned to the start, with no progress
        // dialog shown.
        pinCode?.let { pinCode ->

            view.showProgress()
            // On success the response body is ignored and the main screen opens at once, so only
            // an error keeps the user on this screen.
            compositeDisposable.add(
                    APIClient.instance.apiInterface.regPassword(pinCode, password)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                view.hideProgress()
                                view.goToMain()
                            }, { error ->
                                view.hideProgress()
                                view.showError(ErrorHandler.parseError(view, error))
                            })
            )

        } ?: run {
            view.showError("Произошла ошибка приложения, попробуйте еще раз")
            view.showStart()
        }
    }
}
