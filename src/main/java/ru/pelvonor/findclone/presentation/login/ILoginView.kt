/*
 * Screen states the login presenter switches between: login and sign-up cards, a progress layout,
 * the start screen and the main screen.
 */
package ru.pelvonor.findclone.presentation.login

import ru.pelvonor.findclone.presentation.base.IBaseView

interface ILoginView : IBaseView{
    fun showLoginCard()
    fun hideProgressLayout()
    fun showProgressLayout()
    fun showRegPhoneCard()
    fun showRegCodeCard(pinSize : Int)
    fun showSuccessRepeatCode()
    fun showRegPasswordCard()
    fun goToMain()
    fun showStart()
    fun hideAll()
}
