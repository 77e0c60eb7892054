/*
 * Robolectric tests of the signed-in main screen against the test server. Each test gets a fresh
 * account and MainActivity from mainScreen, drives it with menu clicks, button clicks and scrolls,
 * and calls waitUntil so the io threads can answer before asserting. The assertions read views,
 * the fragment manager or the server's record of the account.
 */
package ru.pelvonor.findclone

import android.os.Looper
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.about.AboutFragment
import ru.pelvonor.findclone.presentation.about.ArticleBottomSheetDialogFragment
import ru.pelvonor.findclone.presentation.other.OtherFragment
import ru.pelvonor.findclone.presentation.payment.PaymentFragment
import ru.pelvonor.findclone.presentation.payment_list.PaymentListFragment
import ru.pelvonor.findclone.presentation.result.ResultFragment
import java.io.File

/** Tabs, about, profile and history, tariffs and payment. */
class MainScreenTest : AppTest() {

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun MainActivity.list(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun tabsSwitchClearAndPopTheirStacks() {
        val main = mainScreen()
        // The profile tab, OtherFragment, is the one shown once the main screen has loaded.
        waitUntil { main.shown<OtherFragment>() != null }
        shadowOf(main).clickMenuItem(R.id.menu_about)
        assertNull(main.shown<OtherFragment>())
        val about = main.shown<AboutFragment>()!!

        // This pushes onto the about tab's stack. Clicking the selected tab again then pops back
        // to its root, the very same AboutFragment instance.
        main.pushFragment(PaymentListFragment())
        assertNull(main.shown<AboutFragment>())
        shadowOf(main).clickMenuItem(R.id.menu_about)
        assertEquals(about, main.shown<AboutFragment>())
        assertNull(main.shown<PaymentListFragment>())

        shadowOf(main).clickMenuItem(R.id.menu_profile)
        // Counted before the payment list opens, so the later equality shows that returning to the
        // profile does not register its paging listener again.
        val listeners = scrollListeners(main)
        main.findViewById<View>(R.id.btn_payments).performClick()
        assertNull(main.shown<OtherFragment>())
        // Back from the payment list returns to the profile root instead of closing the activity,
        // which the isFinishing check confirms.
        main.onBackPressed()
        waitUntil { main.shown<OtherFragment>() != null }
        assertNull(main.shown<PaymentListFragment>())
        assertEquals(listeners, scrollListeners(main)) // the profile's paging listener is not added twice
        assertFalse(main.isFinishing)
    }

    @Test
    fun aboutListsTheCategoriesAndOpensAnArticle() {
        val main = mainScreen()
        shadowOf(main).clickMenuItem(R.id.menu_about)
        val list = main.findViewById<LinearLayout>(R.id.categories)
        val titles = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        // There are nine rows in all. titles - titles[1] drops only the first row equal to index
        // 1, leaving eight to compare, and child 5 is then the "Алгоритм" article that is tapped
        // below.
        assertEquals(9, titles.size)
        assertEquals(listOf("О проекте", "Права на использование материалов", "Юридическая информация", "Технология",
            "Алгоритм", "Техподдержка", "Восстановление баланса", "У меня ничего не работает."), titles - titles[1])

        list.getChildAt(5).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("article")?.view != null }
        val sheet = main.supportFragmentManager.findFragmentByTag("article") as ArticleBottomSheetDialogFragment
        assertEquals("Алгоритм", text(sheet.view!!, R.id.title))
        assertEquals(true, text(sheet.view!!, R.id.text).contains("результат работы большого количества алгоритмов"))
    }

    @Test
    fun profileShowsTheTariffAndPagesTheHistory() {
        val main = mainScreen()
        val photo = photo(File(main.cacheDir, "h.jpg"), 0x8D5A3B)
        // Nine uploads go straight through the API client, one more than the first history page of
        // eight, so the second scroll fetches a short page of one.
        repeat(9) {
            val part = MultipartBody.Part.createFormData("uploaded_photo", "h.jpg", RequestBody.create(MediaType.parse("image/jpeg"), photo))
            APIClient.instance.apiInterface.uploadPhoto(part).blockingFirst()
        }
        shadowOf(main).clickMenuItem(R.id.menu_about)
        shadowOf(main).clickMenuItem(R.id.menu_profile)
        // Waits for both the first history page of eight and the tariff text, since each arrives
        // from its own request.
        waitUntil { main.list(R.id.history_list).adapter!!.itemCount == 8 && text(main.window.decorView, R.id.user_info).isNotEmpty() }
        assertEquals("Тариф \"Trial\"", text(main.window.decorView, R.id.user_info))
        assertEquals("1", text(main.window.decorView, R.id.quantity_value))
        assertEquals("2 д", text(main.window.decorView, R.id.period_value))

        val scroll = main.findViewById<NestedScrollView>(R.id.nested_scroll)
        waitUntil { scroll.getChildAt(0).bottom > scroll.height }
        scrollToTheBottom(scroll)
        waitUntil { main.list(R.id.history_list).adapter!!.itemCount == 9 }
        scrollToTheBottom(scroll)
        assertEquals(View.GONE, main.findViewById<View>(R.id.paginate_loading).visibility) // the short page ended the paging

        main.shown<OtherFragment>()!!.showProfile(MyApplication.instance.profile!!) // a second answer before a stop
        main.list(R.id.history_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { main.shown<ResultFragment>()?.view?.findViewById<RecyclerView>(R.id.user_list)?.adapter?.itemCount ?: 0 > 0 }
        // Row 0 of the history is the newest search: the server records which search was opened,
        // and it equals the last one made.
        assertEquals(account.history.last(), account.shown)
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle() // no countdown goes on to tick into the stopped profile
    }

    @Test
    fun paymentsListTheOrdersAndOpenTheStandInsPaymentPage() {
        val main = mainScreen()
        waitUntil { MyApplication.instance.profile != null }
        main.findViewById<View>(R.id.btn_payments).performClick()
        val list = main.list(R.id.payment_list)
        // Both counts are awaited: the adapter's three orders and the three laid-out rows that
        // getChildAt reads.
        waitUntil { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        val cards = (0 until 3).map { list.getChildAt(it) }
        assertEquals(listOf("Trial (3 дней)", "Стандарт (30 дней)", "Премиум (90 дней)"), cards.map { text(it, R.id.title) })
        assertEquals("299.0 руб.", text(cards[1], R.id.amount))
        val colors = cards.map { it.findViewById<CardView>(R.id.card_view).cardBackgroundColor.defaultColor }
        // Only the first card gets the active colour; the other two are white.
        assertEquals(listOf(R.color.colorPaymentActive, R.color.colorWhite, R.color.colorWhite).map { main.resources.getColor(it) }, colors)

        // Tapping the active first card opens no payment page; only the second card does.
        cards[0].performClick()
        assertNull(main.shown<PaymentFragment>())
        cards[1].performClick()
        val web = main.shown<PaymentFragment>()!!.view!!.findViewById<WebView>(R.id.webview)
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        // The url comes from the server's payment answer for order id 2.
        assertEquals(server.baseUrl + "pay?id=2", shadowOf(web).lastLoadedUrl)
        assertEquals(1, account.orderId)
    }

    @Test
    fun theTimerShowsTheLargestWholeUnitOrExpired() {
        val other = OtherFragment()
        // 90061 s is 1 day, 1 hour, 1 minute and 1 second, yet only "1 д" is shown. Likewise 5 h
        // 59 s shows only "5 ч", so smaller units are dropped, not rounded.
        assertEquals("1 д", other.getFormatTimerString(90061))
        assertEquals("5 ч", other.getFormatTimerString(5 * 3600 + 59))
        assertEquals("59 мин", other.getFormatTimerString(3599))
        assertEquals("59 сек", other.getFormatTimerString(59))
        // Zero and negative seconds both read as expired.
        assertEquals("ИСТЕК", other.getFormatTimerString(0))
        assertEquals("ИСТЕК", other.getFormatTimerString(-30))
    }
}
