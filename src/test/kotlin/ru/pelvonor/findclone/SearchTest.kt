/*
 * Robolectric tests of the search flow against the test server. A photo reaches the app through
 * the result of the gallery or camera intent and is uploaded. A one-colour photo opens a
 * ResultFragment directly; a two-colour one first opens a SelectFaceFragment, whose boxes the test
 * taps. The server's account history shows which searches the app actually requested.
 */
package ru.pelvonor.findclone

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.android.synthetic.main.activity_photo_viewer.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.MainActivity
import ru.pelvonor.findclone.presentation.result.ResultFragment
import ru.pelvonor.findclone.presentation.result.UserAdapter
import ru.pelvonor.findclone.presentation.select_face.SelectFaceFragment
import ru.pelvonor.findclone.presentation.user_photo_viewer.UserPhotoViewerActivity
import ru.pelvonor.findclone.utils.CommonUtils
import java.io.File

/** MediaStore's bitmap decoded for real, as on a device, where Robolectric's own gives a 100 x 100 stand-in. */
@Implements(MediaStore.Images.Media::class)
class DecodingMediaStore {
    companion object {
        /**
         * Robolectric runs this static in place of MediaStore.Images.Media.getBitmap for test
         * classes that list this shadow in their Config; use closes the opened stream.
         */
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    }
}

/** Search by photo, choose a face, results, photo viewer. */
@Config(shadows = [DecodingMediaStore::class])
class SearchTest : AppTest() {

    private val skin = 0xE0B094 // Анна's colour in stubs/server/people.tsv: the first page scores 0.7 and more

    /** fab_search, then the chooser's item: 0 gallery, 1 camera; returns the intent it started. */
    private fun choose(main: MainActivity, item: Int): Intent {
        // mainScreen already holds the storage permission, so the button opens the chooser dialog
        // at once.
        main.findViewById<View>(R.id.fab_search).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // The chooser starts an intent, which the test answers later with receiveResult as the
        // gallery or camera would.
        return shadowOf(main).nextStartedActivity
    }

    private fun pick(main: MainActivity, uri: Uri) =
        shadowOf(main).receiveResult(choose(main, 0), Activity.RESULT_OK, Intent().setData(uri))

    /**
     * Reads the UserAdapter's list rather than the laid-out rows, so users not yet drawn are
     * counted too.
     */
    private fun users(fragment: ResultFragment, list: Int) =
        (fragment.view!!.findViewById<RecyclerView>(list).adapter as UserAdapter).users

    /** The names shown, the absolute grid first: in the order of the search's results when no page is shown twice. */
    private fun names(fragment: ResultFragment) =
        (users(fragment, R.id.user_list_absolute) + users(fragment, R.id.user_list)).map { it.firstname }

    private fun freshResult(): Pair<MainActivity, ResultFragment> {
        val main = mainScreen()
        // A single flat-colour photo goes straight to results, with no face choice.
        pick(main, Uri.fromFile(photo(File(main.cacheDir, "one.jpg"), skin)))
        waitUntil { main.shown<ResultFragment>()?.let { users(it, R.id.user_list_absolute).isNotEmpty() } == true }
        return main to main.shown<ResultFragment>()!!
    }

    @Test
    fun aPhotoFromTheGalleryOrTheCameraIsUploadedAndOpensItsResult() {
        val (main, first) = freshResult()
        assertEquals(1, account.history.size)

        val capture = choose(main, 1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera result carries no data intent, and the app reads the photo from the fixed
        // temp file. The test therefore writes the file there before returning RESULT_OK.
        photo(CommonUtils.getTempFile(), 0x4A2A1C)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        // A second ResultFragment, not the first one, marks the camera search's result.
        waitUntil { main.shown<ResultFragment>().let { it != null && it !== first } }
        assertEquals(2, account.history.size)
        assertEquals("Максим", account.history.last().results.first().first.name)
    }

    @Test
    fun aRefusedPermissionIsNotAskedAgainAndAGrantOpensTheChooser() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.fab_search).performClick()
        // Without the permission held, the search button asks for it instead of opening the
        // chooser.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After a denial there is no new request and no chooser: the last request is still the
        // same object, and no dialog exists.
        assertSame(asked, shadowOf(main).lastRequestedPermission)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aUriThatMapsToNoFileShowsTheError() {
        val main = mainScreen()
        // A content URI whose lookup finds no file path, which leads the app to show the alert
        // below.
        pick(main, Uri.parse("content://media/external/images/media/12345"))
        assertEquals("Файл не найден. Попробуйте выбрать фото другим способом.", waitForAlert().message())
    }

    @Test
    fun aTapInsideABoxReplacesTheFaceChoiceWithThatFacesResult() {
        val main = mainScreen()
        // Two faces side by side, the right one in the skin colour, so the app asks which face to
        // search.
        pick(main, Uri.fromFile(photo(File(main.cacheDir, "two.jpg"), 0x4A2A1C, skin)))
        waitUntil { main.shown<SelectFaceFragment>() != null }
        val photoView = main.shown<SelectFaceFragment>()!!.view!!.findViewById<PhotoView>(R.id.photo_view)
        waitUntil { photoView.width > 0 }
        // The history size before the taps; only the tap inside a box may add a search.
        val searches = account.history.size

        tap(photoView, 0.5f, 0.05f) // above both boxes

        tap(photoView, 0.75f, 0.5f) // the second face
        waitUntil { main.shown<ResultFragment>()?.let { users(it, R.id.user_list_absolute).isNotEmpty() } == true }
        assertNull(main.shown<SelectFaceFragment>())
        assertEquals(searches + 1, account.history.size) // the tap outside asked for nothing
        assertEquals("Анна", users(main.shown<ResultFragment>()!!, R.id.user_list_absolute).first().firstname)
    }

    private fun tap(view: PhotoView, x: Float, y: Float) {
        // Maps the drawable's bounds through the image matrix to find where the photo sits in the
        // view. That makes x and y fractions of the photo, not of the view.
        val shown = RectF(0f, 0f, view.drawable.intrinsicWidth.toFloat(), view.drawable.intrinsicHeight.toFloat())
        view.imageMatrix.mapRect(shown)
        val at = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and time.
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, shown.left + x * shown.width(), shown.top + y * shown.height(), 0))
        }
    }

    @Test
    fun resultsAreSplitByScoreAndPagedAtTheBottom() {
        val (main, result) = freshResult()
        val search = account.history.last()
        waitUntil { names(result).size == 16 } // the upload's own users, then the next page
        assertEquals(search.results.take(16).map { it.first.name }, names(result))
        assertTrue(users(result, R.id.user_list_absolute).all { it.score >= 0.7 })
        assertTrue(users(result, R.id.user_list).isNotEmpty() && users(result, R.id.user_list).all { it.score < 0.7 })

        // Scrolling the result to the bottom fetches the next page, taking it from 16 to 20 names:
        // all of this search's results.
        scrollToTheBottom(result.view!!.findViewById(R.id.nested_scroll))
        waitUntil { names(result).size == 20 }
        assertEquals(search.results.map { it.first.name }, names(result))

        val listeners = scrollListeners(main)
        // A new ResultFragment for the same search, opened from its history entry, starts with one
        // page of eight, without the upload's own users.
        main.pushFragment(ResultFragment.newInstance(History(search.date, search.id, search.thumbnail)))
        waitUntil { main.shown<ResultFragment>()?.let { it !== result && names(it).isNotEmpty() } == true }
        val fromHistory = main.shown<ResultFragment>()!!
        assertEquals(search.results.take(8).map { it.first.name }, names(fromHistory))
        assertEquals(listeners, scrollListeners(main)) // the hidden result's paging listener left with it

        // After the stop and start, the history result shows exactly the first 16 names in order,
        // so no page appears twice, and the listener count stays the same.
        controllers.getValue(main).pause().stop().start().resume() // as on a return from the photo viewer
        waitUntil { names(fromHistory).size == 16 }
        assertEquals(search.results.take(16).map { it.first.name }, names(fromHistory))
        assertEquals(listeners, scrollListeners(main))
    }

    @Test
    fun aTappedResultOpensThePhotoViewer() {
        val (main, result) = freshResult()
        // Tapping the first row of the absolute grid starts UserPhotoViewerActivity, which the
        // test then launches from that intent.
        result.view!!.findViewById<RecyclerView>(R.id.user_list_absolute).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val viewer = follow(main, UserPhotoViewerActivity::class.java)
        assertEquals("Анна (25, Казань)", viewer.user_info.text.toString())
        // The title counts photos from 1, so page 0 of 3 reads "1 из 3".
        assertEquals("1 из 3", viewer.title.toString())

        viewer.photo_view_pager.currentItem = 1
        assertEquals("2 из 3", viewer.title.toString())
        val page = { viewer.photo_view_pager.getChildAt(0).let { listOf(it.findViewById<View>(R.id.photo_view_face), it.findViewById<View>(R.id.photo_view_normal)) } }
        waitUntil { page()[0].visibility == View.VISIBLE }
        // The select-face menu item switches the page from the face view to the normal view.
        shadowOf(viewer).clickMenuItem(R.id.menu_select_face)
        waitUntil { page()[1].visibility == View.VISIBLE && page()[0].visibility == View.GONE }

        viewer.btn_photo.performClick()
        val user = viewer.intent.getSerializableExtra("user") as User
        // The photo button opens the link for the second detail; its photoid, 101, matches the
        // link's ending.
        assertEquals("https://vk.com/photo1_101", shadowOf(viewer).nextStartedActivity.dataString)
        assertEquals(101, user.details[1].photoid)
    }
}
