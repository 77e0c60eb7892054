/*
 * Drives the main screen's photo pipeline: an image path is normalized off the main thread, its
 * file URI is stored on the view, and the normalized file is uploaded as multipart form data. Both
 * steps subscribe on the io scheduler, deliver on the main thread and are added to
 * compositeDisposable. Every outcome hides the progress indicator before it navigates or reports
 * an error.
 */
package ru.pelvonor.findclone.presentation

import android.content.Context
import android.net.Uri

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import ru.pelvonor.findclone.data.APIClient
import ru.pelvonor.findclone.presentation.base.BasePresenter
import ru.pelvonor.findclone.utils.CommonUtils
import ru.pelvonor.findclone.utils.ErrorHandler

class MainPresenter(private var view: IMainView) : BasePresenter(), IMainPresenter {

    override fun normalizeImage(context: Context, path: String) {
        view.showProgress()
        compositeDisposable.add(
            CommonUtils.normalizeImageAsync(context, path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ newPath ->
                    view.hideProgress()
                    if (newPath != null) {
                        // The URI is set before uploading because goToFaceSelect needs it when the
                        // response has only face boxes.
                        val uri: Uri = Uri.fromFile(File(newPath))
                        view.setPhotoUri(uri)
                        // uploadPhoto shows progress again, so the indicator stays visible across
                        // both steps.
                        uploadPhoto(newPath)
                    } else {
                        view.showError("Невозможно найти файл")
                    }
                }, { error ->
                    view.hideProgress()
                    view.showError(ErrorHandler.parseError(view, error))
                }))
    }

    override fun uploadPhoto(path: String) {
        view.showProgress()
        val file = File(path)
        val fileRequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        val body = MultipartBody.Part.createFormData("uploaded_photo", file.name, fileRequestBody)

        compositeDisposable.add(
            APIClient.instance.apiInterface.uploadPhoto(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    view.hideProgress()
                    // Present data means a direct result; otherwise faceBoxes leads to face
                    // selection, and a response with neither leaves the screen as it is.
                    response.data?.let {
                        view.goToResult(response)
                    } ?: run {
                        response.faceBoxes?.let {
                            view.goToFaceSelect(response)
                        }
                    }
                }, { error ->
                    view.hideProgress()
                    view.showError(ErrorHandler.parseError(view, error))
                })
        )
    }

}
