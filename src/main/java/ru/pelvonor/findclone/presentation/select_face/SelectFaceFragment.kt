/*
 * Shows a photo with a red rectangle around each detected face, and lets the user tap a face to
 * choose it. newInstance packs the ResultResponse and photo Uri into the arguments. onViewCreated
 * reads them back, loads the bitmap, draws the boxes one at a time and installs a tap listener. A
 * tap inside a box passes that box's id to the presenter created in onCreateView. The presenter
 * answers through goToResult, which replaces this fragment with the result screen. onStart and
 * onStop toggle the host activity's back button, so the host must be a BaseActivity.
 */
package ru.pelvonor.findclone.presentation.select_face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoView

import java.io.IOException

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.FaceBox
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter
import ru.pelvonor.findclone.presentation.result.ResultFragment

class SelectFaceFragment : BaseFragment(), ISelectFaceView {

    companion object {
        const val FACES = "faces"
        const val URI = "uri"


        /**
         * Both keys are required, otherwise onViewCreated shows an error instead of the photo. The
         * response is stored as Serializable and the Uri as Parcelable.
         */
        fun newInstance(resultResponse: ResultResponse, photoUri: Uri): SelectFaceFragment {
            val b = Bundle()
            b.putSerializable(FACES, resultResponse)
            b.putParcelable(URI, photoUri)
            val fragment = SelectFaceFragment()
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Assigned in onCreateView, before onViewCreated installs the listener that uses it.
     */
    private lateinit var facePresenter: ISelectFacePresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_select_face, container, false)
        facePresenter = SelectFacePresenter(this)
        return rootView

    }

    override fun getTitle(): String {
        return "Выберите лицо"
    }

    /**
     * The back button is visible only while the fragment is started. A host context that is not a
     * BaseActivity makes this cast throw ClassCastException.
     */
    override fun onStart() {
        super.onStart()
        (context as BaseActivity).setBackVisibility(true)
    }

    override fun onStop() {
        super.onStop()
        (context as BaseActivity).setBackVisibility(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "Выберите лицо"
        val args = arguments
        if (args != null) {
            if (args.containsKey(FACES) && args.containsKey(URI)) {
                try {
                    // Any IOException while loading or drawing leaves the photo view empty and
                    // shows an error.
                    var resultBitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, args.getParcelable(URI))
                    val facesList: List<FaceBox>?
                    facesList = (args.getSerializable(FACES) as ResultResponse).faceBoxes
                    // Each call returns a new bitmap with one more rectangle, so with three boxes
                    // the photo is copied three times and only the last copy carries all three. A
                    // null faceBoxes shows the unmarked photo.
                    facesList?.forEach { resultBitmap = drawFace(it, resultBitmap) }
                    requireView().findViewById<PhotoView>(R.id.photo_view).setImageBitmap(resultBitmap)
                    // drawFace keeps the original size, so these are the photo's pixel dimensions,
                    // the same units as the box coordinates.
                    val width = resultBitmap.width
                    val height = resultBitmap.height


                    requireView().findViewById<PhotoView>(R.id.photo_view).attacher.setOnPhotoTapListener { _, x, y ->
                        // tap coordinates are relative (0..1), scale them to bitmap pixels
                        val realX = x * width
                        val realY = y * height
                        // Every box containing the point triggers selectFace, so overlapping boxes
                        // can send more than one request, and a point exactly on an edge matches
                        // none. Example: on a 1000×800 bitmap, a tap at (0.5, 0.25) gives (500,
                        // 200), which lies inside a box with l=450, t=150, w=100, h=100.
                        facesList?.forEach { faceBox: FaceBox ->
                            if (faceBox.l < realX && realX < faceBox.l + faceBox.w) {
                                if (faceBox.t < realY && realY < faceBox.t + faceBox.h) {
                                    facePresenter.selectFace(faceBox.i)
                                }
                            }
                        }
                    }

                } catch (ex: IOException) {
                    showError("Невозможно найти файл")
                }
            } else {
                showError("Нет данных")
            }
        }

    }


    /**
     * Copies oldBitmap onto a fresh bitmap of the same size and strokes the box outline in red, 5
     * px wide, leaving the input unchanged. RGB_565 keeps no alpha channel.
     */
    private fun drawFace(faceBox: FaceBox, oldBitmap: Bitmap): Bitmap {
        val resultBitmap = Bitmap.createBitmap(oldBitmap.width, oldBitmap.height, Bitmap.Config.RGB_565);
        val canvas = Canvas(resultBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.RED
        paint.strokeWidth = 5F
        paint.style = Paint.Style.STROKE
        canvas.drawBitmap(oldBitmap, 0F, 0F, null)
        canvas.drawRect(
                RectF(
                        faceBox.l,
                        faceBox.t,
                        faceBox.l + faceBox.w,
                        faceBox.t + faceBox.h
                ), paint)
        return resultBitmap
    }

    /**
     * Called by the presenter after a successful selection that returned data.
     */
    override fun goToResult(resultResponse: ResultResponse) {
        fragmentNavigation.replaceFragment(ResultFragment.newInstance(resultResponse))
    }

    override fun getPresenter(): IBasePresenter? {
        return facePresenter
    }
}
