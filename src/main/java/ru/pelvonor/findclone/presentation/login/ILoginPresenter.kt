/*
 * Actions for password login, and for the sign-up steps of phone, code with resend, and password.
 */
package ru.pelvonor.findclone.presentation.login

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface ILoginPresenter : IBasePresenter {
    fun login(phone: String, password: String)
    fun getCode(phone: String)
    fun repeatCode()
    fun sendCode(code: String)
    fun registration(password: String)
}
