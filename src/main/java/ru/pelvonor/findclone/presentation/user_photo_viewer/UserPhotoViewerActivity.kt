/*
 * Shows a user's photos as swipeable pages, with a caption of name, age and city, and a "current
 * of total" counter in the toolbar. The User comes from the launching Intent under "user", and its
 * details list goes into UserPhotoViewerPagerAdapter. A page-change listener keeps the field
 * position in step with the visible page. The two buttons use position to open that photo, or its
 * owner's profile, in an external viewer. The face-highlight menu item is passed on to the
 * adapter.
 */
package ru.pelvonor.findclone.presentation.user_photo_viewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import kotlinx.android.synthetic.main.activity_photo_viewer.*

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.IBasePresenter

/**
 * Activity, содержащая ViewPager, предназначенный для просмотра изображений
 */
class UserPhotoViewerActivity : BaseActivity() {

    /**
     * Key under which onSaveInstanceState stores the pager's isLocked flag.
     */
    private val ISLOCKED_ARG = "isLocked"
    private var adapter: UserPhotoViewerPagerAdapter? = null
    /**
     * Index of the visible page, read by both button listeners; it stays 0 until the first
     * onPageSelected, which matches the pager's first page.
     */
    private var position: Int = 0

    override fun getPresenter(): IBasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)
        setTransparentStatusBar(true)
        // The cast throws if the extra is missing or is not a User, so callers must always supply
        // it.
        val user = intent.getSerializableExtra("user") as User// Пользователь, фото которого мы просматриваем
        val imageWraps = user.details

        // По условию формируем Label над изображениями
        var finalCaption = user.firstname
        // Age and city go in one bracket when both are set, or each alone otherwise, e.g. "Anna"
        // with 25 and "Kazan" gives "Anna (25, Kazan)", and with only 25 gives "Anna (25)".
        if (user.age != null || user.city != null) {
            if (user.age != null && user.city != null) {
                finalCaption += " (" + user.age + ", " + user.city + ")"
            } else {
                if (user.age != null) {
                    finalCaption += " (" + user.age + ")"
                }
                if (user.city != null) {
                    finalCaption += " (" + user.city + ")"
                }
            }
        }
        user_info.text = finalCaption
        // The adapter is kept in a field so the face-detect menu item can toggle it later.
        adapter = UserPhotoViewerPagerAdapter(this, imageWraps)
        photo_view_pager.adapter = adapter
        photo_view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            // Writes a 1-based counter, e.g. page index 2 of 5 images gives "3 из 5".
            override fun onPageSelected(pos: Int) {
                title = String.format("%d из %d", pos + 1, imageWraps.size)
                position = pos
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // onPageSelected does not fire for the page shown first, so the counter for page 1 is set
        // here by hand.
        title = String.format("%d из %d", 1, imageWraps.size)

        btn_photo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the photo only when both ids of the current image are non-null; otherwise
                // the tap does nothing.
                if (imageWraps[position].userid != null && imageWraps[position].photoid != null) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/photo" + imageWraps[position].userid + "_" + imageWraps[position].photoid)
                    )
                    startActivity(intent)
                }
            }
        })

        btn_profile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Builds the profile address from userid alone, so only userid must be non-null.
                if (imageWraps[position].userid != null) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id" + imageWraps[position].userid)
                    )
                    startActivity(intent)
                }
            }
        })
    }

    private fun isViewPagerActive(): Boolean {
        // Reports whether the synthetic view lookup found the pager in the current layout.
        return photo_view_pager != null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the lock flag is written; nothing in this class reads it back.
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, photo_view_pager.isLocked)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Treats the toolbar's up arrow the same as the system back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.photoviewpager, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The non-null assertion throws if the framework passes a null item; every item reports as
        // handled, including unknown ids.
        when (item!!.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_select_face -> adapter?.changeUseFaceDetect()
        }
        return true
    }

}
