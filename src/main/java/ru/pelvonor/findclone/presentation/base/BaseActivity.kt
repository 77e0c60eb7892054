/*
 * Gives every screen shared helpers for the action bar and window flags, a single blocking
 * progress dialog, and error alerts that can send the user back to login. It also forwards onStart
 * and onStop to the presenter from getPresenter(), so the presenter's lifecycle follows the
 * activity's.
 */
package ru.pelvonor.findclone.presentation.base

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.presentation.login.LoginActivity

abstract class BaseActivity: AppCompatActivity(), IBaseView {

    /**
     * Holds the dialog from the last showProgress call, so a later call can replace it and
     * hideProgress can dismiss it.
     */
    private var progressDialog: ProgressDialog? = null

    fun setBackVisibility(isVisible : Boolean){
        supportActionBar?.setDisplayHomeAsUpEnabled(isVisible)
    }

    fun setTransparentStatusBar(isTransparent: Boolean) {
        if (isTransparent) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    fun setTransparentNavigation(isTransparent: Boolean) {
        if (isTransparent) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }


    /**
     * A null error shows a fixed fallback message. The OK button calls relogin only when error
     * exactly equals one of two fixed strings, and any other text just closes the dialog.
     */
    override fun showError(error: String?) {
        AlertDialog.Builder(this)
                .setTitle("Ошибка")
                .setMessage(error ?: "Неизвестная ошибка")
                .setPositiveButton("OK") { dialog, which ->
                    if(error == "Ошибка авторизации." || error == "Wrong or expired session") relogin()
                }
                .show()
    }

    override fun showProgress() {
        // Dismissing the earlier dialog first keeps at most one progress dialog from this method
        // on screen when calls overlap.
        progressDialog?.dismiss()

        val dialog = ProgressDialog(this)
        dialog.setTitle("Загрузка")
        // The user cannot close it with back, so it stays until hideProgress or another
        // showProgress dismisses it.
        dialog.setCancelable(false)
        dialog.setMessage("Пожалуйста, подождите")
        dialog.show()

        progressDialog = dialog
    }

    override fun hideProgress() {
        progressDialog?.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // The presenter starts only after super.onStart, and a null presenter is skipped.
        getPresenter()?.onStart()
    }

    override fun onStop() {
        super.onStop()
        getPresenter()?.onStop()
    }

    /**
     * The stored session is deleted before LoginActivity opens, and finish() removes this screen
     * so back does not return to it.
     */
    override fun relogin() {
        MyApplication.instance.deleteSession()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
