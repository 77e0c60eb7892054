/*
 * Turns a failed request into the message shown to the user, chosen by the kind of failure: the
 * server's own error text, a fixed no-connection message, or the exception's message.
 */
package ru.pelvonor.findclone.utils

import com.google.gson.Gson

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

import ru.pelvonor.findclone.data.model.Error
import ru.pelvonor.findclone.presentation.base.IBaseView

object ErrorHandler {

    /**
     * The text of the server's {"Error": ...} answer; a 401 without one is "Ошибка авторизации.",
     * which BaseActivity.showError answers with relogin.
     */
    fun parseError(view: IBaseView, throwable: Throwable): String? = when (throwable) {
        is HttpException -> try {
            // An empty body, a body that is not JSON, or one without the field gives null, and a
            // parse exception is caught to null as well. Both fall through to the code-based text
            // after the elvis, so a 500 gives "Ошибка сервера (500)".
            Gson().fromJson(throwable.response()?.errorBody()?.string(), Error::class.java)?.error
        } catch (e: Exception) {
            null
        } ?: if (throwable.code() == 401) "Ошибка авторизации." else "Ошибка сервера (${throwable.code()})"
        is ConnectException, is UnknownHostException, is SocketTimeoutException ->
            "Нет соединения с сервером. Проверьте подключение к интернету."
        else -> throwable.message
    }
}
