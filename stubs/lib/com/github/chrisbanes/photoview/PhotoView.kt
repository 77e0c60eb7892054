/*
 * Stand-in for PhotoView 2 (com.github.chrisbanes:PhotoView), which no registry here serves: only the
 * members the app calls. An image view whose attacher reports a tap on the shown image as fractions
 * 0..1 of its width and height; no zooming.
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

class PhotoViewAttacher(private val imageView: ImageView) {

    private var onPhotoTapListener: OnPhotoTapListener? = null

    init {
        imageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onTap(event.x, event.y)
            true
        }
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        onPhotoTapListener = listener
    }

    private fun onTap(x: Float, y: Float) {
        val drawable = imageView.drawable ?: return
        val shown = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imageView.imageMatrix.mapRect(shown)
        shown.offset(imageView.paddingLeft.toFloat(), imageView.paddingTop.toFloat())
        if (shown.contains(x, y)) {
            onPhotoTapListener?.onPhotoTap(imageView, (x - shown.left) / shown.width(), (y - shown.top) / shown.height())
        }
    }
}

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    val attacher = PhotoViewAttacher(this)
}
