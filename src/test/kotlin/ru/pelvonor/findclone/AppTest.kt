package ru.pelvonor.findclone

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.view.ViewTreeObserver
import android.widget.TextView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.data.model.ApiSession
import ru.pelvonor.findclone.presentation.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import server.StandInServer

/** The server stand-in, started once in the test JVM; APIClient.BASE_URL is pointed at it by the setting. */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer().start().also { System.setProperty("findclone.base_url", it.baseUrl) }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val server = StandIn.server

    lateinit var phone: String

    /** The stand-in's account of the last signIn. */
    val account get() = server.accounts.getValue(phone)

    /** Registers a new account through the app's own API client and stores its session; returns the phone. */
    fun signIn(): String {
        phone = "7900" + (1000000 + server.accounts.size)
        val api = APIClient.instance
        val reg = api.loginApiInterface.regPhone(phone).blockingFirst()
        MyApplication.instance.setSession(ApiSession(reg.sessionKey, reg.userId))
        val pin = server.calls.last().second.takeLast(reg.pinSize)
        MyApplication.instance.setSession(api.apiInterface.checkPinCode(pin).blockingFirst())
        api.apiInterface.regPassword(pin, "secret123").blockingFirst()
        return phone
    }

    /** A signed-in MainActivity with the storage permission held. */
    fun mainScreen(): MainActivity {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return launch(MainActivity::class.java)
    }

    /** The fragment of this type that the main screen shows. */
    inline fun <reified T : Fragment> MainActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { !it.isDetached }

    /** A JPEG of [colors.size] parts side by side, each [side] pixels square and of one colour. */
    fun photo(file: File, vararg colors: Int, side: Int = 300): File {
        val image = BufferedImage(side * colors.size, side, BufferedImage.TYPE_INT_RGB)
        colors.forEachIndexed { i, color -> image.createGraphics().apply { this.color = java.awt.Color(color); fillRect(i * side, 0, side, side) } }
        ImageIO.write(image, "jpg", file)
        return file
    }

    /**
     * Scrolls to the bottom and tells the scroll listeners, as a frame's draw does after a scroll:
     * Robolectric draws no frames.
     */
    fun scrollToTheBottom(scroll: NestedScrollView) {
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
    }

    /** How many scroll listeners the window's tree observer holds. */
    fun scrollListeners(activity: Activity): Int =
        ViewTreeObserver::class.java.getDeclaredField("mOnScrollChangedListeners").apply { isAccessible = true }
            .get(activity.window.decorView.viewTreeObserver)
            ?.let { it.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(it) as Int } ?: 0

    /** Each launched activity's controller, to take it through stop and start. */
    val controllers = HashMap<Activity, ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()

    /** The activity the given one started last, launched for real. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == cls.name) { "started ${intent.component}" }
        return launch(cls, intent)
    }

    /** Runs the main looper until the condition holds, while the io threads talk to the stand-in. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun alertShown(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun waitForAlert(): AlertDialog {
        waitUntil { alertShown()?.isShowing == true }
        return alertShown()!!
    }

    fun Dialog.press(button: Int) {
        (this as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
