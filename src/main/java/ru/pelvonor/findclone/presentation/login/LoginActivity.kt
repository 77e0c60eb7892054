/*
 * Runs the sign-in and phone-registration screens. It checks input fields locally, passes valid
 * phone numbers, codes and passwords to the presenter, and switches the visible card when the
 * presenter calls back through the ILoginView methods. Registration moves from the phone card to
 * the code card to the password card. A two-minute countdown controls the repeat-code button
 * through the shared canRepeatCode flag. The back button steps back through web history, the
 * WebView overlay and the cards before it leaves the activity.
 */
package ru.pelvonor.findclone.presentation.login

import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_login.*

import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.IBasePresenter

class LoginActivity : BaseActivity(), ILoginView {

    /**
     * Created in onCreate before any listener can fire. getPresenter returns it, so it must be set
     * before that is called.
     */
    private lateinit var presenter: ILoginPresenter
    /**
     * Holds the running countdown so that a new start can cancel it, and two timers never write to
     * the button at once.
     */
    private var repeatTimer: CountDownTimer? = null

    /**
     * Starts false, so the repeat button does nothing until a countdown has finished. It goes back
     * to false on every timer start.
     */
    private var canRepeatCode : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTransparentStatusBar(true)
        presenter = LoginPresenter(this)
        hideProgressLayout()

        // Hides the main form and shows progress. onPageFinished in showWebView hides progress and
        // reveals the WebView, so these two steps work as a pair.
        terms.setOnClickListener {
            showProgressLayout()
            main_wrap.visibility = View.GONE
            showWebView(APIClient.BASE_URL + "agreement")
        }

        // Links each country picker to its number field, so getFullNumber returns the selected
        // country code plus the typed digits.
        login_ccp.registerCarrierNumberEditText(login_phone_input)
        reg_ccp.registerCarrierNumberEditText(reg_phone_input)

        // Restore uses the same phone-entry card as registration.
        btn_restore.setOnClickListener {
            showRegPhoneCard()
        }

        btn_go_registration.setOnClickListener {
            showRegPhoneCard()
        }

        btn_go_login.setOnClickListener {
            showLoginCard()
        }

        btn_reg_phone.setOnClickListener {
            // Only the raw field is checked for blank. The value sent is the picker's full number.
            if (!reg_phone_input.text.toString().isBlank()) {
                val phone: String = reg_ccp.getFullNumber()
                presenter.getCode(phone)
            } else {
                reg_phone_layout.error = "Заполните обязательное поле"
            }
        }

        // Each watcher below clears its field's error on any edit, so a validation message stays
        // only until the user types again.
        reg_phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                reg_phone_layout.error = ""
            }
        })

        btn_reg_code.setOnClickListener {
            if (reg_code_input.text.toString().isBlank()) {
                reg_code_layout.error = "Заполните обязательное поле"
                return@setOnClickListener
            } else {
                presenter.sendCode(reg_code_input.text.toString())
            }
        }

        reg_code_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                reg_code_layout.error = ""
            }
        })

        btn_login_action.setOnClickListener {
            // Checks stop at the first blank field, so each press shows at most one error.
            if (login_phone_input.text.toString().isBlank()){
                login_phone_layout.error = "Заполните обязательное поле"
                return@setOnClickListener
            }
            if (login_pass_input.text.toString().isBlank()){
                login_pass_layout.error = "Заполните обязательное поле"
                return@setOnClickListener
            } else {
                presenter.login(login_ccp.getFullNumber(), login_pass_input.text.toString())
            }
        }

        login_phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                login_phone_layout.error = ""
            }
        })

        login_pass_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                login_pass_layout.error = ""
            }
        })

        btn_reg_pass.setOnClickListener {
            if (reg_pass1_input.text.toString().isBlank()) {
                reg_pass1_layout.error = "Заполните обязательное поле"
                return@setOnClickListener
            }

            if (reg_pass2_input.text.toString().isBlank()) {
                reg_pass2_layout.error = "Заполните обязательное поле"
                return@setOnClickListener
            }

            // Checks run in order: blank, length, characters, then match. For example, "abc12345"
            // passes length and characters, while "abc_1234" fails on the underscore. The two
            // fields are compared only once the first one is valid.
            if (reg_pass1_input.text.toString().length < 8) {
                reg_pass1_layout.error = "Пароль не должен быть короче 8 символов"
                return@setOnClickListener
            }
            val regex = "^[a-zA-Z0-9]+\$"
            val pattern: Pattern = Pattern.compile(regex)
            // The pattern is anchored at both ends, so find succeeds only when the whole text is
            // Latin letters and digits.
            if (!pattern.matcher(reg_pass1_input.text.toString()).find()) {
                reg_pass1_layout.error = "Пароль может содержать заглавные, прописные латинские буквы и цифры"
                return@setOnClickListener
            }

            if (reg_pass1_input.text.toString() != reg_pass2_input.text.toString()){
                reg_pass2_layout.error = "Пароли должны совпадать"
                return@setOnClickListener
            }

            presenter.registration(reg_pass1_input.text.toString())


        }

        reg_pass1_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                reg_pass1_layout.error = ""
            }
        })

        reg_pass2_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                reg_pass2_layout.error = ""
            }
        })

        btn_repeat_get_code.setOnClickListener {
            // Presses during the countdown are ignored. An accepted press asks for a new code and
            // restarts the two-minute wait.
            if (canRepeatCode) {
                presenter.repeatCode()
                repeatTimerStart()
            }
        }

        checkSession()

    }

    /**
     * Runs after all listeners are set. A loaded session skips the login screen: it opens the main
     * screen and finishes this one.
     */
    private fun checkSession() {
        if (MyApplication.instance.loadSession()) {
            goToMain()
        } else {
            showStartPage()
        }
    }

    override fun showStart() {
        // btn_go_login is made visible only here. onBackPressed relies on that to tell the start
        // screen apart from the cards.
        hideAll()
        btn_go_login.visibility = View.VISIBLE
        btn_go_registration.visibility = View.VISIBLE
        btn_restore.visibility = View.VISIBLE
    }

    /**
     * Touches only the buttons and cards. The WebView and main_wrap are switched separately by
     * showStartPage and the terms link.
     */
    override fun hideAll() {
        btn_go_login.visibility = View.GONE
        btn_go_registration.visibility = View.GONE
        login_wrap_card.visibility = View.GONE
        reg_phone_wrap_card.visibility = View.GONE
        reg_code_wrap_card.visibility = View.GONE
        reg_pass_wrap_card.visibility = View.GONE
        btn_restore.visibility = View.GONE
    }

    override fun showLoginCard() {
        hideAll()
        login_wrap_card.visibility = View.VISIBLE
        btn_restore.visibility = View.VISIBLE
    }

    override fun showRegPhoneCard() {
        hideAll()
        reg_phone_wrap_card.visibility = View.VISIBLE
    }

    private fun repeatTimerStart(){
        // Cancelling first keeps only one timer ticking.
        if (repeatTimer != null) {
            repeatTimer!!.cancel()
        }
        canRepeatCode = false
        // Runs 120000 ms in total with a tick every 1000 ms, so the button counts down from about
        // two minutes.
        repeatTimer = object : CountDownTimer(120000, 1000) {
            // Callback function, fired on seconds ticks
            override fun onTick(millisUntilFinished: Long) {
                // Shows minutes and zero-padded seconds. With 95000 ms left, 95000/1000/60 = 1 and
                // 95000/1000%60 = 35, which gives "1:35".
                btn_repeat_get_code.text =
                    String.format(
                        "%d:%02d", millisUntilFinished / 1000 / 60, millisUntilFinished / 1000 % 60 )
            }

            override fun onFinish() {
                // This is the only place where the repeat button becomes active.
                canRepeatCode = true
                btn_repeat_get_code.text = "Не поступил звонок?"
            }
        }.start()
    }

    override fun showRegCodeCard(pinSize: Int) {
        // Starting the timer on entry means the user must wait a full countdown before asking for
        // a repeat.
        repeatTimerStart()
        hideAll()
        // pinSize from the caller sets how many digits the title asks for.
        reg_code_title.text = "Укажите последние " +pinSize+" цифр телефона, с которого Вам был совершен дозвон"
        reg_code_wrap_card.visibility = View.VISIBLE
    }

    override fun showSuccessRepeatCode() {
        // The dialog cannot be cancelled, so it closes only through the OK button, which has no
        // action of its own.
        AlertDialog.Builder(this)
            .setTitle("Готово")
            .setMessage("Повторный запрос на дозвон отправлен")
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .show()
    }

    override fun showRegPasswordCard() {
        hideAll()
        reg_pass_wrap_card.visibility = View.VISIBLE
    }

    /**
     * Undoes the agreement overlay: hides the WebView and brings back the main form. It leaves the
     * cards as they were.
     */
    private fun showStartPage() {
        webview.visibility = View.GONE
        main_wrap.visibility = View.VISIBLE
    }

    private fun showWebView(url: String) {
        // JavaScript and both clients are set again on each call, just before the page loads.
        webview.settings.javaScriptEnabled = true
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgressLayout()
                webview.visibility = View.VISIBLE
            }

            // Pages with invalid certificates are not loaded
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }
        }
        webview.loadUrl(url)
    }

    override fun showProgressLayout() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgressLayout() {
        progress.visibility = View.GONE
    }

    override fun getPresenter(): IBasePresenter? {
        return presenter
    }

    override fun onDestroy() {
        super.onDestroy()
        // A running countdown would keep this activity and write to its views until it ends.
        repeatTimer?.cancel()
    }

    override fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes this screen, so pressing back on the main screen does not return to
        // login.
        finish()
    }

    override fun onBackPressed() {
        // The order matters: page history first, then closing the overlay, then leaving any card
        // for the start buttons. Only on the start screen does the default back action run.
        if (webview.canGoBack()) {
            webview.goBack()
        }
        else if (webview.visibility == View.VISIBLE) {
            showStartPage()
        }
        else if (btn_go_login.visibility != View.VISIBLE) {
            showStart()
        } else {
            super.onBackPressed()
        }
    }
}
