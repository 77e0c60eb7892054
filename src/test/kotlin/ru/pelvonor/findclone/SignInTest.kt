/*
 * Drives LoginActivity and MainActivity under Robolectric against the test server, checking what
 * each sign-in path shows and what it leaves in the stored session. Helpers build on each other:
 * loginCard registers through signIn and then deletes the session, and codeCard leaves a screen
 * with the code card open. Asynchronous steps are awaited with waitUntil or waitForAlert before
 * the next assertion.
 */
package ru.pelvonor.findclone

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.os.Looper
import kotlinx.android.synthetic.main.activity_login.*
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.ApiSession
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.login.LoginActivity
import ru.pelvonor.findclone.presentation.login.LoginPresenter
import retrofit2.HttpException
import ru.pelvonor.findclone.presentation.other.OtherFragment

/** Start-up, log in, register, repeat the call, agreement, log out, expired session. */
class SignInTest : AppTest() {

    /**
     * Reads the session string kept in the AUTH preferences under SESSION_KEY; null means no
     * session is stored.
     */
    private fun storedSession() = MyApplication.instance.getSharedPreferences(MyApplication.AUTH, Context.MODE_PRIVATE)
        .getString(MyApplication.SESSION_KEY, null)

    @Test
    fun startUpShowsStartButtonsOrGoesToMainWithStoredSession() {
        // Before signIn runs, only the three start buttons are visible and the login card stays
        // hidden.
        val login = launch(LoginActivity::class.java)
        assertEquals(View.VISIBLE, login.btn_go_login.visibility)
        assertEquals(View.VISIBLE, login.btn_go_registration.visibility)
        assertEquals(View.VISIBLE, login.btn_restore.visibility)
        assertEquals(View.GONE, login.login_wrap_card.visibility)

        signIn()
        // With a stored session, a new LoginActivity finishes at once and the next activity must
        // be MainActivity.
        val again = launch(LoginActivity::class.java)
        assertTrue(again.isFinishing)
        follow(again, MainActivity::class.java)
    }

    /** A registered account's phone typed in the login card, with no session stored. */
    private fun loginCard(): LoginActivity {
        val phone = signIn()
        // Deletes the session so LoginActivity opens its start screen instead of finishing.
        MyApplication.instance.deleteSession()
        val login = launch(LoginActivity::class.java)
        login.btn_go_login.performClick()
        assertEquals(View.VISIBLE, login.login_wrap_card.visibility)
        // Drops the phone's first character. registrationGoesThroughPhoneCodeAndPasswords shows
        // the field takes the number without it: typed 9123456780 reaches the server as
        // 79123456780.
        login.login_phone_input.setText(phone.substring(1))
        return login
    }

    @Test
    fun logInReachesMainAndStoresTheSession() {
        val login = loginCard()
        login.login_pass_input.setText("secret123")
        login.btn_login_action.performClick()
        // Login answers asynchronously, so the test waits for the activity to finish before
        // following it.
        waitUntil { login.isFinishing }
        follow(login, MainActivity::class.java)
        assertTrue(storedSession() != null)
    }

    @Test
    fun logInRefusesABlankFieldAndShowsTheServersErrorForAWrongPassword() {
        val login = loginCard()
        // With the password still empty, the press sets the field's error text rather than
        // bringing up the server's alert.
        login.btn_login_action.performClick()
        assertEquals("Заполните обязательное поле", login.login_pass_layout.error)

        login.login_pass_input.setText("wrong1234")
        login.btn_login_action.performClick()
        assertEquals("Неверный телефон или пароль", waitForAlert().message())
        // A refused login keeps the screen open and stores no session.
        assertFalse(login.isFinishing)
        assertNull(storedSession())
    }

    /** The phone card, opened by [start], sent with [digits]: the stand-in calls, and the code card opens. */
    private fun codeCard(start: LoginActivity.() -> View, digits: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        // start picks which button opens the phone card: registration or restore.
        login.start().performClick()
        login.reg_phone_input.setText(digits)
        login.btn_reg_phone.performClick()
        waitUntil { login.reg_code_wrap_card.visibility == View.VISIBLE }
        return login
    }

    @Test
    fun registrationGoesThroughPhoneCodeAndPasswords() {
        val fresh = launch(LoginActivity::class.java)
        // The alert must appear and no progress dialog may remain showing afterwards.
        LoginPresenter(fresh).apply { onStart() }.registration("abc12345") // a new presenter holds no pin
        assertEquals("Произошла ошибка приложения, попробуйте еще раз", waitForAlert().message())
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })

        val login = codeCard({ btn_go_registration }, "9123456780")
        assertTrue(login.reg_code_title.text.contains("последние 4 цифр"))
        // The last recorded call pairs the phone dialled with the calling number. The expected
        // phone is 7 followed by the ten typed digits.
        val (phone, caller) = server.calls.last()
        assertEquals("79123456780", phone)

        // The code is the last four digits of the calling number, as the card's title asks.
        login.reg_code_input.setText(caller.takeLast(4))
        login.btn_reg_code.performClick()
        waitUntil { login.reg_pass_wrap_card.visibility == View.VISIBLE }

        // The underscore breaks the letters-and-digits rule, so the press sets an error on the
        // first field.
        login.reg_pass1_input.setText("abc_1234")
        login.reg_pass2_input.setText("abc_1234")
        login.btn_reg_pass.performClick()
        assertEquals("Пароль может содержать заглавные, прописные латинские буквы и цифры", login.reg_pass1_layout.error)

        login.reg_pass1_input.setText("abc12345")
        login.reg_pass2_input.setText("abc12345")
        login.btn_reg_pass.performClick()
        waitUntil { login.isFinishing }
        follow(login, MainActivity::class.java)
        // The server must now hold the accepted password for that phone.
        assertEquals("abc12345", server.accounts.getValue("79123456780").password)
    }

    @Test
    fun repeatCallWorksOnlyAfterTheCountdown() {
        val login = codeCard({ btn_restore }, "9123456781")
        // Baseline for counting calls the repeat button places.
        val calls = server.calls.size

        login.btn_repeat_get_code.performClick()
        // After 60 seconds the countdown is still running, so the press must place no call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(calls, server.calls.size)

        // After 121 seconds in all the countdown is over. The button shows its repeat text, and
        // one press adds exactly one call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Не поступил звонок?", login.btn_repeat_get_code.text.toString())
        login.btn_repeat_get_code.performClick()
        assertEquals("Повторный запрос на дозвон отправлен", waitForAlert().message())
        assertEquals(calls + 1, server.calls.size)
    }

    @Test
    fun agreementLoadsInTheWebViewAndBackClosesIt() {
        val login = launch(LoginActivity::class.java)
        login.terms.performClick()
        val web = shadowOf(login.webview)
        assertEquals(APIClient.BASE_URL + "agreement", web.lastLoadedUrl)
        // Robolectric's WebView records the loaded URL but does not finish loading, so the test
        // fires onPageFinished itself to make the view appear.
        web.webViewClient.onPageFinished(login.webview, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, login.webview.visibility)

        // Back closes the web view and returns to the main layout without finishing the activity.
        login.onBackPressed()
        assertEquals(View.GONE, login.webview.visibility)
        assertEquals(View.VISIBLE, login.main_wrap.visibility)
        assertFalse(login.isFinishing)
    }

    @Test
    fun logOutEndsTheSessionAndOpensLogin() {
        signIn()
        val main = launch(MainActivity::class.java)
        // Presses the logout button only once an OtherFragment is shown.
        waitUntil { main.shown<OtherFragment>() != null }
        main.findViewById<View>(R.id.btn_toolbar_logout).performClick()
        // Confirming the dialog logs out; the activity then finishes into LoginActivity.
        waitForAlert().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { main.isFinishing }
        follow(main, LoginActivity::class.java)
        assertNull(storedSession())
        // The old session must now be refused: a profile request fails with HTTP 401.
        val refused = runCatching { APIClient.instance.apiInterface.getProfile().blockingFirst() }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun anExpiredSessionShowsTheDialogAndOkRelogsIn() {
        // A session key the server never issued, so the first request is refused with the server's
        // expired-session text.
        MyApplication.instance.setSession(ApiSession("expired", "1"))
        val main = launch(MainActivity::class.java)
        val dialog = waitForAlert()
        assertEquals("Wrong or expired session", dialog.message())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // Pressing OK finishes MainActivity into LoginActivity and clears the stored session.
        assertTrue(main.isFinishing)
        follow(main, LoginActivity::class.java)
        assertNull(storedSession())
    }
}
