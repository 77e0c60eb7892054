/*
 * Feeds a ViewPager one page per UserPhoto, each loading the photo's url through Glide as a
 * Bitmap. When the load finishes, the page gets both the plain image and a copy with a red square
 * drawn around the found face. The shared flag useFaceDetect decides which of the two is visible.
 * changeUseFaceDetect flips the flag and, because getItemPosition always returns POSITION_NONE,
 * makes the pager rebuild every page with the new choice.
 */
package ru.pelvonor.findclone.presentation.user_photo_viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import kotlinx.android.synthetic.main.item_photo_viewer.view.*

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.UserPhoto
import ru.pelvonor.findclone.presentation.base.BaseActivity

/**
 * Адаптер для просмотра фотографий пользователей
 */
class UserPhotoViewerPagerAdapter(var context: Context, var images: List<UserPhoto>) : PagerAdapter() {

    /**
     * Read when each page's image arrives, so a toggle only affects pages built after it.
     */
    private var useFaceDetect: Boolean = true//Выделить найденное лицо опорной фотографии

    override fun getCount(): Int = images.size

    /**
     * The page is added to the container right away with its progress indicator, and the Glide
     * callback fills it in later.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        //Создаем и настраиваем View для отображения опорного фото
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_photo_viewer, container, false)
        Glide.with(context)
            .asBitmap()
            .load(images[position].url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    (context as BaseActivity).runOnUiThread(Runnable {
                        itemView.photo_view_normal.setImageBitmap(resource)
                        // Both variants are set up front, so the choice comes down to visibility
                        // alone.
                        itemView.photo_view_face.setImageBitmap(drawFace(images[position], resource))
                        if (useFaceDetect) {
                            itemView.photo_view_face.visibility = View.VISIBLE
                            itemView.photo_view_normal.visibility = View.GONE
                        } else {
                            itemView.photo_view_face.visibility = View.GONE
                            itemView.photo_view_normal.visibility = View.VISIBLE
                        }
                        itemView.progress.visibility = View.GONE
                    })
                }
            })
        // The view itself serves as the page key, which isViewFromObject checks by identity.
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView(`object` as View)
    }

    /**
     * Отрисовка выбранного лица на опорной фотографии
     */
    private fun drawFace(userPhoto: UserPhoto, bitmap: Bitmap): Bitmap {
        // Draws on a copy, so the original bitmap stays unmarked for photo_view_normal; RGB_565
        // has no alpha channel.
        val workBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.RGB_565
        )
        val canvas = Canvas(workBitmap)
        val paintFace = Paint(Paint.ANTI_ALIAS_FLAG)
        paintFace.color = Color.RED
        paintFace.strokeWidth = 5F
        paintFace.style = Paint.Style.STROKE
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // The square is centred on (x, y) with side size, e.g. x=100, y=80, size=40 gives left 80,
        // top 60, right 120, bottom 100 in bitmap pixels.
        canvas.drawRect(
            RectF(
                userPhoto.x - userPhoto.size * 0.5f,
                userPhoto.y - userPhoto.size * 0.5f,
                userPhoto.x + userPhoto.size * 0.5f,
                userPhoto.y + userPhoto.size * 0.5f
            ),
            paintFace
        )
        return workBitmap
    }

    /**
     * Pages match only the exact view instance created for them.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    /**
     * Выделить или убрать выделение лица на опорной фотографии
     */
    fun changeUseFaceDetect() {
        useFaceDetect = !useFaceDetect
        // Needs POSITION_NONE below to have any effect; without it the existing pages would keep
        // their old visibility.
        notifyDataSetChanged()
    }

    /**
     * Marks every page as stale on each data change, so all are destroyed and re-created, and the
     * images are loaded again.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
